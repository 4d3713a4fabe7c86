package com.sx.sporeaimod;

/** A mind's seven personality axes, each 0–100. */
public record MindPersonalityProfile(int yandere, int tsundere, int aloof, int gentle, int sharpTongue,
                                     int dominant, int fungalTone) {
    private static final MindPersonalityProfile DEFAULT = new MindPersonalityProfile(85, 35, 15, 40, 25, 20, 60);

    /** The personality every mind starts with (and returns to on reset). */
    public static MindPersonalityProfile canonicalDefault() {
        return DEFAULT;
    }

    public boolean inRange() {
        return in(yandere) && in(tsundere) && in(aloof) && in(gentle) && in(sharpTongue) && in(dominant) && in(fungalTone);
    }

    private static boolean in(int value) {
        return value >= 0 && value <= 100;
    }
}
