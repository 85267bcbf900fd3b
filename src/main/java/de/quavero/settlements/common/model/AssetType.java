/*
 * Two importable asset kinds, each carrying the directory name used in runtime and report paths.
 */
package de.quavero.settlements.common.model;

public enum AssetType {
    BUILDING("building"),
    ROAD("road");

    private final String directoryName;

    AssetType(String directoryName) { this.directoryName = directoryName; }

    public String directoryName() { return directoryName; }
}
