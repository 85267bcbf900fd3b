/*
 * Summarizes which declared dependencies are available and which are missing, with all three lists
 * passed through sortedStrings.
 */
package de.quavero.settlements.common.model;

import static de.quavero.settlements.common.model.ModelSupport.sortedStrings;

import java.util.List;

public record DependencyReport(
        int reportSchemaVersion,
        List<String> declaredDependencies,
        List<String> availableDependencies,
        List<String> missingDependencies,
        ValidationStatus status) {
    public DependencyReport {
        declaredDependencies = sortedStrings(declaredDependencies);
        availableDependencies = sortedStrings(availableDependencies);
        missingDependencies = sortedStrings(missingDependencies);
        // An explicit status is kept even if it disagrees with the lists; with null status,
        // missing ["b"] gives INVALID and an empty missing list gives VALID.
        status = status == null
                ? (missingDependencies.isEmpty() ? ValidationStatus.VALID : ValidationStatus.INVALID)
                : status;
    }
}
