/*
 * Checks a biome progression definition against a fixed five-zone chain and gathers each problem
 * found as an error-severity issue rather than stopping at the first one. validate runs the
 * top-level checks first. It then makes one pass over the zones that records ids, tiers, unlock
 * and claim ids, marker names and symbols into per-call sets, and delegates to the marker and
 * palette helpers. A second pass compares each list position with the expected chain, and a final
 * depth-first search looks for loops in the route targets. isValid reduces the resulting list to a
 * yes or no, and all state lives in locals of a single call.
 */
package de.quavero.settlements.common.progression;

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
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

public final class BiomeProgressionValidator {
    /**
     * Expected zone order: index i holds the zone for tier i+1, and the list size of five is also
     * the required zone count.
     */
    private static final List<ZoneId> EXACT_CHAIN = List.of(
            ZoneId.START_FOREST, ZoneId.BURNT_FOREST, ZoneId.DESERT, ZoneId.SNOW, ZoneId.RADIOACTIVE
    );
    /**
     * Arrays.asList is used because List.of rejects null elements; the trailing null means the
     * fifth zone (tier 5, unlocking tier 6) must grant no protection.
     */
    private static final List<ProtectionUnlock> EXACT_PROTECTIONS = Arrays.asList(
            ProtectionUnlock.SMOKE, ProtectionUnlock.HEAT, ProtectionUnlock.COLD,
            ProtectionUnlock.RADIATION, null
    );
    /**
     * Expected marker name per chain index, compared with equals, so case, dash characters and
     * spacing must match exactly.
     */
    private static final List<String> EXACT_MARKER_NAMES = List.of(
            "Händler – Kiefernwald [T1]",
            "Händler – Verbrannter Wald [T2]",
            "Händler – Wüste [T3]",
            "Händler – Schneegebiet [T4]",
            "Händler – Radioaktives Ödland [T5–T6]"
    );
    private static final String EXACT_COLOR_SOURCE = "b7_core:tool_tier";
    /**
     * Expected symbol per chain index, checked in validateMarker next to the duplicate-symbol
     * check.
     */
    private static final List<MarkerSymbol> EXACT_MARKER_SYMBOLS = List.of(
            MarkerSymbol.PINE_TRADER,
            MarkerSymbol.SMOKE_TRADER,
            MarkerSymbol.SUN_TRADER,
            MarkerSymbol.SNOWFLAKE_TRADER,
            MarkerSymbol.RADIATION_TRADER
    );
    /**
     * A namespace and a path joined by one colon, lowercase only, where only the path may contain
     * '/'; matches() needs the whole string to fit, so "minecraft:sand" passes while
     * "Minecraft:sand" or "sand" fail.
     */
    private static final Pattern RESOURCE_ID = Pattern.compile("[a-z0-9_.-]+:[a-z0-9_./-]+");
    /**
     * The only blocks accepted among a desert zone's dominant surfaces; each other dominant block
     * is reported once per occurrence.
     */
    private static final Set<String> PALE_DESERT_SURFACES = Set.of(
            "minecraft:sand",
            "minecraft:sandstone",
            "minecraft:smooth_sandstone",
            "minecraft:cut_sandstone"
    );
    /**
     * Substrings searched for in lowercased desert palette identifiers; "red_sandstone" contains
     * both "red_sand" and "red_sandstone", but anyMatch still reports it only once.
     */
    private static final List<String> FORBIDDEN_DESERT_TOKENS = List.of(
            "orange", "ochre", "ocker", "red_sand", "red_sandstone", "terracotta"
    );

    /**
     * Static-only utility; it cannot be instantiated.
     */
    private BiomeProgressionValidator() {
    }

    /**
     * Never returns null: a null definition yields a single NULL_DEFINITION issue, and every
     * result is an immutable copy made by List.copyOf.
     */
    public static List<ValidationIssue> validate(BiomeProgressionDefinition definition) {
        List<ValidationIssue> issues = new ArrayList<>();
        if (definition == null) {
            error(issues, "NULL_DEFINITION", "$", "progression definition must not be null");
            return List.copyOf(issues);
        }

        // Top-level checks do not return early, so one call can report several independent
        // problems.
        if (definition.schemaVersion() != 1) {
            error(issues, "UNSUPPORTED_SCHEMA_VERSION", "$.schema_version",
                    "expected schema_version 1");
        }
        if (!RESOURCE_ID.matcher(definition.progressionId()).matches()) {
            error(issues, "INVALID_PROGRESSION_ID", "$.progression_id",
                    "progression_id must be a namespaced stable resource id");
        }
        if (definition.finalUnlockTier() != 6) {
            error(issues, "INVALID_FINAL_UNLOCK_TIER", "$.final_unlock_tier",
                    "the fixed chain must unlock tier 6 after tier 5");
        }
        validateColorContract(definition, issues);

        // A wrong count does not stop validation; both passes still visit every element, and the
        // position checks apply only to the first five.
        if (definition.zones().size() != EXACT_CHAIN.size()) {
            error(issues, "INVALID_ZONE_COUNT", "$.zones",
                    "the fixed chain requires exactly five zone definitions");
        }

        // Per-call accumulators: zones maps each first-seen id to its definition (an EnumMap, so
        // detectCycles walks ids in enum order), and the sets catch repeats across zones.
        Map<ZoneId, ZoneDefinition> zones = new EnumMap<>(ZoneId.class);
        Set<Integer> tiers = new HashSet<>();
        Set<String> unlockIds = new HashSet<>();
        Set<String> claimIds = new HashSet<>();
        Set<String> markerNames = new HashSet<>();
        Set<MarkerSymbol> markerSymbols = EnumSet.noneOf(MarkerSymbol.class);

        for (int index = 0; index < definition.zones().size(); index++) {
            ZoneDefinition zone = definition.zones().get(index);
            String path = "$.zones[" + index + "]";
            // Null zones are reported and skipped so the field reads below cannot throw; the
            // second pass skips them too.
            if (zone == null) {
                error(issues, "NULL_ZONE", path, "zone definition must not be null");
                continue;
            }
            if (zone.zoneId() == null) {
                error(issues, "MISSING_ZONE_ID", path + ".zone_id", "zone_id is required");
            } else if (zones.putIfAbsent(zone.zoneId(), zone) != null) {
                error(issues, "DUPLICATE_ZONE_ID", path + ".zone_id",
                        "zone_id must occur exactly once: " + zone.zoneId());
            }
            // Out-of-range tiers are never added to tiers, so a bad tier is not also reported as a
            // duplicate; for tiers 1, 2, 2 only the zone at index 2 gets DUPLICATE_TIER.
            if (zone.tier() < 1 || zone.tier() > 5) {
                error(issues, "INVALID_TIER", path + ".tier",
                        "zone tier must be in range 1..5");
            } else if (!tiers.add(zone.tier())) {
                error(issues, "DUPLICATE_TIER", path + ".tier",
                        "tier must occur exactly once: " + zone.tier());
            }
            uniqueResourceId(issues, unlockIds, zone.unlockId(), path + ".unlock_id",
                    "INVALID_UNLOCK_ID", "DUPLICATE_UNLOCK_ID");
            uniqueResourceId(issues, claimIds, zone.claimId(), path + ".claim_id",
                    "INVALID_CLAIM_ID", "DUPLICATE_CLAIM_ID");
            if (zone.missionThreshold() <= 0) {
                error(issues, "INVALID_MISSION_THRESHOLD", path + ".mission_threshold",
                        "mission threshold must be positive");
            }
            validateMarker(issues, zone, index, path, markerNames, markerSymbols);
            validatePalette(issues, zone, path);
        }

        // Runs after the first pass so the zones map is complete and a route target may point to a
        // zone listed later.
        for (int index = 0; index < definition.zones().size(); index++) {
            ZoneDefinition zone = definition.zones().get(index);
            if (zone == null) {
                continue;
            }
            String path = "$.zones[" + index + "]";
            // Elements beyond the fifth get no position checks, but they still get the
            // route-target existence check below.
            if (index < EXACT_CHAIN.size()) {
                ZoneId expectedZone = EXACT_CHAIN.get(index);
                if (zone.zoneId() != expectedZone) {
                    error(issues, "NON_CONTIGUOUS_ZONE_ORDER", path + ".zone_id",
                            "expected " + expectedZone + " at chain index " + index);
                }
                // Example: index 2 must be DESERT with tier 3, unlocked tier 4, protection COLD
                // and route target SNOW.
                int expectedTier = index + 1;
                if (zone.tier() != expectedTier) {
                    error(issues, "NON_CONTIGUOUS_TIER_ORDER", path + ".tier",
                            "expected tier " + expectedTier + " at chain index " + index);
                }
                // For index 4 this requires unlocked tier 6, which agrees with the
                // final_unlock_tier check above.
                if (zone.unlockedTier() != expectedTier + 1) {
                    error(issues, "NON_CONTIGUOUS_UNLOCK_TIER", path + ".unlocked_tier",
                            "tier " + expectedTier + " must unlock tier " + (expectedTier + 1));
                }
                ProtectionUnlock expectedProtection = EXACT_PROTECTIONS.get(index);
                if (zone.protectionUnlock() != expectedProtection) {
                    error(issues, "INVALID_PROTECTION_SEQUENCE", path + ".protection_unlock",
                            expectedProtection == null
                                    ? "the final tier-6 unlock must not grant a fifth protection"
                                    : "expected protection " + expectedProtection);
                }
                // The last index expects a null target, so RADIOACTIVE must end the route.
                ZoneId expectedTarget = index + 1 < EXACT_CHAIN.size()
                        ? EXACT_CHAIN.get(index + 1)
                        : null;
                if (zone.routeTarget() != expectedTarget) {
                    error(issues, "INVALID_ROUTE_TARGET", path + ".route_target",
                            expectedTarget == null
                                    ? "the final tier-6 unlock must not target a sixth biome"
                                    : "expected route target " + expectedTarget);
                }
            }
            // Separate from the expected-target check: a wrong target that has a definition is
            // only reported as INVALID_ROUTE_TARGET, while a target with no definition is reported
            // here.
            if (zone.routeTarget() != null && !zones.containsKey(zone.routeTarget())) {
                error(issues, "MISSING_ROUTE_TARGET", path + ".route_target",
                        "route target has no zone definition: " + zone.routeTarget());
            }
        }

        // The cycle search still runs when order errors were found, and it uses only the
        // first-seen definition for each id.
        detectCycles(zones, issues);
        return List.copyOf(issues);
    }

    /**
     * Re-runs the full validation; because every issue built here goes through error(), any issue
     * at all makes this false.
     */
    public static boolean isValid(BiomeProgressionDefinition definition) {
        return validate(definition).stream()
                .noneMatch(issue -> issue.severity() == Severity.ERROR);
    }

    private static void validateColorContract(
            BiomeProgressionDefinition definition,
            List<ValidationIssue> issues
    ) {
        // A missing contract returns early so the source check never reads a null contract.
        TierColorContract contract = definition.colorContract();
        if (contract == null) {
            error(issues, "MISSING_COLOR_CONTRACT", "$.color_contract",
                    "the progression must reference the authoritative DTC Core ToolTier palette");
            return;
        }
        if (!EXACT_COLOR_SOURCE.equals(contract.source())) {
            error(issues, "INVALID_COLOR_SOURCE", "$.color_contract.source",
                    "color source must be b7_core:tool_tier");
        }
    }

    private static void validateMarker(
            List<ValidationIssue> issues, ZoneDefinition zone, int index, String path,
            Set<String> markerNames, Set<MarkerSymbol> markerSymbols
    ) {
        MarkerDefinition marker = zone.marker();
        // Without a marker the name and symbol checks are skipped, so a missing marker yields
        // exactly one issue.
        if (marker == null) {
            error(issues, "MISSING_MARKER", path + ".marker", "marker metadata is required");
            return;
        }
        // Blank names are never added to markerNames, so several blank names each get
        // INVALID_MARKER_NAME rather than a duplicate error.
        if (marker.name().isBlank()) {
            error(issues, "INVALID_MARKER_NAME", path + ".marker.name",
                    "marker name is required");
        } else if (!markerNames.add(marker.name())) {
            error(issues, "DUPLICATE_MARKER_NAME", path + ".marker.name",
                    "marker names must be unique");
        }
        // For the first five zones a null symbol is also reported as WRONG_MARKER_SYMBOL below,
        // because null never equals the expected symbol.
        if (marker.symbol() == null) {
            error(issues, "MISSING_MARKER_SYMBOL", path + ".marker.symbol",
                    "color-independent marker symbol is required");
        } else if (!markerSymbols.add(marker.symbol())) {
            error(issues, "DUPLICATE_MARKER_SYMBOL", path + ".marker.symbol",
                    "each tier requires a distinct marker symbol");
        }
        // Expected names and symbols are chosen by list position, not zone id, so a zone in the
        // wrong slot also gets WRONG_MARKER_* issues besides the order errors.
        if (index < EXACT_CHAIN.size()) {
            if (!EXACT_MARKER_NAMES.get(index).equals(marker.name())) {
                error(issues, "WRONG_MARKER_NAME", path + ".marker.name",
                        "expected stable marker name " + EXACT_MARKER_NAMES.get(index));
            }
            if (marker.symbol() != EXACT_MARKER_SYMBOLS.get(index)) {
                error(issues, "WRONG_MARKER_SYMBOL", path + ".marker.symbol",
                        "expected fixed tier symbol " + EXACT_MARKER_SYMBOLS.get(index));
            }
        }
    }

    private static void validatePalette(
            List<ValidationIssue> issues, ZoneDefinition zone, String path
    ) {
        SurfacePalette palette = zone.surfacePalette();
        if (palette == null) {
            error(issues, "MISSING_SURFACE_PALETTE", path + ".surface_palette",
                    "surface palette metadata is required");
            return;
        }
        if (palette.paletteId().isBlank()) {
            error(issues, "INVALID_PALETTE_ID", path + ".surface_palette.palette_id",
                    "palette_id is required");
        }
        // Dominant blocks must be non-empty, while the accent list may be empty.
        validateBlockIds(issues, palette.dominantSurfaceBlocks(),
                path + ".surface_palette.dominant_surface_blocks", true);
        validateBlockIds(issues, palette.surfaceAccentBlocks(),
                path + ".surface_palette.surface_accent_blocks", false);

        // The remaining rules are keyed on the DESERT zone id, wherever that zone sits in the
        // list.
        if (zone.zoneId() != ZoneId.DESERT) {
            return;
        }
        if (!"VANILLA_PALE_SAND_SANDSTONE".equals(palette.paletteId())) {
            error(issues, "INVALID_DESERT_PALETTE",
                    path + ".surface_palette.palette_id",
                    "desert surface palette must be VANILLA_PALE_SAND_SANDSTONE");
        }
        // The size test short-circuits before get(0) and get(1) so a short list cannot throw;
        // ["minecraft:sandstone", "minecraft:sand"] still fails even though both blocks are pale.
        if (palette.dominantSurfaceBlocks().size() < 2
                || !"minecraft:sand".equals(palette.dominantSurfaceBlocks().get(0))
                || !"minecraft:sandstone".equals(palette.dominantSurfaceBlocks().get(1))) {
            error(issues, "INVALID_DESERT_DOMINANT_SURFACES",
                    path + ".surface_palette.dominant_surface_blocks",
                    "desert dominant surfaces must begin with vanilla sand and sandstone");
        }
        // The palette id is scanned along with the block ids, so an id containing "orange" fails
        // even when every block is acceptable; each offending identifier produces one issue.
        List<String> paletteIdentifiers = new ArrayList<>();
        paletteIdentifiers.add(palette.paletteId());
        paletteIdentifiers.addAll(palette.dominantSurfaceBlocks());
        paletteIdentifiers.addAll(palette.surfaceAccentBlocks());
        for (String identifier : paletteIdentifiers) {
            // Locale.ROOT keeps the lowercasing independent of the default locale, so the token
            // match does not change between machines.
            String normalized = identifier.toLowerCase(Locale.ROOT);
            if (FORBIDDEN_DESERT_TOKENS.stream().anyMatch(normalized::contains)) {
                error(issues, "FORBIDDEN_DESERT_SURFACE_ACCENT",
                        path + ".surface_palette",
                        "orange/ochre/red-sand surface accents are forbidden: " + identifier);
            }
        }
        // An empty dominant list passes this loop silently; the emptiness and prefix checks have
        // already reported it.
        for (String dominant : palette.dominantSurfaceBlocks()) {
            if (!PALE_DESERT_SURFACES.contains(dominant)) {
                error(issues, "NON_PALE_DESERT_DOMINANT_SURFACE",
                        path + ".surface_palette.dominant_surface_blocks",
                        "desert dominant block is not in the pale sand/sandstone family: "
                                + dominant);
            }
        }
    }

    private static void validateBlockIds(
            List<ValidationIssue> issues, List<String> blockIds, String path, boolean required
    ) {
        // An empty required list is reported without returning; the loop below then simply does
        // nothing.
        if (required && blockIds.isEmpty()) {
            error(issues, "EMPTY_DOMINANT_SURFACES", path,
                    "at least one dominant surface block is required");
        }
        // The set is local to one list, so the same block may appear once among the dominant
        // blocks and once among the accents without a duplicate error.
        Set<String> identifiers = new HashSet<>();
        for (int index = 0; index < blockIds.size(); index++) {
            String blockId = blockIds.get(index);
            // Invalid ids are never added to the set, so a repeated invalid id is reported as
            // invalid each time.
            if (!RESOURCE_ID.matcher(blockId).matches()) {
                error(issues, "INVALID_SURFACE_BLOCK_ID", path + "[" + index + "]",
                        "surface block must be a namespaced resource id");
            } else if (!identifiers.add(blockId)) {
                error(issues, "DUPLICATE_SURFACE_BLOCK_ID", path + "[" + index + "]",
                        "surface block ids must be unique within a palette role");
            }
        }
    }

    /**
     * Called once for unlock ids and once for claim ids, each with its own seen set, so an unlock
     * id may equal a claim id.
     */
    private static void uniqueResourceId(
            List<ValidationIssue> issues, Set<String> seen, String value, String path,
            String invalidCode, String duplicateCode
    ) {
        if (!RESOURCE_ID.matcher(value).matches()) {
            error(issues, invalidCode, path, "value must be a namespaced stable resource id");
        } else if (!seen.add(value)) {
            error(issues, duplicateCode, path, "value must be unique: " + value);
        }
    }

    private static void detectCycles(
            Map<ZoneId, ZoneDefinition> zones, List<ValidationIssue> issues
    ) {
        // visited holds zones whose onward route has been fully walked without a loop, and active
        // holds the zones on the path currently being followed.
        EnumSet<ZoneId> visited = EnumSet.noneOf(ZoneId.class);
        EnumSet<ZoneId> active = EnumSet.noneOf(ZoneId.class);
        // Stops at the first loop, so at most one ROUTE_CYCLE issue appears; with DESERT targeting
        // SNOW and SNOW targeting DESERT, visiting DESERT reaches SNOW, then DESERT again while it
        // is still active, and returns true.
        for (ZoneId zoneId : zones.keySet()) {
            if (visit(zoneId, zones, visited, active)) {
                error(issues, "ROUTE_CYCLE", "$.zones",
                        "route targets must form one acyclic chain ending after RADIOACTIVE");
                return;
            }
        }
    }

    // Depth-first walk along route targets; returns true when a zone on the current path is reached again.
    private static boolean visit(
            ZoneId zoneId, Map<ZoneId, ZoneDefinition> zones,
            Set<ZoneId> visited, Set<ZoneId> active
    ) {
        // A fully walked zone cannot lead into a new loop, because any loop reachable from it
        // would already have been found.
        if (visited.contains(zoneId)) {
            return false;
        }
        // A failed add means this zone is already on the current path, so the route has come back
        // to it.
        if (!active.add(zoneId)) {
            return true;
        }
        ZoneDefinition zone = zones.get(zoneId);
        // A target with no definition ends the walk here; it is reported separately as
        // MISSING_ROUTE_TARGET.
        ZoneId target = zone == null ? null : zone.routeTarget();
        if (target != null && zones.containsKey(target) && visit(target, zones, visited, active)) {
            return true;
        }
        // Moves the zone from the current path to the finished set, so later start points stop as
        // soon as they reach it.
        active.remove(zoneId);
        visited.add(zoneId);
        return false;
    }

    private static void error(
            List<ValidationIssue> issues, String code, String path, String message
    ) {
        // Every issue created by this class has ERROR severity and a path rooted at "$".
        issues.add(new ValidationIssue(code, Severity.ERROR, path, message));
    }
}
