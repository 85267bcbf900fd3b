/*
 * Describes one road module as an AssetDefinition: its footprint in cells, the connectors on each
 * of its four sides, its placement limits and its structure parts. The compact constructor
 * normalizes text, lists and hashes before the record stores them. connectedEdgeCount works out
 * how many sides can join another road.
 */
package de.quavero.settlements.common.model;

import java.util.List;
import java.util.Locale;
import java.util.Set;

public record RoadDefinition(
        int schemaVersion,
        String roadId,
        String displayName,
        RoadModuleType moduleType,
        String roadProfile,
        int occupiedCellsX,
        int occupiedCellsZ,
        List<RoadModels.RoadConnector> connectorsNorth,
        List<RoadModels.RoadConnector> connectorsEast,
        List<RoadModels.RoadConnector> connectorsSouth,
        List<RoadModels.RoadConnector> connectorsWest,
        String variantGroup,
        double weight,
        SettlementSize minimumCitySize,
        SettlementSize maximumCitySize,
        Set<Geometry.QuarterRotation> allowedRotations,
        List<String> dependencyMods,
        List<StructurePart> structureParts,
        ValidationStatus validationStatus,
        String contentHash
) implements AssetDefinition {
    /**
     * Only some fields are normalized. moduleType, the two city size bounds and the cell counts
     * are stored as given. A null validationStatus becomes UNKNOWN.
     */
    public RoadDefinition {
        roadId = ModelSupport.text(roadId);
        displayName = ModelSupport.text(displayName);
        roadProfile = ModelSupport.text(roadProfile);
        connectorsNorth = ModelSupport.list(connectorsNorth);
        connectorsEast = ModelSupport.list(connectorsEast);
        connectorsSouth = ModelSupport.list(connectorsSouth);
        connectorsWest = ModelSupport.list(connectorsWest);
        variantGroup = ModelSupport.text(variantGroup);
        ModelSupport.requireFinite(weight, "weight");
        allowedRotations = ModelSupport.enumSet(allowedRotations, Geometry.QuarterRotation.class);
        dependencyMods = ModelSupport.sortedStrings(dependencyMods);
        structureParts = ModelSupport.list(structureParts);
        validationStatus = validationStatus == null
                ? ValidationStatus.UNKNOWN
                : validationStatus;
        // Lowercasing with Locale.ROOT makes hex hashes compare equal whatever case they arrived
        // in and whatever the default locale is.
        contentHash = ModelSupport.text(contentHash).toLowerCase(Locale.ROOT);
    }

    @Override
    public String assetId() { return roadId; }

    @Override
    public AssetType assetType() { return AssetType.ROAD; }

    /**
     * Counts sides that have at least one connector, not the connectors themselves; two connectors
     * north and one south give 2.
     */
    public int connectedEdgeCount() {
        int count = 0;
        if (!connectorsNorth.isEmpty()) count++;
        if (!connectorsEast.isEmpty()) count++;
        if (!connectorsSouth.isEmpty()) count++;
        if (!connectorsWest.isEmpty()) count++;
        return count;
    }
}
