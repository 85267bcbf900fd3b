/*
 * Immutable records hold the vehicle profile catalog. A document lists vehicle groups, and each
 * group lists its components and its per-direction interaction boxes. VehicleProfileValidator
 * checks all of them.
 */
package de.quavero.settlements.common.vehicle;

import java.util.List;
import java.util.Map;

/** Strict schema of the reviewed vehicle profile catalog. */
public record VehicleProfileDocument(
        int schemaVersion,
        String sourceAudit,
        String sourceCatalogSha256,
        List<VehicleGroup> vehicleGroups) {

    public record VehicleGroup(
            String groupId,
            String primaryRegistryId,
            List<Component> components,
            String lootClass,
            String mode,
            String blockEntityRule,
            Map<String, List<Integer>> interactionBoxes) {
    }

    /**
     * The position is relative to the primary component, counted forward and to the right. The
     * validator puts the primary at 0,0 and keeps each offset within ±16.
     */
    public record Component(
            String registryId,
            int forwardOffset,
            int rightOffset,
            boolean oppositeFacing) {
    }
}
