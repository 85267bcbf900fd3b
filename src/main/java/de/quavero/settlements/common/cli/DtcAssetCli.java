/*
 * Command-line front end that picks one of four asset commands from the first argument and turns
 * each outcome into an exit status. run looks up the handler by name. Each handler checks its
 * argument count, hands the work to the bundle, validation, import, hashing or example classes,
 * and prints results to the given out stream. Statuses are 0 for success, 2 for a usage error, 3
 * for any thrown exception and 4 when validation finds an invalid asset. main calls System.exit
 * only for a nonzero status, so run can be driven directly with captured streams.
 */
package de.quavero.settlements.common.cli;

import de.quavero.settlements.common.bundle.DtcAssetBundleReader;
import de.quavero.settlements.common.bundle.DtcAssetBundleWriter;
import de.quavero.settlements.common.codec.DtcJson;
import de.quavero.settlements.common.crypto.Hashing;
import de.quavero.settlements.common.example.ExampleBundleFactory;
import de.quavero.settlements.common.importer.AssetImporter;
import de.quavero.settlements.common.model.AssetType;
import de.quavero.settlements.common.validation.AssetValidation;
import de.quavero.settlements.common.validation.BundleValidator;
import de.quavero.settlements.common.validation.ResourceTreeValidator;
import de.quavero.settlements.common.validation.ValidationReport;

import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public final class DtcAssetCli {
    private DtcAssetCli() {}

    public static void main(String[] args) {
        int status = run(args, System.out, System.err);
        if (status != 0) {
            System.exit(status);
        }
    }

    public static int run(String[] args, PrintStream out, PrintStream err) {
        if (args == null || args.length == 0) {
            usage(err);
            return 2;
        }
        // Exceptions from any handler land here as status 3, with no usage text. That includes the
        // IllegalArgumentException usage errors from import, hash and create-example-bundle,
        // whereas a wrong argument count for validate returns 2 instead.
        try {
            return switch (args[0]) {
                case "validate" -> validate(args, out, err);
                case "import" -> importAsset(args, out);
                case "hash" -> hash(args, out);
                case "create-example-bundle" -> createExampleBundle(args, out);
                default -> {
                    err.println("Unknown command: " + args[0]);
                    usage(err);
                    yield 2;
                }
            };
        } catch (Exception exception) {
            err.println(exception.getClass().getSimpleName() + ": " + exception.getMessage());
            return 3;
        }
    }

    private static int validate(String[] args, PrintStream out, PrintStream err) throws IOException {
        if (args.length != 2) {
            err.println("Usage: validate <bundle-or-resource-directory>");
            return 2;
        }
        // An absolute, normalized root makes every path from Files.walk start with it, which
        // isRuntimeDefinition needs for relativize.
        Path root = Path.of(args[1]).toAbsolutePath().normalize();
        List<ValidationReport> reports = new ArrayList<>();
        // With NOFOLLOW_LINKS, a symbolic link given as the argument is neither a regular file nor
        // a directory, so it ends in NoSuchFileException.
        if (Files.isRegularFile(root, LinkOption.NOFOLLOW_LINKS)) {
            reports.add(validateFile(root));
        } else if (Files.isDirectory(root, LinkOption.NOFOLLOW_LINKS)) {
            // A directory that holds data/b7_settlements is treated as a resource tree and passed
            // whole to ResourceTreeValidator; any other directory is walked for files.
            if (Files.isDirectory(root.resolve("data/b7_settlements"), LinkOption.NOFOLLOW_LINKS)) {
                reports.addAll(new ResourceTreeValidator().validate(root));
            } else {
                // The stream from Files.walk must be closed, hence try-with-resources; sorting the
                // paths makes the validation order the same on every run.
                try (var stream = Files.walk(root)) {
                    for (Path file : stream
                        .filter(candidate -> Files.isRegularFile(candidate, LinkOption.NOFOLLOW_LINKS))
                        .filter(candidate -> candidate.getFileName().toString().endsWith(".dtcasset")
                            || isRuntimeDefinition(root, candidate))
                        .sorted()
                        .toList()) {
                        reports.add(validateFile(file));
                    }
                }
            }
        } else {
            throw new NoSuchFileException(root.toString());
        }
        // Reports are printed sorted by assetId, each as one newline-terminated JSON document from
        // DtcJson, and then a summary line.
        reports.stream()
            .sorted(Comparator.comparing(ValidationReport::assetId))
            .forEach(report -> out.print(DtcJson.toJson(report)));
        long invalid = reports.stream().filter(report -> !report.valid()).count();
        out.printf(Locale.ROOT, "Validated %d asset(s); invalid=%d%n", reports.size(), invalid);
        // For example, three reports with one invalid print "Validated 3 asset(s); invalid=1" and
        // return 4.
        return invalid == 0L ? 0 : 4;
    }

    /**
     * Files ending in .dtcasset are read as bundles. Any other file is decoded as an asset
     * definition, including a single file argument of any name.
     */
    private static ValidationReport validateFile(Path path) throws IOException {
        if (path.getFileName().toString().endsWith(".dtcasset")) {
            return new BundleValidator().validate(new DtcAssetBundleReader().read(path));
        }
        return AssetValidation.validate(DtcJson.decodeAssetDefinition(Files.readString(path)));
    }

    /**
     * Relative to the root, "mods/x/data/b7_settlements/building/house.json" matches and
     * "data/b7_settlements/decor/a.json" does not. Backslashes are turned into slashes first, so
     * Windows separators match too.
     */
    private static boolean isRuntimeDefinition(Path root, Path candidate) {
        if (!candidate.getFileName().toString().endsWith(".json")) {
            return false;
        }
        return root.relativize(candidate).toString().replace('\\', '/')
            .matches("(?:.*/)?data/b7_settlements/(building|road)/.+\\.json");
    }

    private static int importAsset(String[] args, PrintStream out) throws IOException {
        if (args.length != 4) {
            throw new IllegalArgumentException(
                "Usage: import <bundle> <runtime-resource-root> <report-directory>");
        }
        out.print(DtcJson.toJson(new AssetImporter().importBundle(Path.of(args[1]), Path.of(args[2]),
            Path.of(args[3]))));
        return 0;
    }

    private static int hash(String[] args, PrintStream out) throws IOException {
        if (args.length != 2) {
            throw new IllegalArgumentException("Usage: hash < file>");
        }
        out.println(Hashing.sha256(Path.of(args[1])));
        return 0;
    }

    private static int createExampleBundle(String[] args, PrintStream out) throws IOException {
        if (args.length != 3) {
            throw new IllegalArgumentException(
                "Usage: create-example-bundle <building|road> <output.dtcasset>");
        }
        // Lower-casing with Locale.ROOT lets "ROAD" or "Road" select a type the same way under any
        // default locale.
        AssetType type = switch (args[1].toLowerCase(Locale.ROOT)) {
            case "building" -> AssetType.BUILDING;
            case "road" -> AssetType.ROAD;
            default -> throw new IllegalArgumentException("type must be building or road");
        };
        Path path = Path.of(args[2]);
        // The bundle is written first and then hashed from disk, so the printed digest is of the
        // bytes actually stored.
        new DtcAssetBundleWriter().write(path, ExampleBundleFactory.create(type));
        out.println(path.toAbsolutePath().normalize());
        out.println(Hashing.sha256(path));
        return 0;
    }

    private static void usage(PrintStream out) {
        out.println("DTC asset commands:");
        out.println("  validate <bundle-or-resource-directory>");
        out.println("  import <bundle> <runtime-resource-root> <report-directory>");
        out.println("  hash < file>");
        out.println("  create-example-bundle <building|road> <output.dtcasset>");
    }
}
