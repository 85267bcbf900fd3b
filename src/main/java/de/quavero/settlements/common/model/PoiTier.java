/*
 * Six POI tiers, each carrying its numeric level; fromLevel maps a level back to its tier, so
 * fromLevel(3) gives TIER_3 and fromLevel(0) or fromLevel(7) throws IllegalArgumentException.
 */
package de.quavero.settlements.common.model;

public enum PoiTier {
    TIER_1(1),
    TIER_2(2),
    TIER_3(3),
    TIER_4(4),
    TIER_5(5),
    TIER_6(6);

    private final int level;

    PoiTier(int level) { this.level = level; }

    public int level() { return level; }

    public static PoiTier fromLevel(int level) {
        return switch (level) {
            case 1 -> TIER_1;
            case 2 -> TIER_2;
            case 3 -> TIER_3;
            case 4 -> TIER_4;
            case 5 -> TIER_5;
            case 6 -> TIER_6;
            default -> throw new IllegalArgumentException(
                    "POI tier must be between 1 and 6: " + level
            );
        };
    }
}
