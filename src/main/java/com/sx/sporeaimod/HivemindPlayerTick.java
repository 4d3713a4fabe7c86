/*
 * Runs once per server tick for each player with a mind, in the END phase, and drives that mind's
 * state through staggered blocks keyed on the level's game time. Every 20 ticks it scans all
 * loaded levels for the mind's bodies, grants advancements, syncs the HUD payload, advances the
 * cocoon and expires temporary minions and scouts. Every 10 ticks it steers owned helpers, and
 * every 200 and 1200 ticks it applies buffs and saves. Every call then samples tracking and may
 * start an AI thought. All blocks share the PlayerMind's tick stamps, which a drop in game time
 * resets.
 */
package com.sx.sporeaimod;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import com.sx.sporeaimod.network.PacketDistributor;
import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import static com.sx.sporeaimod.HivemindAIController.*;
import static com.sx.sporeaimod.HivemindDecisions.*;
import static com.sx.sporeaimod.HivemindPlayerEvents.*;
import static com.sx.sporeaimod.HivemindSpawning.*;
import static com.sx.sporeaimod.HivemindThinking.*;

/**
 * The hive mind controller's per-player tick: stats sync, helpers, scouts, tracking and ambient
 * thoughts.
 */
@Mod.EventBusSubscriber(modid = "spore_ai")
public final class HivemindPlayerTick {

    private HivemindPlayerTick() {
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Acts once per tick, only on the END phase and only for a ServerPlayer. Players without a
        // mind are skipped.
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player) || player.m_9236_().m_5776_()) {
            return;
        }
        // Every periodic block tests now modulo its period, so several can fire in one call; at
        // tick 1200, for example, the 10-, 20-, 200- and 1200-tick blocks all run, in that order.
        long now = player.m_284548_().m_46467_();
        PlayerMind mind = getMind(player);
        if (mind == null) {
            return;
        }
        // This stats block runs once every 20 ticks, so each counter below advances by one per
        // pass rather than per tick.
        if (now % 20 == 0) {
            int hivePts = HiveBrain.INSTANCE.infectionPoints(player);
            HiveWorldData worldData = HiveWorldData.get(player.m_284548_().m_7654_().m_129783_());
            int playerPts = worldData.getPlayerPoints(player.m_20148_());
            boolean isHuman = worldData.getMetaState(mind.mindId) == MetamorphosisManager.STATE_HUMAN;
            // This fallback stays unless the active mind's body is found among loaded entities: a
            // human-form body (meta state 4) when the mind is human, otherwise a proto body.
            String targetPos = isHuman ? "未找到 (可能已化为图腾)" : "未找到 (可能已战死或休眠)";
            int protoCount = 0;
            int mindGirlCount = 0;
            boolean mindGirlNear = false;

            // Walks every entity in every loaded level, so bodies of other minds are counted and
            // their locations remembered too. If the active mind has several matching bodies, the
            // last one visited sets targetPos.
            for (ServerLevel serverLevel : player.f_8924_.m_129785_()) {
                for (Entity entity : serverLevel.m_8583_()) {
                    if (entity instanceof HumanoidMindEntity mg) {
                        mindGirlCount++;
                        // ensureMindId is called before the comparison, so a body without an id
                        // gets one here and is then checked against the active mind.
                        UUID loadedMindId = MindIdentityManager.ensureMindId(mg);
                        worldData.rememberMindLocation(loadedMindId, mg);
                        boolean belongsToActiveMind = mind.mindId.equals(loadedMindId);
                        // The near flag needs the same level and a distance under 5 blocks; it
                        // feeds only the rain advancement below.
                        if (belongsToActiveMind && serverLevel == player.m_9236_() && mg.m_20270_(player) < 5.0) {
                            mindGirlNear = true;
                        }
                        if (belongsToActiveMind && isHuman) {
                            targetPos = String.format("[%s] X:%d Y:%d Z:%d",
                                    serverLevel.m_46472_().m_135782_().m_135815_(),
                                    (int) entity.m_20185_(), (int) entity.m_20186_(), (int) entity.m_20189_());
                        }
                        // In combat mode 4, a body with a favored player and no current target
                        // turns on the first other player in a box inflated by 64 blocks that
                        // passes the filter. The master gets a message only when such a target is
                        // found.
                        if (belongsToActiveMind && isHuman && mg.getCombatMode() == 4) {
                            ServerPlayer master = getFavoredPlayer(serverLevel, MindIdentityManager.ensureMindId(mg));
                            if (master != null && mg.m_5448_() == null) {
                                AABB killZone = mg.m_20191_().m_82400_(64.0);
                                List<ServerPlayer> targets = serverLevel.m_6443_(ServerPlayer.class, killZone,
                                        p -> !p.m_20148_().equals(master.m_20148_()) && p.m_6084_() && !p.m_5833_());
                                if (!targets.isEmpty()) {
                                    mg.m_6710_(targets.get(0));
                                    master.m_5661_(Component.m_237115_("spore_ai.text.9b6307fa1056").m_130940_(ChatFormatting.ITALIC), true);
                                }
                            }
                        }
                    } else if (entity instanceof Mob proto) {
                        // Protos are recognised only by their registry id string, so any mob type
                        // registered under another id is ignored here.
                        ResourceLocation id = BuiltInRegistries.f_256780_.m_7981_(proto.m_6095_());
                        if (id != null && "spore:proto".equals(id.toString())) {
                            protoCount++;
                            UUID loadedMindId = MindIdentityManager.ensureMindId(proto);
                            worldData.rememberMindLocation(loadedMindId, proto);
                            // A proto fixes the reported position only while the mind is not
                            // human; in human form only the humanoid branch above can set it.
                            if (mind.mindId.equals(loadedMindId) && !isHuman) {
                                targetPos = String.format("[%s] X:%d Y:%d Z:%d",
                                        serverLevel.m_46472_().m_135782_().m_135815_(),
                                        (int) entity.m_20185_(), (int) entity.m_20186_(), (int) entity.m_20189_());
                            }
                        }
                    }
                }
            }
            // Both thresholds count bodies of every mind across all levels, not only bodies of the
            // active mind.
            if (protoCount >= 2) grantAdvancement(player, "two_protos");
            if (mindGirlCount >= 2) grantAdvancement(player, "two_mind_girls");

            // rainTicks rises once per 20-tick pass, so 45 consecutive rainy passes with the body
            // near, about 900 ticks, grant the advancement. Any pass that fails either test resets
            // it to zero.
            if (player.m_9236_().m_46471_() && mindGirlNear) {
                mind.rainTicks++;
                if (mind.rainTicks >= 45) grantAdvancement(player, "rain_romance");
            } else {
                mind.rainTicks = 0;
            }
            // Twenty consecutive passes above Y 250 while not on the ground, about 400 ticks, are
            // needed; touching the ground once restarts the count.
            if (player.m_20186_() > 250.0 && !player.m_20096_()) {
                mind.highAirTicks++;
                if (mind.highAirTicks >= 20) grantAdvancement(player, "high_in_the_air");
            } else {
                mind.highAirTicks = 0;
            }

            boolean detailedIdentity = MindIdentityManager.shouldShowIdentityDetails(player.f_8924_);
            // The known mind count is clamped to at least 1, so the HUD never reports zero minds.
            int knownMindCount = Math.max(1, worldData.getKnownMindIds().size());
            // When identity details are hidden, the HUD shows only a generic label chosen by form
            // instead of the stored mind name.
            String hudMindName = detailedIdentity ? worldData.getMindName(mind.mindId) : (isHuman ? "心智娘" : "心智");
            PacketDistributor.sendToPlayer(player, new Sporeai.SyncStatsPayload(mind.affection.get(), hivePts, playerPts,
                    hudMindName,
                    MindIdentityManager.shortId(mind.mindId),
                    mind.mindId.toString(),
                    knownMindCount,
                    detailedIdentity,
                    isHuman,
                    targetPos));

            // tickCocoon may change the meta state, which is why the state is read again below
            // instead of reusing isHuman.
            MetamorphosisManager.tickCocoon(player.m_284548_(), worldData, mind.mindId);

            if (worldData.getMetaState(mind.mindId) == MetamorphosisManager.STATE_HUMAN) {
                AABB scanArea = player.m_20191_().m_82400_(32.0);
                // Wild spores are spore entities within 32 blocks that lack the helper tag and
                // have no affiliated mind. Each is marked as this player's helper and has its
                // target cleared.
                List<Mob> wildSpores = player.m_284548_().m_6443_(Mob.class, scanArea,
                        m -> HiveBrain.isSporeEntity(m) && !m.m_19880_().contains("spore_helper") && MindAffiliationManager.getAffiliatedMindId(m) == null);
                for (Mob spore : wildSpores) {
                    MindIdentityManager.markHelper(spore, player);
                    spore.m_6710_(null);
                    player.m_284548_().m_8767_(ParticleTypes.f_123746_, spore.m_20185_(), spore.m_20186_() + 1.0, spore.m_20189_(), 10, 0.5, 0.5, 0.5, 0.1);
                }
            }

            // An expired entry is removed even when its entity is no longer loaded. The dismissal
            // and message happen only when the entity is found as a Mob.
            mind.tempMinions.removeIf(tm -> {
                if (now >= tm.despawnTime) {
                    Entity tempEntity = player.m_284548_().m_8791_(tm.entityId);
                    if (tempEntity instanceof Mob mob) {
                        dismissHelper(player, mob, mind);
                        player.m_5661_(Component.m_237115_("spore_ai.text.8dec533790a7").m_130940_(ChatFormatting.ITALIC), true);
                    }
                    return true;
                }
                return false;
            });
            // A scout whose countdown has run out calls the assault wave onto its target if it still lives.
            mind.activeScouts.removeIf(s -> {
                // Each scout is timed against its own level's game time, not the player's. It is
                // dropped once due, and the wave fires only if the scout entity still exists and
                // passes the check.
                if (s.level.m_46467_() < s.triggerTick) return false;
                if (s.level.m_8791_(s.scoutUuid) instanceof Mob scout && scout.m_6084_()) triggerAssaultWave(s.level, s.targetPos, player);
                return true;
            });
        }
        // Runs every 10 ticks, which is why the idle count below adds 10 per pass.
        if (now % 10 == 0) {
            // Helpers are owned mobs within 128 blocks, excluding peaceful helpers and wombs
            // managed by the cultivation runtime.
            AABB helperBox = player.m_20191_().m_82400_(128.0);
            List<Mob> helpers = player.m_284548_().m_6443_(Mob.class, helperBox,
                    m -> MindIdentityManager.isOwnedHelper(m, player)
                        && !m.m_19880_().contains("spore_peaceful_helper")
                        && !CalamityCultivationRuntime.isManagedWomb(m));
            LivingEntity pTarget = player.m_21214_();
            LivingEntity pAttacker = player.m_21188_();
            LivingEntity enemy = null;

            // The player's own last target is preferred over its last attacker; either must pass
            // the liveness check and be within 64 blocks.
            if (pTarget != null && pTarget.m_6084_() && pTarget.m_20270_(player) < 64.0) {
                enemy = pTarget;
            } else if (pAttacker != null && pAttacker.m_6084_() && pAttacker.m_20270_(player) < 64.0) {
                enemy = pAttacker;
            }
            // Helpers are never sent at players, humanoid bodies or spore entities, so such an
            // enemy is dropped and helpers keep their own targets.
            if (enemy instanceof ServerPlayer || enemy instanceof HumanoidMindEntity || HiveBrain.isSporeEntity(enemy)) {
                enemy = null;
            }

            int followDist = HiveConfig.HELPER_FOLLOW_DISTANCE.get();
            int calamityGuardDist = HiveConfig.CALAMITY_GUARD_DISTANCE.get();

            // Seconds are converted to ticks, with a default of 1200 ticks when the config entry
            // is absent. A value of 0 or less turns idle dismissal off.
            final int maxIdleTicks = HiveConfig.HELPER_IDLE_DESPAWN_SECONDS != null
                    ? HiveConfig.HELPER_IDLE_DESPAWN_SECONDS.get() * 20 : 1200;

            for (Mob helper : helpers) {
                // When this check against the player holds, the helper drops its target and its
                // idle count restarts, and no movement is applied this pass.
                if (helper.m_20363_(player)) {
                    helper.m_6710_(null);
                    mind.helperIdleTicks.put(helper.m_20148_(), 0);
                    continue;
                }

                if (enemy != null) helper.m_6710_(enemy);
                // A helper with a live target no more than 64 blocks away counts as busy, so its
                // idle count restarts and it is not pulled back to the player.
                if (helper.m_5448_() != null && helper.m_5448_().m_6084_() && !(helper.m_5448_().m_20270_(helper) > 64.0)) {
                    mind.helperIdleTicks.put(helper.m_20148_(), 0);
                    continue;
                }

                if (maxIdleTicks > 0) {
                    // Idle time grows by 10 per pass. With the 1200-tick default, a helper idle
                    // for 120 consecutive passes, about one minute, is dismissed; a 30-second
                    // setting gives 600 ticks, or 60 passes.
                    int idleTime = mind.helperIdleTicks.getOrDefault(helper.m_20148_(), 0) + 10;
                    if (idleTime >= maxIdleTicks) {
                        dismissHelper(player, helper, mind);
                        player.m_5661_(Component.m_237115_("spore_ai.text.598819fbbee8").m_130940_(ChatFormatting.ITALIC), true);
                        continue;
                    } else {
                        mind.helperIdleTicks.put(helper.m_20148_(), idleTime);
                    }
                }

                double dist = helper.m_20270_(player);
                if (isCalamityMob(helper)) {
                    // Water calamities look for deep water within 96 blocks of the player, or of
                    // the helper when the player's check fails. With no water found, the helper
                    // stops and drops its target.
                    if (requiresDeepWater() && isWaterCalamity(helper)) {
                        Vec3 waterPos = findNearestDeepWater(player.m_284548_(),
                                player.m_20069_() ? player.m_20182_() : helper.m_20182_(), 96);
                        if (waterPos == null) {
                            helper.m_21573_().m_26573_();
                            helper.m_6710_(null);
                            continue;
                        }
                        double waterDistance = helper.m_20182_().m_82554_(waterPos);
                        // At 96 or more blocks from the water the helper is teleported there;
                        // between 5 and 96 it paths there; within 5 it stops.
                        if (waterDistance >= 96.0) {
                            helper.m_6021_(waterPos.f_82479_, waterPos.f_82480_, waterPos.f_82481_);
                            helper.m_6710_(null);
                        } else if (waterDistance > 5.0) {
                            helper.m_21573_().m_26519_(waterPos.f_82479_, waterPos.f_82480_, waterPos.f_82481_, 1.0);
                        } else {
                            helper.m_21573_().m_26573_();
                        }
                        continue;
                    }
                    // Stand-off distance is the larger of the configured guard distance and 1.5
                    // times the width plus 8. With a guard distance of 12 and a width of 4, the
                    // second value is 14, so stand-off is 14.
                    double standOff = Math.max(calamityGuardDist, helper.m_20205_() * 1.5 + 8.0);
                    Vec3 guardPos = getCalamityGuardPosition(player.m_284548_(), player, helper, standOff);
                    double horizontalDistance = horizontalDistance(helper.m_20182_(), player.m_20182_());
                    // Only a horizontal gap over stand-off plus 5, or 19 blocks in that example,
                    // moves the helper. It teleports with particles when its full distance is 96
                    // or more, and paths otherwise.
                    if (horizontalDistance > standOff + 5.0) {
                        if (dist >= 96.0) {
                            helper.m_6021_(guardPos.f_82479_, guardPos.f_82480_, guardPos.f_82481_);
                            helper.m_6710_(null);
                            player.m_284548_().m_8767_(ParticleTypes.f_123760_, guardPos.f_82479_, guardPos.f_82480_ + 1.0, guardPos.f_82481_, 20, 0.5, 0.5, 0.5, 0);
                        } else {
                            helper.m_21573_().m_26519_(guardPos.f_82479_, guardPos.f_82480_, guardPos.f_82481_, 1.0);
                        }
                    } else {
                        helper.m_21573_().m_26573_();
                    }
                    continue;
                }

                // Ordinary helpers do nothing inside the follow distance. Between the follow
                // distance and 48 blocks they path to the player at speed 1.3.
                if (dist > followDist && dist < 48.0) {
                    helper.m_21573_().m_5624_(player, 1.3);
                } else if (dist >= 48.0) {
                    ResourceLocation id = BuiltInRegistries.f_256780_.m_7981_(helper.m_6095_());
                    // Helpers whose registry id gets danger rank 5 land 10 blocks from the player
                    // instead of 3 when teleported.
                    boolean isCalamity = id != null && estimateSporeDanger(id.toString()) == 5;
                    Vec3 safePos = getSafeSpawnPosNear(player.m_284548_(), player, isCalamity ? 10.0 : 3.0);
                    helper.m_6021_(safePos.f_82479_, safePos.f_82480_, safePos.f_82481_);
                    helper.m_6710_(null);
                    player.m_284548_().m_8767_(ParticleTypes.f_123760_, safePos.f_82479_, safePos.f_82480_ + 1.0, safePos.f_82481_, 20, 0.5, 0.5, 0.5, 0);
                }
            }
        }

        // Once every 1200 ticks the player gains 10 infection points and the mind is saved.
        if (now % 1200 == 0) {
            HiveBrain.INSTANCE.addInfectionPoints(player, 10);
            saveMindToData(player, mind);
        }
        // When game time falls below the last observed value, stamps from the old timeline would
        // lie in the future. Then now minus stamp is negative and every cooldown check blocks
        // until time catches up, so each stamp is reset to the far-past sentinel and pending state
        // is cleared.
        if (now < mind.lastObservedGameTime) {
            mind.lastApiTick = -1000000L;
            mind.lastAmbientThought = -1000000L;
            mind.lastTrackingSample = -1000000L;
            mind.lastHuntTick = -1000000L;
            mind.lastRescueTick = -1000000L;
            mind.nextThinkTick = 0L;
            mind.tempMinions.clear();
            mind.helperIdleTicks.clear();
            mind.pendingEnchantId = "";
            mind.pendingAction = null;
            mind.lastSummonUnit = "";
            mind.lastSummonTick = -1000000L;
            mind.activeScouts.clear();
            mind.enchanterActiveUntil = 0;
        }
        mind.lastObservedGameTime = now;
        // This block runs every 200 ticks and reads world data afresh from the server's level.
        if (now % 200 == 0) {
            HiveWorldData worldData = HiveWorldData.get(player.m_284548_().m_7654_().m_129783_());

            checkHaremAdvancement(player, worldData);

            int metaState = worldData.getMetaState(mind.mindId);
            if (metaState == MetamorphosisManager.STATE_NONE || metaState == MetamorphosisManager.STATE_HUMAN) {
                double affection = mind.affection.get();
                int threshold = HiveConfig.YANDERE_AFFECTION_THRESHOLD.get();
                boolean isHibernating = now < worldData.getHibernationUntil(mind.mindId);
                if (!isHibernating && !worldData.isMindGirlDormant(mind.mindId)) {
                    boolean isMultiplayer = HiveConfig.ENABLE_MULTIPLAYER.get();
                    ServerPlayer favoredPlayer = getFavoredPlayer(player);
                    // With multiplayer off every player counts as favored; with it on, only the
                    // player returned by getFavoredPlayer gets buffs.
                    boolean isFavored = !isMultiplayer || (favoredPlayer != null && favoredPlayer.m_20148_().equals(player.m_20148_()));

                    if (isFavored) {
                        // Between 100 and the threshold, each pass has a 30% chance of an ordinary
                        // buff. At or above the threshold, every pass applies the strong buff and
                        // grants the advancement. A threshold of 100 or less leaves the first band
                        // empty.
                        if (affection >= 100.0 && affection < threshold) {
                            if (ThreadLocalRandom.current().nextDouble() < 0.3) applyRandomBuff(player, false);
                        } else if (affection >= threshold) {
                            applyRandomBuff(player, true);
                            grantAdvancement(player, "yandere_awaken");
                        }
                    }
                }
            }

            if (HiveConfig.AUTO_CREATE_PROTO.get()) {
                try {
                    // Failures from ensureProto are swallowed so the rest of the tick still runs.
                    HiveBrain.INSTANCE.ensureProto(player.f_8924_);
                } catch (Exception ignored) {
                }
            }
        }
        mind.tracking.updateAffection(mind.affection);
        if (HiveConfig.ENABLE_PLAYER_TRACKING.get()) {
            // Reset hunt tick on first observation
            if (mind.lastHuntTick == -1000000L) {
                mind.lastHuntTick = now;
            }

            // Periodic hunting reminder
            long huntCycle = HiveConfig.HUNTING_CYCLE_SECONDS.get() * 20L;
            if ((now - mind.lastHuntTick) >= huntCycle) {
                mind.lastHuntTick = now;
                // Trigger event to hint mind to spawn spore helpers
                addPendingEvent(player, new HiveEvent(HiveEvent.Type.OTHER, now,
                        "【周期雷达追踪】你通过地下菌丝网络感知到了玩家的动向。如果想持续施压，请消耗养分派遣孢子体去空降追踪！",
                        5, false));
            }
        }

        // The sample interval is clamped to at least 1 second, or 20 ticks. The stamp advances
        // before sampling, so a failed sample still waits a full interval.
        if (HiveConfig.ENABLE_PLAYER_TRACKING.get() && now - mind.lastTrackingSample >= Math.max(1, HiveConfig.TRACKING_SAMPLE_SECONDS.get()) * 20L) {
            mind.lastTrackingSample = now;
            try {
                HiveBrain.BrainState brain = HiveBrain.INSTANCE.state(player);
                // Movement is sampled relative to the proto's recorded position from the brain
                // state.
                mind.tracking.sample(player, now, new Vec3(brain.protoX, brain.protoY, brain.protoZ));
            } catch (Exception ignored) {
            }
            if (mind.tracking.getMovementState() == PlayerTrackingState.MovementState.RUNNING && HiveConfig.ENABLE_AFFECTION.get()) {
                mind.affection.onRunningSample();
                syncAffection(player, mind);
            }
            if (mind.tracking.isIgnoringHive(now) && HiveConfig.ENABLE_AFFECTION.get()) {
                mind.affection.onIgnoringHive();
                syncAffection(player, mind);
            }
            mind.tracking.updateAffection(mind.affection);
        }
        // Ambient thinking is skipped while a request is in flight or a retry delay is pending.
        if (!HiveConfig.ENABLE_AI.get() || mind.aiRequestInFlight) {
            return;
        }
        if (now < mind.aiRetryNotBeforeTick) {
            return;
        }
        // Pending events take priority and bypass the affection and chance gates; they wait only
        // for API_COOLDOWN since the last call.
        if (!mind.pendingEvents.isEmpty()) {
            if (now - mind.lastApiTick < API_COOLDOWN) {
                return;
            }
            mind.lastApiTick = now;
            think(player, mind);
            return;
        }
        boolean activeChat = HiveConfig.ENABLE_ACTIVE_CHAT.get();
        if (!HiveConfig.THINKING_ENABLED.get() && !activeChat) {
            return;
        }
        double affection = mind.affection.get();
        // Without active chat, ambient thoughts need affection of at least 82.
        if (!activeChat && affection < 82.0) {
            return;
        }
        long cooldown;
        double chance;
        if (activeChat) {
            cooldown = 20L * 60L * 3L;
            chance = 1.0;
        } else {
            // Higher affection shortens the wait and raises the chance. Affection 92 gives 1800
            // ticks and 13%; 96 gives 1200 ticks and 20%.
            cooldown = affection >= 95.0 ? 20L * 60L : (affection >= 90.0 ? 20L * 90L : 20L * 120L);
            chance = affection >= 95.0 ? 0.20 : (affection >= 90.0 ? 0.13 : 0.07);
        }
        // The configured think interval sets a floor, so a tier's cooldown can only grow here,
        // never shrink.
        cooldown = Math.max(cooldown, Math.max(1, HiveConfig.THINK_INTERVAL_SECONDS.get()) * 20L);
        if (!canUseOrdinaryChat(player, mind.mindId)) {
            return;
        }
        if (now - mind.lastAmbientThought < cooldown) {
            return;
        }
        // A failed roll still stamps the ambient time, so the next attempt waits another full
        // cooldown.
        if (ThreadLocalRandom.current().nextDouble() > chance) {
            mind.lastAmbientThought = now;
            return;
        }
        mind.lastAmbientThought = now;
        // The ambient stamp is set before the API cooldown check, so a call blocked by
        // API_COOLDOWN also uses up the ambient cooldown.
        if (now - mind.lastApiTick < API_COOLDOWN) {
            return;
        }
        mind.lastApiTick = now;
        think(player, mind, AIConversationOrigin.PROACTIVE_AMBIENT);
    }
}
