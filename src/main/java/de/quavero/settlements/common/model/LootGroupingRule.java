/*
 * Grouping rule that LootNodeDefinition requires to be non-null.
 */
package de.quavero.settlements.common.model;

public enum LootGroupingRule {
    SINGLE_BLOCK,
    FIXED_COMPONENTS,
    VEHICLE_COMPONENTS
}
