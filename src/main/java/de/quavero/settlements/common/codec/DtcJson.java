/*
 * Gson-based JSON codec that writes canonical text: object keys are sorted at every level, fields
 * are named in snake_case, nulls are kept, Instants become ISO-8601 strings, and each document
 * ends in a newline. Asset definitions take their own path. Encoding adds the asset_type
 * discriminator and strips building fields newer than the definition's schema_version. Decoding
 * reads asset_type to pick BuildingDefinition or RoadDefinition and reconciles the single
 * road_frontage with the road_frontages list. encodeAssetDefinitionForContentHash builds a further
 * reduced form with content_hash blanked and default and legacy fields dropped. toJson and
 * fromJson route AssetDefinition through these paths.
 */
package de.quavero.settlements.common.codec;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import de.quavero.settlements.common.model.AssetDefinition;
import de.quavero.settlements.common.model.AssetType;
import de.quavero.settlements.common.model.BuildingDefinition;
import de.quavero.settlements.common.model.RoadDefinition;

import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.Comparator;
import java.util.Map;

public final class DtcJson {
    /**
     * The naming policy maps Java fields to lower-case underscore names, for example lootNodes to
     * loot_nodes, which is why the string keys below are in snake case.
     */
    private static final Gson GSON = new GsonBuilder()
        .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
        .disableHtmlEscaping()
        .serializeNulls()
        .registerTypeAdapter(Instant.class, new InstantAdapter())
        .create();

    private DtcJson() {}

    public static String toJson(Object value) {
        // Definitions are sent to encodeAssetDefinition, so the discriminator and the schema
        // pruning also apply when they arrive through the generic entry point.
        if (value instanceof AssetDefinition definition) {
            return encodeAssetDefinition(definition);
        }
        // canonicalize rebuilds the tree with sorted keys, so equal values always produce
        // byte-identical text.
        return GSON.toJson(canonicalize(GSON.toJsonTree(value))) + '\n';
    }

    public static byte[] toJsonBytes(Object value) {
        return toJson(value).getBytes(StandardCharsets.UTF_8);
    }

    public static <T> T fromJson(String text, Class<T> type) {
        // Only the exact AssetDefinition class goes through the decoder. Asking for
        // BuildingDefinition.class directly skips the asset_type check, the defaults and the
        // frontage reconciliation.
        if (type == AssetDefinition.class) {
            return type.cast(decodeAssetDefinition(text));
        }
        try {
            // Parse errors come back from parse as JsonParseException and are wrapped again here
            // with the target type's name.
            return GSON.fromJson(parse(text), type);
        } catch (RuntimeException exception) {
            throw new JsonParseException("Invalid JSON for " + type.getSimpleName(), exception);
        }
    }

    public static <T> T fromJson(byte[] bytes, Class<T> type) {
        return fromJson(new String(bytes, StandardCharsets.UTF_8), type);
    }

    public static String encodeAssetDefinition(AssetDefinition definition) {
        JsonObject json = GSON.toJsonTree(definition).getAsJsonObject();
        // asset_type is written from assetType() so that decodeAssetDefinition can later choose
        // the concrete class.
        json.addProperty("asset_type", definition.assetType().name());
        omitFutureBuildingFieldsFromLegacySchemas(definition, json);
        return GSON.toJson(canonicalize(json)) + '\n';
    }

    public static byte[] encodeAssetDefinitionBytes(AssetDefinition definition) {
        return encodeAssetDefinition(definition).getBytes(StandardCharsets.UTF_8);
    }

    public static byte[] encodeAssetDefinitionForContentHash(AssetDefinition definition) {
        JsonObject json = GSON.toJsonTree(definition).getAsJsonObject();
        json.addProperty("asset_type", definition.assetType().name());
        // Blanking content_hash makes the hashed bytes independent of whatever hash value is
        // stored in the definition.
        json.addProperty("content_hash", "");
        omitFutureBuildingFieldsFromLegacySchemas(definition, json);
        // An empty loot_nodes is dropped because decoding fills in an empty list when the key is
        // missing; a definition with and without that empty list therefore hashes the same.
        if (definition instanceof BuildingDefinition building && building.lootNodes().isEmpty()) {
            json.remove("loot_nodes");
        }
        // Buildings at schema 2 or lower hash without mission_tier, city_group and the
        // sleeper_type of each anchor.
        if (definition instanceof BuildingDefinition && definition.schemaVersion() <= 2) {
            json.remove("mission_tier");
            json.remove("city_group");
            JsonArray anchors = json.getAsJsonArray("sleeper_anchors");
            if (anchors != null) {
                anchors.forEach(element -> {
                    if (element.isJsonObject()) {
                        element.getAsJsonObject().remove("sleeper_type");
                    }
                });
            }
        }
        // Default frontage fields are dropped both from road_frontage and from every
        // road_frontages entry. A connector_width of 0 and a blank connection_category hash as if
        // they were absent.
        if (definition instanceof BuildingDefinition) {
            omitDefaultRoadFrontageFields(json.has("road_frontage")
                && json.get("road_frontage").isJsonObject()
                    ? json.getAsJsonObject("road_frontage") : null);
            JsonArray frontagesForHash = json.getAsJsonArray("road_frontages");
            if (frontagesForHash != null) {
                frontagesForHash.forEach(element -> {
                    if (element.isJsonObject()) {
                        omitDefaultRoadFrontageFields(element.getAsJsonObject());
                    }
                });
            }
            if (definition.schemaVersion() < 5) {
                json.remove("road_frontages");
            }
        }
        // Buildings at schema 1 also hash without the localized and mission fields, and without
        // the pose, activation and spawn fields of each anchor.
        if (definition.schemaVersion() == 1 && definition.assetType() == AssetType.BUILDING) {
            json.remove("localized_names");
            json.remove("localized_descriptions");
            json.remove("mission_capabilities");
            json.remove("mission_markers");
            JsonArray anchors = json.getAsJsonArray("sleeper_anchors");
            if (anchors != null) {
                anchors.forEach(element -> {
                    if (element.isJsonObject()) {
                        element.getAsJsonObject().remove("pose");
                        element.getAsJsonObject().remove("activation_radius");
                        element.getAsJsonObject().remove("activation_delay_ticks");
                        element.getAsJsonObject().remove("spawn_probability");
                    }
                });
            }
        }
        return (GSON.toJson(canonicalize(json)) + '\n').getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Removal thresholds: below 6 catalog_policy is dropped; below 5 road_frontages; below 4
     * basement_scan, loot_scan and each loot node's audit. A schema 4 building, for example, keeps
     * basement_scan but loses road_frontages and catalog_policy.
     */
    private static void omitFutureBuildingFieldsFromLegacySchemas(
        AssetDefinition definition, JsonObject object) {
        if (!(definition instanceof BuildingDefinition)) {
            return;
        }
        if (definition.schemaVersion() < 6) {
            object.remove("catalog_policy");
        }
        if (definition.schemaVersion() < 5) {
            object.remove("road_frontages");
        }
        if (definition.schemaVersion() < 4) {
            object.remove("basement_scan");
            object.remove("loot_scan");
            JsonArray lootNodes = object.getAsJsonArray("loot_nodes");
            if (lootNodes != null) {
                lootNodes.forEach(element -> {
                    if (element.isJsonObject()) {
                        element.getAsJsonObject().remove("audit");
                    }
                });
            }
        }
    }

    public static AssetDefinition decodeAssetDefinition(String text) {
        JsonElement parsed = parse(text);
        if (!parsed.isJsonObject()) {
            throw new JsonParseException("Asset definition must be a JSON object");
        }
        JsonObject root = parsed.getAsJsonObject();
        JsonElement typeElement = root.get("asset_type");
        if (typeElement == null || !typeElement.isJsonPrimitive()) {
            throw new JsonParseException("Asset definition is missing asset_type");
        }
        AssetType type;
        try {
            // valueOf is case-sensitive, so "building" is rejected as unsupported; only the exact
            // constant name such as "BUILDING" is accepted.
            type = AssetType.valueOf(typeElement.getAsString());
        } catch (IllegalArgumentException exception) {
            throw new JsonParseException("Unsupported asset_type: " + typeElement, exception);
        }
        if (type == AssetType.BUILDING) {
            // A missing or non-primitive schema_version counts as 0, so any catalog_policy on such
            // a building is rejected.
            int schemaVersion = root.has("schema_version") && root.get("schema_version").isJsonPrimitive()
                ? root.get("schema_version").getAsInt() : 0;
            if (schemaVersion < 6 && root.has("catalog_policy")) {
                throw new JsonParseException("catalog_policy requires building schema_version 6 or newer");
            }
            // max_per_settlement defaults to 1 and loot_nodes to an empty array before binding, so
            // older documents without these keys still decode.
            if (!root.has("max_per_settlement")) {
                root.addProperty("max_per_settlement", 1);
            }
            if (!root.has("loot_nodes")) {
                root.add("loot_nodes", new JsonArray());
            }
            JsonArray frontages = root.has("road_frontages")
                && root.get("road_frontages").isJsonArray()
                    ? root.getAsJsonArray("road_frontages") : null;
            JsonObject legacyFrontage = root.has("road_frontage")
                && root.get("road_frontage").isJsonObject()
                    ? root.getAsJsonObject("road_frontage") : null;
            // With no list, a list is built from road_frontage, or left empty when that is absent
            // too. With a non-empty list and no road_frontage, road_frontage becomes a copy of the
            // first entry. When both are present they must be equal. An empty list is left as it
            // is.
            if (frontages == null) {
                JsonArray synthesized = new JsonArray();
                if (legacyFrontage != null) {
                    synthesized.add(legacyFrontage.deepCopy());
                }
                root.add("road_frontages", synthesized);
            } else if (!frontages.isEmpty()) {
                JsonObject canonicalFirst = frontages.get(0).getAsJsonObject();
                if (legacyFrontage == null) {
                    root.add("road_frontage", canonicalFirst.deepCopy());
                } else if (!legacyFrontage.equals(canonicalFirst)) {
                    throw new JsonParseException(
                        "road_frontage must equal canonical road_frontages[0]");
                }
            }
        }
        try {
            // The switch covers both AssetType constants, and binding errors are rewrapped with
            // the type name.
            return switch (type) {
                case BUILDING -> GSON.fromJson(root, BuildingDefinition.class);
                case ROAD -> GSON.fromJson(root, RoadDefinition.class);
            };
        } catch (RuntimeException exception) {
            throw new JsonParseException("Invalid " + type + " definition", exception);
        }
    }

    public static AssetDefinition decodeAssetDefinition(byte[] bytes) {
        return decodeAssetDefinition(new String(bytes, StandardCharsets.UTF_8));
    }

    private static void omitDefaultRoadFrontageFields(JsonObject object) {
        if (object == null) {
            return;
        }
        // A width counts as default when it is missing, JSON null or 0; a category counts as
        // default when it is missing, null or blank.
        JsonElement width = object.get("connector_width");
        if (width == null || width.isJsonNull()
            || (width.isJsonPrimitive() && width.getAsInt() == 0)) {
            object.remove("connector_width");
        }
        JsonElement category = object.get("connection_category");
        if (category == null || category.isJsonNull()
            || (category.isJsonPrimitive() && category.getAsString().isBlank())) {
            object.remove("connection_category");
        }
    }

    private static JsonElement parse(String text) {
        if (text == null) {
            throw new JsonParseException("JSON must not be null");
        }
        try {
            return JsonParser.parseString(text);
        } catch (RuntimeException exception) {
            throw new JsonParseException("Malformed JSON", exception);
        }
    }

    /**
     * New arrays and objects are built, so the input tree is left unchanged. Array order is kept
     * and only object keys are sorted, by String order, so uppercase keys come before lowercase
     * ones.
     */
    private static JsonElement canonicalize(JsonElement element) {
        if (element == null || element.isJsonNull() || element.isJsonPrimitive()) {
            return element;
        }
        if (element.isJsonArray()) {
            JsonArray array = new JsonArray();
            element.getAsJsonArray().forEach(value -> array.add(canonicalize(value)));
            return array;
        }
        JsonObject object = new JsonObject();
        element.getAsJsonObject().entrySet().stream()
            .sorted(Comparator.comparing(Map.Entry::getKey))
            .forEach(entry -> object.add(entry.getKey(), canonicalize(entry.getValue())));
        return object;
    }

    private static final class InstantAdapter
        implements JsonSerializer<Instant>, JsonDeserializer<Instant>
    {
        @Override
        public JsonElement serialize(Instant value, Type type, JsonSerializationContext context) {
            return value == null ? null : new JsonPrimitive(value.toString());
        }

        @Override
        public Instant deserialize(JsonElement element, Type type, JsonDeserializationContext context) {
            try {
                // A non-string element such as an array makes getAsString throw
                // IllegalStateException, which is reported the same way as a badly formatted
                // timestamp.
                return Instant.parse(element.getAsString());
            } catch (DateTimeParseException | IllegalStateException exception) {
                throw new JsonParseException("Invalid ISO-8601 instant", exception);
            }
        }
    }
}
