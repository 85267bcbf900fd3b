/*
 * Tests RegistryCompatibilityContract.verify, which takes declared namespaces, block requirements,
 * a predicate for which namespaces are loaded and a lookup from block id to InstalledBlock. It
 * returns a Verification with a per-namespace summary and an overall verdict. The first test
 * checks the summary and the failure message. The second checks which malformed namespace lists
 * and requirement lists are rejected outright.
 */
package de.quavero.settlements.common.compat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.quavero.settlements.common.compat.RegistryCompatibilityContract.BlockEntityExpectation;
import de.quavero.settlements.common.compat.RegistryCompatibilityContract.InstalledBlock;
import de.quavero.settlements.common.compat.RegistryCompatibilityContract.Requirement;
import de.quavero.settlements.common.compat.RegistryCompatibilityContract.Verification;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;

class RegistryCompatibilityContractTest {
    /**
     * Three requirements fall under mod_b and one under mod_a. Only the crate asks for a native
     * block entity; the other three ask for none.
     */
    private static final List<Requirement> REQUIREMENTS = List.of(
            new Requirement("mod_b:crate", BlockEntityExpectation.REQUIRE_PRESENT_NATIVE),
            new Requirement("mod_b:wall", BlockEntityExpectation.REQUIRE_ABSENT),
            new Requirement("mod_b:floor", BlockEntityExpectation.REQUIRE_ABSENT),
            new Requirement("mod_a:sign", BlockEntityExpectation.REQUIRE_ABSENT));

    @Test
    void loadedNamespacesMustHoldEveryRequiredBlock() {
        // The wall has no entry, so installed::get returns null for it and it is reported as a
        // missing block. The crate and the floor are both present with the second flag false,
        // which fails the crate's native requirement but satisfies the floor's.
        Map<String, InstalledBlock> installed = Map.of(
                "mod_b:crate", new InstalledBlock(true, false),
                "mod_b:floor", new InstalledBlock(true, false));
        // Only mod_b counts as loaded. The namespaces go in as mod_b then mod_a.
        Verification verification = RegistryCompatibilityContract.verify(List.of("mod_b", "mod_a"), REQUIREMENTS,
                "mod_b"::equals, installed::get);
        // The summary keys come back alphabetically, not in input order.
        assertEquals(List.of("mod_a", "mod_b"), List.copyOf(verification.namespaces().keySet()));
        // mod_a is not loaded, yet it still counts its one requirement and stays compatible, so
        // unloaded namespaces are not held to their requirements.
        assertFalse(verification.namespaces().get("mod_a").loaded());
        assertEquals(1, verification.namespaces().get("mod_a").requiredBlockCount());
        assertTrue(verification.namespaces().get("mod_a").compatible());
        assertFalse(verification.compatible());
        // Failures are joined with ", " in requirement order, each followed by its reason in
        // parentheses. The floor is absent from the list because it passes.
        assertEquals("mod_b:crate (native block-entity capability is missing), mod_b:wall (required block is missing)",
                verification.incompatibilityMessage());
    }

    @Test
    void rejectsMalformedContracts() {
        // The mod_a requirement names a namespace that is not declared.
        assertThrows(IllegalArgumentException.class, () -> RegistryCompatibilityContract.verify(
                List.of("mod_b"), REQUIREMENTS, namespace -> true, id -> InstalledBlock.missing()));
        // The same namespace is declared twice.
        assertThrows(IllegalArgumentException.class, () -> RegistryCompatibilityContract.verify(
                List.of("mod_a", "mod_a"), List.of(), namespace -> true, id -> null));
        // An empty namespace list is rejected.
        assertThrows(IllegalArgumentException.class, () -> RegistryCompatibilityContract.verify(
                List.of(), List.of(), namespace -> true, id -> null));
        // The same requirement appears twice.
        assertThrows(IllegalArgumentException.class, () -> RegistryCompatibilityContract.verify(List.of("mod_a"),
                List.of(REQUIREMENTS.get(3), REQUIREMENTS.get(3)), namespace -> true, id -> null));
    }
}
