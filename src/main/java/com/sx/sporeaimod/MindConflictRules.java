package com.sx.sporeaimod;

import java.util.UUID;

/** Pure rules for pairs of Minds: the pair key and whether one Mind's units may attack another's. */
public final class MindConflictRules {
    private MindConflictRules() {
    }

    /** Order-independent key "a|b" (by UUID text); blank for a missing Mind or a Mind paired with itself. */
    public static String pairKey(UUID first, UUID second) {
        if (first == null || second == null || first.equals(second)) return "";
        String a = first.toString();
        String b = second.toString();
        return a.compareTo(b) < 0 ? a + "|" + b : b + "|" + a;
    }

    /**
     * Open war (CONFLICT) allows attacks anywhere; HOSTILE allows them only against targets inside
     * the attacker's core-defense area. Nothing else, and never within one Mind or without a Mind.
     */
    public static boolean canAttack(UUID sourceMind, UUID targetMind, MindRelationState state,
                                    boolean insideCoreDefense) {
        if (sourceMind == null || targetMind == null || sourceMind.equals(targetMind) || state == null) {
            return false;
        }
        return state == MindRelationState.CONFLICT
                || (state == MindRelationState.HOSTILE && insideCoreDefense);
    }
}
