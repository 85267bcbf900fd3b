/*
 * Groups the road geometry records. A RoadProfile gives the cross-section dimensions of a kind of
 * road. A RoadConnector describes one opening on a module edge and carries a RoadEdgeSignature
 * describing that edge. Each compact constructor normalizes only its text and material-list
 * fields, and numeric values are stored unchecked.
 */
package de.quavero.settlements.common.model;

import java.util.List;

public final class RoadModels {
    /**
     * Holder only; never instantiated.
     */
    private RoadModels() {
    }

    public record RoadProfile(
            String profileId,
            int gridCellSize,
            int roadWidth,
            int sidewalkWidthLeft,
            int sidewalkWidthRight,
            int curbHeight,
            int surfaceY,
            int lotSetback,
            int connectorWidth
    ) {
        public RoadProfile {
            profileId = ModelSupport.text(profileId);
        }
    }

    public record RoadEdgeSignature(
            int surfaceY,
            int roadWidth,
            int sidewalkWidthLeft,
            int sidewalkWidthRight,
            int curbHeight,
            int connectorCenter,
            int freeHeight,
            List<String> roadMaterials,
            List<String> sidewalkMaterials,
            List<String> curbMaterials,
            boolean overhangingBlockEntities,
            boolean incompatibleFluids
    ) {
        /**
         * The material lists are normalized here, so the record's generated equals compares
         * signatures after ModelSupport.sortedStrings has been applied.
         */
        public RoadEdgeSignature {
            roadMaterials = ModelSupport.sortedStrings(roadMaterials);
            sidewalkMaterials = ModelSupport.sortedStrings(sidewalkMaterials);
            curbMaterials = ModelSupport.sortedStrings(curbMaterials);
        }
    }

    public record RoadConnector(
            String connectorId,
            int centerOffset,
            int width,
            int surfaceY,
            int freeHeight,
            String roadProfile,
            RoadEdgeSignature edgeSignature
    ) {
        public RoadConnector {
            connectorId = ModelSupport.text(connectorId);
            roadProfile = ModelSupport.text(roadProfile);
        }
    }
}
