/*
 * Compares a serialized asset document with its decoded definition, so that sleeper types changed
 * during decoding show up as errors. It only handles building definitions. It parses the raw UTF-8
 * bytes with Gson, then pairs each serialized sleeper_anchors entry with the decoded anchor at the
 * same index and compares sleeper_type strings with the decoded type's name().
 */
package de.quavero.settlements.common.validation;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.quavero.settlements.common.model.AssetDefinition;
import de.quavero.settlements.common.model.BuildingDefinition;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** Detects drift between a serialized asset document and its decoded definition. */
public final class SerializedDefinitionChecks {
    private SerializedDefinitionChecks() {
    }

    public static List<ValidationIssue> validate(byte[] definitionUtf8, AssetDefinition definition) {
        // Other asset kinds have no serialized checks here, so they get an empty list.
        if (!(definition instanceof BuildingDefinition building)) return List.of();
        var issues = new ArrayList<ValidationIssue>();
        JsonObject json;
        try {
            var element = JsonParser.parseString(new String(definitionUtf8, StandardCharsets.UTF_8));
            if (!element.isJsonObject()) {
                return List.of(documentIssue("definition is not a JSON object"));
            }
            json = element.getAsJsonObject();
        } catch (RuntimeException exception) {
            return List.of(documentIssue("definition JSON cannot be inspected: " + exception.getMessage()));
        }
        var sleepers = json.get("sleeper_anchors");
        // A document that has no sleeper_anchors array is not checked.
        if (sleepers == null || !sleepers.isJsonArray()) return issues;
        var serializedSleepers = sleepers.getAsJsonArray();
        // Different counts make pairing by index meaningless, so only the count error is returned.
        if (serializedSleepers.size() != building.sleeperAnchors().size()) {
            issues.add(documentIssue("serialized and decoded sleeper counts differ"));
            return List.copyOf(issues);
        }
        for (int index = 0; index < serializedSleepers.size(); index++) {
            var element = serializedSleepers.get(index);
            if (!element.isJsonObject()) continue;
            var typeElement = element.getAsJsonObject().get("sleeper_type");
            // Entries with no sleeper_type, or a JSON null one, are skipped without an issue.
            if (typeElement == null || typeElement.isJsonNull()) continue;
            String path = "$.sleeper_anchors[" + index + "].sleeper_type";
            if (!typeElement.isJsonPrimitive() || !typeElement.getAsJsonPrimitive().isString()) {
                issues.add(new ValidationIssue("DEFINITION_ENUM_DRIFT", Severity.ERROR, path,
                        "serialized sleeper_type must be a string"));
                continue;
            }
            String serialized = typeElement.getAsString();
            String decoded = building.sleeperAnchors().get(index).sleeperType().name();
            // The comparison is case-sensitive. A serialized spelling that differs only in letter
            // case from the decoded name still counts as drift.
            if (!serialized.equals(decoded)) {
                issues.add(new ValidationIssue("DEFINITION_ENUM_DRIFT", Severity.ERROR, path,
                        "serialized sleeper_type " + serialized + " decoded as " + decoded
                                + "; Studio and runtime common libraries are inconsistent"));
            }
        }
        return List.copyOf(issues);
    }

    private static ValidationIssue documentIssue(String message) {
        return new ValidationIssue("DEFINITION_DOCUMENT_DRIFT", Severity.ERROR, "$", message);
    }
}
