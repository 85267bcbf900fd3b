/*
 * One indexed structure file of an asset with its bounds; the SHA-256 text is lowercased with
 * Locale.ROOT.
 */
package de.quavero.settlements.common.model;

import java.util.Locale;

public record StructurePart(
        int index,
        String bundlePath,
        Geometry.Bounds bounds,
        String sha256
) {
    public StructurePart {
        bundlePath = ModelSupport.text(bundlePath);
        sha256 = ModelSupport.text(sha256).toLowerCase(Locale.ROOT);
    }
}
