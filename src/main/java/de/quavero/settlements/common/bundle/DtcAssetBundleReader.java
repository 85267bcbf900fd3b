/*
 * Reads a bundle ZIP into memory and rejects it unless it passes integrity and layout checks in a
 * fixed order. First, each entry is streamed under count and size limits and must match the
 * deterministic format the writer produces. Next, SHA256SUMS.txt must hash every other entry, and
 * only after that is manifest.json parsed. Last, the manifest's fixed paths and runtime structure
 * parts are matched against the entries. The result holds the manifest plus the entries other than
 * the manifest and checksum file, and every rejection surfaces as a BundleFormatException.
 */
package de.quavero.settlements.common.bundle;

import de.quavero.settlements.common.codec.DtcJson;
import de.quavero.settlements.common.crypto.Hashing;
import de.quavero.settlements.common.model.AssetManifest;
import de.quavero.settlements.common.model.StructurePart;
import de.quavero.settlements.common.util.SafePaths;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** Validates bundle integrity before manifest/definition deserialization; callers should still run model/content validation. */
public final class DtcAssetBundleReader {
	/**
	 * Caps on entry count, bytes per entry and summed uncompressed bytes. All three must be
	 * positive, and one entry may not be allowed more than the whole bundle.
	 */
	public record Limits(int maxEntries, long maxEntryBytes, long maxTotalBytes) {
		public Limits {
			if (maxEntries <= 0 || maxEntryBytes <= 0 || maxTotalBytes <= 0 || maxEntryBytes > maxTotalBytes)
				throw new IllegalArgumentException("invalid bundle read limits");
		}
	}

	/**
	 * 512 entries, 128 MiB (134,217,728 bytes) per entry and 512 MiB in total.
	 */
	public static final Limits DEFAULT_LIMITS = new Limits(512, 128L * 1024 * 1024, 512L * 1024 * 1024);
	/**
	 * One checksum line: exactly 64 lowercase hex digits, two spaces, then the path, which is the
	 * layout checksumFile in the writer emits.
	 */
	private static final Pattern SUM_LINE = Pattern.compile("([0-9a-f]{64})  (.+)");
	/**
	 * The earliest date a ZIP DOS timestamp can hold. The writer stamps every entry with it, and
	 * read rejects any other time.
	 */
	private static final LocalDateTime FIXED_TIMESTAMP = LocalDateTime.of(1980, 1, 1, 0, 0);
	private final Limits limits;

	public DtcAssetBundleReader() {
		this(DEFAULT_LIMITS);
	}

	public DtcAssetBundleReader(Limits limits) {
		this.limits = limits;
	}

	/**
	 * Loads the whole bundle into memory. Entry paths are checked while streaming, checksums are
	 * checked before any JSON is decoded, and the manifest layout is checked last, so unverified
	 * bytes never reach the JSON decoder.
	 */
	public DtcAssetBundle read(Path file) throws IOException {
		Path source = file.toAbsolutePath().normalize();
		if (!Files.isRegularFile(source)) throw new NoSuchFileException(source.toString());

		// A TreeMap keeps entries in path order, and the lower-cased set catches paths that differ
		// only in case.
		TreeMap<String, byte[]> entries = new TreeMap<>();
		Set<String> lowerCasePaths = new HashSet<>();
		long total = 0;
		int count = 0;
		String previousPath = null;

		try (ZipInputStream input = new ZipInputStream(new BufferedInputStream(Files.newInputStream(source)))) {
			ZipEntry zipEntry;
			while ((zipEntry = input.getNextEntry()) != null) {
				count++;
				// Counting happens before any other check, so a bundle with 513 entries fails here
				// even if every entry is tiny.
				if (count > limits.maxEntries()) throw new BundleFormatException("too many ZIP entries");
				if (zipEntry.isDirectory()) throw new BundleFormatException("directory entries are not allowed");

				String path;
				try {
					path = SafePaths.requireBundlePath(zipEntry.getName());
				} catch (IllegalArgumentException exception) {
					throw new BundleFormatException("unsafe ZIP entry: " + zipEntry.getName(), exception);
				}
				// Enforce a canonical, deterministic ZIP listing.
				if (previousPath != null && previousPath.compareTo(path) >= 0)
					throw new BundleFormatException("ZIP entries are not strictly sorted: " + path);
				// Because the comparison is strict, an exact repeat of the previous path also
				// fails the sort check.
				previousPath = path;
				// A sorted listing can still contain names like A.nbt and a.nbt, which would
				// collide on case-insensitive file systems, so those are rejected here.
				if (!lowerCasePaths.add(path.toLowerCase(Locale.ROOT)))
					throw new BundleFormatException("duplicate ZIP entry: " + path);
				if (zipEntry.getMethod() != ZipEntry.STORED)
					throw new BundleFormatException("bundle entry is not deterministically STORED: " + path);
				if (!FIXED_TIMESTAMP.equals(zipEntry.getTimeLocal()))
					throw new BundleFormatException("bundle entry has a non-deterministic timestamp: " + path);
				// getSize returns -1 when the header gives no size, so this only rejects sizes
				// that are declared too large; readLimited enforces the cap on the bytes actually
				// read.
				if (zipEntry.getSize() > limits.maxEntryBytes())
					throw new BundleFormatException("bundle entry exceeds size limit: " + path);

				byte[] bytes = readLimited(input, limits.maxEntryBytes(), path);
				// The running total counts real decompressed bytes, not header sizes. addExact
				// turns a long overflow into the ArithmeticException handled below.
				total = Math.addExact(total, bytes.length);
				if (total > limits.maxTotalBytes())
					throw new BundleFormatException("bundle exceeds total uncompressed size limit");
				entries.put(path, bytes);
				input.closeEntry();
			}
		} catch (ArithmeticException exception) {
			throw new BundleFormatException("bundle size overflow", exception);
		}

		require(entries, BundlePaths.MANIFEST);
		require(entries, BundlePaths.SHA256_SUMS);
		// Runs before the manifest is decoded, so a corrupted or altered manifest fails on its
		// hash rather than inside the JSON decoder.
		verifyChecksums(entries);

		AssetManifest manifest;
		try {
			manifest = DtcJson.fromJson(entries.get(BundlePaths.MANIFEST), AssetManifest.class);
		} catch (RuntimeException exception) {
			throw new BundleFormatException("invalid manifest.json", exception);
		}
		verifyManifestLayout(manifest, entries);

		// The returned map is a copy without the manifest and checksum file. The writer
		// regenerates the checksum file from the remaining entries and requires the bundle to
		// supply the manifest again.
		TreeMap<String, byte[]> logicalEntries = new TreeMap<>(entries);
		logicalEntries.remove(BundlePaths.MANIFEST);
		logicalEntries.remove(BundlePaths.SHA256_SUMS);
		return new DtcAssetBundle(manifest, logicalEntries);
	}

	/**
	 * Reads the current entry to its end and stops as soon as the count passes maxBytes. With a 16
	 * KiB buffer and a 20,000-byte cap, the second read reaches 32,768 bytes and fails before that
	 * chunk is stored.
	 */
	private static byte[] readLimited(ZipInputStream input, long maxBytes, String path) throws IOException {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		byte[] buffer = new byte[16 * 1024];
		long entryBytes = 0;
		int read;
		while ((read = input.read(buffer)) >= 0) {
			if (read == 0) continue;
			entryBytes += read;
			if (entryBytes > maxBytes) throw new BundleFormatException("bundle entry exceeds size limit: " + path);
			output.write(buffer, 0, read);
		}
		return output.toByteArray();
	}

	/**
	 * Parses the checksum file and requires it to list exactly the bundle's entries apart from
	 * itself, sorted and without repeats, with every listed hash matching the entry's bytes.
	 */
	private static void verifyChecksums(Map<String, byte[]> entries) throws BundleFormatException {
		String content = new String(entries.get(BundlePaths.SHA256_SUMS), StandardCharsets.UTF_8);
		// A missing final LF is rejected. Blank lines are skipped below, and split drops the
		// trailing empty piece after the last LF.
		if (!content.endsWith("\n")) throw new BundleFormatException("SHA256SUMS.txt must end with LF");

		TreeMap<String, String> expected = new TreeMap<>();
		String previousPath = null;
		for (String line : content.split("\n")) {
			if (line.isEmpty()) continue;
			Matcher matcher = SUM_LINE.matcher(line);
			if (!matcher.matches())
				throw new BundleFormatException("invalid SHA256SUMS line");
			String path = matcher.group(2);
			try {
				SafePaths.requireBundlePath(path);
			} catch (IllegalArgumentException exception) {
				throw new BundleFormatException("unsafe checksum path", exception);
			}
			// The file cannot contain its own hash, so listing itself is an error.
			if (path.equals(BundlePaths.SHA256_SUMS))
				throw new BundleFormatException("checksum file cannot hash itself");
			if (previousPath != null && previousPath.compareTo(path) >= 0)
				throw new BundleFormatException("checksums are not sorted");
			previousPath = path;
			if (expected.putIfAbsent(path, matcher.group(1)) != null)
				throw new BundleFormatException("duplicate checksum path");
		}

		// Set equality means an entry left out of the list and a listed path with no entry both
		// fail, before any hash is computed.
		Set<String> actualPaths = new HashSet<>(entries.keySet());
		actualPaths.remove(BundlePaths.SHA256_SUMS);
		if (!actualPaths.equals(expected.keySet()))
			throw new BundleFormatException("checksum list does not exactly cover bundle entries");
		for (Map.Entry<String, String> item : expected.entrySet()) {
			if (!Hashing.matches(entries.get(item.getKey()), item.getValue()))
				throw new BundleFormatException("checksum mismatch: " + item.getKey());
		}
	}

	/**
	 * Checks the decoded manifest against the fixed layout. Schema versions 1 to 3 are accepted,
	 * the five fixed paths must match BundlePaths and exist as entries, and the runtime structure
	 * parts must form a gap-free sequence.
	 */
	private static void verifyManifestLayout(AssetManifest manifest, Map<String, byte[]> entries)
			throws BundleFormatException {
		if (manifest.schemaVersion() != 1 && manifest.schemaVersion() != 2 && manifest.schemaVersion() != 3)
			throw new BundleFormatException("unsupported bundle schema_version: " + manifest.schemaVersion());
		requireFixed(manifest.sourceStructurePath(), BundlePaths.SOURCE_STRUCTURE, "source_structure_path");
		requireFixed(manifest.editorMetadataPath(), BundlePaths.EDITOR_METADATA, "editor_metadata_path");
		requireFixed(manifest.runtimeDefinitionPath(), BundlePaths.RUNTIME_DEFINITION, "runtime_definition_path");
		requireFixed(manifest.validationReportPath(), BundlePaths.VALIDATION_REPORT, "validation_report_path");
		requireFixed(manifest.dependencyReportPath(), BundlePaths.DEPENDENCY_REPORT, "dependency_report_path");
		require(entries, BundlePaths.SOURCE_STRUCTURE);
		require(entries, BundlePaths.EDITOR_METADATA);
		require(entries, BundlePaths.RUNTIME_DEFINITION);
		require(entries, BundlePaths.VALIDATION_REPORT);
		require(entries, BundlePaths.DEPENDENCY_REPORT);

		if (manifest.runtimeStructures().isEmpty())
			throw new BundleFormatException("manifest has no runtime structure parts");
		Set<String> structurePaths = new HashSet<>();
		// Part i must carry index i and path part_i.nbt. With two parts, that means part_0.nbt at
		// index 0 and part_1.nbt at index 1.
		for (int index = 0; index < manifest.runtimeStructures().size(); index++) {
			StructurePart part = manifest.runtimeStructures().get(index);
			require(entries, part.bundlePath());
			String expected = BundlePaths.runtimeStructure(index);
			if (part.index() != index || !part.bundlePath().equals(expected) || !structurePaths.add(part.bundlePath()))
				throw new BundleFormatException("invalid runtime structure path: " + part.bundlePath());
		}
		// Every entry under runtime/structures/ must be a listed part. A stray part_2.nbt in a
		// two-part bundle, or any other file in that folder, fails here.
		Set<String> actualStructures = entries.keySet().stream()
				.filter(path -> path.startsWith(BundlePaths.RUNTIME_STRUCTURES_PREFIX)).collect(Collectors.toSet());
		if (!actualStructures.equals(structurePaths))
			throw new BundleFormatException("bundle has missing or unlisted runtime structure parts");
	}

	private static void requireFixed(String value, String expected, String name) throws BundleFormatException {
		if (!expected.equals(value)) throw new BundleFormatException(name + " must be " + expected);
	}

	/**
	 * The path is checked for safety before the lookup, because it can come from the manifest, not
	 * only from the fixed constants.
	 */
	private static void require(Map<String, byte[]> entries, String path) throws BundleFormatException {
		try {
			SafePaths.requireBundlePath(path);
		} catch (IllegalArgumentException exception) {
			throw new BundleFormatException("unsafe required entry path", exception);
		}
		if (!entries.containsKey(path)) throw new BundleFormatException("required bundle entry missing: " + path);
	}
}
