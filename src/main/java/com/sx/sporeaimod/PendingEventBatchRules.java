package com.sx.sporeaimod;

import java.util.Collections;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

/**
 * A request takes a snapshot of the pending events; only that batch is consumed when the reply
 * succeeds, so events that arrive while the request is out stay pending for the next one.
 */
public final class PendingEventBatchRules {
    private PendingEventBatchRules() {
    }

    public static List<HiveEvent> snapshot(Deque<HiveEvent> pending) {
        return pending == null ? List.of() : List.copyOf(pending);
    }

    /** Removes exactly the snapshot's event objects (by identity), wherever they are now. */
    public static void consume(Deque<HiveEvent> pending, List<HiveEvent> batch) {
        if (pending == null || batch == null || batch.isEmpty()) return;
        Set<HiveEvent> done = Collections.newSetFromMap(new IdentityHashMap<>());
        done.addAll(batch);
        pending.removeIf(done::contains);
    }
}
