/*
 * Collects the value types for block-grid geometry: integer positions, positive sizes, inclusive
 * boxes, facings with unit steps, quarter-turn rotations and fractional offsets. Constructors
 * reject out-of-range values, so any existing Dimensions or Bounds already satisfies its rule.
 * Bounds.dimensions depends on the inclusive convention, and Offset checks alignment to sixteenths
 * of a block.
 */
package de.quavero.settlements.common.model;

import java.util.Comparator;
import java.util.Objects;

/**
 * Holder for block-grid geometry records. It is not instantiable. +x is east, +y is up and +z is
 * south.
 */
public final class Geometry {
    private Geometry() {
    }

    /** Ordered by x, then y, then z. */
    public record BlockPosition(int x, int y, int z) implements Comparable<BlockPosition> {
        /**
         * x decides first, so (0, 5, 9) sorts before (1, 0, 0) even though its y and z are larger.
         */
        private static final Comparator<BlockPosition> ORDER = Comparator.comparingInt(BlockPosition::x)
                .thenComparingInt(BlockPosition::y)
                .thenComparingInt(BlockPosition::z);

        @Override
        public int compareTo(BlockPosition other) {
            return ORDER.compare(this, other);
        }
    }

    /** Width is along x, height along y and depth along z; each must be at least 1. */
    public record Dimensions(int width, int height, int depth) {
        public Dimensions {
            if (width <= 0 || height <= 0 || depth <= 0) {
                throw new IllegalArgumentException("dimensions must be positive");
            }
        }
    }

    /** An inclusive box; min must not exceed max on any axis, and equal corners are allowed. */
    public record Bounds(BlockPosition min, BlockPosition max) {
        public Bounds {
            Objects.requireNonNull(min, "min");
            Objects.requireNonNull(max, "max");
            if (min.x() > max.x() || min.y() > max.y() || min.z() > max.z()) {
                throw new IllegalArgumentException("bounds min must not exceed max");
            }
        }

        /** The smallest box holding both positions, in any order. */
        public static Bounds enclosing(BlockPosition a, BlockPosition b) {
            // Takes the minimum and maximum on each axis separately. For example, (3, 1, -2) and
            // (0, 4, 5) give min (0, 1, -2) and max (3, 4, 5).
            return new Bounds(
                    new BlockPosition(Math.min(a.x(), b.x()), Math.min(a.y(), b.y()), Math.min(a.z(), b.z())),
                    new BlockPosition(Math.max(a.x(), b.x()), Math.max(a.y(), b.y()), Math.max(a.z(), b.z())));
        }

        public boolean contains(BlockPosition position) {
            return position.x() >= min.x() && position.x() <= max.x()
                    && position.y() >= min.y() && position.y() <= max.y()
                    && position.z() >= min.z() && position.z() <= max.z();
        }

        public boolean contains(Bounds other) {
            // Checking both corners is enough because both boxes are axis-aligned.
            return contains(other.min()) && contains(other.max());
        }

        /** Counts blocks inclusively, so (0, 0, 0) to (15, 3, 15) is 16 x 4 x 16. */
        public Dimensions dimensions() {
            // If a span overflows int, the sum is zero or negative, so the Dimensions constructor
            // throws instead of returning a wrong size.
            return new Dimensions(max.x() - min.x() + 1, max.y() - min.y() + 1, max.z() - min.z() + 1);
        }
    }

    public enum Facing {
        /**
         * Each constant holds its unit step on x and z. NORTH lowers z because +z is south, and UP
         * and DOWN have no horizontal step (0, 0).
         */
        NORTH(0, -1), EAST(1, 0), SOUTH(0, 1), WEST(-1, 0), UP(0, 0), DOWN(0, 0);

        private final int stepX;
        private final int stepZ;

        Facing(int stepX, int stepZ) {
            this.stepX = stepX;
            this.stepZ = stepZ;
        }

        public boolean horizontal() {
            return this != UP && this != DOWN;
        }

        public int stepX() {
            return stepX;
        }

        public int stepZ() {
            return stepZ;
        }
    }

    /** Quarter turns about the vertical axis; NORTH is the unrotated heading. */
    public enum QuarterRotation {
        NORTH, EAST, SOUTH, WEST;

        public QuarterRotation inverse() {
            // Maps each turn to the turn that undoes it. EAST (ordinal 1) gives (4 - 1) % 4 = 3,
            // which is WEST, and NORTH gives 4 % 4 = 0, which is NORTH again.
            return values()[(4 - ordinal()) % 4];
        }
    }

    /** Sub-block offset from a block position. */
    public record Offset(double x, double y, double z) {
        public boolean isSixteenthAligned() {
            return isSixteenth(x) && isSixteenth(y) && isSixteenth(z);
        }

        private static boolean isSixteenth(double value) {
            // Scaling by 16 is exact for doubles within range, so 0.1875 gives 3.0 and passes,
            // while 0.1 gives a non-integer and fails. NaN and infinities fail the isFinite check.
            double scaled = value * 16.0;
            return Double.isFinite(scaled) && scaled == Math.rint(scaled);
        }
    }

    public record PrecisePosition(BlockPosition blockPosition, Offset offset) {
    }

    public record Orientation(double bodyYaw, double headYaw, double pitch) {
    }
}
