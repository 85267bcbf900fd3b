/*
 * Provides three separate checks that guard file access for bundle entries. requireBundlePath
 * checks a slash-separated name as text, resolveInside resolves a name under a root, and
 * requireNoSymbolicLinks checks a target on disk against its root.
 */
package de.quavero.settlements.common.util;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;

public final class SafePaths {
    private SafePaths() {
    }

    /**
     * Accepts only relative names with forward slashes whose segments are real names, and returns
     * the input unchanged. Example: runtime/structures/a.nbt passes, runtime/../a.nbt fails the
     * segment check, and C:x or /a fail the prefix checks.
     */
    public static String requireBundlePath(String path) {
        if (path == null || path.isBlank() || path.indexOf('\0') >= 0
                || path.contains("\\")) {
            throw new IllegalArgumentException("invalid bundle path");
        }
        if (path.startsWith("/")
                || path.matches("^[A-Za-z]:.*") || path.endsWith("/") || path.contains("//")) {
            throw new IllegalArgumentException("bundle path must be relative and normalized: " + path);
        }
        for (String segment : path.split("/")) {
            if (segment.isBlank() || segment.equals(".") || segment.equals("..")) {
                throw new IllegalArgumentException("unsafe bundle path: " + path);
            }
        }
        return path;
    }

    /**
     * Path.startsWith compares whole name elements. With root /srv/import, the entry ../etc
     * normalizes to /srv/etc and is rejected, and a sibling such as /srv/import2 does not count as
     * inside.
     */
    public static Path resolveInside(Path root, String entryName) {
        Path normalizedRoot = root.toAbsolutePath().normalize();
        Path resolved = normalizedRoot.resolve(entryName).normalize();
        if (!resolved.startsWith(normalizedRoot)) {
            throw new IllegalArgumentException("path escapes root: " + entryName);
        }
        return resolved;
    }

    public static void requireNoSymbolicLinks(Path root, Path target) throws IOException {
        Path normalizedRoot = root.toAbsolutePath().normalize();
        Path normalizedTarget = target.toAbsolutePath().normalize();
        if (!normalizedTarget.startsWith(normalizedRoot)) {
            throw new IllegalArgumentException("path escapes root: " + target);
        }
        Path current = normalizedRoot.getRoot();
        if (current == null) {
            throw new IllegalArgumentException("path has no filesystem root: " + normalizedRoot);
        }
        // Walks every prefix from the filesystem root downward, so a symbolic link above the root
        // itself is rejected as well.
        for (Path segment : normalizedTarget) {
            current = current.resolve(segment);
            if (Files.exists(current, LinkOption.NOFOLLOW_LINKS)
                    && Files.isSymbolicLink(current)) {
                throw new IOException(
                        "symbolic links are not allowed in import paths: " + current);
            }
        }
        if (Files.exists(normalizedRoot, LinkOption.NOFOLLOW_LINKS)) {
            Path realRoot = normalizedRoot.toRealPath();
            // Nearest existing ancestor of the target decides where it really resolves.
            Path cursor = normalizedTarget;
            while (cursor != null
                    && !Files.exists(cursor, LinkOption.NOFOLLOW_LINKS)) {
                cursor = cursor.getParent();
            }
            // Ancestors above the root are skipped. For an ancestor at or below the root,
            // toRealPath resolves it, and the result must stay under the root's real path.
            if (cursor != null && cursor.startsWith(normalizedRoot)
                    && !cursor.toRealPath().startsWith(realRoot)) {
                throw new IOException(
                        "import path resolves outside allowed root: " + normalizedTarget);
            }
        }
    }
}
