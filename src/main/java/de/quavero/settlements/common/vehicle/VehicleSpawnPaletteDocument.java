/*
 * Records hold a worldgen spawn palette whose entries refer to profile groups by groupId, with
 * weights, per-chunk and retry limits, zones and contexts. VehicleSpawnPaletteValidator checks
 * them.
 */
package de.quavero.settlements.common.vehicle;

import java.util.List;

/** Strict worldgen palette for reviewed two-part vehicles. */
public record VehicleSpawnPaletteDocument(
        int schemaVersion,
        String vehicleProfileSource,
        List<Entry> entries) {

    public record Entry(
            String id,
            String groupId,
            int weight,
            int maxPerChunk,
            int maxPlacementRetries,
            int clearanceBlocks,
            List<String> zones,
            List<String> allowedContexts,
            boolean parked) {
    }
}
