/*
 * Walks a generated resource tree and returns one validation report for each asset definition
 * file, plus one for each faulty road profile file, sorted by asset id. Road profiles are loaded
 * first, so building and road definitions can be checked against them. Each definition JSON under
 * each asset type's directory is decoded and run through the shared checks. It is then matched
 * against its canonical location and a run-wide map of seen ids, and its runtime structure files
 * are read, hashed, inspected and cross-checked. The content hash is recomputed only when the
 * bytes of every declared part were read. Problems become ERROR issues instead of exceptions,
 * except when the root is not a directory or a directory walk throws.
 */
package de.quavero.settlements.common.validation;

import de.quavero.settlements.common.codec.DtcJson;
import de.quavero.settlements.common.crypto.ContentHash;
import de.quavero.settlements.common.crypto.Hashing;
import de.quavero.settlements.common.importer.RuntimeAssetLayout;
import de.quavero.settlements.common.model.AssetDefinition;
import de.quavero.settlements.common.model.AssetType;
import de.quavero.settlements.common.model.BuildingDefinition;
import de.quavero.settlements.common.model.BuildingElements;
import de.quavero.settlements.common.model.Geometry;
import de.quavero.settlements.common.model.RoadDefinition;
import de.quavero.settlements.common.model.RoadModels;
import de.quavero.settlements.common.model.StructurePart;
import de.quavero.settlements.common.nbt.StructureTemplateNbt;
import de.quavero.settlements.common.util.AssetIds;
import de.quavero.settlements.common.util.SafePaths;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

public final class ResourceTreeValidator {
    /**
     * 128 MiB (134,217,728 bytes), checked against a structure file's size before the file is read
     * into memory.
     */
    private static final long MAX_COMPRESSED_NBT_BYTES = 128L * 1024L * 1024L;

    /**
     * Report ids are asset ids for decoded definitions, relative paths for definitions that failed
     * to decode, and "road_profile:<id>" for profile files.
     */
    public List<ValidationReport> validate(Path generatedRoot) throws IOException {
        // Absolute and normalized, so the comparisons against layout-derived paths below use the
        // same form.
        Path root = generatedRoot.toAbsolutePath().normalize();
        // With NOFOLLOW_LINKS, a symbolic link to a directory does not count as a directory and
        // leads to NoSuchFileException.
        if (!Files.isDirectory(root, LinkOption.NOFOLLOW_LINKS)) {
            throw new NoSuchFileException(root.toString());
        }
        SafePaths.requireNoSymbolicLinks(root, root);
        List<ValidationReport> reports = new ArrayList<>();
        // Profile failures are appended to the same report list, and only accepted profiles are
        // returned.
        Map<String, RoadModels.RoadProfile> roadProfiles = loadProfiles(root, reports);
        RuntimeAssetLayout layout = new RuntimeAssetLayout(root);
        // Shared across all asset types, so the same canonical id in two type directories is also
        // reported as a duplicate.
        Map<String, Path> seenIds = new HashMap<>();

        for (AssetType type : AssetType.values()) {
            Path definitionRoot = layout.definitionRoot(type);
            if (!Files.isDirectory(definitionRoot, LinkOption.NOFOLLOW_LINKS)) {
                continue;
            }
            SafePaths.requireNoSymbolicLinks(root, definitionRoot);
            // The walk stream is closed by try-with-resources. Sorting fixes which file claims an
            // id first in seenIds.
            try (Stream<Path> stream = Files.walk(definitionRoot)) {
                for (Path definitionPath : stream
                        .filter(candidate -> Files.isRegularFile(candidate, LinkOption.NOFOLLOW_LINKS))
                        .filter(candidate -> candidate.getFileName().toString().endsWith(".json"))
                        .sorted()
                        .toList()) {
                    reports.add(validateDefinition(root, layout, type, definitionPath, roadProfiles, seenIds));
                }
            }
        }
        // The sort is stable, so reports with equal ids keep their walk order.
        return reports.stream()
                .sorted(Comparator.comparing(ValidationReport::assetId))
                .toList();
    }

    /**
     * Reads each .json file below the profile directory, and returns an empty map when that
     * directory is absent. In that case every later profile reference is reported missing. A
     * profile enters the map only if it produced no issues; a failing file gets its own ROAD
     * report.
     */
    private static Map<String, RoadModels.RoadProfile> loadProfiles(
            Path root,
            List<ValidationReport> reports
    ) throws IOException {
        Path profileRoot = root.resolve("data/b7_settlements/road_profile");
        Map<String, RoadModels.RoadProfile> result = new LinkedHashMap<>();
        if (!Files.isDirectory(profileRoot, LinkOption.NOFOLLOW_LINKS)) {
            return result;
        }
        SafePaths.requireNoSymbolicLinks(root, profileRoot);
        try (Stream<Path> stream = Files.walk(profileRoot)) {
            for (Path file : stream
                    .filter(candidate -> Files.isRegularFile(candidate, LinkOption.NOFOLLOW_LINKS))
                    .filter(candidate -> candidate.getFileName().toString().endsWith(".json"))
                    .sorted()
                    .toList()) {
                List<ValidationIssue> issues = new ArrayList<>();
                String relative = slash(profileRoot.relativize(file));
                // The expected id is the path relative to the profile directory without ".json".
                // "main.json" gives "main", while "a/b.json" gives "a/b", which the id pattern
                // rejects because it has no slash.
                String profileId = relative.substring(0, relative.length() - ".json".length());
                try {
                    SafePaths.requireNoSymbolicLinks(root, file);
                    RoadModels.RoadProfile profile = DtcJson.fromJson(
                            Files.readString(file),
                            RoadModels.RoadProfile.class
                    );
                    validateProfile(profile, profileId, issues);
                    // Checked against the accepted profiles only. The LinkedHashMap keeps them in
                    // sorted file order.
                    if (result.containsKey(profile.profileId())) {
                        issues.add(issue("ROAD_PROFILE_DUPLICATE", relative, "duplicate road profile id " + profile.profileId()));
                    }
                    if (issues.isEmpty()) {
                        result.put(profile.profileId(), profile);
                    }
                } catch (RuntimeException | IOException exception) {
                    // Read, parse and validation exceptions all become one ROAD_PROFILE_JSON
                    // issue; a null message is replaced in issue().
                    issues.add(issue("ROAD_PROFILE_JSON", relative, exception.getMessage()));
                }
                if (!issues.isEmpty()) {
                    reports.add(ValidationReport.of("road_profile:" + profileId, AssetType.ROAD, issues));
                }
            }
        }
        return result;
    }

    private static void validateProfile(
            RoadModels.RoadProfile profile,
            String fileProfileId,
            List<ValidationIssue> issues
    ) {
        // The id must start with a lowercase letter or digit and continue with those, '_', '.' or
        // '-'.
        if (profile.profileId().isBlank() || !profile.profileId().matches("[a-z0-9][a-z0-9_.-]*")) {
            issues.add(issue("ROAD_PROFILE_ID", fileProfileId, "profile_id is not canonical"));
        }
        if (!profile.profileId().equals(fileProfileId)) {
            issues.add(issue("ROAD_PROFILE_FILE_ID", fileProfileId, "profile_id must match its resource path"));
        }
        // Grid, road and connector widths must be positive, while sidewalks, curb height and
        // setback may be zero. A connector may not be wider than the road.
        if (profile.gridCellSize() <= 0 || profile.roadWidth() <= 0 || profile.connectorWidth() <= 0
                || profile.sidewalkWidthLeft() < 0 || profile.sidewalkWidthRight() < 0
                || profile.curbHeight() < 0 || profile.lotSetback() < 0
                || profile.connectorWidth() > profile.roadWidth()) {
            issues.add(issue("ROAD_PROFILE_DIMENSIONS", fileProfileId, "road profile dimensions are invalid"));
        }
        // Road 5 plus sidewalks 1 and 1 gives 7, which fits a grid cell of 8 but fails a cell of
        // 6.
        if (profile.roadWidth() + profile.sidewalkWidthLeft() + profile.sidewalkWidthRight()
                > profile.gridCellSize()) {
            issues.add(issue("ROAD_PROFILE_GRID", fileProfileId, "road and sidewalks exceed grid_cell_size"));
        }
    }

    /**
     * Returns early with a report keyed by the relative path only when reading or decoding fails.
     * Otherwise every later stage runs even if earlier ones found errors, and the report is keyed
     * by the definition's asset id.
     */
    private static ValidationReport validateDefinition(
            Path root,
            RuntimeAssetLayout layout,
            AssetType type,
            Path definitionPath,
            Map<String, RoadModels.RoadProfile> roadProfiles,
            Map<String, Path> seenIds
    ) {
        List<ValidationIssue> issues = new ArrayList<>();
        String relativePath = slash(root.relativize(definitionPath));
        byte[] definitionBytes;
        AssetDefinition definition;
        try {
            SafePaths.requireNoSymbolicLinks(root, definitionPath);
            definitionBytes = Files.readAllBytes(definitionPath);
            definition = DtcJson.decodeAssetDefinition(definitionBytes);
        } catch (RuntimeException | IOException exception) {
            issues.add(issue("DEFINITION_JSON", relativePath, exception.getMessage()));
            return ValidationReport.of(relativePath, type, issues);
        }
        issues.addAll(AssetValidation.validate(definition).issues());
        issues.addAll(SerializedDefinitionChecks.validate(definitionBytes, definition));
        // The type comes from the directory being walked, so a building file in the road directory
        // is flagged.
        if (definition.assetType() != type) {
            issues.add(issue("DEFINITION_TYPE_PATH", relativePath,
                    "definition type does not match resource directory"));
        }
        // Stays null if parsing throws, which skips all structure-file checks below.
        AssetIds.ParsedAssetId parsedId = null;
        try {
            parsedId = AssetIds.parse(definition.assetId());
            if (!"b7_settlements".equals(parsedId.namespace())) {
                issues.add(issue("DEFINITION_NAMESPACE", relativePath,
                        "asset namespace must be b7_settlements"));
            }
            // Both sides are absolute, normalized paths, so a file must sit exactly where the
            // layout places that id.
            if (!layout.definition(type, parsedId).equals(definitionPath.toAbsolutePath().normalize())) {
                issues.add(issue("DEFINITION_FILE_ID", relativePath,
                        "asset id does not match canonical resource path"));
            }
            // The first file in walk order keeps the id, and later files name it in their message.
            // The id is recorded even when the namespace or location is wrong.
            Path previous = seenIds.putIfAbsent(parsedId.canonical(), definitionPath);
            if (previous != null) {
                issues.add(issue("DUPLICATE_ASSET_ID", relativePath,
                        "asset id also occurs at " + previous));
            }
        } catch (RuntimeException exception) {
            issues.add(issue("ASSET_ID", relativePath, exception.getMessage()));
        }

        // Keyed by bundle path in part order; this is the input for the content hash.
        Map<String, byte[]> runtimePartBytes = new LinkedHashMap<>();
        Set<Path> expectedStructureFiles = new HashSet<>();
        if (parsedId != null && "b7_settlements".equals(parsedId.namespace())) {
            for (StructurePart part : definition.structureParts()) {
                try {
                    Path structurePath = layout.structurePart(definition.assetType(), parsedId, part.index());
                    // Recorded before any existence or size check, so a declared but broken file
                    // is never also reported as unlisted.
                    expectedStructureFiles.add(structurePath);
                    SafePaths.requireNoSymbolicLinks(root, structurePath);
                    if (!Files.isRegularFile(structurePath, LinkOption.NOFOLLOW_LINKS)) {
                        issues.add(issue("STRUCTURE_FILE_MISSING", slash(root.relativize(structurePath)),
                                "runtime structure file is missing"));
                        // Skipping the read leaves this part's bytes out of the map, so the
                        // content hash check below does not run.
                        continue;
                    }
                    long size = Files.size(structurePath);
                    // Empty files and files over 128 MiB are rejected before being read.
                    if (size <= 0L || size > MAX_COMPRESSED_NBT_BYTES) {
                        issues.add(issue("STRUCTURE_FILE_SIZE", slash(root.relativize(structurePath)),
                                "compressed NBT size is invalid"));
                        continue;
                    }
                    byte[] bytes = Files.readAllBytes(structurePath);
                    // Stored before the hash comparison, so a part whose own hash mismatches still
                    // counts towards the content hash recomputation.
                    runtimePartBytes.put(part.bundlePath(), bytes);
                    if (!Hashing.matches(bytes, part.sha256())) {
                        issues.add(issue("STRUCTURE_HASH", slash(root.relativize(structurePath)),
                                "structure SHA-256 does not match definition"));
                    }
                    StructureTemplateNbt.Summary summary = StructureTemplateNbt.inspect(bytes);
                    // A part without bounds is skipped here, since the shared checks already
                    // report it.
                    if (part.bounds() != null && !summary.dimensions().equals(part.bounds().dimensions())) {
                        issues.add(issue("STRUCTURE_BOUNDS", slash(root.relativize(structurePath)),
                                "StructureTemplate size does not match declared part bounds"));
                    }
                    if (!summary.forbiddenRuntimeBlocks().isEmpty()) {
                        issues.add(issue("STRUCTURE_FORBIDDEN_BLOCK", slash(root.relativize(structurePath)),
                                "runtime structure contains forbidden/editor blocks: "
                                        + summary.forbiddenRuntimeBlocks()));
                    }
                } catch (RuntimeException | IOException exception) {
                    // Uses the declared bundle path, because the resolved file path may not exist
                    // when layout.structurePart throws.
                    issues.add(issue("STRUCTURE_NBT", part.bundlePath(), exception.getMessage()));
                }
            }
            // Runs after the loop, once the expected set holds every declared part.
            rejectExtraPartFiles(root, layout, definition, parsedId, expectedStructureFiles, issues);
        }

        // Recomputed only when every part's bytes were stored. Repeated bundle paths collapse in
        // the map and also skip it. With zero declared parts both sizes are 0, so the hash is
        // still computed.
        if (runtimePartBytes.size() == definition.structureParts().size()) {
            try {
                String computedHash = ContentHash.compute(definition, runtimePartBytes);
                if (!computedHash.equals(definition.contentHash())) {
                    issues.add(issue("CONTENT_HASH_MISMATCH", relativePath,
                            "content_hash does not match canonical definition and installed runtime structures"));
                }
            } catch (RuntimeException exception) {
                issues.add(issue("CONTENT_HASH_INPUT", relativePath, exception.getMessage()));
            }
        }
        // Runs regardless of earlier errors, as long as the definition decoded.
        validateProfileReferences(definition, roadProfiles, issues);
        return ValidationReport.of(definition.assetId(), definition.assetType(), issues);
    }

    private static void rejectExtraPartFiles(
            Path root,
            RuntimeAssetLayout layout,
            AssetDefinition definition,
            AssetIds.ParsedAssetId parsedId,
            Set<Path> expectedStructureFiles,
            List<ValidationIssue> issues
    ) {
        // The parts directory is taken as the parent of part 0's path, and only that one directory
        // is scanned.
        Path partsDirectory = layout.structurePart(definition.assetType(), parsedId, 0).getParent();
        if (!Files.isDirectory(partsDirectory, LinkOption.NOFOLLOW_LINKS)) {
            return;
        }
        try {
            SafePaths.requireNoSymbolicLinks(root, partsDirectory);
            // Files.list sees direct children only; subdirectories and files not ending in ".nbt"
            // are ignored.
            try (Stream<Path> stream = Files.list(partsDirectory)) {
                for (Path file : stream
                        .filter(candidate -> Files.isRegularFile(candidate, LinkOption.NOFOLLOW_LINKS))
                        .filter(candidate -> candidate.getFileName().toString().endsWith(".nbt"))
                        .toList()) {
                    if (!expectedStructureFiles.contains(file.toAbsolutePath().normalize())) {
                        issues.add(issue("UNLISTED_RUNTIME_STRUCTURE", slash(root.relativize(file)),
                                "structure file is not declared by the definition"));
                    }
                }
            }
        } catch (IOException exception) {
            // A listing failure becomes one STRUCTURE_DIRECTORY issue for the whole directory.
            issues.add(issue("STRUCTURE_DIRECTORY", slash(root.relativize(partsDirectory)),
                    exception.getMessage()));
        }
    }

    /**
     * Only buildings and roads are checked; other definition types pass through with no issues.
     */
    private static void validateProfileReferences(
            AssetDefinition definition,
            Map<String, RoadModels.RoadProfile> profiles,
            List<ValidationIssue> issues
    ) {
        if (definition instanceof BuildingDefinition building) {
            for (int index = 0; index < building.roadFrontages().size(); index++) {
                BuildingElements.RoadFrontage frontage = building.roadFrontages().get(index);
                String base = "$.road_frontages[" + index + "]";
                RoadModels.RoadProfile profile = profiles.get(frontage.requiredRoadProfile());
                if (profile == null) {
                    issues.add(issue("ROAD_PROFILE_MISSING", base + ".required_road_profile",
                            "referenced road profile does not exist"));
                } else if (frontage.roadSurfaceY() - building.groundLevel() != profile.surfaceY()) {
                    issues.add(issue("ROAD_PROFILE_SURFACE", base + ".road_surface_y",
                            "road surface does not match profile"));
                }
            }
        } else if (definition instanceof RoadDefinition road) {
            RoadModels.RoadProfile profile = profiles.get(road.roadProfile());
            if (profile == null) {
                issues.add(issue("ROAD_PROFILE_MISSING", "$.road_profile",
                        "referenced road profile does not exist"));
                // Without a profile there is nothing to compare connectors or the grid size
                // against.
                return;
            }
            // Connectors from all four sides get the same checks, and their issue paths do not
            // name the side.
            List<RoadModels.RoadConnector> connectors = new ArrayList<>();
            connectors.addAll(road.connectorsNorth());
            connectors.addAll(road.connectorsEast());
            connectors.addAll(road.connectorsSouth());
            connectors.addAll(road.connectorsWest());
            for (RoadModels.RoadConnector connector : connectors) {
                validateConnector(connector, profile, issues);
            }
            // A road with two cells along X, two along Z and a grid of 8 must have a single part
            // that is 16 wide and 16 deep.
            if (road.structureParts().size() == 1 && road.structureParts().get(0).bounds() != null) {
                Geometry.Dimensions dimensions =
                        road.structureParts().get(0).bounds().dimensions();
                if (dimensions.width() != road.occupiedCellsX() * profile.gridCellSize()
                        || dimensions.depth() != road.occupiedCellsZ() * profile.gridCellSize()) {
                    issues.add(issue("ROAD_PROFILE_GRID", "$.structure_parts[0].bounds",
                            "single-part road dimensions must match occupied grid cells"));
                }
            }
        }
    }

    private static void validateConnector(
            RoadModels.RoadConnector connector,
            RoadModels.RoadProfile profile,
            List<ValidationIssue> issues
    ) {
        RoadModels.RoadEdgeSignature signature = connector.edgeSignature();
        // The width and surface height must equal the profile's, and centerOffset must lie in [0,
        // gridCellSize): with a grid of 8, offsets 0 to 7 pass.
        if (connector.width() != profile.connectorWidth()
                || connector.surfaceY() != profile.surfaceY()
                || connector.centerOffset() < 0
                || connector.centerOffset() >= profile.gridCellSize()) {
            issues.add(issue("ROAD_PROFILE_CONNECTOR", "$.connectors",
                    "connector dimensions do not match road profile"));
        }
        // The edge signature is optional; when present, all five values must match the profile.
        if (signature != null && (signature.roadWidth() != profile.roadWidth()
                || signature.sidewalkWidthLeft() != profile.sidewalkWidthLeft()
                || signature.sidewalkWidthRight() != profile.sidewalkWidthRight()
                || signature.curbHeight() != profile.curbHeight()
                || signature.surfaceY() != profile.surfaceY())) {
            issues.add(issue("ROAD_PROFILE_EDGE", "$.connectors.edge_signature",
                    "edge signature does not match road profile"));
        }
    }

    /**
     * Every issue is an ERROR. A null message, such as from an exception without one, is replaced
     * with "validation failed".
     */
    private static ValidationIssue issue(String code, String path, String message) {
        return new ValidationIssue(
                code,
                Severity.ERROR,
                path,
                message == null ? "validation failed" : message
        );
    }

    private static String slash(Path path) {
        // Backslash separators are turned into '/' so report paths read the same on every
        // platform.
        return path.toString().replace('\\', '/');
    }
}
