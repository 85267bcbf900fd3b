/*
 * A catalog placement policy for a building. The constructor normalizes the cap group and the role
 * set. legacyProjection builds a policy from a category and a set of settlement sizes, with
 * priority 0 and cap limit 0, and defaultPlacementBand picks the band from the category.
 */
package de.quavero.settlements.common.model;

import java.util.EnumSet;
import java.util.Locale;
import java.util.Set;

/** Catalog placement policy for a building. */
public record BuildingCatalogPolicy(PlacementBand placementBand, int priority, String capGroup, int capLimit,
                                    Set<LocationRole> allowedLocationRoles) {
    public enum PlacementBand { CIVIC_CORE, BUSINESS, NEIGHBORHOOD, PERIMETER, WILDERNESS }

    /** Each role maps to its broad settlement size. */
    public enum LocationRole {
        /**
         * Several roles share one size, so mapping a size back to roles is not one-to-one.
         */
        CAPITAL(SettlementSize.CITY),
        TRADER_TOWN(SettlementSize.TOWN),
        PRIMARY_TRADER_OUTPOST(SettlementSize.TOWN),
        SMALL_TOWN(SettlementSize.TOWN),
        VILLAGE(SettlementSize.TOWN),
        HAMLET(SettlementSize.OUTPOST);

        private final SettlementSize settlementSize;
        LocationRole(SettlementSize settlementSize) { this.settlementSize = settlementSize; }
        public SettlementSize settlementSize() { return settlementSize; }
    }

    public BuildingCatalogPolicy {
        // A null cap group becomes an empty string, and a value such as " Tavern " becomes tavern.
        capGroup = capGroup == null ? "" : capGroup.strip().toLowerCase(Locale.ROOT);
        allowedLocationRoles = ModelSupport.enumSet(allowedLocationRoles, LocationRole.class);
    }

    public static BuildingCatalogPolicy legacyProjection(BuildingCategory category, String capGroup,
                                                         Set<SettlementSize> settlementSizes) {
        EnumSet<LocationRole> roles = EnumSet.noneOf(LocationRole.class);
        Set<SettlementSize> sizes = settlementSizes == null ? Set.of() : settlementSizes;
        if (sizes.contains(SettlementSize.CITY)) roles.add(LocationRole.CAPITAL);
        // PRIMARY_TRADER_OUTPOST maps to TOWN, yet it is never added here. For example, the sizes
        // {TOWN} yield only TRADER_TOWN, SMALL_TOWN and VILLAGE.
        if (sizes.contains(SettlementSize.TOWN)) {
            roles.add(LocationRole.TRADER_TOWN);
            roles.add(LocationRole.SMALL_TOWN);
            roles.add(LocationRole.VILLAGE);
        }
        if (sizes.contains(SettlementSize.OUTPOST)) roles.add(LocationRole.HAMLET);
        return new BuildingCatalogPolicy(defaultPlacementBand(category), 0, capGroup, 0, roles);
    }

    public static PlacementBand defaultPlacementBand(BuildingCategory category) {
        // A null category gets PERIMETER. The switch has no default, so adding a category without
        // a case fails to compile.
        if (category == null) return PlacementBand.PERIMETER;
        return switch (category) {
            case TRADER -> PlacementBand.CIVIC_CORE;
            case COMMERCIAL, MEDICAL -> PlacementBand.BUSINESS;
            case RESIDENTIAL_SMALL, RESIDENTIAL_LARGE -> PlacementBand.NEIGHBORHOOD;
            case INDUSTRIAL, MILITARY, WAREHOUSE, FARM, LANDMARK -> PlacementBand.PERIMETER;
        };
    }
}
