/*
 * Builds a minimal structure template as gzipped NBT. It is a root compound holding DataVersion, a
 * three-int size list, a palette of Name compounds, a blocks list of pos and state compounds, and
 * an empty entities list. The palette is collected before any bytes are written, so each block's
 * state can be written as its palette index. DataOutputStream supplies the big-endian ints and the
 * length-prefixed UTF strings that NBT uses for tag names and string payloads.
 */
package de.quavero.settlements.common.example;

import de.quavero.settlements.common.model.Geometry;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

/**
 * Writes the gzipped structure-template NBT that nbt/StructureTemplateNbt reads back. The same
 * input gives the same bytes on every run.
 */
final class TechnicalNbt {
        /**
         * These are tag type bytes. Each one is written before a named tag or as a list's element
         * type, and TAG_END also closes every compound.
         */
        private static final int TAG_END = 0;
        private static final int TAG_INT = 3;
        private static final int TAG_STRING = 8;
        private static final int TAG_LIST = 9;
        private static final int TAG_COMPOUND = 10;
        /** Any fixed positive value; the reader only requires DataVersion > 0. */
        private static final int DATA_VERSION = 3465;

        private TechnicalNbt() {
        }

        /** The palette keeps first-seen order, and blocks keep the map's iteration order. */
        static byte[] structureTemplate(Geometry.Dimensions dimensions, Map<Geometry.BlockPosition, String> blocks) {
                // Holds distinct block names in first-seen order, and a name's index here is the
                // state number its blocks get. For example, values stone, dirt, stone give the
                // palette [stone, dirt] and states 0, 1, 0.
                List<String> palette = new ArrayList<>();
                blocks.values().forEach(name -> {
                        if (!palette.contains(name)) {
                                palette.add(name);
                        }
                });
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                // Closing the stream writes the gzip trailer, so the byte array is read only after
                // the try block ends.
                try (DataOutputStream output = new DataOutputStream(new GZIPOutputStream(bytes))) {
                        // The root compound carries an empty name.
                        output.writeByte(TAG_COMPOUND);
                        output.writeUTF("");
                        output.writeByte(TAG_INT);
                        output.writeUTF("DataVersion");
                        output.writeInt(DATA_VERSION);
                        output.writeByte(TAG_LIST);
                        output.writeUTF("size");
                        intList(output, dimensions.width(), dimensions.height(), dimensions.depth());
                        listHeader(output, "palette", TAG_COMPOUND, palette.size());
                        for (String name : palette) {
                                output.writeByte(TAG_STRING);
                                output.writeUTF("Name");
                                output.writeUTF(name);
                                output.writeByte(TAG_END);
                        }
                        listHeader(output, "blocks", TAG_COMPOUND, blocks.size());
                        for (Map.Entry<Geometry.BlockPosition, String> block : blocks.entrySet()) {
                                Geometry.BlockPosition position = block.getKey();
                                output.writeByte(TAG_LIST);
                                output.writeUTF("pos");
                                intList(output, position.x(), position.y(), position.z());
                                output.writeByte(TAG_INT);
                                output.writeUTF("state");
                                // indexOf always finds the name, because the palette was built
                                // from these same map values.
                                output.writeInt(palette.indexOf(block.getValue()));
                                output.writeByte(TAG_END);
                        }
                        // An empty list still declares an element type, so TAG_END with length 0
                        // is written.
                        listHeader(output, "entities", TAG_END, 0);
                        // Closes the root compound opened at the start.
                        output.writeByte(TAG_END);
                } catch (IOException exception) {
                        // All writes go to memory, and any IOException is rethrown unchecked so
                        // callers need no throws clause.
                        throw new UncheckedIOException(exception);
                }
                return bytes.toByteArray();
        }

        /**
         * Writes a named list tag: the list tag byte, the name, the element type and the element
         * count. The caller then writes exactly that many elements.
         */
        private static void listHeader(DataOutputStream output, String name, int elementType, int length)
                        throws IOException {
                output.writeByte(TAG_LIST);
                output.writeUTF(name);
                output.writeByte(elementType);
                output.writeInt(length);
        }

        /**
         * Writes the rest of an int list after its tag byte and name: the element type, the count,
         * then the values. For example, (2, 3, 4) gives the type byte 3 followed by the ints 3, 2,
         * 3, 4.
         */
        private static void intList(DataOutputStream output, int... values) throws IOException {
                output.writeByte(TAG_INT);
                output.writeInt(values.length);
                for (int value : values) {
                        output.writeInt(value);
                }
        }
}
