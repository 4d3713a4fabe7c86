package com.sx.sporeaimod;

/**
 * Outcome of a recall request from the mind monitor; the client shows
 * spore_ai.mind_girl_recall.&lt;name in lower case&gt;.
 */
public enum MindGirlRecallResult {
    RECALLED,
    UNKNOWN_MIND,
    NOT_AUTHORIZED,
    UNAVAILABLE,
    NOT_LOADED
}
