/*
 * Holds one building asset as an immutable record and routes every way of creating it through a
 * single canonical constructor that normalizes the inputs before any component is assigned. The
 * shorter overloads either call the canonical constructor directly or go through the
 * single-frontage overload. They fill the omitted arguments with null or empty values so that the
 * canonical defaults decide them. Road frontages pass through canonicalRoadFrontages, which fixes
 * their order, checks identifiers and derives the scalar roadFrontage from the sorted list.
 * normalizeCityGroup supplies the city group that the legacy catalog policy projection then
 * consumes, and assetId and assetType expose the record as an asset.
 */
package de.quavero.settlements.common.model;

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
import de.quavero.settlements.common.model.Geometry.BlockPosition;
import de.quavero.settlements.common.model.Geometry.Bounds;
import de.quavero.settlements.common.model.Geometry.QuarterRotation;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Building asset definition. The canonical constructor normalizes its inputs:
 * collections are copied (and sorted where the order is canonical), the road
 * frontages are validated, and missing status, tier, city group and legacy
 * catalog policy values are filled with defaults.
 */
public record BuildingDefinition(
	int schemaVersion,
	String buildingId,
	String displayName,
	BuildingCategory category,
	int questTierMin,
	int questTierMax,
	double weight,
	int maxPerSettlement,
	Set<SettlementSize> allowedSettlementTypes,
	Set<QuarterRotation> allowedRotations,
	boolean allowMirror,
	Bounds bounds,
	Bounds propertyBounds,
	Bounds missionBounds,
	BlockPosition origin,
	int groundLevel,
	RoadFrontage roadFrontage,
	List<RoadFrontage> roadFrontages,
	List<EntranceAnchor> entrances,
	List<RallyAnchor> rallyAnchors,
	List<SleeperAnchor> sleeperAnchors,
	List<Room> rooms,
	List<FetchCandidate> fetchCandidates,
	List<TraderAnchor> traderAnchors,
	List<FinalLootAnchor> finalLootAnchors,
	List<LootNodeDefinition> lootNodes,
	Foundation foundation,
	List<ResetExclusion> resetExclusions,
	Map<String, String> localizedNames,
	Map<String, String> localizedDescriptions,
	List<String> missionCapabilities,
	List<GenericMarker> missionMarkers,
	List<String> dependencyMods,
	List<StructurePart> structureParts,
	ValidationStatus validationStatus,
	PoiTier missionTier,
	String cityGroup,
	BasementScan basementScan,
	LootScan lootScan,
	BuildingCatalogPolicy catalogPolicy,
	String contentHash
) implements AssetDefinition {
	/**
	 * Computes every normalized value into locals first and assigns the components only
	 * afterwards, so an exception from frontage validation, city group validation or the weight
	 * check leaves no partially built record. Arguments left null by the overloads are resolved
	 * here: missionTier, cityGroup and catalogPolicy each get a default derived from category,
	 * schemaVersion or the allowed sizes.
	 */
	public BuildingDefinition(
		int schemaVersion,
		String buildingId,
		String displayName,
		BuildingCategory category,
		int questTierMin,
		int questTierMax,
		double weight,
		int maxPerSettlement,
		Set<SettlementSize> allowedSettlementTypes,
		Set<QuarterRotation> allowedRotations,
		boolean allowMirror,
		Bounds bounds,
		Bounds propertyBounds,
		Bounds missionBounds,
		BlockPosition origin,
		int groundLevel,
		RoadFrontage roadFrontage,
		List<RoadFrontage> roadFrontages,
		List<EntranceAnchor> entrances,
		List<RallyAnchor> rallyAnchors,
		List<SleeperAnchor> sleeperAnchors,
		List<Room> rooms,
		List<FetchCandidate> fetchCandidates,
		List<TraderAnchor> traderAnchors,
		List<FinalLootAnchor> finalLootAnchors,
		List<LootNodeDefinition> lootNodes,
		Foundation foundation,
		List<ResetExclusion> resetExclusions,
		Map<String, String> localizedNames,
		Map<String, String> localizedDescriptions,
		List<String> missionCapabilities,
		List<GenericMarker> missionMarkers,
		List<String> dependencyMods,
		List<StructurePart> structureParts,
		ValidationStatus validationStatus,
		PoiTier missionTier,
		String cityGroup,
		BasementScan basementScan,
		LootScan lootScan,
		BuildingCatalogPolicy catalogPolicy,
		String contentHash
	) {
		final var normalizedId = ModelSupport.text(buildingId);
		final var normalizedName = ModelSupport.text(displayName);
		final var sizes = ModelSupport.enumSet(allowedSettlementTypes, SettlementSize.class);
		final var rotations = ModelSupport.enumSet(allowedRotations, QuarterRotation.class);
		// Declared frontages win over the scalar; the scalar is used as the source only when the
		// list is null or empty, and otherwise it must match the first sorted entry.
		final var connectors = canonicalRoadFrontages(roadFrontage, roadFrontages);
		// The stored scalar is the first entry of the sorted list, not the argument, so with
		// declared frontages b and a and a null scalar the record reports a as its road frontage;
		// with no frontages at all it is null.
		final var canonicalRoad = connectors.isEmpty() ? null : connectors.get(0);
		final var anchors = ModelSupport.list(entrances);
		final var rallies = ModelSupport.list(rallyAnchors);
		final var sleepers = ModelSupport.list(sleeperAnchors);
		final var roomList = ModelSupport.list(rooms);
		final var fetches = ModelSupport.list(fetchCandidates);
		final var traders = ModelSupport.list(traderAnchors);
		final var finals = ModelSupport.list(finalLootAnchors);
		// Loot nodes are ordered by localNodeId; the stream sort is stable, so nodes sharing an
		// identifier keep their input order. A null element or a null identifier makes the sort
		// throw a NullPointerException.
		final var lootNodeList = lootNodes == null ? List.<LootNodeDefinition>of() :
			lootNodes.stream().sorted(Comparator.comparing(LootNodeDefinition::localNodeId)).toList();
		final var exclusions = ModelSupport.list(resetExclusions);
		final var names = ModelSupport.sortedMap(localizedNames);
		final var descriptions = ModelSupport.sortedMap(localizedDescriptions);
		final var capabilities = ModelSupport.sortedStrings(missionCapabilities);
		final var markers = ModelSupport.list(missionMarkers);
		final var mods = ModelSupport.sortedStrings(dependencyMods);
		final var parts = ModelSupport.list(structureParts);
		final var normalizedValidation = validationStatus == null ? ValidationStatus.UNKNOWN : validationStatus;
		// Traders never carry a mission tier, even when one is supplied; every other category,
		// including a null category, falls back to TIER_1 when no tier is given.
		final var normalizedTier = category == BuildingCategory.TRADER ? null :
			missionTier == null ? PoiTier.TIER_1 : missionTier;
		// The city group is normalized before the policy because the legacy projection takes the
		// normalized group, not the raw argument.
		final var normalizedCityGroup = normalizeCityGroup(cityGroup, category);
		// Only schemas below 6 get a projected policy when none is given; from schema 6 on a
		// missing policy stays null, and a supplied policy is kept unchanged at any schema
		// version. The projection receives the normalized size set rather than the raw argument.
		final var normalizedPolicy = catalogPolicy == null && schemaVersion < 6 ?
			BuildingCatalogPolicy.legacyProjection(category, normalizedCityGroup, sizes) : catalogPolicy;
		// Lower-casing with Locale.ROOT keeps the result independent of the default locale, so
		// hashes that differ only in letter case end up equal.
		final var normalizedHash = ModelSupport.text(contentHash).toLowerCase(Locale.ROOT);
		// The weight check runs after all other normalization, so an invalid road frontage or city
		// group is reported before a bad weight.
		ModelSupport.requireFinite(weight, "weight");
		this.schemaVersion = schemaVersion;
		this.buildingId = normalizedId;
		this.displayName = normalizedName;
		this.category = category;
		this.questTierMin = questTierMin;
		this.questTierMax = questTierMax;
		this.weight = weight;
		this.maxPerSettlement = maxPerSettlement;
		this.allowedSettlementTypes = sizes;
		this.allowedRotations = rotations;
		this.allowMirror = allowMirror;
		this.bounds = bounds;
		this.propertyBounds = propertyBounds;
		this.missionBounds = missionBounds;
		this.origin = origin;
		this.groundLevel = groundLevel;
		// Taken from the sorted list, so roadFrontage is always either the first element of
		// roadFrontages or null when that list is empty.
		this.roadFrontage = canonicalRoad;
		this.roadFrontages = connectors;
		this.entrances = anchors;
		this.rallyAnchors = rallies;
		this.sleeperAnchors = sleepers;
		this.rooms = roomList;
		this.fetchCandidates = fetches;
		this.traderAnchors = traders;
		this.finalLootAnchors = finals;
		this.lootNodes = lootNodeList;
		this.foundation = foundation;
		this.resetExclusions = exclusions;
		this.localizedNames = names;
		this.localizedDescriptions = descriptions;
		this.missionCapabilities = capabilities;
		this.missionMarkers = markers;
		this.dependencyMods = mods;
		this.structureParts = parts;
		this.validationStatus = normalizedValidation;
		this.missionTier = normalizedTier;
		this.cityGroup = normalizedCityGroup;
		this.basementScan = basementScan;
		this.lootScan = lootScan;
		// Stays null for schema 6 and later when no policy was supplied.
		this.catalogPolicy = normalizedPolicy;
		this.contentHash = normalizedHash;
	}

	/** Overload without an explicit catalog policy. */
	public BuildingDefinition(
		int schemaVersion,
		String buildingId,
		String displayName,
		BuildingCategory category,
		int questTierMin,
		int questTierMax,
		double weight,
		int maxPerSettlement,
		Set<SettlementSize> allowedSettlementTypes,
		Set<QuarterRotation> allowedRotations,
		boolean allowMirror,
		Bounds bounds,
		Bounds propertyBounds,
		Bounds missionBounds,
		BlockPosition origin,
		int groundLevel,
		RoadFrontage roadFrontage,
		List<RoadFrontage> roadFrontages,
		List<EntranceAnchor> entrances,
		List<RallyAnchor> rallyAnchors,
		List<SleeperAnchor> sleeperAnchors,
		List<Room> rooms,
		List<FetchCandidate> fetchCandidates,
		List<TraderAnchor> traderAnchors,
		List<FinalLootAnchor> finalLootAnchors,
		List<LootNodeDefinition> lootNodes,
		Foundation foundation,
		List<ResetExclusion> resetExclusions,
		Map<String, String> localizedNames,
		Map<String, String> localizedDescriptions,
		List<String> missionCapabilities,
		List<GenericMarker> missionMarkers,
		List<String> dependencyMods,
		List<StructurePart> structureParts,
		ValidationStatus validationStatus,
		PoiTier missionTier,
		String cityGroup,
		BasementScan basementScan,
		LootScan lootScan,
		String contentHash
	) {
		// Passes null as the catalog policy, so the canonical constructor projects a legacy policy
		// for schemas below 6 and leaves it null otherwise.
		this(
			schemaVersion,
			buildingId,
			displayName,
			category,
			questTierMin,
			questTierMax,
			weight,
			maxPerSettlement,
			allowedSettlementTypes,
			allowedRotations,
			allowMirror,
			bounds,
			propertyBounds,
			missionBounds,
			origin,
			groundLevel,
			roadFrontage,
			roadFrontages,
			entrances,
			rallyAnchors,
			sleeperAnchors,
			rooms,
			fetchCandidates,
			traderAnchors,
			finalLootAnchors,
			lootNodes,
			foundation,
			resetExclusions,
			localizedNames,
			localizedDescriptions,
			missionCapabilities,
			missionMarkers,
			dependencyMods,
			structureParts,
			validationStatus,
			missionTier,
			cityGroup,
			basementScan,
			lootScan,
			null,
			contentHash
		);
	}

	/** Overload taking a single road frontage and no catalog policy. */
	public BuildingDefinition(
		int schemaVersion,
		String buildingId,
		String displayName,
		BuildingCategory category,
		int questTierMin,
		int questTierMax,
		double weight,
		int maxPerSettlement,
		Set<SettlementSize> allowedSettlementTypes,
		Set<QuarterRotation> allowedRotations,
		boolean allowMirror,
		Bounds bounds,
		Bounds propertyBounds,
		Bounds missionBounds,
		BlockPosition origin,
		int groundLevel,
		RoadFrontage roadFrontage,
		List<EntranceAnchor> entrances,
		List<RallyAnchor> rallyAnchors,
		List<SleeperAnchor> sleeperAnchors,
		List<Room> rooms,
		List<FetchCandidate> fetchCandidates,
		List<TraderAnchor> traderAnchors,
		List<FinalLootAnchor> finalLootAnchors,
		List<LootNodeDefinition> lootNodes,
		Foundation foundation,
		List<ResetExclusion> resetExclusions,
		Map<String, String> localizedNames,
		Map<String, String> localizedDescriptions,
		List<String> missionCapabilities,
		List<GenericMarker> missionMarkers,
		List<String> dependencyMods,
		List<StructurePart> structureParts,
		ValidationStatus validationStatus,
		PoiTier missionTier,
		String cityGroup,
		BasementScan basementScan,
		LootScan lootScan,
		String contentHash
	) {
		// Wraps the scalar frontage into a one-element list, so the declared list and the scalar
		// hold the same frontage and the consistency check in canonicalRoadFrontages compares the
		// frontage with itself; a null frontage becomes an empty list and the record gets no road
		// frontage.
		this(
			schemaVersion,
			buildingId,
			displayName,
			category,
			questTierMin,
			questTierMax,
			weight,
			maxPerSettlement,
			allowedSettlementTypes,
			allowedRotations,
			allowMirror,
			bounds,
			propertyBounds,
			missionBounds,
			origin,
			groundLevel,
			roadFrontage,
			roadFrontage == null ? List.of() : List.of(roadFrontage),
			entrances,
			rallyAnchors,
			sleeperAnchors,
			rooms,
			fetchCandidates,
			traderAnchors,
			finalLootAnchors,
			lootNodes,
			foundation,
			resetExclusions,
			localizedNames,
			localizedDescriptions,
			missionCapabilities,
			missionMarkers,
			dependencyMods,
			structureParts,
			validationStatus,
			missionTier,
			cityGroup,
			basementScan,
			lootScan,
			null,
			contentHash
		);
	}

	/** Overload without city group and scan data. */
	public BuildingDefinition(
		int schemaVersion,
		String buildingId,
		String displayName,
		BuildingCategory category,
		int questTierMin,
		int questTierMax,
		double weight,
		int maxPerSettlement,
		Set<SettlementSize> allowedSettlementTypes,
		Set<QuarterRotation> allowedRotations,
		boolean allowMirror,
		Bounds bounds,
		Bounds propertyBounds,
		Bounds missionBounds,
		BlockPosition origin,
		int groundLevel,
		RoadFrontage roadFrontage,
		List<EntranceAnchor> entrances,
		List<RallyAnchor> rallyAnchors,
		List<SleeperAnchor> sleeperAnchors,
		List<Room> rooms,
		List<FetchCandidate> fetchCandidates,
		List<TraderAnchor> traderAnchors,
		List<FinalLootAnchor> finalLootAnchors,
		List<LootNodeDefinition> lootNodes,
		Foundation foundation,
		List<ResetExclusion> resetExclusions,
		Map<String, String> localizedNames,
		Map<String, String> localizedDescriptions,
		List<String> missionCapabilities,
		List<GenericMarker> missionMarkers,
		List<String> dependencyMods,
		List<StructurePart> structureParts,
		ValidationStatus validationStatus,
		PoiTier missionTier,
		String contentHash
	) {
		// Delegates to the single-frontage overload with null city group and scan data, so the
		// city group falls back to the category default.
		this(
			schemaVersion,
			buildingId,
			displayName,
			category,
			questTierMin,
			questTierMax,
			weight,
			maxPerSettlement,
			allowedSettlementTypes,
			allowedRotations,
			allowMirror,
			bounds,
			propertyBounds,
			missionBounds,
			origin,
			groundLevel,
			roadFrontage,
			entrances,
			rallyAnchors,
			sleeperAnchors,
			rooms,
			fetchCandidates,
			traderAnchors,
			finalLootAnchors,
			lootNodes,
			foundation,
			resetExclusions,
			localizedNames,
			localizedDescriptions,
			missionCapabilities,
			missionMarkers,
			dependencyMods,
			structureParts,
			validationStatus,
			missionTier,
			null,
			null,
			null,
			contentHash
		);
	}

	/** Overload without mission tier, city group and scan data. */
	public BuildingDefinition(
		int schemaVersion,
		String buildingId,
		String displayName,
		BuildingCategory category,
		int questTierMin,
		int questTierMax,
		double weight,
		int maxPerSettlement,
		Set<SettlementSize> allowedSettlementTypes,
		Set<QuarterRotation> allowedRotations,
		boolean allowMirror,
		Bounds bounds,
		Bounds propertyBounds,
		Bounds missionBounds,
		BlockPosition origin,
		int groundLevel,
		RoadFrontage roadFrontage,
		List<EntranceAnchor> entrances,
		List<RallyAnchor> rallyAnchors,
		List<SleeperAnchor> sleeperAnchors,
		List<Room> rooms,
		List<FetchCandidate> fetchCandidates,
		List<TraderAnchor> traderAnchors,
		List<FinalLootAnchor> finalLootAnchors,
		List<LootNodeDefinition> lootNodes,
		Foundation foundation,
		List<ResetExclusion> resetExclusions,
		Map<String, String> localizedNames,
		Map<String, String> localizedDescriptions,
		List<String> missionCapabilities,
		List<GenericMarker> missionMarkers,
		List<String> dependencyMods,
		List<StructurePart> structureParts,
		ValidationStatus validationStatus,
		String contentHash
	) {
		// Also delegates to the single-frontage overload; the null mission tier becomes TIER_1 for
		// every category except TRADER.
		this(
			schemaVersion,
			buildingId,
			displayName,
			category,
			questTierMin,
			questTierMax,
			weight,
			maxPerSettlement,
			allowedSettlementTypes,
			allowedRotations,
			allowMirror,
			bounds,
			propertyBounds,
			missionBounds,
			origin,
			groundLevel,
			roadFrontage,
			entrances,
			rallyAnchors,
			sleeperAnchors,
			rooms,
			fetchCandidates,
			traderAnchors,
			finalLootAnchors,
			lootNodes,
			foundation,
			resetExclusions,
			localizedNames,
			localizedDescriptions,
			missionCapabilities,
			missionMarkers,
			dependencyMods,
			structureParts,
			validationStatus,
			null,
			null,
			null,
			null,
			contentHash
		);
	}

	/** Overload without loot nodes, mission tier, city group and scan data. */
	public BuildingDefinition(
		int schemaVersion,
		String buildingId,
		String displayName,
		BuildingCategory category,
		int questTierMin,
		int questTierMax,
		double weight,
		int maxPerSettlement,
		Set<SettlementSize> allowedSettlementTypes,
		Set<QuarterRotation> allowedRotations,
		boolean allowMirror,
		Bounds bounds,
		Bounds propertyBounds,
		Bounds missionBounds,
		BlockPosition origin,
		int groundLevel,
		RoadFrontage roadFrontage,
		List<EntranceAnchor> entrances,
		List<RallyAnchor> rallyAnchors,
		List<SleeperAnchor> sleeperAnchors,
		List<Room> rooms,
		List<FetchCandidate> fetchCandidates,
		List<TraderAnchor> traderAnchors,
		List<FinalLootAnchor> finalLootAnchors,
		Foundation foundation,
		List<ResetExclusion> resetExclusions,
		Map<String, String> localizedNames,
		Map<String, String> localizedDescriptions,
		List<String> missionCapabilities,
		List<GenericMarker> missionMarkers,
		List<String> dependencyMods,
		List<StructurePart> structureParts,
		ValidationStatus validationStatus,
		String contentHash
	) {
		// Passes an empty loot node list, which the canonical constructor treats the same as null,
		// and otherwise delegates like the overloads above.
		this(
			schemaVersion,
			buildingId,
			displayName,
			category,
			questTierMin,
			questTierMax,
			weight,
			maxPerSettlement,
			allowedSettlementTypes,
			allowedRotations,
			allowMirror,
			bounds,
			propertyBounds,
			missionBounds,
			origin,
			groundLevel,
			roadFrontage,
			entrances,
			rallyAnchors,
			sleeperAnchors,
			rooms,
			fetchCandidates,
			traderAnchors,
			finalLootAnchors,
			List.of(),
			foundation,
			resetExclusions,
			localizedNames,
			localizedDescriptions,
			missionCapabilities,
			missionMarkers,
			dependencyMods,
			structureParts,
			validationStatus,
			null,
			null,
			null,
			null,
			contentHash
		);
	}

	@Override
	public String assetId() {
		// Returns the normalized identifier, not the raw constructor argument.
		return buildingId;
	}

	@Override
	public AssetType assetType() {
		return AssetType.BUILDING;
	}

	/**
	 * Resolves the city group either from the request or, when the request is null or blank, from
	 * the category.
	 */
	private static String normalizeCityGroup(final String requested, final BuildingCategory category) {
		// Trimming comes before the emptiness test, so a whitespace-only request counts as
		// missing.
		final var normalized = requested == null ? "" : requested.trim().toLowerCase(Locale.ROOT);
		if (normalized.isEmpty()) {
			// The category defaults bypass the pattern check below. A null category gives general,
			// both residential sizes share residential, and any other category maps to its
			// constant name in lower case.
			return category == null ? "general" : switch (category) {
				case TRADER -> "trader";
				case WAREHOUSE -> "warehouse";
				case LANDMARK -> "landmark";
				case RESIDENTIAL_SMALL, RESIDENTIAL_LARGE -> "residential";
				default -> category.name().toLowerCase(Locale.ROOT);
			};
		}
		// Accepts 1 to 64 characters from lowercase letters, digits, underscore, dot and hyphen,
		// with a letter or digit first. For example, " Old-Town " becomes old-town and passes,
		// while "_north" fails. The message quotes the raw request, before trimming.
		if (!normalized.matches("[a-z0-9][a-z0-9_.-]{0,63}")) {
			throw new IllegalArgumentException("invalid city_group: " + requested);
		}
		return normalized;
	}

	/**
	 * Builds the canonical frontage list. It chooses the source, sorts it deterministically and
	 * validates identifiers, then checks that a scalar primary agrees with a declared list.
	 */
	private static List<RoadFrontage> canonicalRoadFrontages(
		final RoadFrontage primary,
		final List<RoadFrontage> declared
	) {
		// A non-empty declared list takes precedence; the scalar primary is used only as a
		// one-element fallback, and with neither the result is empty.
		final var source = declared != null && !declared.isEmpty() ? List.copyOf(declared) :
			primary == null ? List.<RoadFrontage>of() : List.of(primary);
		// Sorts by connector id, then by x, y and z of the position, then by side name. Since
		// identifiers must be unique, the later keys only order entries that the duplicate check
		// then rejects, so every accepted list is ordered by identifier alone. A null connector id
		// ends in a NullPointerException.
		final var sorted = source.stream()
			.map(frontage -> Objects.requireNonNull(frontage, "road frontage"))
			.sorted(Comparator.comparing(RoadFrontage::connectorId)
				.thenComparingInt(frontage -> frontage.position().x())
				.thenComparingInt(frontage -> frontage.position().y())
				.thenComparingInt(frontage -> frontage.position().z())
				.thenComparing(frontage -> frontage.side().name()))
			.toList();
		// Collects identifiers seen so far to detect repeats.
		final var identifiers = new HashSet<String>();
		for (final var frontage : sorted) {
			// Uses the same identifier pattern as city groups, but without trimming or
			// lower-casing, so "Main" is rejected here.
			if (!frontage.connectorId().matches("[a-z0-9][a-z0-9_.-]{0,63}")) {
				throw new IllegalArgumentException("invalid road frontage id: " + frontage.connectorId());
			}
			// Set.add returns false for an identifier already seen, which rejects a duplicate
			// anywhere in the list.
			if (!identifiers.add(frontage.connectorId())) {
				throw new IllegalArgumentException("duplicate road frontage id: " + frontage.connectorId());
			}
		}
		// The legacy scalar remains accepted only when it is the canonical
		// primary of a declared list.
		if (primary != null && !sorted.isEmpty() && !sorted.get(0).equals(primary) &&
			declared != null && !declared.isEmpty()) {
			// Reached only when both a primary and a non-empty declared list are given and the
			// primary is not the first sorted entry. For example, declared [b, a] with primary b
			// sorts to [a, b], so a is canonical and b is refused.
			throw new IllegalArgumentException("road_frontage must equal canonical road_frontages[0]");
		}
		// The list comes from Stream.toList and is therefore unmodifiable.
		return sorted;
	}

}
