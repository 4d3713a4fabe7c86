package com.sx.sporeaimod;

import java.io.ByteArrayOutputStream;
import java.util.UUID;

/**
 * Client side collector of the reply to the one request in flight: frames of other requests are
 * ignored, and the finished reply waits until the screen polls it.
 */
public final class MindMemoryInbox {
    private static final long EXPIRY_MS = 30_000L;

    private UUID request, mind;
    private ByteArrayOutputStream data;
    private int next, total;
    private long startedAt;
    private MindMemoryWire.Reply ready;

    /** Expects the reply to this request; anything collected for an earlier one is dropped. */
    public synchronized void begin(UUID request, UUID mind) {
        clear();
        this.request = request;
        this.mind = mind;
    }

    public synchronized void accept(UUID request, UUID mind, int index, int total, byte[] bytes, long now) {
        if (this.request == null || !this.request.equals(request) || !this.mind.equals(mind)) return;
        if (data != null && now - startedAt >= EXPIRY_MS) data = null;
        if (index == 0) {
            data = new ByteArrayOutputStream();
            next = 0;
            this.total = total;
            startedAt = now;
        }
        if (data == null || index != next || total != this.total
                || data.size() + bytes.length > MindMemoryWire.MAX_BYTES) {
            finish(new MindMemoryWire.Reply(3, "invalid_file", null, 0));
            return;
        }
        data.write(bytes, 0, bytes.length);
        if (++next < total) return;
        MindMemoryWire.Reply reply;
        try {
            reply = MindMemoryWire.decodeReply(data.toByteArray());
        } catch (MindMemoryFailure failure) {
            reply = new MindMemoryWire.Reply(3, failure.reason(), null, 0);
        }
        finish(reply);
    }

    private void finish(MindMemoryWire.Reply reply) {
        // The request is done: later frames for it are ignored.
        request = null;
        mind = null;
        data = null;
        ready = reply;
    }

    /** The finished reply, once; null while none is waiting. */
    public synchronized MindMemoryWire.Reply poll() {
        MindMemoryWire.Reply reply = ready;
        ready = null;
        return reply;
    }

    public synchronized void clear() {
        request = null;
        mind = null;
        data = null;
        ready = null;
    }
}
