/*
 * Tests StructureTemplateNbt, which reads gzip-compressed structure NBT and returns a Summary of
 * dimensions, palette, block count and forbidden runtime blocks. Malformed input must fail with an
 * IOException carrying a specific message. The helpers unpack and repack the example bytes to
 * truncate them or pad them. template() builds a minimal NBT file by hand.
 */
package de.quavero.settlements.common.nbt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.quavero.settlements.common.bundle.DtcAssetBundle;
import de.quavero.settlements.common.example.ExampleBundleFactory;
import de.quavero.settlements.common.model.AssetType;
import de.quavero.settlements.common.model.Geometry;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import org.junit.jupiter.api.Test;

class StructureTemplateNbtTest {
    private static final DtcAssetBundle HOUSE = ExampleBundleFactory.create(AssetType.BUILDING);

    @Test
    void inspectsTheExampleStructures() throws IOException {
        // The runtime part is 5 by 5 by 5 with 33 blocks. Its two palette entries are reported in
        // the order shown, and none of its blocks is forbidden.
        StructureTemplateNbt.Summary runtime = StructureTemplateNbt.inspect(HOUSE.requireEntry("runtime/structures/part_0.nbt"));
        assertEquals(new Geometry.Dimensions(5, 5, 5), runtime.dimensions());
        assertEquals(List.of("minecraft:stone_bricks", "minecraft:oak_planks"), runtime.palette());
        assertEquals(33, runtime.blockCount());
        assertEquals(List.of(), runtime.forbiddenRuntimeBlocks());

        // The source project structure is read with inspectCitiesPart and the three integers 100,
        // 64 and -20. Seven of its blocks are flagged as forbidden at runtime, and building_origin
        // is listed first.
        StructureTemplateNbt.Summary source = StructureTemplateNbt.inspectCitiesPart(
                HOUSE.requireEntry("source/project_structure.nbt"), 100, 64, -20);
        assertEquals(7, source.forbiddenRuntimeBlocks().size());
        assertEquals("dtc_settlement_studio:building_origin", source.forbiddenRuntimeBlocks().get(0));
    }

    @Test
    void rejectsMalformedFiles() throws IOException {
        byte[] valid = HOUSE.requireEntry("runtime/structures/part_0.nbt");
        // An empty input is rejected before any gzip decoding.
        assertEquals("structure NBT is empty", message(new byte[0]));
        // Bytes that are not gzip still fail with an IOException; the message is not checked.
        assertThrows(IOException.class, () -> StructureTemplateNbt.inspect("not gzip".getBytes()));
        // Only the first 40 uncompressed bytes are recompressed, so the reader runs out of data
        // partway through the tree.
        assertEquals("truncated structure NBT", message(gzip(Arrays.copyOf(gunzip(valid), 40))));
        // Arrays.copyOf pads with a single zero byte after a complete tree, and the reader treats
        // that byte as trailing data.
        byte[] trailing = Arrays.copyOf(gunzip(valid), gunzip(valid).length + 1);
        assertEquals("structure NBT contains trailing data", message(gzip(trailing)));
        // A width of 0 in the size list must be rejected.
        assertEquals("structure size must be positive", message(template(0)));
    }

    /**
     * Runs inspect, requires an IOException and returns its message for an exact comparison.
     */
    private static String message(byte[] bytes) {
        return assertThrows(IOException.class, () -> StructureTemplateNbt.inspect(bytes)).getMessage();
    }

    private static byte[] gunzip(byte[] bytes) throws IOException {
        try (var input = new GZIPInputStream(new ByteArrayInputStream(bytes))) {
            return input.readAllBytes();
        }
    }

    private static byte[] gzip(byte[] bytes) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (GZIPOutputStream zip = new GZIPOutputStream(out)) {
            zip.write(bytes);
        }
        return out.toByteArray();
    }

    /** A root compound with DataVersion 1 and size [width, 1, 1], nothing else. */
    private static byte[] template(int width) throws IOException {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(raw);
        // 10 is the NBT compound tag, and the empty name makes this the unnamed root. writeUTF
        // writes a two-byte length before the text, which matches how NBT stores strings.
        out.writeByte(10);
        out.writeUTF("");
        // 3 is the NBT int tag.
        out.writeByte(3);
        out.writeUTF("DataVersion");
        out.writeInt(1);
        // 9 is the NBT list tag. The list header that follows gives an element type of int (3) and
        // a count of 3.
        out.writeByte(9);
        out.writeUTF("size");
        out.writeByte(3);
        out.writeInt(3);
        out.writeInt(width);
        out.writeInt(1);
        out.writeInt(1);
        // The end tag (0) closes the root compound. Without it the reader would report truncated
        // data instead of reaching the size check.
        out.writeByte(0);
        return gzip(raw.toByteArray());
    }
}
