/*
 * Checks that V9TerrainSafetyContract.diagnose turns terrain and planning facts into typed block
 * reasons. A clean set of facts under the strict profile is not blocked and yields no reasons. An
 * unsafe set yields an exact, ordered list of reasons and a different diagnostic hash. A third
 * set, with an unknown carver and a non-strict profile, shows that only some raised facts block.
 */
package de.quavero.settlements.common.worldgen.v9;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.quavero.settlements.common.worldgen.v9.V9TerrainSafetyContract.AquiferRisk;
import de.quavero.settlements.common.worldgen.v9.V9TerrainSafetyContract.BlockReason;
import de.quavero.settlements.common.worldgen.v9.V9TerrainSafetyContract.CarverDisposition;
import de.quavero.settlements.common.worldgen.v9.V9TerrainSafetyContract.Diagnostic;
import de.quavero.settlements.common.worldgen.v9.V9TerrainSafetyContract.NativeBaseTerrainFacts;
import de.quavero.settlements.common.worldgen.v9.V9TerrainSafetyContract.PlanningOverlayFacts;
import de.quavero.settlements.common.worldgen.v9.V9TerrainSafetyContract.UseProfile;
import java.util.List;
import org.junit.jupiter.api.Test;

class V9TerrainSafetyContractTest {
    private static final UseProfile STRICT = UseProfile.strictOwnedConstruction();

    @Test
    void unsafeFactsYieldTypedReasons() {
        // Baseline facts that every other case changes from.
        Diagnostic safe = V9TerrainSafetyContract.diagnose(
                new NativeBaseTerrainFacts(128, 1, 3, 0, false, false, false, AquiferRisk.NONE, false),
                new PlanningOverlayFacts(2, true, false, false, true, "city-1"),
                CarverDisposition.DTC_OWNED_PROTECTED_AND_REPAIRED, STRICT);
        assertFalse(safe.blocked());
        assertEquals(List.of(), safe.reasons());

        // Three native facts and four overlay facts differ from the baseline, giving seven
        // reasons.
        Diagnostic unsafe = V9TerrainSafetyContract.diagnose(
                new NativeBaseTerrainFacts(128, 1, 3, 0, true, false, false, AquiferRisk.UNKNOWN, true),
                new PlanningOverlayFacts(2, false, false, true, false, ""),
                CarverDisposition.DTC_OWNED_PROTECTED_AND_REPAIRED, STRICT);
        assertTrue(unsafe.blocked());
        // The list is compared in order: native-fact reasons come first, then the overlay ones.
        assertEquals(List.of(BlockReason.WATER, BlockReason.AQUIFER_UNKNOWN, BlockReason.FOREIGN_STRUCTURE,
                BlockReason.OUTSIDE_ZONE, BlockReason.PEER_CONFLICT, BlockReason.RESERVATION_UNSAFE,
                BlockReason.MISSING_OWNERSHIP), unsafe.reasons());
        // The hash reflects the reasons, so a blocked and an unblocked result never share one
        // here.
        assertNotEquals(safe.diagnosticHash(), unsafe.diagnosticHash());

        // Several facts are raised here under a non-strict profile, yet only two of them produce
        // reasons.
        Diagnostic unknownCarver = V9TerrainSafetyContract.diagnose(
                new NativeBaseTerrainFacts(128, 1, 3, 0, false, true, true, AquiferRisk.FLUID_CONTACT_RISK, false),
                new PlanningOverlayFacts(2, true, true, false, true, "city-1"), CarverDisposition.UNKNOWN,
                new UseProfile(false, true, false, true, true, true, true));
        // CARVER_UNKNOWN comes last, after the fact-based reasons.
        assertEquals(List.of(BlockReason.OCEAN, BlockReason.GLOBAL_RESERVATION, BlockReason.CARVER_UNKNOWN),
                unknownCarver.reasons());
    }
}
