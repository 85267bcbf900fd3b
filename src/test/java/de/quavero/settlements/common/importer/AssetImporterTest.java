/*
 * Tests that AssetImporter.importBundle refuses a bundle without creating any output directories.
 * Each test first writes the example building bundle into a fresh JUnit temp directory through
 * example(). One case edits that bundle so it fails validation. The other imports it twice into
 * the same runtime directory.
 */
package de.quavero.settlements.common.importer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.quavero.settlements.common.bundle.BundleZips;
import de.quavero.settlements.common.bundle.DtcAssetBundleWriter;
import de.quavero.settlements.common.example.ExampleBundleFactory;
import de.quavero.settlements.common.model.AssetType;
import de.quavero.settlements.common.model.ValidationStatus;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.zip.ZipEntry;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AssetImporterTest {
    @TempDir
    Path dir;

    /**
     * The bundle is written as house.dtcasset inside the per-test temp directory, so tests never
     * see each other's output.
     */
    private Path example() throws Exception {
        Path bundle = dir.resolve("house.dtcasset");
        new DtcAssetBundleWriter().write(bundle, ExampleBundleFactory.create(AssetType.BUILDING));
        return bundle;
    }

    @Test
    void refusesInvalidBundleWithoutWriting() throws Exception {
        Map<String, byte[]> entries = BundleZips.unzip(example());
        // Sets quest_tier_max from 5 to 0 by plain text replacement. This only works while the
        // definition is serialized exactly as "quest_tier_max":5 with no spaces. If it is not, the
        // replace changes nothing and the bundle stays valid.
        entries.put("runtime/definition.json", new String(entries.get("runtime/definition.json"),
                StandardCharsets.UTF_8).replace("\"quest_tier_max\":5", "\"quest_tier_max\":0")
                .getBytes(StandardCharsets.UTF_8));
        // The edited entries are passed through BundleZips.resummed and written with STORED
        // entries and BundleZips.FIXED.
        Path invalid = BundleZips.zip(dir.resolve("invalid.dtcasset"), BundleZips.resummed(entries),
                ZipEntry.STORED, BundleZips.FIXED);
        AssetImportException error = assertThrows(AssetImportException.class,
                () -> new AssetImporter().importBundle(invalid, dir.resolve("runtime"), dir.resolve("reports")));
        // The thrown exception carries the validation report, so a caller can see why the bundle
        // was refused.
        assertEquals(ValidationStatus.INVALID, error.validationReport().status());
        // Neither target directory may exist afterwards, so validation has to finish before
        // anything is written.
        assertFalse(Files.exists(dir.resolve("runtime")));
        assertFalse(Files.exists(dir.resolve("reports")));
    }

    @Test
    void refusesAnAssetIdThatIsAlreadyInstalled() throws Exception {
        Path bundle = example();
        // The first import succeeds and installs the asset id into runtime.
        new AssetImporter().importBundle(bundle, dir.resolve("runtime"), dir.resolve("reports"));
        Path otherReports = dir.resolve("other-reports");
        // Importing the same bundle again into the same runtime directory fails, even though the
        // reports directory is new.
        assertThrows(FileAlreadyExistsException.class,
                () -> new AssetImporter().importBundle(bundle, dir.resolve("runtime"), otherReports));
        // The reports directory is never created, so the duplicate check runs before reports are
        // written.
        assertFalse(Files.exists(otherReports));
    }
}
