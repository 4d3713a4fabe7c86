package com.sx.sporeaimod;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/** Server side reassembly of the frames of one request per player. */
public final class MindMemoryChunks {
    /** Unfinished requests are dropped after 30 seconds, the client's own timeout. */
    private static final long EXPIRY_MS = 30_000L;
    private static final int MAX_PLAYERS = 128;

    private static final class Buffer {
        final UUID request, mind;
        final int operation, total;
        final long startedAt;
        final ByteArrayOutputStream data = new ByteArrayOutputStream();
        int next;

        Buffer(UUID request, UUID mind, int operation, int total, long startedAt) {
            this.request = request; this.mind = mind; this.operation = operation; this.total = total;
            this.startedAt = startedAt;
        }
    }

    private final Map<UUID, Buffer> buffers = new HashMap<>();

    /**
     * Adds one frame. Frame 0 starts the actor's request anew; later frames must follow in order
     * with the same request, mind, operation and count. Returns the whole body once the last frame
     * is in, otherwise null.
     */
    public synchronized byte[] accept(UUID actor, UUID request, UUID mind, int operation, int index, int total,
                                      byte[] data, long now) {
        buffers.values().removeIf(b -> now - b.startedAt >= EXPIRY_MS);
        Buffer buffer;
        if (index == 0) {
            buffers.remove(actor);
            if (buffers.size() >= MAX_PLAYERS) throw new MindMemoryFailure("busy");
            buffer = new Buffer(request, mind, operation, total, now);
            buffers.put(actor, buffer);
        } else {
            buffer = buffers.get(actor);
            if (buffer == null || !buffer.request.equals(request) || !buffer.mind.equals(mind)
                    || buffer.operation != operation || buffer.total != total || buffer.next != index) {
                buffers.remove(actor);
                throw new MindMemoryFailure("invalid_file");
            }
        }
        if (buffer.data.size() + data.length > MindMemoryWire.MAX_BYTES) {
            buffers.remove(actor);
            throw new MindMemoryFailure("too_large");
        }
        buffer.data.write(data, 0, data.length);
        buffer.next++;
        if (buffer.next < buffer.total) return null;
        buffers.remove(actor);
        return buffer.data.toByteArray();
    }

    public synchronized void clear(UUID actor) { buffers.remove(actor); }

    public synchronized void clear() { buffers.clear(); }
}
