/*
 * Four sleeper kinds; the type has no behavior beyond its constants.
 */
package de.quavero.settlements.common.model;

public enum SleeperType {
    INDOOR_SLEEPER,
    EXPLORATION_SLEEPER,
    BOTH_SLEEPER,
    OUTDOOR_SLEEPER
}
