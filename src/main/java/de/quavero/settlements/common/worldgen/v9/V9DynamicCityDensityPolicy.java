package de.quavero.settlements.common.worldgen.v9;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * Fixed-point city-count authority.
 * Every operand is integer-only and policy-pinned; the planned count is bounded by
 * certified constructive witnesses and the fixed maximum city count.
 */
public final class V9DynamicCityDensityPolicy {
    /** Policy format version. */
    public static final int FORMAT_VERSION = 1;
    public static final int REQUIRED_ZONE_COUNT = 5;
    public static final int REQUIRED_PRIMARY_TRADER_COUNT = 5;
    public static final int MAXIMUM_CITY_COUNT = 50;
    public static final int HARD_MAX_WITNESSES_PER_ZONE = 4_096;
    private static final int MAX_WITNESS_ID_BYTES = 192;
    private static final String POLICY_DOMAIN =
            "DTC-V9-DYNAMIC-CITY-DENSITY-POLICY\u0000FORMAT-1";
    private static final String TARGET_DOMAIN =
            "DTC-V9-DYNAMIC-CITY-TARGET\u0000FORMAT-1";

    private static final Parameters PRODUCTION_PARAMETERS = new Parameters(
            REQUIRED_ZONE_COUNT,
            MAXIMUM_CITY_COUNT,
            6,
            1_000_000L,
            1,
            4);

    private V9DynamicCityDensityPolicy() {
    }

    public static Parameters productionParameters() {
        return PRODUCTION_PARAMETERS;
    }

    public static String productionPolicyRoot() {
        return policyRoot(PRODUCTION_PARAMETERS);
    }

    public static Target derive(final TargetInput input) {
        final TargetInput source = Objects.requireNonNull(input, "dynamic city target input");
        final Parameters parameters = source.parameters();
        final ArrayList<CertifiedZoneCapacity> zones = new ArrayList<>(source.zoneCapacities());
        zones.sort(Comparator.comparingInt(CertifiedZoneCapacity::zoneOrdinal));
        if (zones.size() != parameters.requiredZoneCount()) {
            throw new IllegalArgumentException(
                    "dynamic city capacity must contain exactly five zones");
        }
        for (int index = 0; index < zones.size(); index++) {
            if (zones.get(index).zoneOrdinal() != index) {
                throw new IllegalArgumentException(
                        "dynamic city capacity zones must be exactly ordinals 0..4");
            }
        }
        if (source.boundedExpansionRing() < 0
                || source.boundedExpansionRing() > parameters.maximumExpansionRings()) {
            throw new IllegalArgumentException(
                    "dynamic city target expansion ring exceeds its fixed bound");
        }
        final ArrayList<Integer> cityCounts = new ArrayList<>(zones.size());
        for (final CertifiedZoneCapacity zone : zones) {
            final long scaledArea = Math.multiplyExact(
                    Math.multiplyExact(zone.usableZoneAreaBlocks(),
                            parameters.targetCitiesPerAreaUnit()),
                    zone.biomeSuitabilityPermille());
            final long rawPlan = ceilDivPositive(scaledArea,
                    Math.multiplyExact(parameters.areaUnitBlocks(), 1_000L));
            final long jitter = stableJitter(source.worldSeed(), zone.zoneOrdinal(),
                    parameters.seedJitterRadius());
            final long witnessBounded = Math.max(1L, Math.min(
                    zone.constructiveWitnessCount(), Math.addExact(rawPlan, jitter)));
            cityCounts.add(Math.toIntExact(witnessBounded));
        }
        int total = cityCounts.stream().mapToInt(Integer::intValue).sum();
        while (total > parameters.maximumCityCount()) {
            final int reduceIndex = selectReductionZone(cityCounts, source.worldSeed(), total);
            if (reduceIndex < 0) {
                throw new IllegalStateException(
                        "maximum city count conflicts with mandatory zone hosts");
            }
            cityCounts.set(reduceIndex, cityCounts.get(reduceIndex) - 1);
            total--;
        }
        if (total < parameters.requiredZoneCount()) {
            throw new IllegalStateException(
                    "certified capacity cannot satisfy the five mandatory host cities");
        }
        final String policyRoot = policyRoot(parameters);
        final String target = targetRoot(policyRoot, source.worldSeed(),
                source.boundedExpansionRing(), zones, cityCounts, total);
        return new Target(total, REQUIRED_ZONE_COUNT,
                REQUIRED_PRIMARY_TRADER_COUNT, cityCounts, cityCounts,
                source.boundedExpansionRing(), policyRoot, target);
    }

    private static int selectReductionZone(final List<Integer> cityCounts,
            final long seed, final int total) {
        int selected = -1;
        int selectedCount = 1;
        long selectedJitter = Long.MIN_VALUE;
        for (int index = 0; index < cityCounts.size(); index++) {
            if (cityCounts.get(index) <= 1) {
                continue;
            }
            final long jitter = mix64(seed
                    ^ ((long) index << 32)
                    ^ total);
            if (cityCounts.get(index) > selectedCount
                    || (cityCounts.get(index) == selectedCount
                    && Long.compareUnsigned(jitter, selectedJitter) > 0)) {
                selected = index;
                selectedCount = cityCounts.get(index);
                selectedJitter = jitter;
            }
        }
        return selected;
    }

    private static int stableJitter(final long seed, final int zoneOrdinal, final int radius) {
        if (radius == 0) {
            return 0;
        }
        final int width = Math.addExact(Math.multiplyExact(radius, 2), 1);
        final long value = mix64(seed ^ (-0x61c8864680b583ebL
                * (zoneOrdinal + 1L)));
        return Math.floorMod((int) value, width) - radius;
    }

    private static long mix64(long value) {
        value ^= value >>> 30;
        value *= 0xbf58476d1ce4e5b9L;
        value ^= value >>> 27;
        value *= 0x94d049bb133111ebL;
        value ^= value >>> 31;
        return value;
    }

    private static long ceilDivPositive(final long numerator, final long denominator) {
        if (numerator <= 0L || denominator <= 0L) {
            throw new IllegalArgumentException("density operands must be positive");
        }
        return Math.addExact(numerator, denominator - 1L) / denominator;
    }

    private static String policyRoot(final Parameters parameters) {
        final String canonical = String.join("\n", POLICY_DOMAIN,
                "required_zone_count=" + parameters.requiredZoneCount(),
                "maximum_city_count=" + parameters.maximumCityCount(),
                "target_cities_per_area_unit=" + parameters.targetCitiesPerAreaUnit(),
                "area_unit_blocks=" + parameters.areaUnitBlocks(),
                "seed_jitter_radius=" + parameters.seedJitterRadius(),
                "maximum_expansion_rings=" + parameters.maximumExpansionRings(),
                "primary_trader_count=" + REQUIRED_PRIMARY_TRADER_COUNT,
                "capacity_source=constructive_non_overlapping_witness_only",
                "post_target_reduction=forbidden");
        return sha256(canonical.getBytes(StandardCharsets.UTF_8));
    }

    private static String targetRoot(final String policyRoot, final long seed, final int expansion,
            final List<CertifiedZoneCapacity> zones, final List<Integer> cityCounts, final int total) {
        final StringBuilder canonical = new StringBuilder(2_048)
                .append(TARGET_DOMAIN).append('\n')
                .append("policy_root=").append(policyRoot).append('\n')
                .append("world_seed=").append(seed).append('\n')
                .append("bounded_expansion_ring=").append(expansion).append('\n')
                .append("planned_city_count=").append(total).append('\n');
        for (int index = 0; index < zones.size(); index++) {
            final CertifiedZoneCapacity zone = zones.get(index);
            canonical.append("zone.").append(index).append(".usable_area_blocks=")
                    .append(zone.usableZoneAreaBlocks()).append('\n')
                    .append("zone.").append(index).append(".biome_suitability_permille=")
                    .append(zone.biomeSuitabilityPermille()).append('\n')
                    .append("zone.").append(index).append(".witness_count=")
                    .append(zone.constructiveWitnessCount()).append('\n');
            for (int witness = 0; witness < zone.constructiveWitnessIds().size(); witness++) {
                canonical.append("zone.").append(index).append(".witness.")
                        .append(witness).append('=')
                        .append(zone.constructiveWitnessIds().get(witness)).append('\n');
            }
            canonical.append("zone.").append(index).append(".planned_city_count=")
                    .append(cityCounts.get(index)).append('\n');
        }
        return sha256(canonical.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static String sha256(final byte[] bytes) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (final NoSuchAlgorithmException ex) {
            throw new IllegalStateException("SHA-256 is unavailable", ex);
        }
    }

    public record Parameters(int requiredZoneCount,
                             int maximumCityCount,
                             int targetCitiesPerAreaUnit,
                             long areaUnitBlocks,
                             int seedJitterRadius,
                             int maximumExpansionRings) {
        public Parameters {
            if (requiredZoneCount != REQUIRED_ZONE_COUNT
                    || maximumCityCount != MAXIMUM_CITY_COUNT
                    || targetCitiesPerAreaUnit < 1 || targetCitiesPerAreaUnit > 1_000
                    || areaUnitBlocks < 1L
                    || seedJitterRadius < 0 || seedJitterRadius > 8
                    || maximumExpansionRings < 0
                    || maximumExpansionRings > 16) {
                throw new IllegalArgumentException("invalid v9 city-density parameters");
            }
        }
    }

    public record CertifiedZoneCapacity(int zoneOrdinal,
                                        long usableZoneAreaBlocks,
                                        List<String> constructiveWitnessIds,
                                        int biomeSuitabilityPermille) {
        public CertifiedZoneCapacity {
            if (zoneOrdinal < 0 || zoneOrdinal >= REQUIRED_ZONE_COUNT
                    || usableZoneAreaBlocks < 1L
                    || biomeSuitabilityPermille < 1 || biomeSuitabilityPermille > 2_000) {
                throw new IllegalArgumentException("invalid certified zone capacity");
            }
            final ArrayList<String> ids = new ArrayList<>(Objects.requireNonNull(
                    constructiveWitnessIds, "constructive witness IDs"));
            Collections.sort(ids);
            if (ids.isEmpty() || ids.size() > HARD_MAX_WITNESSES_PER_ZONE) {
                throw new IllegalArgumentException(
                        "each progression zone requires bounded constructive city witnesses");
            }
            final Set<String> distinct = new HashSet<>();
            for (final String value : ids) {
                if (value == null || value.isEmpty()
                        || value.getBytes(StandardCharsets.UTF_8).length > MAX_WITNESS_ID_BYTES
                        || value.indexOf('\n') >= 0 || value.indexOf('\u0000') >= 0
                        || !distinct.add(value)) {
                    throw new IllegalArgumentException(
                            "constructive city witness IDs must be unique bounded UTF-8 values");
                }
            }
            constructiveWitnessIds = List.copyOf(ids);
        }

        public int constructiveWitnessCount() {
            return constructiveWitnessIds.size();
        }
    }

    public record TargetInput(long worldSeed,
                              int boundedExpansionRing,
                              List<CertifiedZoneCapacity> zoneCapacities,
                              Parameters parameters) {
        public TargetInput {
            zoneCapacities = List.copyOf(Objects.requireNonNull(
                    zoneCapacities, "certified zone capacities"));
            parameters = Objects.requireNonNull(parameters, "city-density parameters");
        }
    }

    public record Target(int plannedCityCount,
                         int traderHostCityCount,
                         int primaryTraderCount,
                         List<Integer> cityCountByZone,
                         List<Integer> selectedWitnessCountByZone,
                         int boundedExpansionRing,
                         String policyRoot,
                         String effectiveSettingsRoot) {
        public Target {
            cityCountByZone = List.copyOf(cityCountByZone);
            selectedWitnessCountByZone = List.copyOf(selectedWitnessCountByZone);
            if (plannedCityCount < REQUIRED_ZONE_COUNT
                    || plannedCityCount > MAXIMUM_CITY_COUNT
                    || traderHostCityCount != REQUIRED_ZONE_COUNT
                    || primaryTraderCount != REQUIRED_PRIMARY_TRADER_COUNT
                    || cityCountByZone.size() != REQUIRED_ZONE_COUNT
                    || !cityCountByZone.equals(selectedWitnessCountByZone)
                    || cityCountByZone.stream().anyMatch(count -> count == null || count < 1)
                    || cityCountByZone.stream().mapToInt(Integer::intValue).sum()
                    != plannedCityCount
                    || policyRoot == null || !policyRoot.matches("[0-9a-f]{64}")
                    || effectiveSettingsRoot == null
                    || !effectiveSettingsRoot.matches("[0-9a-f]{64}")) {
                throw new IllegalArgumentException("invalid pinned dynamic city target");
            }
        }
    }
}
