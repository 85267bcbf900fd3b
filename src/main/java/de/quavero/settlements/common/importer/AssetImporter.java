/*
 * Reads a bundle, validates it, and checks its dependency report and the namespace of its asset
 * id. It then rejects an id that is already installed under any asset type. Next it maps the
 * definition bytes, the structure parts and a generated import report to target paths, each paired
 * with the root it must stay inside. installTransactionally checks every target up front, writes
 * each one to a temp file beside its target, and only then moves them into place. On failure it
 * deletes targets already moved, in reverse order, and in every case it removes leftover temp
 * files.
 */
package de.quavero.settlements.common.importer;

import de.quavero.settlements.common.bundle.DtcAssetBundle;
import de.quavero.settlements.common.bundle.DtcAssetBundleReader;
import de.quavero.settlements.common.codec.DtcJson;
import de.quavero.settlements.common.crypto.Hashing;
import de.quavero.settlements.common.model.AssetDefinition;
import de.quavero.settlements.common.model.AssetType;
import de.quavero.settlements.common.model.DependencyReport;
import de.quavero.settlements.common.model.ImportReport;
import de.quavero.settlements.common.model.StructurePart;
import de.quavero.settlements.common.model.ValidationStatus;
import de.quavero.settlements.common.util.AssetIds;
import de.quavero.settlements.common.util.J17Lists;
import de.quavero.settlements.common.util.SafePaths;
import de.quavero.settlements.common.validation.BundleValidator;
import de.quavero.settlements.common.validation.ValidationReport;

import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Validates a bundle and installs runtime files with no partial write on failure. */
public final class AssetImporter {
    private final DtcAssetBundleReader reader;
    private final BundleValidator validator;

    public AssetImporter() { this(new DtcAssetBundleReader(), new BundleValidator()); }
    public AssetImporter(DtcAssetBundleReader reader, BundleValidator validator) {
        this.reader = reader;
        this.validator = validator;
    }

    /**
     * Returns the report that is also written under reportDirectory. Bad content raises
     * AssetImportException, and an id or target that already exists raises
     * FileAlreadyExistsException.
     */
    public ImportReport importBundle(Path bundlePath, Path resourceRoot, Path reportDirectory) throws IOException {
        DtcAssetBundle bundle = reader.read(bundlePath);
        ValidationReport validation = validator.validate(bundle);
        // The report is attached so callers can read the individual findings through
        // validationReport().
        if (!validation.valid()) throw new AssetImportException("bundle validation failed", validation);

        // These exact bytes are later written as the runtime definition, so the installed file
        // matches the bundle entry byte for byte.
        byte[] definitionBytes = bundle.requireEntry(bundle.manifest().runtimeDefinitionPath());
        AssetDefinition definition = DtcJson.decodeAssetDefinition(definitionBytes);
        final AssetIds.ParsedAssetId assetId;
        try {
            assetId = AssetIds.parse(definition.assetId());
            // Checking the namespace here means both a parse failure and a foreign namespace
            // surface as one AssetImportException, with the original error as its cause.
            if (!RuntimeAssetLayout.NAMESPACE.equals(assetId.namespace()))
                throw new IllegalArgumentException("asset namespace must be " + RuntimeAssetLayout.NAMESPACE);
        } catch (IllegalArgumentException exception) {
            throw new AssetImportException("invalid runtime asset id", exception);
        }
        validateDependencyReport(bundle, definition);

        RuntimeAssetLayout layout = new RuntimeAssetLayout(resourceRoot);
        // Runs before any path is planned or written, so a clash aborts the import with nothing on
        // disk.
        rejectDuplicateId(layout, definition);

        // Insertion order is the write and move order: definition first, then structure parts by
        // index, then the report.
        LinkedHashMap<Path, byte[]> files = new LinkedHashMap<>();
        LinkedHashMap<Path, Path> allowedRoots = new LinkedHashMap<>();
        Path runtimeDefinition = layout.definition(definition.assetType(), assetId);
        files.put(runtimeDefinition, definitionBytes);
        allowedRoots.put(runtimeDefinition, layout.resourceRoot());
        List<Path> structureTargets = new ArrayList<>();
        // Sorting by index puts the targets and the report list in ascending part order whatever
        // order the manifest uses. Two parts with the same index resolve to the same path, and
        // putIfAbsent rejects the second one.
        bundle.manifest().runtimeStructures().stream().sorted(Comparator.comparingInt(StructurePart::index)).forEach(part -> {
            Path target = layout.structurePart(definition.assetType(), assetId, part.index());
            if (files.putIfAbsent(target, bundle.requireEntry(part.bundlePath())) != null)
                throw new IllegalArgumentException("duplicate structure target: " + target);
            allowedRoots.put(target, layout.resourceRoot());
            structureTargets.add(target);
        });

        // The hash is taken over the bundle file on disk, not over the parsed entries.
        String sourceHash = Hashing.sha256(bundlePath);
        Path reportRoot = reportDirectory.toAbsolutePath().normalize();
        // A building whose id path is houses/small yields building-houses_small-import.json.
        // Replacing slashes keeps reports flat, and the startsWith check below rejects any name
        // that normalizes outside reportRoot.
        Path reportPath = reportRoot.resolve(definition.assetType().directoryName()
            + "-" + assetId.path().replace('/', '_') + "-import.json").normalize();
        if (!reportPath.startsWith(reportRoot)) throw new AssetImportException("unsafe report target");
        // Paths are stored relative to the absolute, normalized resource root, which is the same
        // base RuntimeAssetLayout resolves against.
        ImportReport importReport = new ImportReport(1, definition.assetId(), definition.assetType(), sourceHash,
            slash(resourceRoot.toAbsolutePath().normalize().relativize(runtimeDefinition)),
            structureTargets.stream().map(path -> slash(resourceRoot.toAbsolutePath().normalize().relativize(path))).toList(),
            definition.dependencyMods(), ValidationStatus.VALID);
        files.put(reportPath, DtcJson.toJsonBytes(importReport));
        // The report belongs to the same transaction as the runtime files, but its allowed root is
        // the report directory.
        allowedRoots.put(reportPath, reportRoot);

        installTransactionally(files, allowedRoots);
        return importReport;
    }

    /**
     * Passes only when the declared dependencies equal the definition's dependencyMods, every
     * declared one is available, none is missing, and the status is VALID or VALID_WITH_WARNINGS.
     * A report that fails to parse is wrapped as AssetImportException.
     */
    private static void validateDependencyReport(DtcAssetBundle bundle, AssetDefinition definition) throws AssetImportException {
        DependencyReport report;
        try {
            report = DtcJson.fromJson(bundle.requireEntry(bundle.manifest().dependencyReportPath()), DependencyReport.class);
        } catch (RuntimeException exception) {
            throw new AssetImportException("invalid dependency report", exception);
        }
        if (!report.declaredDependencies().equals(definition.dependencyMods()))
            throw new AssetImportException("dependency report does not match definition");
        // The message lists the missing dependencies, which can be empty when the failure comes
        // from the available list or the status.
        if (!report.availableDependencies().equals(report.declaredDependencies())
            || !report.missingDependencies().isEmpty()
            || (report.status() != ValidationStatus.VALID && report.status() != ValidationStatus.VALID_WITH_WARNINGS))
            throw new AssetImportException("bundle has unresolved dependencies: " + report.missingDependencies());
    }

    /**
     * Scans the definition roots of every asset type, not only the one being imported. This means
     * one canonical id cannot exist as both a building and a road.
     */
    private static void rejectDuplicateId(RuntimeAssetLayout layout, AssetDefinition definition) throws IOException {
        String canonical = AssetIds.parse(definition.assetId()).canonical();
        for (AssetType type : AssetType.values()) {
            Path root = layout.definitionRoot(type);
            // A missing directory means nothing of that type is installed yet.
            if (!Files.isDirectory(root)) continue;
            SafePaths.requireNoSymbolicLinks(layout.resourceRoot(), root);
            try (var stream = Files.walk(root)) {
                for (Path file : stream
                 .filter(candidate -> Files.isRegularFile(candidate, LinkOption.NOFOLLOW_LINKS))
                 .filter(candidate -> candidate.getFileName().toString().endsWith(".json")).toList()) {
                    SafePaths.requireNoSymbolicLinks(layout.resourceRoot(), file);
                    AssetDefinition existing;
                    try {
                        // A malformed existing definition aborts the import rather than being
                        // skipped, so a file whose id cannot be read is never passed over.
                        existing = DtcJson.decodeAssetDefinition(Files.readString(file));
                    } catch (RuntimeException exception) {
                        throw new AssetImportException("existing definition is invalid: " + file, exception);
                    }
                    if (AssetIds.parse(existing.assetId()).canonical().equals(canonical))
                        throw new FileAlreadyExistsException("asset id already exists at " + file);
                }
            }
        }
    }

    private static void installTransactionally(Map<Path, byte[]> files, Map<Path, Path> allowedRoots) throws IOException {
        record Pending(Path temporary, Path target) {}
        Set<Path> targets = new HashSet<>();
        for (Path raw : files.keySet()) {
            // Targets are compared in absolute, normalized form, so a/./b.json and a/b.json count
            // as the same duplicate.
            Path target = raw.toAbsolutePath().normalize();
            if (!targets.add(target)) throw new AssetImportException("duplicate import target: " + target);
            SafePaths.requireNoSymbolicLinks(requiredRoot(allowedRoots, raw), target);
            // NOFOLLOW_LINKS makes a dangling symbolic link at the target count as existing.
            if (Files.exists(target, LinkOption.NOFOLLOW_LINKS))
                throw new FileAlreadyExistsException(target.toString());
        }

        List<Pending> pending = new ArrayList<>();
        List<Path> installed = new ArrayList<>();
        try {
            for (Map.Entry<Path, byte[]> entry : files.entrySet()) {
                Path target = entry.getKey().toAbsolutePath().normalize();
                Path root = requiredRoot(allowedRoots, entry.getKey());
                SafePaths.requireNoSymbolicLinks(root, target);
                Files.createDirectories(target.getParent());
                // Checked again after createDirectories, so a link that appears in the new parent
                // chain is caught before anything is written.
                SafePaths.requireNoSymbolicLinks(root, target);
                // The temp file sits in the target's own directory, which keeps the move on one
                // file store as ATOMIC_MOVE requires.
                Path temporary = Files.createTempFile(target.getParent(), ".dtc-import-", ".tmp");
                Files.write(temporary, entry.getValue());
                pending.add(new Pending(temporary, target));
            }
            // Moves start only after every temp file is written, so a write failure leaves no
            // target installed.
            for (Pending file : pending) {
                SafePaths.requireNoSymbolicLinks(requiredRoot(allowedRoots, file.target()), file.target());
                try {
                    Files.move(file.temporary(), file.target(), StandardCopyOption.ATOMIC_MOVE);
                } catch (AtomicMoveNotSupportedException exception) {
                    // A plain move without REPLACE_EXISTING fails if the target exists, instead of
                    // overwriting it.
                    Files.move(file.temporary(), file.target());
                }
                // A target is recorded only after its move succeeds, so rollback deletes only
                // files this call created.
                installed.add(file.target());
            }
        } catch (IOException | RuntimeException exception) {
            // Delete failures are ignored so that the original exception is the one rethrown.
            for (Path path : J17Lists.reversed(installed)) try { Files.deleteIfExists(path); }
            catch (IOException ignored) {}
            throw exception;
        } finally {
            // After a full success the temp files are already gone and each delete does nothing.
            // After a failure it removes the temp files that were never moved.
            for (Pending file : pending) try { Files.deleteIfExists(file.temporary()); } catch (IOException ignored) {}
        }
    }

    /**
     * Tries an exact key match first, then falls back to comparing normalized absolute forms. The
     * fallback is needed because the move loop passes already normalized targets, while the map
     * keys are the raw paths. A target with no root raises IllegalArgumentException.
     */
    private static Path requiredRoot(Map<Path, Path> roots, Path target) {
        Path exact = roots.get(target);
        if (exact != null) return exact;
        Path normalized = target.toAbsolutePath().normalize();
        return roots.entrySet().stream()
            .filter(entry -> entry.getKey().toAbsolutePath().normalize().equals(normalized))
            .map(Map.Entry::getValue).findFirst()
            .orElseThrow(() -> new IllegalArgumentException("missing allowed root for import target: " + target));
    }

    /**
     * Turns Windows separators into forward slashes, so report paths read the same on every
     * platform.
     */
    private static String slash(Path path) { return path.toString().replace('\\', '/'); }
}
