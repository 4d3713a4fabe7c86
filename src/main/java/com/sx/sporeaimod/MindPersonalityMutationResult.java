package com.sx.sporeaimod;

/**
 * The outcome of a personality change. snapshot is the state after the change, or, for a refused
 * change, the current state when the player may see it (else null).
 */
public record MindPersonalityMutationResult(boolean success, Reason reason, MindPersonalitySnapshot snapshot) {
    public enum Reason {
        OK,
        INVALID_REQUEST,
        MIND_NOT_FOUND,
        NO_PERMISSION,
        ARCHIVED_MIND,
        STALE_REVISION,
        INVALID_STYLE_TRAIT,
        TOO_MANY_STYLE_TRAITS,
        DUPLICATE_STYLE_TRAIT,
        INVALID_ADVANCED_SCRIPT
    }

    static MindPersonalityMutationResult ok(MindPersonalitySnapshot snapshot) {
        return new MindPersonalityMutationResult(true, Reason.OK, snapshot);
    }

    static MindPersonalityMutationResult fail(Reason reason, MindPersonalitySnapshot snapshot) {
        return new MindPersonalityMutationResult(false, reason, snapshot);
    }
}
