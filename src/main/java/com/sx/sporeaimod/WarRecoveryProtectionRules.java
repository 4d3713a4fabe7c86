package com.sx.sporeaimod;

import java.util.UUID;

/**
 * While either Mind of a hostile pair is recovering its core (native recovery, or the grace
 * window after it), the pair's cores are off limits to everyone and autonomous units of the
 * two Minds stop fighting each other. Player orders still may not touch a protected core.
 */
public final class WarRecoveryProtectionRules {
    private WarRecoveryProtectionRules() {}

    /** Only HOSTILE and CONFLICT pairs need protection; calmer pairs cannot fight anyway. */
    public static boolean isPairProtected(MindRelationState relation, boolean firstNativeRecovery,
                                          long firstProtectionUntil, boolean secondNativeRecovery,
                                          long secondProtectionUntil, long now) {
        if (relation != MindRelationState.HOSTILE && relation != MindRelationState.CONFLICT) return false;
        return firstNativeRecovery || secondNativeRecovery
                || now < firstProtectionUntil || now < secondProtectionUntil;
    }

    /** A missing Mind on either side, or the same Mind, is never protected here. */
    public static boolean mustDisengage(UUID sourceMindId, UUID targetMindId, boolean targetIsCore,
                                        boolean pairProtected, boolean autonomousUnit) {
        if (sourceMindId == null || targetMindId == null || sourceMindId.equals(targetMindId)) return false;
        return pairProtected && (targetIsCore || autonomousUnit);
    }
}
