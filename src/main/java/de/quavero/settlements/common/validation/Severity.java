/*
 * Issue levels. The declaration order ERROR, WARNING, INFO also sets the order of report sorting.
 */
package de.quavero.settlements.common.validation;

public enum Severity {
    ERROR,
    WARNING,
    INFO
}
