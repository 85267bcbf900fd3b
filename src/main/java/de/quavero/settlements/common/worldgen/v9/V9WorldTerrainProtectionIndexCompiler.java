/*
 * Compiles a list of owned terrain repair plans into a per-chunk protection index with content
 * hashes, or reports why it cannot. compile guards the inputs and turns arithmetic overflow into a
 * result, while compileChecked does the rest in order. It sorts plans by owner id, checks totals
 * against hard caps, validates each plan and rejects any box overlap between owners. It then
 * models memory and work against the caller's limits clamped to those caps. Only then does it
 * split each operation along 16-block chunk borders into buckets keyed by a packed chunk
 * coordinate, and hash binding, plans and slices into an index root, authority hash and
 * capability. Plans, volumes and operations are sorted before hashing, so reordering them in the
 * request leaves the hashes unchanged.
 */
package de.quavero.settlements.common.worldgen.v9;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

public final class V9WorldTerrainProtectionIndexCompiler {
    /**
     * Written right after the domain tag in the index, authority and capability digests, so
     * changing it changes every hash this compiler produces.
     */
    public static final int FORMAT_VERSION = 1;
    /**
     * Request keeps one plan beyond this cap, so compileChecked can see the excess and answer
     * DOMAIN_LIMIT instead of silently dropping plans.
     */
    public static final int HARD_MAX_PLANS = 4_096;
    /**
     * Checked once per envelope in its constructor and again, summed over all plans, in
     * compileChecked.
     */
    public static final int HARD_MAX_OWNERSHIP_BOXES = 16_384;
    public static final int HARD_MAX_OPERATIONS = 65_536;
    /**
     * Caps the modeled number of per-chunk operations, counted before any splitting, so oversized
     * operations are refused without allocating their pieces.
     */
    public static final int HARD_MAX_CHUNK_OPERATION_SLICES = 262_144;
    /**
     * 128 MiB; caller limits above this are clamped down to it in compileChecked.
     */
    public static final long HARD_MAX_BYTES = 128L * 1024L * 1024L;
    public static final long HARD_MAX_LOGICAL_WORK_UNITS = 1_048_576L;
    /**
     * Hex SHA-256 of a fixed text, computed once at class load and mixed into every authority
     * hash.
     */
    public static final String COMPILER_REVISION_HASH = sha256Text("");

    /**
     * Domain tags written as length-prefixed text at the start of the index, authority and
     * capability digests respectively.
     */
    private static final String INDEX_DOMAIN = "";
    private static final String AUTHORITY_DOMAIN = "";
    private static final String CAPABILITY_DOMAIN = "";
    /**
     * Bound in UTF-8 bytes, not characters, enforced by requireText for every id, material and
     * detail string.
     */
    private static final int MAX_TEXT_BYTES = 192;
    /**
     * Orders plans by ownership id, so duplicate ids land next to each other and the index hash
     * does not depend on request order.
     */
    private static final Comparator<OwnedRepairPlan> PLAN_ORDER =
            Comparator.comparing(plan -> plan.ownership().stableId());
    /**
     * Orders a plan's operations by phase first, then id, then bounds via Box.compareTo. It is
     * used both when splitting and when hashing a repair envelope, so both see the same order.
     */
    private static final Comparator<RepairOperation> OPERATION_ORDER = Comparator
            .comparingInt((RepairOperation operation) -> operation.kind().phase())
            .thenComparing(RepairOperation::stableId)
            .thenComparing(RepairOperation::bounds);
    /**
     * Orders the operations inside one chunk bucket by phase, owner, operation id and clipped
     * bounds, giving each slice a fixed order no matter which plan was split first.
     */
    private static final Comparator<ChunkOperation> CHUNK_OPERATION_ORDER = Comparator
            .comparingInt((ChunkOperation operation) -> operation.kind().phase())
            .thenComparing(ChunkOperation::ownerStableId)
            .thenComparing(ChunkOperation::operationStableId)
            .thenComparing(ChunkOperation::worldBounds);

    private V9WorldTerrainProtectionIndexCompiler() {
    }

    /**
     * A null request or null limits come back as Rejected rather than an exception. Any
     * ArithmeticException from the exact math below becomes a ResourceUnknown with overflow
     * sentinels. Record constructors throw when the caller builds the request, before this method
     * runs.
     */
    public static CompilationResult compile(Request request, CompilerLimits limits) {
        if (request == null || limits == null) {
            return new Rejected(
                    RejectionReason.MALFORMED_REQUEST,
                    "terrain protection request and limits are required");
        }
        // A limit below 1 could never be met, because the modeled peak bytes and the work total
        // are always positive, so such limits are refused up front as malformed.
        if (limits.maximumBytes() < 1L || limits.maximumLogicalWorkUnits() < 1L) {
            return new Rejected(
                    RejectionReason.MALFORMED_REQUEST,
                    "terrain protection limits must be positive");
        }
        try {
            return compileChecked(request, limits);
        } catch (ArithmeticException error) {
            return new ResourceUnknown(
                    ResourceReason.ARITHMETIC_OVERFLOW,
                    MemoryEstimate.overflow(),
                    LogicalWork.overflow(),
                    "terrain protection arithmetic overflowed");
        }
    }

    private static CompilationResult compileChecked(Request request, CompilerLimits limits) {
        // Copied into a mutable list because the request's list comes from List.copyOf and cannot
        // be sorted in place.
        List<OwnedRepairPlan> plans = new ArrayList<>(request.plans());
        if (plans.isEmpty()) {
            return new Rejected(
                    RejectionReason.MALFORMED_REQUEST,
                    "terrain protection requires at least one owned repair plan");
        }
        // Because Request keeps at most HARD_MAX_PLANS + 1 entries, this test still fires for any
        // larger caller list.
        if (plans.size() > HARD_MAX_PLANS) {
            return new ResourceUnknown(
                    ResourceReason.DOMAIN_LIMIT,
                    MemoryEstimate.overflow(),
                    LogicalWork.overflow(),
                    "terrain protection plan count exceeds hard cap");
        }
        // Sorting first lets the loop catch duplicate ids by comparing each id with the one before
        // it. For example, ids b, a, b become a, b, b, and the third entry matches previousId.
        plans.sort(PLAN_ORDER);
        long totalOwnershipBoxes = 0L;
        long totalOperations = 0L;
        // Starts at one unit per plan. The loop adds one per box and per operation, and the
        // overlap scan later adds one per box pair.
        long estimatedUnits = plans.size();
        String previousId = null;
        for (OwnedRepairPlan plan : plans) {
            if (plan == null) {
                return rejected("terrain protection plan is null");
            }
            String id = plan.ownership().stableId();
            if (id.equals(previousId)) {
                return new Rejected(
                        RejectionReason.DUPLICATE_ID,
                        "duplicate terrain ownership id " + id);
            }
            previousId = id;
            // The repair envelope carries its own owner id, which must name the same owner as the
            // ownership envelope it is paired with.
            if (!id.equals(plan.repair().ownerStableId())) {
                return new Rejected(
                        RejectionReason.IDENTITY_MISMATCH,
                        "repair envelope owner differs from ownership envelope");
            }
            totalOwnershipBoxes = Math.addExact(
                    totalOwnershipBoxes,
                    plan.ownership().volumes().size());
            totalOperations = Math.addExact(
                    totalOperations,
                    plan.repair().operations().size());
            estimatedUnits = Math.addExact(
                    estimatedUnits,
                    Math.addExact(plan.ownership().volumes().size(), plan.repair().operations().size()));
        }
        // These caps are checked before validatePlan and the pairwise overlap scan, whose cost
        // grows with these totals.
        if (totalOwnershipBoxes > HARD_MAX_OWNERSHIP_BOXES
                || totalOperations > HARD_MAX_OPERATIONS) {
            return new ResourceUnknown(
                    ResourceReason.DOMAIN_LIMIT,
                    MemoryEstimate.overflow(),
                    LogicalWork.overflow(),
                    "terrain protection geometry exceeds hard cap");
        }

        // Each plan is validated just before its boxes are compared with those of every later
        // plan, so the first failure in sorted-id order is the one reported.
        for (int index = 0; index < plans.size(); index++) {
            OwnedRepairPlan plan = plans.get(index);
            Rejected rejected = validatePlan(plan);
            if (rejected != null) {
                return rejected;
            }
            // Only later plans are compared, so each unordered pair of plans is checked once.
            // Overlaps within a single envelope were already refused by TerrainOwnershipEnvelope.
            for (int later = index + 1; later < plans.size(); later++) {
                OwnedRepairPlan other = plans.get(later);
                for (Box first : plan.ownership().volumes()) {
                    for (Box second : other.ownership().volumes()) {
                        // One work unit per box pair, so two plans with 3 and 4 boxes add 12
                        // units.
                        estimatedUnits = Math.addExact(estimatedUnits, 1L);
                        // Boxes are inclusive on all sides, so two boxes that share a coordinate,
                        // such as maxX 10 and minX 10, count as overlapping.
                        if (first.intersects(second)) {
                            return new Rejected(
                                    RejectionReason.OWNERSHIP_OVERLAP,
                                    "terrain ownership overlap between "
                                            + plan.ownership().stableId()
                                            + " and "
                                            + other.ownership().stableId());
                        }
                    }
                }
            }
        }

        // Predicts the number of chunk operations without splitting: each operation yields one per
        // chunk column its X and Z ranges touch, the same count splitOperation produces. For
        // example, X -1..16 spans 3 chunks and Z 0..15 spans 1, giving 3.
        long estimatedSlices = 0L;
        for (OwnedRepairPlan plan : plans) {
            for (RepairOperation operation : plan.repair().operations()) {
                estimatedSlices = Math.addExact(
                        estimatedSlices,
                        Math.multiplyExact(
                                inclusiveChunkSpan(operation.bounds().minX(), operation.bounds().maxX()),
                                inclusiveChunkSpan(operation.bounds().minZ(), operation.bounds().maxZ())));
            }
        }
        if (estimatedSlices > HARD_MAX_CHUNK_OPERATION_SLICES) {
            return new ResourceUnknown(
                    ResourceReason.DOMAIN_LIMIT,
                    MemoryEstimate.overflow(),
                    LogicalWork.overflow(),
                    "terrain protection chunk-slice count exceeds hard cap");
        }
        // Hash work is a fixed 7 units plus one per plan, ownership box, operation and chunk
        // operation.
        long hashUnits = Math.addExact(
                7L,
                Math.addExact(
                        plans.size(),
                        Math.addExact(
                                totalOwnershipBoxes,
                                Math.addExact(totalOperations, estimatedSlices))));
        // Example with one plan, one box and one operation inside one chunk: validation 1 + 1 + 1
        // = 3, split 1, hash 7 + 4 = 11, total 15.
        LogicalWork logicalWork = new LogicalWork(
                estimatedUnits,
                estimatedSlices,
                hashUnits);
        MemoryEstimate memory = estimateMemory(
                plans.size(),
                totalOwnershipBoxes,
                totalOperations,
                estimatedSlices);
        // Caller limits can only lower the hard caps, never raise them.
        long effectiveBytesLimit = Math.min(limits.maximumBytes(), HARD_MAX_BYTES);
        long effectiveWorkLimit = Math.min(
                limits.maximumLogicalWorkUnits(),
                HARD_MAX_LOGICAL_WORK_UNITS);
        // Memory is checked before work, so a request over both limits is reported as MEMORY.
        if (memory.peakBytes() > effectiveBytesLimit) {
            return new ResourceUnknown(
                    ResourceReason.MEMORY,
                    memory,
                    logicalWork,
                    "terrain protection modeled peak exceeds byte limit");
        }
        if (logicalWork.totalUnits() > effectiveWorkLimit) {
            return new ResourceUnknown(
                    ResourceReason.WORK,
                    memory,
                    logicalWork,
                    "terrain protection logical work exceeds limit");
        }

        // TreeMap iterates keys in signed long order, and chunk Z sits in the high word. Slices
        // therefore come out grouped by Z ascending, and within one Z by X read as an unsigned
        // 32-bit value: X 0 comes before 5, and both come before -1.
        TreeMap<Long, ArrayList<ChunkOperation>> buckets = new TreeMap<>();
        for (OwnedRepairPlan plan : plans) {
            // A sorted copy per plan, so chunk operations enter each bucket in a fixed order
            // before the bucket's own sort.
            ArrayList<RepairOperation> operations = new ArrayList<>(plan.repair().operations());
            operations.sort(OPERATION_ORDER);
            for (RepairOperation operation : operations) {
                // Operations are split only after all validation and limit checks have passed, so
                // a refused request never builds buckets.
                splitOperation(plan.ownership().stableId(), operation, buckets);
            }
        }

        // ordered keeps slices in TreeMap order for hashing and for chunkSlices(). lookup maps the
        // same packed key to each slice for sliceAtOrNull.
        ArrayList<ChunkSlice> ordered = new ArrayList<>(buckets.size());
        LinkedHashMap<Long, ChunkSlice> lookup = new LinkedHashMap<>(buckets.size());
        for (Map.Entry<Long, ArrayList<ChunkOperation>> entry : buckets.entrySet()) {
            ArrayList<ChunkOperation> operations = entry.getValue();
            // Sorting here fixes each slice's operation order regardless of which plan or
            // operation reached the bucket first.
            operations.sort(CHUNK_OPERATION_ORDER);
            int chunkX = unpackChunkX(entry.getKey());
            int chunkZ = unpackChunkZ(entry.getKey());
            ChunkSlice slice = new ChunkSlice(chunkX, chunkZ, List.copyOf(operations));
            ordered.add(slice);
            lookup.put(entry.getKey(), slice);
        }
        // Plans and slices are frozen before hashing, so the lists that were hashed are the same
        // ones stored in Ready.
        List<OwnedRepairPlan> immutablePlans = List.copyOf(plans);
        List<ChunkSlice> immutableSlices = List.copyOf(ordered);
        // The index root covers binding, plans and slices. The authority hash covers the index
        // root, and the capability hash covers both plus the estimates. Each hash needs the one
        // before, so this order is required.
        String indexRoot = indexRoot(request.sourceBinding(), immutablePlans, immutableSlices);
        String authorityHash = authorityHash(
                request.sourceBinding(),
                indexRoot,
                immutableSlices.size());
        Capability capability = Capability.issue(
                authorityHash,
                indexRoot,
                memory,
                logicalWork);
        // Map.copyOf gives Ready an unmodifiable lookup keyed by packed chunk coordinates.
        return new Ready(
                request.sourceBinding(),
                immutablePlans,
                immutableSlices,
                Map.copyOf(lookup),
                indexRoot,
                authorityHash,
                memory,
                logicalWork,
                capability);
    }

    /**
     * Returns null when the plan is acceptable, or the first Rejected found. Checks run per
     * operation in the envelope's stored order, then on the summed budgets. Volume sums use
     * addExact, so a sum past Long.MAX_VALUE surfaces as an arithmetic overflow in compile.
     */
    private static Rejected validatePlan(OwnedRepairPlan owned) {
        TerrainOwnershipEnvelope ownership = owned.ownership();
        FoundationRepairEnvelope repair = owned.repair();
        // An empty list on either side is refused as malformed rather than yielding a plan that
        // protects nothing.
        if (ownership.volumes().isEmpty() || repair.operations().isEmpty()) {
            return rejected("ownership and repair geometry must both be non-empty");
        }
        // Map.put returns the earlier entry for a repeated key, which is how a second operation
        // with the same id is caught.
        HashMap<String, RepairOperation> operationIds = new HashMap<>();
        long fill = 0L;
        long cut = 0L;
        long excavate = 0L;
        for (RepairOperation operation : repair.operations()) {
            if (operationIds.put(operation.stableId(), operation) != null) {
                return new Rejected(
                        RejectionReason.DUPLICATE_ID,
                        "duplicate repair operation id " + operation.stableId());
            }
            // An operation must fit wholly inside a single ownership box. An operation spanning
            // two touching boxes, with no one box containing it, is rejected even though both
            // boxes belong to this owner.
            boolean enclosed = ownership.volumes().stream()
                    .anyMatch(box -> box.contains(operation.bounds()));
            if (!enclosed) {
                return new Rejected(
                        RejectionReason.OUTSIDE_OWNERSHIP,
                        "repair operation "
                                + operation.stableId()
                                + " escapes ownership "
                                + ownership.stableId());
            }
            // The kind's material role picks which profile material is required. For example,
            // ROAD_CLEARANCE maps to the air material and ROAD_BED to the road-bed material.
            if (!repair.materialProfile().accepts(operation.kind(), operation.materialId())) {
                return new Rejected(
                        RejectionReason.MATERIAL_PROFILE_MISMATCH,
                        "repair operation material differs from profile");
            }
            // Both horizontal extents are inclusive block counts. A road box from x 0 to 3 has
            // xSize 4 and is rejected, while 0 to 4 gives 5 and passes.
            if ((operation.kind() == OperationKind.ROAD_BED
                    || operation.kind() == OperationKind.ROAD_CLEARANCE)
                    && Math.min(operation.bounds().xSize(), operation.bounds().zSize()) < 5L) {
                return new Rejected(
                        RejectionReason.ROAD_WIDTH,
                        "road protection must preserve a five-block width");
            }
            long volume = operation.bounds().volume();
            // Each kind counts toward exactly one budget. CELLAR_INTERIOR_CLEAR is the only
            // excavate kind, ROAD_CLEARANCE the only cut kind, and all other kinds fill.
            switch (operation.kind().budgetKind()) {
                case FILL -> fill = Math.addExact(fill, volume);
                case CUT -> cut = Math.addExact(cut, volume);
                case EXCAVATE -> excavate = Math.addExact(excavate, volume);
            }
        }
        // Budgets compare totals over the whole plan, so two FOUNDATION_FILL boxes of 8 blocks
        // each need maximumFillBlocks of at least 16.
        if (fill > repair.maximumFillBlocks()
                || cut > repair.maximumCutBlocks()
                || excavate > repair.maximumExcavateBlocks()) {
            return new Rejected(
                    RejectionReason.REPAIR_BUDGET,
                    "repair geometry exceeds its fixed fill/cut/excavate budget");
        }
        return null;
    }

    /**
     * A fixed linear model, not a measurement. It charges per-item byte constants for the request,
     * the retained plans, the retained slice index and compiler scratch, with peak as their sum.
     * Example with one plan, box, operation and slice: 544 + 480 + 240 + 32880 = 34144 bytes.
     */
    private static MemoryEstimate estimateMemory(
            long planCount,
            long ownershipBoxes,
            long operations,
            long slices) {
        long request = Math.addExact(512L, Math.multiplyExact(planCount, 32L));
        long retainedPlans = Math.addExact(
                Math.multiplyExact(planCount, 256L),
                Math.addExact(
                        Math.multiplyExact(ownershipBoxes, 64L),
                        Math.multiplyExact(operations, 160L)));
        // Each chunk operation is charged two pairs of constants, 128 and 112 bytes, 240 in all.
        long retainedIndex = Math.addExact(
                Math.multiplyExact(slices, 96L + 32L),
                Math.multiplyExact(slices, 48L + 64L));
        long scratch = Math.addExact(
                32L * 1024L,
                Math.addExact(
                        Math.multiplyExact(planCount, 64L),
                        Math.multiplyExact(slices, 48L)));
        long peakBytes = Math.addExact(
                request,
                Math.addExact(retainedPlans, Math.addExact(retainedIndex, scratch)));
        return new MemoryEstimate(request, retainedPlans, retainedIndex, scratch, peakBytes);
    }

    /**
     * Cuts one operation along 16-block chunk borders in X and Z, keeping its full Y range, and
     * appends one ChunkOperation per touched chunk to that chunk's bucket. Example: X -3..20
     * touches chunks -1, 0 and 1, giving world X -3..-1, 0..15 and 16..20 with local 13..15, 0..15
     * and 0..4.
     */
    private static void splitOperation(
            String ownerId,
            RepairOperation operation,
            TreeMap<Long, ArrayList<ChunkOperation>> buckets) {
        Box bounds = operation.bounds();
        // floorDiv rounds toward negative infinity, so block -1 falls in chunk -1, not in chunk 0
        // as plain division would give.
        int minChunkX = Math.floorDiv(bounds.minX(), 16);
        int maxChunkX = Math.floorDiv(bounds.maxX(), 16);
        int minChunkZ = Math.floorDiv(bounds.minZ(), 16);
        int maxChunkZ = Math.floorDiv(bounds.maxZ(), 16);
        for (int chunkX = minChunkX; chunkX <= maxChunkX; chunkX++) {
            // Clips the operation to this chunk column: chunkX * 16 is the chunk's first block and
            // chunkX * 16 + 15 its last.
            int minX = Math.max(bounds.minX(), chunkX * 16);
            int maxX = Math.min(bounds.maxX(), chunkX * 16 + 15);
            for (int chunkZ = minChunkZ; chunkZ <= maxChunkZ; chunkZ++) {
                int minZ = Math.max(bounds.minZ(), chunkZ * 16);
                int maxZ = Math.min(bounds.maxZ(), chunkZ * 16 + 15);
                Box slice = new Box(minX, bounds.minY(), minZ, maxX, bounds.maxY(), maxZ);
                ChunkOperation chunkOperation = new ChunkOperation(
                        ownerId,
                        operation.stableId(),
                        operation.kind(),
                        slice,
                        Math.floorMod(minX, 16),
                        Math.floorMod(maxX, 16),
                        Math.floorMod(minZ, 16),
                        Math.floorMod(maxZ, 16),
                        operation.materialId());
                // A bucket is created the first time any operation touches its chunk, so only
                // chunks with at least one operation get a slice.
                buckets.computeIfAbsent(packChunk(chunkX, chunkZ), ignored -> new ArrayList<>())
                        .add(chunkOperation);
            }
        }
    }

    /**
     * Number of chunks covered by an inclusive block range, computed in long with exact math. For
     * -1..16 it is 1 - (-1) + 1 = 3.
     */
    private static long inclusiveChunkSpan(int minimum, int maximum) {
        return Math.addExact(
                Math.subtractExact(
                        (long) Math.floorDiv(maximum, 16),
                        (long) Math.floorDiv(minimum, 16)),
                1L);
    }

    // Chunk X in the low 32 bits, chunk Z in the high 32 bits.
    private static long packChunk(int chunkX, int chunkZ) {
        // Masking stops sign extension of a negative chunkX from filling the high word. For
        // example, chunkX -1 and chunkZ 2 give low word 0xFFFFFFFF and high word 2.
        return ((long) chunkX & 0xFFFFFFFFL)
                | (((long) chunkZ & 0xFFFFFFFFL) << 32);
    }

    private static int unpackChunkX(long key) {
        // The int cast keeps the low 32 bits and returns the signed chunk X.
        return (int) key;
    }

    private static int unpackChunkZ(long key) {
        // The unsigned shift moves the high word down and the int cast restores its sign, so a
        // chunk Z of -1 round-trips.
        return (int) (key >>> 32);
    }

    /**
     * Identifies the whole compiled index. It writes the domain tag, format version and source
     * binding, then count-prefixed lists of plans and slices in the order already fixed by
     * compileChecked.
     */
    private static String indexRoot(
            SourceBinding binding,
            List<OwnedRepairPlan> plans,
            List<ChunkSlice> slices) {
        return digest(stream -> {
            putText(stream, INDEX_DOMAIN);
            stream.writeInt(FORMAT_VERSION);
            binding.writeCanonical(stream);
            stream.writeInt(plans.size());
            for (OwnedRepairPlan plan : plans) {
                plan.writeCanonical(stream);
            }
            stream.writeInt(slices.size());
            for (ChunkSlice slice : slices) {
                slice.writeCanonical(stream);
            }
        });
    }

    /**
     * Binds the index root to this compiler's revision hash and the source binding.
     * chunkSliceCount is the number of chunks that carry protection.
     */
    private static String authorityHash(
            SourceBinding binding,
            String indexRoot,
            int chunkSliceCount) {
        return digest(stream -> {
            putText(stream, AUTHORITY_DOMAIN);
            stream.writeInt(FORMAT_VERSION);
            putText(stream, COMPILER_REVISION_HASH);
            binding.writeCanonical(stream);
            putText(stream, indexRoot);
            stream.writeInt(chunkSliceCount);
        });
    }

    /**
     * Shortcut for MALFORMED_REQUEST rejections.
     */
    private static Rejected rejected(String detail) {
        return new Rejected(RejectionReason.MALFORMED_REQUEST, detail);
    }

    /**
     * Sealed to exactly three outcomes, so a switch over a result can cover every case without a
     * default.
     */
    public sealed interface CompilationResult
            permits Ready, Rejected, ResourceUnknown {
    }

    /**
     * Successful compilation. The constructor is private, so instances come only from
     * compileChecked, with lists already frozen by List.copyOf.
     */
    public static final class Ready implements CompilationResult {
        private final SourceBinding sourceBinding;
        private final List<OwnedRepairPlan> plans;
        private final List<ChunkSlice> chunkSlices;
        /**
         * Keys are packChunk values, the same packing sliceAtOrNull uses.
         */
        private final Map<Long, ChunkSlice> chunkLookup;
        private final String indexRoot;
        private final String authorityHash;
        private final MemoryEstimate memoryEstimate;
        private final LogicalWork logicalWork;
        private final Capability capability;

        private Ready(
                SourceBinding sourceBinding,
                List<OwnedRepairPlan> plans,
                List<ChunkSlice> chunkSlices,
                Map<Long, ChunkSlice> chunkLookup,
                String indexRoot,
                String authorityHash,
                MemoryEstimate memoryEstimate,
                LogicalWork logicalWork,
                Capability capability) {
            this.sourceBinding = sourceBinding;
            this.plans = plans;
            this.chunkSlices = chunkSlices;
            this.chunkLookup = chunkLookup;
            this.indexRoot = indexRoot;
            this.authorityHash = authorityHash;
            this.memoryEstimate = memoryEstimate;
            this.logicalWork = logicalWork;
            this.capability = capability;
        }

        public SourceBinding sourceBinding() {
            return sourceBinding;
        }

        public List<OwnedRepairPlan> plans() {
            return plans;
        }

        public List<ChunkSlice> chunkSlices() {
            return chunkSlices;
        }

        public int chunkCount() {
            return chunkSlices.size();
        }

        /**
         * Returns null for any chunk that no operation touches.
         */
        public ChunkSlice sliceAtOrNull(int chunkX, int chunkZ) {
            return chunkLookup.get(packChunk(chunkX, chunkZ));
        }

        public String indexRoot() {
            return indexRoot;
        }

        public String authorityHash() {
            return authorityHash;
        }

        public MemoryEstimate memoryEstimate() {
            return memoryEstimate;
        }

        public LogicalWork logicalWork() {
            return logicalWork;
        }

        public Capability capability() {
            return capability;
        }
    }

    /**
     * The request itself was at fault. detail must pass requireText: it must be non-blank, free of
     * NUL characters and at most MAX_TEXT_BYTES UTF-8 bytes.
     */
    public record Rejected(RejectionReason reason, String detail)
            implements CompilationResult {
        public Rejected {
            reason = Objects.requireNonNull(reason, "terrain protection rejection");
            detail = requireText(detail, "terrain protection rejection detail");
        }
    }

    /**
     * The request could not be compiled within limits or caps. The estimates are overflow
     * sentinels for DOMAIN_LIMIT and ARITHMETIC_OVERFLOW, and real model values for MEMORY and
     * WORK.
     */
    public record ResourceUnknown(
            ResourceReason reason,
            MemoryEstimate requiredMemory,
            LogicalWork requiredWork,
            String detail) implements CompilationResult {
        public ResourceUnknown {
            reason = Objects.requireNonNull(reason, "terrain protection resource reason");
            requiredMemory = Objects.requireNonNull(
                    requiredMemory,
                    "terrain protection required memory");
            requiredWork = Objects.requireNonNull(
                    requiredWork,
                    "terrain protection required work");
            detail = requireText(detail, "terrain protection resource detail");
        }
    }

    public enum RejectionReason {
        MALFORMED_REQUEST,
        DUPLICATE_ID,
        IDENTITY_MISMATCH,
        OWNERSHIP_OVERLAP,
        OUTSIDE_OWNERSHIP,
        MATERIAL_PROFILE_MISMATCH,
        ROAD_WIDTH,
        REPAIR_BUDGET
    }

    public enum ResourceReason {
        MEMORY,
        WORK,
        DOMAIN_LIMIT,
        ARITHMETIC_OVERFLOW
    }

    public record Request(
            SourceBinding sourceBinding,
            List<OwnedRepairPlan> plans) {
        public Request {
            sourceBinding = Objects.requireNonNull(
                    sourceBinding,
                    "terrain protection source binding");
            // List.copyOf below also throws on null elements, so compileChecked never receives a
            // null plan from a constructed Request.
            Objects.requireNonNull(plans, "terrain protection plans");
            // Keeps at most HARD_MAX_PLANS + 1 entries, so an oversized list is not copied whole
            // yet still exceeds the cap in compileChecked.
            plans = List.copyOf(plans.size() > HARD_MAX_PLANS ? plans.subList(0, HARD_MAX_PLANS + 1) : plans);
        }
    }

    /**
     * Seven roots that identify the planning inputs the index was built from. Each must be 64
     * lowercase hex digits.
     */
    public record SourceBinding(
            String effectivePlanningSnapshotRoot,
            String nativeBaseTerrainFactsRoot,
            String planningOverlayRoot,
            String cityFinalRoot,
            String roadNetworkFinalRoot,
            String terrainAdaptationPolicyRoot,
            String terrainSafetyRevisionRoot) {
        public SourceBinding {
            effectivePlanningSnapshotRoot = requireSha256(
                    effectivePlanningSnapshotRoot,
                    "effective planning snapshot root");
            nativeBaseTerrainFactsRoot = requireSha256(
                    nativeBaseTerrainFactsRoot,
                    "native base terrain facts root");
            planningOverlayRoot = requireSha256(
                    planningOverlayRoot,
                    "planning overlay root");
            cityFinalRoot = requireSha256(cityFinalRoot, "city final root");
            roadNetworkFinalRoot = requireSha256(
                    roadNetworkFinalRoot,
                    "road-network final root");
            terrainAdaptationPolicyRoot = requireSha256(
                    terrainAdaptationPolicyRoot,
                    "terrain adaptation policy root");
            terrainSafetyRevisionRoot = requireSha256(
                    terrainSafetyRevisionRoot,
                    "terrain safety revision root");
            // The safety revision root must equal V9TerrainSafetyContract.REVISION_ROOT, so a
            // binding can be built only for that one revision.
            if (!terrainSafetyRevisionRoot.equals(
                    V9TerrainSafetyContract.REVISION_ROOT)) {
                throw new IllegalArgumentException(
                        "terrain safety revision is not installed");
            }
        }

        /**
         * Fields are written in declaration order as length-prefixed text. Changing that order
         * changes every index and authority hash.
         */
        private void writeCanonical(DataOutputStream stream) throws IOException {
            putText(stream, effectivePlanningSnapshotRoot);
            putText(stream, nativeBaseTerrainFactsRoot);
            putText(stream, planningOverlayRoot);
            putText(stream, cityFinalRoot);
            putText(stream, roadNetworkFinalRoot);
            putText(stream, terrainAdaptationPolicyRoot);
            putText(stream, terrainSafetyRevisionRoot);
        }
    }

    /**
     * Pairs an owner's volumes with its repair envelope. compileChecked checks that both name the
     * same owner id.
     */
    public record OwnedRepairPlan(
            TerrainOwnershipEnvelope ownership,
            FoundationRepairEnvelope repair) {
        public OwnedRepairPlan {
            ownership = Objects.requireNonNull(
                    ownership,
                    "terrain ownership envelope");
            repair = Objects.requireNonNull(
                    repair,
                    "foundation repair envelope");
        }

        private void writeCanonical(DataOutputStream stream) throws IOException {
            ownership.writeCanonical(stream);
            repair.writeCanonical(stream);
        }
    }

    public record TerrainOwnershipEnvelope(
            String stableId,
            OwnerKind ownerKind,
            List<Box> volumes) {
        /**
         * Volumes are sorted by Box.compareTo and checked pairwise for intersection, which is
         * quadratic in the box count. The stored list is therefore ordered and free of overlapping
         * boxes.
         */
        public TerrainOwnershipEnvelope {
            stableId = requireStableId(
                    stableId,
                    "terrain ownership stable id");
            ownerKind = Objects.requireNonNull(
                    ownerKind,
                    "terrain ownership kind");
            Objects.requireNonNull(volumes, "terrain ownership volumes");
            if (volumes.size() > HARD_MAX_OWNERSHIP_BOXES) {
                throw new IllegalArgumentException(
                        "terrain ownership volume count exceeds hard cap");
            }
            // Stream.toList gives an unmodifiable list, so the stored volumes cannot change
            // afterwards. A null element fails during the natural-order sort.
            List<Box> sorted = volumes.stream().sorted().toList();
            for (int index = 1; index < sorted.size(); index++) {
                for (int earlier = 0; earlier < index; earlier++) {
                    if (sorted.get(earlier).intersects(sorted.get(index))) {
                        throw new IllegalArgumentException(
                                "one ownership envelope contains overlapping volumes");
                    }
                }
            }
            volumes = sorted;
        }

        /**
         * Hash of this envelope alone, written without any domain tag or format version.
         */
        public String envelopeHash() {
            return digest(this::writeCanonical);
        }

        private void writeCanonical(DataOutputStream stream) throws IOException {
            putText(stream, stableId);
            // Owner kinds are hashed by ordinal, so reordering the OwnerKind constants changes the
            // hash.
            stream.writeInt(ownerKind.ordinal());
            stream.writeInt(volumes.size());
            for (Box volume : volumes) {
                volume.writeCanonical(stream);
            }
        }
    }

    /**
     * Fixed per-owner budgets for filled, cut and excavated blocks, plus the material profile.
     * Operations are kept in caller order and are sorted only when hashed or split.
     */
    public record FoundationRepairEnvelope(
            String ownerStableId,
            long maximumFillBlocks,
            long maximumCutBlocks,
            long maximumExcavateBlocks,
            MaterialProfile materialProfile,
            List<RepairOperation> operations) {
        public FoundationRepairEnvelope {
            ownerStableId = requireStableId(
                    ownerStableId,
                    "repair owner stable id");
            if (maximumFillBlocks < 0L
                    || maximumCutBlocks < 0L
                    || maximumExcavateBlocks < 0L) {
                throw new IllegalArgumentException(
                        "repair budgets must be non-negative");
            }
            Objects.requireNonNull(materialProfile, "repair material profile");
            Objects.requireNonNull(operations, "repair operations");
            if (operations.size() > HARD_MAX_OPERATIONS) {
                throw new IllegalArgumentException(
                        "repair operation count exceeds hard cap");
            }
            operations = List.copyOf(operations);
        }

        /**
         * writeCanonical sorts a copy with OPERATION_ORDER first, so two envelopes listing the
         * same operations in different orders hash alike.
         */
        public String repairHash() {
            return digest(this::writeCanonical);
        }

        private void writeCanonical(DataOutputStream stream) throws IOException {
            putText(stream, ownerStableId);
            stream.writeLong(maximumFillBlocks);
            stream.writeLong(maximumCutBlocks);
            stream.writeLong(maximumExcavateBlocks);
            materialProfile.writeCanonical(stream);
            ArrayList<RepairOperation> sorted = new ArrayList<>(operations);
            sorted.sort(OPERATION_ORDER);
            stream.writeInt(sorted.size());
            for (RepairOperation operation : sorted) {
                operation.writeCanonical(stream);
            }
        }
    }

    public enum OwnerKind {
        CITY,
        BUILDING,
        CELLAR,
        PRIMARY_TRADER,
        SECONDARY_TRADER,
        GATEWAY,
        ROAD,
        BRIDGE,
        SPAWN_RALLY
    }

    /**
     * One block box to fill, cut or clear with a single material. validatePlan checks it against
     * its owner's boxes, material profile and budgets.
     */
    public record RepairOperation(
            String stableId,
            OperationKind kind,
            Box bounds,
            String materialId) {
        public RepairOperation {
            stableId = requireStableId(
                    stableId,
                    "repair operation stable id");
            kind = Objects.requireNonNull(
                    kind,
                    "repair operation kind");
            bounds = Objects.requireNonNull(
                    bounds,
                    "repair operation bounds");
            materialId = requireResourceId(
                    materialId,
                    "repair material id");
        }

        private void writeCanonical(DataOutputStream stream) throws IOException {
            putText(stream, stableId);
            // Operation kinds are hashed by ordinal, so reordering OperationKind constants changes
            // every index hash.
            stream.writeInt(kind.ordinal());
            bounds.writeCanonical(stream);
            putText(stream, materialId);
        }
    }

    /**
     * One material per role. Air is fixed to minecraft:air, so every AIR kind must name exactly
     * that id.
     */
    public record MaterialProfile(
            String foundationMaterialId,
            String cellarShellMaterialId,
            String roadBedMaterialId,
            String bridgeMaterialId,
            String fluidBarrierMaterialId,
            String airMaterialId) {
        public MaterialProfile {
            foundationMaterialId = requireResourceId(
                    foundationMaterialId,
                    "foundation material id");
            cellarShellMaterialId = requireResourceId(
                    cellarShellMaterialId,
                    "cellar-shell material id");
            roadBedMaterialId = requireResourceId(
                    roadBedMaterialId,
                    "road-bed material id");
            bridgeMaterialId = requireResourceId(
                    bridgeMaterialId,
                    "bridge material id");
            fluidBarrierMaterialId = requireResourceId(
                    fluidBarrierMaterialId,
                    "fluid-barrier material id");
            airMaterialId = requireResourceId(airMaterialId, "air material id");
            if (!airMaterialId.equals("minecraft:air")) {
                throw new IllegalArgumentException(
                        "terrain repair air material must be minecraft:air");
            }
        }

        /**
         * The switch covers every MaterialRole constant, so adding a role without a case fails to
         * compile.
         */
        private boolean accepts(OperationKind kind, String materialId) {
            return switch (kind.materialRole()) {
                case FOUNDATION -> materialId.equals(foundationMaterialId);
                case CELLAR_SHELL -> materialId.equals(cellarShellMaterialId);
                case ROAD -> materialId.equals(roadBedMaterialId);
                case BRIDGE -> materialId.equals(bridgeMaterialId);
                case FLUID_BARRIER -> materialId.equals(fluidBarrierMaterialId);
                case AIR -> materialId.equals(airMaterialId);
            };
        }

        private void writeCanonical(DataOutputStream stream) throws IOException {
            putText(stream, foundationMaterialId);
            putText(stream, cellarShellMaterialId);
            putText(stream, roadBedMaterialId);
            putText(stream, bridgeMaterialId);
            putText(stream, fluidBarrierMaterialId);
            putText(stream, airMaterialId);
        }
    }

    /**
     * phase orders operations ahead of id in both sort comparators, so every FOUNDATION_FILL
     * (phase 0) sorts before any ROAD_BED (phase 4) within a plan or chunk.
     */
    public enum OperationKind {
        FOUNDATION_FILL(0, BudgetKind.FILL, MaterialRole.FOUNDATION),
        CELLAR_GUARD_SHELL(1, BudgetKind.FILL, MaterialRole.CELLAR_SHELL),
        CELLAR_INTERIOR_CLEAR(2, BudgetKind.EXCAVATE, MaterialRole.AIR),
        FLUID_GUARD(3, BudgetKind.FILL, MaterialRole.FLUID_BARRIER),
        ROAD_BED(4, BudgetKind.FILL, MaterialRole.ROAD),
        ROAD_CLEARANCE(5, BudgetKind.CUT, MaterialRole.AIR),
        GATEWAY_ACCESS(6, BudgetKind.FILL, MaterialRole.ROAD),
        TRADER_ACCESS(7, BudgetKind.FILL, MaterialRole.ROAD),
        BRIDGE_ABUTMENT(8, BudgetKind.FILL, MaterialRole.BRIDGE),
        BRIDGE_PIER_ANCHOR(9, BudgetKind.FILL, MaterialRole.BRIDGE),
        BRIDGE_DECK(10, BudgetKind.FILL, MaterialRole.BRIDGE),
        SPAWN_RALLY_CORRIDOR(11, BudgetKind.FILL, MaterialRole.ROAD);

        private final int phase;
        private final BudgetKind budgetKind;
        private final MaterialRole materialRole;

        OperationKind(
                int phase,
                BudgetKind budgetKind,
                MaterialRole materialRole) {
            this.phase = phase;
            this.budgetKind = budgetKind;
            this.materialRole = materialRole;
        }

        public int phase() {
            return phase;
        }

        private BudgetKind budgetKind() {
            return budgetKind;
        }

        private MaterialRole materialRole() {
            return materialRole;
        }
    }

    private enum BudgetKind {
        FILL,
        CUT,
        EXCAVATE
    }

    private enum MaterialRole {
        FOUNDATION,
        CELLAR_SHELL,
        ROAD,
        BRIDGE,
        FLUID_BARRIER,
        AIR
    }

    /**
     * Inclusive integer block box whose min must not exceed its max on any axis, so a single block
     * has equal min and max and size 1 on each axis.
     */
    public record Box(
            int minX,
            int minY,
            int minZ,
            int maxX,
            int maxY,
            int maxZ) implements Comparable<Box> {
        public Box {
            if (minX > maxX || minY > maxY || minZ > maxZ) {
                throw new IllegalArgumentException(
                        "terrain protection box is inverted");
            }
        }

        public boolean contains(Box other) {
            return minX <= other.minX
                    && maxX >= other.maxX
                    && minY <= other.minY
                    && maxY >= other.maxY
                    && minZ <= other.minZ
                    && maxZ >= other.maxZ;
        }

        public boolean intersects(Box other) {
            return minX <= other.maxX
                    && maxX >= other.minX
                    && minY <= other.maxY
                    && maxY >= other.minY
                    && minZ <= other.maxZ
                    && maxZ >= other.minZ;
        }

        /**
         * Computed in long, so the full int range fits: -2147483648..2147483647 gives 4294967296.
         */
        public long xSize() {
            return Math.addExact(Math.subtractExact((long) maxX, minX), 1L);
        }

        public long ySize() {
            return Math.addExact(Math.subtractExact((long) maxY, minY), 1L);
        }

        public long zSize() {
            return Math.addExact(Math.subtractExact((long) maxZ, minZ), 1L);
        }

        /**
         * For very large boxes the product exceeds a long. multiplyExact then throws, and compile
         * reports ARITHMETIC_OVERFLOW.
         */
        public long volume() {
            return Math.multiplyExact(
                    Math.multiplyExact(xSize(), ySize()),
                    zSize());
        }

        private void writeCanonical(DataOutputStream stream) throws IOException {
            stream.writeInt(minX);
            stream.writeInt(minY);
            stream.writeInt(minZ);
            stream.writeInt(maxX);
            stream.writeInt(maxY);
            stream.writeInt(maxZ);
        }

        @Override
        public int compareTo(Box other) {
            int x = Integer.compare(minX, other.minX);
            if (x != 0) {
                return x;
            }
            int y = Integer.compare(minY, other.minY);
            if (y != 0) {
                return y;
            }
            int z = Integer.compare(minZ, other.minZ);
            if (z != 0) {
                return z;
            }
            x = Integer.compare(maxX, other.maxX);
            if (x != 0) {
                return x;
            }
            y = Integer.compare(maxY, other.maxY);
            if (y != 0) {
                return y;
            }
            return Integer.compare(maxZ, other.maxZ);
        }
    }

    /**
     * All operations touching one chunk column, in CHUNK_OPERATION_ORDER. chunkX and chunkZ are
     * chunk indices, not block coordinates.
     */
    public static final class ChunkSlice {
        private final int chunkX;
        private final int chunkZ;
        private final List<ChunkOperation> operations;

        private ChunkSlice(
                int chunkX,
                int chunkZ,
                List<ChunkOperation> operations) {
            this.chunkX = chunkX;
            this.chunkZ = chunkZ;
            this.operations = List.copyOf(operations);
        }

        public int chunkX() {
            return chunkX;
        }

        public int chunkZ() {
            return chunkZ;
        }

        public List<ChunkOperation> operations() {
            return operations;
        }

        /**
         * localX and localZ are 0..15 within this chunk, and y is a world height. Points outside
         * the chunk return false rather than throwing. A linear scan returns true at the first
         * operation whose clipped box contains the point.
         */
        public boolean protectedAt(int localX, int y, int localZ) {
            if (localX < 0 || localX > 15 || localZ < 0 || localZ > 15) {
                return false;
            }
            for (ChunkOperation operation : operations) {
                if (localX >= operation.localMinX()
                        && localX <= operation.localMaxX()
                        && localZ >= operation.localMinZ()
                        && localZ <= operation.localMaxZ()
                        && y >= operation.worldBounds().minY()
                        && y <= operation.worldBounds().maxY()) {
                    return true;
                }
            }
            return false;
        }

        private void writeCanonical(DataOutputStream stream) throws IOException {
            stream.writeInt(chunkX);
            stream.writeInt(chunkZ);
            stream.writeInt(operations.size());
            for (ChunkOperation operation : operations) {
                operation.writeCanonical(stream);
            }
        }
    }

    /**
     * A repair operation clipped to one chunk. worldBounds holds the clipped world box, and the
     * local fields hold the same X and Z range relative to the chunk.
     */
    public record ChunkOperation(
            String ownerStableId,
            String operationStableId,
            OperationKind kind,
            Box worldBounds,
            int localMinX,
            int localMaxX,
            int localMinZ,
            int localMaxZ,
            String materialId) {
        public ChunkOperation {
            ownerStableId = requireStableId(
                    ownerStableId,
                    "chunk operation owner id");
            operationStableId = requireStableId(
                    operationStableId,
                    "chunk operation id");
            kind = Objects.requireNonNull(
                    kind,
                    "chunk operation kind");
            worldBounds = Objects.requireNonNull(
                    worldBounds,
                    "chunk operation bounds");
            materialId = requireResourceId(
                    materialId,
                    "chunk operation material id");
            // Local ranges must lie within one chunk and must not be inverted. The floorMod values
            // from splitOperation meet this because both ends of a clipped range lie in the same
            // chunk.
            if (localMinX < 0
                    || localMaxX > 15
                    || localMinZ < 0
                    || localMaxZ > 15
                    || localMinX > localMaxX
                    || localMinZ > localMaxZ) {
                throw new IllegalArgumentException(
                        "chunk operation local bounds are malformed");
            }
        }

        private void writeCanonical(DataOutputStream stream) throws IOException {
            putText(stream, ownerStableId);
            putText(stream, operationStableId);
            stream.writeInt(kind.ordinal());
            worldBounds.writeCanonical(stream);
            stream.writeInt(localMinX);
            stream.writeInt(localMaxX);
            stream.writeInt(localMinZ);
            stream.writeInt(localMaxZ);
            putText(stream, materialId);
        }
    }

    /**
     * No validation here; compile rejects values below 1 and clamps the rest to the hard caps.
     */
    public record CompilerLimits(long maximumBytes, long maximumLogicalWorkUnits) {
        /**
         * Limits equal to the hard caps, the largest values compile will honor.
         */
        public static CompilerLimits hardDefaults() {
            return new CompilerLimits(HARD_MAX_BYTES, HARD_MAX_LOGICAL_WORK_UNITS);
        }
    }

    public record MemoryEstimate(
            long requestBytes,
            long retainedPlanBytes,
            long retainedIndexUpperBoundBytes,
            long compilerScratchBytes,
            long peakBytes) {
        /**
         * Sentinel for requests too large to model, with Long.MAX_VALUE in the request and peak
         * bytes.
         */
        private static MemoryEstimate overflow() {
            return new MemoryEstimate(Long.MAX_VALUE, 0L, 0L, 0L, Long.MAX_VALUE);
        }
    }

    public record LogicalWork(
            long validationUnits,
            long chunkSplitUnits,
            long hashUnits) {
        /**
         * An exact sum, so a total past Long.MAX_VALUE throws rather than wrapping.
         */
        public long totalUnits() {
            return Math.addExact(
                    validationUnits,
                    Math.addExact(chunkSplitUnits, hashUnits));
        }

        /**
         * Sentinel with Long.MAX_VALUE validation units. Its totalUnits is Long.MAX_VALUE plus
         * zeros and does not overflow.
         */
        private static LogicalWork overflow() {
            return new LogicalWork(Long.MAX_VALUE, 0L, 0L);
        }
    }

    /**
     * Sealed record of a successful compile's authority hash, index root and resource estimates.
     * Instances come only from issue.
     */
    public static final class Capability {
        private final String authorityHash;
        private final String indexRoot;
        private final MemoryEstimate memoryEstimate;
        private final LogicalWork logicalWork;
        private final String capabilityHash;

        private Capability(
                String authorityHash,
                String indexRoot,
                MemoryEstimate memoryEstimate,
                LogicalWork logicalWork,
                String capabilityHash) {
            this.authorityHash = authorityHash;
            this.indexRoot = indexRoot;
            this.memoryEstimate = memoryEstimate;
            this.logicalWork = logicalWork;
            this.capabilityHash = capabilityHash;
        }

        /**
         * The capability hash covers the authority hash, index root, peak bytes and every work
         * field including the total, so it changes whenever any of these change.
         */
        private static Capability issue(
                String authorityHash,
                String indexRoot,
                MemoryEstimate memoryEstimate,
                LogicalWork logicalWork) {
            String capabilityHash = digest(stream -> {
                putText(stream, CAPABILITY_DOMAIN);
                stream.writeInt(FORMAT_VERSION);
                putText(stream, authorityHash);
                putText(stream, indexRoot);
                stream.writeLong(memoryEstimate.peakBytes());
                stream.writeLong(logicalWork.validationUnits());
                stream.writeLong(logicalWork.chunkSplitUnits());
                stream.writeLong(logicalWork.hashUnits());
                stream.writeLong(logicalWork.totalUnits());
            });
            return new Capability(
                    authorityHash,
                    indexRoot,
                    memoryEstimate,
                    logicalWork,
                    capabilityHash);
        }

        public String authorityHash() {
            return authorityHash;
        }

        public String indexRoot() {
            return indexRoot;
        }

        public MemoryEstimate memoryEstimate() {
            return memoryEstimate;
        }

        public LogicalWork logicalWork() {
            return logicalWork;
        }

        public String capabilityHash() {
            return capabilityHash;
        }
    }

    @FunctionalInterface
    private interface Writer {
        void write(DataOutputStream stream) throws IOException;
    }

    private static String requireStableId(String value, String name) {
        String text = requireText(value, name);
        // After the generic text checks, stable ids may hold only lowercase letters, digits and _
        // . : / - characters.
        if (!text.matches("[a-z0-9_.:/-]+")) {
            throw new IllegalArgumentException(name + " is malformed");
        }
        return text;
    }

    private static String requireResourceId(String value, String name) {
        String text = requireText(value, name);
        // Needs a namespace before exactly one colon and a path after it, as in minecraft:air.
        // Neither part may contain a further colon, and the namespace also excludes /.
        if (!text.matches("[a-z0-9_.-]+:[a-z0-9_./-]+")) {
            throw new IllegalArgumentException(name + " is malformed");
        }
        return text;
    }

    private static String requireText(String value, String name) {
        Objects.requireNonNull(value, name);
        int byteLength = value.getBytes(StandardCharsets.UTF_8).length;
        // Length is measured in UTF-8 bytes, so each non-ASCII character counts as two to four
        // bytes toward MAX_TEXT_BYTES.
        if (value.isBlank() || value.indexOf('\0') >= 0 || byteLength > MAX_TEXT_BYTES) {
            throw new IllegalArgumentException(name + " is malformed");
        }
        return value;
    }

    private static String requireSha256(String value, String name) {
        Objects.requireNonNull(value, name);
        // Requires exactly 64 lowercase hex digits; uppercase hex is refused.
        if (!value.matches("[0-9a-f]{64}")) {
            throw new IllegalArgumentException(name + " must be lowercase SHA-256");
        }
        return value;
    }

    private static String sha256Text(String value) {
        try {
            // Plain SHA-256 of the UTF-8 bytes, rendered as lowercase hex.
            return HexFormat.of().formatHex(
                    MessageDigest.getInstance("SHA-256")
                            .digest(value.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException error) {
            // Every Java platform must provide SHA-256, so this checked exception is rethrown as
            // an unchecked state error.
            throw new IllegalStateException(error);
        }
    }

    // Hex SHA-256 of whatever the writer emits in canonical binary form.
    private static String digest(Writer writer) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // Closing the stream through try-with-resources flushes all writes into the buffer
            // before toByteArray reads it.
            try (DataOutputStream stream = new DataOutputStream(bytes)) {
                writer.write(stream);
            }
            return HexFormat.of().formatHex(
                    MessageDigest.getInstance("SHA-256").digest(bytes.toByteArray()));
        } catch (IOException | NoSuchAlgorithmException error) {
            throw new IllegalStateException(error);
        }
    }

    private static void putText(DataOutputStream stream, String value) throws IOException {
        // Text is prefixed with its length as a big-endian int, so adjacent fields cannot run
        // together: "ab" then "c" hashes differently from "a" then "bc".
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        stream.writeInt(bytes.length);
        stream.write(bytes);
    }
}
