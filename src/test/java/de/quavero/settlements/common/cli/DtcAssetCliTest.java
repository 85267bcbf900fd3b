/*
 * Runs the command line entry point in-process, capturing stdout, stderr and the status code, and
 * exercises the create-example-bundle, hash, validate and import commands. The statuses seen here
 * are 0 for success, 2 for usage errors, 3 for failures such as an unknown type, a missing file or
 * a checksum mismatch, and 4 when validation finds an invalid asset. Each test builds its bundles
 * in a fresh temporary directory and makes tampered copies with BundleZips.
 */
package de.quavero.settlements.common.cli;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.quavero.settlements.common.bundle.BundleZips;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Map;
import java.util.zip.ZipEntry;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DtcAssetCliTest {
    /**
     * Road profile JSON that a runtime tree needs before road definitions validate. Its profile_id
     * matches the file name it is written to.
     */
    private static final String PROFILE = "{\"profile_id\":\"dtc_standard_16\",\"grid_cell_size\":16,"
            + "\"road_width\":8,\"sidewalk_width_left\":3,\"sidewalk_width_right\":3,\"curb_height\":1,"
            + "\"surface_y\":0,\"lot_setback\":2,\"connector_width\":8}";

    @TempDir
    Path dir;

    private record Run(int status, String out, String err) {
        String[] lines() {
            // Splits stdout on LF, so a trailing LF adds no empty last element.
            return out.split("\n");
        }
    }

    private static Run run(Object... args) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        // String.valueOf converts each argument, so Paths and other objects can be passed
        // directly.
        String[] text = Arrays.stream(args).map(String::valueOf).toArray(String[]::new);
        // Both streams use UTF-8 so the captured bytes decode back to the same text.
        int status = DtcAssetCli.run(text, new PrintStream(out, true, StandardCharsets.UTF_8),
                new PrintStream(err, true, StandardCharsets.UTF_8));
        return new Run(status, out.toString(StandardCharsets.UTF_8), err.toString(StandardCharsets.UTF_8));
    }

    private Path example(String type, String name) {
        Path bundle = dir.resolve(name);
        // Fails the calling test at once if the example cannot be written.
        assertEquals(0, run("create-example-bundle", type, bundle).status());
        return bundle;
    }

    @Test
    void createExampleBundlePrintsPathAndHashAndIsDeterministic() throws Exception {
        // The first output line is the written path and the second is its hash, for both example
        // types.
        for (String type : new String[] {"building", "road"}) {
            Run first = run("create-example-bundle", type, dir.resolve(type + "1.dtcasset"));
            Run second = run("create-example-bundle", type, dir.resolve(type + "2.dtcasset"));
            assertEquals(0, first.status());
            Path written = Path.of(first.lines()[0]);
            assertTrue(Files.isRegularFile(written));
            // The printed hash must equal what the hash command prints for the same file.
            assertEquals(run("hash", written).out().strip(), first.lines()[1]);
            // Equal bytes from two runs with different target names show the output does not
            // depend on the run or the file name.
            assertArrayEquals(Files.readAllBytes(written), Files.readAllBytes(Path.of(second.lines()[0])));
        }
    }

    @Test
    void hashPrintsLowercaseSha256() throws Exception {
        // writeString writes the three characters with no newline, so only those bytes are hashed.
        Path file = Files.writeString(dir.resolve("abc.txt"), "abc");
        Run run = run("hash", file);
        assertEquals(0, run.status());
        // Output is the lowercase hex digest followed by a single LF.
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad\n", run.out());
    }

    @Test
    void validateBundleReportsValidTamperedAndInvalid() throws Exception {
        Path bundle = example("building", "house.dtcasset");
        Run valid = run("validate", bundle);
        assertEquals(0, valid.status());
        assertTrue(valid.out().contains("\"status\":\"VALID\""));
        // The summary line comes last, after the JSON report.
        assertTrue(valid.out().endsWith("Validated 1 asset(s); invalid=0\n"));

        Map<String, byte[]> entries = BundleZips.unzip(bundle);
        String definition = new String(entries.get("runtime/definition.json"), StandardCharsets.UTF_8);
        // The definition is changed without updating SHA256SUMS.txt, so validation fails with
        // status 3 before any content check.
        entries.put("runtime/definition.json", definition.replace("Technical Test House",
                "Changed Test House").getBytes(StandardCharsets.UTF_8));
        Path tampered = BundleZips.zip(dir.resolve("tampered.dtcasset"), entries, ZipEntry.STORED, BundleZips.FIXED);
        Run mismatch = run("validate", tampered);
        assertEquals(3, mismatch.status());
        assertTrue(mismatch.err().contains("checksum mismatch: runtime/definition.json"));

        // After resumming, the checksums match, so validation reaches the definition's content
        // hash and reports it in the report with status 4.
        Path resummed = BundleZips.zip(dir.resolve("resummed.dtcasset"), BundleZips.resummed(entries),
                ZipEntry.STORED, BundleZips.FIXED);
        Run invalid = run("validate", resummed);
        assertEquals(4, invalid.status());
        assertTrue(invalid.out().contains("CONTENT_HASH_MISMATCH"));
        assertTrue(invalid.out().endsWith("invalid=1\n"));
    }

    @Test
    void validateSingleDefinitionFile() throws Exception {
        Path root = dir.resolve("runtime");
        // Import places each definition at data/b7_settlements/<type>/<id>.json, and that path is
        // validated on its own here.
        assertEquals(0, run("import", example("road", "road.dtcasset"), root, dir.resolve("reports")).status());
        Path definition = root.resolve("data/b7_settlements/road/test_road_straight.json");
        Run valid = run("validate", definition);
        assertEquals(0, valid.status());
        assertTrue(valid.out().startsWith("{\"asset_id\":\"test_road_straight\",\"asset_type\":\"ROAD\",\"issues\":[]"));

        // Only the topology value changes, so the ROAD_TOPOLOGY issue comes from that one field.
        Files.writeString(definition, Files.readString(definition).replace("\"STRAIGHT\"", "\"CROSS\""));
        Run invalid = run("validate", definition);
        assertEquals(4, invalid.status());
        assertTrue(invalid.out().contains("ROAD_TOPOLOGY"));
    }

    @Test
    void validateDirectoryCoversBundlesAndRuntimeDefinitions() throws Exception {
        Path house = example("building", "house.dtcasset");
        example("road", "road.dtcasset");
        assertEquals(0, run("import", house, dir.resolve("pack"), dir.resolve("reports")).status());
        Run run = run("validate", dir);
        assertEquals(0, run.status());
        assertEquals("Validated 3 asset(s); invalid=0", run.lines()[3]);
    }

    @Test
    void importThenValidateResourceTree() throws Exception {
        Path root = dir.resolve("runtime");
        Path reports = dir.resolve("reports");
        Path house = example("building", "house.dtcasset");
        Run imported = run("import", house, root, reports);
        assertEquals(0, imported.status());
        // The import report records the source bundle's SHA-256, matching the hash command.
        assertTrue(imported.out().contains("\"source_bundle_sha256\":\"" + run("hash", house).out().strip() + "\""));
        // Structure parts go under structure/<type>/<id>, and the report is named
        // <type>-<id>-import.json.
        assertTrue(Files.isRegularFile(root.resolve("data/b7_settlements/structure/building/test_house/part_0.nbt")));
        assertTrue(Files.isRegularFile(reports.resolve("building-test_house-import.json")));
        assertEquals(0, run("import", example("road", "road.dtcasset"), root, reports).status());

        // The tree now holds a road but no road profile, so validation returns 4.
        Run missingProfile = run("validate", root);
        assertEquals(4, missingProfile.status());
        assertTrue(missingProfile.out().contains("ROAD_PROFILE_MISSING"));

        Path profiles = Files.createDirectories(root.resolve("data/b7_settlements/road_profile"));
        Files.writeString(profiles.resolve("dtc_standard_16.json"), PROFILE);
        Run valid = run("validate", root);
        assertEquals(0, valid.status());
        // Two assets are validated: the imported house and the imported road.
        assertTrue(valid.out().endsWith("Validated 2 asset(s); invalid=0\n"));

        // Removing the road's part file makes the tree invalid even though its definition is
        // unchanged.
        Files.delete(root.resolve("data/b7_settlements/structure/road/test_road_straight/part_0.nbt"));
        Run missingPart = run("validate", root);
        assertEquals(4, missingPart.status());
        assertTrue(missingPart.out().contains("STRUCTURE_FILE_MISSING"));
    }

    @Test
    void usageAndErrorStatuses() {
        // With no arguments, usage goes to stderr and the status is 2.
        Run none = run();
        assertEquals(2, none.status());
        assertTrue(none.err().startsWith("DTC asset commands:"));
        Run unknown = run("frobnicate");
        assertEquals(2, unknown.status());
        assertTrue(unknown.err().startsWith("Unknown command: frobnicate"));
        // validate without a path is also a usage error.
        assertEquals(2, run("validate").status());
        Run badType = run("create-example-bundle", "tower", dir.resolve("x.dtcasset"));
        assertEquals(3, badType.status());
        // stderr shows the exception's simple class name and message on one line.
        assertEquals("IllegalArgumentException: type must be building or road\n", badType.err());
        // A missing input file is a failure (3), not an invalid asset (4).
        assertEquals(3, run("validate", dir.resolve("missing.dtcasset")).status());
    }
}
