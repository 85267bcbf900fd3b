/*
 * Immutable description of a biome progression. It holds a schema version, an id, the final unlock
 * tier, a color contract and an ordered list of zones. Each zone has tiers, unlock and claim ids,
 * a mission threshold, an optional protection, a route target, a marker and surface block lists.
 * Compact constructors only normalize text and lists and check no ranges or links between zones.
 */
package de.quavero.settlements.common.progression;

import de.quavero.settlements.common.model.ModelSupport;

import java.util.List;

/**
 * The fixed biome progression chain that BiomeProgressionValidator checks. Null text becomes ""
 * and a null list an empty one, so the validator can report them; order, case, duplicates and
 * null enums or records are kept as given.
 */
public record BiomeProgressionDefinition(
        int schemaVersion,
        String progressionId,
        int finalUnlockTier,
        TierColorContract colorContract,
        List<ZoneDefinition> zones
) {
    /**
     * The zone list is copied, so later changes to the caller's list do not reach this record.
     */
    public BiomeProgressionDefinition {
        progressionId = ModelSupport.text(progressionId);
        zones = ModelSupport.list(zones);
    }

    /**
     * These values name zones and are also used as route targets.
     */
    public enum ZoneId { START_FOREST, BURNT_FOREST, DESERT, SNOW, RADIOACTIVE }

    /** "No protection" is a null value. */
    public enum ProtectionUnlock { SMOKE, HEAT, COLD, RADIATION }

    public enum MarkerSymbol { PINE_TRADER, SMOKE_TRADER, SUN_TRADER, SNOWFLAKE_TRADER, RADIATION_TRADER }

    public record TierColorContract(String source) {
        public TierColorContract {
            source = ModelSupport.text(source);
        }
    }

    /**
     * routeTarget names another zone by ZoneId, not by list position. tier, unlockedTier and
     * missionThreshold are stored unchecked, so zero or negative values are kept.
     */
    public record ZoneDefinition(
            ZoneId zoneId,
            int tier,
            int unlockedTier,
            String unlockId,
            String claimId,
            int missionThreshold,
            ProtectionUnlock protectionUnlock,
            ZoneId routeTarget,
            MarkerDefinition marker,
            SurfacePalette surfacePalette
    ) {
        public ZoneDefinition {
            unlockId = ModelSupport.text(unlockId);
            claimId = ModelSupport.text(claimId);
        }
    }

    public record MarkerDefinition(String name, MarkerSymbol symbol) {
        public MarkerDefinition {
            name = ModelSupport.text(name);
        }
    }

    public record SurfacePalette(
            String paletteId,
            List<String> dominantSurfaceBlocks,
            List<String> surfaceAccentBlocks
    ) {
        /**
         * Both block lists are copied in the given order, with null names kept.
         */
        public SurfacePalette {
            paletteId = ModelSupport.text(paletteId);
            dominantSurfaceBlocks = ModelSupport.list(dominantSurfaceBlocks);
            surfaceAccentBlocks = ModelSupport.list(surfaceAccentBlocks);
        }
    }
}
