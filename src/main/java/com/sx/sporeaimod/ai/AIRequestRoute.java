package com.sx.sporeaimod.ai;

/**
 * The kind of model request. Each route has its own request options and its own line in the token
 * usage ledger.
 */
public enum AIRequestRoute {
    /** Talk only: the short schema, no catalogue, no action fields. */
    DIALOGUE,
    /** The player asked for something in the world: the full action schema. */
    ACTION,
    /** Metamorphosis questions (meta states 1 to 3): dialogue plus the meta decision. */
    STRONG,
    /** War strategy reconsiderations of a mind (see HiveConfig's WAR_STRATEGY settings). */
    WAR_STRATEGY
}
