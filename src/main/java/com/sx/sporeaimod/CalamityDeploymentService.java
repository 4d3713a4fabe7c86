/*
 * Decides whether a spore calamity may be deployed for a player (personal) or for a war source,
 * and then deploys it. The static checks are pure arithmetic: cooldowns, the war nutrient
 * threshold, and war cost by distance band. Runtime.deploy runs these checks in order: validate
 * the id, check eligibility and the environment, reuse a nearby idle unit or create a new one,
 * charge points, pick a spawn point, then insert, mark and start the cooldown. A new unit is
 * either the requested entity (direct player summon) or a managed womb handed to
 * CalamityCultivationRuntime. Mind points and cooldowns are read and written through the
 * HiveWorldData that both canDeployWar and deploy use.
 */
package com.sx.sporeaimod;

import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Unified preflight and creation contract for personal and military calamity
 * deployment. Runtime adds world-bound cooldown, phase, and environment
 * prechecks.
 */
public final class CalamityDeploymentService {
    /**
     * Entity id created in place of the requested calamity on the managed path; deploy also
     * returns it as the Result unitId in that case.
     */
    public static final String MANAGED_WOMB_ID = "spore:reconstructor";
    public static final String MANAGED_WOMB_TAG = "SporeAIManagedCalamityWomb";
    public static final String MANAGED_WOMB_MIND_TAG = "SporeAIManagedWombMind";
    public static final String MANAGED_WOMB_PAID_TAG = "SporeAIManagedWombPaidBiomass";

    /**
     * Lower-case namespaced ids checked by isKnownCalamityId. Runtime does not consult this set;
     * it accepts any registered entity id.
     */
    private static final Set<String> KNOWN_CALAMITY_IDS = Set.of(
            "spore:sieger", "spore:howitzer", "spore:stahl",
            "spore:hohlfresser", "spore:gazenbreacher", "spore:kraken",
            "spore:grakensenker", "spore:leviathan", "spore:hindenburg",
            "spore:verfall", "spore:verfalldrache"
    );

    private CalamityDeploymentService() {}

    /**
     * True only if all three flags line up, so a WAR deployment is never a direct summon. In
     * deploy this decides whether the requested entity itself is spawned or a managed womb.
     */
    public static boolean directPlayerSummon(DeploymentPurpose purpose, boolean explicitPlayerRequest,
                                             boolean skipCultivation) {
        return purpose == DeploymentPurpose.PERSONAL && explicitPlayerRequest && skipCultivation;
    }

    public static boolean isKnownCalamityId(String unitId) {
        if (unitId == null || unitId.isBlank()) return false;
        // Input is trimmed and lower-cased first, so " SPORE:Kraken " matches while a bare
        // "kraken" with no namespace does not.
        return KNOWN_CALAMITY_IDS.contains(unitId.trim().toLowerCase(Locale.ROOT));
    }

    public static boolean isWarEligible(WarPhase phase, int sourceNutrients, WarTuning tuning,
                                 boolean cooldownReady, boolean entityValid,
                                 boolean environmentValid) {
        // A disabled or missing tuning blocks war deployment before any nutrient math runs.
        if (phase != WarPhase.CALAMITY || tuning == null || !tuning.warCalamitiesEnabled()) return false;
        List<Integer> thresholds = tuning.militaryNutrientThresholds();
        // The threshold is the fifth configured entry (index 4), falling back to 400 when fewer
        // than five exist. Example: with thresholds [50,100,200,300,500], a source at 450
        // nutrients fails.
        int quasiMythicThreshold = thresholds.size() >= 5 ? thresholds.get(4) : 400;
        // Both sides are clamped at 0, so a negative threshold lets any source pass and negative
        // nutrients count as 0.
        return Math.max(0, sourceNutrients) >= Math.max(0, quasiMythicThreshold)
                && cooldownReady && entityValid && environmentValid;
    }

    public static int warCost(int unitCost, double distanceToContext) {
        // A non-positive unit cost makes the unit unaffordable, because no int balance can reach
        // Integer.MAX_VALUE... except one exactly equal to it.
        if (unitCost <= 0) return Integer.MAX_VALUE;
        // Each full 10 blocks of distance is one band; a negative distance gives 0 bands.
        int bands = (int) Math.max(0D, distanceToContext / 10.0D);
        // Each band adds a tenth of the unit cost, at least 1. Example: cost 250 at distance 37
        // gives 3 bands * 25 = 325; cost 5 at distance 20 gives 5 + 2 = 7. The sum is computed in
        // long and clamped to Integer.MAX_VALUE.
        long cost = unitCost + (long) bands * Math.max(1, unitCost / 10);
        return (int) Math.min(Integer.MAX_VALUE, cost);
    }

    public static boolean canAffordWar(int availableNutrients, int unitCost, double distanceToContext) {
        return availableNutrients >= warCost(unitCost, distanceToContext);
    }

    public static boolean cooldownReady(DeploymentPurpose purpose, long now,
                                 long personalCooldownUntil, long warCooldownUntil) {
        // Each purpose checks only its own deadline. A null or any other purpose is never ready.
        return purpose == DeploymentPurpose.WAR
                ? now >= warCooldownUntil
                : purpose == DeploymentPurpose.PERSONAL && now >= personalCooldownUntil;
    }

    /**
     * World-bound half of the service: scans entities and blocks, moves mind points and sets
     * cooldowns in HiveWorldData.
     */
    public static final class Runtime {
        /**
         * Half-width of the cube searched around the source anchor for a reusable unit.
         */
        private static final int EXISTING_SEARCH_RADIUS = 100;
        private static final int DEEP_WATER_SEARCH_RADIUS = 128;

        private Runtime() {}
        /**
         * none() is the shared failure value. A success carries the mob, the id actually created
         * or reused (the womb id on the managed path), and the cost figure.
         */
        public record Result(boolean success, Mob unit, String unitId, int cost) {
            public static Result none() { return new Result(false, null, "", 0); }
        }
        // 检查可用性（只读）
        public static boolean canDeployWar(ServerLevel level, UUID sourceMindId,
                            String calamityId, Vec3 sourceAnchor, Vec3 targetContext,
                            WarPhase phase, WarTuning tuning) {
            // Mirrors deploy's war checks without changing anything. One difference: here the
            // deep-water search is centred on sourceAnchor and the distance is anchor-to-target,
            // and the result also requires a reusable unit nearby or room to start managed
            // cultivation.
            if (level == null || sourceMindId == null || sourceAnchor == null || targetContext == null) return false;
            String cleanId = normalizeCalamityId(calamityId);
            // The parse result is null-checked before the registry lookup, so malformed ids fail
            // here instead of throwing later.
            ResourceLocation entityLoc = ResourceLocation.m_135820_(cleanId);
            boolean entityValid = entityLoc != null && BuiltInRegistries.f_256780_.m_7804_(entityLoc);
            if (!entityValid) return false;

            HiveWorldData hiveData = HiveWorldData.get(level.m_7654_().m_129783_());
            // Both deadlines are passed, but with WAR only the war cooldown is compared.
            boolean cooldownReady = cooldownReady(DeploymentPurpose.WAR, level.m_46467_(),
                    hiveData.getCalamityCooldownUntil(sourceMindId),
                    hiveData.getWarCalamityCooldownUntil(sourceMindId));
            // Water is searched for only when config demands deep water and the type is one of the
            // four aquatic ids.
            boolean environmentValid = !requiresDeepWater()
                    || !isWaterCalamity(entityLoc)
                    || findNearestDeepWater(level, sourceAnchor, DEEP_WATER_SEARCH_RADIUS) != null;
            // entityValid is passed as true because the registry check already returned early
            // above.
            return isWarEligible(
                    phase, hiveData.getMindInfectionPoints(sourceMindId),
                    tuning, cooldownReady, true, environmentValid)
                    && canAffordWar(hiveData.getMindInfectionPoints(sourceMindId),
                    UnitNutrientCostService.cost(cleanId), sourceAnchor.m_82554_(targetContext))
                    && (hasReusableWarCalamity(level, sourceMindId, entityLoc, sourceAnchor)
                    || CalamityCultivationRuntime.canStartManaged(level, sourceMindId, DeploymentPurpose.WAR));
        }
        /**
         * Same filter as deploy's reuse search: same entity type, no current target, no
         * "spore_helper" tag, and either unaffiliated or affiliated with this mind.
         */
        private static boolean hasReusableWarCalamity(ServerLevel level, UUID mindId,
                                                      ResourceLocation entityId, Vec3 anchor) {
            return !level.m_6443_(Mob.class,
                            new AABB(anchor, anchor).m_82400_(EXISTING_SEARCH_RADIUS), calamity -> {
                        UUID affiliated = MindAffiliationManager.getAffiliatedMindId(calamity);
                        return entityId.equals(BuiltInRegistries.f_256780_.m_7981_(calamity.m_6095_()))
                                && calamity.m_5448_() == null && !calamity.m_19880_().contains("spore_helper")
                                && (affiliated == null || mindId.equals(affiliated));
                    }).isEmpty();
        }
        /**
         * Restores an absolute snapshot rather than adding back, so any change made to the mind's
         * points after the snapshot is overwritten.
         */
        private static void rollbackPersonalDeployment(HiveWorldData hiveData, UUID mindId, int mindPointsBefore) {
            if (hiveData == null || mindId == null) return;
            hiveData.setMindInfectionPoints(mindId, mindPointsBefore);
        }
        /**
         * The steps run in a fixed order: guards, id normalisation, cooldown and environment,
         * reuse search, cost, the managed-path gate, an early charge for reused units, spawn
         * position, creation, a late charge for direct summons, world insertion, cooldown, effects
         * and player feedback. Each failure after a charge undoes that charge before returning.
         */
        public static Result deploy(DeploymentPurpose purpose, ServerLevel level, ServerPlayer player,
                   UUID sourceMindId, Entity source, LivingEntity explicitTarget,
                   String calamityId, Vec3 targetContext, boolean allowOverdraft,
                   WarPhase phase, WarTuning tuning, boolean playerSummon) {
            // Only PERSONAL and WAR are handled; any other purpose returns none() with no message.
            if (purpose == null || level == null || sourceMindId == null) return Result.none();
            if (purpose != DeploymentPurpose.PERSONAL && purpose != DeploymentPurpose.WAR) return Result.none();
            if (purpose == DeploymentPurpose.PERSONAL && player == null) return Result.none();
            // War needs a source plus a target entity or a target point; preciseTarget below
            // relies on one of them being present.
            if (purpose == DeploymentPurpose.WAR && (source == null || (explicitTarget == null && targetContext == null))) return Result.none();
            // ID 必须是已注册的实体类型，否则直接失败。
            String cleanId = normalizeCalamityId(calamityId);
            ResourceLocation entityLoc = ResourceLocation.m_135820_(cleanId);
            boolean entityValid = entityLoc != null && BuiltInRegistries.f_256780_.m_7804_(entityLoc);
            // personalFailure messages only a non-null player, so war failures return silently.
            if (!entityValid) return personalFailure(player,
                    Component.m_237110_("spore_ai.text.507abb6e7a03", cleanId));

            HiveWorldData hiveData = HiveWorldData.get(level.m_7654_().m_129783_());
            long now = level.m_46467_();
            boolean cooldownReady = cooldownReady(purpose, now,
                    hiveData.getCalamityCooldownUntil(sourceMindId),
                    hiveData.getWarCalamityCooldownUntil(sourceMindId));
            // 水生灾厄需要附近有深水，否则不能部署。
            Vec3 preciseTarget = targetContext != null ? targetContext
                    : (purpose == DeploymentPurpose.PERSONAL ? player.m_20182_() : explicitTarget.m_20182_());
            // War searches around the source, personal around the target point. The result is
            // reused by warSpawnPosition so the costly scan runs once.
            Vec3 preselectedWarDeepWater = (requiresDeepWater() && isWaterCalamity(entityLoc))
                    ? findNearestDeepWater(level,
                    purpose == DeploymentPurpose.WAR ? source.m_20182_() : preciseTarget,
                    DEEP_WATER_SEARCH_RADIUS)
                    : null;
            boolean environmentValid = !requiresDeepWater()
                    || !isWaterCalamity(entityLoc)
                    || preselectedWarDeepWater != null;
            if (purpose == DeploymentPurpose.WAR) {
                // Negative stored points count as 0 for the threshold test.
                int sourceNutrients = Math.max(0, hiveData.getMindInfectionPoints(sourceMindId));
                if (!isWarEligible(phase, sourceNutrients,
                        tuning, cooldownReady, entityValid, environmentValid)) {
                    return Result.none();
                }
            } else {
                // The personal path checks only cooldown and environment; phase, tuning and the
                // nutrient threshold do not apply.
                if (!cooldownReady) {
                    return Result.none();
                }
                if (!environmentValid) {
                    return personalFailure(player,
                            Component.m_237110_("spore_ai.text.e1be8a229a1a",
                                    SporeEntityCatalog.displayName(cleanId)));
                }
            }

            // Personal distance is measured from the player's hive origin, war distance from the
            // source entity.
            Vec3 sourceAnchor = purpose == DeploymentPurpose.PERSONAL
                    ? HiveBrain.INSTANCE.getHiveOrigin(player)
                    : source.m_20182_();
            // Personal: player to hive origin. War: source to the resolved target point.
            double targetDistance = purpose == DeploymentPurpose.PERSONAL
                    ? player.m_20182_().m_82554_(sourceAnchor)
                    : sourceAnchor.m_82554_(preciseTarget);
            // A 200-block cube centred on the anchor, equal to the box hasReusableWarCalamity
            // builds by inflating by 100.
            AABB searchBox = new AABB(
                    sourceAnchor.f_82479_ - EXISTING_SEARCH_RADIUS, sourceAnchor.f_82480_ - EXISTING_SEARCH_RADIUS,
                    sourceAnchor.f_82481_ - EXISTING_SEARCH_RADIUS, sourceAnchor.f_82479_ + EXISTING_SEARCH_RADIUS,
                    sourceAnchor.f_82480_ + EXISTING_SEARCH_RADIUS, sourceAnchor.f_82481_ + EXISTING_SEARCH_RADIUS);
            var existing = level.m_6443_(Mob.class, searchBox, mob -> {
                ResourceLocation type = BuiltInRegistries.f_256780_.m_7981_(mob.m_6095_());
                if (type == null || !type.equals(entityLoc) || mob.m_5448_() != null
                        || mob.m_19880_().contains("spore_helper")) return false;
                UUID affiliated = MindAffiliationManager.getAffiliatedMindId(mob);
                return affiliated == null || sourceMindId.equals(affiliated);
            });
            // The first match in the list's order is reused; the candidates are not sorted by
            // distance.
            Mob deployed = existing.isEmpty() ? null : existing.get(0);

            int unitCost = UnitNutrientCostService.cost(cleanId);
            int personalBase = Math.max(0, HiveConfig.COST_CALAMITY_BASE.get());
            // The int cast truncates the band count before multiplying. Example: distance 45, unit
            // cost 300 gives 4 * 30 = 120.
            int distancePenalty = (int) (targetDistance / 10.0D) * Math.max(1, unitCost / 10);
            // A reused unit pays only max(10, distancePenalty), so it costs at least 10. A new war
            // unit pays warCost. A new personal unit pays base + unitCost + penalty. The cost may
            // still be replaced with personalBase.
            int cost = deployed != null
                    ? Math.max(10, distancePenalty)
                    : (purpose == DeploymentPurpose.WAR
                    ? warCost(unitCost, targetDistance)
                    : personalBase + unitCost + distancePenalty);
            // The config flag is the third argument, so a direct summon needs a personal purpose,
            // an explicit player request and the config switch all at once.
            boolean directCalamity = directPlayerSummon(purpose, playerSummon,
                    HiveConfig.PLAYER_CALAMITY_SKIP_CULTIVATION.get());
            // Only when no unit can be reused and this is not a direct summon: a managed womb will
            // be created, gated by CalamityCultivationRuntime.
            if (deployed == null && !directCalamity) {
                int minimumNutrients = Math.max(0,
                        HiveConfig.CALAMITY_WOMB_MINIMUM_NUTRIENTS.get());
                boolean alreadyBusy = CalamityCultivationRuntime
                        .hasManagedWomb(level, sourceMindId);
                if (!CalamityCultivationRuntime.canStartManaged(level, sourceMindId, purpose)) {
                    // The figure shown in the shortage message is the larger of the womb minimum
                    // and the personal base.
                    int required = Math.max(minimumNutrients, personalBase);
                    // Which of the two messages is shown depends on whether the mind already has a
                    // managed womb.
                    String message = alreadyBusy
                            ? "\u00a78[\u7cfb\u7edf] \u5f53\u524d\u5fc3\u667a\u5df2\u6709\u4e00\u4e2a\u707e\u5384\u91cd\u6784\u4f53\u6b63\u5728\u57f9\u517b\u3002"
                            : "\u00a78[\u7cfb\u7edf] \u707e\u5384\u57f9\u517b\u50a8\u5907\u4e0d\u8db3\uff08\u5f00\u59cb\u57f9\u517b\u9700\u4fdd\u6709 "
                            + required + " \u517b\u5206\uff09\u3002";
                    return personalFailure(player, message);
                }
                cost = personalBase;
            }
            // Personal snapshot used by rollbackPersonalDeployment if no spawn point is found
            // after the early charge.
            int personalMindPointsBefore = purpose == DeploymentPurpose.PERSONAL
                    ? hiveData.getMindInfectionPoints(sourceMindId) : 0;
            // Only a reused unit is charged here, before a spawn position is known. That is why
            // the rollback below must undo the charge when no position is found.
            if (deployed != null && !deduct(purpose, hiveData, player, sourceMindId, cost, allowOverdraft)) {
                // The failure message includes the cost that could not be paid.
                return personalFailure(player,
                        Component.m_237110_("spore_ai.text.947d7f8c8038", cost,
                                SporeEntityCatalog.displayName(cleanId)));
            }

            Vec3 spawn;
            // A reused personal unit is repositioned around the player; a new one is placed ahead
            // of the player.
            if (purpose == DeploymentPurpose.PERSONAL) {
                double guardDistance = HiveConfig.CALAMITY_GUARD_DISTANCE.get();
                spawn = deployed != null
                        ? personalGuardPosition(level, player, deployed, guardDistance)
                        : personalSpawnPosition(level, player, entityLoc, guardDistance);
            } else {
                spawn = warSpawnPosition(level, source, preciseTarget, entityLoc, preselectedWarDeepWater);
            }
            // A null spawn comes from a failed deep-water search or a war anchor whose positions
            // fail the level check.
            if (spawn == null) {
                // Personal rollback restores the absolute snapshot taken before the charge, while war
                // refunds by adding cost back. Any change to the mind's points between the two is
                // overwritten on the personal path.
                if (deployed != null && purpose == DeploymentPurpose.PERSONAL) {
                    rollbackPersonalDeployment(hiveData, sourceMindId, personalMindPointsBefore);
                } else if (deployed != null) {
                    refundWar(hiveData, sourceMindId, cost);
                }
                return personalFailure(player,
                        Component.m_237110_("spore_ai.text.6f9df5bb01f3",
                                SporeEntityCatalog.displayName(cleanId)));
            }

            // New entities are built but not yet added to the level; direct summons add them
            // below, and the managed path passes them to insertManaged.
            boolean created = false;
            if (deployed == null) {
                ResourceLocation type = ResourceLocation.m_135820_(
                        directCalamity ? cleanId : MANAGED_WOMB_ID);
                // An unregistered type or a non-Mob entity ends in the same failure message.
                EntityType<?> creatureType = type == null ? null : BuiltInRegistries.f_256780_.m_7745_(type);
                Entity raw = creatureType == null ? null : creatureType.m_20615_(level);
                if (!(raw instanceof Mob createdMob)) {
                    return personalFailure(player, Component.m_237115_("spore_ai.text.48f4a9d5ed74"));
                }
                deployed = createdMob;
                created = true;
            }
            // A reused personal unit is moved and keeps its rotation. A created unit faces away
            // from the player (yaw + 180) or along the source's yaw. A reused war unit stays where
            // it is and only gets a new objective.
            if (purpose == DeploymentPurpose.PERSONAL && deployed != null && !created) {
                deployed.m_6021_(spawn.f_82479_, spawn.f_82480_, spawn.f_82481_);
            } else if (created) {
                deployed.m_7678_(spawn.f_82479_, spawn.f_82480_, spawn.f_82481_,
                        purpose == DeploymentPurpose.PERSONAL ? player.m_146908_() + 180.0F : source.m_146908_(), 0.0F);
            }
            // Personal units are tied to the mind and player; war units get the mind affiliation
            // plus a combat objective toward the target entity and point.
            if (purpose == DeploymentPurpose.PERSONAL) {
                MindIdentityManager.markHelperForMind(deployed, sourceMindId, player.m_20148_());
            } else {
                MindAffiliationManager.markDeployed(deployed, sourceMindId);
                WarCombatObjectiveRuntime.apply(deployed,
                        new WarCombatObjectiveRuntime.Objective(explicitTarget, preciseTarget));
            }
            // Direct summons are charged only after creation, so a failed charge just discards the
            // unbuilt entity.
            if (created && directCalamity) {
                if (!hiveData.tryDeductMindInfectionPoints(sourceMindId, cost)) {
                    deployed.m_146870_();
                    return personalFailure(player,
                            Component.m_237110_("spore_ai.text.b538f33934eb",
                                    cost, hiveData.getMindInfectionPoints(sourceMindId)));
                }
                // The finally block discards the entity and returns the points both when insertion
                // returns false and when it throws. The refund adds the cost back.
                boolean inserted = false;
                try {
                    inserted = level.m_7967_(deployed);
                } finally {
                    if (!inserted) {
                        deployed.m_146870_();
                        refundWar(hiveData, sourceMindId, cost);
                    }
                }
                if (!inserted) return Result.none();
                // Only the personal cooldown starts here, since a direct summon is always
                // PERSONAL.
                startCooldown(hiveData, sourceMindId, now);
            }
            // On the managed path nothing was deducted in this method (the early charge needs a reused
            // unit, the late one a direct summon). A failed insert therefore only discards the
            // entity, with no refund.
            if (created && !directCalamity
                    && !CalamityCultivationRuntime.insertManaged(level, sourceMindId, deployed, purpose)) {
                // The womb is discarded so it does not linger outside the level.
                deployed.m_146870_();
                return Result.none();
            }
            // Reused units start the cooldown of their own purpose. Created managed wombs get no
            // cooldown from this method.
            if (!created) {
                if (purpose == DeploymentPurpose.WAR) startWarCooldown(hiveData, sourceMindId, now);
                else startCooldown(hiveData, sourceMindId, now);
            }
            // Runs on every successful path, at the final spawn point rather than the unit's old
            // location.
            spawnCalamityEffects(level, spawn);

            if (purpose == DeploymentPurpose.PERSONAL) {
                Component calamityName = SporeEntityCatalog.displayName(cleanId);
                // A direct summon reports the name and cost through m_213846_. A womb start and a
                // reused unit each use a different italic m_5661_ message with true as the second
                // argument.
                if (created && directCalamity) {
                    player.m_213846_(Component.m_237110_(
                            "spore_ai.calamity.direct_success", calamityName, cost));
                } else if (created) {
                    player.m_5661_(Component.m_237115_("spore_ai.text.5dd18e8298a1")
                            .m_130940_(ChatFormatting.ITALIC), true);
                } else {
                    player.m_5661_(Component.m_237110_(
                                    "spore_ai.text.5851e7b00296", calamityName)
                            .m_130940_(ChatFormatting.ITALIC), true);
                }
            }
            // Reports the womb id on the managed path, so callers can tell a cultivation start
            // from a ready calamity.
            return new Result(true, deployed,
                    created && !directCalamity ? MANAGED_WOMB_ID : cleanId, cost);
        }
        /**
         * Fixes playerSummon to false, so calls through here never directly summon: they reuse a
         * unit or start a managed womb.
         */
        public static Result deploy(DeploymentPurpose purpose, ServerLevel level, ServerPlayer p, UUID mind,
                                    Entity src, LivingEntity tgt, String calamityId, Vec3 target,
                                    boolean overdraft, WarPhase phase, WarTuning tuning) {
            return deploy(purpose, level, p, mind, src, tgt, calamityId, target, overdraft,
                    phase, tuning, false);
        }

        /**
         * A non-positive cost succeeds without touching points. purpose, player and overdraft do
         * not change the result.
         */
        private static boolean deduct(DeploymentPurpose purpose, HiveWorldData hiveData, ServerPlayer player,
                                      UUID sourceMindId, int cost, boolean overdraft) {
            if (cost <= 0) {
                return true;
            }
            // personal 与 war 都不允许透支。
            return hiveData.tryDeductMindInfectionPoints(sourceMindId, cost);
        }

        private static void refundWar(HiveWorldData hiveData, UUID sourceMindId, int cost) {
            // A non-positive cost or missing data leaves the points unchanged. This is also used
            // to refund personal direct summons.
            if (hiveData == null || sourceMindId == null || cost <= 0) return;
            hiveData.setMindInfectionPoints(sourceMindId, hiveData.getMindInfectionPoints(sourceMindId) + cost);
        }

        private static void startCooldown(HiveWorldData hiveData, UUID sourceMindId, long now) {
            // Minutes to ticks at 20 per second. Example: 5 minutes gives 6000 ticks added to now.
            long cooldown = (long) HiveConfig.CALAMITY_COOLDOWN_MINUTES.get() * 60L * 20L;
            hiveData.setCalamityCooldownUntil(sourceMindId, now + cooldown);
        }

        private static void startWarCooldown(HiveWorldData hiveData, UUID sourceMindId, long now) {
            long cooldown = (long) HiveConfig.WAR_CALAMITY_COOLDOWN_MINUTES.get() * 60L * 20L;
            hiveData.setWarCalamityCooldownUntil(sourceMindId, now + cooldown);
        }

        // 把"true/yes/calamity/灾厄"等伪 ID 收敛到默认灾厄 spore:sieger。
        private static String normalizeCalamityId(String calamityId) {
            // A null id is treated as an empty string before fuzzy matching. Alias words collapse
            // to the default calamity.
            String cleanId = SporeEntityCatalog.fuzzyMatchId(
                    calamityId == null ? "" : calamityId);
            if (cleanId.equals("true") || cleanId.equals("yes")
                    || cleanId.equals("calamity") || cleanId.contains("灾厄")) {
                cleanId = "spore:sieger";
            }
            // An id with no namespace gets "spore:", so "kraken" becomes "spore:kraken". An id
            // that already has any namespace is kept as is.
            if (!cleanId.contains(":")) {
                cleanId = "spore:" + cleanId;
            }
            return cleanId;
        }

        private static boolean requiresDeepWater() {
            // Guarded against a null config entry, in which case the deep-water rule is off.
            return HiveConfig.REQUIRE_DEEP_WATER_FOR_AQUATIC_CALAMITIES != null
                    && HiveConfig.REQUIRE_DEEP_WATER_FOR_AQUATIC_CALAMITIES.get();
        }

        /**
         * Only these four ids in the "spore" namespace count as aquatic; any other namespace
         * returns false.
         */
        private static boolean isWaterCalamity(ResourceLocation entityId) {
            return entityId != null && "spore".equals(entityId.m_135827_())
                    && switch (entityId.m_135815_()) {
                case "gazenbreacher", "kraken", "grakensenker", "leviathan" -> true;
                default -> false;
            };
        }

        /**
         * An aquatic unit ignores distance and look direction and goes to the nearest deep water
         * around the player, which may be null.
         */
        private static Vec3 personalSpawnPosition(ServerLevel level, ServerPlayer player,
                                                  ResourceLocation entityId, double distance) {
            if (requiresDeepWater() && isWaterCalamity(entityId)) {
                return findNearestDeepWater(level, player.m_20182_(), DEEP_WATER_SEARCH_RADIUS);
            }
            Vec3 look = player.m_20154_();
            Vec3 horizontal = new Vec3(look.f_82479_, 0.0D, look.f_82481_);
            // Looking almost straight up or down leaves no horizontal direction, so +Z is used.
            if (horizontal.m_82556_() < 0.01D) {
                horizontal = new Vec3(0.0D, 0.0D, 1.0D);
            }
            horizontal = horizontal.m_82541_();
            double x = player.m_20185_() + horizontal.f_82479_ * distance;
            double z = player.m_20189_() + horizontal.f_82481_ * distance;
            double y;
            String path = entityId.m_135815_();
            // These two ids spawn 8 blocks above the player's height; all others use the heightmap
            // top at the target column.
            if (path.equals("hindenburg") || path.equals("verfall")) {
                y = player.m_20186_() + 8.0D;
            } else {
                y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                        (int) Math.floor(x), (int) Math.floor(z));
            }
            return new Vec3(x, y, z);
        }

        /**
         * Keeps the unit on its current bearing from the player but at guardDistance. If the unit
         * sits on the player, it is placed behind the player's view instead.
         */
        private static Vec3 personalGuardPosition(ServerLevel level, ServerPlayer player,
                                                  Mob calamity, double distance) {
            Vec3 relative = calamity.m_20182_().m_82546_(player.m_20182_());
            Vec3 horizontal = new Vec3(relative.f_82479_, 0.0D, relative.f_82481_);
            if (horizontal.m_82556_() < 0.01D) {
                Vec3 look = player.m_20154_();
                horizontal = new Vec3(-look.f_82479_, 0.0D, -look.f_82481_);
            }
            horizontal = horizontal.m_82541_();
            double x = player.m_20185_() + horizontal.f_82479_ * distance;
            double z = player.m_20189_() + horizontal.f_82481_ * distance;
            ResourceLocation entityId = BuiltInRegistries.f_256780_.m_7981_(calamity.m_6095_());
            String path = entityId == null ? "" : entityId.m_135815_();
            // Aquatic units search a smaller 64-block radius at the unit's own height, and the
            // result may be null.
            if (requiresDeepWater() && isWaterCalamity(entityId)) {
                return findNearestDeepWater(level, new Vec3(x, calamity.m_20186_(), z), 64);
            }
            // Airborne ids never drop below their current height and are at least 8 above the
            // player.
            double y = (path.equals("hindenburg") || path.equals("verfall"))
                    ? Math.max(calamity.m_20186_(), player.m_20186_() + 8.0D)
                    : level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                    (int) Math.floor(x), (int) Math.floor(z));
            return new Vec3(x, y, z);
        }

        /**
         * An aquatic unit uses the water already found in deploy. Any other unit goes 6 blocks
         * past the staging anchor toward the target, resting on the surface.
         */
        private static Vec3 warSpawnPosition(ServerLevel level, Entity source, Vec3 target,
                                             ResourceLocation entityId, Vec3 preselectedDeepWater) {
            if (requiresDeepWater() && isWaterCalamity(entityId)) return preselectedDeepWater;
            Vec3 direction = target.m_82546_(source.m_20182_());
            // If source and target coincide, the offset runs along +X.
            if (direction.m_82556_() < 1.0E-6D) {
                direction = new Vec3(1.0D, 0.0D, 0.0D);
            } else {
                direction = direction.m_82541_();
            }
            UUID mindId = MindAffiliationManager.getAffiliatedMindId(source);
            Vec3 anchor = WarCombatObjectiveRuntime.stagingAnchor(
                    level, mindId, source, target).m_82549_(direction.m_82490_(6.0D));
            BlockPos planar = BlockPos.m_274446_(anchor);
            // Both the planar anchor and the surface block must pass the level's m_46805_ check,
            // or no spawn point is returned.
            if (!level.m_46805_(planar)) {
                return null;
            }
            int surfaceY = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                    planar.m_123341_(), planar.m_123343_());
            BlockPos surfacePosition = new BlockPos(planar.m_123341_(), surfaceY + 1, planar.m_123343_());
            return level.m_46805_(surfacePosition) ? Vec3.m_82539_(surfacePosition) : null;
        }

        /**
         * Searches rings at radii 0, 4, 8 and so on up to radius, taking max(8, 2r) evenly spaced
         * samples per ring. Example: ring 12 has 24 samples, and radius 128 gives 33 rings. Each
         * sample scans downward from min(top - 3, y + 24) to max(bottom + 2, y - 32). The first
         * hit is returned, so closer rings win and, within a column, the highest match wins.
         */
        private static Vec3 findNearestDeepWater(ServerLevel level, Vec3 center, int radius) {
            BlockPos origin = BlockPos.m_274446_(center);
            for (int searchRadius = 0; searchRadius <= radius; searchRadius += 4) {
                int samples = searchRadius == 0 ? 1 : Math.max(8, searchRadius * 2);
                for (int i = 0; i < samples; i++) {
                    double angle = Math.PI * 2.0D * i / samples;
                    int x = origin.m_123341_() + (int) Math.round(Math.cos(angle) * searchRadius);
                    int z = origin.m_123343_() + (int) Math.round(Math.sin(angle) * searchRadius);
                    for (int y = Math.min(level.m_151558_() - 3, origin.m_123342_() + 24);
                         y >= Math.max(level.m_141937_() + 2, origin.m_123342_() - 32);
                         y--) {
                        BlockPos sea = new BlockPos(x, y, z);
                        if (isDeepWaterColumn(level, sea)) {
                            // The point is centred on x and z, with the y of the matched block.
                            return new Vec3(x + 0.5D, y, z + 0.5D);
                        }
                    }
                }
            }
            return null;
        }

        /**
         * Requires the block, one above, one below and two below to hold fluid in tag f_13131_:
         * four stacked positions. The block must also pass the m_46805_ check first.
         */
        private static boolean isDeepWaterColumn(ServerLevel level, BlockPos seaLevel) {
            if (!level.m_46805_(seaLevel)) {
                return false;
            }
            return level.m_6425_(seaLevel).m_205070_(FluidTags.f_13131_)
                    && level.m_6425_(seaLevel.m_7494_()).m_205070_(FluidTags.f_13131_)
                    && level.m_6425_(seaLevel.m_7495_()).m_205070_(FluidTags.f_13131_)
                    && level.m_6425_(seaLevel.m_6625_(2)).m_205070_(FluidTags.f_13131_);
        }

        private static void spawnCalamityEffects(ServerLevel level, Vec3 pos) {
            // The bolt step is skipped if the type creates nothing; the two sounds still play, in
            // the HOSTILE category at pitch 0.5.
            LightningBolt lightning = EntityType.f_20465_.m_20615_(level);
            if (lightning != null) {
                lightning.m_20219_(pos);
                lightning.m_20874_(true);
                level.m_7967_(lightning);
            }
            level.m_5594_(null, BlockPos.m_274446_(pos),
                    SoundEvents.f_11894_, SoundSource.HOSTILE, 3.0F, 0.5F);
            level.m_5594_(null, BlockPos.m_274446_(pos),
                    SoundEvents.f_12563_, SoundSource.HOSTILE, 2.0F, 0.5F);
        }

        /**
         * A null player skips the message, which lets war callers pass null and fail silently.
         */
        private static Result personalFailure(ServerPlayer player, Component message) {
            if (player != null) {
                HivemindAIController.sendSystemFailure(player, message);
            }
            return Result.none();
        }

        /**
         * Same as the Component overload, for messages built as plain strings.
         */
        private static Result personalFailure(ServerPlayer player, String message) {
            if (player != null) {
                HivemindAIController.sendSystemFailure(player, message);
            }
            return Result.none();
        }
    }
}
