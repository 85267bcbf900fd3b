/*
 * Computes SHA-256 digests of byte arrays or streamed files and renders them as lowercase hex, the
 * only form isSha256 accepts. matches checks the shape of the expected value before hashing, so an
 * uppercase, short or null value returns false because the comparison is exact. Each call gets a
 * fresh MessageDigest, so no digest state is shared between calls or threads.
 */
package de.quavero.settlements.common.crypto;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

/**
 * Plain SHA-256 digests written as 64 lowercase hex characters without a prefix.
 */
public final class Hashing {
    /**
     * HexFormat.of() uses lowercase digits and no delimiter, which gives the 64-character form
     * that isSha256 checks.
     */
    private static final HexFormat HEX = HexFormat.of();

    private Hashing() {
    }

    public static String sha256(byte[] data) {
        return HEX.formatHex(digest().digest(data));
    }

    /** Streams the file, so large bundles are not loaded into memory. */
    public static String sha256(Path file) throws IOException {
        MessageDigest digest = digest();
        try (InputStream input = new DigestInputStream(Files.newInputStream(file), digest)) {
            // Reading through the DigestInputStream feeds every byte into the digest, and the null
            // stream discards the bytes afterwards.
            input.transferTo(OutputStream.nullOutputStream());
        }
        return HEX.formatHex(digest.digest());
    }

    /** A null or malformed expected value never matches. */
    public static boolean matches(byte[] data, String expectedSha256) {
        return isSha256(expectedSha256) && sha256(data).equals(expectedSha256);
    }

    public static boolean isSha256(String value) {
        return value != null && value.matches("[0-9a-f]{64}");
    }

    private static MessageDigest digest() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException exception) {
            // Every Java platform must provide SHA-256, so this only turns the checked exception
            // into an unchecked one.
            throw new IllegalStateException("SHA-256 is unavailable", exception);
        }
    }
}
