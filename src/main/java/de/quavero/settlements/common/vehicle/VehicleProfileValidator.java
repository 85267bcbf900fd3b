/*
 * Checks a parsed vehicle profile document and builds a lookup Catalog from it, throwing
 * IllegalArgumentException on the first rule that any field breaks. validate checks the header
 * fields, then calls validateGroup on each group in list order. validateGroup checks IDs, the
 * fixed loot contract, the component count, the offsets and the primary component, and finally
 * calls validateInteractionBoxes. A group is indexed by its ID and under each of its component
 * registry IDs only after it passes. rejectExplosive is public so the spawn palette validator can
 * apply the same token filter.
 */
package de.quavero.settlements.common.vehicle;

import de.quavero.settlements.common.util.AssetIds;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;

/** Fail-closed validator for vehicle decoration profiles. */
public final class VehicleProfileValidator {

    public static final int SCHEMA_VERSION = 2;

    /**
     * Requires exactly 64 hex digits in either case; the digest's format is checked but its value
     * is never compared with anything.
     */
    private static final Pattern SHA_256 = Pattern.compile("[0-9a-fA-F]{64}");
    private static final List<String> HORIZONTAL_DIRECTIONS = List.of("north", "east", "south", "west");
    /**
     * These tokens are matched as substrings of the lowercased path, so an ID containing any of
     * them anywhere is refused.
     */
    private static final List<String> EXPLOSIVE_TOKENS = List.of(
            "tnt", "bomb", "mine", "explosive", "grenade", "dynamite", "warhead");

    /**
     * groupsByComponent maps a component registry ID to every group ID that uses it, so one block
     * can belong to several groups. twoPartGroupCount plus multiPartGroupCount equals the number
     * of groups.
     */
    public record Catalog(
            Map<String, VehicleProfileDocument.VehicleGroup> groupsById,
            Map<String, Set<String>> groupsByComponent,
            int twoPartGroupCount,
            int multiPartGroupCount) {
    }

    private VehicleProfileValidator() {
    }

    public static Catalog validate(VehicleProfileDocument document) {
        Objects.requireNonNull(document, "vehicle profile document");
        if (document.schemaVersion() != SCHEMA_VERSION) {
            throw new IllegalArgumentException("unsupported vehicle schema " + document.schemaVersion());
        }
        requireText(document.sourceAudit(), "source_audit");
        if (document.sourceCatalogSha256() == null || !SHA_256.matcher(document.sourceCatalogSha256()).matches()) {
            throw new IllegalArgumentException("source_catalog_sha256 must be a SHA-256 digest");
        }
        if (document.vehicleGroups() == null || document.vehicleGroups().isEmpty()) {
            throw new IllegalArgumentException("vehicle_groups must not be empty");
        }

        Map<String, VehicleProfileDocument.VehicleGroup> groups = new LinkedHashMap<>();
        Map<String, Set<String>> componentGroups = new HashMap<>();
        // Only two-part groups are counted here; groups with more parts are derived at the end as
        // the total minus this count.
        int twoPart = 0;

        for (VehicleProfileDocument.VehicleGroup group : document.vehicleGroups()) {
            validateGroup(group);
            // putIfAbsent returns the earlier group for a repeated ID, so the second occurrence
            // fails only after its own checks have passed.
            if (groups.putIfAbsent(group.groupId(), group) != null) {
                throw new IllegalArgumentException("duplicate vehicle group " + group.groupId());
            }
            if (group.components().size() == 2) {
                twoPart++;
            }
            for (VehicleProfileDocument.Component component : group.components()) {
                componentGroups.computeIfAbsent(component.registryId(), ignored -> new HashSet<>())
                        .add(group.groupId());
            }
        }

        // Each ID set is copied with Set.copyOf before the map itself is copied, so callers cannot
        // change the catalog at either level.
        Map<String, Set<String>> immutableComponents = new HashMap<>();
        componentGroups.forEach((id, ids) -> immutableComponents.put(id, Set.copyOf(ids)));
        // For example, 5 groups with 3 of them two-part give twoPart 3 and multiPart 2. Every
        // group has 2 to 8 components, so the remainder is exactly the groups with 3 to 8.
        return new Catalog(Map.copyOf(groups), Map.copyOf(immutableComponents), twoPart,
                document.vehicleGroups().size() - twoPart);
    }

    private static void validateGroup(VehicleProfileDocument.VehicleGroup group) {
        Objects.requireNonNull(group, "vehicle group");
        requireIdSegment(group.groupId(), "group_id");
        requireRegistryId(group.primaryRegistryId(), "primary_registry_id");
        rejectExplosive(group.groupId());
        rejectExplosive(group.primaryRegistryId());
        // All three contract fields must be these exact upper-case strings; a null or differently
        // cased value fails the equals check.
        if (!"VEHICLE".equals(group.lootClass()) || !"FREE_LOOT".equals(group.mode())
                || !"REQUIRE_ABSENT".equals(group.blockEntityRule())) {
            throw new IllegalArgumentException("unsafe vehicle loot contract " + group.groupId());
        }
        // Between 2 and 8 components are accepted.
        if (group.components() == null || group.components().size() < 2) {
            throw new IllegalArgumentException("vehicle group lacks a partner " + group.groupId());
        }
        if (group.components().size() > 8) {
            throw new IllegalArgumentException("vehicle group has an unreasonable footprint " + group.groupId());
        }

        Set<String> componentIds = new HashSet<>();
        Set<Long> offsets = new HashSet<>();
        int primaryCount = 0;
        for (VehicleProfileDocument.Component component : group.components()) {
            Objects.requireNonNull(component, "vehicle component");
            requireRegistryId(component.registryId(), "component registry_id");
            rejectExplosive(component.registryId());
            if (!componentIds.add(component.registryId())) {
                throw new IllegalArgumentException("duplicate component " + component.registryId()
                        + " in " + group.groupId());
            }
            // Both offsets must lie between -16 and 16 inclusive.
            if (Math.abs(component.forwardOffset()) > 16 || Math.abs(component.rightOffset()) > 16) {
                throw new IllegalArgumentException("component offset is outside the reviewed bound in "
                        + group.groupId());
            }
            // Pack both offsets into a single key.
            long key = ((long) component.forwardOffset() << 32)
                    ^ (component.rightOffset() & 0xffffffffL);
            // Forward fills the high 32 bits and right fills the masked low 32 bits, so each
            // offset pair maps to its own key. For example, forward 1 and right -1 give
            // 0x00000001FFFFFFFF.
            if (!offsets.add(key)) {
                throw new IllegalArgumentException("two vehicle components share an offset in "
                        + group.groupId());
            }
            // The primary is recognized by registry ID, not by position. It must sit at 0,0
            // without opposite facing, and any other component at 0,0 is refused.
            if (component.registryId().equals(group.primaryRegistryId())) {
                primaryCount++;
                if (component.forwardOffset() != 0
                        || component.rightOffset() != 0
                        || component.oppositeFacing()) {
                    throw new IllegalArgumentException("primary component must own offset 0,0 in "
                            + group.groupId());
                }
            } else if (component.forwardOffset() == 0 && component.rightOffset() == 0) {
                throw new IllegalArgumentException("partner overlaps primary in " + group.groupId());
            }
        }
        // Component IDs are already unique, so the count can only be 0 or 1 here; this fails when
        // the primary ID is missing from the components.
        if (primaryCount != 1) {
            throw new IllegalArgumentException("primary component must occur exactly once in " + group.groupId());
        }
        validateInteractionBoxes(group);
    }

    private static void validateInteractionBoxes(VehicleProfileDocument.VehicleGroup group) {
        if (group.interactionBoxes() == null) {
            throw new IllegalArgumentException("interaction_boxes are required for " + group.groupId());
        }
        // Only the four horizontal keys are checked, and any other keys in the map are ignored.
        // Each box needs six values whose first three are strictly below the last three. For
        // example, [0,0,0,16,8,32] passes, while [4,0,0,4,8,32] fails because 4 >= 4.
        for (String direction : HORIZONTAL_DIRECTIONS) {
            List<Integer> box = group.interactionBoxes().get(direction);
            if (box == null
                    || box.size() != 6
                    || box.get(0) >= box.get(3)
                    || box.get(1) >= box.get(4)
                    || box.get(2) >= box.get(5)) {
                throw new IllegalArgumentException("invalid " + direction + " interaction box for "
                        + group.groupId());
            }
        }
    }

    private static void requireRegistryId(String value, String field) {
        // The value must come back unchanged from AssetIds.parse(...).canonical(), so any form
        // that canonicalization would rewrite is refused.
        if (value == null || !AssetIds.parse(value).canonical().equals(value)) {
            throw new IllegalArgumentException(field + " must be a canonical registry ID: " + value);
        }
    }

    private static void requireIdSegment(String value, String field) {
        requireText(value, field);
        // Only lowercase letters, digits, dot, underscore and hyphen are allowed. requireText runs
        // first, so a null or blank value gets the "is required" message instead.
        if (!value.matches("[a-z0-9._-]+")) {
            throw new IllegalArgumentException(field + " is not canonical: " + value);
        }
    }

    private static void requireText(String value, String field) {
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException(field + " is required");
        }
    }

    /**
     * Only the text after the first colon is searched, so the namespace never triggers a match. A
     * path such as landmine_crate fails because it contains "mine". A null value throws
     * NullPointerException.
     */
    public static void rejectExplosive(String value) {
        String normalized = Objects.requireNonNull(value, "registry value").toLowerCase(Locale.ROOT);
        int namespace = normalized.indexOf(':');
        String path = namespace >= 0 ? normalized.substring(namespace + 1) : normalized;
        for (String token : EXPLOSIVE_TOKENS) {
            if (path.contains(token)) {
                throw new IllegalArgumentException("explosive vehicle/decor entry is forbidden: " + value);
            }
        }
    }
}
