package de.quavero.settlements.common.model;

import static de.quavero.settlements.common.model.ModelSupport.text;

import de.quavero.settlements.common.model.Geometry.BlockPosition;

public record LootObjectAudit(
        int schemaVersion,
        String sourceBlockId,
        String category,
        String profileId,
        String blockEntityRule,
        String blockEntityType,
        boolean multiBlock,
        BlockPosition masterPosition,
        String interactionSide,
        String hitboxProfile,
        String buildingContentHash,
        String registryFingerprint) {
    /**
     * The identifier fields are lower-cased and blockEntityRule is upper-cased, all with
     * Locale.ROOT, so the stored values do not depend on the default locale. masterPosition is not
     * null-checked.
     */
    public LootObjectAudit {
        sourceBlockId = text(sourceBlockId).toLowerCase(java.util.Locale.ROOT);
        category = text(category).toLowerCase(java.util.Locale.ROOT);
        profileId = text(profileId).toLowerCase(java.util.Locale.ROOT);
        blockEntityRule = text(blockEntityRule).toUpperCase(java.util.Locale.ROOT);
        blockEntityType = text(blockEntityType).toLowerCase(java.util.Locale.ROOT);
        interactionSide = text(interactionSide).toLowerCase(java.util.Locale.ROOT);
        hitboxProfile = text(hitboxProfile).toLowerCase(java.util.Locale.ROOT);
        buildingContentHash = text(buildingContentHash).toLowerCase(java.util.Locale.ROOT);
        registryFingerprint = text(registryFingerprint).toLowerCase(java.util.Locale.ROOT);
    }
}
