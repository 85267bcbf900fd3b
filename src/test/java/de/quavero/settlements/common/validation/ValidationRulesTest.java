/*
 * Each definition case parses the example's runtime/definition.json into Gson, makes one edit,
 * decodes it again with DtcJson, runs AssetValidation and compares the set of issue codes. The
 * last test instead runs BundleValidator on whole bundles, swapping in a changed manifest or
 * entry.
 */
package de.quavero.settlements.common.validation;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import de.quavero.settlements.common.bundle.DtcAssetBundle;
import de.quavero.settlements.common.codec.DtcJson;
import de.quavero.settlements.common.example.ExampleBundleFactory;
import de.quavero.settlements.common.model.AssetManifest;
import de.quavero.settlements.common.model.AssetType;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import org.junit.jupiter.api.Test;

/** Each case takes an example definition or bundle and changes one thing. */
class ValidationRulesTest {
    private static final DtcAssetBundle HOUSE = ExampleBundleFactory.create(AssetType.BUILDING);
    private static final DtcAssetBundle ROAD = ExampleBundleFactory.create(AssetType.ROAD);

    /**
     * A set ignores both order and repeats, so a case only fixes which codes appear.
     */
    private static Set<String> codes(ValidationReport report) {
        return report.issues().stream().map(ValidationIssue::code).collect(Collectors.toSet());
    }

    private static Set<String> definitionCodes(DtcAssetBundle bundle, Consumer<JsonObject> change) {
        // A new JSON tree is parsed on every call. Edits therefore never reach the shared HOUSE
        // and ROAD bundles.
        JsonObject json = JsonParser.parseString(new String(bundle.requireEntry("runtime/definition.json"),
                StandardCharsets.UTF_8)).getAsJsonObject();
        change.accept(json);
        return codes(AssetValidation.validate(DtcJson.decodeAssetDefinition(json.toString())));
    }

    private static JsonObject first(JsonObject json, String array) {
        return json.getAsJsonArray(array).get(0).getAsJsonObject();
    }

    @Test
    void commonDefinitionChecks() {
        // The unchanged house must produce no issues; every other case here depends on this
        // baseline.
        assertEquals(Set.of(), definitionCodes(HOUSE, json -> { }));
        // Uppercase in building_id and a ".." segment in road_id both raise ASSET_ID, so both
        // kinds of id are checked by the same rule.
        assertEquals(Set.of("ASSET_ID"), definitionCodes(HOUSE, json -> json.addProperty("building_id", "Test_House")));
        assertEquals(Set.of("ASSET_ID"), definitionCodes(ROAD, json -> json.addProperty("road_id", "roads/../x")));
        assertEquals(Set.of("CONTENT_HASH"), definitionCodes(ROAD, json -> json.addProperty("content_hash", "abc")));
        assertEquals(Set.of("VALIDATION_STATUS"),
                definitionCodes(HOUSE, json -> json.addProperty("validation_status", "REVIEW_REQUIRED")));
        assertEquals(Set.of("DEPENDENCY_MOD_ID"), definitionCodes(ROAD, json -> json.add("dependency_mods",
                JsonParser.parseString("[\"X\"]"))));
        // Setting the first part's index to 1 raises two codes: one for the path and one for the
        // sequence.
        assertEquals(Set.of("STRUCTURE_PART_PATH", "STRUCTURE_PART_SEQUENCE"),
                definitionCodes(ROAD, json -> first(json, "structure_parts").addProperty("index", 1)));
    }

    @Test
    void buildingPlacementRules() {
        // x=9 puts the origin outside the structure.
        assertEquals(Set.of("ORIGIN_OUTSIDE"), definitionCodes(HOUSE, json -> json.add("origin",
                JsonParser.parseString("{\"x\":9,\"y\":0,\"z\":0}"))));
        // A side of UP is invalid in itself, and the frontage then also fails the edge check.
        assertEquals(Set.of("ROAD_FRONTAGE_SIDE", "ROAD_FRONTAGE_EDGE"),
                definitionCodes(HOUSE, json -> json.getAsJsonObject("road_frontage").addProperty("side", "UP")));
        // Changing only z to 3 takes the frontage off its edge.
        assertEquals(Set.of("ROAD_FRONTAGE_EDGE"), definitionCodes(HOUSE, json ->
                json.getAsJsonObject("road_frontage").getAsJsonObject("position").addProperty("z", 3)));
        // The first entrance now points at the frontage id "back".
        assertEquals(Set.of("ENTRANCE_FRONTAGE_REFERENCE"),
                definitionCodes(HOUSE, json -> first(json, "entrances").addProperty("road_frontage_id", "back")));
    }

    @Test
    void roadModuleRules() {
        // The unchanged road must produce no issues.
        assertEquals(Set.of(), definitionCodes(ROAD, json -> { }));
        // Declaring the module a CORNER does not fit the example's connectors.
        assertEquals(Set.of("ROAD_TOPOLOGY"), definitionCodes(ROAD, json -> json.addProperty("module_type", "CORNER")));
        assertEquals(Set.of("ROAD_CONNECTOR_ID"),
                definitionCodes(ROAD, json -> first(json, "connectors_south").addProperty("connector_id", "north")));
        // Changing only the road width of one north connector raises an edge mismatch.
        assertEquals(Set.of("ROAD_EDGE_MISMATCH"), definitionCodes(ROAD, json -> first(json, "connectors_north")
                .getAsJsonObject("edge_signature").addProperty("road_width", 6)));
        // A null edge signature is reported as an issue, not thrown.
        assertEquals(Set.of("ROAD_EDGE_SIGNATURE"),
                definitionCodes(ROAD, json -> first(json, "connectors_north").add("edge_signature", JsonNull.INSTANCE)));
    }

    @Test
    void bundleValidatorComparesManifestReportsAndStructures() {
        BundleValidator validator = new BundleValidator();
        assertEquals(Set.of(), codes(validator.validate(HOUSE)));

        AssetManifest m = HOUSE.manifest();
        // The copied manifest differs only in its asset id.
        AssetManifest renamed = new AssetManifest(m.schemaVersion(), "other_house", m.assetType(),
                m.sourceStructurePath(), m.editorMetadataPath(), m.runtimeDefinitionPath(), m.runtimeStructures(),
                m.validationReportPath(), m.dependencyReportPath(), m.dependencies(), m.createdAt(),
                m.contentHash(), m.validationStatus());
        assertEquals(Set.of("MANIFEST_ASSET_ID"), codes(validator.validate(new DtcAssetBundle(renamed, HOUSE.entries()))));

        // The entries are copied into a new HashMap so the shared HOUSE bundle stays unchanged.
        Map<String, byte[]> entries = new HashMap<>(HOUSE.entries());
        // A stored report that holds an error makes the bundle fail, even though its definition is
        // valid.
        entries.put("reports/validation.json", DtcJson.toJsonBytes(ValidationReport.of("test_house",
                AssetType.BUILDING, List.of(new ValidationIssue("X", Severity.ERROR, "$", "bad")))));
        assertEquals(Set.of("VALIDATION_REPORT"), codes(validator.validate(new DtcAssetBundle(m, entries))));

        entries = new HashMap<>(HOUSE.entries());
        // Three bytes that are not NBT fail the stored hash, the NBT parse and the content-hash
        // input check, all at once.
        entries.put("runtime/structures/part_0.nbt", new byte[] {1, 2, 3});
        assertEquals(Set.of("STRUCTURE_HASH", "STRUCTURE_NBT", "CONTENT_HASH_INPUT"),
                codes(validator.validate(new DtcAssetBundle(m, entries))));
    }
}
