/*
 * Builds an immutable, ordered snapshot of a ready structural oracle's ownership and repair plans,
 * and computes a SHA-256 hex root over a length-prefixed binary encoding of them.
 * fromStructuralOracle checks the writer root, sorts the plans, totals volumes and operations,
 * then calls macroRoot. macroRoot writes header fields and the source binding's roots, then
 * encodes each plan through writePlan. digest streams that encoding straight into the hash, so
 * nothing is buffered. putText, writeBox and digest are package-visible encoders.
 */
package de.quavero.settlements.common.worldgen.v9;

import de.quavero.settlements.common.worldgen.v9.V9WorldTerrainProtectionIndexCompiler.Box;
import de.quavero.settlements.common.worldgen.v9.V9WorldTerrainProtectionIndexCompiler.FoundationRepairEnvelope;
import de.quavero.settlements.common.worldgen.v9.V9WorldTerrainProtectionIndexCompiler.MaterialProfile;
import de.quavero.settlements.common.worldgen.v9.V9WorldTerrainProtectionIndexCompiler.OwnedRepairPlan;
import de.quavero.settlements.common.worldgen.v9.V9WorldTerrainProtectionIndexCompiler.RepairOperation;
import de.quavero.settlements.common.worldgen.v9.V9WorldTerrainProtectionIndexCompiler.SourceBinding;
import de.quavero.settlements.common.worldgen.v9.V9WorldTerrainProtectionIndexCompiler.TerrainOwnershipEnvelope;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.List;
import java.util.Objects;

/**
 * Operation-addressed terrain writes built from a structurally ready
 * oracle's ownership/repair plans, with a SHA-256 root over them.
 */
public final class V9TerrainMacroProgram {
    public static final int FORMAT_VERSION = 1;
    private static final String DOMAIN = "";
    /**
     * Sorting by ownership stable id makes the root independent of the order in which the oracle
     * returns plans; List.sort is stable, so plans with equal ids keep their input order.
     */
    private static final Comparator<OwnedRepairPlan> PLAN_ORDER =
        Comparator.comparing(plan -> plan.ownership().stableId());
    /**
     * Orders operations by their kind's phase, then stable id, then bounds, so the hash is fixed
     * whatever the input order; the encoding writes the kind's ordinal, not its phase.
     */
    private static final Comparator<RepairOperation> OPERATION_ORDER =
        Comparator.comparingInt((RepairOperation operation) -> operation.kind().phase())
            .thenComparing(RepairOperation::stableId)
            .thenComparing(RepairOperation::bounds);

    private final SourceBinding sourceBinding;
    private final List<OwnedRepairPlan> plans;
    private final String writerClosureRoot;
    private final int ownershipVolumeCount;
    private final int operationCount;
    private final String macroRoot;

    private V9TerrainMacroProgram(
        SourceBinding sourceBinding,
        List<OwnedRepairPlan> plans,
        String writerClosureRoot,
        int ownershipVolumeCount,
        int operationCount,
        String macroRoot
    ) {
        this.sourceBinding = sourceBinding;
        this.plans = plans;
        this.writerClosureRoot = writerClosureRoot;
        this.ownershipVolumeCount = ownershipVolumeCount;
        this.operationCount = operationCount;
        this.macroRoot = macroRoot;
    }

    /**
     * Throws NullPointerException for a null oracle or writer root, and IllegalArgumentException
     * if the root is not 64 lowercase hex characters. An empty plan list yields zero counts and a
     * root over the header with a plan count of 0.
     */
    public static V9TerrainMacroProgram fromStructuralOracle(
        V9WorldTerrainProtectionIndexCompiler.Ready ready,
        String writerClosureRoot
    ) {
        Objects.requireNonNull(ready, "structural terrain oracle");
        String writerRoot = requireSha256(writerClosureRoot, "writer closure root");
        // Sorts a copy so the oracle's own list is never reordered.
        List<OwnedRepairPlan> sortedPlans = new ArrayList<>(ready.plans());
        sortedPlans.sort(PLAN_ORDER);
        // List.copyOf gives an unmodifiable list and rejects null plans, so plans() can hand it
        // out directly.
        List<OwnedRepairPlan> immutablePlans = List.copyOf(sortedPlans);
        int volumes = 0;
        int operations = 0;
        for (OwnedRepairPlan plan : immutablePlans) {
            // addExact throws ArithmeticException on int overflow instead of wrapping the totals.
            volumes = Math.addExact(volumes, plan.ownership().volumes().size());
            operations = Math.addExact(operations, plan.repair().operations().size());
        }
        // The root is computed before construction, so every instance carries the root of exactly
        // the plans it stores.
        String macroRoot = macroRoot(ready.sourceBinding(), immutablePlans, writerRoot);
        return new V9TerrainMacroProgram(
            ready.sourceBinding(),
            immutablePlans,
            writerRoot,
            volumes,
            operations,
            macroRoot
        );
    }

    public SourceBinding sourceBinding() {
        return sourceBinding;
    }

    public List<OwnedRepairPlan> plans() {
        return plans;
    }

    public String writerClosureRoot() {
        return writerClosureRoot;
    }

    public int planCount() {
        return plans.size();
    }

    public int ownershipVolumeCount() {
        return ownershipVolumeCount;
    }

    public int operationCount() {
        return operationCount;
    }

    public String macroRoot() {
        return macroRoot;
    }

    private static String macroRoot(SourceBinding source, List<OwnedRepairPlan> plans, String writerRoot) {
        // Field order is part of the format: moving any write changes every root. Length-prefixed
        // strings keep adjacent fields from blurring, e.g. "ab" then "c" encodes as length 2, a,
        // b, length 1, c, unlike "a" then "bc".
        return digest(output -> {
            putText(output, DOMAIN);
            output.writeInt(FORMAT_VERSION);
            output.writeInt(1);
            putText(output, V9WorldTerrainProtectionIndexCompiler.COMPILER_REVISION_HASH);
            putText(output, writerRoot);
            putText(output, source.effectivePlanningSnapshotRoot());
            putText(output, source.nativeBaseTerrainFactsRoot());
            putText(output, source.planningOverlayRoot());
            putText(output, source.cityFinalRoot());
            putText(output, source.roadNetworkFinalRoot());
            putText(output, source.terrainAdaptationPolicyRoot());
            putText(output, source.terrainSafetyRevisionRoot());
            output.writeInt(plans.size());
            for (OwnedRepairPlan plan : plans) writePlan(output, plan);
        });
    }

    /**
     * Owner and operation kinds are hashed by enum ordinal, so reordering those constants changes
     * roots. Volumes are hashed in list order, while operations are sorted on a copy, so plans()
     * keeps the oracle's operation order.
     */
    private static void writePlan(DataOutputStream output, OwnedRepairPlan plan) throws IOException {
        TerrainOwnershipEnvelope ownership = plan.ownership();
        putText(output, ownership.stableId());
        output.writeInt(ownership.ownerKind().ordinal());
        output.writeInt(ownership.volumes().size());
        for (V9WorldTerrainProtectionIndexCompiler.Box volume : ownership.volumes()) writeBox(output, volume);
        FoundationRepairEnvelope repair = plan.repair();
        putText(output, repair.ownerStableId());
        // The fill, cut and excavate limits are each written as 8-byte longs.
        output.writeLong(repair.maximumFillBlocks());
        output.writeLong(repair.maximumCutBlocks());
        output.writeLong(repair.maximumExcavateBlocks());
        MaterialProfile materials = repair.materialProfile();
        putText(output, materials.foundationMaterialId());
        putText(output, materials.cellarShellMaterialId());
        putText(output, materials.roadBedMaterialId());
        putText(output, materials.bridgeMaterialId());
        putText(output, materials.fluidBarrierMaterialId());
        putText(output, materials.airMaterialId());
        List<RepairOperation> operations = new ArrayList<>(repair.operations());
        operations.sort(OPERATION_ORDER);
        output.writeInt(operations.size());
        for (RepairOperation operation : operations) {
            putText(output, operation.stableId());
            output.writeInt(operation.kind().ordinal());
            writeBox(output, operation.bounds());
            putText(output, operation.materialId());
        }
    }

    /**
     * Writes six 4-byte big-endian ints, 24 bytes per box, mins before maxes.
     */
    static void writeBox(DataOutputStream output, Box box) throws IOException {
        output.writeInt(box.minX());
        output.writeInt(box.minY());
        output.writeInt(box.minZ());
        output.writeInt(box.maxX());
        output.writeInt(box.maxY());
        output.writeInt(box.maxZ());
    }

    /**
     * Writes a 4-byte byte count, then the UTF-8 bytes; "é" is written as count 2 and two bytes,
     * not its 1-char length.
     */
    static void putText(DataOutputStream output, String value) throws IOException {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        output.writeInt(bytes.length);
        output.write(bytes);
    }

    /**
     * DigestOutputStream feeds every written byte into the digest, and the null stream discards
     * them. Leaving the try block closes the DataOutputStream before digest() is read. The result
     * is 64 lowercase hex characters, the same form requireSha256 accepts.
     */
    static String digest(Encoder encoder) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            try (
                DataOutputStream output = new DataOutputStream(
                    new DigestOutputStream(OutputStream.nullOutputStream(), digest)
                )
            ) {
                encoder.write(output);
            }
            return HexFormat.of().formatHex(digest.digest());
        } catch (IOException | NoSuchAlgorithmException error) {
            // Checked failures are rethrown unchecked, so callers need no throws clause.
            throw new IllegalStateException(error);
        }
    }

    private static String requireSha256(String value, String label) {
        Objects.requireNonNull(value, label);
        // Uppercase hex or any length other than 64 is rejected.
        if (!value.matches("[0-9a-f]{64}")) {
            throw new IllegalArgumentException(label + " must be lowercase SHA-256");
        }
        return value;
    }

    @FunctionalInterface
    interface Encoder {
        void write(DataOutputStream output) throws IOException;
    }
}
