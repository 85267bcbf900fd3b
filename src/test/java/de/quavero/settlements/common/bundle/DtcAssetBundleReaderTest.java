/*
 * Tests that the bundle reader accepts a written bundle that is rezipped with STORED entries and
 * the fixed timestamp. It also tests that the reader rejects bundles whose listing order, names,
 * compression, timestamps or checksum list break the format. Each case alters a copy of a freshly
 * written building example, rezips it and compares the exact BundleFormatException message.
 */
package de.quavero.settlements.common.bundle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.quavero.settlements.common.example.ExampleBundleFactory;
import de.quavero.settlements.common.model.AssetType;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DtcAssetBundleReaderTest {
	@TempDir
	Path dir;
	private Map<String, byte[]> entries;

	@BeforeEach
	void writeExample() throws Exception {
		Path bundle = dir.resolve("house.dtcasset");
		new DtcAssetBundleWriter().write(bundle, ExampleBundleFactory.create(AssetType.BUILDING));
		// A TreeMap sorts entries by name, which is the listing order the reader accepts.
		entries = new TreeMap<>(BundleZips.unzip(bundle));
	}

	/**
	 * Every rejection case overwrites the same bad.dtcasset file.
	 */
	private String rejection(Map<String, byte[]> content, int method, LocalDateTime time) throws Exception {
		Path file = BundleZips.zip(dir.resolve("bad.dtcasset"), content, method, time);
		return assertThrows(BundleFormatException.class, () -> new DtcAssetBundleReader().read(file)).getMessage();
	}

	@Test
	void readsWhatTheWriterWrote() throws Exception {
		Path copy = BundleZips.zip(dir.resolve("copy.dtcasset"), entries, ZipEntry.STORED, BundleZips.FIXED);
		DtcAssetBundle bundle = new DtcAssetBundleReader().read(copy);
		assertEquals("test_house", bundle.manifest().assetId());
		// Six entries, counting the checksum file itself.
		assertEquals(6, bundle.entries().size());
	}

	@Test
	void rejectsNonCanonicalZipListings() throws Exception {
		Map<String, byte[]> reversed = new LinkedHashMap<>();
		// Copying the descending view into a LinkedHashMap produces a listing in reverse name
		// order.
		new TreeMap<>(entries).descendingMap().forEach(reversed::put);
		assertEquals("ZIP entries are not strictly sorted: source/editor_metadata.json",
				rejection(reversed, ZipEntry.STORED, BundleZips.FIXED));

		Map<String, byte[]> caseTwin = new TreeMap<>(entries);
		// Uppercase sorts first, so the listing stays strictly sorted and the expected duplicate
		// message shows that names differing only in case clash.
		caseTwin.put("Runtime/definition.json", entries.get("runtime/definition.json"));
		assertEquals("duplicate ZIP entry: runtime/definition.json",
				rejection(caseTwin, ZipEntry.STORED, BundleZips.FIXED));

		// Uppercase letters sort before lowercase, so SHA256SUMS.txt is the first entry and is
		// named in both messages.
		assertEquals("bundle entry is not deterministically STORED: SHA256SUMS.txt",
				rejection(entries, ZipEntry.DEFLATED, BundleZips.FIXED));
		assertEquals("bundle entry has a non-deterministic timestamp: SHA256SUMS.txt",
				rejection(entries, ZipEntry.STORED, LocalDateTime.of(2026, 1, 1, 0, 0)));
	}

	@Test
	void checksumsMustCoverEveryEntryExactly() throws Exception {
		String sums = new String(entries.get(BundlePaths.SHA256_SUMS), StandardCharsets.UTF_8);
		Map<String, byte[]> uncovered = new TreeMap<>(entries);
		// Multiline mode lets the pattern remove just the line for reports/dependencies.json,
		// where two spaces separate the hash from the name. No resum is done, so that entry is
		// left uncovered.
		uncovered.put(BundlePaths.SHA256_SUMS, sums.replaceAll("(?m)^.*  reports/dependencies.json\n", "")
				.getBytes(StandardCharsets.UTF_8));
		assertEquals("checksum list does not exactly cover bundle entries",
				rejection(uncovered, ZipEntry.STORED, BundleZips.FIXED));

		Map<String, byte[]> extra = new TreeMap<>(entries);
		// The copied part is summed so checksums pass, and the expected message shows that parts
		// must match the declared list.
		extra.put("runtime/structures/part_1.nbt", entries.get("runtime/structures/part_0.nbt"));
		assertEquals("bundle has missing or unlisted runtime structure parts",
				rejection(BundleZips.resummed(extra), ZipEntry.STORED, BundleZips.FIXED));

		Map<String, byte[]> noFinalLf = new TreeMap<>(entries);
		// strip removes the trailing LF, and the bundle is otherwise untouched.
		noFinalLf.put(BundlePaths.SHA256_SUMS, sums.strip().getBytes(StandardCharsets.UTF_8));
		assertEquals("SHA256SUMS.txt must end with LF", rejection(noFinalLf, ZipEntry.STORED, BundleZips.FIXED));
	}
}
