package com.sx.sporeaimod;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/** Latest relation context text per Mind, rebuilt by MindConflictManager on relation changes. */
public final class MindRelationContextCache {
    private static final Map<UUID, String> CONTEXTS = new ConcurrentHashMap<>();

    private MindRelationContextCache() {
    }

    /** A blank context removes the entry. */
    public static void put(UUID mindId, String context) {
        if (mindId == null) return;
        if (context == null || context.isBlank()) CONTEXTS.remove(mindId);
        else CONTEXTS.put(mindId, context);
    }

    /** The cached text, or "" when none is cached. */
    public static String get(UUID mindId) {
        return mindId == null ? "" : CONTEXTS.getOrDefault(mindId, "");
    }

    public static void clearMind(UUID mindId) {
        if (mindId != null) CONTEXTS.remove(mindId);
    }

    public static void clearAll() {
        CONTEXTS.clear();
    }
}
