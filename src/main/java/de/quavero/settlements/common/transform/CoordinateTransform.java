/*
 * Maps template-local positions, offsets, bounds, facings and view angles into world space for one
 * AssetTransform. When mirror is set the x axis is negated first, then a quarter turn about the
 * vertical axis is applied, and y is never changed. Every overload repeats the same four-way
 * rotation table, so the block, offset, facing and yaw results of one placement stay consistent
 * with one another. The PrecisePosition, Bounds and Orientation overloads are built from the
 * simpler ones, and transformAround adds a shift from one origin to another. No state is kept, and
 * integer arithmetic uses the exact Math methods, which throw ArithmeticException on overflow.
 */
package de.quavero.settlements.common.transform;

import de.quavero.settlements.common.model.AssetTransform;
import de.quavero.settlements.common.model.Geometry;

import java.util.Objects;

/**
 * Transforms authored-template local values into world-space values for one placement.
 *
 * <p>The transform mirrors first and rotates second. The operation is independent of Minecraft and
 * contains no block traversal, so worker threads may call it concurrently.
 */
public final class CoordinateTransform {
    private CoordinateTransform() {
    }

    /**
     * Mirror comes before rotation: with mirror set, local (3, 5, 2) becomes (-3, 5, 2), and EAST
     * then gives (-2, 5, -3). negateExact throws ArithmeticException for Integer.MIN_VALUE instead
     * of wrapping.
     */
    public static Geometry.BlockPosition transform(
            Geometry.BlockPosition local,
            AssetTransform transform
    ) {
        Objects.requireNonNull(local, "local");
        Objects.requireNonNull(transform, "transform");
        int x = transform.mirror() ? Math.negateExact(local.x()) : local.x();
        int z = local.z();
        return switch (transform.rotation()) {
            case NORTH -> new Geometry.BlockPosition(x, local.y(), z);
            case EAST -> new Geometry.BlockPosition(Math.negateExact(z), local.y(), x);
            case SOUTH -> new Geometry.BlockPosition(
                    Math.negateExact(x), local.y(), Math.negateExact(z));
            case WEST -> new Geometry.BlockPosition(z, local.y(), Math.negateExact(x));
        };
    }

    /**
     * Takes the position relative to sourceOrigin, transforms that difference and places it
     * relative to targetOrigin. Example: absolute (12, 64, 5), source origin (10, 60, 5), target
     * origin (100, 70, 200), EAST without mirror: the difference is (2, 4, 0), rotated it is (0,
     * 4, 2), and the result is (100, 74, 202).
     */
    public static Geometry.BlockPosition transformAround(
            Geometry.BlockPosition absolute,
            Geometry.BlockPosition sourceOrigin,
            Geometry.BlockPosition targetOrigin,
            AssetTransform transform) {
        Objects.requireNonNull(absolute, "position");
        Objects.requireNonNull(sourceOrigin, "sourceOrigin");
        Objects.requireNonNull(targetOrigin, "targetOrigin");
        Objects.requireNonNull(transform, "transform");
        int x = Math.subtractExact(absolute.x(), sourceOrigin.x());
        int z = Math.subtractExact(absolute.z(), sourceOrigin.z());
        if (transform.mirror()) {
            x = Math.negateExact(x);
        }
        int rx;
        int rz;
        // A switch statement is not checked for exhaustiveness, so the default branch is what lets
        // rx and rz count as definitely assigned.
        switch (transform.rotation()) {
            case NORTH -> { rx = x; rz = z; }
            case EAST -> { rx = Math.negateExact(z); rz = x; }
            case SOUTH -> { rx = Math.negateExact(x); rz = Math.negateExact(z); }
            case WEST -> { rx = z; rz = Math.negateExact(x); }
            default -> throw new AssertionError("unreachable quarter rotation");
        }
        return new Geometry.BlockPosition(Math.addExact(rx, targetOrigin.x()),
                Math.addExact(Math.subtractExact(absolute.y(), sourceOrigin.y()), targetOrigin.y()),
                Math.addExact(rz, targetOrigin.z()));
    }

    /**
     * Uses the same table as the block version but on doubles, so a sub-block offset turns with
     * its block. Plain negation is enough here because doubles cannot overflow.
     */
    public static Geometry.Offset transform(Geometry.Offset local, AssetTransform transform) {
        Objects.requireNonNull(local, "local");
        Objects.requireNonNull(transform, "transform");
        double x = transform.mirror() ? -local.x() : local.x();
        double z = local.z();
        return switch (transform.rotation()) {
            case NORTH -> new Geometry.Offset(x, local.y(), z);
            case EAST -> new Geometry.Offset(-z, local.y(), x);
            case SOUTH -> new Geometry.Offset(-x, local.y(), -z);
            case WEST -> new Geometry.Offset(z, local.y(), -x);
        };
    }

    public static Geometry.PrecisePosition transform(
            Geometry.PrecisePosition local,
            AssetTransform transform
    ) {
        Objects.requireNonNull(local, "local");
        return new Geometry.PrecisePosition(
                transform(local.blockPosition(), transform),
                transform(local.offset(), transform)
        );
    }

    /**
     * Both corners are transformed and then passed to enclosing, because rotation can swap which
     * corner is lower. Under EAST, min (0, 0, 0) and max (2, 0, 3) become (0, 0, 0) and (-3, 0,
     * 2).
     */
    public static Geometry.Bounds transform(Geometry.Bounds local, AssetTransform transform) {
        Objects.requireNonNull(local, "local");
        return Geometry.Bounds.enclosing(
                transform(local.min(), transform),
                transform(local.max(), transform)
        );
    }

    public static Geometry.Bounds transformAround(Geometry.Bounds bounds,
            Geometry.BlockPosition sourceOrigin, Geometry.BlockPosition targetOrigin, AssetTransform transform) {
        Objects.requireNonNull(bounds, "bounds");
        return Geometry.Bounds.enclosing(
                transformAround(bounds.min(), sourceOrigin, targetOrigin, transform),
                transformAround(bounds.max(), sourceOrigin, targetOrigin, transform));
    }

    /**
     * Vertical facings are returned unchanged, before transform is checked for null. A horizontal
     * facing is turned into its step vector, run through the same mirror and rotation table, and
     * mapped back to the horizontal constant with that step; for example, step (1, 0) under EAST
     * becomes (0, 1).
     */
    public static Geometry.Facing transform(Geometry.Facing facing, AssetTransform transform) {
        Objects.requireNonNull(facing, "facing");
        if (!facing.horizontal()) {
            return facing;
        }
        Objects.requireNonNull(transform, "transform");
        int x = transform.mirror() ? -facing.stepX() : facing.stepX();
        int z = facing.stepZ();
        int outputX;
        int outputZ;
        switch (transform.rotation()) {
            case NORTH -> { outputX = x; outputZ = z; }
            case EAST -> { outputX = -z; outputZ = x; }
            case SOUTH -> { outputX = -x; outputZ = -z; }
            case WEST -> { outputX = z; outputZ = -x; }
            default -> throw new AssertionError("unreachable quarter rotation");
        }
        for (Geometry.Facing candidate : Geometry.Facing.values()) {
            if (candidate.stepX() == outputX && candidate.stepZ() == outputZ && candidate.horizontal()) {
                return candidate;
            }
        }
        throw new IllegalStateException("transformed facing is not cardinal");
    }

    /** Converts a Minecraft yaw (0°=SOUTH) under the rigid transform. */
    public static double transformYaw(double yawDegrees, AssetTransform transform) {
        if (!Double.isFinite(yawDegrees)) {
            throw new IllegalArgumentException("yaw must be finite");
        }
        // Converts the yaw to the direction (-sin, 0, cos), so 0 degrees points to +z. The
        // direction is transformed as an offset, and atan2(-x, z) reads the angle back. Example:
        // yaw 0 under EAST without mirror gives (0, 0, 1), then (-1, 0, 0), then atan2(1, 0) = 90
        // degrees.
        double yaw = Math.toRadians(yawDegrees);
        Geometry.Offset direction = new Geometry.Offset(-Math.sin(yaw), 0.0, Math.cos(yaw));
        Geometry.Offset transformed = transform(direction, transform);
        return normalizeDegrees(Math.toDegrees(Math.atan2(-transformed.x(), transformed.z())));
    }

    /**
     * Pitch is returned as given because neither the vertical-axis rotation nor the x mirror
     * changes elevation. Like transformYaw, the method still requires a non-null transform and a
     * finite value.
     */
    public static double transformPitch(double pitchDegrees, AssetTransform transform) {
        Objects.requireNonNull(transform, "transform");
        if (!Double.isFinite(pitchDegrees)) {
            throw new IllegalArgumentException("pitch must be finite");
        }
        return pitchDegrees;
    }

    public static Geometry.Orientation transform(
            Geometry.Orientation orientation,
            AssetTransform transform
    ) {
        Objects.requireNonNull(orientation, "orientation");
        return new Geometry.Orientation(
                transformYaw(orientation.bodyYaw(), transform),
                transformYaw(orientation.headYaw(), transform),
                transformPitch(orientation.pitch(), transform)
        );
    }

    /**
     * Without mirror, the inverse is the rotation's inverse(). A mirrored transform is a
     * reflection across a vertical plane, so applying it twice restores the input, and it is
     * returned as its own inverse.
     */
    public static AssetTransform inverse(AssetTransform transform) {
        Objects.requireNonNull(transform, "transform");
        return transform.mirror()
                ? transform
                : new AssetTransform(transform.rotation().inverse(), false);
    }

    /**
     * The result lies in [-180, 180). Java's % keeps the sign of the dividend, so either
     * correction can be needed: 540 gives 180 and then -180, and -190 gives 170. Values within
     * 1e-12 of zero, including -0.0, become 0.0.
     */
    public static double normalizeDegrees(double degrees) {
        double result = degrees % 360.0;
        if (result >= 180.0) {
            result -= 360.0;
        }
        if (result < -180.0) {
            result += 360.0;
        }
        return Math.abs(result) < 1.0e-12 ? 0.0 : result;
    }
}
