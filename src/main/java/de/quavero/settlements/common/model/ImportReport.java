/*
 * Describes one asset import: the asset, its source bundle hash, the definition and structure
 * targets, dependencies and a validation status.
 */
package de.quavero.settlements.common.model;

import static de.quavero.settlements.common.model.ModelSupport.sortedStrings;
import static de.quavero.settlements.common.model.ModelSupport.text;

import java.util.List;

public record ImportReport(
        int reportSchemaVersion,
        String assetId,
        AssetType assetType,
        String sourceBundleSha256,
        String definitionTarget,
        List<String> structureTargets,
        List<String> dependencies,
        ValidationStatus validationStatus) {
    public ImportReport {
        assetId = text(assetId);
        sourceBundleSha256 = text(sourceBundleSha256);
        definitionTarget = text(definitionTarget);
        structureTargets = sortedStrings(structureTargets);
        dependencies = sortedStrings(dependencies);
        // Unlike DependencyReport, which derives a status from its lists, a null status here
        // simply becomes UNKNOWN.
        validationStatus = validationStatus == null ? ValidationStatus.UNKNOWN : validationStatus;
    }
}
