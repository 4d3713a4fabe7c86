package com.sx.sporeaimod;

/** Why a Mind's war strategy should be reconsidered. Urgent triggers skip the coalescing delay. */
public enum WarStrategyTrigger {
    CAMPAIGN_PHASE_CHANGE(false),
    SURRENDER_OR_TRUCE(true),
    MAJOR_CASUALTIES(false),
    UNITS_LOST(false),
    CORE_DESTROYED(true),
    ENEMY_CORE_DESTROYED(true),
    NODE_LOST(false),
    NODE_CAPTURED(false);

    private final boolean urgent;

    WarStrategyTrigger(boolean urgent) {
        this.urgent = urgent;
    }

    public boolean urgent() {
        return urgent;
    }
}
