package com.sx.sporeaimod;

/** Territorial facts for the outcome rules. */
public final class WarOutcomeFacts {
    private WarOutcomeFacts() {}

    /** A side's share of both sides' supplied nodes; 0 when neither side has any. */
    public static double suppliedShare(int own, int other) {
        int total = Math.max(0, own) + Math.max(0, other);
        return total == 0 ? 0.0D : Math.max(0, own) / (double) total;
    }

    /**
     * At or above the victory share the hold keeps its start (or starts now); below it the hold
     * is broken and NOT_HOLDING is returned.
     */
    public static long advanceHold(double share, long holdSince, double victoryShare, long now) {
        if (share < victoryShare || share <= 0.0D) return WarCampaignRecord.NOT_HOLDING;
        return holdSince == WarCampaignRecord.NOT_HOLDING ? now : holdSince;
    }
}
