/*
 * Holds one Snapshot per body entity id on the client, filled by the Snapshot packet handler; a
 * later snapshot for the same id replaces the earlier one, and entries are never removed.
 */
package com.sx.sporeaimod;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Client: the latest crank snapshot per body entity id, read by MindCrankBehaviorScreen. */
public final class MindCrankBehaviorClientState {
    private static final Map<Integer, MindCrankBehaviorPayloads.Snapshot> SNAPSHOTS = new ConcurrentHashMap<>();

    private MindCrankBehaviorClientState() {
    }

    static void put(MindCrankBehaviorPayloads.Snapshot snapshot) {
        if (snapshot != null) SNAPSHOTS.put(snapshot.entityId(), snapshot);
    }

    /**
     * Returns null until a snapshot for that id has arrived.
     */
    public static MindCrankBehaviorPayloads.Snapshot get(int entityId) {
        return SNAPSHOTS.get(entityId);
    }
}
