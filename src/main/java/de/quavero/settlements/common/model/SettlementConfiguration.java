/*
 * Groups the settings types for settlement generation: vanilla village handling, frequency presets
 * and per-size rules. The records have no constructors of their own and store their values
 * unchecked, so a minimumBuildings above maximumBuildings is accepted here.
 */
package de.quavero.settlements.common.model;

public final class SettlementConfiguration {
    private SettlementConfiguration() {
    }

    public enum VanillaVillageMode {
        KEEP,
        DISABLE
    }

    public enum FrequencyPreset {
        SPARSE,
        NORMAL,
        FREQUENT,
        CUSTOM
    }

    public record FrequencyRules(
            FrequencyPreset preset,
            int spacingChunks,
            int separationChunks,
            long settlementSalt,
            int outpostWeight,
            int townWeight,
            int cityWeight,
            int minimumDistanceBetweenCities
    ) {
    }

    public record SizeRules(
            SettlementSize size,
            int minimumBuildings,
            int maximumBuildings,
            int minimumRoadCells,
            int maximumRoadCells,
            int minimumCommercial,
            int minimumResidential,
            boolean requireTrader,
            boolean allowLandmark
    ) {
    }
}
