package com.sx.sporeaimod;

/**
 * The outcome of a change to a mind's AI profile selection. snapshot is the state after the change,
 * or, for a refused change, the current state when the player may see it (else null).
 */
public record MindAIProfileMutationResult(boolean success, Reason reason, MindAIProfileSnapshot snapshot) {
    public enum Reason {
        OK,
        INVALID_REQUEST,
        MIND_NOT_FOUND,
        NO_PERMISSION,
        ARCHIVED_MIND,
        STALE_REVISION,
        PROFILE_NOT_FOUND
    }

    static MindAIProfileMutationResult ok(MindAIProfileSnapshot snapshot) {
        return new MindAIProfileMutationResult(true, Reason.OK, snapshot);
    }

    static MindAIProfileMutationResult fail(Reason reason, MindAIProfileSnapshot snapshot) {
        return new MindAIProfileMutationResult(false, reason, snapshot);
    }
}
