package com.sx.sporeaimod;

/** Decides whether a campaign ends, and how, from facts read after a settlement pass. */
public final class WarOutcomeRules {
    private WarOutcomeRules() {}

    /** Names other than CONTINUE are also the relation reasons written when the war ends. */
    public enum Outcome {
        CONTINUE, ELIMINATION, EXHAUSTION_SURRENDER, TERRITORIAL_SURRENDER, STALEMATE_TRUCE, NEGOTIATED_TRUCE;

        public static Outcome parse(String name) {
            for (Outcome outcome : values()) {
                if (outcome.name().equals(name)) return outcome;
            }
            return CONTINUE;
        }
    }

    /** Hold ticks are WarCampaignRecord.NOT_HOLDING while a side is below the victory share. */
    public record Facts(boolean firstDead, boolean secondDead, double firstShare, double secondShare,
                        long firstHoldSince, long secondHoldSince, int firstExhaustion, int secondExhaustion,
                        boolean negotiatedTruce, long lastMeaningfulCombatTick, long now) {
    }

    /**
     * Checked in this order: a dead or archived side ends the war, then a negotiated truce, then
     * exhaustion (both sides spent is a stalemate), then a territorial share held long enough,
     * then a quiet front for the stalemate time.
     */
    public static Outcome outcome(Facts facts, WarTheaterConfig.Tuning theater) {
        if (facts == null || theater == null) return Outcome.CONTINUE;
        if (facts.firstDead() || facts.secondDead()) return Outcome.ELIMINATION;
        if (facts.negotiatedTruce()) return Outcome.NEGOTIATED_TRUCE;
        boolean firstSpent = facts.firstExhaustion() >= WarCampaignRecord.MAX_EXHAUSTION;
        boolean secondSpent = facts.secondExhaustion() >= WarCampaignRecord.MAX_EXHAUSTION;
        if (firstSpent && secondSpent) return Outcome.STALEMATE_TRUCE;
        if (firstSpent || secondSpent) return Outcome.EXHAUSTION_SURRENDER;
        long hold = theater.territorialVictoryHoldMinutes() * 1200L;
        if (held(facts.firstHoldSince(), facts.now(), hold) || held(facts.secondHoldSince(), facts.now(), hold)) {
            return Outcome.TERRITORIAL_SURRENDER;
        }
        if (facts.now() - facts.lastMeaningfulCombatTick() >= theater.stalemateMinutes() * 1200L) {
            return Outcome.STALEMATE_TRUCE;
        }
        return Outcome.CONTINUE;
    }

    private static boolean held(long since, long now, long hold) {
        return since != WarCampaignRecord.NOT_HOLDING && now - since >= hold;
    }
}
