/*
 * Checks a decoded road module definition and returns every problem found as a ValidationReport.
 * validate runs the shared definition checks, then the road-specific field checks, then
 * validateTopology, which matches the module type against the edges that carry connectors. It ends
 * with validateEdge for each side, in north, east, south, west order. All steps append to one
 * ValidationCollector. One id set is passed through all four validateEdge calls, so connector ids
 * are checked across the whole module.
 */
package de.quavero.settlements.common.validation;

import de.quavero.settlements.common.model.RoadDefinition;
import de.quavero.settlements.common.model.RoadModels;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class RoadValidator {
    /**
     * Every failed check records an issue and validation carries on, so one report can list many
     * problems at once.
     */
    public ValidationReport validate(RoadDefinition definition) {
        var collector = new ValidationCollector();
        DefinitionChecks.common(definition, collector);
        if (definition.moduleType() == null) {
            collector.error("ROAD_MODULE_TYPE", "$.module_type", "road module type is required");
        }
        if (definition.roadProfile().isBlank()) {
            collector.error("ROAD_PROFILE", "$.road_profile", "road profile is required");
        }
        // Only one error is raised, and its path points at occupied_cells_x even when only the z
        // size is zero or negative.
        if (definition.occupiedCellsX() <= 0 || definition.occupiedCellsZ() <= 0) {
            collector.error("ROAD_GRID_SIZE", "$.occupied_cells_x", "occupied grid dimensions must be positive");
        }
        if (definition.variantGroup().isBlank()) {
            collector.error("VARIANT_GROUP", "$.variant_group", "variant group is required");
        }
        if (definition.weight() <= 0) {
            collector.error("ROAD_WEIGHT", "$.weight", "weight must be greater than zero");
        }
        // Bounds are compared by enum declaration order, so equal bounds pass. A missing bound
        // fails before ordinal() is called, thanks to the short-circuit.
        if (definition.minimumCitySize() == null || definition.maximumCitySize() == null
                || definition.minimumCitySize().ordinal() > definition.maximumCitySize().ordinal()) {
            collector.error("CITY_SIZE_RANGE", "$.minimum_city_size", "city size range is invalid");
        }
        if (definition.allowedRotations().isEmpty()) {
            collector.error("ROTATIONS_EMPTY", "$.allowed_rotations", "at least one rotation is required");
        }
        validateTopology(definition, collector);
        // This set is shared by all four sides. An id that appears first on north and again on
        // south is reported at $.connectors_south[0].connector_id.
        var connectorIds = new HashSet<String>();
        validateEdge("north", definition.connectorsNorth(), definition, connectorIds, collector);
        validateEdge("east", definition.connectorsEast(), definition, connectorIds, collector);
        validateEdge("south", definition.connectorsSouth(), definition, connectorIds, collector);
        validateEdge("west", definition.connectorsWest(), definition, connectorIds, collector);
        // The report sorts the issues itself, so the order of the checks above does not decide the
        // order of the output.
        return ValidationReport.of(definition.assetId(), definition.assetType(), collector.issues());
    }

    private static void validateTopology(RoadDefinition definition, ValidationCollector collector) {
        int connected = definition.connectedEdgeCount();
        // The missing type was already reported in validate, and a switch on a null enum would
        // throw NullPointerException.
        if (definition.moduleType() == null) return;
        boolean valid = switch (definition.moduleType()) {
            // Connectors must sit on one opposite pair. For example, north plus south with a count
            // of 2 passes, while north plus east fails here but passes CORNER.
            case STRAIGHT -> connected == 2
                    && (has(definition.connectorsNorth()) && has(definition.connectorsSouth())
                    || has(definition.connectorsEast()) && has(definition.connectorsWest()));
            // Two edges that are not an opposite pair must be adjacent, such as east plus south.
            case CORNER -> connected == 2
                    && !(has(definition.connectorsNorth()) && has(definition.connectorsSouth()))
                    && !(has(definition.connectorsEast()) && has(definition.connectorsWest()));
            case T_JUNCTION -> connected == 3;
            case CROSS -> connected == 4;
            case DEAD_END, END_CAP -> connected == 1;
            // Open modules need at least one connected edge and have no upper limit.
            case PARKING, ALLEY, PLAZA -> connected >= 1;
        };
        if (!valid) {
            collector.error("ROAD_TOPOLOGY", "$.module_type",
                    "connector edges do not match " + definition.moduleType());
        }
    }

    private static boolean has(List<RoadModels.RoadConnector> connectors) {
        return !connectors.isEmpty();
    }

    private static void validateEdge(String side, List<RoadModels.RoadConnector> connectors,
                                     RoadDefinition definition, Set<String> connectorIds, ValidationCollector collector) {
        for (int index = 0; index < connectors.size(); index++) {
            var connector = connectors.get(index);
            String path = "$.connectors_" + side + "[" + index + "]";
            // Blank ids are never added to the set because of the short-circuit. add returns false
            // for an id already seen, which marks it as a duplicate.
            if (connector.connectorId().isBlank() || !connectorIds.add(connector.connectorId())) {
                collector.error("ROAD_CONNECTOR_ID", path + ".connector_id",
                        "connector id must be non-empty and unique");
            }
            if (connector.width() <= 0 || connector.freeHeight() <= 0) {
                collector.error("ROAD_CONNECTOR_DIMENSIONS", path,
                        "connector width and free height must be positive");
            }
            // A connector's profile must match the module's road profile exactly.
            if (!connector.roadProfile().equals(definition.roadProfile())) {
                collector.error("ROAD_CONNECTOR_PROFILE", path + ".road_profile",
                        "connector profile does not match module profile");
            }
            var edge = connector.edgeSignature();
            if (edge == null) {
                collector.error("ROAD_EDGE_SIGNATURE", path + ".edge_signature",
                        "edge signature is required");
                // The remaining checks all read the edge signature, so they are skipped when it is
                // missing.
                continue;
            }
            // The signature must repeat the connector's own surface height, center offset, width
            // and free height. Any single difference gives one combined error.
            if (edge.surfaceY() != connector.surfaceY()
                    || edge.connectorCenter() != connector.centerOffset()
                    || edge.roadWidth() != connector.width()
                    || edge.freeHeight() != connector.freeHeight()) {
                collector.error("ROAD_EDGE_MISMATCH", path + ".edge_signature",
                        "height, width, center or free height does not match connector");
            }
            if (edge.sidewalkWidthLeft() < 0 || edge.sidewalkWidthRight() < 0 || edge.curbHeight() < 0) {
                collector.error("ROAD_EDGE_GEOMETRY", path + ".edge_signature",
                        "sidewalk and curb measurements must be non-negative");
            }
            if (edge.roadMaterials().isEmpty()) {
                collector.error("ROAD_EDGE_MATERIAL", path + ".edge_signature.road_materials",
                        "road edge material signature is required");
            }
            if (edge.overhangingBlockEntities()) {
                collector.error("ROAD_EDGE_BLOCK_ENTITY", path + ".edge_signature",
                        "block entities may not overhang connection edges");
            }
            if (edge.incompatibleFluids()) {
                collector.error("ROAD_EDGE_FLUID", path + ".edge_signature",
                        "connection edge contains incompatible fluids");
            }
        }
    }
}
