/*
 * Maps an asset type and a parsed id to fixed paths under data/b7_settlements inside the resource
 * root. Every path goes through SafePaths.resolveInside, and the per-asset methods accept only ids
 * in NAMESPACE. For example, BUILDING with id path tavern and part 2 gives
 * data/b7_settlements/structure/building/tavern/part_2.nbt.
 */
package de.quavero.settlements.common.importer;

import de.quavero.settlements.common.model.AssetType;
import de.quavero.settlements.common.util.AssetIds;
import de.quavero.settlements.common.util.SafePaths;

import java.nio.file.Path;

/** Installed-mod resource layout for imported data-driven assets. */
public final class RuntimeAssetLayout {
    public static final String NAMESPACE = "b7_settlements";
    private final Path resourceRoot;

    public RuntimeAssetLayout(Path resourceRoot) {
        // The root is normalized once, so callers can use resourceRoot() directly as an allowed
        // root for symbolic-link checks.
        this.resourceRoot = resourceRoot.toAbsolutePath().normalize();
    }

    public Path resourceRoot() { return resourceRoot; }

    public Path definition(AssetType type, AssetIds.ParsedAssetId assetId) {
        requireNamespace(assetId);
        return SafePaths.resolveInside(resourceRoot, "data/" + NAMESPACE + "/" + type.directoryName()
            + "/" + assetId.path() + ".json");
    }

    public Path structurePart(AssetType type, AssetIds.ParsedAssetId assetId, int partIndex) {
        requireNamespace(assetId);
        // Without this check, index -1 would produce a part_-1.nbt file name.
        if (partIndex < 0) throw new IllegalArgumentException("part index must be non-negative");
        return SafePaths.resolveInside(resourceRoot, "data/" + NAMESPACE + "/structure/"
            + type.directoryName() + "/" + assetId.path() + "/part_" + partIndex + ".nbt");
    }

    /**
     * Unlike the other path methods, this one takes no id and does no namespace check. It returns
     * the directory holding every definition of the given type.
     */
    public Path definitionRoot(AssetType type) {
        return SafePaths.resolveInside(resourceRoot, "data/" + NAMESPACE + "/" + type.directoryName());
    }

    private static void requireNamespace(AssetIds.ParsedAssetId id) {
        if (!NAMESPACE.equals(id.namespace()))
            throw new IllegalArgumentException("asset namespace must be " + NAMESPACE);
    }
}
