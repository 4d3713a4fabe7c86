package com.sx.sporeaimod;

import java.util.UUID;

/**
 * Which units a recall order may send home: never a mind's own body, only units of the active
 * mind, and of those the player's own helpers, or any ordinary unit when the player is the mind's
 * favoured player.
 */
public final class MindRecallRules {
    private MindRecallRules() {
    }

    public static boolean canRecall(UUID activeMindId, UUID unitMindId, boolean ownedHelper,
                                    boolean favoredPlayer, boolean ordinaryUnit, boolean mindEntity) {
        if (mindEntity || activeMindId == null || !activeMindId.equals(unitMindId)) return false;
        return ownedHelper || (favoredPlayer && ordinaryUnit);
    }
}
