/*
 * Holds a single affection number, starting at 50, that callers move through named event methods
 * and read back as a stage or a prompt line. Every write passes through clamp, and the configured
 * bounds are read again on each call, with built-in defaults when the config is not loaded.
 */
package com.sx.sporeaimod;

/**
 * One player's affection with one mind. Values stay between the configured minimum and maximum;
 * with lockAffection on, the event-driven changes can only raise it.
 */
public class HiveAffection {
    private double value = 50.0;

    public double get() {
        return value;
    }

    public void set(double affection) {
        value = clamp(affection);
    }

    /**
     * Math.abs ignores the sign, so remove(-3) and remove(3) both lower the value by 3; unlike the
     * event methods, this ignores the lock.
     */
    public void remove(double amount) {
        set(value - Math.abs(amount));
    }

    // 玩家行为带来的变化
    public void onChat() { change(0.5); }
    public void onImportantChat() { change(1.5); }
    public void onExplicitLocation() { change(2.0); }
    public void onIgnoringHive() { change(-1.0); }
    public void onRunningSample() { change(-0.2); }
    public void onNormalAdvancement() { change(1.0); }
    public void onImportantAdvancement() { change(3.0); }
    public void onMajorAdvancement() { change(6.0); }
    public void onRecipeUnlocked(boolean important) { change(important ? 0.5 : 0.1); }
    public void onMobKill(boolean dangerous) { change(dangerous ? 1.0 : 0.2); }
    public void onSporeKill(boolean powerful) { change(powerful ? -5.0 : -1.0); }
    public void onProtoAttacked() { change(-8.0); }

    /** Stage name used by the personality prompt and the personality screen. */
    public String stage() {
        // HOSTILE is reachable only when the configured minimum is below 0. With defaults, 120 is
        // FRIENDLY, 175 ATTACHED and 200 DEVOTED.
        if (value < 0.0) return "HOSTILE";
        if (value < 50.0) return "COLD";
        if (value < 100.0) return "NEUTRAL";
        if (value < threshold()) return "FRIENDLY";
        // Values within 0.0001 of the maximum already count as DEVOTED.
        if (value < max() - 0.0001) return "ATTACHED";
        return "DEVOTED";
    }

    public String toPrompt() {
        return String.format("\n【好感度】%.1f / %.0f（阶段：%s）\n", value, max(), stage());
    }

    private void change(double delta) {
        // The lock blocks only decreases; set and remove still lower the value.
        if (delta < 0 && locked()) return;
        set(value + delta);
    }

    private static double clamp(double v) {
        double min = min(), max = max();
        // When the maximum is below the minimum, clamping is skipped and any value is kept.
        if (max < min) return v;
        return Math.max(min, Math.min(max, v));
    }

    private static boolean locked() {
        // When the config cannot be read, the lock is off, the bounds are 0 to 200 and the
        // threshold is 150.
        try {
            return HiveConfig.LOCK_AFFECTION != null && HiveConfig.LOCK_AFFECTION.get();
        } catch (RuntimeException notLoaded) {
            return false;
        }
    }

    private static double min() {
        try {
            return HiveConfig.MIN_AFFECTION != null ? HiveConfig.MIN_AFFECTION.get() : 0.0;
        } catch (RuntimeException notLoaded) {
            return 0.0;
        }
    }

    private static double max() {
        try {
            return HiveConfig.MAX_AFFECTION != null ? HiveConfig.MAX_AFFECTION.get() : 200.0;
        } catch (RuntimeException notLoaded) {
            return 200.0;
        }
    }

    private static double threshold() {
        try {
            return HiveConfig.YANDERE_AFFECTION_THRESHOLD != null ? HiveConfig.YANDERE_AFFECTION_THRESHOLD.get() : 150.0;
        } catch (RuntimeException notLoaded) {
            return 150.0;
        }
    }
}
