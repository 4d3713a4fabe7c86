package com.sx.sporeaimod;

import java.util.Locale;

/**
 * The body a mind currently has: only its core (Proto or tumour), the first cocoon, or the mind
 * girl. Stored by name in world data and synced to the mind girl entity.
 */
public enum MindBodyStage {
    CORE_ONLY,
    FIRST_COCOON,
    HUMANOID;

    /** A missing or unknown stored name reads as CORE_ONLY, the stage every mind starts in. */
    public static MindBodyStage fromStoredName(String name) {
        if (name == null || name.isBlank()) return CORE_ONLY;
        try {
            return valueOf(name.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ignored) {
            return CORE_ONLY;
        }
    }
}
