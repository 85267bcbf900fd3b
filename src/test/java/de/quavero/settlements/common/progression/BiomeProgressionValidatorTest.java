/*
 * Tests BiomeProgressionValidator. chain() builds a valid five-zone progression and lets each test
 * edit the mutable zone list before the definition is built. codes() turns the result into
 * "code@path" strings, so tests can check both the rule and the JSON-style path it reports.
 * Missing fields and a null definition must come back as issues, not exceptions.
 */
package de.quavero.settlements.common.progression;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.quavero.settlements.common.progression.BiomeProgressionDefinition.MarkerDefinition;
import de.quavero.settlements.common.progression.BiomeProgressionDefinition.MarkerSymbol;
import de.quavero.settlements.common.progression.BiomeProgressionDefinition.ProtectionUnlock;
import de.quavero.settlements.common.progression.BiomeProgressionDefinition.SurfacePalette;
import de.quavero.settlements.common.progression.BiomeProgressionDefinition.TierColorContract;
import de.quavero.settlements.common.progression.BiomeProgressionDefinition.ZoneDefinition;
import de.quavero.settlements.common.progression.BiomeProgressionDefinition.ZoneId;
import de.quavero.settlements.common.validation.Severity;
import de.quavero.settlements.common.validation.ValidationIssue;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.UnaryOperator;
import org.junit.jupiter.api.Test;

class BiomeProgressionValidatorTest {
    /**
     * Each marker name uses an en dash (–), not a hyphen. The first test swaps in a hyphen and
     * expects WRONG_MARKER_NAME, so these must be the exact characters.
     */
    private static final List<String> NAMES = List.of("Händler – Kiefernwald [T1]", "Händler – Verbrannter Wald [T2]",
            "Händler – Wüste [T3]", "Händler – Schneegebiet [T4]", "Händler – Radioaktives Ödland [T5–T6]");
    /**
     * Arrays.asList is used because List.of rejects null. The fifth zone has no protection unlock.
     */
    private static final List<ProtectionUnlock> PROTECTIONS = Arrays.asList(ProtectionUnlock.SMOKE,
            ProtectionUnlock.HEAT, ProtectionUnlock.COLD, ProtectionUnlock.RADIATION, null);

    private static BiomeProgressionDefinition chain(UnaryOperator<List<ZoneDefinition>> change) {
        List<ZoneDefinition> zones = new ArrayList<>();
        // Zone i takes ZoneId.values()[i] and MarkerSymbol.values()[i], so this depends on enum
        // declaration order. Its tiers are i+1 and i+2, running from 1,2 up to 5,6. Its route
        // points to the next zone, and the last zone routes nowhere.
        for (int index = 0; index < 5; index++) {
            ZoneId zone = ZoneId.values()[index];
            // Only the desert gets the pale sand palette: sand and sandstone as dominant blocks,
            // cut sandstone as the accent. Every other zone gets one grass block and no accents.
            SurfacePalette palette = zone == ZoneId.DESERT
                    ? new SurfacePalette("VANILLA_PALE_SAND_SANDSTONE",
                            List.of("minecraft:sand", "minecraft:sandstone"), List.of("minecraft:cut_sandstone"))
                    : new SurfacePalette("palette_" + index, List.of("minecraft:grass_block"), List.of());
            zones.add(new ZoneDefinition(zone, index + 1, index + 2, "b7:unlock_" + index, "b7:claim_" + index, 3,
                    PROTECTIONS.get(index), index < 4 ? ZoneId.values()[index + 1] : null,
                    new MarkerDefinition(NAMES.get(index), MarkerSymbol.values()[index]), palette));
        }
        // Whatever list the operator returns becomes the zones, so a change can edit the list in
        // place or replace it.
        return new BiomeProgressionDefinition(1, "b7:progression", 6, new TierColorContract("b7_core:tool_tier"),
                change.apply(zones));
    }

    /**
     * Issues keep the validator's order. Tests sort them or use contains where that order does not
     * matter.
     */
    private static List<String> codes(BiomeProgressionDefinition definition) {
        return BiomeProgressionValidator.validate(definition).stream()
                .map(issue -> issue.code() + "@" + issue.path()).toList();
    }

    @Test
    void fixedChainIsValidAndOneWrongMarkerNameIsReported() {
        // The unchanged chain is the baseline and must produce no issues at all.
        assertEquals(List.of(), codes(chain(zones -> zones)));
        assertTrue(BiomeProgressionValidator.isValid(chain(zones -> zones)));
        BiomeProgressionDefinition hyphen = chain(zones -> {
            ZoneDefinition zone = zones.get(0);
            // The only change from the baseline is a hyphen in place of the en dash.
            zones.set(0, new ZoneDefinition(zone.zoneId(), 1, 2, zone.unlockId(), zone.claimId(), 3,
                    zone.protectionUnlock(), zone.routeTarget(),
                    new MarkerDefinition("Händler - Kiefernwald [T1]", MarkerSymbol.PINE_TRADER), zone.surfacePalette()));
            return zones;
        });
        assertEquals(List.of("WRONG_MARKER_NAME@$.zones[0].marker.name"), codes(hyphen));
        assertFalse(BiomeProgressionValidator.isValid(hyphen));
    }

    @Test
    void chainOrderRoutesAndDesertPaletteRules() {
        List<String> swapped = codes(chain(zones -> {
            // zones.set returns the element it replaces. The inner call puts zone 3 at index 4 and
            // returns the old zone 4, and the outer call puts that at index 3, which swaps the two
            // zones.
            zones.set(3, zones.set(4, zones.get(3)));
            return zones;
        }));
        // One swap breaks three separate rules at different indices. contains is used because the
        // swap may cause other issues as well.
        assertTrue(swapped.contains("NON_CONTIGUOUS_ZONE_ORDER@$.zones[3].zone_id"));
        assertTrue(swapped.contains("INVALID_PROTECTION_SEQUENCE@$.zones[4].protection_unlock"));
        assertTrue(swapped.contains("INVALID_ROUTE_TARGET@$.zones[3].route_target"));

        List<String> redDesert = codes(chain(zones -> {
            ZoneDefinition desert = zones.get(2);
            // red_sand replaces sand and the accents are dropped. The three resulting codes are
            // sorted so the check does not depend on report order.
            zones.set(2, new ZoneDefinition(desert.zoneId(), 3, 4, desert.unlockId(), desert.claimId(), 3,
                    desert.protectionUnlock(), desert.routeTarget(), desert.marker(), new SurfacePalette(
                            "VANILLA_PALE_SAND_SANDSTONE", List.of("minecraft:red_sand", "minecraft:sandstone"), List.of())));
            return zones;
        }));
        assertEquals(List.of("FORBIDDEN_DESERT_SURFACE_ACCENT@$.zones[2].surface_palette",
                "INVALID_DESERT_DOMINANT_SURFACES@$.zones[2].surface_palette.dominant_surface_blocks",
                "NON_PALE_DESERT_DOMINANT_SURFACE@$.zones[2].surface_palette.dominant_surface_blocks"),
                redDesert.stream().sorted().toList());
    }

    @Test
    void missingFieldsAreReportedNotThrown() {
        // Index 0 is null, and index 1 has every field null or zero. The definition itself also
        // lacks its id and color contract.
        List<ZoneDefinition> zones = new ArrayList<>();
        zones.add(null);
        zones.add(new ZoneDefinition(null, 0, 0, null, null, 0, null, null, new MarkerDefinition(null, null),
                new SurfacePalette(null, null, null)));
        List<String> codes = codes(new BiomeProgressionDefinition(1, null, 6, null, zones));
        for (String expected : List.of("NULL_ZONE@$.zones[0]", "INVALID_PROGRESSION_ID@$.progression_id",
                "MISSING_COLOR_CONTRACT@$.color_contract", "INVALID_MARKER_NAME@$.zones[1].marker.name",
                "INVALID_PALETTE_ID@$.zones[1].surface_palette.palette_id",
                "EMPTY_DOMINANT_SURFACES@$.zones[1].surface_palette.dominant_surface_blocks")) {
            // The expected string doubles as the failure message, so a failing run shows which
            // issue was missing.
            assertTrue(codes.contains(expected), expected);
        }
        // A null definition yields exactly one NULL_DEFINITION error at the root path $.
        assertEquals(List.of(new ValidationIssue("NULL_DEFINITION", Severity.ERROR,
                "$", "progression definition must not be null")), BiomeProgressionValidator.validate(null));
    }
}
