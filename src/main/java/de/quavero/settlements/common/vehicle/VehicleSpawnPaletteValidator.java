/*
 * Checks a vehicle spawn palette against a Catalog built by VehicleProfileValidator.validate, so
 * the profiles must be validated first. Each entry needs a unique lowercase ID, a catalog group
 * with exactly two components, no explosive token in its ID, placement limits inside fixed ranges,
 * and zones and contexts drawn from fixed sets. The first broken rule throws
 * IllegalArgumentException. On success, the same document object is returned unchanged.
 */
package de.quavero.settlements.common.vehicle;

import de.quavero.settlements.common.util.AssetIds;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

public final class VehicleSpawnPaletteValidator {

    public static final int SCHEMA_VERSION = 1;
    /**
     * Entries must use these exact upper-case spellings of the allowed zone and context names.
     */
    private static final Set<String> ZONES = Set.of("START_FOREST", "BURNT_FOREST", "DESERT",
            "SNOW", "RADIOACTIVE");
    private static final Set<String> CONTEXTS = Set.of("ROAD_EDGE", "PARKING", "RUIN", "SCRAPYARD");

    private VehicleSpawnPaletteValidator() {
    }

    public static VehicleSpawnPaletteDocument validate(
            VehicleSpawnPaletteDocument document,
            VehicleProfileValidator.Catalog catalog) {
        Objects.requireNonNull(document, "vehicle spawn palette");
        Objects.requireNonNull(catalog, "vehicle profiles");
        if (document.schemaVersion() != SCHEMA_VERSION) {
            throw new IllegalArgumentException("unsupported vehicle palette schema "
                    + document.schemaVersion());
        }
        // The source reference must pass the same canonical round-trip rule that the profile
        // validator applies to registry IDs.
        if (document.vehicleProfileSource() == null
                || !AssetIds.parse(document.vehicleProfileSource()).canonical()
                .equals(document.vehicleProfileSource())) {
            throw new IllegalArgumentException("vehicle_profile_source must be canonical");
        }
        if (document.entries() == null || document.entries().isEmpty()) {
            throw new IllegalArgumentException("vehicle palette entries are required");
        }

        Set<String> ids = new HashSet<>();
        for (VehicleSpawnPaletteDocument.Entry entry : document.entries()) {
            Objects.requireNonNull(entry, "vehicle palette entry");
            // The ID set spans the whole palette, so a repeated ID fails on its second entry; a
            // badly formatted ID gets the same message.
            if (entry.id() == null || !entry.id().matches("[a-z0-9._-]+") || !ids.add(entry.id())) {
                throw new IllegalArgumentException("duplicate/invalid vehicle palette ID " + entry.id());
            }
            VehicleProfileDocument.VehicleGroup group = catalog.groupsById().get(entry.groupId());
            if (group == null) {
                throw new IllegalArgumentException("missing vehicle group " + entry.groupId());
            }
            // The catalog accepts groups of up to eight parts, but worldgen may spawn only
            // two-part groups.
            if (group.components().size() != 2) {
                throw new IllegalArgumentException("worldgen vehicle must have exactly two parts: "
                        + entry.groupId());
            }
            VehicleProfileValidator.rejectExplosive(entry.id());

            // The inclusive ranges are weight 1 to 10000, maxPerChunk 1 to 2, maxPlacementRetries
            // 1 to 4 and clearanceBlocks 1 to 16. For example, maxPerChunk 3 fails.
            if (entry.weight() < 1 || entry.weight() > 10_000
                    || entry.maxPerChunk() < 1 || entry.maxPerChunk() > 2
                    || entry.maxPlacementRetries() < 1 || entry.maxPlacementRetries() > 4
                    || entry.clearanceBlocks() < 1 || entry.clearanceBlocks() > 16) {
                throw new IllegalArgumentException("unsafe vehicle placement limits for " + entry.id());
            }
            requireSubset(entry.zones(), ZONES, "zones", entry.id());
            requireSubset(entry.allowedContexts(), CONTEXTS, "allowed_contexts", entry.id());
            // This runs after requireSubset has ruled out a null context list. A parked entry
            // needs PARKING or ROAD_EDGE among its contexts.
            if (entry.parked()
                    && !entry.allowedContexts().contains("PARKING")
                    && !entry.allowedContexts().contains("ROAD_EDGE")) {
                throw new IllegalArgumentException("parked vehicle lacks a parking context " + entry.id());
            }
        }
        return document;
    }

    private static void requireSubset(List<String> values, Set<String> allowed, String field,
            String id) {
        // Copying into a HashSet detects duplicates by size. For example, [DESERT, DESERT] gives a
        // set of size 1 against a list of size 2, so it fails.
        if (values == null || values.isEmpty() || new HashSet<>(values).size() != values.size()
                || !allowed.containsAll(values)) {
            throw new IllegalArgumentException("invalid " + field + " for " + id);
        }
    }
}
