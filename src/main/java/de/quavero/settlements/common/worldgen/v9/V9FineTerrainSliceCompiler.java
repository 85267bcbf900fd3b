package de.quavero.settlements.common.worldgen.v9;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

/**
 * Derives chunk-local fine terrain slices from a bounded macro program.
 *
 * <p>All allocation and work bounds are checked before the chunk slice is built.
 */
public final class V9FineTerrainSliceCompiler {
  public static final int FORMAT_VERSION = 1;
  public static final long HARD_MAX_BYTES = 16L * 1024L * 1024L;
  public static final long HARD_MAX_LOGICAL_WORK_UNITS = 1_048_576L;

  private static final String SLICE_DOMAIN =
      "DTC-V9-FINE-TERRAIN-SLICE\u0000FORMAT-" + FORMAT_VERSION;
  private static final Comparator<V9WorldTerrainProtectionIndexCompiler.ChunkOperation>
      OPERATION_ORDER =
          Comparator.comparingInt(
                  (V9WorldTerrainProtectionIndexCompiler.ChunkOperation operation) ->
                      operation.kind().phase())
              .thenComparing(V9WorldTerrainProtectionIndexCompiler.ChunkOperation::ownerStableId)
              .thenComparing(
                  V9WorldTerrainProtectionIndexCompiler.ChunkOperation::operationStableId)
              .thenComparing(V9WorldTerrainProtectionIndexCompiler.ChunkOperation::worldBounds);

  private V9FineTerrainSliceCompiler() {}

  /** Clips the macro program's repair operations into one chunk-local immutable slice. */
  public static CompilationResult compile(
      V9TerrainMacroProgram program, int chunkX, int chunkZ, Limits limits) {
    if (program == null || limits == null) {
      return new Rejected(RejectionReason.MALFORMED_REQUEST, "macro program and fine limits are required");
    }
    if (limits.maximumBytes() < 1L || limits.maximumLogicalWorkUnits() < 1L) {
      return new Rejected(RejectionReason.MALFORMED_REQUEST, "fine limits must be positive");
    }
    try {
      return compileChecked(program, chunkX, chunkZ, limits);
    } catch (ArithmeticException ignored) {
      return new ResourceUnknown(
          ResourceReason.ARITHMETIC_OVERFLOW,
          MemoryEstimate.overflow(),
          LogicalWork.overflow(),
          "fine terrain arithmetic overflowed");
    }
  }

  private static CompilationResult compileChecked(
      V9TerrainMacroProgram program, int chunkX, int chunkZ, Limits limits) {
    int intersecting = 0;
    long sourceScanUnits = program.planCount();
    long hashByteUnits = sliceHeaderBytes(program.macroRoot());
    for (var plan : program.plans()) {
      for (var operation : plan.repair().operations()) {
        sourceScanUnits = Math.addExact(sourceScanUnits, 1L);
        if (intersectsChunk(operation.bounds(), chunkX, chunkZ)) {
          intersecting = Math.addExact(intersecting, 1);
          hashByteUnits =
              Math.addExact(
                  hashByteUnits, operationCanonicalBytes(plan.ownership().stableId(), operation));
        }
      }
    }
    // Sources are scanned twice: once to count and once to clip.
    long scanUnits = Math.multiplyExact(sourceScanUnits, 2L);
    long sort = sortComparisonUpperBound(intersecting);
    LogicalWork work = new LogicalWork(scanUnits, intersecting, sort, hashByteUnits);
    MemoryEstimate estimate = estimateMemory(intersecting);
    long byteLimit = effectiveByteLimit(limits);
    long workLimit = effectiveWorkLimit(limits);
    if (estimate.peakBytes() > byteLimit) {
      return new ResourceUnknown(
          ResourceReason.MEMORY, estimate, work, "fine terrain modeled peak exceeds byte limit");
    }
    if (work.totalUnits() > workLimit) {
      return new ResourceUnknown(
          ResourceReason.WORK, estimate, work, "fine terrain work exceeds limit");
    }
    if (intersecting == 0) {
      return Empty.shared();
    }
    int minX = Math.multiplyExact(chunkX, 16);
    int minZ = Math.multiplyExact(chunkZ, 16);
    int maxX = Math.addExact(minX, 15);
    int maxZ = Math.addExact(minZ, 15);
    ArrayList<V9WorldTerrainProtectionIndexCompiler.ChunkOperation> clipped =
        new ArrayList<>(intersecting);
    for (var plan : program.plans()) {
      for (var operation : plan.repair().operations()) {
        var bounds = operation.bounds();
        if (!intersectsChunk(bounds, chunkX, chunkZ)) {
          continue;
        }
        int clipMinX = Math.max(bounds.minX(), minX);
        int clipMaxX = Math.min(bounds.maxX(), maxX);
        int clipMinZ = Math.max(bounds.minZ(), minZ);
        int clipMaxZ = Math.min(bounds.maxZ(), maxZ);
        var chunkBounds =
            new V9WorldTerrainProtectionIndexCompiler.Box(
                clipMinX, bounds.minY(), clipMinZ, clipMaxX, bounds.maxY(), clipMaxZ);
        clipped.add(
            new V9WorldTerrainProtectionIndexCompiler.ChunkOperation(
                plan.ownership().stableId(),
                operation.stableId(),
                operation.kind(),
                chunkBounds,
                Math.subtractExact(clipMinX, minX),
                Math.subtractExact(clipMaxX, minX),
                Math.subtractExact(clipMinZ, minZ),
                Math.subtractExact(clipMaxZ, minZ),
                operation.materialId()));
      }
    }
    clipped.sort(OPERATION_ORDER);
    var operations = List.copyOf(clipped);
    String root = sliceRoot(program.macroRoot(), chunkX, chunkZ, operations);
    return new SliceReady(
        program.macroRoot(), chunkX, chunkZ, operations, root, estimate, work);
  }

  private static boolean intersectsChunk(
      V9WorldTerrainProtectionIndexCompiler.Box box, int chunkX, int chunkZ) {
    long minChunkX = Math.floorDiv(box.minX(), 16L);
    long maxChunkX = Math.floorDiv(box.maxX(), 16L);
    long minChunkZ = Math.floorDiv(box.minZ(), 16L);
    long maxChunkZ = Math.floorDiv(box.maxZ(), 16L);
    return chunkX >= minChunkX && chunkX <= maxChunkX && chunkZ >= minChunkZ && chunkZ <= maxChunkZ;
  }

  private static MemoryEstimate estimateMemory(int intersectingOperations) {
    // Retained: 128 bytes plus 160 per operation; scratch: 512 bytes plus 8 per operation.
    long retained = Math.addExact(128L, Math.multiplyExact(intersectingOperations, 160L));
    long scratch = Math.addExact(512L, Math.multiplyExact(intersectingOperations, 8L));
    long peak = Math.addExact(retained, scratch);
    return new MemoryEstimate(retained, scratch, peak);
  }

  private static long sliceHeaderBytes(String macroRoot) {
    return Math.addExact(
        Math.addExact(textBytes(SLICE_DOMAIN), textBytes(macroRoot)), Integer.BYTES * 3L);
  }

  private static long operationCanonicalBytes(
      String owner, V9WorldTerrainProtectionIndexCompiler.RepairOperation operation) {
    return Math.addExact(
        Math.addExact(
            Math.addExact(textBytes(owner), textBytes(operation.stableId())),
            Integer.BYTES * 11L),
        textBytes(operation.materialId()));
  }

  private static long textBytes(String value) {
    return Math.addExact((long) Integer.BYTES, value.length());
  }

  private static long sortComparisonUpperBound(int operations) {
    if (operations < 2) {
      return 0L;
    }
    int ceilingLog2 = 32 - Integer.numberOfLeadingZeros(operations - 1);
    return Math.multiplyExact(operations, ceilingLog2 + 1L);
  }

  static long effectiveByteLimit(Limits limits) {
    return Math.min(limits.maximumBytes(), HARD_MAX_BYTES);
  }

  static long effectiveWorkLimit(Limits limits) {
    return Math.min(limits.maximumLogicalWorkUnits(), HARD_MAX_LOGICAL_WORK_UNITS);
  }

  private static String sliceRoot(
      String macroRoot, int chunkX, int chunkZ, List<V9WorldTerrainProtectionIndexCompiler.ChunkOperation> ops) {
    return V9TerrainMacroProgram.digest(
        output -> {
          V9TerrainMacroProgram.putText(output, SLICE_DOMAIN);
          V9TerrainMacroProgram.putText(output, macroRoot);
          output.writeInt(chunkX);
          output.writeInt(chunkZ);
          output.writeInt(ops.size());
          for (var operation : ops) {
            writeOperation(output, operation);
          }
        });
  }

  private static void writeOperation(
      DataOutputStream output, V9WorldTerrainProtectionIndexCompiler.ChunkOperation operation)
      throws IOException {
    V9TerrainMacroProgram.putText(output, operation.ownerStableId());
    V9TerrainMacroProgram.putText(output, operation.operationStableId());
    output.writeInt(operation.kind().ordinal());
    V9TerrainMacroProgram.writeBox(output, operation.worldBounds());
    output.writeInt(operation.localMinX());
    output.writeInt(operation.localMaxX());
    output.writeInt(operation.localMinZ());
    output.writeInt(operation.localMaxZ());
    V9TerrainMacroProgram.putText(output, operation.materialId());
  }

  static boolean cacheBindingValid(
      CompilationResult result, String macroRoot, int chunkX, int chunkZ) {
    if (result instanceof Empty) {
      return true;
    }
    if (result instanceof SliceReady ready) {
      return ready.macroRoot().equals(macroRoot)
          && ready.chunkX() == chunkX
          && ready.chunkZ() == chunkZ
          && ready.sliceRoot()
              .equals(sliceRoot(macroRoot, chunkX, chunkZ, ready.operations()));
    }
    return false;
  }

  static long cacheToken(
      CompilationResult result, String macroRoot, long chunkKey, long byteLimit, long workLimit) {
    long value = chunkKey;
    value ^= hexEdge(macroRoot);
    value ^= Long.rotateLeft(byteLimit, 11);
    value ^= Long.rotateLeft(workLimit, 29);
    if (result instanceof SliceReady ready) {
      value ^= Long.rotateLeft(hexEdge(ready.sliceRoot()), 17);
    } else if (result instanceof Empty) {
      value ^= 0x4B4E_4F57_4E45_4D50L;
    }
    return mix64(value);
  }

  private static long hexEdge(String root) {
    long prefix = Long.parseUnsignedLong(root.substring(0, 16), 16);
    long suffix = Long.parseUnsignedLong(root.substring(48, 64), 16);
    return prefix ^ suffix;
  }

  private static long mix64(long value) {
    value = (value ^ (value >>> 33)) * 0xff51afd7ed558ccdL;
    value = (value ^ (value >>> 33)) * 0xc4ceb9fe1a85ec53L;
    return value ^ (value >>> 33);
  }

  public sealed interface CompilationResult
      permits SliceReady, Empty, ResourceUnknown, Rejected {}

  public record Limits(long maximumBytes, long maximumLogicalWorkUnits) {
    public static Limits hardDefaults() {
      return new Limits(HARD_MAX_BYTES, HARD_MAX_LOGICAL_WORK_UNITS);
    }
  }

  public record MemoryEstimate(
      long retainedBytes, long scratchBytes, long peakBytes) {
    private static MemoryEstimate overflow() {
      return new MemoryEstimate(0L, 0L, Long.MAX_VALUE);
    }
  }

  public record LogicalWork(
      long sourceScanUnits,
      long clipUnits,
      long sortComparisonUpperBound,
      long hashByteUnits) {
    public long totalUnits() {
      return Math.addExact(
          sourceScanUnits,
          Math.addExact(
              clipUnits,
              Math.addExact(sortComparisonUpperBound, hashByteUnits)));
    }

    private static LogicalWork overflow() {
      return new LogicalWork(Long.MAX_VALUE, 0L, 0L, 0L);
    }
  }

  public enum RejectionReason {
    MALFORMED_REQUEST
  }

  public enum ResourceReason {
    MEMORY,
    WORK,
    ARITHMETIC_OVERFLOW
  }

  public record Rejected(RejectionReason reason, String detail) implements CompilationResult {
    public Rejected {
      Objects.requireNonNull(reason, "fine rejection reason");
      Objects.requireNonNull(detail, "fine rejection detail");
    }
  }

  public record ResourceUnknown(
      ResourceReason reason,
      MemoryEstimate requiredMemory,
      LogicalWork requiredWork,
      String detail)
      implements CompilationResult {
    public ResourceUnknown {
      Objects.requireNonNull(reason, "fine resource reason");
      Objects.requireNonNull(requiredMemory, "fine required memory");
      Objects.requireNonNull(requiredWork, "fine required work");
      Objects.requireNonNull(detail, "fine resource detail");
    }
  }

  public static final class Empty implements CompilationResult {
    private static final Empty SHARED = new Empty();

    private Empty() {}

    public static Empty shared() {
      return SHARED;
    }
  }

  public static final class SliceReady implements CompilationResult {
    private final String macroRoot;
    private final int chunkX;
    private final int chunkZ;
    private final List<V9WorldTerrainProtectionIndexCompiler.ChunkOperation> operations;
    private final String sliceRoot;
    private final MemoryEstimate memoryEstimate;
    private final LogicalWork logicalWork;

    private SliceReady(
        String macroRoot,
        int chunkX,
        int chunkZ,
        List<V9WorldTerrainProtectionIndexCompiler.ChunkOperation> operations,
        String sliceRoot,
        MemoryEstimate memoryEstimate,
        LogicalWork logicalWork) {
      this.macroRoot = macroRoot;
      this.chunkX = chunkX;
      this.chunkZ = chunkZ;
      this.operations = operations;
      this.sliceRoot = sliceRoot;
      this.memoryEstimate = memoryEstimate;
      this.logicalWork = logicalWork;
    }

    public String macroRoot() {
      return macroRoot;
    }

    public int chunkX() {
      return chunkX;
    }

    public int chunkZ() {
      return chunkZ;
    }

    public List<V9WorldTerrainProtectionIndexCompiler.ChunkOperation> operations() {
      return operations;
    }

    public String sliceRoot() {
      return sliceRoot;
    }

    public MemoryEstimate memoryEstimate() {
      return memoryEstimate;
    }

    public LogicalWork logicalWork() {
      return logicalWork;
    }
  }
}
