/*
 * Immutable result of a loot scan whose constructor normalizes its inputs: a missing status counts
 * as REVIEW_REQUIRED, the fingerprint and content hash go through ModelSupport.text and are
 * lowercased with Locale.ROOT, and both string lists pass through ModelSupport.sortedStrings.
 */
package de.quavero.settlements.common.model;

import java.util.List;
import java.util.Locale;

public record LootScan(
        int schemaVersion,
        boolean completed,
        Status status,
        int objectCount,
        String registryFingerprint,
        String contentHash,
        List<String> unsupportedRegistryIds,
        List<String> reviewReasons
) {
    public enum Status { COMPLETE, REVIEW_REQUIRED }

    public LootScan {
        status = status == null ? Status.REVIEW_REQUIRED : status;
        registryFingerprint = ModelSupport.text(registryFingerprint).toLowerCase(Locale.ROOT);
        contentHash = ModelSupport.text(contentHash).toLowerCase(Locale.ROOT);
        unsupportedRegistryIds = ModelSupport.sortedStrings(unsupportedRegistryIds);
        reviewReasons = ModelSupport.sortedStrings(reviewReasons);
    }
}
