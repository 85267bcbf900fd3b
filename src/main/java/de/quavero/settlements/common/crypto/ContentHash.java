/*
 * Produces a lowercase hex SHA-256 content hash over an asset definition and the bytes of every
 * structure part it declares. compute first checks that the parts have unique bundle paths and
 * indexes and that the supplied byte map has exactly those paths as keys. It then feeds the digest
 * a domain tag, the canonical definition bytes, the part count, and for each part in ascending
 * index order its index, path and bytes. Each byte string is prefixed with its 4-byte big-endian
 * length, and each part's bytes must match its declared sha256 before they are hashed.
 */
package de.quavero.settlements.common.crypto;

import de.quavero.settlements.common.codec.DtcJson;
import de.quavero.settlements.common.model.AssetDefinition;
import de.quavero.settlements.common.model.StructurePart;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Comparator;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Computes the canonical DTC content hash for an asset definition and its bytes.
 *
 * <p>The hash binds the canonical definition and every referenced structure
 * part. Framing uses fixed-width big-endian integers and exact byte strings, so
 * field values cannot collide by concatenation. The field order is intentional
 * and versioned by the domain string below.</p>
 */
public final class ContentHash {
    /**
     * The NUL separators keep the tag and format label distinct, and changing these bytes changes
     * every hash.
     */
    private static final byte[] DOMAIN = "DTC-CONTENT-HASH\0FORMAT-1\0".getBytes(StandardCharsets.UTF_8);
    private static final HexFormat HEX = HexFormat.of();

    private ContentHash() {
    }

    public static String compute(AssetDefinition definition, Map<String, byte[]> partsByBundlePath) {
        Objects.requireNonNull(definition, "definition");
        Objects.requireNonNull(partsByBundlePath, "partsByBundlePath");
        // Sorting by index makes the hash independent of the order of the declared parts and of
        // the map's iteration order.
        List<StructurePart> parts = definition.structureParts().stream()
                .sorted(Comparator.comparingInt(StructurePart::index))
                .toList();
        Set<String> declaredPaths = new HashSet<>();
        Set<Integer> declaredIndexes = new HashSet<>();
        for (StructurePart part : parts) {
            if (part == null || !declaredPaths.add(part.bundlePath()) || !declaredIndexes.add(part.index())) {
                throw new IllegalArgumentException("content hash requires unique, non-null structure parts");
            }
        }
        // Both missing bytes for a declared part and extra undeclared entries are rejected, so
        // every supplied payload is hashed.
        if (!declaredPaths.equals(partsByBundlePath.keySet())) {
            throw new IllegalArgumentException("content hash payload does not exactly match declared structure parts");
        }

        MessageDigest digest = digest();
        digest.update(DOMAIN);
        updateFramed(digest, canonicalDefinitionBytes(definition));
        // Hashing the count up front means a different number of parts cannot produce the same
        // stream.
        updateInt(digest, parts.size());
        for (StructurePart part : parts) {
            // Catches a declared path whose key exists but maps to null.
            byte[] structureBytes = Objects.requireNonNull(
                    partsByBundlePath.get(part.bundlePath()),
                    "structure bytes for " + part.bundlePath());
            if (!Hashing.matches(structureBytes, part.sha256())) {
                throw new IllegalArgumentException("structure hash mismatch: " + part.bundlePath());
            }
            updateInt(digest, part.index());
            updateFramed(digest, part.bundlePath().getBytes(StandardCharsets.UTF_8));
            updateFramed(digest, structureBytes);
        }
        // Formats the 32-byte digest as 64 lowercase hex characters.
        return HEX.formatHex(digest.digest());
    }

    public static byte[] canonicalDefinitionBytes(AssetDefinition definition) {
        Objects.requireNonNull(definition, "definition");
        return DtcJson.encodeAssetDefinitionForContentHash(definition);
    }

    private static void updateFramed(MessageDigest digest, byte[] value) {
        // A 3-byte value is preceded by 00 00 00 03, so where one field ends and the next begins
        // is fixed.
        updateInt(digest, value.length);
        digest.update(value);
    }

    private static void updateInt(MessageDigest digest, int value) {
        // Writes the most significant byte first; for example 258 becomes 00 00 01 02. Negative
        // values keep their two's-complement bytes.
        digest.update((byte) (value >>> 24));
        digest.update((byte) (value >>> 16));
        digest.update((byte) (value >>> 8));
        digest.update((byte) value);
    }

    private static MessageDigest digest() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException exception) {
            // SHA-256 is a required algorithm on every Java platform, so this exception is wrapped
            // as an unchecked state error.
            throw new IllegalStateException("SHA-256 is unavailable", exception);
        }
    }
}
