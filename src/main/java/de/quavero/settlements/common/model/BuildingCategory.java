/*
 * Ten building kinds, each mapped to a placement band by defaultPlacementBand.
 */
package de.quavero.settlements.common.model;

public enum BuildingCategory {
    RESIDENTIAL_SMALL,
    RESIDENTIAL_LARGE,
    COMMERCIAL,
    INDUSTRIAL,
    MEDICAL,
    MILITARY,
    WAREHOUSE,
    FARM,
    TRADER,
    LANDMARK
}
