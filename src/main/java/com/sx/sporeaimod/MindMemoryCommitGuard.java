package com.sx.sporeaimod;

import java.util.UUID;

/** Checks a reviewed import once more right before it is written. */
public final class MindMemoryCommitGuard {
    private MindMemoryCommitGuard() {}

    /** A pending review: who made it, for which mind, the memory stamp it saw and when it expires. */
    public record Ticket(UUID actor, UUID mind, String stamp, long expiresAt) {}

    /**
     * Runs backup, then apply, only when the ticket belongs to this actor and mind, has not
     * expired, the mind is editable, persistence is on and its memory stamp is unchanged. A failing
     * backup stops the import.
     */
    public static void commit(Ticket ticket, UUID actor, UUID mind, String stamp, boolean editable,
                              boolean persistent, long now, Runnable backup, Runnable apply) {
        if (ticket == null || !ticket.actor().equals(actor) || !ticket.mind().equals(mind) || !editable) {
            throw new MindMemoryFailure("denied");
        }
        if (!persistent) throw new MindMemoryFailure("persistence_disabled");
        if (now >= ticket.expiresAt() || !ticket.stamp().equals(stamp)) throw new MindMemoryFailure("stale");
        backup.run();
        apply.run();
    }
}
