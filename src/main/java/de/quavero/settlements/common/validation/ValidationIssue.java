/*
 * Immutable issue record. The constructor replaces a null code, path or message with a default,
 * but a null severity throws NullPointerException.
 */
package de.quavero.settlements.common.validation;

import java.util.Objects;

public record ValidationIssue(String code, Severity severity, String path, String message) {
    public ValidationIssue {
        code = Objects.requireNonNullElse(code, "UNKNOWN");
        severity = Objects.requireNonNull(severity, "severity");
        path = Objects.requireNonNullElse(path, "$");
        message = Objects.requireNonNullElse(message, "");
    }
}
