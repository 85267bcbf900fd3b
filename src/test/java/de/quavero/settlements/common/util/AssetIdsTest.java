/*
 * Tests AssetIds: ids without a namespace get b7_settlements, namespaced ids split at the colon,
 * and malformed ids are rejected.
 */
package de.quavero.settlements.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class AssetIdsTest {
    @Test
    void bareIdsTakeTheSettlementsNamespace() {
        assertEquals("b7_settlements:test_house", AssetIds.parse("test_house").canonical());
        // The namespace may contain a dot and the path a slash.
        assertEquals(new AssetIds.ParsedAssetId("mod.x", "town/house"), AssetIds.parse("mod.x:town/house"));
    }

    @Test
    void rejectsUnsafeOrNonCanonicalIds() {
        // Rejected here: null, empty, dot segments, empty segments, a trailing slash, uppercase,
        // an empty namespace or path, two colons, and a space.
        for (String id : new String[] {null, "", "town/../house", "./house", "town//house", "town/", "Test_House",
                "ns:", ":house", "a:b:c", "house name"}) {
            assertFalse(AssetIds.isValid(id), String.valueOf(id));
        }
        // parse throws on an id that isValid rejects.
        assertThrows(IllegalArgumentException.class, () -> AssetIds.parse(".."));
    }
}
