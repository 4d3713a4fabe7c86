package com.sx.sporeaimod;

/**
 * Relation stage between two Minds, from calm to open war. TRUCE is entered only through a
 * ceasefire or an admin/war outcome and holds until its minimum time has passed.
 */
public enum MindRelationState {
    NEUTRAL,
    UNEASY,
    HOSTILE,
    CONFLICT,
    TRUCE;

    /** Unknown or blank names read back as NEUTRAL, so old saves never break a relation. */
    public static MindRelationState byName(String name) {
        if (name != null) {
            for (MindRelationState state : values()) {
                if (state.name().equalsIgnoreCase(name.trim())) return state;
            }
        }
        return NEUTRAL;
    }
}
