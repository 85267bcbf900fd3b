/*
 * Parses asset ids by splitting at the first colon into a namespace and a path. Each part is
 * checked against a lowercase character set, and path segments that could escape a directory are
 * refused. isValid wraps parse for callers that only need a yes or no.
 */
package de.quavero.settlements.common.util;

/**
 * Asset ids of the form [namespace:]path in lower case; a bare path takes the b7_settlements
 * namespace.
 */
public final class AssetIds {
    private static final String DEFAULT_NAMESPACE = "b7_settlements";

    private AssetIds() {
    }

    public record ParsedAssetId(String namespace, String path) {
        /**
         * The result always has an explicit namespace, so parse("house").canonical() gives
         * b7_settlements:house.
         */
        public String canonical() {
            return namespace + ":" + path;
        }
    }

    /**
     * The path becomes a file path, so empty, "." and ".." segments are rejected; e.g.
     * "town/house" gives b7_settlements:town/house, and "town/../house" throws.
     */
    public static ParsedAssetId parse(String id) {
        if (id == null) {
            throw new IllegalArgumentException("asset id is required");
        }
        // Only the first colon splits, so a later colon stays in the path and then fails the
        // character check. For example, a:b:c throws.
        int colon = id.indexOf(':');
        String namespace = colon < 0 ? DEFAULT_NAMESPACE : id.substring(0, colon);
        // With no colon, colon + 1 is 0 and the whole id becomes the path.
        String path = id.substring(colon + 1);
        // The + in each pattern requires at least one character, so both ":house" and "town:"
        // throw.
        if (!namespace.matches("[a-z0-9_.-]+") || !path.matches("[a-z0-9_./-]+")) {
            throw new IllegalArgumentException("invalid asset id: " + id);
        }
        // The limit -1 keeps trailing empty strings, so "town/" and "town//house" both yield an
        // empty segment and throw.
        for (String segment : path.split("/", -1)) {
            if (segment.isEmpty() || segment.equals(".") || segment.equals("..")) {
                throw new IllegalArgumentException("unsafe asset id path: " + id);
            }
        }
        return new ParsedAssetId(namespace, path);
    }

    public static boolean isValid(String id) {
        try {
            parse(id);
            return true;
        } catch (IllegalArgumentException exception) {
            return false;
        }
    }
}
