/*
 * Groups the records that describe placement points and volumes inside a building template: road
 * frontages, entrances, rally, sleeper, trader, fetch and final-loot anchors, generic markers,
 * rooms, foundations and reset exclusions. Each record checks its own inputs in its compact
 * constructor before it is built. String components go through text, most position, facing and
 * bounds components must be non-null, doubles pass requireFinite, and collection components are
 * replaced by the results of enumSet, sortedMap, sortedStrings or list. Records point at one
 * another only by string ids such as roomId, entranceId or roadFrontageId, and nothing here checks
 * that those ids resolve.
 */
package de.quavero.settlements.common.model;

import static de.quavero.settlements.common.model.ModelSupport.enumSet;
import static de.quavero.settlements.common.model.ModelSupport.list;
import static de.quavero.settlements.common.model.ModelSupport.requireFinite;
import static de.quavero.settlements.common.model.ModelSupport.sortedMap;
import static de.quavero.settlements.common.model.ModelSupport.sortedStrings;
import static de.quavero.settlements.common.model.ModelSupport.text;

import de.quavero.settlements.common.model.Geometry.BlockPosition;
import de.quavero.settlements.common.model.Geometry.Bounds;
import de.quavero.settlements.common.model.Geometry.Facing;
import de.quavero.settlements.common.model.Geometry.Offset;
import de.quavero.settlements.common.model.Geometry.QuarterRotation;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public final class BuildingElements {
    /**
     * Private so the class serves only as a namespace for the nested records and is never
     * instantiated.
     */
    private BuildingElements() {}

    /**
     * Free box an anchor needs, used by the rally, fetch, trader and final-loot anchors; a zero or
     * negative side is rejected, so RequiredSpace(1, 2, 0) throws IllegalArgumentException and (1,
     * 1, 1) is the smallest accepted size.
     */
    public record RequiredSpace(int width, int height, int depth) {
        public RequiredSpace {
            if (width <= 0 || height <= 0 || depth <= 0) {
                throw new IllegalArgumentException("required space dimensions must be positive");
            }
        }
    }

    /**
     * Connector where a building meets a road; roadSurfaceY, requiredLotWidth, distanceToRoadEdge
     * and connectorWidth are stored without any range check.
     */
    public record RoadFrontage(
            String connectorId,
            BlockPosition position,
            Facing side,
            int roadSurfaceY,
            int requiredLotWidth,
            int distanceToRoadEdge,
            String requiredRoadProfile,
            Set<QuarterRotation> allowedRotations,
            int connectorWidth,
            String connectionCategory) {
        public RoadFrontage {
            connectorId = text(connectorId);
            Objects.requireNonNull(position, "position");
            Objects.requireNonNull(side, "side");
            requiredRoadProfile = text(requiredRoadProfile);
            allowedRotations = enumSet(allowedRotations, QuarterRotation.class);
            connectionCategory = text(connectionCategory);
        }

        /**
         * Shorter form for callers without a connector width or category: it fills connectorWidth
         * with 0 and connectionCategory with an empty string, then delegates to the canonical
         * constructor so the same checks run.
         */
        public RoadFrontage(String connectorId, BlockPosition position, Facing side, int roadSurfaceY,
                            int requiredLotWidth, int distanceToRoadEdge, String requiredRoadProfile,
                            Set<QuarterRotation> allowedRotations) {
            this(connectorId, position, side, roadSurfaceY, requiredLotWidth,
                    distanceToRoadEdge, requiredRoadProfile, allowedRotations, 0, "");
        }
    }

    /**
     * Entrance linked to a road frontage through roadFrontageId; unlike RequiredSpace,
     * requiredFreeWidth and requiredFreeHeight accept any int.
     */
    public record EntranceAnchor(
            String anchorId,
            BlockPosition position,
            Facing facing,
            int requiredFreeWidth,
            int requiredFreeHeight,
            String roadFrontageId,
            boolean primary) {
        public EntranceAnchor {
            anchorId = text(anchorId);
            Objects.requireNonNull(position, "position");
            Objects.requireNonNull(facing, "facing");
            roadFrontageId = text(roadFrontageId);
        }
    }

    /**
     * Keeps separate facings for the block and the sign, and links to its entrance through
     * entranceId.
     */
    public record RallyAnchor(
            String anchorId,
            BlockPosition position,
            Facing blockFacing,
            Facing signFacing,
            double activationRadius,
            RequiredSpace requiredFreeSpace,
            boolean primary,
            String entranceId) {
        public RallyAnchor {
            anchorId = text(anchorId);
            Objects.requireNonNull(position, "position");
            Objects.requireNonNull(blockFacing, "blockFacing");
            Objects.requireNonNull(signFacing, "signFacing");
            requireFinite(activationRadius, "activationRadius");
            Objects.requireNonNull(requiredFreeSpace, "requiredFreeSpace");
            entranceId = text(entranceId);
        }
    }

    /**
     * One sleeper spawn spot; the boxed components activationRadius, activationDelayTicks,
     * spawnProbability and sleeperType may be passed as null to take a default.
     */
    public record SleeperAnchor(
            String anchorId,
            BlockPosition blockPosition,
            Offset offset,
            double bodyYaw,
            double headYaw,
            double pitch,
            String entityType,
            String mobPool,
            String roomId,
            String groupId,
            boolean mandatory,
            double weight,
            int minimumTier,
            int maximumTier,
            boolean exteriorAllowed,
            boolean roofAllowed,
            String pose,
            Double activationRadius,
            Integer activationDelayTicks,
            Double spawnProbability,
            de.quavero.settlements.common.model.SleeperType sleeperType) {
        public SleeperAnchor {
            anchorId = text(anchorId);
            Objects.requireNonNull(blockPosition, "blockPosition");
            Objects.requireNonNull(offset, "offset");
            requireFinite(bodyYaw, "bodyYaw");
            requireFinite(headYaw, "headYaw");
            requireFinite(pitch, "pitch");
            requireFinite(weight, "weight");
            entityType = text(entityType);
            mobPool = text(mobPool);
            roomId = text(roomId);
            groupId = text(groupId);
            pose = text(pose);
            // isBlank is true for empty and whitespace-only strings, so both fall back to
            // "standing".
            if (pose.isBlank()) {
                pose = "standing";
            }
            // Defaults when omitted are a radius of 8.0, a delay of 0 ticks, a probability of 1.0
            // and INDOOR_SLEEPER, so passing null for all four yields exactly these values.
            if (activationRadius == null) {
                activationRadius = 8.0D;
            }
            if (activationDelayTicks == null) {
                activationDelayTicks = 0;
            }
            if (spawnProbability == null) {
                spawnProbability = 1.0D;
            }
            if (sleeperType == null) {
                sleeperType = de.quavero.settlements.common.model.SleeperType.INDOOR_SLEEPER;
            }
            // These checks run after the defaults so they never receive null; the defaults are
            // finite, so only caller-supplied values can fail here.
            requireFinite(activationRadius, "activationRadius");
            requireFinite(spawnProbability, "spawnProbability");
        }

        /**
         * Constructor without a sleeper type; it always passes INDOOR_SLEEPER, the same value a
         * null sleeperType would receive.
         */
        public SleeperAnchor(String anchorId, BlockPosition blockPosition, Offset offset,
                             double bodyYaw, double headYaw, double pitch, String entityType,
                             String mobPool, String roomId, String groupId, boolean mandatory,
                             double weight, int minimumTier, int maximumTier,
                             boolean exteriorAllowed, boolean roofAllowed, String pose,
                             Double activationRadius, Integer activationDelayTicks,
                             Double spawnProbability) {
            this(anchorId, blockPosition, offset, bodyYaw, headYaw, pitch, entityType,
                    mobPool, roomId, groupId, mandatory, weight, minimumTier, maximumTier,
                    exteriorAllowed, roofAllowed, pose, activationRadius, activationDelayTicks,
                    spawnProbability, de.quavero.settlements.common.model.SleeperType.INDOOR_SLEEPER);
        }
    }

    /**
     * Marker with a free-form type string and string-to-string settings, for points that have no
     * dedicated record here.
     */
    public record GenericMarker(
            String markerId,
            String markerType,
            BlockPosition position,
            Facing facing,
            Map<String, String> settings) {
        public GenericMarker {
            markerId = text(markerId);
            markerType = text(markerType);
            Objects.requireNonNull(position, "position");
            Objects.requireNonNull(facing, "facing");
            settings = sortedMap(settings);
        }
    }

    /**
     * The interior, exterior and roof flags are independent and not checked against each other, so
     * a room may set several of them or none.
     */
    public record Room(
            String roomId,
            Bounds bounds,
            boolean interior,
            boolean exterior,
            boolean roof,
            List<String> sleeperGroups) {
        public Room {
            roomId = text(roomId);
            Objects.requireNonNull(bounds, "bounds");
            sleeperGroups = sortedStrings(sleeperGroups);
        }
    }

    /**
     * The tier bounds are not compared with each other, so a minimumTier above maximumTier is
     * accepted, and fallbackPriority is any int.
     */
    public record FetchCandidate(
            String candidateId,
            String candidateGroup,
            BlockPosition position,
            Facing facing,
            double weight,
            String roomId,
            int minimumTier,
            int maximumTier,
            RequiredSpace requiredFreeSpace,
            int fallbackPriority) {
        public FetchCandidate {
            candidateId = text(candidateId);
            candidateGroup = text(candidateGroup);
            Objects.requireNonNull(position, "position");
            Objects.requireNonNull(facing, "facing");
            requireFinite(weight, "weight");
            roomId = text(roomId);
            Objects.requireNonNull(requiredFreeSpace, "requiredFreeSpace");
        }
    }

    /**
     * Oriented by body and head yaw only, with no Facing component; both yaws must pass
     * requireFinite.
     */
    public record TraderAnchor(
            String anchorId,
            BlockPosition position,
            double bodyYaw,
            double headYaw,
            RequiredSpace requiredFreeSpace,
            String traderRole,
            String buildingId) {
        public TraderAnchor {
            anchorId = text(anchorId);
            Objects.requireNonNull(position, "position");
            requireFinite(bodyYaw, "bodyYaw");
            requireFinite(headYaw, "headYaw");
            Objects.requireNonNull(requiredFreeSpace, "requiredFreeSpace");
            traderRole = text(traderRole);
            buildingId = text(buildingId);
        }
    }

    /**
     * Final loot spot carrying a loot profile name, a quest tier and the free space it needs.
     */
    public record FinalLootAnchor(
            String anchorId,
            BlockPosition position,
            Facing facing,
            String lootProfile,
            int questTier,
            RequiredSpace requiredFreeSpace) {
        public FinalLootAnchor {
            anchorId = text(anchorId);
            Objects.requireNonNull(position, "position");
            Objects.requireNonNull(facing, "facing");
            lootProfile = text(lootProfile);
            Objects.requireNonNull(requiredFreeSpace, "requiredFreeSpace");
        }
    }

    public record Foundation(
            FoundationType type,
            Bounds bounds,
            int maximumDepth,
            List<BlockPosition> customPositions) {
        /**
         * Only type is required to be non-null; bounds is not checked here, and customPositions is
         * replaced by list's result.
         */
        public Foundation {
            Objects.requireNonNull(type, "type");
            customPositions = list(customPositions);
        }
    }

    /**
     * Volume identified by exclusionId with a free-text reason; bounds must be non-null.
     */
    public record ResetExclusion(String exclusionId, Bounds bounds, String reason) {
        public ResetExclusion {
            exclusionId = text(exclusionId);
            Objects.requireNonNull(bounds, "bounds");
            reason = text(reason);
        }
    }
}
