package com.sx.sporeaimod;

import java.util.UUID;

/**
 * What a mind may do in a conversation with a player. Every mind may talk with the player and keep
 * its own memories and relation; only the player's active (connected) mind may also act.
 */
public final class MindDialogueRules {
    /** executeActions: world actions and the meta decision are allowed (the active mind). */
    public record Capability(boolean executeActions) {
        static final Capability ACTIVE = new Capability(true);
        static final Capability DIALOGUE_ONLY = new Capability(false);
    }

    private MindDialogueRules() {
    }

    /** activeMindId: the player's active mind, or null when none is bound. */
    public static Capability capabilityFor(UUID activeMindId, UUID mindId) {
        return activeMindId != null && activeMindId.equals(mindId) ? Capability.ACTIVE : Capability.DIALOGUE_ONLY;
    }
}
