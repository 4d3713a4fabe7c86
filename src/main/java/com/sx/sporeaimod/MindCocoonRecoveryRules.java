package com.sx.sporeaimod;

/**
 * When an interrupted first cocoon may be rebuilt into a Proto, and when a cocoon may hatch.
 */
public final class MindCocoonRecoveryRules {
    private MindCocoonRecoveryRules() {
    }

    /**
     * A cocoon that was found must carry this mind's id and be dead; a cocoon that was not found
     * does not block. The lookup must have covered every loaded level.
     */
    public static boolean canRebuild(boolean known, boolean archived, boolean permanentlyDead,
                                     boolean interruptedCocoon, boolean liveCore, boolean lookupComplete,
                                     boolean cocoonFound, boolean cocoonAlive, boolean exactIdentity) {
        if (!known || archived || permanentlyDead || !interruptedCocoon || liveCore || !lookupComplete) {
            return false;
        }
        return !cocoonFound || (exactIdentity && !cocoonAlive);
    }

    /** A hatch tick below 0 means no hatch is scheduled. */
    public static boolean canHatch(boolean hatching, boolean cocoonAlive, boolean exactCocoon,
                                   long currentTick, long hatchTick) {
        return hatching && cocoonAlive && exactCocoon && hatchTick >= 0L && currentTick >= hatchTick;
    }
}
