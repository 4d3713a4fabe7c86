/*
 * Answers a player's attack on a humanoid mind or a spore:proto mob. onHiveMindAttacked drops
 * ineligible players, humanoid responses disabled by config, hibernating or dormant minds and
 * bonded players, applies a per-mind, per-player cooldown kept in LAST_TRIGGER, then either
 * deploys paid guard units around the player or hands off to ProtoHostilePursuitService. Guard
 * costs come from UnitNutrientCostService and are taken from the mind's infection points in
 * HiveWorldData.
 */
package com.sx.sporeaimod;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 玩家攻击心智体或原型体时做出反击：心智体派出护卫单位，原型体发起追猎。
 * 同一玩家与同一心智之间有冷却。
 */
@Mod.EventBusSubscriber(modid = "spore_ai")
public final class SporeProvocationProtection {

    /**
     * Game time of the last response, keyed by the mind id and the player UUID joined with a
     * colon; held in static memory only.
     */
    private static final Map<String, Long> LAST_TRIGGER = new HashMap<>();
    /**
     * Forty game ticks, two seconds at the standard 20 ticks per second.
     */
    private static final long COOLDOWN_TICKS = 40L;

    private SporeProvocationProtection() {}

    /** 在侵扰者前后生成护卫单位：成本从心智感染点数扣除，生成失败则退还。 */
    private static void deployMindGirlProvocationGuards(ServerPlayer player, UUID mindId) {
        ServerLevel level = player.m_284548_();
        HiveWorldData hive = HiveWorldData.get(level.m_7654_().m_129783_());
        // At most two guards; candidates are tried in order, so an unresolved or non-Mob type lets
        // the next candidate take its place.
        int guardCount = 2;
        String[] units = {"spore:vanguard", "spore:knight", "spore:scamper"};
        int spawned = 0;
        for (String raw : units) {
            if (spawned >= guardCount) {
                break;
            }
            int cost = UnitNutrientCostService.cost(raw);
            ResourceLocation id = ResourceLocation.m_135820_(raw);
            if (id == null) {
                continue;
            }
            EntityType<?> type = BuiltInRegistries.f_256780_.m_6612_(id).orElse(null);
            if (type == null) {
                continue;
            }
            Entity entity = type.m_20615_(level);
            if (!(entity instanceof Mob mob)) {
                continue;
            }
            // The first guard stands 4 blocks in front of the player (along his yaw), the second
            // half a turn opposite, behind him. Yaw 90 faces -x, so the first lands at x-4 and the
            // second at x+4.
            double angle = (spawned == 0 ? 0.0 : Math.PI) + player.m_146908_() * Math.PI / 180.0;
            // At yaw 0 the angle is 0, so the first guard lands 4 blocks toward +z and the second
            // 4 blocks toward -z.
            double x = player.m_20185_() - Math.sin(angle) * 4.0;
            double z = player.m_20189_() + Math.cos(angle) * 4.0;
            int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, (int) Math.floor(x), (int) Math.floor(z));
            // Y is the heightmap top of that column, raised by Math.max to one above the level's
            // lower bound if it falls below it.
            mob.m_7678_(x, Math.max(level.m_141937_() + 1, y), z, player.m_146908_() + 180.0F, 0.0F);
            // Points are deducted before the mob joins the level; if the mind cannot pay, the mob
            // is dropped and the loop ends, so no later candidate is tried.
            if (!hive.tryDeductMindInfectionPoints(mindId, cost)) {
                mob.m_146870_();
                break;
            }
            MindAffiliationManager.markDeployed(mob, mindId);
            mob.m_20049_("spore_provocation_guard");
            mob.m_6710_(player);
            // When the level rejects the mob, the cost is refunded by writing back the current
            // points plus the cost.
            if (!level.m_7967_(mob)) {
                hive.setMindInfectionPoints(mindId, hive.getMindInfectionPoints(mindId) + cost);
                mob.m_146870_();
            } else {
                spawned++;
            }
        }
        // Feedback is sent only when at least one guard entered the level.
        if (spawned > 0) {
            String name = MindIdentityManager.getContextualDisplayName(player.f_8924_, mindId, true);
            player.m_5661_(Component.m_237110_("spore_ai.text.f78bf3c5a662",
                    name).m_130944_(ChatFormatting.DARK_RED, ChatFormatting.BOLD), true);
        }
    }

    @SubscribeEvent
    public static void onHiveMindAttacked(LivingHurtEvent event) {
        Entity victim = event.getEntity();
        Entity attacker = event.getSource().m_7639_();
        if (!(attacker instanceof ServerPlayer player) || !isMindTarget(victim)) {
            return;
        }
        if (!player.m_6084_() || player.m_7500_() || player.m_5833_()) {
            return;
        }
        // A missing config value does not block the response; only an explicit false disables it
        // for humanoid minds.
        if (victim instanceof HumanoidMindEntity && HiveConfig.MIND_GIRL_HOSTILE_BELOW_THRESHOLD != null
                && !HiveConfig.MIND_GIRL_HOSTILE_BELOW_THRESHOLD.get()) {
            return;
        }
        UUID mindId = MindIdentityManager.ensureMindId(victim);
        HiveWorldData worldData = HiveWorldData.get(player.m_284548_().m_7654_().m_129783_());
        if (player.m_284548_().m_46467_() < worldData.getHibernationUntil(mindId)) {
            return;
        }
        if (worldData.isMindGirlDormant(mindId)) {
            return;
        }
        // The bond exemption covers humanoid minds only; attacks on a proto still request pursuit.
        if (victim instanceof HumanoidMindEntity
                && HivemindAIController.hasProtectiveBond(player, mindId)) {
            return;
        }
        long now = player.m_284548_().m_46467_();
        String cooldownKey = mindId + ":" + player.m_20148_();
        long last = LAST_TRIGGER.getOrDefault(cooldownKey, Long.MIN_VALUE);
        // MIN_VALUE marks a pair never seen and needs its own test, because now minus MIN_VALUE
        // overflows to a negative number below the cooldown. With last at 100, now 139 is ignored
        // and now 140 triggers.
        if (last != Long.MIN_VALUE && now - last < COOLDOWN_TICKS) {
            return;
        }
        // The time is stored before dispatch, so the cooldown starts even when no guard spawns.
        LAST_TRIGGER.put(cooldownKey, now);
        if (victim instanceof HumanoidMindEntity) {
            deployMindGirlProvocationGuards(player, mindId);
            return;
        }
        ProtoHostilePursuitService.requestProvocation(player, mindId);
    }

    private static boolean isMindTarget(Entity victim) {
        if (victim instanceof HumanoidMindEntity) {
            return true;
        }
        if (victim instanceof Mob mob) {
            // A proto is recognised by its registry id string, not by its class.
            ResourceLocation id = BuiltInRegistries.f_256780_.m_7981_(mob.m_6095_());
            return id != null
                    && "spore:proto".equals(id.toString());
        }
        return false;
    }
}
