package com.sx.sporeaimod;

import java.util.function.BooleanSupplier;

/**
 * When the admin's emergency recovery may rebuild a Proto: a known, living mind with no live core
 * and no transformation, whose recovery (native or a scheduled respawn) is still open.
 */
public final class MindEmergencyRecoveryRules {
    private MindEmergencyRecoveryRules() {
    }

    public static boolean mayRecover(boolean known, boolean archived, boolean permanentlyDead,
                                     boolean transformed, boolean liveCore,
                                     boolean nativeRecoveryActive, boolean respawnScheduled) {
        return known && !archived && !permanentlyDead && !transformed && !liveCore
                && (nativeRecoveryActive || respawnScheduled);
    }

    /** Runs afterInsert only when insert succeeded; returns whether it did. */
    public static boolean completeAfterInsertion(BooleanSupplier insert, Runnable afterInsert) {
        if (insert == null || !insert.getAsBoolean()) return false;
        if (afterInsert != null) afterInsert.run();
        return true;
    }
}
