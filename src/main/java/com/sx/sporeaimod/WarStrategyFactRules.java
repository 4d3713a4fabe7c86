package com.sx.sporeaimod;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/** Stable identities the strategy layer uses for a pair of Minds. */
public final class WarStrategyFactRules {
    private WarStrategyFactRules() {}

    /**
     * The same id for (A, B) and (B, A), derived from the pair key, so a campaign keeps its id
     * across restarts and re-declarations; null for a missing or self pair.
     */
    public static UUID campaignIdFor(UUID first, UUID second) {
        String pair = MindConflictRules.pairKey(first, second);
        if (pair.isBlank()) return null;
        return UUID.nameUUIDFromBytes(("spore_ai:war_campaign:" + pair).getBytes(StandardCharsets.UTF_8));
    }
}
