/*
 * Copies the strategic-theater settings from HiveConfig into an immutable Tuning record. Callers
 * take one snapshot() per pass and read every value from it, so a single pass works from one
 * consistent set of values even if the config changes meanwhile.
 */
package com.sx.sporeaimod;

/** The strategic-theater values of the War config section, read once per pass. */
public final class WarTheaterConfig {
    /**
     * Static holder only; it is never instantiated.
     */
    private WarTheaterConfig() {}

    /**
     * Components are positional and mirror the argument order in snapshot(), so a new setting must
     * go into the same slot in both places.
     */
    public record Tuning(boolean strategicTheaterEnabled, boolean aiStrategyEnabled,
                         boolean backgroundSimulationEnabled, int backgroundIntervalSeconds,
                         int backgroundMaxCampaignsPerTick, WarBlockDamageMode blockDamageMode,
                         int supplyLinkDistance, int nodeCaptureSeconds, int maxActiveFrontsPerCampaign,
                         int maxLoadedUnitsPerSidePerFront, int aiEventCoalesceSeconds,
                         int strategyDecisionIntervalSeconds, int aiQuietBackoffMaxSeconds,
                         int aiMaxRequestsPerMindPerHour, int aiTokenBudgetPerMindPerHour, int stalemateMinutes,
                         double territorialVictoryShare, int territorialVictoryHoldMinutes) {

        /** The background pass never runs while the theater itself is off. */
        @Override
        public boolean backgroundSimulationEnabled() {
            // The raw flag is still stored; only this accessor combines the two, e.g. theater off
            // with background on reads as false.
            return strategicTheaterEnabled && backgroundSimulationEnabled;
        }
    }

    public static Tuning snapshot() {
        // Many adjacent components share a type, so swapping two of them here would still compile
        // but would feed one setting's value to another.
        return new Tuning(
                HiveConfig.ENABLE_STRATEGIC_WAR_THEATER.get(),
                HiveConfig.ENABLE_WAR_AI_STRATEGY.get(),
                HiveConfig.ENABLE_BACKGROUND_WAR_SIMULATION.get(),
                HiveConfig.BACKGROUND_WAR_INTERVAL_SECONDS.get(),
                HiveConfig.BACKGROUND_WAR_MAX_CAMPAIGNS_PER_TICK.get(),
                HiveConfig.WAR_BLOCK_DAMAGE_MODE.get(),
                HiveConfig.WAR_SUPPLY_LINK_DISTANCE.get(),
                HiveConfig.WAR_NODE_CAPTURE_SECONDS.get(),
                HiveConfig.WAR_MAX_ACTIVE_FRONTS_PER_CAMPAIGN.get(),
                HiveConfig.WAR_MAX_LOADED_UNITS_PER_SIDE_PER_FRONT.get(),
                HiveConfig.WAR_AI_EVENT_COALESCE_SECONDS.get(),
                HiveConfig.WAR_STRATEGY_DECISION_INTERVAL_SECONDS.get(),
                HiveConfig.WAR_AI_QUIET_BACKOFF_MAX_SECONDS.get(),
                HiveConfig.WAR_AI_MAX_REQUESTS_PER_MIND_PER_HOUR.get(),
                HiveConfig.WAR_AI_TOKEN_BUDGET_PER_MIND_PER_HOUR.get(),
                HiveConfig.WAR_STALEMATE_MINUTES.get(),
                HiveConfig.WAR_TERRITORIAL_VICTORY_SHARE.get(),
                HiveConfig.WAR_TERRITORIAL_VICTORY_HOLD_MINUTES.get());
    }
}
