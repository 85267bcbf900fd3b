/*
 * Tests V9DynamicCityDensityPolicy.derive, which turns a seed, a second integer and a list of
 * certified zone capacities into a Target. The Target holds a planned city count, counts per zone
 * and a policy root, all computed with the production parameters. The tests cover caps, witness
 * limits, determinism and which input is rejected.
 */
package de.quavero.settlements.common.worldgen.v9;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.quavero.settlements.common.worldgen.v9.V9DynamicCityDensityPolicy.CertifiedZoneCapacity;
import de.quavero.settlements.common.worldgen.v9.V9DynamicCityDensityPolicy.Target;
import de.quavero.settlements.common.worldgen.v9.V9DynamicCityDensityPolicy.TargetInput;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.IntStream;
import org.junit.jupiter.api.Test;

class V9DynamicCityDensityPolicyTest {
    /**
     * Zones are added in descending id order, from count-1 down to 0. Each one has the same area,
     * witnesses named w0, w1 and so on, and a final value of 1_000.
     */
    private static List<CertifiedZoneCapacity> zones(int count, long area, int witnesses) {
        List<CertifiedZoneCapacity> zones = new ArrayList<>();
        for (int zone = count - 1; zone >= 0; zone--) {
            zones.add(new CertifiedZoneCapacity(zone, area,
                    IntStream.range(0, witnesses).mapToObj(index -> "w" + index).toList(), 1_000));
        }
        return zones;
    }

    private static Target derive(long seed, List<CertifiedZoneCapacity> zones) {
        return V9DynamicCityDensityPolicy.derive(
                new TargetInput(seed, 0, zones, V9DynamicCityDensityPolicy.productionParameters()));
    }

    @Test
    void derivesBoundedDeterministicCityCounts() {
        // Five large zones with 20 witnesses each are capped at 50 cities in total. The counts per
        // zone add up to exactly that total.
        Target capped = derive(42L, zones(5, 4_000_000L, 20));
        assertEquals(50, capped.plannedCityCount());
        assertEquals(50, capped.cityCountByZone().stream().mapToInt(Integer::intValue).sum());
        assertEquals(V9DynamicCityDensityPolicy.productionPolicyRoot(), capped.policyRoot());
        // The same seed and zones must produce an equal Target.
        assertEquals(capped, derive(42L, zones(5, 4_000_000L, 20)));

        Target witnessBound = derive(7L, zones(5, 4_000_000L, 2));
        // With only two witnesses per zone, every zone gets exactly 2 cities, however large its
        // area.
        assertEquals(List.of(2, 2, 2, 2, 2), witnessBound.cityCountByZone());

        Target small = derive(7L, zones(5, 1L, 20));
        // With an area of 1, each zone still gets 1 or 2 cities, never zero.
        assertTrue(small.cityCountByZone().stream().allMatch(count -> count >= 1 && count <= 2));
    }

    @Test
    void rejectsIncompleteOrOutOfBoundInput() {
        // Four zones are rejected; the other tests always pass five.
        assertThrows(IllegalArgumentException.class, () -> derive(1L, zones(4, 1_000L, 3)));
        // Setting the second TargetInput value to 5 is rejected, where 0 is accepted.
        assertThrows(IllegalArgumentException.class, () -> V9DynamicCityDensityPolicy.derive(new TargetInput(1L, 5,
                zones(5, 1_000L, 3), V9DynamicCityDensityPolicy.productionParameters())));
        // Duplicate witness names are rejected as soon as the CertifiedZoneCapacity is
        // constructed.
        assertThrows(IllegalArgumentException.class, () -> new CertifiedZoneCapacity(0, 1_000L, List.of("a", "a"), 1_000));
    }
}
