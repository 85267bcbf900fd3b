/*
 * Runs the terrain chain end to end: V9WorldTerrainProtectionIndexCompiler turns fixed ownership
 * and repair plans into a Ready index of per-chunk slices, which feeds V9TerrainMacroProgram, then
 * V9FineTerrainSliceCompiler and its cache, and finally V9TerrainFinalizerKernel writing into an
 * in-memory chunk. Static fixtures (material profile, source binding and three plans) are shared
 * by every test. The other tests check that unsafe plans come back as typed rejections, that an
 * ownership envelope compares all of its volumes, and that too many plans end as a resource
 * result.
 */
package de.quavero.settlements.common.worldgen.v9;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.quavero.settlements.common.crypto.Hashing;
import de.quavero.settlements.common.worldgen.v9.V9WorldTerrainProtectionIndexCompiler.Box;
import de.quavero.settlements.common.worldgen.v9.V9WorldTerrainProtectionIndexCompiler.ChunkSlice;
import de.quavero.settlements.common.worldgen.v9.V9WorldTerrainProtectionIndexCompiler.CompilerLimits;
import de.quavero.settlements.common.worldgen.v9.V9WorldTerrainProtectionIndexCompiler.FoundationRepairEnvelope;
import de.quavero.settlements.common.worldgen.v9.V9WorldTerrainProtectionIndexCompiler.MaterialProfile;
import de.quavero.settlements.common.worldgen.v9.V9WorldTerrainProtectionIndexCompiler.OperationKind;
import de.quavero.settlements.common.worldgen.v9.V9WorldTerrainProtectionIndexCompiler.OwnedRepairPlan;
import de.quavero.settlements.common.worldgen.v9.V9WorldTerrainProtectionIndexCompiler.OwnerKind;
import de.quavero.settlements.common.worldgen.v9.V9WorldTerrainProtectionIndexCompiler.Ready;
import de.quavero.settlements.common.worldgen.v9.V9WorldTerrainProtectionIndexCompiler.Rejected;
import de.quavero.settlements.common.worldgen.v9.V9WorldTerrainProtectionIndexCompiler.RejectionReason;
import de.quavero.settlements.common.worldgen.v9.V9WorldTerrainProtectionIndexCompiler.RepairOperation;
import de.quavero.settlements.common.worldgen.v9.V9WorldTerrainProtectionIndexCompiler.Request;
import de.quavero.settlements.common.worldgen.v9.V9WorldTerrainProtectionIndexCompiler.ResourceReason;
import de.quavero.settlements.common.worldgen.v9.V9WorldTerrainProtectionIndexCompiler.ResourceUnknown;
import de.quavero.settlements.common.worldgen.v9.V9WorldTerrainProtectionIndexCompiler.SourceBinding;
import de.quavero.settlements.common.worldgen.v9.V9WorldTerrainProtectionIndexCompiler.TerrainOwnershipEnvelope;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;

/** Protection index compile, macro program, fine slices and their cache, then the finalizer kernel. */
class V9TerrainProtectionChainTest {
    /**
     * Road beds must use the gravel entry: the mismatch test below swaps in dirt and is rejected.
     */
    private static final MaterialProfile MATERIALS = new MaterialProfile("minecraft:dirt", "minecraft:stone",
            "minecraft:gravel", "minecraft:oak_planks", "minecraft:clay", "minecraft:air");
    /**
     * Six roots are hashes of fixed names, but the seventh must be the contract's REVISION_ROOT;
     * the rejection test shows that any other hash there makes the constructor throw.
     */
    private static final SourceBinding SOURCE = new SourceBinding(root("snapshot"), root("native"), root("overlay"),
            root("city"), root("roads"), root("policy"), V9TerrainSafetyContract.REVISION_ROOT);

    /**
     * Hashing fixed names gives the same digests on every run, so index and slice roots can be
     * compared across compiles.
     */
    private static String root(String name) {
        return Hashing.sha256(name.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Uses the same id for ownership and repair so the two envelopes pair up, and gives a single
     * ownership volume; the three long arguments are 10_000 in every plan here.
     */
    private static OwnedRepairPlan plan(String id, OwnerKind kind, Box volume, RepairOperation... operations) {
        return new OwnedRepairPlan(new TerrainOwnershipEnvelope(id, kind, List.of(volume)),
                new FoundationRepairEnvelope(id, 10_000L, 10_000L, 10_000L, MATERIALS, List.of(operations)));
    }

    /**
     * Box bounds read as min x, y, z then max x, y, z, inclusive. The city spans x and z 0 to 31,
     * which is four chunks, but only chunks (0,0) and (1,0) get road operations and (0,1) gets the
     * fill.
     */
    private static final OwnedRepairPlan CITY = plan("city-1", OwnerKind.CITY, new Box(0, 60, 0, 31, 70, 31),
            new RepairOperation("road-bed", OperationKind.ROAD_BED, new Box(0, 63, 0, 31, 63, 7), "minecraft:gravel"),
            new RepairOperation("road-c", OperationKind.ROAD_CLEARANCE, new Box(0, 64, 0, 31, 66, 7), "minecraft:air"),
            new RepairOperation("fill", OperationKind.FOUNDATION_FILL, new Box(8, 60, 16, 15, 62, 23), "minecraft:dirt"));
    /**
     * Lies wholly in chunk (2,0), right next to the city at x 32, so the two volumes touch without
     * overlapping.
     */
    private static final OwnedRepairPlan ROAD = plan("road-c", OwnerKind.ROAD, new Box(32, 60, 0, 39, 70, 7),
            new RepairOperation("bed", OperationKind.ROAD_BED, new Box(32, 63, 0, 39, 63, 6), "minecraft:gravel"));
    /**
     * Also in chunk (2,0); with the road that makes four chunks with operations, matching the
     * chunkCount of 4 asserted below.
     */
    private static final OwnedRepairPlan CELLAR = plan("plan/cellar_1", OwnerKind.BUILDING, new Box(40, 50, 0, 47, 70, 7),
            new RepairOperation("clear", OperationKind.CELLAR_INTERIOR_CLEAR, new Box(41, 55, 1, 46, 58, 6), "minecraft:air"),
            new RepairOperation("shell", OperationKind.CELLAR_GUARD_SHELL, new Box(40, 54, 0, 47, 54, 7), "minecraft:stone"));

    /**
     * Fails the test unless compile returns Ready under the hard default limits.
     */
    private static Ready ready(OwnedRepairPlan... plans) {
        return assertInstanceOf(Ready.class, V9WorldTerrainProtectionIndexCompiler.compile(
                new Request(SOURCE, List.of(plans)), CompilerLimits.hardDefaults()));
    }

    /** A chunk of stone between y 0 and 128, addressed by local x, y and local z. */
    private static final class StoneChunk implements V9TerrainFinalizerKernel.MutableChunk<String> {
        /**
         * Keys are "x,y,z" strings; any position never written reads as stone.
         */
        private final Map<String, String> blocks = new HashMap<>();

        public int chunkX() { return 0; }
        public int chunkZ() { return 0; }
        public int minimumY() { return 0; }
        public int maximumYExclusive() { return 128; }
        /**
         * Stable ids double as materials, so assertions can compare plain id strings.
         */
        public String resolveMaterial(String stableId) { return stableId; }
        public boolean hasMaterial(int x, int y, int z, String material) {
            return blocks.getOrDefault(x + "," + y + "," + z, "minecraft:stone").equals(material);
        }
        public void setMaterial(int x, int y, int z, String material) { blocks.put(x + "," + y + "," + z, material); }
    }

    @Test
    void compilesProtectsAndFinalizesTerrain() {
        // Plans are passed out of order on purpose.
        Ready ready = ready(CELLAR, CITY, ROAD);
        // The result is sorted by stable id ("city-1" < "plan/cellar_1" < "road-c"), whatever
        // order the plans were given in.
        assertEquals(List.of("city-1", "plan/cellar_1", "road-c"),
                ready.plans().stream().map(plan -> plan.ownership().stableId()).toList());
        assertEquals(4, ready.chunkCount());
        ChunkSlice origin = ready.sliceAtOrNull(0, 0);
        // Inside the road bed (y 63, z 0 to 7) and at the clearance's top corner (x 15, y 66, z 7)
        // within chunk (0,0).
        assertTrue(origin.protectedAt(5, 63, 3));
        assertTrue(origin.protectedAt(15, 66, 7));
        // Y 67 lies above the clearance, and z 8 lies past the road, yet both are inside the city
        // volume, so protection follows operation boxes, not ownership volumes.
        assertFalse(origin.protectedAt(5, 67, 3));
        assertFalse(origin.protectedAt(5, 63, 8));
        assertNull(ready.sliceAtOrNull(3, 3));
        // The index root is the same for another input order.
        assertEquals(ready.indexRoot(), ready(CITY, ROAD, CELLAR).indexRoot());

        // Six operations: three city, one road and two cellar.
        V9TerrainMacroProgram program = V9TerrainMacroProgram.fromStructuralOracle(ready, root("writer"));
        assertEquals(6, program.operationCount());
        // A writer argument that is not a hash like the one above is rejected.
        assertThrows(IllegalArgumentException.class, () -> V9TerrainMacroProgram.fromStructuralOracle(ready, "W"));

        var limits = V9FineTerrainSliceCompiler.Limits.hardDefaults();
        var fine = assertInstanceOf(V9FineTerrainSliceCompiler.SliceReady.class,
                V9FineTerrainSliceCompiler.compile(program, 0, 0, limits));
        // The fine compile of chunk (0,0) reproduces exactly the operations in the index slice.
        assertEquals(origin.operations(), fine.operations());
        // A chunk with no operations gets the one shared Empty instance, not a fresh object.
        assertSame(V9FineTerrainSliceCompiler.Empty.shared(), V9FineTerrainSliceCompiler.compile(program, 9, 9, limits));
        // Limits of 1 and 1 are too small to compile, which gives ResourceUnknown and no
        // exception.
        assertInstanceOf(V9FineTerrainSliceCompiler.ResourceUnknown.class,
                V9FineTerrainSliceCompiler.compile(program, 0, 0, new V9FineTerrainSliceCompiler.Limits(1L, 1L)));

        // Two resolves with the same key return the same instance, so the second is served from
        // the cache.
        V9FineTerrainSliceCache cache = new V9FineTerrainSliceCache(8);
        var cached = cache.resolve(program, 0, 0, limits);
        assertSame(cached, cache.resolve(program, 0, 0, limits));
        // After eviction the slice is compiled again and its root matches the first compile, so
        // compiling is deterministic.
        cache.evict(0, 0);
        var recompiled = assertInstanceOf(V9FineTerrainSliceCompiler.SliceReady.class, cache.resolve(program, 0, 0, limits));
        assertEquals(fine.sliceRoot(), recompiled.sliceRoot());

        StoneChunk chunk = new StoneChunk();
        // In chunk (0,0) the road bed covers 16x1x8 = 128 blocks and the clearance 16x3x8 = 384,
        // 512 in all; each was stone, so all 512 change.
        assertEquals(new V9TerrainFinalizerKernel.ApplyResult(512L, 512L), V9TerrainFinalizerKernel.apply(origin, chunk));
        assertTrue(chunk.hasMaterial(4, 65, 4, "minecraft:air"));
        assertTrue(chunk.hasMaterial(4, 63, 4, "minecraft:gravel"));
        // A second apply still covers 512 blocks but changes none, because they already hold the
        // target materials.
        assertEquals(new V9TerrainFinalizerKernel.ApplyResult(512L, 0L), V9TerrainFinalizerKernel.apply(origin, chunk));
        // The slice for chunk (1,0) is applied to a chunk that reports (0,0), and the mismatch
        // throws.
        assertThrows(IllegalArgumentException.class,
                () -> V9TerrainFinalizerKernel.apply(ready.sliceAtOrNull(1, 0), chunk));
    }

    @Test
    void compilerRejectsUnsafePlans() {
        // Its volume starts at x 30, overlapping the city's x 30 to 31.
        OwnedRepairPlan overlapping = plan("road-x", OwnerKind.ROAD, new Box(30, 60, 0, 39, 70, 7),
                new RepairOperation("bed", OperationKind.ROAD_BED, new Box(32, 63, 0, 39, 63, 6), "minecraft:gravel"));
        assertEquals(RejectionReason.OWNERSHIP_OVERLAP, rejection(CITY, overlapping));
        // A bed spanning z 0 to 3 (4 blocks) fails the width check, while the fixtures' 7- and
        // 8-block beds pass.
        assertEquals(RejectionReason.ROAD_WIDTH, rejection(plan("narrow", OwnerKind.ROAD, new Box(32, 60, 0, 39, 70, 7),
                new RepairOperation("bed", OperationKind.ROAD_BED, new Box(32, 63, 0, 39, 63, 3), "minecraft:gravel"))));
        // The bed reaches x 40, one past the volume's max x of 39.
        assertEquals(RejectionReason.OUTSIDE_OWNERSHIP, rejection(plan("out", OwnerKind.ROAD, new Box(32, 60, 0, 39, 70, 7),
                new RepairOperation("bed", OperationKind.ROAD_BED, new Box(32, 63, 0, 40, 63, 7), "minecraft:gravel"))));
        assertEquals(RejectionReason.MATERIAL_PROFILE_MISMATCH, rejection(plan("mat", OwnerKind.ROAD,
                new Box(32, 60, 0, 39, 70, 7),
                new RepairOperation("bed", OperationKind.ROAD_BED, new Box(32, 63, 0, 39, 63, 7), "minecraft:dirt"))));
        // Differs from an accepted "bed" only by a capital letter and fails in the constructor,
        // before any compile.
        assertThrows(IllegalArgumentException.class, () -> new RepairOperation("Bed", OperationKind.ROAD_BED,
                new Box(0, 0, 0, 5, 0, 5), "minecraft:gravel"));
        assertThrows(IllegalArgumentException.class, () -> new SourceBinding(root("a"), root("b"), root("c"),
                root("d"), root("e"), root("f"), root("g")));
    }

    /**
     * Fails the test unless compile returns Rejected, then returns its reason.
     */
    private static RejectionReason rejection(OwnedRepairPlan... plans) {
        return assertInstanceOf(Rejected.class, V9WorldTerrainProtectionIndexCompiler.compile(
                new Request(SOURCE, List.of(plans)), CompilerLimits.hardDefaults())).reason();
    }

    @Test
    void everyPairOfOwnershipVolumesIsChecked() {
        // Only the first and third volumes overlap (the point (2,0,0) lies in the cube); the
        // middle point at y 20 touches neither, so checking only neighbouring volumes would not
        // throw.
        List<Box> volumes = List.of(new Box(0, 0, 0, 10, 10, 10), new Box(1, 20, 0, 1, 20, 0), new Box(2, 0, 0, 2, 0, 0));
        assertEquals("one ownership envelope contains overlapping volumes", assertThrows(IllegalArgumentException.class,
                () -> new TerrainOwnershipEnvelope("city-2", OwnerKind.CITY, volumes)).getMessage());
    }

    @Test
    void planCountOverHardCapReachesDomainLimit() {
        // The copies would all overlap one another, yet the result is DOMAIN_LIMIT, so the plan
        // count is checked before overlap.
        Request request = new Request(SOURCE,
                Collections.nCopies(V9WorldTerrainProtectionIndexCompiler.HARD_MAX_PLANS + 1, ROAD));
        ResourceUnknown result = assertInstanceOf(ResourceUnknown.class,
                V9WorldTerrainProtectionIndexCompiler.compile(request, CompilerLimits.hardDefaults()));
        assertEquals(ResourceReason.DOMAIN_LIMIT, result.reason());
        assertEquals("terrain protection plan count exceeds hard cap", result.detail());
    }
}
