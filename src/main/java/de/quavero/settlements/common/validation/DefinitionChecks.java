/*
 * Checks the fields shared by all asset definitions and records every problem as an error in the
 * collector, keyed by a code and a JSON-style path, instead of stopping at the first failure.
 * Structure parts get the most checks. Each part must be non-null, have bounds, a non-negative
 * unique index equal to its list position, a bundle path that passes the path check and equals the
 * runtime path computed for that position, and a SHA-256 hash. A final pass reports a gap in the
 * index sequence once.
 */
package de.quavero.settlements.common.validation;

import de.quavero.settlements.common.bundle.BundlePaths;
import de.quavero.settlements.common.crypto.Hashing;
import de.quavero.settlements.common.model.AssetDefinition;
import de.quavero.settlements.common.model.StructurePart;
import de.quavero.settlements.common.model.ValidationStatus;
import de.quavero.settlements.common.util.AssetIds;
import de.quavero.settlements.common.util.SafePaths;

import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

final class DefinitionChecks {
    /**
     * A lowercase letter followed by 1 to 63 lowercase letters, digits or underscores, so 2 to 64
     * characters in total: "a" fails and "a1" passes.
     */
    private static final Pattern MOD_ID = Pattern.compile("[a-z][a-z0-9_]{1,63}");

    private DefinitionChecks() {
    }

    /**
     * Reports through the collector only and never returns early, so one call can add several
     * errors for the same definition.
     */
    static void common(AssetDefinition definition, ValidationCollector issues) {
        // Versions 1 through 6 are accepted; 0 or 7 add a single SCHEMA_VERSION error.
        if (definition.schemaVersion() != 1
                && definition.schemaVersion() != 2
                && definition.schemaVersion() != 3
                && definition.schemaVersion() != 4
                && definition.schemaVersion() != 5
                && definition.schemaVersion() != 6) {
            issues.error("SCHEMA_VERSION", "$.schema_version", "only schema_version 1, 2, 3, 4, 5 and 6 are supported");
        }
        if (!AssetIds.isValid(definition.assetId())) {
            issues.error("ASSET_ID", "$.asset_id", "asset id is not a valid resource identifier");
        }
        if (definition.displayName().isBlank()) {
            issues.error("DISPLAY_NAME", "$.display_name", "display_name must not be blank");
        }
        if (!Hashing.isSha256(definition.contentHash())) {
            issues.error("CONTENT_HASH", "$.content_hash", "content_hash must be a lowercase SHA-256 value");
        }
        if (definition.validationStatus() != ValidationStatus.VALID
                && definition.validationStatus() != ValidationStatus.VALID_WITH_WARNINGS) {
            issues.error("VALIDATION_STATUS", "$.validation_status", "asset must have an accepted validation status");
        }
        for (int index = 0; index < definition.dependencyMods().size(); index++) {
            String modId = definition.dependencyMods().get(index);
            if (!MOD_ID.matcher(modId).matches()) {
                // The list index goes into the path, so each bad entry is reported on its own,
                // e.g. "$.dependency_mods[2]".
                issues.error("DEPENDENCY_MOD_ID", "$.dependency_mods[" + index + "]", "invalid mod id: " + modId);
            }
        }
        // With an empty list the loops below do nothing, so this is the only structure-part error
        // an empty definition gets.
        if (definition.structureParts().isEmpty()) {
            issues.error("STRUCTURE_PARTS_EMPTY", "$.structure_parts", "at least one runtime structure part is required");
        }

        // indices feeds both the uniqueness check and the contiguity pass after the loop; paths
        // detects repeated bundle paths.
        Set<Integer> indices = new HashSet<>();
        Set<String> paths = new HashSet<>();
        for (int position = 0; position < definition.structureParts().size(); position++) {
            StructurePart part = definition.structureParts().get(position);
            String path = "$.structure_parts[" + position + "]";
            if (part == null) {
                issues.error("STRUCTURE_PART_NULL", path, "structure part must not be null");
                // A null part adds nothing to indices, so the contiguity pass can also report its
                // position as missing.
                continue;
            }
            if (part.bounds() == null) {
                issues.error("STRUCTURE_PART_BOUNDS", path + ".bounds", "structure part bounds are required");
            }
            // A negative index short-circuits before add, so it never enters the set; a repeated
            // index is reported for the second and later occurrences only.
            if (part.index() < 0 || !indices.add(part.index())) {
                issues.error("STRUCTURE_PART_INDEX", path + ".index", "part index must be unique and non-negative");
            }
            // An IllegalArgumentException from the path check or from computing the expected path
            // is reported with its own message, and the duplicate-path check is then skipped for
            // this part.
            try {
                SafePaths.requireBundlePath(part.bundlePath());
                String expectedPath = BundlePaths.runtimeStructure(position);
                // Part 2 must have index 2 and the bundle path computed for position 2. An index
                // of 5 at position 2 fails here even though it is non-negative and unique.
                if (part.index() != position || !part.bundlePath().equals(expectedPath)) {
                    issues.error("STRUCTURE_PART_PATH", path + ".bundle_path",
                            "part at list index " + position + " must use index " + position
                                    + " and path " + expectedPath);
                }
                if (!paths.add(part.bundlePath())) {
                    issues.error("STRUCTURE_PART_DUPLICATE_PATH", path + ".bundle_path",
                            "duplicate structure part path");
                }
            } catch (IllegalArgumentException exception) {
                issues.error("STRUCTURE_PART_PATH", path + ".bundle_path", exception.getMessage());
            }
            // Sits outside the try, so the hash is still checked when the path is rejected.
            if (!Hashing.isSha256(part.sha256())) {
                issues.error("STRUCTURE_PART_HASH", path + ".sha256", "part hash must be SHA-256");
            }
        }
        // Tests every value from 0 to size-1 and stops at the first one missing, so any number of
        // gaps gives one error. Two parts with indices {0, 2} lack 1 and are reported.
        for (int expected = 0; expected < definition.structureParts().size(); expected++) {
            if (!indices.contains(expected)) {
                issues.error("STRUCTURE_PART_SEQUENCE", "$.structure_parts",
                        "part indices must be contiguous from zero");
                break;
            }
        }
    }
}
