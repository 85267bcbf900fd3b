/*
 * Holds an editor project's stored state: asset identity, several bounds, an origin, anchor ids,
 * dependencies, free-form metadata, timestamps and a content hash. Only the strings and
 * collections are normalized; projectType, bounds, origin and timestamps are stored as given.
 */
package de.quavero.settlements.common.model;

import static de.quavero.settlements.common.model.ModelSupport.sortedMap;
import static de.quavero.settlements.common.model.ModelSupport.sortedStrings;
import static de.quavero.settlements.common.model.ModelSupport.text;

import de.quavero.settlements.common.model.Geometry.BlockPosition;
import de.quavero.settlements.common.model.Geometry.Bounds;
import java.time.Instant;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public record EditorProjectMetadata(
        int schemaVersion,
        AssetType projectType,
        String assetId,
        Bounds selectionBounds,
        Bounds propertyBounds,
        Bounds missionBounds,
        BlockPosition origin,
        List<String> anchorIds,
        List<String> dependencies,
        Map<String, String> projectMetadata,
        Instant createdAt,
        Instant updatedAt,
        String contentHash) {
    public EditorProjectMetadata {
        assetId = text(assetId);
        anchorIds = sortedStrings(anchorIds);
        dependencies = sortedStrings(dependencies);
        projectMetadata = sortedMap(projectMetadata);
        // Lowercasing with Locale.ROOT keeps the result independent of the default locale, so
        // "AB12" and "ab12" are stored as the same hash.
        contentHash = text(contentHash).toLowerCase(Locale.ROOT);
    }
}
