package de.quavero.settlements.common.model;

import java.util.List;

/** Runtime model shared by directly importable buildings and roads. */
public sealed interface AssetDefinition permits BuildingDefinition, RoadDefinition {
    int schemaVersion();
    String assetId();
    AssetType assetType();
    String displayName();
    /**
     * The importer compares this list for equality with the dependency report, so order matters.
     */
    List<String> dependencyMods();
    List<StructurePart> structureParts();
    ValidationStatus validationStatus();
    String contentHash();
}
