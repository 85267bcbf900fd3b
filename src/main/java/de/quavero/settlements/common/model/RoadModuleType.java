package de.quavero.settlements.common.model;

/**
 * Morphological module type of a road module.
 */
public enum RoadModuleType {
    /**
     * Reordering constants changes ordinal() and compareTo results.
     */
    STRAIGHT,
    CORNER,
    T_JUNCTION,
    CROSS,
    DEAD_END,
    END_CAP,
    PARKING,
    ALLEY,
    PLAZA
}
