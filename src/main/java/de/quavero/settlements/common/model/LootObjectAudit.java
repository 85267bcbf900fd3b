/*
 * Records how a loot object was classified: source block, category, profile, block-entity
 * handling, multi-block master, interaction side, hitbox profile and the content and registry
 * hashes. Every text component is case-normalized with Locale.ROOT so comparisons do not depend on
 * the default locale; masterPosition is stored as given.
 */
package de.quavero.settlements.common.model;

import static de.quavero.settlements.common.model.ModelSupport.text;

import de.quavero.settlements.common.model.Geometry.BlockPosition;
import java.util.Locale;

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
    public LootObjectAudit {
        sourceBlockId = text(sourceBlockId).toLowerCase(Locale.ROOT);
        category = text(category).toLowerCase(Locale.ROOT);
        profileId = text(profileId).toLowerCase(Locale.ROOT);
        // Only blockEntityRule is uppercased, so "keep" becomes "KEEP", while the other text
        // fields are lowercased, so "Foo:Bar_Block" becomes "foo:bar_block".
        blockEntityRule = text(blockEntityRule).toUpperCase(Locale.ROOT);
        blockEntityType = text(blockEntityType).toLowerCase(Locale.ROOT);
        interactionSide = text(interactionSide).toLowerCase(Locale.ROOT);
        hitboxProfile = text(hitboxProfile).toLowerCase(Locale.ROOT);
        buildingContentHash = text(buildingContentHash).toLowerCase(Locale.ROOT);
        registryFingerprint = text(registryFingerprint).toLowerCase(Locale.ROOT);
    }
}
