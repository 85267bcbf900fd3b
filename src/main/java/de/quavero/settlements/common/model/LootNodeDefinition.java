/*
 * Defines one loot node: its class, an anchor block, the further blocks it spans, rotation,
 * mirroring, interaction box, grouping rule and mode, plus an optional audit record. The canonical
 * constructor rejects null for the class, anchor, rotation, box, rule and mode, passes ids through
 * text and sorts the component list. The shorter constructor builds a node with no audit.
 */
package de.quavero.settlements.common.model;

import static de.quavero.settlements.common.model.ModelSupport.text;

import de.quavero.settlements.common.model.Geometry.BlockPosition;
import de.quavero.settlements.common.model.Geometry.QuarterRotation;
import java.util.List;
import java.util.Objects;

public record LootNodeDefinition(
        String localNodeId,
        LootClass lootClass,
        String assetId,
        BlockPosition anchor,
        List<BlockPosition> componentPositions,
        QuarterRotation rotation,
        boolean mirrored,
        LootInteractionBox interactionBox,
        LootGroupingRule groupingRule,
        int generationVersion,
        LootNodeMode mode,
        LootObjectAudit audit) {
    public LootNodeDefinition {
        localNodeId = text(localNodeId);
        assetId = text(assetId);
        lootClass = Objects.requireNonNull(lootClass, "lootClass");
        anchor = Objects.requireNonNull(anchor, "anchor");
        // Null becomes an empty list; otherwise positions are sorted by natural order into an
        // unmodifiable list, so supplying two positions in either order gives equal nodes. Sorting
        // needs BlockPosition to be Comparable and fails on a null element.
        componentPositions = componentPositions == null
                ? List.of()
                : componentPositions.stream().sorted().toList();
        rotation = Objects.requireNonNull(rotation, "rotation");
        interactionBox = Objects.requireNonNull(interactionBox, "interactionBox");
        groupingRule = Objects.requireNonNull(groupingRule, "groupingRule");
        mode = Objects.requireNonNull(mode, "mode");
    }

    public LootNodeDefinition(
            String localNodeId,
            LootClass lootClass,
            String assetId,
            BlockPosition anchor,
            List<BlockPosition> componentPositions,
            QuarterRotation rotation,
            boolean mirrored,
            LootInteractionBox interactionBox,
            LootGroupingRule groupingRule,
            int generationVersion,
            LootNodeMode mode) {
        // Passes null for audit; the canonical constructor never checks audit, so a node without
        // one is accepted.
        this(localNodeId, lootClass, assetId, anchor, componentPositions, rotation, mirrored,
                interactionBox, groupingRule, generationVersion, mode, null);
    }
}
