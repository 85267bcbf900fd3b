/*
 * Checks that every required block registry ID in a set of tracked namespaces is installed with
 * the expected native block-entity capability, using caller-supplied probes so no platform
 * registry is touched here. verify first validates and sorts the tracked namespaces, then sorts
 * the requirements by ID and groups them under their namespace. It then walks the namespaces in
 * sorted order, asks the namespace probe whether each is loaded, and looks up each required block
 * only for loaded namespaces. The per-namespace outcomes are collected into an immutable
 * Verification, which derives overall compatibility, a flat violation list and a readable message.
 */
package de.quavero.settlements.common.compat;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * Pure semantic validator for required namespace/block registry contracts.
 *
 * <p>The contract is deliberately platform-neutral: loaders provide a namespace
 * probe and a registry lookup, while this class enforces the project's policy
 * that loaded tracked namespaces must contain every required block and that each
 * block's native block-entity capability matches the requirement's expectation.</p>
 */
public final class RegistryCompatibilityContract {
    private RegistryCompatibilityContract() {
    }

    /**
     * Invalid, duplicate or out-of-scope input throws IllegalArgumentException, while missing or
     * mismatched blocks are only reported as violations. The result map is keyed in ascending
     * namespace order, and each namespace's violations follow ascending registry ID.
     */
    public static Verification verify(
            Collection<String> trackedNamespaces,
            Collection<Requirement> requirements,
            Predicate<String> namespaceLoader,
            Function<String, InstalledBlock> blockLookup) {
        Objects.requireNonNull(trackedNamespaces, "tracked namespaces");
        Objects.requireNonNull(requirements, "requirements");
        Objects.requireNonNull(namespaceLoader, "namespace loader");
        Objects.requireNonNull(blockLookup, "block lookup");

        Set<String> tracked = new TreeSet<>();
        for (String namespace : trackedNamespaces) {
            // Namespaces may contain only lowercase letters, digits, underscore, dot and hyphen,
            // so a null, empty or uppercase entry is rejected.
            if (namespace == null || !namespace.matches("[a-z0-9_.-]+")) {
                throw new IllegalArgumentException("invalid tracked namespace: " + namespace);
            }
            // A repeated namespace is an error rather than being silently merged by the set.
            if (!tracked.add(namespace)) {
                throw new IllegalArgumentException("duplicate tracked namespace: " + namespace);
            }
        }
        if (tracked.isEmpty()) {
            throw new IllegalArgumentException("tracked namespaces must not be empty");
        }

        Map<String, List<Requirement>> byNamespace = new LinkedHashMap<>();
        Set<String> requiredIds = new TreeSet<>();
        List<Requirement> sortedRequirements = new ArrayList<>(requirements);
        // Sorting by ID fixes the order in which violations are produced, whatever order the
        // caller's collection has.
        sortedRequirements.sort(Comparator.comparing(Requirement::registryId));
        for (Requirement requirement : sortedRequirements) {
            Objects.requireNonNull(requirement, "registry requirement");
            String namespace = namespace(requirement.registryId());
            // A requirement such as "a:x" is allowed only when "a" is among the tracked
            // namespaces.
            if (!tracked.contains(namespace)) {
                throw new IllegalArgumentException("required registry ID is outside tracked namespaces: " + requirement.registryId());
            }
            if (!requiredIds.add(requirement.registryId())) {
                throw new IllegalArgumentException("duplicate required registry ID: " + requirement.registryId());
            }
            byNamespace.computeIfAbsent(namespace, unused -> new ArrayList<>()).add(requirement);
        }

        Map<String, NamespaceVerification> results = new LinkedHashMap<>();
        for (String namespace : tracked) {
            List<Requirement> namespaceRequirements = byNamespace.getOrDefault(namespace, List.of());
            // An unloaded namespace records its requirement count but no violations, so it still
            // counts as compatible; its blocks are never looked up.
            if (!namespaceLoader.test(namespace)) {
                results.put(namespace, new NamespaceVerification(namespace, false, namespaceRequirements.size(), List.of()));
                continue;
            }

            List<Violation> violations = new ArrayList<>();
            for (Requirement requirement : namespaceRequirements) {
                InstalledBlock block = blockLookup.apply(requirement.registryId());
                // A null lookup result is treated the same as a block reported as not present.
                if (block == null || !block.present()) {
                    violations.add(new Violation(requirement.registryId(), "required block is missing"));
                    continue;
                }
                // Both expectations are enforced: REQUIRE_PRESENT_NATIVE needs the capability, and
                // REQUIRE_ABSENT needs it to be false. For example, a REQUIRE_ABSENT requirement
                // whose block reports true yields "unexpected native block-entity capability".
                boolean requiresNative = requirement.blockEntityExpectation() == BlockEntityExpectation.REQUIRE_PRESENT_NATIVE;
                if (block.nativeBlockEntityCapable() != requiresNative) {
                    violations.add(new Violation(
                            requirement.registryId(),
                            requiresNative
                                    ? "native block-entity capability is missing"
                                    : "unexpected native block-entity capability"));
                }
            }
            results.put(namespace, new NamespaceVerification(namespace, true, namespaceRequirements.size(), List.copyOf(violations)));
        }
        return new Verification(Collections.unmodifiableMap(results));
    }

    private static String namespace(String registryId) {
        // The namespace pattern has no colon and the path pattern allows slashes but no colon, so
        // a valid ID contains exactly one colon.
        if (registryId == null || !registryId.matches("[a-z0-9_.-]+:[a-z0-9/._-]+")) {
            throw new IllegalArgumentException("invalid required registry ID: " + registryId);
        }
        // For example, "a:b/c" yields the namespace "a".
        return registryId.substring(0, registryId.indexOf(':'));
    }

    public enum BlockEntityExpectation {
        REQUIRE_ABSENT,
        REQUIRE_PRESENT_NATIVE
    }

    public record Requirement(String registryId, BlockEntityExpectation blockEntityExpectation) {
        public Requirement {
            Objects.requireNonNull(registryId, "registry ID");
            Objects.requireNonNull(blockEntityExpectation, "block-entity expectation");
        }
    }

    public record InstalledBlock(boolean present, boolean nativeBlockEntityCapable) {
        public static InstalledBlock missing() {
            return new InstalledBlock(false, false);
        }
    }

    public record Violation(String registryId, String reason) {
    }

    public record NamespaceVerification(String namespace, boolean loaded, int requiredBlockCount, List<Violation> violations) {
        public NamespaceVerification {
            // Copying makes the stored list immutable and independent of the caller's list;
            // List.copyOf also rejects null elements.
            violations = List.copyOf(violations);
        }

        public boolean compatible() {
            return violations.isEmpty();
        }
    }

    public record Verification(Map<String, NamespaceVerification> namespaces) {
        public Verification {
            // Copying into a LinkedHashMap keeps the caller's key order, which here is the sorted
            // namespace order built by verify.
            namespaces = Collections.unmodifiableMap(new LinkedHashMap<>(namespaces));
        }

        public boolean compatible() {
            // An empty namespace map is compatible, since allMatch is true for no elements.
            return namespaces.values().stream().allMatch(NamespaceVerification::compatible);
        }

        public List<Violation> violations() {
            return namespaces.values().stream()
                    .flatMap(namespace -> namespace.violations().stream())
                    .toList();
        }

        /**
         * Joins violations as "id (reason)" separated by ", ", for example "a:x (required block is
         * missing), a:y (unexpected native block-entity capability)"; it returns "none" when there
         * are no violations.
         */
        public String incompatibilityMessage() {
            return violations().stream()
                    .map(violation -> violation.registryId() + " (" + violation.reason() + ")")
                    .reduce((left, right) -> left + ", " + right)
                    .orElse("none");
        }
    }
}
