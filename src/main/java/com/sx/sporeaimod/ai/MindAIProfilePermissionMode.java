package com.sx.sporeaimod.ai;

/**
 * Who besides an op may change a mind's AI profile (HiveConfig aiProfilePermissionMode). Ops always
 * may. The grants themselves are kept in MindAIAccessWorldData.
 */
public enum MindAIProfilePermissionMode {
    /** Only ops. */
    OP_ONLY,
    /** Ops and the players granted for every mind. */
    GLOBAL_ALLOWLIST,
    /** Ops and the players granted for that one mind. */
    PER_MIND_ALLOWLIST,
    /** Ops, global grants and per-mind grants. */
    HYBRID
}
