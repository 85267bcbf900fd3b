/*
 * Caches fine terrain slice compiler results per chunk in parallel arrays, using open addressing
 * with linear probing over a power-of-two table. An entry matches only when the packed chunk key,
 * the program's macro root and both effective limits are equal. resolve finds a slot and
 * revalidates a hit through the compiler's cache token and binding check. A hit that fails that
 * check is tombstoned and the slot is searched again; on a miss it compiles and stores only
 * SliceReady or Empty results. evict and clear drop entries by resetting state codes and
 * references.
 */
package de.quavero.settlements.common.worldgen.v9;

import java.util.Arrays;
import java.util.Objects;

/** Bounded open-addressing cache for fine terrain slice compiler results. */
public final class V9FineTerrainSliceCache {
    private static final int HARD_MAX_CAPACITY = 65_536;

    private final long[] chunkKeys;
    private final String[] macroRoots;
    private final V9FineTerrainSliceCompiler.CompilationResult[] cachedResults;
    private final long[] resultTokens;
    private final long[] effectiveByteLimits;
    private final long[] effectiveWorkLimits;
    /**
     * Slot state per index: 0 never used, 1 live entry, 2 tombstone left by invalidation or
     * eviction.
     */
    private final byte[] states;
    private final int mask;

    public V9FineTerrainSliceCache(final int capacity) {
        if (capacity < 1 || capacity > HARD_MAX_CAPACITY) {
            throw new IllegalArgumentException("fine cache capacity is outside fixed bounds");
        }
        // Rounds capacity up to a power of two so mask can replace modulo; for example capacity
        // 100 gives size 128 and mask 127. The fixed bound of 65,536 keeps the doubling far from
        // overflow.
        int size = 1;
        while (size < capacity) {
            size = Math.multiplyExact(size, 2);
        }
        this.chunkKeys = new long[size];
        this.macroRoots = new String[size];
        this.cachedResults = new V9FineTerrainSliceCompiler.CompilationResult[size];
        this.resultTokens = new long[size];
        this.effectiveByteLimits = new long[size];
        this.effectiveWorkLimits = new long[size];
        this.states = new byte[size];
        this.mask = size - 1;
    }

    public V9FineTerrainSliceCompiler.CompilationResult resolve(
            final V9TerrainMacroProgram program, final int chunkX, final int chunkZ,
            final V9FineTerrainSliceCompiler.Limits limits) {
        Objects.requireNonNull(program, "fine cache macro program");
        Objects.requireNonNull(limits, "fine cache limits");
        final long key = pack(chunkX, chunkZ);
        final String root = program.macroRoot();
        final long byteLimit = V9FineTerrainSliceCompiler.effectiveByteLimit(limits);
        final long workLimit = V9FineTerrainSliceCompiler.effectiveWorkLimit(limits);
        // The returned slot is either the matching live entry or the slot where a new result
        // should be written.
        int index = findSlot(key, root, byteLimit, workLimit);
        if (states[index] == 1) {
            final V9FineTerrainSliceCompiler.CompilationResult cached = cachedResults[index];
            final long expectedToken = V9FineTerrainSliceCompiler.cacheToken(
                    cached, root, key, byteLimit, workLimit);
            if (resultTokens[index] == expectedToken
                    && V9FineTerrainSliceCompiler.cacheBindingValid(
                    cached, root, chunkX, chunkZ)) {
                return cached;
            }
            // Marks the slot as a tombstone instead of empty, so probe chains that pass through it
            // still reach entries stored further along.
            states[index] = 2;
            macroRoots[index] = null;
            cachedResults[index] = null;
            resultTokens[index] = 0L;
            effectiveByteLimits[index] = 0L;
            effectiveWorkLimits[index] = 0L;
            // Searches again now that the stale entry is gone, which yields the first tombstone or
            // empty slot on the chain, possibly this same slot.
            index = findSlot(key, root, byteLimit, workLimit);
        }
        final V9FineTerrainSliceCompiler.CompilationResult compiled =
                V9FineTerrainSliceCompiler.compile(program, chunkX, chunkZ, limits);
        // Only SliceReady and Empty results are stored; any other result is returned without
        // caching, so the next call compiles again.
        if (compiled instanceof final V9FineTerrainSliceCompiler.SliceReady ready) {
            chunkKeys[index] = key;
            macroRoots[index] = root;
            cachedResults[index] = ready;
            resultTokens[index] = V9FineTerrainSliceCompiler.cacheToken(
                    ready, root, key, byteLimit, workLimit);
            effectiveByteLimits[index] = byteLimit;
            effectiveWorkLimits[index] = workLimit;
            states[index] = 1;
        } else if (compiled instanceof final V9FineTerrainSliceCompiler.Empty empty) {
            chunkKeys[index] = key;
            macroRoots[index] = root;
            cachedResults[index] = empty;
            resultTokens[index] = V9FineTerrainSliceCompiler.cacheToken(
                    empty, root, key, byteLimit, workLimit);
            effectiveByteLimits[index] = byteLimit;
            effectiveWorkLimits[index] = workLimit;
            states[index] = 1;
        }
        return compiled;
    }

    public void evict(final int chunkX, final int chunkZ) {
        final long key = pack(chunkX, chunkZ);
        // Scans every slot because the probe start also depends on macro root and limits, so one
        // chunk may have several live entries.
        for (int index = 0; index < states.length; index++) {
            if (states[index] == 1 && chunkKeys[index] == key) {
                states[index] = 2;
                macroRoots[index] = null;
                cachedResults[index] = null;
                resultTokens[index] = 0L;
                effectiveByteLimits[index] = 0L;
                effectiveWorkLimits[index] = 0L;
            }
        }
    }

    public void clear() {
        // chunkKeys is not reset, since state 0 makes every slot ignored until it is written
        // again.
        Arrays.fill(states, (byte) 0);
        Arrays.fill(macroRoots, null);
        Arrays.fill(cachedResults, null);
        Arrays.fill(resultTokens, 0L);
        Arrays.fill(effectiveByteLimits, 0L);
        Arrays.fill(effectiveWorkLimits, 0L);
    }

    private int findSlot(final long key, final String root, final long byteLimit,
            final long workLimit) {
        // Mixes all four match fields into the probe start so that entries for the same chunk
        // under different roots or limits spread across buckets.
        final int start = bucket(key ^ root.hashCode()
                ^ Long.rotateLeft(byteLimit, 7) ^ Long.rotateLeft(workLimit, 23));
        int firstTombstone = -1;
        for (int probe = 0; probe < states.length; probe++) {
            final int index = (start + probe) & mask;
            if (states[index] == 0) {
                // Reaching an empty slot shows that no match lies further along the chain, so an
                // earlier tombstone can be reused safely.
                return firstTombstone >= 0 ? firstTombstone : index;
            }
            if (states[index] == 2) {
                if (firstTombstone < 0) {
                    firstTombstone = index;
                }
            } else if (chunkKeys[index] == key
                    && macroRoots[index].equals(root)
                    && effectiveByteLimits[index] == byteLimit
                    && effectiveWorkLimits[index] == workLimit) {
                return index;
            }
        }
        // Reached only when every slot is live or tombstoned and none matched; with no tombstone,
        // the live start slot is handed back to resolve.
        return firstTombstone >= 0 ? firstTombstone : start;
    }

    private int bucket(final long value) {
        long mixed = value;
        mixed ^= mixed >>> 33;
        mixed *= 0xff51afd7ed558ccdL;
        mixed ^= mixed >>> 33;
        return (int) mixed & mask;
    }

    private static long pack(final int chunkX, final int chunkZ) {
        // Masks chunkZ to 32 bits so a negative value does not sign-extend over chunkX; for
        // example chunkX 1 and chunkZ -1 pack to 0x00000001_FFFFFFFF.
        return ((long) chunkX << 32) ^ (chunkZ & 0xffff_ffffL);
    }
}
