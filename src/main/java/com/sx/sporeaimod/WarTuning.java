package com.sx.sporeaimod;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Read-once snapshot of the campaign, deployment and calamity values of the War config section. */
public record WarTuning(
        boolean escalationEnabled,
        List<Integer> phaseMinSeconds,
        List<Double> promotionPressures,
        int calamityMinTotalSeconds,
        int idleDecayDelaySeconds,
        double pressureDecayPerMinute,
        boolean regressionEnabled,
        int regressionCooldownSeconds,
        List<Double> regressionPressures,
        double pressureUnitAttack,
        double pressureUnitKill,
        double pressureMindGirlAttack,
        double pressureCoreAttack,
        double pressureCoreDestroyed,
        int deploymentIntervalSeconds,
        int deploymentMaxBatch,
        int coreAssaultWindowSeconds,
        int coreAssaultIntervalSeconds,
        int recoveryGraceSeconds,
        int recoverySafeRadius,
        List<Integer> militaryNutrientThresholds,
        boolean warCalamitiesEnabled,
        int warCalamityCooldownMinutes,
        double breakTrucePenaltyMultiplier,
        boolean advancedUnitTiers,
        List<List<String>> tierUnits) {

    /** Units used per tier when advanced tiers are off (tier 5 is war calamity territory). */
    private static final List<List<String>> DEFAULT_TIER_UNITS = List.of(
            List.of("spore:scamper", "spore:inf_human", "spore:leaper"),
            List.of("spore:spitter", "spore:clicker", "spore:knight"),
            List.of("spore:vanguard", "spore:braiomil", "spore:stalker"),
            List.of("spore:brute", "spore:berserker", "spore:ogre"),
            List.of("spore:inquisitor", "spore:wendigo"));

    public static WarTuning fromConfig() {
        List<List<String>> tiers = new ArrayList<>();
        for (var list : List.of(HiveConfig.WAR_TIER_1_UNITS, HiveConfig.WAR_TIER_2_UNITS,
                HiveConfig.WAR_TIER_3_UNITS, HiveConfig.WAR_TIER_4_UNITS, HiveConfig.WAR_TIER_5_UNITS)) {
            List<String> ids = new ArrayList<>();
            for (String id : list.get()) {
                if (id != null && !id.isBlank()) ids.add(id.trim().toLowerCase(Locale.ROOT));
            }
            tiers.add(List.copyOf(ids));
        }
        return new WarTuning(
                HiveConfig.ENABLE_WAR_CAMPAIGN_ESCALATION.get(),
                List.of(HiveConfig.WAR_MOBILIZATION_MIN_SECONDS.get(), HiveConfig.WAR_SKIRMISH_MIN_SECONDS.get(),
                        HiveConfig.WAR_BATTLE_MIN_SECONDS.get(), HiveConfig.WAR_ESCALATION_MIN_SECONDS.get()),
                List.of(HiveConfig.WAR_MOBILIZATION_PROMOTION_PRESSURE.get(),
                        HiveConfig.WAR_SKIRMISH_PROMOTION_PRESSURE.get(),
                        HiveConfig.WAR_BATTLE_PROMOTION_PRESSURE.get(),
                        HiveConfig.WAR_ESCALATION_PROMOTION_PRESSURE.get()),
                HiveConfig.WAR_CALAMITY_MIN_TOTAL_SECONDS.get(),
                HiveConfig.WAR_IDLE_DECAY_DELAY_SECONDS.get(),
                HiveConfig.WAR_PRESSURE_DECAY_PER_MINUTE.get(),
                HiveConfig.ENABLE_WAR_PHASE_REGRESSION.get(),
                HiveConfig.WAR_REGRESSION_COOLDOWN_SECONDS.get(),
                // Index = the phase regressed from, minus one: SKIRMISH, BATTLE, ESCALATION, CALAMITY.
                List.of(HiveConfig.WAR_REGRESSION_SKIRMISH_PRESSURE.get(),
                        HiveConfig.WAR_REGRESSION_BATTLE_PRESSURE.get(),
                        HiveConfig.WAR_REGRESSION_ESCALATION_PRESSURE.get(),
                        HiveConfig.WAR_REGRESSION_CALAMITY_PRESSURE.get()),
                HiveConfig.WAR_PRESSURE_UNIT_ATTACK.get(),
                HiveConfig.WAR_PRESSURE_UNIT_KILL.get(),
                HiveConfig.WAR_PRESSURE_MIND_GIRL_ATTACK.get(),
                HiveConfig.WAR_PRESSURE_CORE_ATTACK.get(),
                HiveConfig.WAR_PRESSURE_CORE_DESTROYED.get(),
                HiveConfig.WAR_DEPLOYMENT_INTERVAL_SECONDS.get(),
                HiveConfig.WAR_DEPLOYMENT_MAX_BATCH.get(),
                HiveConfig.WAR_CORE_ASSAULT_WINDOW_SECONDS.get(),
                HiveConfig.WAR_CORE_ASSAULT_INTERVAL_SECONDS.get(),
                HiveConfig.WAR_RECOVERY_GRACE_SECONDS.get(),
                HiveConfig.WAR_RECOVERY_SAFE_RADIUS.get(),
                List.of(HiveConfig.WAR_NUTRIENT_TIER_1.get(), HiveConfig.WAR_NUTRIENT_TIER_2.get(),
                        HiveConfig.WAR_NUTRIENT_TIER_3.get(), HiveConfig.WAR_NUTRIENT_TIER_4.get(),
                        HiveConfig.WAR_NUTRIENT_TIER_5.get()),
                HiveConfig.ENABLE_WAR_CALAMITIES.get(),
                HiveConfig.WAR_CALAMITY_COOLDOWN_MINUTES.get(),
                HiveConfig.BREAK_TRUCE_PENALTY_MULTIPLIER.get(),
                HiveConfig.ENABLE_ADVANCED_WAR_UNIT_TIERS.get(),
                List.copyOf(tiers));
    }

    /** Seconds a campaign must stay in this phase before it may be promoted. */
    public int minSecondsIn(WarPhase phase) {
        return phase == WarPhase.CALAMITY ? Integer.MAX_VALUE : phaseMinSeconds.get(phase.ordinal());
    }

    /** Pressure needed to leave this phase for the next. */
    public double promotionPressure(WarPhase phase) {
        return phase == WarPhase.CALAMITY ? Double.MAX_VALUE : promotionPressures.get(phase.ordinal());
    }

    /** Pressure under which this phase may fall back one step; MOBILIZATION never regresses. */
    public double regressionPressure(WarPhase phase) {
        return phase == WarPhase.MOBILIZATION ? Double.NEGATIVE_INFINITY : regressionPressures.get(phase.ordinal() - 1);
    }

    /** Campaign pressure added by one accepted relation event; other event kinds add none. */
    public double pressureFor(MindRelationEvent.Type type) {
        if (type == null) return 0.0D;
        return switch (type) {
            case UNIT_ATTACK -> pressureUnitAttack;
            case UNIT_KILL -> pressureUnitKill;
            case MIND_GIRL_ATTACK -> pressureMindGirlAttack;
            case CORE_ATTACK -> pressureCoreAttack;
            case CORE_DESTROYED -> pressureCoreDestroyed;
            case BREAK_TRUCE -> pressureCoreAttack * breakTrucePenaltyMultiplier;
            default -> 0.0D;
        };
    }

    /** Highest military tier (0 = none, 1..5) that this nutrient balance reaches. */
    public int tierFor(int nutrients) {
        int tier = 0;
        for (int i = 0; i < militaryNutrientThresholds.size(); i++) {
            if (nutrients >= militaryNutrientThresholds.get(i)) tier = i + 1;
        }
        return tier;
    }

    /** Unit ids of a tier (1..5); configured lists win when advanced tiers are on and the list is not empty. */
    public List<String> unitsForTier(int tier) {
        if (tier < 1 || tier > 5) return List.of();
        List<String> configured = tierUnits.size() >= tier ? tierUnits.get(tier - 1) : List.of();
        return advancedUnitTiers && !configured.isEmpty() ? configured : DEFAULT_TIER_UNITS.get(tier - 1);
    }

    /** Phase caps the tier a side may field: SKIRMISH 2, BATTLE 3, ESCALATION 4, CALAMITY 5. */
    public static int maxTierFor(WarPhase phase) {
        return phase == null ? 0 : switch (phase) {
            case MOBILIZATION -> 1;
            case SKIRMISH -> 2;
            case BATTLE -> 3;
            case ESCALATION -> 4;
            case CALAMITY -> 5;
        };
    }

    /** Whether the campaign clock (ticks since it started) is inside an autonomous core assault window. */
    public boolean inCoreAssaultWindow(long campaignAgeTicks) {
        if (coreAssaultWindowSeconds <= 0) return false;
        long interval = Math.max(1L, coreAssaultIntervalSeconds) * 20L;
        return Math.floorMod(campaignAgeTicks, interval) < coreAssaultWindowSeconds * 20L;
    }
}
