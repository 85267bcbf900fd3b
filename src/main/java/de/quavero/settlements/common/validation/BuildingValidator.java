/*
 * Checks one building definition against structural, placement, road, mission, loot and foundation
 * rules and gathers every finding into a single report rather than stopping at the first problem.
 * validate runs the shared definition checks and the top-level field checks, then calls a fixed
 * series of private static sections that each append errors or warnings to the same
 * ValidationCollector. Most sections report a problem and carry on. Several return early when
 * something they need is missing, such as structure bounds, a scan, the catalogue policy or the
 * foundation, so later checks in that section never read it. The schema version switches on extra
 * sections: catalogue policy from 6, and basement scan, loot scan and per-node audit checks from
 * 4.
 */
package de.quavero.settlements.common.validation;

import de.quavero.settlements.common.crypto.Hashing;
import de.quavero.settlements.common.model.BasementScan;
import de.quavero.settlements.common.model.BuildingCatalogPolicy;
import de.quavero.settlements.common.model.BuildingCategory;
import de.quavero.settlements.common.model.BuildingDefinition;
import de.quavero.settlements.common.model.BuildingElements.EntranceAnchor;
import de.quavero.settlements.common.model.BuildingElements.FetchCandidate;
import de.quavero.settlements.common.model.BuildingElements.FinalLootAnchor;
import de.quavero.settlements.common.model.BuildingElements.Foundation;
import de.quavero.settlements.common.model.BuildingElements.GenericMarker;
import de.quavero.settlements.common.model.BuildingElements.RallyAnchor;
import de.quavero.settlements.common.model.BuildingElements.ResetExclusion;
import de.quavero.settlements.common.model.BuildingElements.RoadFrontage;
import de.quavero.settlements.common.model.BuildingElements.Room;
import de.quavero.settlements.common.model.BuildingElements.SleeperAnchor;
import de.quavero.settlements.common.model.BuildingElements.TraderAnchor;
import de.quavero.settlements.common.model.FoundationType;
import de.quavero.settlements.common.model.Geometry;
import de.quavero.settlements.common.model.LootClass;
import de.quavero.settlements.common.model.LootGroupingRule;
import de.quavero.settlements.common.model.LootNodeDefinition;
import de.quavero.settlements.common.model.LootNodeMode;
import de.quavero.settlements.common.model.LootObjectAudit;
import de.quavero.settlements.common.model.LootScan;
import de.quavero.settlements.common.model.SleeperType;
import de.quavero.settlements.common.util.AssetIds;

import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Liefert alle Validierungsfehler und Warnungen gesammelt.
 */
public final class BuildingValidator {
    /**
     * Upper limit in blocks for both the width and the depth of a trader's required free space;
     * height has its own limit below, which together give the 16x8x16 ceiling in the error text.
     */
    private static final int MAX_TRADER_FREE_HORIZONTAL = 16;
    private static final int MAX_TRADER_FREE_HEIGHT = 8;

    /**
     * Accepted connection_category values, compared after the category is stripped and lowercased;
     * a blank category is never checked against this set.
     */
    private static final Set<String> ROAD_CONNECTION_CATEGORIES =
            Set.of("roadway", "sidewalk", "path");

    /**
     * Setting keys that must all be present and non-blank before a trader_area marker's bounds are
     * parsed; the check uses anyMatch, so the set's iteration order does not matter.
     */
    private static final Set<String> TRADER_AREA_COORDINATES = Set.of(
            "minX", "minY", "minZ", "maxX", "maxY", "maxZ");

    /**
     * Every section below is called unconditionally, so a single report can hold findings from all
     * sections at once. Sections only add to the shared collector and return nothing, and the
     * order of issues in the report follows the order of the calls.
     */
    public ValidationReport validate(BuildingDefinition definition) {
        // One collector is created per call and passed by reference into every section, so the
        // class keeps no state between validations.
        ValidationCollector issues = new ValidationCollector();
        DefinitionChecks.common(definition, issues);
        // A null category is reported here, and the later category checks treat null as "not
        // TRADER" in their own ways; the mission-tier rule below skips both branches for null so
        // only this error appears.
        if (definition.category() == null) {
            issues.error("BUILDING_CATEGORY", "$.category", "category is required");
        }
        // Both bounds of the range are checked together. For example min 0 and max 0 pass, min 2
        // and max 1 fail, and min -1 fails whatever the max; the error always points at the min
        // field.
        if (definition.questTierMin() < 0
                || definition.questTierMax() < definition.questTierMin()) {
            issues.error("QUEST_TIER_RANGE", "$.quest_tier_min", "quest tier range is invalid");
        }
        // Mission tier depends on category: a TRADER must have none, and any other non-null
        // category must have one. A null category matches neither branch, so it adds no tier error
        // on top of BUILDING_CATEGORY.
        if (definition.category() == BuildingCategory.TRADER
                && definition.missionTier() != null) {
            issues.error("TRADER_MISSION_TIER", "$.mission_tier",
                    "TRADER safe zones must not have a mission tier");
        } else if (definition.category() != null
                && definition.category() != BuildingCategory.TRADER
                && definition.missionTier() == null) {
            issues.error("POI_MISSION_TIER", "$.mission_tier",
                    "mission-capable buildings require a POI tier");
        }
        // Zero is rejected along with negative weights, so the lowest accepted weight is any value
        // strictly above 0.0.
        if (definition.weight() <= 0.0) {
            issues.error("BUILDING_WEIGHT", "$.weight", "weight must be greater than zero");
        }
        if (definition.maxPerSettlement() < 1) {
            issues.error("MAX_PER_SETTLEMENT", "$.max_per_settlement",
                    "max_per_settlement must be at least one");
        }
        if (definition.allowedSettlementTypes().isEmpty()) {
            issues.error("SETTLEMENT_TYPES_EMPTY", "$.allowed_settlement_types",
                    "at least one settlement type is required");
        }
        if (definition.allowedRotations().isEmpty()) {
            issues.error("ROTATIONS_EMPTY", "$.allowed_rotations",
                    "at least one rotation is required");
        }
        // These sections share only the collector and the definition; each rebuilds whatever id
        // sets it needs, so their order decides the order of issues and nothing else.
        validateCatalogPolicy(definition, issues);
        validateBoundsAndOrigin(definition, issues);
        validateRoadAndEntrances(definition, issues);
        validateRoomsAndAnchors(definition, issues);
        validateBasementScan(definition, issues);
        validateLootNodes(definition, issues);
        validateLootScan(definition, issues);
        validateFoundation(definition, issues);
        // The report is keyed by the definition's asset id and type and carries every error and
        // warning collected above.
        return ValidationReport.of(definition.assetId(), definition.assetType(), issues.issues());
    }

    /**
     * Runs only for schema 6 and later, where an explicit catalogue policy is required and must
     * agree with older schema-5 fields such as city_group and the allowed settlement types.
     */
    private static void validateCatalogPolicy(
            BuildingDefinition definition, ValidationCollector issues) {
        // Older schemas have no catalogue policy, so nothing in it is checked.
        if (definition.schemaVersion() < 6) {
            return;
        }
        BuildingCatalogPolicy policy = definition.catalogPolicy();
        if (policy == null) {
            issues.error("CATALOG_POLICY_MISSING", "$.catalog_policy",
                    "schema-6 buildings require an explicit catalogue policy");
            // Every later check reads the policy, so a missing policy produces this one error and
            // stops the section.
            return;
        }
        if (policy.placementBand() == null) {
            issues.error("CATALOG_PLACEMENT_BAND", "$.catalog_policy.placement_band",
                    "placement_band is required");
        }
        if (policy.priority() < 0) {
            issues.error("CATALOG_PRIORITY", "$.catalog_policy.priority",
                    "priority must be non-negative");
        }
        // matches needs the whole string to fit: one lowercase letter or digit, then up to 63
        // lowercase letters, digits, underscores, dots or hyphens, so 1 to 64 characters. For
        // example "old_town.v2" passes, while "Town" and "_x" fail. Only an identifier that passes
        // is compared with city_group, so a malformed value gets one error, not two.
        if (!policy.capGroup().matches("[a-z0-9][a-z0-9_.-]{0,63}")) {
            issues.error("CATALOG_CAP_GROUP", "$.catalog_policy.cap_group",
                    "cap_group must be a canonical metadata identifier");
        } else if (!policy.capGroup().equals(definition.cityGroup())) {
            issues.error("CATALOG_CAP_GROUP_ALIAS", "$.catalog_policy.cap_group",
                    "cap_group must equal the schema-5 city_group compatibility alias");
        }
        // Zero is a valid value meaning no extra group ceiling, so only negative limits are
        // rejected.
        if (policy.capLimit() < 0) {
            issues.error("CATALOG_CAP_LIMIT", "$.catalog_policy.cap_limit",
                    "cap_limit must be zero (no additional group ceiling) or positive");
        }
        if (policy.allowedLocationRoles().isEmpty()) {
            issues.error("CATALOG_LOCATION_ROLES", "$.catalog_policy.allowed_location_roles",
                    "at least one location role is required");
        }
        // Each location role's settlement size must also be one of the building's allowed
        // settlement types, and each role that breaks this gets its own error naming it. An empty
        // role list skips the loop; it is already reported above.
        for (BuildingCatalogPolicy.LocationRole role :
                policy.allowedLocationRoles()) {
            if (!definition.allowedSettlementTypes().contains(role.settlementSize())) {
                issues.error("CATALOG_LOCATION_ROLE_SIZE", "$.catalog_policy.allowed_location_roles",
                        role + " requires allowed settlement size "
                                + role.settlementSize());
            }
        }
    }

    /**
     * Runs only for schema 4 and later and requires a completed scan whose status, has_basement
     * flag, geometry and access data all agree with each other and with the building's bounds.
     */
    private static void validateBasementScan(
            BuildingDefinition definition, ValidationCollector issues) {
        // The scan is read before the schema check; for schema below 4 it is never used.
        var scan = definition.basementScan();
        if (definition.schemaVersion() < 4) {
            return;
        }
        // Without a scan none of the later checks can run, so this reports once and leaves the
        // section.
        if (scan == null) {
            issues.error("BASEMENT_SCAN_MISSING", "$.basement_scan",
                    "schema-4 buildings require a completed basement scan");
            return;
        }
        // The scan schema must be exactly 1 and the scan marked completed; either failure gives
        // the same single error.
        if (scan.schemaVersion() != 1 || !scan.completed()) {
            issues.error("BASEMENT_SCAN_INCOMPLETE", "$.basement_scan",
                    "basement scan schema 1 must be completed before release");
        }
        // The content hash format is decided by Hashing.isSha256, which the message describes as a
        // lowercase SHA-256 value.
        if (!Hashing.isSha256(scan.contentHash())) {
            issues.error("BASEMENT_SCAN_HASH", "$.basement_scan.content_hash",
                    "basement scan content hash must be a lowercase SHA-256 value");
        }
        // Confidence is a closed range, so exactly 0.0 and exactly 1.0 both pass.
        if (scan.confidence() < 0.0D || scan.confidence() > 1.0D) {
            issues.error("BASEMENT_SCAN_CONFIDENCE", "$.basement_scan.confidence",
                    "basement confidence must be between zero and one");
        }
        // A scan still awaiting review is always an error, and its review issues are copied into
        // the message so the report shows what needs attention.
        if (scan.status() == BasementScan.Status.REVIEW_REQUIRED) {
            issues.error("BASEMENT_REVIEW_REQUIRED", "$.basement_scan.review_issues",
                    "ambiguous basement scan requires Studio review: " + scan.reviewIssues());
        }
        // The status and the flag must agree both ways. For example status NO_BASEMENT with
        // has_basement true is reported, and the has_basement branch below still runs, because it
        // follows the flag and not the status.
        if ((scan.status() == BasementScan.Status.BASEMENT) != scan.hasBasement()) {
            issues.error("BASEMENT_SCAN_STATUS", "$.basement_scan.status",
                    "BASEMENT status and has_basement must agree");
        }
        if (scan.hasBasement()) {
            // The basement must lie inside both the property bounds and the mission bounds. Any of
            // the three bounds being null counts as a failure, so a basement is never accepted
            // without something to check it against.
            if (scan.bounds() == null || definition.propertyBounds() == null
                    || !definition.propertyBounds().contains(scan.bounds())
                    || definition.missionBounds() == null
                    || !definition.missionBounds().contains(scan.bounds())) {
                issues.error("BASEMENT_BOUNDS", "$.basement_scan.bounds",
                        "basement bounds must be inside property and mission bounds");
            }
            // Skipped when the bounds are null, since that case is already reported as
            // BASEMENT_BOUNDS. Otherwise the stored Y values must equal the bounds' min and max Y
            // exactly; for example bounds Y 40..44 with maxY 45 fails.
            if (scan.bounds() != null && (scan.minY() != scan.bounds().min().y()
                    || scan.maxY() != scan.bounds().max().y())) {
                issues.error("BASEMENT_Y_RANGE", "$.basement_scan",
                        "stored min/max Y must match basement bounds");
            }
            // A released basement needs to be marked accessible, have at least one entrance, at
            // least 8 blocks and at least one room; a scan with 7 blocks or 0 rooms fails even if
            // everything else is set.
            if (!scan.accessible() || scan.entrancePositions().isEmpty()
                    || scan.blockCount() < 8 || scan.roomCount() < 1) {
                issues.error("BASEMENT_ACCESS", "$.basement_scan",
                        "a released basement requires access, an entrance and a walkable room");
            }
        } else if (scan.status() == BasementScan.Status.NO_BASEMENT
                && (scan.bounds() != null || scan.accessible()
                || scan.blockCount() != 0 || scan.roomCount() != 0
                || !scan.entrancePositions().isEmpty())) {
            // Only the explicit NO_BASEMENT status is checked for leftover bounds, access flag,
            // block or room counts, or entrances; a scan that has no basement but a different
            // status does not reach this check.
            issues.error("BASEMENT_NONE_PAYLOAD", "$.basement_scan",
                    "NO_BASEMENT must not contain basement geometry or access data");
        }
        // Basement entrances are checked against the mission bounds whatever the basement flag
        // says, so a NO_BASEMENT scan that still lists entrances can also get ANCHOR_OUTSIDE
        // errors here. With null mission bounds every entrance is reported.
        for (int index = 0; index < scan.entrancePositions().size(); index++) {
            requireInside(scan.entrancePositions().get(index), definition.missionBounds(),
                    "$.basement_scan.entrance_positions[" + index + "]", issues);
        }
    }

    /**
     * Checks that the structure bounds sit inside both the property and mission bounds and that
     * the origin and ground level fall within them.
     */
    private static void validateBoundsAndOrigin(
            BuildingDefinition definition, ValidationCollector issues) {
        if (definition.bounds() == null) {
            issues.error("BOUNDS_MISSING", "$.bounds", "structure bounds are required");
            // Every later check here reads the structure bounds' min or max, so missing bounds end
            // the section after one error.
            return;
        }
        // A null property bounds counts as not containing the structure, so it is reported under
        // the same code as a real overlap problem.
        if (definition.propertyBounds() == null
                || !definition.propertyBounds().contains(definition.bounds())) {
            issues.error("PROPERTY_BOUNDS", "$.property_bounds",
                    "property bounds must contain structure bounds");
        }
        if (definition.missionBounds() == null
                || !definition.missionBounds().contains(definition.bounds())) {
            issues.error("MISSION_BOUNDS", "$.mission_bounds",
                    "mission bounds must contain structure bounds");
        }
        // A null origin is reported the same way as an origin outside the bounds.
        if (definition.origin() == null || !definition.bounds().contains(definition.origin())) {
            issues.error("ORIGIN_OUTSIDE", "$.origin",
                    "building origin must be inside structure bounds");
        }
        // Ground level must lie inside the structure's Y span, with both ends included. For
        // example bounds Y 60..70 accept a ground level of 60 or 70 and reject 59 or 71.
        if (definition.groundLevel() < definition.bounds().min().y()
                || definition.groundLevel() > definition.bounds().max().y()) {
            issues.error("GROUND_LEVEL", "$.ground_level",
                    "ground level must intersect structure bounds");
        }
    }

    /**
     * Checks every road connector's identity, side, size, category, position on the property edge,
     * height above the road surface and rotations, then checks that entrances exist, one is
     * primary, and each one refers to a declared connector.
     */
    private static void validateRoadAndEntrances(
            BuildingDefinition definition, ValidationCollector issues) {
        // An empty list is a single error, and per-connector checks run only when there is
        // something to check.
        if (definition.roadFrontages().isEmpty()) {
            issues.error("ROAD_FRONTAGE_MISSING", "$.road_frontages",
                    "at least one road connector is required");
        } else {
            for (int index = 0; index < definition.roadFrontages().size(); index++) {
                RoadFrontage connector = definition.roadFrontages().get(index);
                String path = "$.road_frontages[" + index + "]";
                if (connector.connectorId().isBlank() || connector.requiredRoadProfile().isBlank()) {
                    issues.error("ROAD_FRONTAGE_ID", path,
                            "connector id and road profile are required");
                }
                if (connector.side() == null || !connector.side().horizontal()) {
                    issues.error("ROAD_FRONTAGE_SIDE", path + ".side",
                            "road frontage side must be horizontal");
                }
                // The lot width must be at least 1, while a setback of 0 is allowed; both go into
                // one error.
                if (connector.requiredLotWidth() <= 0
                        || connector.distanceToRoadEdge() < 0) {
                    issues.error("ROAD_FRONTAGE_DIMENSIONS", path,
                            "lot width must be positive and setback non-negative");
                }
                // Leading and trailing whitespace and letter case are ignored, so " Path " is
                // treated as "path" both for the width rule and the category set below.
                String category = connector.connectionCategory()
                        .strip().toLowerCase(Locale.ROOT);
                // A width of 0 means the connector inherits its width, and the largest allowed
                // value equals the required lot width.
                if (connector.connectorWidth() < 0
                        || connector.connectorWidth() > connector.requiredLotWidth()) {
                    issues.error("ROAD_FRONTAGE_WIDTH", path + ".connector_width",
                            "connector width must be zero (inherit) or fit inside the required lot width");
                }
                // Path connectors are stricter than the general rule: they must set width 1 or 2
                // explicitly, so the inherited 0 is rejected. Such a width can trigger both
                // ROAD_FRONTAGE_WIDTH errors for the same connector.
                if (category.equals("path")
                        && (connector.connectorWidth() < 1
                                || connector.connectorWidth() > 2)) {
                    issues.error("ROAD_FRONTAGE_WIDTH", path + ".connector_width",
                            "path connector width must be explicitly 1 or 2 blocks");
                }
                // A blank category passes here; only a non-blank value outside roadway, sidewalk
                // and path is reported.
                if (!category.isBlank()
                        && !ROAD_CONNECTION_CATEGORIES.contains(category)) {
                    issues.error("ROAD_FRONTAGE_CATEGORY", path + ".connection_category",
                            "connection category must be roadway, sidewalk or path");
                }
                // Without property bounds there is no edge to measure against, so both the
                // containment and the edge-distance checks are skipped for this connector.
                if (definition.propertyBounds() != null) {
                    requireInside(connector.position(), definition.propertyBounds(),
                            path + ".position", issues);
                    // a missing side is already reported above and counts as off the edge
                    int edgeDistance = connector.side() == null ? Integer.MAX_VALUE : switch (connector.side()) {
                        // Distance is measured inward from the declared side: north from the
                        // minimum Z, south from the maximum Z, east from the maximum X and west
                        // from the minimum X. For example property Z 10..40 and a north connector
                        // at Z 12 gives 2.
                        case NORTH -> connector.position().z() - definition.propertyBounds().min().z();
                        case EAST -> definition.propertyBounds().max().x() - connector.position().x();
                        case SOUTH -> definition.propertyBounds().max().z() - connector.position().z();
                        case WEST -> connector.position().x() - definition.propertyBounds().min().x();
                        // Any other side value, such as a vertical one already reported above,
                        // gets the maximum distance and so always fails the edge check.
                        default -> Integer.MAX_VALUE;
                    };
                    // The connector may sit up to max(1, setback) blocks inside its edge. For
                    // example a distance of 2 fails with setback 0, because the limit becomes 1,
                    // and passes with setback 3. A negative distance means the marker is outside
                    // that edge.
                    if (edgeDistance < 0 || edgeDistance > Math.max(1, connector.distanceToRoadEdge())) {
                        issues.error("ROAD_FRONTAGE_EDGE", path + ".position",
                                "road connector must be on or immediately inside its declared property edge");
                    }
                }
                // The offset is the marker's Y minus the road surface Y and must be 0 or 1. For
                // example a marker at Y 65 over a surface at 64 gives 1 and passes, while a
                // surface at 63 gives 2 and fails, as does a marker below the surface.
                int surfaceOffset = connector.position().y() - connector.roadSurfaceY();
                if (surfaceOffset < 0 || surfaceOffset > 1) {
                    issues.error("ROAD_FRONTAGE_SURFACE", path + ".road_surface_y",
                            "connector marker must be on the walkable surface or one block above it");
                }
                // Each connector must list at least one rotation, and all of its rotations must
                // also be allowed for the whole building.
                if (connector.allowedRotations().isEmpty()
                        || !definition.allowedRotations().containsAll(connector.allowedRotations())) {
                    issues.error("ROAD_FRONTAGE_ROTATIONS", path + ".allowed_rotations",
                            "connector rotations must be a non-empty subset of building rotations");
                }
            }
        }
        if (definition.entrances().isEmpty()) {
            issues.error("ENTRANCE_MISSING", "$.entrances", "at least one entrance is required");
        }
        // noneMatch is true for an empty stream, so a building with no entrances gets both this
        // error and ENTRANCE_MISSING.
        if (definition.entrances().stream().noneMatch(EntranceAnchor::primary)) {
            issues.error("PRIMARY_ENTRANCE_MISSING", "$.entrances", "one primary entrance is required");
        }
        for (int index = 0; index < definition.entrances().size(); index++) {
            EntranceAnchor entrance = definition.entrances().get(index);
            String path = "$.entrances[" + index + "]";
            // Entrances are checked against the mission bounds, and null mission bounds count as
            // outside.
            requireInside(entrance.position(), definition.missionBounds(), path + ".position", issues);
            if (entrance.anchorId().isBlank() || !entrance.facing().horizontal()
                    || entrance.requiredFreeWidth() <= 0 || entrance.requiredFreeHeight() <= 0) {
                issues.error("ENTRANCE_INVALID", path,
                        "entrance id, horizontal facing and positive free space are required");
            }
            // The reference check runs only when connectors exist, so a building without frontages
            // gets ROAD_FRONTAGE_MISSING and not one extra error per entrance. The match is an
            // exact string comparison with connectorId.
            if (!definition.roadFrontages().isEmpty() && definition.roadFrontages().stream()
                    .noneMatch(frontage ->
                            entrance.roadFrontageId().equals(frontage.connectorId()))) {
                issues.error("ENTRANCE_FRONTAGE_REFERENCE", path + ".road_frontage_id",
                        "entrance references an unknown road frontage");
            }
        }
    }

    /**
     * Registers every entrance, room and anchor id in one shared namespace, so the same id used
     * by, say, a room and a sleeper is reported as a duplicate. It then checks each anchor kind
     * and resolves room and entrance references against the ids gathered earlier in this method,
     * which is why entrances and rooms are registered first.
     */
    private static void validateRoomsAndAnchors(
            BuildingDefinition definition, ValidationCollector issues) {
        // Holds every non-blank id from entrances, rooms, rally, sleeper, fetch, trader, final
        // loot and mission-marker anchors, and is used only for duplicate detection.
        Set<String> anchorIds = new HashSet<>();
        Set<String> roomIds = new HashSet<>();
        // Holds only entrance ids, so a rally anchor can point only at an entrance and not at any
        // other kind of anchor.
        Set<String> entranceReferenceIds = new HashSet<>();
        // Entrance ids are reported under the list path and not an indexed one, so a duplicate or
        // blank entrance id does not say which entry caused it.
        definition.entrances().forEach(entrance -> addId(entrance.anchorId(), "$.entrances",
                anchorIds, entranceReferenceIds, issues));

        for (int index = 0; index < definition.rooms().size(); index++) {
            Room room = definition.rooms().get(index);
            String path = "$.rooms[" + index + "]";
            // Room ids enter both the shared namespace and roomIds; a blank id is reported and
            // left out of roomIds, so anything that refers to it later fails the room reference
            // check.
            addId(room.roomId(), path, anchorIds, roomIds, issues);
            // Unlike requireInside, null mission bounds skip this check, so rooms are not reported
            // when the mission bounds are missing.
            if (definition.missionBounds() != null
                    && !definition.missionBounds().contains(room.bounds())) {
                issues.error("ROOM_OUTSIDE", path + ".bounds",
                        "room bounds must be inside mission bounds");
            }
            // At least one of the three flags must be set; combinations such as interior plus roof
            // are accepted.
            if (!room.interior() && !room.exterior() && !room.roof()) {
                issues.error("ROOM_CLASSIFICATION", path,
                        "room must be interior, exterior or roof");
            }
        }

        // Rally anchors are mandatory for TRADER buildings and for any building that declares at
        // least one mission capability, whether that capability is known or not.
        boolean rallyRequired = definition.category() == BuildingCategory.TRADER
                || !definition.missionCapabilities().isEmpty();
        if (rallyRequired && definition.rallyAnchors().isEmpty()) {
            issues.error("RALLY_MISSING", "$.rally_anchors", "at least one rally anchor is required");
        }
        // Once any rally anchor exists one must be primary, even when rallies are optional. An
        // empty list that is required gets both RALLY_MISSING and this error.
        if ((rallyRequired || !definition.rallyAnchors().isEmpty())
                && definition.rallyAnchors().stream().noneMatch(RallyAnchor::primary)) {
            issues.error("PRIMARY_RALLY_MISSING", "$.rally_anchors",
                    "one primary rally anchor is required");
        }
        for (int index = 0; index < definition.rallyAnchors().size(); index++) {
            RallyAnchor anchor = definition.rallyAnchors().get(index);
            String path = "$.rally_anchors[" + index + "]";
            // A null second set means the id joins only the shared namespace, since nothing refers
            // to rally anchors by id here.
            addId(anchor.anchorId(), path, anchorIds, null, issues);
            requireInside(anchor.position(), definition.missionBounds(), path + ".position", issues);
            // The radius must be strictly above zero, and the entrance reference must be an
            // entrance id that was registered above.
            if (anchor.activationRadius() <= 0.0D || !entranceReferenceIds.contains(anchor.entranceId())) {
                issues.error("RALLY_INVALID", path,
                        "rally anchor requires positive radius and a valid entrance reference");
            }
        }

        for (int index = 0; index < definition.sleeperAnchors().size(); index++) {
            SleeperAnchor sleeper = definition.sleeperAnchors().get(index);
            String path = "$.sleeper_anchors[" + index + "]";
            addId(sleeper.anchorId(), path, anchorIds, null, issues);
            requireInside(sleeper.blockPosition(), definition.missionBounds(),
                    path + ".block_position", issues);
            // Whether an offset counts as aligned is decided by its own isSixteenthAligned method.
            if (!sleeper.offset().isSixteenthAligned()) {
                issues.error("SLEEPER_OFFSET", path + ".offset",
                        "sleeper offset must use 1/16-block increments");
            }
            // Pitch is limited to -90..90 degrees with both ends included, weight must be above
            // zero, and the tier range follows the same rule as the building's quest tiers.
            if (sleeper.pitch() < -90.0D || sleeper.pitch() > 90.0D
                    || sleeper.weight() <= 0.0D || sleeper.minimumTier() < 0
                    || sleeper.maximumTier() < sleeper.minimumTier()) {
                issues.error("SLEEPER_ORIENTATION_OR_RANGE", path,
                        "sleeper pitch, weight or tier range is invalid");
            }
            // Only one of entity_type and mob_pool needs to be filled in; an error appears only
            // when both are blank.
            if (sleeper.entityType().isBlank() && sleeper.mobPool().isBlank()) {
                issues.error("SLEEPER_ENTITY", path, "entity_type or mob_pool is required");
            }
            // The pose must exactly match one of four lowercase names, so "Sleeping" is rejected.
            // Activation radius may be 0, unlike a rally radius, and spawn probability must stay
            // within 0.0..1.0 with both ends included.
            if (!Set.of("standing", "sleeping", "sitting", "crouching").contains(sleeper.pose())
                    || sleeper.activationRadius() < 0.0D
                    || sleeper.activationDelayTicks() < 0
                    || sleeper.spawnProbability() < 0.0D
                    || sleeper.spawnProbability() > 1.0D) {
                issues.error("SLEEPER_ACTIVATION", path,
                        "pose, activation radius/delay or spawn probability is invalid");
            }
            // Outdoor sleepers must also be inside the property bounds, on top of the
            // mission-bounds check above, must not name a room and must allow exterior activation;
            // every other sleeper type must name a known room instead.
            if (sleeper.sleeperType() == SleeperType.OUTDOOR_SLEEPER) {
                requireInside(sleeper.blockPosition(), definition.propertyBounds(),
                        path + ".block_position", issues);
                if (!sleeper.roomId().isBlank()) {
                    issues.error("OUTDOOR_SLEEPER_ROOM", path + ".room_id",
                            "outdoor sleepers must not reference an indoor room");
                }
                if (!sleeper.exteriorAllowed()) {
                    issues.error("OUTDOOR_SLEEPER_EXTERIOR", path + ".exterior_allowed",
                            "outdoor sleepers must allow exterior activation");
                }
            } else {
                // roomIds holds only the non-blank room ids registered above, so a blank or
                // misspelled room id gives ROOM_REFERENCE.
                requireRoom(sleeper.roomId(), roomIds, path + ".room_id", issues);
            }
            // Every sleeper must belong to a non-blank group, whatever its type.
            if (sleeper.groupId().isBlank()) {
                issues.error("SLEEPER_GROUP", path + ".group_id", "sleeper group is required");
            }
        }

        // Fetch candidates join the shared id namespace, must lie inside the mission bounds and
        // must reference a known room.
        for (int index = 0; index < definition.fetchCandidates().size(); index++) {
            FetchCandidate fetch = definition.fetchCandidates().get(index);
            String path = "$.fetch_candidates[" + index + "]";
            addId(fetch.candidateId(), path, anchorIds, null, issues);
            requireInside(fetch.position(), definition.missionBounds(), path + ".position", issues);
            requireRoom(fetch.roomId(), roomIds, path + ".room_id", issues);
            // The fallback priority may be 0, while the weight must be strictly positive; all five
            // rules share one error.
            if (fetch.candidateGroup().isBlank() || fetch.weight() <= 0.0D
                    || fetch.minimumTier() < 0 || fetch.maximumTier() < fetch.minimumTier()
                    || fetch.fallbackPriority() < 0) {
                issues.error("FETCH_INVALID", path,
                        "fetch candidate group, weight, tiers or priority are invalid");
            }
        }

        for (int index = 0; index < definition.traderAnchors().size(); index++) {
            TraderAnchor trader = definition.traderAnchors().get(index);
            String path = "$.trader_anchors[" + index + "]";
            addId(trader.anchorId(), path, anchorIds, null, issues);
            // Trader anchors are checked against the property bounds, not the mission bounds used
            // by most other anchors.
            requireInside(trader.position(), definition.propertyBounds(), path + ".position", issues);
            // The anchor's building id must exactly equal the definition's building id, and its
            // role must be non-blank.
            if (trader.traderRole().isBlank() || !trader.buildingId().equals(definition.buildingId())) {
                issues.error("TRADER_INVALID", path,
                        "trader role and matching building id are required");
            }
            var free = trader.requiredFreeSpace();
            // Only the upper limits are checked here. For example 16 x 8 x 16 passes, while a
            // width of 17 or a height of 9 fails.
            if (free.width() > MAX_TRADER_FREE_HORIZONTAL || free.height() > MAX_TRADER_FREE_HEIGHT
                    || free.depth() > MAX_TRADER_FREE_HORIZONTAL) {
                issues.error("TRADER_FREE_SPACE", path + ".required_free_space",
                        "trader free space must not exceed 16x8x16 blocks");
            }
        }

        // More than one final loot anchor is a single error; each one is still checked
        // individually below.
        if (definition.finalLootAnchors().size() > 1) {
            issues.error("FINAL_LOOT_COUNT", "$.final_loot_anchors",
                    "MVP supports at most one final loot anchor");
        }
        for (int index = 0; index < definition.finalLootAnchors().size(); index++) {
            FinalLootAnchor loot = definition.finalLootAnchors().get(index);
            String path = "$.final_loot_anchors[" + index + "]";
            addId(loot.anchorId(), path, anchorIds, null, issues);
            // Final loot must lie inside the structure bounds, which is stricter than the mission
            // bounds used for other anchors.
            requireInside(loot.position(), definition.bounds(), path + ".position", issues);
            if (loot.lootProfile().isBlank() || loot.questTier() < 0) {
                issues.error("FINAL_LOOT_INVALID", path,
                        "loot profile and non-negative quest tier are required");
            }
        }

        // Collects marker types exactly as written, case included, for the capability checks once
        // all markers have been seen.
        Set<String> markerTypes = new HashSet<>();
        for (int index = 0; index < definition.missionMarkers().size(); index++) {
            GenericMarker marker = definition.missionMarkers().get(index);
            String path = "$.mission_markers[" + index + "]";
            addId(marker.markerId(), path, anchorIds, null, issues);
            requireInside(marker.position(), definition.missionBounds(), path + ".position", issues);
            // The facing is checked for null before horizontal() is called on it, and a blank type
            // also fails this check.
            if (marker.markerType().isBlank() || marker.facing() == null || !marker.facing().horizontal()) {
                issues.error("MISSION_MARKER_INVALID", path,
                        "mission marker type and horizontal facing are required");
            }
            // trader_area markers are matched without regard to case and get their own settings
            // and bounds validation.
            if ("trader_area".equalsIgnoreCase(marker.markerType())) {
                validateTraderArea(definition, marker, path, issues);
            }
            // Types are recorded even when blank or invalid. The capability checks later match
            // them case-sensitively, so "Generator_Anchor" would not meet the restore_power rule.
            markerTypes.add(marker.markerType());
        }
        // Capabilities are checked only after every marker type has been collected.
        validateCapabilities(definition, markerTypes, issues);
    }

    /**
     * Reads a trader_area marker's string settings into bounds and a facing, then checks that the
     * area lies inside the property and mission bounds and contains the marker and every trader
     * anchor.
     */
    private static void validateTraderArea(
            BuildingDefinition definition, GenericMarker marker, String path,
            ValidationCollector issues) {
        var settings = marker.settings();
        // If any coordinate key is missing or blank, the whole area is reported once and no
        // further checks run, because the bounds cannot be built.
        if (TRADER_AREA_COORDINATES.stream().anyMatch(key -> blank(settings.get(key)))) {
            issues.error("TRADER_AREA_SETTINGS", path + ".settings",
                    "trader_area requires integer minX/minY/minZ/maxX/maxY/maxZ settings");
            return;
        }
        // roomId is only required to be non-blank here; it is not compared with the registered
        // rooms.
        String roomId = settings.get("roomId");
        String facingValue = settings.get("facing");
        if (blank(roomId) || blank(facingValue)) {
            issues.error("TRADER_AREA_SETTINGS", path + ".settings",
                    "trader_area requires non-blank roomId and facing settings");
            return;
        }
        // A bad facing is reported without returning, so the area bounds are still parsed and
        // checked.
        Geometry.Facing areaFacing;
        try {
            // The value is uppercased before the enum lookup, so a lowercase facing name parses
            // the same as an uppercase one.
            areaFacing = Geometry.Facing.valueOf(facingValue.toUpperCase(Locale.ROOT));
            // The parsed facing must be horizontal and identical to the marker's own facing.
            if (!areaFacing.horizontal() || areaFacing != marker.facing()) {
                issues.error("TRADER_AREA_SETTINGS", path + ".settings.facing",
                        "trader_area facing must be horizontal and match the marker facing");
            }
        } catch (IllegalArgumentException invalidFacing) {
            // valueOf throws IllegalArgumentException for any name that is not one of the enum's
            // constants.
            issues.error("TRADER_AREA_SETTINGS", path + ".settings.facing",
                    "trader_area facing is invalid");
        }
        Geometry.Bounds area;
        try {
            // NumberFormatException is a subclass of IllegalArgumentException, so it has to be
            // caught first: parse failures such as "12.5" are reported as non-integers, and only
            // the Bounds constructor's own rejection falls through to the min/max error. Both
            // cases stop the method.
            area = new Geometry.Bounds(
                    new Geometry.BlockPosition(
                            integer(settings, "minX"), integer(settings, "minY"), integer(settings, "minZ")),
                    new Geometry.BlockPosition(
                            integer(settings, "maxX"), integer(settings, "maxY"), integer(settings, "maxZ")));
        } catch (NumberFormatException invalidSetting) {
            issues.error("TRADER_AREA_SETTINGS", path + ".settings",
                    "trader_area coordinates must be integers");
            return;
        } catch (IllegalArgumentException invalidBounds) {
            issues.error("TRADER_AREA_BOUNDS", path + ".settings",
                    "trader_area minimum coordinates must not exceed maximum coordinates");
            return;
        }
        // A null property or mission bounds counts as failure, so the area is only accepted with
        // both present and containing it.
        if (definition.propertyBounds() == null || !definition.propertyBounds().contains(area)
                || definition.missionBounds() == null
                || !definition.missionBounds().contains(area)) {
            issues.error("TRADER_AREA_OUTSIDE", path + ".settings",
                    "trader_area bounds must be inside property and mission bounds");
        }
        // The marker that declares the area must stand inside it.
        if (!area.contains(marker.position())) {
            issues.error("TRADER_AREA_MARKER", path + ".position",
                    "trader_area marker position must be inside its bounds");
        }
        // Every trader anchor in the building must be inside this area, and each one that is not
        // gets an error under its own anchor path, not the marker's. With several trader_area
        // markers each one checks all anchors.
        for (int index = 0; index < definition.traderAnchors().size(); index++) {
            if (!area.contains(definition.traderAnchors().get(index).position())) {
                issues.error("TRADER_AREA_ANCHOR",
                        "$.trader_anchors[" + index + "].position",
                        "trader anchor must be inside trader_area bounds");
            }
        }
    }

    /**
     * Checks each loot node's local id, asset id, component layout, interaction box and generation
     * version, plus its scan audit from schema 4 on, then its grouping rule and its mode.
     */
    private static void validateLootNodes(
            BuildingDefinition definition, ValidationCollector issues) {
        // Local ids must be unique within this building only.
        Set<String> localNodeIds = new HashSet<>();
        for (int index = 0; index < definition.lootNodes().size(); index++) {
            LootNodeDefinition node = definition.lootNodes().get(index);
            String path = "$.loot_nodes[" + index + "]";
            if (!validLocalNodeId(node.localNodeId())) {
                issues.error("LOOT_NODE_ID_INVALID", path + ".local_node_id",
                        "local node id must be a lowercase, non-namespaced safe path");
            }
            // Set.add returns false for an id already seen, so only the second and later copies
            // are reported; invalid ids are tracked as well.
            if (!localNodeIds.add(node.localNodeId())) {
                issues.error("LOOT_NODE_ID_DUPLICATE", path + ".local_node_id",
                        "duplicate local loot node id: " + node.localNodeId());
            }
            // The asset id is compared with building_id only when it is valid, so an invalid id
            // yields one error, not two.
            if (!AssetIds.isValid(node.assetId())) {
                issues.error("LOOT_NODE_ASSET_ID_INVALID", path + ".asset_id",
                        "loot node asset id is invalid");
            } else if (!node.assetId().equals(definition.buildingId())) {
                issues.error("LOOT_NODE_ASSET_MISMATCH", path + ".asset_id",
                        "loot node asset id must exactly match building_id");
            }
            // The anchor must lie in the structure bounds; its presence among the components is
            // checked separately below.
            requireInside(node.anchor(), definition.bounds(), path + ".anchor", issues);
            if (node.componentPositions().isEmpty()) {
                issues.error("LOOT_NODE_COMPONENTS_EMPTY", path + ".component_positions",
                        "loot node requires at least one component position");
            }
            // Used both to find repeated component positions and, once complete, to test anchor
            // and master-position membership.
            Set<Geometry.BlockPosition> components = new HashSet<>();
            for (int componentIndex = 0; componentIndex < node.componentPositions().size(); componentIndex++) {
                var componentPosition = node.componentPositions().get(componentIndex);
                String componentPath = path + ".component_positions[" + componentIndex + "]";
                if (!components.add(componentPosition)) {
                    issues.error("LOOT_NODE_COMPONENT_DUPLICATE", componentPath,
                            "component position occurs more than once");
                }
                // With null structure bounds every component is reported as outside.
                if (definition.bounds() == null || !definition.bounds().contains(componentPosition)) {
                    issues.error("LOOT_NODE_COMPONENT_OUTSIDE", componentPath,
                            "component position must be inside structure bounds");
                }
            }
            // With an empty component list this always fails, so an empty node also gets this
            // error.
            if (!components.contains(node.anchor())) {
                issues.error("LOOT_NODE_ANCHOR_COMPONENT", path + ".anchor",
                        "anchor must be one of the component positions");
            }
            if (!node.interactionBox().hasPositiveVolume()) {
                issues.error("LOOT_NODE_INTERACTION_BOX", path + ".interaction_box",
                        "interaction box must have positive volume on every axis");
            }
            // The generation version starts at 1; 0 and negative values are rejected.
            if (node.generationVersion() < 1) {
                issues.error("LOOT_NODE_GENERATION_VERSION", path + ".generation_version",
                        "loot generation version must be at least one");
            }
            // Audit provenance is required only from schema 4 on; older nodes skip every audit
            // check.
            if (definition.schemaVersion() >= 4) {
                LootObjectAudit audit = node.audit();
                if (audit == null) {
                    issues.error("LOOT_OBJECT_AUDIT_MISSING", path + ".audit",
                            "schema-4 loot nodes require scan provenance");
                } else {
                    if (audit.schemaVersion() != 1
                            || !AssetIds.isValid(audit.sourceBlockId())) {
                        issues.error("LOOT_OBJECT_AUDIT_ID", path + ".audit",
                                "loot audit schema and source block id are invalid");
                    }
                    // The master position must be one of the components and also equal the anchor;
                    // null counts as a mismatch.
                    if (audit.masterPosition() == null
                            || !components.contains(audit.masterPosition())
                            || !audit.masterPosition().equals(node.anchor())) {
                        issues.error("LOOT_OBJECT_MASTER", path + ".audit.master_position",
                                "master position must be the authored node anchor/component");
                    }
                    // The > comparison binds tighter than !=, so this compares the flag with "more
                    // than one component". For example one component with multi_block true fails,
                    // and three components with false also fail.
                    if (audit.multiBlock() != node.componentPositions().size() > 1) {
                        issues.error("LOOT_OBJECT_MULTIBLOCK", path + ".audit.multi_block",
                                "multi-block flag must match component count");
                    }
                    if (audit.category().isBlank() || audit.profileId().isBlank()
                            || audit.blockEntityRule().isBlank()
                            || audit.interactionSide().isBlank()
                            || audit.hitboxProfile().isBlank()) {
                        issues.error("LOOT_OBJECT_AUDIT_FIELDS", path + ".audit",
                                "loot profile, block-entity, side and hitbox provenance are required");
                    }
                    // Both the building scan hash and the registry fingerprint must pass
                    // Hashing.isSha256; one error covers either failing.
                    if (!Hashing.isSha256(audit.buildingContentHash())
                            || !Hashing.isSha256(audit.registryFingerprint())) {
                        issues.error("LOOT_OBJECT_AUDIT_HASH", path + ".audit",
                                "building scan hash and registry fingerprint must be SHA-256 values");
                    }
                }
            }
            // Grouping and mode rules run for every node, even one that already failed the checks
            // above.
            validateLootGrouping(node, path, issues);
            validateLootMode(node, path, issues);
        }
    }

    /**
     * From schema 4 on, requires a completed loot scan whose status, object count and hashes agree
     * with the authored loot nodes and their audits.
     */
    private static void validateLootScan(
            BuildingDefinition definition, ValidationCollector issues) {
        if (definition.schemaVersion() < 4) {
            return;
        }
        LootScan scan = definition.lootScan();
        if (scan == null) {
            issues.error("LOOT_SCAN_MISSING", "$.loot_scan",
                    "schema-4 buildings require a completed loot scan");
            // Every later check reads the scan, so a missing scan gives one error and ends the
            // section.
            return;
        }
        if (scan.schemaVersion() != 1 || !scan.completed()) {
            issues.error("LOOT_SCAN_INCOMPLETE", "$.loot_scan",
                    "loot scan schema 1 must be completed before release");
        }
        // A scan needing review is an error that lists the unsupported ids and reasons. A
        // completed scan that still lists them only raises a warning, which leaves the release
        // possible.
        if (scan.status() == LootScan.Status.REVIEW_REQUIRED) {
            issues.error("LOOT_REVIEW_REQUIRED", "$.loot_scan",
                    "unclassified loot objects require Studio review: "
                            + scan.unsupportedRegistryIds()
                            + " " + scan.reviewReasons());
        } else if (!scan.unsupportedRegistryIds().isEmpty()
                || !scan.reviewReasons().isEmpty()) {
            issues.warning("LOOT_OBJECTS_SKIPPED", "$.loot_scan",
                    "the completed scan safely excluded unmapped objects; mapped containers remain usable: "
                            + scan.unsupportedRegistryIds() + " " + scan.reviewReasons());
        }
        // The scanned object count must equal the number of authored nodes; for example 3 nodes
        // with an object count of 2 fails.
        if (scan.objectCount() != definition.lootNodes().size()) {
            issues.error("LOOT_SCAN_COUNT", "$.loot_scan.object_count",
                    "loot scan object count must match authored loot nodes");
        }
        if (!Hashing.isSha256(scan.registryFingerprint()) || !Hashing.isSha256(scan.contentHash())) {
            issues.error("LOOT_SCAN_HASH", "$.loot_scan",
                    "registry fingerprint and building scan hash must be SHA-256 values");
        }
        // Each node audit's fingerprint and content hash must equal the scan's own values. Nodes
        // without an audit are skipped here because the loot node section already reports them.
        for (int index = 0; index < definition.lootNodes().size(); index++) {
            LootObjectAudit audit = definition.lootNodes().get(index).audit();
            if (audit != null && (!scan.registryFingerprint().equals(audit.registryFingerprint())
                    || !scan.contentHash().equals(audit.buildingContentHash()))) {
                issues.error("LOOT_SCAN_PROVENANCE", "$.loot_nodes[" + index + "].audit",
                        "per-object hashes must match the building loot scan");
            }
        }
    }

    /**
     * Rejects null and any colon, so no namespace can be given, then checks the rest by prefixing
     * a fixed namespace and asking AssetIds.isValid. For example "kitchen/fridge_1" is tested as
     * "b7_settlements:kitchen/fridge_1".
     */
    private static boolean validLocalNodeId(String localNodeId) {
        return localNodeId != null && !localNodeId.contains(":")
                && AssetIds.isValid("b7_settlements:" + localNodeId);
    }

    /**
     * SINGLE_BLOCK needs exactly one component and FIXED_COMPONENTS at least two. VEHICLE class
     * and VEHICLE_COMPONENTS grouping must appear together: a VEHICLE node with FIXED_COMPONENTS
     * fails the last rule, and a non-vehicle node with VEHICLE_COMPONENTS fails the one before it.
     */
    private static void validateLootGrouping(
            LootNodeDefinition node, String path, ValidationCollector issues) {
        int componentCount = node.componentPositions().size();
        if (node.groupingRule() == LootGroupingRule.SINGLE_BLOCK && componentCount != 1) {
            issues.error("LOOT_NODE_GROUPING", path + ".grouping_rule",
                    "SINGLE_BLOCK requires exactly one component");
        }
        if (node.groupingRule() == LootGroupingRule.FIXED_COMPONENTS
                && componentCount < 2) {
            issues.error("LOOT_NODE_GROUPING", path + ".grouping_rule",
                    "FIXED_COMPONENTS requires at least two components");
        }
        if (node.groupingRule() == LootGroupingRule.VEHICLE_COMPONENTS
                && node.lootClass() != LootClass.VEHICLE) {
            issues.error("LOOT_NODE_GROUPING", path + ".grouping_rule",
                    "VEHICLE_COMPONENTS is only valid for VEHICLE nodes");
        }
        if (node.lootClass() == LootClass.VEHICLE
                && node.groupingRule() != LootGroupingRule.VEHICLE_COMPONENTS) {
            issues.error("LOOT_NODE_GROUPING", path + ".grouping_rule",
                    "VEHICLE nodes require VEHICLE_COMPONENTS grouping");
        }
    }

    private static void validateLootMode(
            LootNodeDefinition node, String path, ValidationCollector issues) {
        boolean vendingClass = node.lootClass() == LootClass.DRINK_VENDING_MACHINE_SHOP;
        boolean vendingMode = node.mode() == LootNodeMode.VENDING_SHOP;
        // Class and mode must agree both ways: the vending shop class needs the vending shop mode,
        // and that mode is not allowed for any other class.
        if (vendingClass != vendingMode) {
            issues.error("LOOT_NODE_MODE", path + ".mode",
                    "DRINK_VENDING_MACHINE_SHOP and VENDING_SHOP must be used together");
        }
    }

    /**
     * Treats null and whitespace-only settings as missing.
     */
    private static boolean blank(String value) {
        return value == null || value.isBlank();
    }

    private static int integer(Map<String, String> settings, String key) {
        // Integer.parseInt throws NumberFormatException for text that is not a whole decimal int,
        // and validateTraderArea relies on that exception to report it.
        return Integer.parseInt(settings.get(key));
    }

    /**
     * Checks declared capabilities against a fixed list, matches each one against the sleepers,
     * fetch candidates or marker types it needs, and enforces the TRADER contract for trader
     * anchors, trader_hub and trader_area markers.
     */
    private static void validateCapabilities(
            BuildingDefinition definition, Set<String> markerTypes, ValidationCollector issues) {
        // Every capability outside this set is reported separately, with its name in the message.
        Set<String> supported = Set.of("clear", "fetch", "fetch_clear", "restore_power",
                "investigation", "defense", "trader_hub");
        for (String capability : definition.missionCapabilities()) {
            if (!supported.contains(capability)) {
                issues.error("MISSION_CAPABILITY_UNKNOWN", "$.mission_capabilities",
                        "unknown capability: " + capability);
            }
        }
        // These flags only count entries; they do not consider whether those sleepers or
        // candidates passed their own checks.
        boolean hasSleepers = !definition.sleeperAnchors().isEmpty();
        boolean hasFetch = !definition.fetchCandidates().isEmpty();
        if (definition.missionCapabilities().contains("clear") && !hasSleepers) {
            issues.error("MISSION_CLEAR_MARKERS", "$.mission_capabilities",
                    "clear requires at least one sleeper");
        }
        if (definition.missionCapabilities().contains("fetch") && !hasFetch) {
            issues.error("MISSION_FETCH_MARKERS", "$.mission_capabilities",
                    "fetch requires a fetch candidate");
        }
        // fetch_clear needs both kinds of anchor, so it fails if either list is empty.
        if (definition.missionCapabilities().contains("fetch_clear")
                && (!hasSleepers || !hasFetch)) {
            issues.error("MISSION_FETCH_CLEAR_MARKERS", "$.mission_capabilities",
                    "fetch_clear requires both sleepers and a fetch candidate");
        }
        // Marker types are matched exactly, including case, against the types collected in
        // validateRoomsAndAnchors.
        if (definition.missionCapabilities().contains("restore_power")
                && !markerTypes.contains("generator_anchor")) {
            issues.error("MISSION_GENERATOR_MARKER", "$.mission_capabilities",
                    "restore_power requires a generator anchor");
        }
        if (definition.missionCapabilities().contains("investigation")
                && !markerTypes.contains("investigation_anchor")) {
            issues.error("MISSION_INVESTIGATION_MARKER", "$.mission_capabilities",
                    "investigation requires an investigation anchor");
        }
        boolean trader = definition.category() == BuildingCategory.TRADER;
        boolean traderHubCapability = definition.missionCapabilities().contains("trader_hub");
        // Unlike the marker types above, trader_area markers are counted without regard to case,
        // matching the earlier dispatch to validateTraderArea.
        long traderAreaCount = definition.missionMarkers().stream()
                .filter(marker -> "trader_area".equalsIgnoreCase(marker.markerType()))
                .count();
        // A TRADER must have exactly one trader anchor, so both 0 and 2 fail, while any other
        // category must have none.
        if (trader && definition.traderAnchors().size() != 1) {
            issues.error("TRADER_ANCHOR_COUNT", "$.trader_anchors",
                    "TRADER buildings require exactly one trader anchor");
        }
        if (!trader && !definition.traderAnchors().isEmpty()) {
            issues.error("TRADER_CATEGORY_CONTRACT", "$.trader_anchors",
                    "only TRADER buildings may declare trader anchors");
        }
        // trader_hub and the TRADER category must go together: each one without the other is an
        // error.
        if (trader && !traderHubCapability) {
            issues.error("MISSION_TRADER_CAPABILITY", "$.mission_capabilities",
                    "TRADER buildings require trader_hub");
        }
        if (!trader && traderHubCapability) {
            issues.error("MISSION_TRADER_CATEGORY", "$.mission_capabilities",
                    "trader_hub is only valid for TRADER buildings");
        }
        // For a TRADER, zero areas is only a warning for older assets, two or more is an error,
        // and exactly one passes. A non-TRADER with any trader_area is an error.
        if (trader && traderAreaCount == 0L) {
            issues.warning("TRADER_AREA_LEGACY", "$.mission_markers",
                    "legacy trader asset has no explicit trader_area");
        } else if (trader && traderAreaCount != 1L) {
            issues.error("TRADER_AREA_COUNT", "$.mission_markers",
                    "TRADER buildings support exactly one trader_area");
        } else if (!trader && traderAreaCount > 0L) {
            issues.error("TRADER_AREA_CATEGORY", "$.mission_markers",
                    "only TRADER buildings may declare trader_area");
        }
    }

    /**
     * Requires foundation settings, checks depth, bounds and custom positions against the type,
     * then checks that every reset exclusion has an id and lies inside the mission bounds.
     */
    private static void validateFoundation(
            BuildingDefinition definition, ValidationCollector issues) {
        if (definition.foundation() == null) {
            issues.error("FOUNDATION_MISSING", "$.foundation", "foundation settings are required");
            // All later foundation checks read the foundation, so a missing one ends the section
            // before the reset exclusions are checked.
            return;
        }
        Foundation foundation = definition.foundation();
        // A depth of 0 is allowed; only negative depths are rejected.
        if (foundation.maximumDepth() < 0) {
            issues.error("FOUNDATION_DEPTH", "$.foundation.maximum_depth",
                    "maximum depth must be non-negative");
        }
        // Only the NONE type may omit bounds; every other type must supply them.
        if (foundation.type() != FoundationType.NONE && foundation.bounds() == null) {
            issues.error("FOUNDATION_BOUNDS", "$.foundation.bounds",
                    "non-NONE foundation requires bounds");
        }
        // Containment is checked only when both bounds exist, because missing property bounds are
        // reported elsewhere.
        if (foundation.bounds() != null && definition.propertyBounds() != null
                && !definition.propertyBounds().contains(foundation.bounds())) {
            issues.error("FOUNDATION_OUTSIDE", "$.foundation.bounds",
                    "foundation must be inside property bounds");
        }
        // A CUSTOM foundation needs at least one explicit position; other types are not checked
        // for positions.
        if (foundation.type() == FoundationType.CUSTOM && foundation.customPositions().isEmpty()) {
            issues.error("CUSTOM_FOUNDATION_EMPTY", "$.foundation.custom_positions",
                    "CUSTOM foundation requires positions");
        }
        for (int index = 0; index < definition.resetExclusions().size(); index++) {
            ResetExclusion exclusion = definition.resetExclusions().get(index);
            // Null mission bounds fail every exclusion, and a blank id and bad bounds share one
            // error per index.
            if (exclusion.exclusionId().isBlank() || definition.missionBounds() == null
                    || !definition.missionBounds().contains(exclusion.bounds())) {
                issues.error("RESET_EXCLUSION", "$.reset_exclusions[" + index + "]",
                        "reset exclusion id and bounds are invalid");
            }
        }
    }

    /**
     * Null bounds count as not containing the position, so a missing bounds always produces an
     * error. All callers share the ANCHOR_OUTSIDE code, and only the path shows which anchor
     * failed.
     */
    private static void requireInside(
            Geometry.BlockPosition position, Geometry.Bounds bounds, String path,
            ValidationCollector issues) {
        if (bounds == null || !bounds.contains(position)) {
            issues.error("ANCHOR_OUTSIDE", path, "anchor must be inside its required bounds");
        }
    }

    /**
     * Room ids are compared exactly, so only ids registered from $.rooms resolve; null or blank
     * references always fail.
     */
    private static void requireRoom(
            String roomId, Set<String> roomIds, String path, ValidationCollector issues) {
        if (!roomIds.contains(roomId)) {
            issues.error("ROOM_REFERENCE", path, "anchor references an unknown room");
        }
    }

    /**
     * Registers an id in the shared set and, when a second set is given, in that set too. A blank
     * id is reported and not registered anywhere. A duplicate is reported at its second and later
     * positions, while the first position stays silent.
     */
    private static void addId(
            String id, String path, Set<String> allIds, Set<String> optionalIds,
            ValidationCollector issues) {
        if (id == null || id.isBlank()) {
            issues.error("ANCHOR_ID_EMPTY", path, "anchor id must not be blank");
            return;
        }
        if (!allIds.add(id)) {
            issues.error("ANCHOR_ID_DUPLICATE", path, "duplicate anchor id: " + id);
        }
        if (optionalIds != null) {
            // The id is added even when it was a duplicate, so references to it still resolve and
            // do not produce a second, misleading reference error.
            optionalIds.add(id);
        }
    }
}
