package com.sx.sporeaimod;

import java.util.UUID;

/** Attacks on a core are told only to the victim Mind, each kind on its own cooldown. */
public final class MindCoreConflictDialogueRules {
    private MindCoreConflictDialogueRules() {
    }

    /** The victim for CORE_ATTACK and CORE_DESTROYED between two different Minds; null otherwise. */
    public static UUID audienceMind(MindRelationEvent.Type type, UUID attackerMind, UUID targetMind) {
        if (attackerMind == null || targetMind == null || attackerMind.equals(targetMind)) return null;
        return type == MindRelationEvent.Type.CORE_ATTACK || type == MindRelationEvent.Type.CORE_DESTROYED
                ? targetMind : null;
    }

    /** Blank when any part is missing. */
    public static String cooldownKey(String pairKey, UUID victimMind, MindRelationEvent.Type type) {
        if (pairKey == null || pairKey.isBlank() || victimMind == null || type == null) return "";
        return pairKey + "|" + victimMind + "|" + type.name();
    }

    public static boolean mayEmit(long now, long lastEmitted, long cooldownTicks) {
        return now - lastEmitted >= cooldownTicks;
    }
}
