/*
 * Tests the JSON codec. Every example definition decodes to its type and encodes back to identical
 * bytes, and its stored content hash equals one recomputed from the definition and its structure
 * part. Encoders sort object keys, and the decoder rejects a lowercase asset type, a non-object,
 * and an object with schema_version 5 and an empty catalog_policy.
 */
package de.quavero.settlements.common.codec;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.google.gson.JsonParseException;
import de.quavero.settlements.common.bundle.DtcAssetBundle;
import de.quavero.settlements.common.crypto.ContentHash;
import de.quavero.settlements.common.example.ExampleBundleFactory;
import de.quavero.settlements.common.model.AssetDefinition;
import de.quavero.settlements.common.model.AssetType;
import de.quavero.settlements.common.model.Geometry;
import de.quavero.settlements.common.validation.ValidationReport;
import java.util.Map;
import org.junit.jupiter.api.Test;

class DtcJsonTest {
    @Test
    void definitionsRoundTripByteStableAndKeepTheirContentHash() {
        for (AssetType type : AssetType.values()) {
            DtcAssetBundle bundle = ExampleBundleFactory.create(type);
            byte[] bytes = bundle.requireEntry("runtime/definition.json");
            AssetDefinition definition = DtcJson.decodeAssetDefinition(bytes);
            assertEquals(type, definition.assetType());
            // Byte equality shows that re-encoding a decoded definition reproduces the stored
            // bytes exactly.
            assertArrayEquals(bytes, DtcJson.encodeAssetDefinitionBytes(definition));
            assertEquals(definition, DtcJson.fromJson(bytes, AssetDefinition.class));
            byte[] part = bundle.requireEntry("runtime/structures/part_0.nbt");
            // ContentHash takes a map from part path to bytes, and the result must equal the hash
            // the definition already carries.
            assertEquals(definition.contentHash(), ContentHash.compute(definition, Map.of("runtime/structures/part_0.nbt", part)));
        }
    }

    @Test
    void contentHashBindsStructureBytesAndDeclaredParts() {
        DtcAssetBundle bundle = ExampleBundleFactory.create(AssetType.ROAD);
        AssetDefinition definition = DtcJson.decodeAssetDefinition(bundle.requireEntry("runtime/definition.json"));
        // Changed part bytes make compute throw rather than return a different hash.
        assertThrows(IllegalArgumentException.class, () -> ContentHash.compute(definition,
                Map.of("runtime/structures/part_0.nbt", new byte[] {0})));
        // A declared part missing from the map also throws.
        assertThrows(IllegalArgumentException.class, () -> ContentHash.compute(definition, Map.of()));
    }

    @Test
    void encodersSortKeysAndDecoderChecksAssetType() {
        // Keys come out in alphabetical order, and the output ends with LF.
        assertEquals("{\"x\":1,\"y\":2,\"z\":3}\n", DtcJson.toJson(new Geometry.BlockPosition(1, 2, 3)));
        ValidationReport report = DtcJson.fromJson(
                "{\"status\":\"INVALID\",\"asset_id\":\"a\",\"issues\":[],\"report_schema_version\":1}",
                ValidationReport.class);
        // The input lists keys out of order and says INVALID, but the expected output has sorted
        // keys, status VALID with no issues, and asset_type written as null.
        assertEquals("{\"asset_id\":\"a\",\"asset_type\":null,\"issues\":[],\"report_schema_version\":1,"
                + "\"status\":\"VALID\"}\n", DtcJson.toJson(report));
        // The type must be the uppercase constant name, so "building" fails.
        assertThrows(JsonParseException.class, () -> DtcJson.decodeAssetDefinition("{\"asset_type\":\"building\"}"));
        assertThrows(JsonParseException.class, () -> DtcJson.decodeAssetDefinition("[]"));
        assertThrows(JsonParseException.class, () -> DtcJson.decodeAssetDefinition(
                "{\"asset_type\":\"BUILDING\",\"schema_version\":5,\"catalog_policy\":{}}"));
    }
}
