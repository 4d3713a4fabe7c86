package com.sx.sporeaimod;

/**
 * A refused memory operation. The reason is a short key ("denied", "invalid_file", "too_large",
 * "busy", "stale", "persistence_disabled", "too_many_facts", "io") that the screen shows as
 * spore_ai.memory.&lt;reason&gt;.
 */
public final class MindMemoryFailure extends RuntimeException {
    private final String reason;

    public MindMemoryFailure(String reason) {
        super(reason);
        this.reason = reason;
    }

    public String reason() { return reason; }
}
