package com.sx.sporeaimod;

import java.util.UUID;

/**
 * Rules of a mind's life and of the world's rebirth of new minds after a permanent death.
 */
public final class MindLifecycleRules {
    /** REPLACE_PERMADEAD fills the gap a dead mind left; WORLD_EMPTY_ONLY waits until no mind is left. */
    public enum WorldRebirthMode {
        REPLACE_PERMADEAD,
        WORLD_EMPTY_ONLY
    }

    private MindLifecycleRules() {
    }

    /** A permanently dead mind no longer thinks on its own. */
    public static boolean shouldSuspendIndependentAI(boolean permanentlyDead) {
        return permanentlyDead;
    }

    public static boolean shouldCreateWorldRebirthTicket(boolean enabled, boolean otherMindsExist,
                                                         WorldRebirthMode mode) {
        if (!enabled) return false;
        return mode != WorldRebirthMode.WORLD_EMPTY_ONLY || !otherMindsExist;
    }

    public static boolean shouldSpawnTicket(boolean enabled, WorldRebirthMode mode, int existingMinds, int maxMinds) {
        if (!enabled || existingMinds >= maxMinds) return false;
        return mode != WorldRebirthMode.WORLD_EMPTY_ONLY || existingMinds <= 0;
    }

    /** A reborn mind must be a new identity, never the dead one returning. */
    public static boolean isNewWorldMindId(UUID originMindId, UUID newMindId) {
        return newMindId != null && !newMindId.equals(originMindId);
    }

    /**
     * Ordinary chat needs a mind that is still in the world: not archived, not dead, not being
     * rebuilt and not waiting to respawn.
     */
    public static boolean canUseOrdinaryChat(boolean archived, boolean permanentlyDead,
                                             boolean runningNativeRebuild, boolean pendingRespawn) {
        return !archived && !permanentlyDead && !runningNativeRebuild && !pendingRespawn;
    }
}
