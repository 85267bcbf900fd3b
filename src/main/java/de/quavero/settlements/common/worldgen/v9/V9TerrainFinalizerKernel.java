/*
 * Writes the operations of a chunk slice into a mutable chunk, block by block, and counts how many
 * blocks were visited and how many changed. apply first checks that the slice and the chunk share
 * chunk coordinates. For each operation it then checks the height range and resolves the material
 * once. After that it walks the operation's local box and writes only where the chunk reports a
 * different material.
 */
package de.quavero.settlements.common.worldgen.v9;

import java.util.Objects;

/** Applies the operations of an immutable chunk slice to a mutable chunk. */
public final class V9TerrainFinalizerKernel {
  public static final int FORMAT_VERSION = 1;
  public static final String STAGE_REVISION_ROOT =
      V9WorldTerrainProtectionIndexCompiler.COMPILER_REVISION_HASH;

  private V9TerrainFinalizerKernel() {}

  public static <M> ApplyResult apply(
      V9WorldTerrainProtectionIndexCompiler.ChunkSlice slice, MutableChunk<M> chunk) {
    Objects.requireNonNull(slice, "terrain finalizer slice");
    Objects.requireNonNull(chunk, "terrain finalizer chunk");
    if (slice.chunkX() != chunk.chunkX() || slice.chunkZ() != chunk.chunkZ()) {
      throw new IllegalArgumentException("terrain finalizer slice belongs to another chunk");
    }
    long visited = 0L;
    long changed = 0L;
    for (var operation : slice.operations()) {
      var bounds = operation.worldBounds();
      // maxY is inclusive but maximumYExclusive is not, so a chunk limit of 320 accepts maxY 319
      // and rejects 320.
      if (bounds.minY() < chunk.minimumY() || bounds.maxY() >= chunk.maximumYExclusive()) {
        throw new IllegalStateException("terrain finalizer operation escaped chunk height");
      }
      // The material is resolved once per operation rather than per block; a null result throws
      // instead of being written.
      M material = Objects.requireNonNull(
          chunk.resolveMaterial(operation.materialId()), "terrain finalizer resolved null material");
      // All three loop ranges are inclusive; X and Z use the slice's local offsets, and world X/Z
      // bounds are not checked here.
      for (int y = bounds.minY(); y <= bounds.maxY(); y++) {
        for (int localZ = operation.localMinZ(); localZ <= operation.localMaxZ(); localZ++) {
          for (int localX = operation.localMinX(); localX <= operation.localMaxX(); localX++) {
            visited = Math.addExact(visited, 1L);
            // Blocks already holding the material are skipped, so changed never exceeds visited,
            // which ApplyResult's constructor requires.
            if (!chunk.hasMaterial(localX, y, localZ, material)) {
              chunk.setMaterial(localX, y, localZ, material);
              changed = Math.addExact(changed, 1L);
            }
          }
        }
      }
    }
    return new ApplyResult(visited, changed);
  }

  public interface MutableChunk<M> {
    int chunkX();

    int chunkZ();

    int minimumY();

    int maximumYExclusive();

    M resolveMaterial(String stableId);

    boolean hasMaterial(int localX, int y, int localZ, M material);

    void setMaterial(int localX, int y, int localZ, M material);
  }

  public record ApplyResult(long visitedBlocks, long changedBlocks) {
    private static final ApplyResult EMPTY = new ApplyResult(0L, 0L);

    public ApplyResult {
      if (visitedBlocks < 0L || changedBlocks < 0L || changedBlocks > visitedBlocks) {
        throw new IllegalArgumentException("terrain finalizer counters are malformed");
      }
    }

    public static ApplyResult empty() {
      return EMPTY;
    }
  }
}
