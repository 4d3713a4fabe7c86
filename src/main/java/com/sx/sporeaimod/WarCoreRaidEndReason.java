package com.sx.sporeaimod;

/** Why a core raid task ended. */
public enum WarCoreRaidEndReason {
    COMPLETED, PLAYER_CANCELLED, SCOUT_LOST, TIMED_OUT, TARGET_GONE, CAMPAIGN_ENDED;

    /** Only a completed raid sends its scout home; every other end retires it on the spot. */
    public boolean scoutReturnsHome() {
        return this == COMPLETED;
    }
}
