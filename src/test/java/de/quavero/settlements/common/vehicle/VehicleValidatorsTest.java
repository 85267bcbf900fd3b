/*
 * Tests the vehicle validators. VehicleProfileValidator.validate either returns a Catalog or
 * throws with a message. VehicleSpawnPaletteValidator.validate checks a palette against that
 * Catalog, so a profile must be validated before any palette that uses it.
 */
package de.quavero.settlements.common.vehicle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.quavero.settlements.common.vehicle.VehicleProfileDocument.Component;
import de.quavero.settlements.common.vehicle.VehicleProfileDocument.VehicleGroup;
import de.quavero.settlements.common.vehicle.VehicleSpawnPaletteDocument.Entry;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.junit.jupiter.api.Test;

class VehicleValidatorsTest {
    /**
     * Every test group shares this map, which gives four facings six integers each.
     */
    private static final Map<String, List<Integer>> BOXES = Map.of("north", List.of(0, 0, 0, 1, 1, 2),
            "east", List.of(0, 0, 0, 2, 1, 1), "south", List.of(0, 0, -1, 1, 1, 1), "west", List.of(-1, 0, 0, 1, 1, 1));

    private static VehicleProfileDocument profile(String primary, List<Component> components) {
        // The profile has schema 2, the word "reviewed" and a 64-character string, and holds a
        // single group named car.
        return new VehicleProfileDocument(2, "reviewed", "ab".repeat(32), List.of(
                new VehicleGroup("car", primary, components, "VEHICLE", "FREE_LOOT", "REQUIRE_ABSENT", BOXES)));
    }

    /**
     * The baseline car has two components: the front at 0,0 and the back at -1,0.
     */
    private static final VehicleProfileDocument CAR = profile("mod:car_front", List.of(
            new Component("mod:car_front", 0, 0, false), new Component("mod:car_back", -1, 0, false)));

    private static String rejection(VehicleProfileDocument document) {
        // Requires the profile to be rejected and returns the message for an exact comparison.
        return assertThrows(IllegalArgumentException.class, () -> VehicleProfileValidator.validate(document)).getMessage();
    }

    @Test
    void profilesValidateAndRejectUnsafeGroups() {
        VehicleProfileValidator.Catalog catalog = VehicleProfileValidator.validate(CAR);
        // The car counts as one two-part group. Looking up its back component leads back to the
        // group.
        assertEquals(1, catalog.twoPartGroupCount());
        assertEquals(Set.of("car"), catalog.groupsByComponent().get("mod:car_back"));

        // A primary id without a namespace is rejected.
        assertEquals("primary_registry_id must be a canonical registry ID: car_front", rejection(profile("car_front",
                CAR.vehicleGroups().get(0).components())));
        // A tnt_cart component is rejected as explosive.
        assertEquals("explosive vehicle/decor entry is forbidden: mod:tnt_cart", rejection(profile("mod:car_front",
                List.of(new Component("mod:car_front", 0, 0, false), new Component("mod:tnt_cart", 1, 0, false)))));
        // The back is moved onto 0,0 with its flag set, which puts it on top of the primary.
        assertEquals("partner overlaps primary in car", rejection(profile("mod:car_front",
                List.of(new Component("mod:car_back", 0, 0, true), new Component("mod:car_front", 0, 0, false)))));
        // The primary sits at 1,0, but it has to hold 0,0.
        assertEquals("primary component must own offset 0,0 in car", rejection(profile("mod:car_front",
                List.of(new Component("mod:car_front", 1, 0, false), new Component("mod:car_back", 0, 1, false)))));
        // tnt_mod:car passes without an exception. mod:Land_MINE, with mixed case in its path, is
        // rejected.
        VehicleProfileValidator.rejectExplosive("tnt_mod:car");
        assertThrows(IllegalArgumentException.class, () -> VehicleProfileValidator.rejectExplosive("mod:Land_MINE"));
    }

    @Test
    void spawnPalettesMustReferenceSafeTwoPartGroups() {
        VehicleProfileValidator.Catalog catalog = VehicleProfileValidator.validate(CAR);
        // The validator hands back the same palette instance it was given.
        VehicleSpawnPaletteDocument palette = new VehicleSpawnPaletteDocument(1, "mod:vehicles", List.of(
                new Entry("car_parked", "car", 10, 1, 2, 3, List.of("DESERT", "SNOW"), List.of("PARKING"), true)));
        assertSame(palette, VehicleSpawnPaletteValidator.validate(palette, catalog));

        // Compared with a car_ruin entry whose flag is false, each entry changes one thing. The
        // first sets the flag to true; the second names an unknown group, van; the third puts 3
        // above the following 2; the fourth writes the biome in lowercase.
        for (Entry entry : List.of(
                new Entry("car_ruin", "car", 10, 1, 2, 3, List.of("DESERT"), List.of("RUIN"), true),
                new Entry("car_ruin", "van", 10, 1, 2, 3, List.of("DESERT"), List.of("RUIN"), false),
                new Entry("car_ruin", "car", 10, 3, 2, 3, List.of("DESERT"), List.of("RUIN"), false),
                new Entry("car_ruin", "car", 10, 1, 2, 3, List.of("desert"), List.of("RUIN"), false))) {
            assertThrows(IllegalArgumentException.class, () -> VehicleSpawnPaletteValidator.validate(
                    new VehicleSpawnPaletteDocument(1, "mod:vehicles", List.of(entry)), catalog));
        }
        // A source without a namespace is rejected with this exact message.
        assertEquals("vehicle_profile_source must be canonical", assertThrows(IllegalArgumentException.class,
                () -> VehicleSpawnPaletteValidator.validate(new VehicleSpawnPaletteDocument(1, "vehicles",
                        palette.entries()), catalog)).getMessage());
    }
}
