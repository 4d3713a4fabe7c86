package com.sx.sporeaimod;

/** Real Mind cores take reduced damage from Spore units; player and environment damage stay whole. */
public final class MindCoreSporeDamageRules {
    private MindCoreSporeDamageRules() {
    }

    /** At multiplier 0.4 a 10-point Spore hit on a core deals 4; a result of 0 means the hit is cancelled. */
    public static float scale(float amount, boolean targetIsCore, boolean attackerIsSpore,
                              boolean attackerIsPlayer, double multiplier) {
        if (Float.isNaN(amount) || amount <= 0.0F) return 0.0F;
        if (!targetIsCore || !attackerIsSpore || attackerIsPlayer) return amount;
        double m = Double.isNaN(multiplier) ? 1.0 : Math.max(0.0, Math.min(1.0, multiplier));
        return (float) (amount * m);
    }
}
