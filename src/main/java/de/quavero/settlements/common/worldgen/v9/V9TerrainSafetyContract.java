package de.quavero.settlements.common.worldgen.v9;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Objects;

/**
 * Conservative terrain safety contract: every unsafe, unresolved or
 * conflicting fact yields a typed block reason.
 */
public final class V9TerrainSafetyContract {
    public static final int FORMAT_VERSION = 1;
    public static final int NATIVE_BASE_FACTS_VERSION = 1;
    public static final int PLANNING_OVERLAY_FACTS_VERSION = 1;
    public static final int TERRAIN_ADAPTATION_POLICY_VERSION = 1;
    public static final String REVISION_ROOT =
        sha256Text("");

    private static final String DIAGNOSTIC_DOMAIN = "";
    private static final int MAX_OWNERSHIP_ID_BYTES = 192;

    private V9TerrainSafetyContract() {}

    public static Diagnostic diagnose(
        NativeBaseTerrainFacts nativeFacts,
        PlanningOverlayFacts overlay,
        CarverDisposition carverDisposition,
        UseProfile useProfile
    ) {
        Objects.requireNonNull(nativeFacts, "native base terrain facts");
        Objects.requireNonNull(overlay, "planning overlay facts");
        Objects.requireNonNull(carverDisposition, "carver disposition");
        Objects.requireNonNull(useProfile, "terrain use profile");
        ArrayList<BlockReason> reasons = new ArrayList<>();

        if (nativeFacts.water() && !useProfile.allowWater()) reasons.add(BlockReason.WATER);
        if (nativeFacts.lava() && !useProfile.allowLava()) reasons.add(BlockReason.LAVA);
        if (nativeFacts.ocean() && !useProfile.allowOcean()) reasons.add(BlockReason.OCEAN);
        if (
            nativeFacts.aquiferRisk() == AquiferRisk.FLUID_CONTACT_RISK &&
            !useProfile.allowAquiferRisk()
        ) {
            reasons.add(BlockReason.AQUIFER_RISK);
        }
        if (nativeFacts.aquiferRisk() == AquiferRisk.UNKNOWN && !useProfile.allowAquiferRisk()) {
            reasons.add(BlockReason.AQUIFER_UNKNOWN);
        }
        if (nativeFacts.foreignStructureConflict()) {
            reasons.add(BlockReason.FOREIGN_STRUCTURE);
        }

        if (useProfile.requiresInsideZone() && !overlay.insideZone()) {
            reasons.add(BlockReason.OUTSIDE_ZONE);
        }
        if (overlay.globalReservationConflict()) reasons.add(BlockReason.GLOBAL_RESERVATION);
        if (overlay.peerConflict()) reasons.add(BlockReason.PEER_CONFLICT);
        if (useProfile.requiresReservationSafe() && !overlay.reservedSafe()) {
            reasons.add(BlockReason.RESERVATION_UNSAFE);
        }

        if (
            useProfile.requiresCarverResolution() &&
            carverDisposition == CarverDisposition.UNKNOWN
        ) {
            reasons.add(BlockReason.CARVER_UNKNOWN);
        }
        if (
            useProfile.requiresCarverResolution() &&
            carverDisposition == CarverDisposition.DTC_OWNED_PROTECTED_AND_REPAIRED &&
            overlay.ownershipStableId().isEmpty()
        ) {
            reasons.add(BlockReason.MISSING_OWNERSHIP);
        }

        List<BlockReason> copiedReasons = List.copyOf(reasons);
        String hash = diagnosticHash(
            nativeFacts,
            overlay,
            carverDisposition,
            useProfile,
            copiedReasons
        );
        return new Diagnostic(!copiedReasons.isEmpty(), copiedReasons, hash);
    }

    private static String diagnosticHash(
        NativeBaseTerrainFacts nativeFacts,
        PlanningOverlayFacts overlay,
        CarverDisposition carverDisposition,
        UseProfile useProfile,
        List<BlockReason> reasons
    ) {
        return digest(output -> {
            putText(output, DIAGNOSTIC_DOMAIN);
            output.writeInt(FORMAT_VERSION);
            putText(output, REVISION_ROOT);
            nativeFacts.writeCanonical(output);
            overlay.writeCanonical(output);
            output.writeInt(carverDisposition.ordinal());
            useProfile.writeCanonical(output);
            output.writeInt(reasons.size());
            for (BlockReason reason : reasons) output.writeInt(reason.ordinal());
        });
    }

    public enum AquiferRisk {
        NONE,
        FLUID_CONTACT_RISK,
        UNKNOWN
    }

    public enum CarverDisposition {
        NATIVE_PRESERVED,
        DTC_OWNED_PROTECTED_AND_REPAIRED,
        UNKNOWN
    }

    public enum BlockReason {
        WATER,
        LAVA,
        OCEAN,
        AQUIFER_RISK,
        AQUIFER_UNKNOWN,
        FOREIGN_STRUCTURE,
        OUTSIDE_ZONE,
        GLOBAL_RESERVATION,
        PEER_CONFLICT,
        RESERVATION_UNSAFE,
        CARVER_UNKNOWN,
        MISSING_OWNERSHIP
    }

    public record NativeBaseTerrainFacts(
        int surfaceHalfY,
        int slope,
        int biomeCode,
        int hydrologyCode,
        boolean water,
        boolean lava,
        boolean ocean,
        AquiferRisk aquiferRisk,
        boolean foreignStructureConflict
    ) {
        public NativeBaseTerrainFacts {
            if (slope < 0) {
                throw new IllegalArgumentException("native terrain slope must be non-negative");
            }
            Objects.requireNonNull(aquiferRisk, "native aquifer risk");
        }

        public String semanticHash() {
            return digest(this::writeCanonical);
        }

        private void writeCanonical(DataOutputStream output) throws IOException {
            output.writeInt(NATIVE_BASE_FACTS_VERSION);
            output.writeInt(surfaceHalfY);
            output.writeInt(slope);
            output.writeInt(biomeCode);
            output.writeInt(hydrologyCode);
            output.writeBoolean(water);
            output.writeBoolean(lava);
            output.writeBoolean(ocean);
            output.writeInt(aquiferRisk.ordinal());
            output.writeBoolean(foreignStructureConflict);
        }
    }

    public record PlanningOverlayFacts(
        int macroZoneOrdinal,
        boolean insideZone,
        boolean globalReservationConflict,
        boolean peerConflict,
        boolean reservedSafe,
        String ownershipStableId
    ) {
        public PlanningOverlayFacts(
            int macroZoneOrdinal,
            boolean insideZone,
            boolean globalReservationConflict,
            boolean peerConflict,
            boolean reservedSafe,
            String ownershipStableId
        ) {
            if (macroZoneOrdinal < 0 || macroZoneOrdinal >= 5) {
                throw new IllegalArgumentException("overlay macro-zone ordinal must be 0..4");
            }
            String ownership = requireText(ownershipStableId, "ownership stable id", true);
            this.macroZoneOrdinal = macroZoneOrdinal;
            this.insideZone = insideZone;
            this.globalReservationConflict = globalReservationConflict;
            this.peerConflict = peerConflict;
            this.reservedSafe = reservedSafe;
            this.ownershipStableId = ownership;
        }

        public String semanticHash() {
            return digest(this::writeCanonical);
        }

        private void writeCanonical(DataOutputStream output) throws IOException {
            output.writeInt(PLANNING_OVERLAY_FACTS_VERSION);
            output.writeInt(macroZoneOrdinal);
            output.writeBoolean(insideZone);
            output.writeBoolean(globalReservationConflict);
            output.writeBoolean(peerConflict);
            output.writeBoolean(reservedSafe);
            putText(output, ownershipStableId);
        }
    }

    public record UseProfile(
        boolean allowWater,
        boolean allowLava,
        boolean allowOcean,
        boolean allowAquiferRisk,
        boolean requiresInsideZone,
        boolean requiresReservationSafe,
        boolean requiresCarverResolution
    ) {
        public static UseProfile strictOwnedConstruction() {
            return new UseProfile(false, false, false, false, true, true, true);
        }

        private void writeCanonical(DataOutputStream output) throws IOException {
            output.writeInt(TERRAIN_ADAPTATION_POLICY_VERSION);
            output.writeBoolean(allowWater);
            output.writeBoolean(allowLava);
            output.writeBoolean(allowOcean);
            output.writeBoolean(allowAquiferRisk);
            output.writeBoolean(requiresInsideZone);
            output.writeBoolean(requiresReservationSafe);
            output.writeBoolean(requiresCarverResolution);
        }
    }

    public record Diagnostic(
        boolean blocked,
        List<BlockReason> reasons,
        String diagnosticHash
    ) {
        public Diagnostic(boolean blocked, List<BlockReason> reasons, String diagnosticHash) {
            List<BlockReason> copiedReasons = List.copyOf(Objects.requireNonNull(reasons, "diagnostic reasons"));
            String checkedHash = requireSha256(diagnosticHash, "diagnostic hash");
            if (blocked != !copiedReasons.isEmpty()) {
                throw new IllegalArgumentException("blocked diagnostic must equal non-empty typed reasons");
            }
            this.blocked = blocked;
            this.reasons = copiedReasons;
            this.diagnosticHash = checkedHash;
        }
    }

    @FunctionalInterface
    private interface Writer {
        void write(DataOutputStream output) throws IOException;
    }

    private static String requireText(String value, String label, boolean canBeEmpty) {
        Objects.requireNonNull(value, label);
        if (!canBeEmpty && value.isEmpty()) {
            throw new IllegalArgumentException(label + " is malformed");
        }
        if (
            value.indexOf('\u0000') >= 0 ||
            value.getBytes(StandardCharsets.UTF_8).length > MAX_OWNERSHIP_ID_BYTES
        ) {
            throw new IllegalArgumentException(label + " is malformed");
        }
        return value;
    }

    private static String requireSha256(String value, String label) {
        Objects.requireNonNull(value, label);
        if (!value.matches("[0-9a-f]{64}")) {
            throw new IllegalArgumentException(label + " must be lowercase SHA-256");
        }
        return value;
    }

    private static String sha256Text(String value) {
        try {
            return HexFormat.of().formatHex(
                MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8))
            );
        } catch (NoSuchAlgorithmException error) {
            throw new IllegalStateException(error);
        }
    }

    private static String digest(Writer writer) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (DataOutputStream output = new DataOutputStream(bytes)) {
                writer.write(output);
            }
            return HexFormat.of().formatHex(
                MessageDigest.getInstance("SHA-256").digest(bytes.toByteArray())
            );
        } catch (IOException | NoSuchAlgorithmException error) {
            throw new IllegalStateException(error);
        }
    }

    private static void putText(DataOutputStream output, String value) throws IOException {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        output.writeInt(bytes.length);
        output.write(bytes);
    }
}
