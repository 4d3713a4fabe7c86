package com.sx.sporeaimod;

import java.util.UUID;

/** Normal (non-direct) damage a Mind girl takes from Spore units of another Mind. */
public final class MindGirlDamageRules {
    private MindGirlDamageRules() {
    }

    /**
     * Spore hits from her own Mind or from no Mind deal nothing; a rival Mind's Spore hit is scaled
     * by the multiplier (0 = immune, 1 = full). Other attackers are not scaled.
     */
    public static float scaleNormalDamage(float amount, UUID attackerMind, UUID targetMind,
                                          boolean sporeAttacker, double multiplier) {
        if (Float.isNaN(amount) || amount <= 0.0F) return 0.0F;
        if (!sporeAttacker) return amount;
        if (attackerMind == null || targetMind == null || attackerMind.equals(targetMind)) return 0.0F;
        double m = Double.isNaN(multiplier) ? 0.0 : Math.max(0.0, Math.min(1.0, multiplier));
        return (float) (amount * m);
    }
}
