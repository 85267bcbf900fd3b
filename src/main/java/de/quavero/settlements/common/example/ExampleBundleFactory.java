/*
 * Assembles a complete in-memory asset bundle for either a building or a straight road fixture
 * from hand-placed blocks, fixed ids and a fixed timestamp. create derives runtime blocks from
 * fixed bounds and copies them into a source layout with editor marker blocks overlaid. Both
 * layouts are serialized as structure templates. The definition is built twice, first with an
 * empty hash so the content hash can be computed over it, then again carrying that hash, and it is
 * validated before the metadata, dependency report and manifest are built. The private helpers
 * rebuild the same anchors as key-sorted maps for the studio project JSON stored inside the editor
 * metadata.
 */
package de.quavero.settlements.common.example;

import de.quavero.settlements.common.bundle.BundlePaths;
import de.quavero.settlements.common.bundle.DtcAssetBundle;
import de.quavero.settlements.common.codec.DtcJson;
import de.quavero.settlements.common.crypto.ContentHash;
import de.quavero.settlements.common.crypto.Hashing;
import de.quavero.settlements.common.model.AssetDefinition;
import de.quavero.settlements.common.model.AssetManifest;
import de.quavero.settlements.common.model.AssetType;
import de.quavero.settlements.common.model.BuildingCategory;
import de.quavero.settlements.common.model.BuildingDefinition;
import de.quavero.settlements.common.model.BuildingElements;
import de.quavero.settlements.common.model.DependencyReport;
import de.quavero.settlements.common.model.EditorProjectMetadata;
import de.quavero.settlements.common.model.FoundationType;
import de.quavero.settlements.common.model.Geometry;
import de.quavero.settlements.common.model.RoadDefinition;
import de.quavero.settlements.common.model.RoadModels;
import de.quavero.settlements.common.model.RoadModuleType;
import de.quavero.settlements.common.model.SettlementSize;
import de.quavero.settlements.common.model.StructurePart;
import de.quavero.settlements.common.model.ValidationStatus;
import de.quavero.settlements.common.validation.AssetValidation;
import de.quavero.settlements.common.validation.ValidationReport;

import java.time.Instant;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/** Builds deterministic technical fixture bundles. */
public final class ExampleBundleFactory {
        /**
         * Used for createdAt and updatedAt in the metadata, the manifest and the studio project
         * JSON, so no output depends on the clock.
         */
        public static final Instant FIXED_CREATED_AT = Instant.parse("2026-01-01T00:00:00Z");
        private static final String PROFILE_ID = "dtc_standard_16";
        /**
         * Shared by the road connectors, the building frontage, the metadata's road_profile entry
         * and studioProfile. All of them therefore carry the same profile id and values.
         */
        private static final RoadModels.RoadProfile PROFILE = new RoadModels.RoadProfile(PROFILE_ID, 16, 8, 3, 3, 1, 0, 2, 8);

        private ExampleBundleFactory() {
        }

        /**
         * Only BUILDING selects the building layout; any other AssetType value takes the road
         * branch everywhere in this class. The bounds, the definition and the structure bytes must
         * agree, because the content hash, the part hash and validation all read them together.
         */
        public static DtcAssetBundle create(AssetType type) {
                // The building fills a small cube from the origin, while the road spans max
                // (15,3,15); the marker blocks and studio markers below use positions inside these
                // ranges.
                Geometry.Bounds sourceBounds = type == AssetType.BUILDING
                                ? new Geometry.Bounds(new Geometry.BlockPosition(0, 0, 0), new Geometry.BlockPosition(4, 4, 4))
                                : new Geometry.Bounds(new Geometry.BlockPosition(0, 0, 0), new Geometry.BlockPosition(15, 3, 15));
                Map<Geometry.BlockPosition, String> blocks = runtimeBlocks(type, sourceBounds.dimensions());
                // Built from the runtime map so the source layout is the runtime layout plus
                // studio marker blocks, which overwrite the blocks at their positions.
                Map<Geometry.BlockPosition, String> sourceBlocks = sourceBlocks(type, blocks);
                byte[] runtimeStructureBytes = TechnicalNbt.structureTemplate(sourceBounds.dimensions(), blocks);
                byte[] sourceStructureBytes = TechnicalNbt.structureTemplate(sourceBounds.dimensions(), sourceBlocks);
                // The part hash covers only the runtime structure, not the source copy with
                // markers. Part index 0 must match BundlePaths.runtimeStructure(0), which is also
                // the bundle key for these bytes.
                StructurePart part = new StructurePart(0, BundlePaths.runtimeStructure(0), sourceBounds,
                                Hashing.sha256(runtimeStructureBytes));
                // An empty hash is used here because the content hash is computed over the
                // definition itself. ContentHash.compute also takes the runtime structure bytes
                // keyed by their bundle path.
                AssetDefinition withoutHash = type == AssetType.BUILDING
                                ? building(part, "", sourceBounds) : road(part, "");
                String contentHash = ContentHash.compute(withoutHash, Map.of(part.bundlePath(), runtimeStructureBytes));
                // building and road build only from their arguments and constants, so this second
                // definition differs from withoutHash only in its hash field.
                AssetDefinition definition = type == AssetType.BUILDING
                                ? building(part, contentHash, sourceBounds) : road(part, contentHash);
                // If validation fails, create throws IllegalStateException listing the issues, so
                // an invalid fixture never yields a bundle.
                ValidationReport report = AssetValidation.validate(definition);
                if (!report.valid()) {
                        throw new IllegalStateException("example definition is invalid: " + report.issues());
                }
                // The source bounds are passed three times, and the road profile and studio
                // project are embedded as JSON strings inside the string map.
                EditorProjectMetadata metadata = new EditorProjectMetadata(1, type, definition.assetId(),
                                sourceBounds, sourceBounds, sourceBounds, new Geometry.BlockPosition(0, 0, 0),
                                anchorIds(type), definition.dependencyMods(), Map.of("fixture", "technical",
                                                "road_profile", DtcJson.toJson(PROFILE), "studio_project",
                                                portableStudioProject(type, definition.assetId(), sourceBounds)),
                                FIXED_CREATED_AT, FIXED_CREATED_AT, contentHash);
                DependencyReport dependencies = new DependencyReport(1, definition.dependencyMods(),
                                definition.dependencyMods(), List.of(), ValidationStatus.VALID);
                // The file paths named here must equal the keys of the map returned below, and
                // report.status() reflects a report already known to be valid.
                AssetManifest manifest = new AssetManifest(definition.schemaVersion(), definition.assetId(), type,
                                "source/project_structure.nbt", "source/editor_metadata.json", "runtime/definition.json",
                                List.of(part), "reports/validation.json", "reports/dependencies.json",
                                definition.dependencyMods(), FIXED_CREATED_AT, contentHash, report.status());
                // Map.of throws IllegalArgumentException on duplicate keys, so
                // BundlePaths.runtimeStructure(0) must stay distinct from the five literal paths.
                return new DtcAssetBundle(manifest, Map.of("source/project_structure.nbt", sourceStructureBytes,
                                "source/editor_metadata.json", DtcJson.toJsonBytes(metadata),
                                "runtime/definition.json", DtcJson.encodeAssetDefinitionBytes(definition),
                                BundlePaths.runtimeStructure(0), runtimeStructureBytes,
                                "reports/validation.json", DtcJson.toJsonBytes(report),
                                "reports/dependencies.json", DtcJson.toJsonBytes(dependencies)));
        }

        /**
         * Anchor ids here are cross-referenced: the entrance names frontage "front", the rally
         * names "entrance_main", and the sleeper and fetch candidate name "room_main". The room
         * lists "group_main", the sleeper's group. The same ids appear in anchorIds and
         * studioMarkers.
         */
        private static BuildingDefinition building(StructurePart part, String hash, Geometry.Bounds sourceBounds) {
                // The lot extends one block past the source bounds on x and z, for example source
                // max (4,4,4) becomes (5,4,5).
                Geometry.Bounds lotBounds = new Geometry.Bounds(
                                new Geometry.BlockPosition(-1, 0, -1), new Geometry.BlockPosition(5, 4, 5));
                // The buildable area extends two blocks past the source bounds on x and z and one
                // block higher, so the source max (4,4,4) becomes (6,5,6).
                Geometry.Bounds buildableBounds = new Geometry.Bounds(
                                new Geometry.BlockPosition(-2, 0, -2), new Geometry.BlockPosition(6, 5, 6));
                // The same required space is reused by the rally, fetch and final loot anchors.
                var freeSpace = new BuildingElements.RequiredSpace(1, 2, 1);
                // The anchor positions (2,0,0), (2,1,0), (2,1,1), (2,1,2), (1,1,1) and (3,1,3)
                // equal the marker block positions in sourceBlocks and the keys in studioMarkers;
                // moving one means moving all three.
                return new BuildingDefinition(2, "test_house", "Technical Test House",
                                BuildingCategory.RESIDENTIAL_SMALL, 1, 5, 1.0, 1, EnumSet.allOf(SettlementSize.class),
                                EnumSet.allOf(Geometry.QuarterRotation.class), false,
                                sourceBounds, lotBounds, buildableBounds, new Geometry.BlockPosition(0, 0, 0), 0,
                                new BuildingElements.RoadFrontage("front", new Geometry.BlockPosition(2, 0, 0),
                                                Geometry.Facing.NORTH, 0, 5, 2, PROFILE_ID,
                                                EnumSet.allOf(Geometry.QuarterRotation.class)),
                                List.of(new BuildingElements.EntranceAnchor("entrance_main",
                                                new Geometry.BlockPosition(2, 1, 0), Geometry.Facing.NORTH, 1, 2,
                                                "front", true)),
                                List.of(new BuildingElements.RallyAnchor("rally_main",
                                                new Geometry.BlockPosition(2, 1, 1), Geometry.Facing.NORTH,
                                                Geometry.Facing.NORTH, 2.0, freeSpace, true, "entrance_main")),
                                List.of(new BuildingElements.SleeperAnchor("sleeper_1",
                                                new Geometry.BlockPosition(2, 1, 2),
                                                new Geometry.Offset(0, 0, 0), 0, 0, 0, "minecraft:zombie", "",
                                                "room_main", "group_main", true, 1.0, 1, 5, false, false,
                                                "standing", 8.0, 0, 1.0)),
                                List.of(new BuildingElements.Room("room_main", sourceBounds, true, false, false,
                                                List.of("group_main"))),
                                List.of(new BuildingElements.FetchCandidate("fetch_1", "default",
                                                new Geometry.BlockPosition(1, 1, 1), Geometry.Facing.NORTH,
                                                1.0, "room_main", 1, 5, freeSpace, 0)),
                                List.of(), List.of(new BuildingElements.FinalLootAnchor("loot_final",
                                                new Geometry.BlockPosition(3, 1, 3), Geometry.Facing.SOUTH,
                                                "test", 1, freeSpace)),
                                new BuildingElements.Foundation(FoundationType.FOOTPRINT_FILL, sourceBounds, 8,
                                                List.of()),
                                List.of(), Map.of("en_us", "Technical Test House", "de_de", "Technisches Testhaus"),
                                Map.of(), List.of("clear", "fetch"), List.of(), List.of(), List.of(part),
                                ValidationStatus.VALID, hash);
        }

        /**
         * The north and south connectors are identical apart from their id and share one edge
         * signature.
         */
        private static RoadDefinition road(StructurePart part, String hash) {
                // The material lists repeat the runtime floor: black concrete in the middle
                // columns, smooth stone at the edges, the same materials roadMarker writes.
                RoadModels.RoadEdgeSignature signature = new RoadModels.RoadEdgeSignature(0, 8, 3, 3, 1, 8, 5,
                                List.of("minecraft:black_concrete"), List.of("minecraft:smooth_stone"),
                                List.of("minecraft:smooth_stone"), false, false);
                RoadModels.RoadConnector north = new RoadModels.RoadConnector("north",
                                8, 8, 0, 5, PROFILE_ID, signature);
                RoadModels.RoadConnector south = new RoadModels.RoadConnector("south",
                                8, 8, 0, 5, PROFILE_ID, signature);
                // The north connector is placed in the first connector list and the south
                // connector in the third, with the other two lists empty.
                return new RoadDefinition(2, "test_road_straight", "Technical Straight Road",
                                RoadModuleType.STRAIGHT, PROFILE_ID, 1, 1, List.of(north), List.of(), List.of(south),
                                List.of(), "asphalt_straight", 1.0, SettlementSize.OUTPOST, SettlementSize.CITY,
                                EnumSet.allOf(Geometry.QuarterRotation.class), List.of(), List.of(part),
                                ValidationStatus.VALID, hash);
        }

        /**
         * LinkedHashMap keeps insertion order, so blocks reach the structure template in the order
         * placed here.
         */
        private static Map<Geometry.BlockPosition, String> runtimeBlocks(
                        AssetType type, Geometry.Dimensions dimensions) {
                Map<Geometry.BlockPosition, String> blocks = new LinkedHashMap<>();
                if (type == AssetType.BUILDING) {
                        // A full stone brick floor at y=0 spans every x and z inside the
                        // dimensions.
                        for (int x = 0; x < dimensions.width(); x++) {
                                for (int z = 0; z < dimensions.depth(); z++) {
                                        blocks.put(new Geometry.BlockPosition(x, 0, z), "minecraft:stone_bricks");
                                }
                        }
                        // Two oak plank columns rise from y=1 to height-1 at opposite corners,
                        // (0,y,0) and (width-1,y,depth-1).
                        for (int y = 1; y < dimensions.height(); y++) {
                                blocks.put(new Geometry.BlockPosition(0, y, 0), "minecraft:oak_planks");
                                blocks.put(new Geometry.BlockPosition(dimensions.width() - 1, y, dimensions.depth() - 1),
                                                "minecraft:oak_planks");
                        }
                } else {
                        for (int x = 0; x < dimensions.width(); x++) {
                                for (int z = 0; z < dimensions.depth(); z++) {
                                        // Columns with x from 4 to 11 become concrete, eight in
                                        // all, and the others stone; for example x=3 is stone, x=4
                                        // concrete, x=11 concrete, x=12 stone.
                                        String material = x >= 4 && x < 12 ? "minecraft:black_concrete"
                                                        : "minecraft:smooth_stone";
                                        blocks.put(new Geometry.BlockPosition(x, 0, z), material);
                                }
                        }
                        // Two loose blocks sit on top of the floor at y=1 to give the road
                        // template content above its surface.
                        blocks.put(new Geometry.BlockPosition(6, 1, 7), "minecraft:gravel");
                        blocks.put(new Geometry.BlockPosition(10, 1, 9), "minecraft:iron_bars");
                }
                return blocks;
        }

        /**
         * Copies the runtime map before writing, so the runtime map passed in stays unchanged, and
         * later puts replace blocks at matching positions.
         */
        private static Map<Geometry.BlockPosition, String> sourceBlocks(
                        AssetType type, Map<Geometry.BlockPosition, String> runtimeBlocks) {
                Map<Geometry.BlockPosition, String> blocks = new LinkedHashMap<>(runtimeBlocks);
                // The origin marker replaces the floor block at (0,0,0) for both asset types.
                blocks.put(new Geometry.BlockPosition(0, 0, 0), "dtc_settlement_studio:building_origin");
                if (type == AssetType.BUILDING) {
                        // Only (2,0,0) replaces a floor block; the y=1 markers occupy positions
                        // the runtime layout left empty.
                        blocks.put(new Geometry.BlockPosition(2, 0, 0), "dtc_settlement_studio:building_road_connector");
                        blocks.put(new Geometry.BlockPosition(2, 1, 0), "dtc_settlement_studio:main_entrance_anchor");
                        blocks.put(new Geometry.BlockPosition(2, 1, 1), "dtc_settlement_studio:rally_anchor");
                        blocks.put(new Geometry.BlockPosition(2, 1, 2), "dtc_settlement_studio:sleeper_anchor");
                        blocks.put(new Geometry.BlockPosition(1, 1, 1), "dtc_settlement_studio:fetch_candidate_anchor");
                        blocks.put(new Geometry.BlockPosition(3, 1, 3), "dtc_settlement_studio:final_loot_anchor");
                } else {
                        // Both road connector markers sit on the concrete stripe, at the north
                        // edge z=0 and the south edge z=15.
                        blocks.put(new Geometry.BlockPosition(8, 0, 0), "dtc_settlement_studio:building_road_connector");
                        blocks.put(new Geometry.BlockPosition(8, 0, 15), "dtc_settlement_studio:building_road_connector");
                }
                return blocks;
        }

        /**
         * The ids are the definition's anchor and connector ids, prefixed by building_origin, the
         * id that the origin marker has no definition field for.
         */
        private static List<String> anchorIds(AssetType type) {
                return type == AssetType.BUILDING
                                ? List.of("building_origin", "front", "entrance_main", "rally_main", "sleeper_1",
                                                "fetch_1", "loot_final")
                                : List.of("building_origin", "north", "south");
        }

        /**
         * TreeMap sorts the top-level keys alphabetically and accepts the null value stored for
         * selectedMarker. stripTrailing removes any trailing whitespace the serializer emits
         * before the string is stored in the metadata.
         */
        private static String portableStudioProject(AssetType type, String id, Geometry.Bounds bounds) {
                // Every key exists; absent values are JSON null.
                Map<String, Object> project = new TreeMap<>();
                project.put("schemaVersion", 1);
                project.put("type", type.name());
                project.put("id", id);
                project.put("displayName", type == AssetType.BUILDING
                                ? "Technical Test House" : "Technical Straight Road");
                project.put("level", "");
                // pos1 and pos2 are the source bounds' min and max corners as x/y/z maps.
                project.put("pos1", point(bounds.min()));
                project.put("pos2", point(bounds.max()));
                project.put("origin", point(new Geometry.BlockPosition(0, 0, 0)));
                project.put("roadProfileId", PROFILE_ID);
                project.put("roadProfile", studioProfile());
                project.put("previewRotation", "north");
                project.put("dependencyMods", List.of());
                // Only buildings get a room, and its min and max equal the whole source bounds,
                // matching the Room in the building definition.
                project.put("rooms", type == AssetType.BUILDING ? List.of(Map.of(
                                "roomId", "room_main", "min", point(bounds.min()), "max", point(bounds.max()),
                                "interior", true, "exterior", false, "roof", false,
                                "sleeperGroups", List.of("group_main"))) : List.of());
                project.put("markers", studioMarkers(type));
                project.put("selectedMarker", null);
                // Instant.toString gives the ISO-8601 form of the fixed timestamp for both fields.
                project.put("createdAt", FIXED_CREATED_AT.toString());
                project.put("updatedAt", FIXED_CREATED_AT.toString());
                return DtcJson.toJson(project).stripTrailing();
        }

        /**
         * Reads each value back from PROFILE's accessors, so the JSON always matches the record.
         * Map.of accepts at most ten key/value pairs and nine are used, so another entry would
         * still fit but two more would need Map.ofEntries.
         */
        private static Map<String, Object> studioProfile() {
                return Map.of("profileId", PROFILE.profileId(), "gridCellSize", PROFILE.gridCellSize(),
                                "roadWidth", PROFILE.roadWidth(), "sidewalkWidthLeft", PROFILE.sidewalkWidthLeft(),
                                "sidewalkWidthRight", PROFILE.sidewalkWidthRight(), "curbHeight", PROFILE.curbHeight(),
                                "surfaceY", PROFILE.surfaceY(), "lotSetback", PROFILE.lotSetback(),
                                "connectorWidth", PROFILE.connectorWidth());
        }

        /**
         * Markers are keyed by "x,y,z" strings in a TreeMap, which orders them as text, for
         * example "1,1,1" before "2,0,0" before "2,1,0".
         */
        private static Map<String, Object> studioMarkers(AssetType type) {
                Map<String, Object> markers = new TreeMap<>();
                // The origin marker is written for both asset types with the building's settings,
                // given as strings, such as tier range 1 to 5 and foundation depth 8.
                markers.put("0,0,0", marker("BUILDING_ORIGIN", 0, 0, 0, "north", Map.of(
                                "category", "residential_small", "quest_tier_min", "1", "quest_tier_max", "5",
                                "weight", "1.0", "max_per_settlement", "1", "allow_mirror", "false",
                                "foundation_type", "footprint_fill", "foundation_max_depth", "8",
                                "ground_level", "0")));
                if (type == AssetType.BUILDING) {
                        markers.put("2,0,0", marker("BUILDING_ROAD_CONNECTOR", 2, 0, 0, "north",
                                        Map.of("connector_id", "front", "required_profile", PROFILE_ID,
                                                        "lot_width", "5", "setback", "2")));
                        markers.put("2,1,0", marker("MAIN_ENTRANCE_ANCHOR", 2, 1, 0, "north",
                                        Map.of("anchor_id", "entrance_main", "free_width", "1", "free_height", "2",
                                                        "primary", "true")));
                        markers.put("2,1,1", marker("RALLY_ANCHOR", 2, 1, 1, "north",
                                        Map.of("anchor_id", "rally_main", "activation_radius", "2.0",
                                                        "primary", "true", "entrance_id", "entrance_main")));
                        // Built with settings rather than Map.of because fourteen pairs exceed
                        // Map.of's ten-pair limit.
                        markers.put("2,1,2", marker("SLEEPER_ANCHOR", 2, 1, 2, "north", settings(
                                        "anchor_id", "sleeper_1", "offset_x", "0.0", "offset_y", "0.0",
                                        "offset_z", "0.0", "body_yaw", "0.0", "head_yaw", "0.0", "pitch", "0.0",
                                        "entity_type", "minecraft:zombie", "room_id", "room_main",
                                        "group_id", "group_main", "mandatory", "true", "weight", "1.0",
                                        "minimum_tier", "1", "maximum_tier", "5")));
                        markers.put("1,1,1", marker("FETCH_CANDIDATE_ANCHOR", 1, 1, 1, "north",
                                        Map.of("candidate_id", "fetch_1", "candidate_group", "default",
                                                        "room_id", "room_main", "weight", "1.0", "minimum_tier", "1",
                                                        "maximum_tier", "5", "fallback_priority", "0")));
                        // The loot marker faces south, matching the SOUTH facing of the final loot
                        // anchor in the definition.
                        markers.put("3,1,3", marker("FINAL_LOOT_ANCHOR", 3, 1, 3, "south",
                                        Map.of("anchor_id", "loot_final", "loot_profile", "test", "quest_tier", "1")));
                } else {
                        // The road connector markers face outward: north at z=0 and south at z=15,
                        // matching the connector ids.
                        markers.put("8,0,0", marker("BUILDING_ROAD_CONNECTOR", 8, 0, 0, "north",
                                        roadMarker("north")));
                        markers.put("8,0,15", marker("BUILDING_ROAD_CONNECTOR", 8, 0, 15, "south",
                                        roadMarker("south")));
                }
                return markers;
        }

        /**
         * Repeats the variant group and the road, sidewalk and curb materials used in road(), as
         * strings.
         */
        private static Map<String, String> roadMarker(String connectorId) {
                return Map.of("connector_id", connectorId, "width", "8", "free_height", "5",
                                "variant_group", "asphalt_straight", "weight", "1.0",
                                "road_material", "minecraft:black_concrete",
                                "sidewalk_material", "minecraft:smooth_stone",
                                "curb_material", "minecraft:smooth_stone");
        }

        /**
         * Reads values as alternating key and value, so ("a","1","b","2") gives {a=1, b=2}, while
         * an odd count such as ("a") throws. A repeated key keeps its last value.
         */
        private static Map<String, String> settings(String... values) {
                if (values.length % 2 != 0) {
                        throw new IllegalArgumentException("settings require key/value pairs");
                }
                // TreeMap keeps the keys sorted alphabetically, unlike Map.of, whose iteration
                // order is unspecified.
                Map<String, String> result = new TreeMap<>();
                for (int index = 0; index < values.length; index += 2) {
                        result.put(values[index], values[index + 1]);
                }
                return result;
        }

        private static Map<String, Object> marker(String type, int x, int y, int z, String facing,
                        Map<String, String> settings) {
                // Settings are copied into a TreeMap so their keys sort. Map.of rejects null
                // values, so facing and settings must be non-null.
                return Map.of("type", type, "worldPosition", point(new Geometry.BlockPosition(x, y, z)),
                                "facing", facing, "settings", new TreeMap<>(settings));
        }

        private static Map<String, Integer> point(Geometry.BlockPosition position) {
                // The coordinates are autoboxed into an immutable map whose keys are x, y and z.
                return Map.of("x", position.x(), "y", position.y(), "z", position.z());
        }

}
