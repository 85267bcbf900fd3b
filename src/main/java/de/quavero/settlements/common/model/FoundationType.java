/*
 * Foundation styles that BuildingElements.Foundation holds in its type component.
 */
package de.quavero.settlements.common.model;

public enum FoundationType {
    NONE,
    FOOTPRINT_FILL,
    PILLARS,
    BASEMENT,
    CUSTOM
}
