/*
 * Checks two model rules. PoiTier levels must convert back and forth for the range 1 to 6.
 * BuildingCatalogPolicy.legacyProjection and defaultPlacementBand must turn a legacy category, cap
 * group and set of settlement sizes into a placement band, a cap group and location roles.
 */
package de.quavero.settlements.common.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.quavero.settlements.common.model.BuildingCatalogPolicy.LocationRole;
import de.quavero.settlements.common.model.BuildingCatalogPolicy.PlacementBand;
import java.util.Set;
import org.junit.jupiter.api.Test;

class ModelRulesTest {
    @Test
    void poiTierLevelsOneToSix() {
        // Every tier must convert to its level and back unchanged.
        for (PoiTier tier : PoiTier.values()) {
            assertEquals(tier, PoiTier.fromLevel(tier.level()));
        }
        // Levels 0 and 7 are rejected, just outside the valid range of 1 to 6.
        assertThrows(IllegalArgumentException.class, () -> PoiTier.fromLevel(0));
        assertThrows(IllegalArgumentException.class, () -> PoiTier.fromLevel(7));
    }

    @Test
    void legacyCatalogProjection() {
        // The cap group " Shops " comes back as "shops", trimmed and lowercased. The sizes CITY
        // and TOWN together give four location roles, and TRADER gives the CIVIC_CORE band.
        BuildingCatalogPolicy policy = BuildingCatalogPolicy.legacyProjection(BuildingCategory.TRADER, " Shops ",
                Set.of(SettlementSize.CITY, SettlementSize.TOWN));
        assertEquals(PlacementBand.CIVIC_CORE, policy.placementBand());
        assertEquals("shops", policy.capGroup());
        assertEquals(Set.of(LocationRole.CAPITAL, LocationRole.TRADER_TOWN, LocationRole.SMALL_TOWN, LocationRole.VILLAGE),
                policy.allowedLocationRoles());
        // OUTPOST alone maps to HAMLET alone, and a null cap group is accepted.
        assertEquals(Set.of(LocationRole.HAMLET), BuildingCatalogPolicy.legacyProjection(BuildingCategory.FARM, null,
                Set.of(SettlementSize.OUTPOST)).allowedLocationRoles());
        // All-null input gives an empty role set instead of throwing.
        assertEquals(Set.of(), BuildingCatalogPolicy.legacyProjection(null, null, null).allowedLocationRoles());
        // A null category falls back to PERIMETER.
        assertEquals(PlacementBand.PERIMETER, BuildingCatalogPolicy.defaultPlacementBand(null));
        assertEquals(PlacementBand.BUSINESS, BuildingCatalogPolicy.defaultPlacementBand(BuildingCategory.MEDICAL));
        assertEquals(PlacementBand.NEIGHBORHOOD,
                BuildingCatalogPolicy.defaultPlacementBand(BuildingCategory.RESIDENTIAL_LARGE));
    }
}
