/*
 * Axis-aligned box inside one block measured in sixteenths, where 0 to 16 on each axis spans the
 * whole block as fullBlock shows; the constructor accepts any ints.
 */
package de.quavero.settlements.common.model;

public record LootInteractionBox(
        int minXSixteenths,
        int minYSixteenths,
        int minZSixteenths,
        int maxXSixteenths,
        int maxYSixteenths,
        int maxZSixteenths) {
    public static LootInteractionBox fullBlock() {
        return new LootInteractionBox(0, 0, 0, 16, 16, 16);
    }

    /**
     * Strict comparison on every axis: min 4 and max 4 on x gives a flat box and false, as does a
     * min above its max.
     */
    public boolean hasPositiveVolume() {
        return minXSixteenths < maxXSixteenths
                && minYSixteenths < maxYSixteenths
                && minZSixteenths < maxZSixteenths;
    }
}
