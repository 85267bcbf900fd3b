/*
 * Validation outcomes for assets; RoadDefinition substitutes UNKNOWN when none is given.
 */
package de.quavero.settlements.common.model;

public enum ValidationStatus {
    UNKNOWN,
    VALID,
    VALID_WITH_WARNINGS,
    REVIEW_REQUIRED,
    INVALID
}
