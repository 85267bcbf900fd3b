/*
 * A bundle manifest for a single building or road asset. The compact constructor normalizes fields
 * as the record is built: text fields and paths go through ModelSupport.text, the structure list
 * through ModelSupport.list, and dependencies through ModelSupport.sortedStrings. AssetImporter
 * reads the runtime definition, structure and dependency report paths from it.
 */
package de.quavero.settlements.common.model;

import java.time.Instant;
import java.util.List;
import java.util.Locale;

/** Bundle manifest for one building or road asset. */
public record AssetManifest(
    int schemaVersion,
    String assetId,
    AssetType assetType,
    String sourceStructurePath,
    String editorMetadataPath,
    String runtimeDefinitionPath,
    List<StructurePart> runtimeStructures,
    String validationReportPath,
    String dependencyReportPath,
    List<String> dependencies,
    Instant createdAt,
    String contentHash,
    ValidationStatus validationStatus
) {
    public AssetManifest {
        assetId = ModelSupport.text(assetId);
        sourceStructurePath = ModelSupport.text(sourceStructurePath);
        editorMetadataPath = ModelSupport.text(editorMetadataPath);
        runtimeDefinitionPath = ModelSupport.text(runtimeDefinitionPath);
        runtimeStructures = ModelSupport.list(runtimeStructures);
        validationReportPath = ModelSupport.text(validationReportPath);
        dependencyReportPath = ModelSupport.text(dependencyReportPath);
        dependencies = ModelSupport.sortedStrings(dependencies);
        // Lowercasing with Locale.ROOT makes ABC12 and abc12 equal, whatever the default locale
        // is.
        contentHash = ModelSupport.text(contentHash).toLowerCase(Locale.ROOT);
        // A missing status becomes UNKNOWN rather than staying null.
        validationStatus = validationStatus == null ? ValidationStatus.UNKNOWN : validationStatus;
    }
}
