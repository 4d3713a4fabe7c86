package com.sx.sporeaimod;

/** Stages of a war campaign, from the first mobilization to calamity warfare. */
public enum WarPhase {
    MOBILIZATION, SKIRMISH, BATTLE, ESCALATION, CALAMITY;

    public WarPhase next() {
        return this == CALAMITY ? CALAMITY : values()[ordinal() + 1];
    }

    public WarPhase previous() {
        return this == MOBILIZATION ? MOBILIZATION : values()[ordinal() - 1];
    }

    /** Unknown or blank names fall back to MOBILIZATION. */
    public static WarPhase parse(String name) {
        for (WarPhase phase : values()) {
            if (phase.name().equals(name)) return phase;
        }
        return MOBILIZATION;
    }
}
