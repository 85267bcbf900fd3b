/*
 * Picks the building or road validator by the definition's runtime class and returns its report.
 * Any other subtype raises IllegalStateException instead of producing a report.
 */
package de.quavero.settlements.common.validation;

import de.quavero.settlements.common.model.AssetDefinition;
import de.quavero.settlements.common.model.BuildingDefinition;
import de.quavero.settlements.common.model.RoadDefinition;

import java.util.Objects;

/** Dispatches to the invariant validator for the concrete asset definition. */
public final class AssetValidation {
    /**
     * One validator of each kind is created once and reused by every call.
     */
    private static final BuildingValidator BUILDING = new BuildingValidator();
    private static final RoadValidator ROAD = new RoadValidator();

    private AssetValidation() {
    }

    public static ValidationReport validate(AssetDefinition asset) {
        Objects.requireNonNull(asset, "definition");
        if (asset instanceof BuildingDefinition building) {
            return BUILDING.validate(building);
        }
        if (asset instanceof RoadDefinition road) {
            return ROAD.validate(road);
        }
        throw new IllegalStateException("unexpected AssetDefinition "
                + asset.getClass().getName());
    }
}
