/*
 * Holds the validation result for one asset. The constructor sorts the issues into a fixed order
 * and derives the status from them, so the same issues always yield the same report. Validators
 * build it with of, and callers read valid or the error and warning counts.
 */
package de.quavero.settlements.common.validation;

import de.quavero.settlements.common.model.AssetType;
import de.quavero.settlements.common.model.ValidationStatus;

import java.util.Comparator;
import java.util.List;
import java.util.Objects;

public record ValidationReport(int reportSchemaVersion,
                               String assetId,
                               AssetType assetType,
                               ValidationStatus status,
                               List<ValidationIssue> issues) {
    /**
     * Sorts by Severity declaration order (errors first), then by code, path and message. The
     * result does not depend on the order issues were added.
     */
    private static final Comparator<ValidationIssue> ORDER = Comparator
            .comparing(ValidationIssue::severity)
            .thenComparing(ValidationIssue::code)
            .thenComparing(ValidationIssue::path)
            .thenComparing(ValidationIssue::message);

    public ValidationReport {
        assetId = Objects.requireNonNullElse(assetId, "");
        // Any status passed in is ignored and recomputed from the issues. That is why of can pass
        // null.
        issues = issues == null ? List.of() : issues.stream().sorted(ORDER).toList();
        status = deriveStatus(issues);
    }

    public static ValidationReport of(String assetId, AssetType assetType, List<ValidationIssue> issues) {
        return new ValidationReport(1, assetId, assetType, null, issues);
    }

    /**
     * Reports with only warnings still count as valid.
     */
    public boolean valid() {
        return status != ValidationStatus.INVALID;
    }

    public long errorCount() {
        return issues.stream().filter(issue -> issue.severity() == Severity.ERROR).count();
    }

    public long warningCount() {
        return issues.stream().filter(issue -> issue.severity() == Severity.WARNING).count();
    }

    private static ValidationStatus deriveStatus(List<ValidationIssue> issues) {
        if (issues.stream().anyMatch(issue -> issue.severity() == Severity.ERROR)) {
            return ValidationStatus.INVALID;
        }
        if (issues.stream().anyMatch(issue -> issue.severity() == Severity.WARNING)) {
            return ValidationStatus.VALID_WITH_WARNINGS;
        }
        return ValidationStatus.VALID;
    }
}
