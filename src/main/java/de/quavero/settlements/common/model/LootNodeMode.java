package de.quavero.settlements.common.model;

/**
 * Required on every LootNodeDefinition; the constructor rejects null.
 */
public enum LootNodeMode {
    FREE_LOOT,
    VENDING_SHOP,
    NATIVE_PASSTHROUGH
}
