/*
 * Writes a bundle to a new .dtcasset file in the deterministic format the reader accepts. The
 * bundle's entries are first checked against the manifest layout and content hash, and then
 * SHA256SUMS.txt is generated over them. All entries are written in path order as STORED entries
 * with fixed timestamps into a temporary file in the target folder, which is then moved into
 * place. Each validation failure throws before the temporary file is created, so a rejected bundle
 * leaves no file behind.
 */
package de.quavero.settlements.common.bundle;

import de.quavero.settlements.common.codec.DtcJson;
import de.quavero.settlements.common.crypto.ContentHash;
import de.quavero.settlements.common.crypto.Hashing;
import de.quavero.settlements.common.model.AssetDefinition;
import de.quavero.settlements.common.model.StructurePart;
import de.quavero.settlements.common.util.SafePaths;
import de.quavero.settlements.common.validation.SerializedDefinitionChecks;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Writes deterministic STORED ZIP bundles atomically. */
public final class DtcAssetBundleWriter {
	/**
	 * Must equal the reader's FIXED_TIMESTAMP, or the reader rejects every entry this writer
	 * produces.
	 */
	private static final LocalDateTime FIXED_TIMESTAMP = LocalDateTime.of(1980, 1, 1, 0, 0);

	/**
	 * Refuses to overwrite an existing file. Validation must run in this order, because
	 * validateContentHash reads the runtime definition and part entries whose presence
	 * validateRequiredEntries has just ensured.
	 */
	public void write(Path target, DtcAssetBundle bundle) throws IOException {
		Path destination = target.toAbsolutePath().normalize();
		if (!destination.getFileName().toString().endsWith(".dtcasset"))
			throw new IllegalArgumentException("bundle output must end with .dtcasset");
		if (Files.exists(destination)) throw new FileAlreadyExistsException(destination.toString());
		Path parent = destination.getParent();
		if (parent == null) throw new IllegalArgumentException("bundle output requires a parent directory");
		Files.createDirectories(parent);

		// TreeMap iteration gives the strictly ascending path order that the reader demands.
		// SHA256SUMS.txt sorts into that order automatically once added.
		TreeMap<String, byte[]> entries = new TreeMap<>(bundle.materializedEntries());
		validateRequiredEntries(bundle, entries);
		validateContentHash(bundle, entries);
		// The checksum file covers every entry, including manifest.json. The put replaces any
		// SHA256SUMS.txt the bundle supplied.
		entries.put(BundlePaths.SHA256_SUMS, checksumFile(entries));

		// The temporary file sits in the destination folder, so the move below stays within one
		// file system.
		Path temporary = Files.createTempFile(parent, ".dtcasset-", ".tmp");
		try {
			try (ZipOutputStream zip = new ZipOutputStream(new BufferedOutputStream(Files.newOutputStream(temporary)))) {
				for (Map.Entry<String, byte[]> item : entries.entrySet())
					writeStored(zip, item.getKey(), item.getValue());
			}
			try {
				Files.move(temporary, destination, StandardCopyOption.ATOMIC_MOVE);
			} catch (AtomicMoveNotSupportedException exception) {
				// A plain move without REPLACE_EXISTING fails if the destination has appeared
				// since the exists check, instead of overwriting it.
				Files.move(temporary, destination);
			}
		} finally {
			// After a successful move the temporary path no longer exists, so this deletes only a
			// file left by a failed write or move.
			Files.deleteIfExists(temporary);
		}
	}

	/**
	 * Builds one line per entry in the form hash, two spaces, path, LF, sorted by path and
	 * skipping any existing checksum entry. For the reader to accept it, the hash text must be 64
	 * lowercase hex digits and the content must end with LF.
	 */
	public static byte[] checksumFile(Map<String, byte[]> entries) {
		StringBuilder builder = new StringBuilder();
		entries.entrySet().stream().filter(entry -> !entry.getKey().equals(BundlePaths.SHA256_SUMS))
				.sorted(Map.Entry.comparingByKey())
				.forEach(entry -> builder.append(Hashing.sha256(entry.getValue())).append("  ").append(entry.getKey())
						.append('\n'));
		return builder.toString().getBytes(StandardCharsets.UTF_8);
	}

	/**
	 * Applies the same layout rules the reader checks, so a bundle that passes here also passes
	 * the reader's layout checks. It additionally rejects paths that differ only in case.
	 */
	private static void validateRequiredEntries(DtcAssetBundle bundle, Map<String, byte[]> entries) {
		if (bundle.manifest().schemaVersion() != 1 && bundle.manifest().schemaVersion() != 2
				&& bundle.manifest().schemaVersion() != 3)
			throw new IllegalArgumentException("only bundle schema_version 1, 2 and 3 are supported");
		require(entries, BundlePaths.MANIFEST);
		requireFixed(bundle.manifest().sourceStructurePath(), BundlePaths.SOURCE_STRUCTURE, "source_structure_path");
		requireFixed(bundle.manifest().editorMetadataPath(), BundlePaths.EDITOR_METADATA, "editor_metadata_path");
		requireFixed(bundle.manifest().runtimeDefinitionPath(), BundlePaths.RUNTIME_DEFINITION, "runtime_definition_path");
		requireFixed(bundle.manifest().validationReportPath(), BundlePaths.VALIDATION_REPORT, "validation_report_path");
		requireFixed(bundle.manifest().dependencyReportPath(), BundlePaths.DEPENDENCY_REPORT, "dependency_report_path");
		require(entries, BundlePaths.SOURCE_STRUCTURE);
		require(entries, BundlePaths.EDITOR_METADATA);
		require(entries, BundlePaths.RUNTIME_DEFINITION);
		require(entries, BundlePaths.VALIDATION_REPORT);
		require(entries, BundlePaths.DEPENDENCY_REPORT);
		if (bundle.manifest().runtimeStructures().isEmpty())
			throw new IllegalArgumentException("manifest has no runtime structures");
		Set<String> structurePaths = new HashSet<>();
		// Part i must have index i and path part_i.nbt, and that entry must exist. The set feeds
		// the check that no unlisted part files are present.
		for (int index = 0; index < bundle.manifest().runtimeStructures().size(); index++) {
			StructurePart part = bundle.manifest().runtimeStructures().get(index);
			String expected = BundlePaths.runtimeStructure(index);
			if (part.index() != index || !part.bundlePath().equals(expected) || !structurePaths.add(part.bundlePath()))
				throw new IllegalArgumentException("invalid runtime structure part at index " + index);
			require(entries, expected);
		}
		Set<String> actualStructures = entries.keySet().stream()
				.filter(path -> path.startsWith(BundlePaths.RUNTIME_STRUCTURES_PREFIX)).collect(Collectors.toSet());
		if (!actualStructures.equals(structurePaths))
			throw new IllegalArgumentException("missing or unlisted runtime structure parts");
		// Guards against names like A.nbt and a.nbt, which the reader rejects as duplicates.
		Set<String> lowerCasePaths = new HashSet<>();
		for (String path : entries.keySet()) {
			if (!lowerCasePaths.add(path.toLowerCase(Locale.ROOT)))
				throw new IllegalArgumentException("case-insensitive duplicate bundle entry: " + path);
		}
	}

	/**
	 * Cross-checks the runtime definition against the manifest and then recomputes the content
	 * hash from the definition and the part bytes. A bundle whose stored hash is stale is refused.
	 */
	private static void validateContentHash(DtcAssetBundle bundle, Map<String, byte[]> entries) {
		byte[] definitionBytes = entries.get(BundlePaths.RUNTIME_DEFINITION);
		AssetDefinition definition = DtcJson.decodeAssetDefinition(definitionBytes);
		// A non-empty result from SerializedDefinitionChecks means the decoded definition dropped
		// information present in the raw bytes.
		if (!SerializedDefinitionChecks.validate(definitionBytes, definition).isEmpty())
			throw new IllegalArgumentException("runtime definition loses known enum semantics when decoded");
		if (!definition.structureParts().equals(bundle.manifest().runtimeStructures()))
			throw new IllegalArgumentException("manifest and definition structure parts differ");
		if (!definition.contentHash().equals(bundle.manifest().contentHash()))
			throw new IllegalArgumentException("manifest and definition content hashes differ");
		// Part bytes are gathered in ascending index order, and the LinkedHashMap preserves that
		// order for ContentHash.compute. Every lookup succeeds because validateRequiredEntries
		// already required each part path.
		LinkedHashMap<String, byte[]> parts = new LinkedHashMap<>();
		definition.structureParts().stream().sorted(Comparator.comparingInt(StructurePart::index))
				.forEach(part -> parts.put(part.bundlePath(), entries.get(part.bundlePath())));
		if (!ContentHash.compute(definition, parts).equals(definition.contentHash()))
			throw new IllegalArgumentException("content_hash does not match canonical definition and runtime structures");
	}

	private static void requireFixed(String value, String expected, String name) {
		if (!expected.equals(value)) throw new IllegalArgumentException(name + " must be " + expected);
	}

	private static void require(Map<String, byte[]> entries, String path) {
		SafePaths.requireBundlePath(path);
		if (!entries.containsKey(path)) throw new IllegalArgumentException("required bundle entry missing: " + path);
	}

	/**
	 * Writes one STORED entry. STORED requires size, compressed size and CRC-32 to be set before
	 * putNextEntry, otherwise ZipOutputStream throws a ZipException.
	 */
	private static void writeStored(ZipOutputStream zip, String path, byte[] data) throws IOException {
		SafePaths.requireBundlePath(path);
		CRC32 checksum = new CRC32();
		checksum.update(data);
		ZipEntry entry = new ZipEntry(path);
		entry.setMethod(ZipEntry.STORED);
		entry.setSize(data.length);
		entry.setCompressedSize(data.length);
		entry.setCrc(checksum.getValue());
		// A constant time keeps the output byte-identical for identical content and satisfies the
		// reader's timestamp check.
		entry.setTimeLocal(FIXED_TIMESTAMP);
		zip.putNextEntry(entry);
		zip.write(data);
		zip.closeEntry();
	}
}
