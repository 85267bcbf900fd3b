/*
 * Checks a loaded asset bundle and collects each problem as a ValidationIssue instead of stopping
 * at the first one. The runtime definition is decoded first; if that fails, a report holding only
 * that issue is returned under the manifest's identity. Otherwise the checks run in turn: the
 * definition's invariants, its serialized form, the manifest fields, the fixed entry paths, each
 * listed structure's hash and NBT, the set of structure entries, the content hash and both
 * embedded reports. The final report is built under the definition's identity.
 */
package de.quavero.settlements.common.validation;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import de.quavero.settlements.common.bundle.DtcAssetBundle;
import de.quavero.settlements.common.codec.DtcJson;
import de.quavero.settlements.common.crypto.ContentHash;
import de.quavero.settlements.common.crypto.Hashing;
import de.quavero.settlements.common.model.AssetDefinition;
import de.quavero.settlements.common.model.AssetManifest;
import de.quavero.settlements.common.model.DependencyReport;
import de.quavero.settlements.common.model.StructurePart;
import de.quavero.settlements.common.model.ValidationStatus;
import de.quavero.settlements.common.nbt.StructureTemplateNbt;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public final class BundleValidator {
    public ValidationReport validate(DtcAssetBundle bundle) {
        List<ValidationIssue> issues = new ArrayList<>();
        byte[] definitionBytes;
        AssetDefinition definition;
        // Every later check needs the decoded definition, so a runtime failure while reading or
        // decoding it ends validation here.
        try {
            definitionBytes = bundle.requireEntry(bundle.manifest().runtimeDefinitionPath());
            definition = DtcJson.decodeAssetDefinition(definitionBytes);
        } catch (RuntimeException exception) {
            issues.add(new ValidationIssue("BUNDLE_DEFINITION_JSON", Severity.ERROR,
                    "runtime/definition.json", exception.getMessage()));
            return ValidationReport.of(
                    bundle.manifest().assetId(), bundle.manifest().assetType(), issues);
        }
        // The semantic validator's issues and the byte-level checks on the same serialized JSON
        // are merged into one list.
        issues.addAll(AssetValidation.validate(definition).issues());
        issues.addAll(SerializedDefinitionChecks.validate(definitionBytes, definition));
        // Only schema versions 1 to 3 are recognised. A separate check below also requires the
        // definition and manifest to carry the same version.
        if (bundle.manifest().schemaVersion() != 1
                && bundle.manifest().schemaVersion() != 2
                && bundle.manifest().schemaVersion() != 3) {
            issues.add(new ValidationIssue("MANIFEST_SCHEMA", Severity.ERROR,
                    "manifest.json", "only schema_version 1, 2 and 3 are supported"));
        }
        if (!definition.assetId().equals(bundle.manifest().assetId())) {
            issues.add(new ValidationIssue("MANIFEST_ASSET_ID", Severity.ERROR,
                    "manifest.json", "manifest and definition asset ids differ"));
        }
        if (definition.assetType() != bundle.manifest().assetType()) {
            issues.add(new ValidationIssue("MANIFEST_ASSET_TYPE", Severity.ERROR,
                    "manifest.json", "manifest and definition asset types differ"));
        }
        if (definition.schemaVersion() != bundle.manifest().schemaVersion()) {
            issues.add(new ValidationIssue("MANIFEST_SCHEMA", Severity.ERROR,
                    "manifest.json", "manifest and definition schema versions differ"));
        }
        if (!definition.contentHash().equals(bundle.manifest().contentHash())) {
            issues.add(new ValidationIssue("MANIFEST_CONTENT_HASH", Severity.ERROR,
                    "manifest.json", "manifest and definition content hashes differ"));
        }
        if (!definition.dependencyMods().equals(bundle.manifest().dependencies())) {
            issues.add(new ValidationIssue("MANIFEST_DEPENDENCIES", Severity.ERROR,
                    "manifest.json", "manifest and definition dependencies differ"));
        }
        if (bundle.manifest().createdAt() == null) {
            issues.add(new ValidationIssue("MANIFEST_TIMESTAMP", Severity.ERROR,
                    "manifest.json", "created_at is required"));
        }
        // The manifest must itself claim VALID or VALID_WITH_WARNINGS; UNKNOWN or any other status
        // is an error.
        if (!accepted(bundle.manifest().validationStatus())) {
            issues.add(new ValidationIssue("MANIFEST_STATUS", Severity.ERROR,
                    "manifest.json", "manifest status must be VALID or VALID_WITH_WARNINGS"));
        }

        validateFixedPaths(bundle, issues);
        if (!definition.structureParts().equals(bundle.manifest().runtimeStructures())) {
            issues.add(new ValidationIssue("MANIFEST_STRUCTURE_PARTS", Severity.ERROR,
                    "manifest.json", "manifest and definition structure part lists must match exactly"));
        }
        // Holds the bytes of each listed structure that could be read, keyed by bundle path. The
        // map feeds both the entry-set comparison and the content hash.
        Map<String, byte[]> structureBytesByPath = new HashMap<>();
        for (StructurePart part : bundle.manifest().runtimeStructures()) {
            try {
                byte[] data = bundle.requireEntry(part.bundlePath());
                structureBytesByPath.put(part.bundlePath(), data);
                // A hash mismatch is recorded, but the bytes stay in the map and NBT inspection
                // still runs, so one part can yield both issues.
                if (!Hashing.matches(data, part.sha256())) {
                    issues.add(new ValidationIssue("STRUCTURE_HASH", Severity.ERROR,
                            part.bundlePath(), "structure hash does not match manifest"));
                }
                try {
                    StructureTemplateNbt.inspect(data);
                } catch (IOException exception) {
                    issues.add(new ValidationIssue("STRUCTURE_NBT", Severity.ERROR,
                            part.bundlePath(), exception.getMessage()));
                }
            } catch (RuntimeException exception) {
                // A runtime failure while reading or hashing a part is recorded under its path,
                // and the loop continues with the next part.
                issues.add(new ValidationIssue("STRUCTURE_MISSING", Severity.ERROR,
                        part.bundlePath(), exception.getMessage()));
            }
        }
        // The comparison uses the paths that were actually read. A listed part stored outside
        // runtime/structures/, or an unlisted file under that prefix, makes the two sets differ.
        Set<String> manifestStructures = new HashSet<>(structureBytesByPath.keySet());
        Set<String> actualStructures = bundle.entries().keySet().stream()
                .filter(path -> path.startsWith("runtime/structures/"))
                .collect(Collectors.toSet());
        if (!actualStructures.equals(manifestStructures)) {
            issues.add(new ValidationIssue("UNLISTED_RUNTIME_STRUCTURE", Severity.ERROR,
                    "runtime/structures/", "runtime structure entries must exactly match the manifest"));
        }
        // The content hash is recomputed only when both the part lists and the entry sets agree;
        // otherwise the bytes handed to ContentHash would not correspond to the definition's
        // parts. A runtime failure in the computation becomes its own issue.
        if (definition.structureParts().equals(bundle.manifest().runtimeStructures())
                && actualStructures.equals(manifestStructures)) {
            try {
                if (!ContentHash.compute(definition, structureBytesByPath)
                        .equals(definition.contentHash())) {
                    issues.add(new ValidationIssue("CONTENT_HASH_MISMATCH", Severity.ERROR,
                            "runtime/definition.json", "content_hash does not match canonical definition and runtime structure bytes"));
                }
            } catch (RuntimeException exception) {
                issues.add(new ValidationIssue("CONTENT_HASH_INPUT", Severity.ERROR,
                        "runtime/definition.json", exception.getMessage()));
            }
        }
        validateEmbeddedReports(bundle, definition, issues);
        // Unlike the early return, this report is keyed by the definition's asset id and type.
        // These may differ from the manifest's, and any difference has already been reported
        // above.
        return ValidationReport.of(definition.assetId(), definition.assetType(), issues);
    }

    /**
     * Each manifest path field must equal its fixed bundle location exactly, and each mismatch
     * adds its own issue naming the field.
     */
    private static void validateFixedPaths(DtcAssetBundle bundle, List<ValidationIssue> issues) {
        AssetManifest manifest = bundle.manifest();
        fixed(manifest.sourceStructurePath(), "source/project_structure.nbt",
                "source_structure_path", issues);
        fixed(manifest.editorMetadataPath(), "source/editor_metadata.json",
                "editor_metadata_path", issues);
        fixed(manifest.runtimeDefinitionPath(), "runtime/definition.json",
                "runtime_definition_path", issues);
        fixed(manifest.validationReportPath(), "reports/validation.json",
                "validation_report_path", issues);
        fixed(manifest.dependencyReportPath(), "reports/dependencies.json",
                "dependency_report_path", issues);
    }

    private static void fixed(String actual, String expected, String field,
            List<ValidationIssue> issues) {
        if (!expected.equals(actual)) {
            issues.add(new ValidationIssue("MANIFEST_FIXED_PATH", Severity.ERROR,
                    "manifest.json." + field, field + " must be " + expected));
        }
    }

    /**
     * Each embedded report is read and decoded in its own try, so a failure in the validation
     * report does not stop the dependency report from being checked. Any runtime error becomes a
     * single issue for that report.
     */
    private static void validateEmbeddedReports(DtcAssetBundle bundle,
            AssetDefinition definition, List<ValidationIssue> issues) {
        try {
            byte[] validationBytes = bundle.requireEntry("reports/validation.json");
            ValidationReport report = DtcJson.fromJson(
                    validationBytes, ValidationReport.class);
            // Status is checked twice, once as decoded by DtcJson and once from the raw JSON
            // through declaredStatus; both readings must be VALID or VALID_WITH_WARNINGS.
            if (report.reportSchemaVersion() != 1
                    || !report.assetId().equals(definition.assetId())
                    || report.assetType() != definition.assetType()
                    || !accepted(report.status())
                    || !accepted(declaredStatus(validationBytes))) {
                issues.add(new ValidationIssue("VALIDATION_REPORT", Severity.ERROR,
                        "reports/validation.json", "validation report schema, identity, type and status must match the asset"));
            }
        } catch (RuntimeException exception) {
            issues.add(new ValidationIssue("VALIDATION_REPORT", Severity.ERROR,
                    "reports/validation.json", "invalid validation report: "
                    + exception.getMessage()));
        }
        try {
            DependencyReport report = DtcJson.fromJson(
                    bundle.requireEntry("reports/dependencies.json"),
                    DependencyReport.class);
            // The dependency report must use schema 1, list exactly the definition's dependency
            // mods and report none as missing.
            if (report.reportSchemaVersion() != 1
                    || !report.declaredDependencies().equals(definition.dependencyMods())
                    || !report.missingDependencies().isEmpty()
                    || !accepted(report.status())) {
                issues.add(new ValidationIssue("DEPENDENCY_REPORT", Severity.ERROR,
                        "reports/dependencies.json", "dependency report must be schema 1, resolved and match the definition"));
            }
        } catch (RuntimeException exception) {
            issues.add(new ValidationIssue("DEPENDENCY_REPORT", Severity.ERROR,
                    "reports/dependencies.json", "invalid dependency report: "
                    + exception.getMessage()));
        }
    }

    private static boolean accepted(ValidationStatus status) {
        return status == ValidationStatus.VALID
                || status == ValidationStatus.VALID_WITH_WARNINGS;
    }

    /**
     * Reads the top-level status field directly from the JSON text. A missing or non-primitive
     * field, or an unknown constant name, yields UNKNOWN, which accepted rejects. Text that is not
     * a JSON object makes the parse or getAsJsonObject throw, and the caller turns that into a
     * VALIDATION_REPORT issue.
     */
    private static ValidationStatus declaredStatus(byte[] bytes) {
        JsonElement status = JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8))
                .getAsJsonObject().get("status");
        if (status == null || !status.isJsonPrimitive()) {
            return ValidationStatus.UNKNOWN;
        }
        try {
            return ValidationStatus.valueOf(status.getAsString());
        } catch (IllegalArgumentException invalid) {
            return ValidationStatus.UNKNOWN;
        }
    }
}
