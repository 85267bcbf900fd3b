/*
 * Tests CoordinateTransform. The first test works through fixed examples for positions, bounds,
 * yaw, angle normalization and facings. The second applies every rotation with and without
 * mirroring, then applies CoordinateTransform.inverse, and checks that the original value comes
 * back.
 */
package de.quavero.settlements.common.transform;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.quavero.settlements.common.model.AssetTransform;
import de.quavero.settlements.common.model.Geometry.BlockPosition;
import de.quavero.settlements.common.model.Geometry.Bounds;
import de.quavero.settlements.common.model.Geometry.Facing;
import de.quavero.settlements.common.model.Geometry.Offset;
import de.quavero.settlements.common.model.Geometry.QuarterRotation;
import org.junit.jupiter.api.Test;

class CoordinateTransformTest {
    /**
     * EAST without mirroring turns x into -z and z into x and leaves y alone.
     */
    private static final AssetTransform EAST = new AssetTransform(QuarterRotation.EAST, false);

    @Test
    void javadocExamplesHold() {
        // (1,5,2) becomes (-2,5,1): the new x is -2 and the new z is 1.
        assertEquals(new BlockPosition(-2, 5, 1), CoordinateTransform.transform(new BlockPosition(1, 5, 2), EAST));
        // (12,64,5) minus the pivot (10,60,5) is (2,4,0). Rotating gives (0,4,2), and adding the
        // target (100,70,200) gives (100,74,202).
        assertEquals(new BlockPosition(100, 74, 202), CoordinateTransform.transformAround(new BlockPosition(12, 64, 5),
                new BlockPosition(10, 60, 5), new BlockPosition(100, 70, 200), EAST));
        // The corner (2,0,3) maps to (-3,0,2). The result is rebuilt from the smallest and largest
        // coordinates, so min and max stay ordered.
        assertEquals(new Bounds(new BlockPosition(-3, 0, 0), new BlockPosition(0, 0, 2)), CoordinateTransform.transform(
                new Bounds(new BlockPosition(0, 0, 0), new BlockPosition(2, 0, 3)), EAST));
        assertEquals(90.0, CoordinateTransform.transformYaw(0.0, EAST), 1e-9);
        // 540 reduces to 180, which comes back as -180, so the normalized range includes -180 but
        // not 180. Likewise -190 becomes 170.
        assertEquals(-180.0, CoordinateTransform.normalizeDegrees(540.0));
        assertEquals(170.0, CoordinateTransform.normalizeDegrees(-190.0));
        assertEquals(Facing.EAST, CoordinateTransform.transform(Facing.NORTH, EAST));
        // With a NORTH rotation, mirroring alone turns EAST into WEST.
        assertEquals(Facing.WEST, CoordinateTransform.transform(Facing.EAST, new AssetTransform(QuarterRotation.NORTH, true)));
        // UP is unaffected, and a null transform is accepted.
        assertEquals(Facing.UP, CoordinateTransform.transform(Facing.UP, null));
        // Negating Integer.MIN_VALUE overflows. It must throw instead of silently wrapping.
        assertThrows(ArithmeticException.class, () -> CoordinateTransform.transform(
                new BlockPosition(0, 0, Integer.MIN_VALUE), EAST));
    }

    @Test
    void inverseUndoesEveryTransform() {
        BlockPosition position = new BlockPosition(3, 7, -11);
        Offset offset = new Offset(0.25, 0.5, -0.75);
        // Every rotation is combined with both mirror settings.
        for (QuarterRotation rotation : QuarterRotation.values()) {
            for (boolean mirror : new boolean[] {false, true}) {
                AssetTransform transform = new AssetTransform(rotation, mirror);
                AssetTransform inverse = CoordinateTransform.inverse(transform);
                assertEquals(position, CoordinateTransform.transform(CoordinateTransform.transform(position, transform), inverse));
                assertEquals(offset, CoordinateTransform.transform(CoordinateTransform.transform(offset, transform), inverse));
                for (Facing facing : Facing.values()) {
                    assertEquals(facing, CoordinateTransform.transform(CoordinateTransform.transform(facing, transform), inverse));
                }
                // Yaw is a double, so the round trip is compared with a tolerance of 1e-9.
                assertEquals(30.0, CoordinateTransform.transformYaw(
                        CoordinateTransform.transformYaw(30.0, transform), inverse), 1e-9);
            }
        }
    }
}
