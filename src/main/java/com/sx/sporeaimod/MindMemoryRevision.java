package com.sx.sporeaimod;

import java.util.Deque;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Revision of one session's text memory. Replacing the memory advances it, so an AI reply that was
 * requested against the old memory is no longer accepted.
 */
public final class MindMemoryRevision {
    private static final AtomicLong SESSIONS = new AtomicLong();

    // Each PlayerMind gets its own session number, so a recreated session never matches an old stamp.
    private final long session = SESSIONS.incrementAndGet();
    private long value;

    public long session() {
        return session;
    }

    public long value() {
        return value;
    }

    public void advance() {
        value++;
    }

    /** A reply captured at {@code revision} still applies if nothing was replaced and the session lives. */
    public boolean accepts(long revision, boolean invalidated) {
        return !invalidated && revision == value;
    }

    /** Queued player chats refer to the replaced memory; every other event stays queued. */
    public static void discardPendingChats(Deque<HiveEvent> pending, Deque<HiveEvent> urgent) {
        if (pending != null) pending.removeIf(event -> event.type() == HiveEvent.Type.PLAYER_CHAT);
        if (urgent != null) urgent.removeIf(event -> event.type() == HiveEvent.Type.PLAYER_CHAT);
    }
}
