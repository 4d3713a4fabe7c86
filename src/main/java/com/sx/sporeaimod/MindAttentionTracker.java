package com.sx.sporeaimod;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Which Minds a player has been paying attention to lately (chat, wishes, being protected), and
 * the jealousy that an uneven share causes among the Minds that know the player. In memory only.
 */
public final class MindAttentionTracker {
    public enum AttentionKind {
        CHAT(1.0),
        WISH(2.0),
        PROTECTED(1.0);

        private final double weight;

        AttentionKind(double weight) {
            this.weight = weight;
        }
    }

    /** jealousMindId becomes jealous of jealousOf by jealousyDelta (may be negative: content). */
    public record JealousyDelta(UUID jealousMindId, UUID jealousOf, double jealousyDelta) {
    }

    /** Attention older than five minutes no longer counts. */
    private static final long WINDOW_TICKS = 20L * 60L * 5L;
    /** Below this much recent attention in total, nobody has reason to be jealous. */
    private static final double MIN_TOTAL = 3.0;
    /** A share gap up to this much is tolerated; beyond it jealousy grows. */
    private static final double TOLERATED_GAP = 0.25;
    private static final double MAX_DELTA = 10.0;

    private record Entry(UUID mindId, double weight, long gameTime) {
    }

    private static final MindAttentionTracker GLOBAL = new MindAttentionTracker();

    private final Map<UUID, Deque<Entry>> byPlayer = new HashMap<>();

    public static MindAttentionTracker global() {
        return GLOBAL;
    }

    public synchronized void record(UUID playerId, UUID mindId, AttentionKind kind, long gameTime) {
        if (playerId == null || mindId == null || kind == null) return;
        Deque<Entry> entries = byPlayer.computeIfAbsent(playerId, id -> new ArrayDeque<>());
        entries.addLast(new Entry(mindId, kind.weight, gameTime));
        prune(entries, gameTime);
    }

    /**
     * For the player's recent attention among the known Minds: the most attended one is the
     * favourite, and every other known Mind gets a delta of 10 x (her share gap to the favourite
     * minus the tolerated gap), capped at 10. Keyed by the jealous Mind.
     */
    public synchronized Map<UUID, JealousyDelta> computeJealousy(UUID playerId, Set<UUID> knownMinds, long gameTime) {
        Map<UUID, JealousyDelta> result = new HashMap<>();
        if (playerId == null || knownMinds == null || knownMinds.size() < 2) return result;
        Deque<Entry> entries = byPlayer.get(playerId);
        if (entries == null) return result;
        prune(entries, gameTime);
        Map<UUID, Double> points = new HashMap<>();
        double total = 0.0;
        for (Entry entry : entries) {
            if (!knownMinds.contains(entry.mindId())) continue;
            points.merge(entry.mindId(), entry.weight(), Double::sum);
            total += entry.weight();
        }
        if (total < MIN_TOTAL) return result;
        UUID favourite = null;
        double best = -1.0;
        for (Map.Entry<UUID, Double> e : points.entrySet()) {
            // Ties go to the smaller UUID text so the result does not depend on map order.
            if (e.getValue() > best || (e.getValue() == best
                    && e.getKey().toString().compareTo(favourite.toString()) < 0)) {
                favourite = e.getKey();
                best = e.getValue();
            }
        }
        double favouriteShare = best / total;
        for (UUID mindId : knownMinds) {
            if (mindId == null || mindId.equals(favourite)) continue;
            double share = points.getOrDefault(mindId, 0.0) / total;
            double delta = Math.min(MAX_DELTA, 10.0 * (favouriteShare - share - TOLERATED_GAP));
            result.put(mindId, new JealousyDelta(mindId, favourite, delta));
        }
        return result;
    }

    public synchronized void clearMind(UUID mindId) {
        if (mindId == null) return;
        for (Deque<Entry> entries : byPlayer.values()) entries.removeIf(e -> mindId.equals(e.mindId()));
        byPlayer.values().removeIf(Deque::isEmpty);
    }

    public synchronized void clearAll() {
        byPlayer.clear();
    }

    private static void prune(Deque<Entry> entries, long now) {
        while (!entries.isEmpty() && now - entries.peekFirst().gameTime() > WINDOW_TICKS) entries.pollFirst();
    }
}
