/*
 * Test helper that unzips a bundle into an ordered map of entry names to bytes and zips such a map
 * back with a chosen compression method and timestamp. This lets tests reorder, add, alter or
 * recompress entries. resummed regenerates the checksum entry through the production writer, so a
 * tampered bundle gets past the checksum check and reaches the later checks.
 */
package de.quavero.settlements.common.bundle;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/** Reads and writes raw bundle ZIPs so tests can tamper with them. */
public final class BundleZips {
	/**
	 * The timestamp tests give every entry when they want the reader to accept entry times, since
	 * the reader rejects other times.
	 */
	public static final LocalDateTime FIXED = LocalDateTime.of(1980, 1, 1, 0, 0);

	private BundleZips() {
	}

	public static Map<String, byte[]> unzip(Path file) throws IOException {
		// A LinkedHashMap keeps the order of the ZIP listing, so tests see the order the file
		// stores.
		Map<String, byte[]> entries = new LinkedHashMap<>();
		try (InputStream raw = Files.newInputStream(file); ZipInputStream zip = new ZipInputStream(raw)) {
			for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) entries.put(entry.getName(), zip.readAllBytes());
		}
		return entries;
	}

	/** Writes the entries in map order, each with the given method and local time. */
	public static Path zip(Path file, Map<String, byte[]> entries, int method, LocalDateTime time) throws IOException {
		try (OutputStream raw = Files.newOutputStream(file); ZipOutputStream zip = new ZipOutputStream(raw)) {
			for (Map.Entry<String, byte[]> item : entries.entrySet()) {
				ZipEntry entry = new ZipEntry(item.getKey());
				entry.setMethod(method);
				// ZipOutputStream needs the size and CRC of a STORED entry before putNextEntry,
				// whereas DEFLATED entries compute their own.
				if (method == ZipEntry.STORED) {
					CRC32 crc = new CRC32();
					crc.update(item.getValue());
					entry.setSize(item.getValue().length);
					entry.setCrc(crc.getValue());
				}
				entry.setTimeLocal(time);
				zip.putNextEntry(entry);
				zip.write(item.getValue());
				zip.closeEntry();
			}
		}
		return file;
	}

	/** Rewrites the checksum file over the other entries, as the writer would. */
	public static Map<String, byte[]> resummed(Map<String, byte[]> entries) {
		// The copy is sorted by name and passed whole to the writer's checksum function. The
		// result replaces the checksum entry, and the input map stays unchanged.
		Map<String, byte[]> copy = new TreeMap<>(entries);
		copy.put(BundlePaths.SHA256_SUMS, DtcAssetBundleWriter.checksumFile(copy));
		return copy;
	}
}
