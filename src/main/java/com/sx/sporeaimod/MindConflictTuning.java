package com.sx.sporeaimod;

/**
 * One snapshot of the relation/conflict settings from HiveConfig. MindConflictManager.withIntensity
 * copies every field, so a new field must be added there too.
 */
public record MindConflictTuning(
        boolean enabled,
        boolean jealousyEnabled,
        boolean territoryEnabled,
        boolean dialogueEnabled,
        boolean hostileBorderDefense,
        double intensity,
        int coreRadius,
        int warningRadius,
        double tensionDecayPerMinute,
        double conflictTimeoutMinutes,
        int hostileThreshold,
        int warThreshold,
        double truceMinimumMinutes) {

    private static final long TICKS_PER_MINUTE = 20L * 60L;

    /** Read afresh on every call, so config edits apply without a restart. */
    public static MindConflictTuning fromConfig() {
        int core = HiveConfig.CONFLICT_CORE_RADIUS.get();
        // A warning radius below the core radius is normalized up to the core radius.
        int warning = Math.max(core, HiveConfig.CONFLICT_WARNING_RADIUS.get());
        return new MindConflictTuning(
                HiveConfig.ENABLE_MIND_CONFLICT_SYSTEM.get(),
                HiveConfig.ENABLE_MIND_JEALOUSY.get(),
                HiveConfig.ENABLE_MIND_TERRITORIAL_CONFLICT.get(),
                HiveConfig.ENABLE_MIND_CONFLICT_DIALOGUE.get(),
                HiveConfig.ENABLE_HOSTILE_BORDER_DEFENSE.get(),
                HiveConfig.CONFLICT_INTENSITY_MULTIPLIER.get(),
                core,
                warning,
                HiveConfig.CONFLICT_TENSION_DECAY_PER_MINUTE.get(),
                HiveConfig.CONFLICT_TIMEOUT_MINUTES.get(),
                HiveConfig.CONFLICT_HOSTILE_THRESHOLD.get(),
                HiveConfig.CONFLICT_WAR_THRESHOLD.get(),
                HiveConfig.CONFLICT_TRUCE_MINIMUM_MINUTES.get());
    }

    /** 5 minutes gives 6000 ticks. */
    public long truceMinimumTicks() {
        return Math.max(0L, Math.round(truceMinimumMinutes * TICKS_PER_MINUTE));
    }

    /** Ticks without a new hostile act after which CONFLICT cools down. */
    public long conflictTimeoutTicks() {
        return Math.max(0L, Math.round(conflictTimeoutMinutes * TICKS_PER_MINUTE));
    }
}
