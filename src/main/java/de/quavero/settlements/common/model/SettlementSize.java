/*
 * Three settlement sizes, used by SizeRules and by road size limits.
 */
package de.quavero.settlements.common.model;

public enum SettlementSize {
    OUTPOST,
    TOWN,
    CITY
}
