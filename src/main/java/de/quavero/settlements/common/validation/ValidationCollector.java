/*
 * Gathers the issues of one validation run in the order they are added. Checks call error, warning
 * or info for each failure, and issues() returns an unmodifiable copy that later additions do not
 * change.
 */
package de.quavero.settlements.common.validation;

import java.util.ArrayList;
import java.util.List;

final class ValidationCollector {
    private final List<ValidationIssue> issues = new ArrayList<>();

    void error(String code, String path, String message) {
        issues.add(new ValidationIssue(code, Severity.ERROR, path, message));
    }

    void warning(String code, String path, String message) {
        issues.add(new ValidationIssue(code, Severity.WARNING, path, message));
    }

    void info(String code, String path, String message) {
        issues.add(new ValidationIssue(code, Severity.INFO, path, message));
    }

    List<ValidationIssue> issues() {
        return List.copyOf(issues);
    }
}
