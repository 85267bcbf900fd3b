package de.quavero.settlements.common.model;

import java.util.Objects;

/** Identity means no yaw rotation and no horizontal mirror. */
public record AssetTransform(Geometry.QuarterRotation rotation, boolean mirror) {
    public static final AssetTransform IDENTITY = new AssetTransform(Geometry.QuarterRotation.NORTH, false);

    public AssetTransform {
        // A null rotation fails at construction. IDENTITY uses NORTH as the unrotated heading.
        Objects.requireNonNull(rotation, "rotation");
    }
}
