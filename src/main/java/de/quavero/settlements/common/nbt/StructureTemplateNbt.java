/*
 * Validates a gzipped NBT structure template and reduces it to a Summary. inspect inflates the
 * bytes under a size cap. Parser then turns the tag tree into plain Java values: Map for
 * compounds, List for lists, and boxed numbers, strings and primitive arrays for the rest.
 * summarize checks the size, palette, blocks and entities fields against each other before
 * building the Summary. inspectCitiesPart follows the same path but also accepts block-entity
 * coordinates shifted by a given origin, and rejections are reported as IOException.
 */
package de.quavero.settlements.common.nbt;

import de.quavero.settlements.common.model.Geometry;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.zip.GZIPInputStream;

public final class StructureTemplateNbt {

    /**
     * Cap on the inflated size, 128 MiB (134,217,728 bytes); gunzip fails as soon as its running
     * total passes it.
     */
    private static final int MAX_UNCOMPRESSED_BYTES = 128 * 1024 * 1024;
    /**
     * Upper bound for any list or array length read from the stream; length() rejects anything
     * above it, and any negative value.
     */
    private static final int MAX_COLLECTION_LENGTH = 4_000_000;

    /**
     * Deepest nesting readPayload accepts. The root compound's fields are read at depth 1, and
     * each nested list or compound adds one.
     */
    private static final int MAX_DEPTH = 64;

    /**
     * summarize collects palette names from this set into Summary.forbiddenRuntimeBlocks; they are
     * reported, not rejected.
     */
    private static final Set<String> FORBIDDEN_RUNTIME_BLOCKS = Set.of(
            "minecraft:command_block",
            "minecraft:chain_command_block",
            "minecraft:repeating_command_block",
            "minecraft:structure_block",
            "minecraft:jigsaw"
    );
    /**
     * summarize throws outright when one of these ids appears in a block's nbt.
     */
    private static final Set<String> FORBIDDEN_RUNTIME_BLOCK_ENTITIES = Set.of(
            "minecraft:command_block",
            "minecraft:structure_block",
            "minecraft:jigsaw"
    );

    private StructureTemplateNbt() {
    }

    /**
     * Result of a successful inspection. palette keeps the file's order, so block state indexes
     * still point into it. blockCount is the number of entries in blocks. forbiddenRuntimeBlocks
     * is sorted and has no duplicates.
     */
    public record Summary(
            int dataVersion,
            Geometry.Dimensions dimensions,
            List<String> palette,
            int blockCount,
            int blockEntityCount,
            List<String> forbiddenRuntimeBlocks
    ) {
    }

    /**
     * Checks a standalone template, where block-entity coordinates must equal the block's own
     * position.
     */
    public static Summary inspect(byte[] gzippedBytes) throws IOException {
        return inspect(gzippedBytes, null);
    }

    /**
     * Inflates the bytes, parses the single root tag and requires that it consumes the whole
     * buffer, then hands the root compound to summarize; a null partOffset selects the standalone
     * rules.
     */
    private static Summary inspect(byte[] gzippedBytes, PartOffset partOffset) throws IOException {
        if (gzippedBytes == null || gzippedBytes.length == 0) {
            throw new IOException("structure NBT is empty");
        }
        byte[] uncompressed = gunzip(gzippedBytes);
        try (DataInputStream input = new DataInputStream(new ByteArrayInputStream(uncompressed))) {
            int rootType = input.readUnsignedByte();
            // 10 = TAG_Compound
            if (rootType != 10) {
                throw new IOException("structure NBT root must be a compound");
            }
            // The root tag's name is read and discarded; only its payload is used.
            input.readUTF();
            Object root = new Parser(input).readPayload(rootType, 0);
            // available() on a byte-array stream counts the unread bytes, so anything left after
            // the root tag is rejected.
            if (input.available() != 0) {
                throw new IOException("structure NBT contains trailing data");
            }
            return summarize(compound(root, "root"), partOffset);
        } catch (EOFException exception) {
            throw new IOException("truncated structure NBT", exception);
        }
    }

    /**
     * Variant for a part placed at an origin. Block entities may carry either local coordinates or
     * coordinates shifted by (originX, originY, originZ). A part with no blocks may also have an
     * empty palette.
     */
    public static Summary inspectCitiesPart(
            byte[] gzippedBytes,
            int originX,
            int originY,
            int originZ
    ) throws IOException {
        return inspect(gzippedBytes, new PartOffset(originX, originY, originZ));
    }

    private static Summary summarize(
            Map<String, Object> root,
            PartOffset partOffset
    ) throws IOException {
        // Only an int tag is accepted here, and a zero or negative DataVersion is refused.
        int dataVersion = integer(root.get("DataVersion"), "DataVersion");
        if (dataVersion <= 0) {
            throw new IOException("DataVersion must be positive");
        }
        // size must be a list tag holding exactly three int tags; an int array tag fails in
        // list().
        List<?> sizeTag = list(root.get("size"), "size");
        if (sizeTag.size() != 3) {
            throw new IOException("size must contain exactly three integers");
        }
        Geometry.Dimensions dimensions;
        // Any IllegalArgumentException from the Dimensions constructor is turned into an
        // IOException, so callers see a single failure type.
        try {
            dimensions = new Geometry.Dimensions(
                    integer(sizeTag.get(0), "size[0]"),
                    integer(sizeTag.get(1), "size[1]"),
                    integer(sizeTag.get(2), "size[2]")
            );
        } catch (IllegalArgumentException exception) {
            throw new IOException("structure size must be positive", exception);
        }

        List<?> paletteTag = list(root.get("palette"), "palette");
        // An empty palette is allowed only for a part whose blocks list is also empty. A
        // standalone template with palette [] fails, while inspectCitiesPart with palette [] and
        // blocks [] passes; blocks must be a list either way.
        if (paletteTag.isEmpty() && (
                partOffset == null || !list(root.get("blocks"), "blocks").isEmpty()
        )) {
            throw new IOException("palette must not be empty");
        }
        List<String> palette = new ArrayList<>(paletteTag.size());
        Set<String> forbidden = new HashSet<>();
        for (int index = 0; index < paletteTag.size(); index++) {
            Map<String, Object> state = compound(paletteTag.get(index), "palette[" + index + "]");
            // Each entry must be a compound whose Name is a namespaced id; the pattern accepts
            // minecraft:oak_planks but rejects Minecraft:Stone and names without a colon.
            if (!(state.get("Name") instanceof String name)
                    || !name.matches("[a-z0-9_.-]+:[a-z0-9/._-]+")) {
                throw new IOException("palette state has invalid Name at index " + index);
            }
            palette.add(name);
            // Names from the fixed set or from the dtc_settlement_studio namespace are recorded,
            // and the HashSet drops repeats.
            if (FORBIDDEN_RUNTIME_BLOCKS.contains(name)
                    || name.startsWith("dtc_settlement_studio:")) {
                forbidden.add(name);
            }
            // Properties is optional, but when present it must be a compound; its contents are not
            // inspected.
            Object properties = state.get("Properties");
            if (properties != null && !(properties instanceof Map<?, ?>)) {
                throw new IOException("palette Properties must be a compound at index " + index);
            }
        }

        // Each block is a compound with pos (three ints inside the size box), state (a palette
        // index) and an optional nbt.
        List<?> blocks = list(root.get("blocks"), "blocks");
        Set<String> positions = new HashSet<>();
        int blockEntityCount = 0;
        for (int index = 0; index < blocks.size(); index++) {
            Map<String, Object> block = compound(blocks.get(index), "blocks[" + index + "]");
            List<?> position = list(block.get("pos"), "blocks[" + index + "].pos");
            if (position.size() != 3) {
                throw new IOException("block position must have three integers at index " + index);
            }
            int x = integer(position.get(0), "block x");
            int y = integer(position.get(1), "block y");
            int z = integer(position.get(2), "block z");
            // Coordinates are zero-based, so a structure 16 wide accepts x from 0 to 15.
            if (x < 0 || y < 0 || z < 0
                    || x >= dimensions.width()
                    || y >= dimensions.height()
                    || z >= dimensions.depth()) {
                throw new IOException(
                        "block position is outside structure size at index " + index
                );
            }
            // Positions are keyed as the string x,y,z, so a second entry for the same cell fails.
            if (!positions.add(x + "," + y + "," + z)) {
                throw new IOException("duplicate block position at index " + index);
            }
            int state = integer(block.get("state"), "blocks[" + index + "].state");
            // With three palette entries, only state values 0, 1 and 2 pass.
            if (state < 0 || state >= palette.size()) {
                throw new IOException("block palette index is out of range at index " + index);
            }
            Object blockEntityTag = block.get("nbt");
            // A block entity needs a namespaced id, must not use one of the forbidden ids, and its
            // optional coordinates must agree with the block's.
            if (blockEntityTag != null) {
                Map<String, Object> blockEntity = compound(
                        blockEntityTag,
                        "blocks[" + index + "].nbt"
                );
                if (!(blockEntity.get("id") instanceof String blockEntityId)
                        || !blockEntityId.matches("[a-z0-9_.-]+:[a-z0-9/._-]+")) {
                    throw new IOException(
                            "block entity requires a canonical resource id at index " + index
                    );
                }
                if (FORBIDDEN_RUNTIME_BLOCK_ENTITIES.contains(blockEntityId)) {
                    throw new IOException(
                            "forbidden runtime block entity " + blockEntityId
                                    + " at index " + index
                    );
                }
                validateBlockEntityPosition(blockEntity, index, x, y, z, partOffset);
                blockEntityCount++;
            }
        }
        // The entities list must be present and empty.
        if (!list(root.get("entities"), "entities").isEmpty()) {
            throw new IOException("entities must be empty; runtime worldgen never places template entities");
        }
        // List.copyOf gives an unmodifiable palette, and the forbidden names are sorted so their
        // order is stable.
        return new Summary(
                dataVersion,
                dimensions,
                List.copyOf(palette),
                blocks.size(),
                blockEntityCount,
                forbidden.stream().sorted().toList()
        );
    }

    /**
     * Block-entity coordinates are optional only as a set. With none present the check passes, and
     * with some but not all present it fails. When all three are present they must equal the block
     * position or, for a part, the block position plus the origin.
     */
    private static void validateBlockEntityPosition(
            Map<String, Object> blockEntity,
            int blockIndex,
            int x,
            int y,
            int z,
            PartOffset partOffset
    ) throws IOException {
        boolean hasX = blockEntity.containsKey("x");
        boolean hasY = blockEntity.containsKey("y");
        boolean hasZ = blockEntity.containsKey("z");
        if (!hasX && !hasY && !hasZ) {
            return;
        }
        if (!hasX || !hasY || !hasZ) {
            throw new IOException(
                    "block entity coordinates must contain x, y and z together at index "
                            + blockIndex
            );
        }

        int entityX = integer(blockEntity.get("x"), "blocks[" + blockIndex + "].nbt.x");
        int entityY = integer(blockEntity.get("y"), "blocks[" + blockIndex + "].nbt.y");
        int entityZ = integer(blockEntity.get("z"), "blocks[" + blockIndex + "].nbt.z");
        if (entityX == x && entityY == y && entityZ == z) {
            return;
        }
        // The sums are done in long, so an origin near Integer.MAX_VALUE cannot wrap. For block
        // (2, 0, 3) with origin (100, 64, -20), entity coordinates (102, 64, -17) are accepted.
        if (partOffset != null
                && entityX == (long) x + partOffset.x()
                && entityY == (long) y + partOffset.y()
                && entityZ == (long) z + partOffset.z()) {
            return;
        }
        throw new IOException(
                "block entity coordinates do not match block position at index "
                        + blockIndex
        );
    }

    /**
     * Origin of a part; null stands for a standalone template.
     */
    private record PartOffset(int x, int y, int z) {
    }

    /**
     * Inflates into memory in 16 KiB chunks, counting bytes so the limit trips before the output
     * grows past it.
     */
    private static byte[] gunzip(byte[] gzippedBytes) throws IOException {
        // Initial capacity is the compressed length, at most 1 MiB; the stream grows as needed.
        ByteArrayOutputStream output = new ByteArrayOutputStream(
                Math.min(gzippedBytes.length, 1024 * 1024)
        );
        try (GZIPInputStream gzip = new GZIPInputStream(
                new ByteArrayInputStream(gzippedBytes)
        )) {
            byte[] buffer = new byte[16 * 1024];
            int total = 0;
            int read;
            while ((read = gzip.read(buffer)) >= 0) {
                if (read == 0) {
                    continue;
                }
                // addExact turns an int overflow of the running total into an ArithmeticException,
                // which is mapped to IOException below.
                total = Math.addExact(total, read);
                if (total > MAX_UNCOMPRESSED_BYTES) {
                    throw new IOException("structure NBT exceeds uncompressed size limit");
                }
                output.write(buffer, 0, read);
            }
        } catch (ArithmeticException exception) {
            throw new IOException("structure NBT size overflow", exception);
        }
        return output.toByteArray();
    }

    /**
     * Accepts only Integer, that is an int tag; byte, short or long tags holding the same number
     * are rejected.
     */
    private static int integer(Object value, String path) throws IOException {
        if (value instanceof Integer integer) {
            return integer;
        }
        throw new IOException(path + " must be an int tag");
    }

    /**
     * Accepts only a list tag; byte, int and long arrays parse to Java arrays and fail here.
     */
    private static List<?> list(Object value, String path) throws IOException {
        if (value instanceof List<?> list) {
            return list;
        }
        throw new IOException(path + " must be a list tag");
    }

    /**
     * The cast is unchecked, but readCompound only ever builds maps with String keys.
     */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> compound(Object value, String path) throws IOException {
        if (value instanceof Map<?, ?> map) {
            return (Map<String, Object>) map;
        }
        throw new IOException(path + " must be a compound tag");
    }

    /**
     * Recursive reader over the inflated stream; it holds no state but the stream, so tags are
     * consumed strictly in file order.
     */
    private static final class Parser {
        private final DataInputStream input;

        private Parser(DataInputStream input) {
            this.input = input;
        }

        // Tag ids follow the NBT format: 1 byte ... 12 long array.
        private Object readPayload(int type, int depth) throws IOException {
            // The depth check sits here so that every list and compound level passes through it
            // before anything is read.
            if (depth > MAX_DEPTH) {
                throw new IOException("NBT nesting exceeds limit");
            }
            return switch (type) {
                // Numeric tags come back boxed (Byte, Short, Integer and so on), which is what
                // integer() tests against.
                case 1 -> input.readByte();
                case 2 -> input.readShort();
                case 3 -> input.readInt();
                case 4 -> input.readLong();
                case 5 -> input.readFloat();
                case 6 -> input.readDouble();
                case 7 -> readByteArray();
                // NBT strings are length-prefixed modified UTF-8, the format readUTF reads.
                case 8 -> input.readUTF();
                case 9 -> readList(depth + 1);
                case 10 -> readCompound(depth + 1);
                case 11 -> readIntArray();
                case 12 -> readLongArray();
                default -> throw new IOException("unsupported NBT tag type: " + type);
            };
        }

        /**
         * Reads named tags until TAG_End. The TreeMap keeps keys sorted, and putIfAbsent turns a
         * repeated key into an error instead of an overwrite.
         */
        private Map<String, Object> readCompound(int depth) throws IOException {
            Map<String, Object> map = new TreeMap<>();
            while (true) {
                int type = input.readUnsignedByte();
                // 0 = TAG_End
                if (type == 0) {
                    return map;
                }
                String name = input.readUTF();
                Object value = readPayload(type, depth);
                if (map.putIfAbsent(name, value) != null) {
                    throw new IOException("duplicate NBT compound key: " + name);
                }
            }
        }

        /**
         * The list header is the element type followed by a signed int length checked by length();
         * an empty list may declare TAG_End as its type.
         */
        private List<Object> readList(int depth) throws IOException {
            int elementType = input.readUnsignedByte();
            int length = length(input.readInt());
            if (elementType == 0 && length != 0) {
                throw new IOException("non-empty NBT list cannot use TAG_End");
            }
            // No preallocation: the list grows only with elements actually read, so a forged count
            // cannot reserve memory at every nesting level.
            List<Object> values = new ArrayList<>();
            for (int index = 0; index < length; index++) {
                values.add(readPayload(elementType, depth));
            }
            return values;
        }

        /**
         * Byte, int and long arrays are allocated at their declared length before their data is
         * read, so a single long array can reserve up to 32,000,000 bytes; a shorter stream then
         * fails with EOFException.
         */
        private byte[] readByteArray() throws IOException {
            byte[] values = new byte[length(input.readInt())];
            input.readFully(values);
            return values;
        }

        private int[] readIntArray() throws IOException {
            int[] values = new int[length(input.readInt())];
            for (int index = 0; index < values.length; index++) {
                values[index] = input.readInt();
            }
            return values;
        }

        private long[] readLongArray() throws IOException {
            long[] values = new long[length(input.readInt())];
            for (int index = 0; index < values.length; index++) {
                values[index] = input.readLong();
            }
            return values;
        }

        /**
         * Rejects negative values, which readInt returns when the high bit is set, and anything
         * above MAX_COLLECTION_LENGTH.
         */
        private static int length(int value) throws IOException {
            if (value < 0 || value > MAX_COLLECTION_LENGTH) {
                throw new IOException("NBT collection length exceeds limit: " + value);
            }
            return value;
        }
    }
}
