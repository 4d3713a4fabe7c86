package com.sx.sporeaimod.ai;

/** Opens a pending action when an ACTION reply asks back instead of acting. */
public final class PendingActionTransactionRules {
    /** Two minutes of game time for the player to answer. */
    public static final long TTL_TICKS = 2400L;

    private PendingActionTransactionRules() {
    }

    /**
     * Null (no pending action) unless the route was ACTION, the model requested no action and its
     * reply asks a question.
     */
    public static PendingActionTransaction afterModelResponse(PromptRouteDecision decision,
                                                              boolean actionPayloadPresent,
                                                              String response, long now) {
        if (decision == null || decision.route() != AIRequestRoute.ACTION || actionPayloadPresent
                || response == null || response.isBlank()) {
            return null;
        }
        if (!response.contains("？") && !response.contains("?")) return null;
        return new PendingActionTransaction(decision, response.trim(), now, now + TTL_TICKS);
    }
}
