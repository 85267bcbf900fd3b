/*
 * The result of a basement scan. The compact constructor normalizes it: a null status becomes
 * REVIEW_REQUIRED, entrance positions are sorted and deduplicated, review issues are sorted, the
 * hash is lowercased and the confidence must be finite. Because of the sorting, two scans that
 * find the same things in a different order produce equal records.
 */
package de.quavero.settlements.common.model;

import java.util.List;
import java.util.Locale;

/** Basement scan result; a missing status defaults to REVIEW_REQUIRED. */
public record BasementScan(
    int schemaVersion,
    boolean completed,
    Status status,
    boolean hasBasement,
    Geometry.Bounds bounds,
    int minY,
    int maxY,
    boolean accessible,
    List<Geometry.BlockPosition> entrancePositions,
    int blockCount,
    int roomCount,
    double confidence,
    List<ReviewIssue> reviewIssues,
    String contentHash
) {
    public enum Status { BASEMENT, NO_BASEMENT, REVIEW_REQUIRED }

    public record ReviewIssue(String code, Geometry.BlockPosition position, String reason) implements Comparable<ReviewIssue> {
        public ReviewIssue {
            code = ModelSupport.text(code);
            reason = ModelSupport.text(reason);
        }

        @Override
        public int compareTo(ReviewIssue other) {
            // Issues sort by code, then by position with a null position first, then by reason.
            int byCode = code.compareTo(other.code);
            if (byCode != 0) return byCode;
            // When both positions are null, neither branch returns and the reason decides the
            // order.
            if (position == null && other.position != null) return -1;
            if (position != null && other.position == null) return 1;
            if (position != null) {
                int byPosition = position.compareTo(other.position);
                if (byPosition != 0) return byPosition;
            }
            return reason.compareTo(other.reason);
        }
    }

    public BasementScan {
        status = status == null ? Status.REVIEW_REQUIRED : status;
        // Duplicates are removed only here. Review issues below are sorted but keep their
        // duplicates.
        entrancePositions = entrancePositions == null ? List.of() : entrancePositions.stream().sorted().distinct().toList();
        reviewIssues = reviewIssues == null ? List.of() : reviewIssues.stream().sorted().toList();
        contentHash = ModelSupport.text(contentHash).toLowerCase(Locale.ROOT);
        ModelSupport.requireFinite(confidence, "confidence");
    }
}
