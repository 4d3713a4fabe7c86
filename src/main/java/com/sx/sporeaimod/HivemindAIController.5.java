package com.sx.sporeaimod;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "spore_ai")
public final class HivemindAIController {

    @SubscribeEvent
    public static void onLivingIncomingDamage(LivingHurtEvent event) {
        Entity target = event.getEntity();
        if (target == null) {
            return;
        }

        // Cocoon protection runs first, so a hit it cancels never reaches the mind or helper
        // handling below.
        if (MetamorphosisManager.protectCocoonFromPlayer(target, event.getSource().m_7639_())) {
            event.setCanceled(true);
            return;
        }

        Entity damageAttacker = MindCombatSourceResolver.resolve(event.getSource());

        if (target instanceof HumanoidMindEntity mindGirl && HiveBrain.isSporeEntity(damageAttacker)) {
            UUID attackerMindId = MindAffiliationManager.getAffiliatedMindId(damageAttacker);
            UUID targetMindId = MindIdentityManager.ensureMindId(mindGirl);
            // A spore attacker may hurt a mind entity only when both mind ids are non-null,
            // differ, and are in conflict on a server level; otherwise the hit is cancelled,
            // including same-mind and unaffiliated attacks.
            boolean hostileConflict = target.m_9236_() instanceof ServerLevel level
                    && attackerMindId != null
                    && targetMindId != null
                    && !attackerMindId.equals(targetMindId)
                    && MindConflictManager.isInConflict(level, attackerMindId, targetMindId);
            if (!hostileConflict) {
                event.setCanceled(true);
                return;
            }
        }

        // Tagged helpers never take damage. A server player's hit dismisses the helper and shows
        // one action-bar line chosen by the first tag that matches: courier, buffer, sacrificer,
        // then enchanter.
        if (target instanceof Mob mob && mob.m_19880_().contains("spore_peaceful_helper")) {
            if (event.getSource().m_7639_() instanceof ServerPlayer player) {
                event.setCanceled(true);
                PlayerMind mind = getMind(player);
                if (mind == null) {
                    return;
                }
                dismissHelper(player, mob, mind);
                if (mob.m_19880_().contains("spore_courier")) {
                    player.m_5661_(Component.m_237115_("spore_ai.text.fae01de90fe7").m_130940_(ChatFormatting.ITALIC), true);
                } else if (mob.m_19880_().contains("spore_buffer")) {
                    player.m_5661_(Component.m_237115_("spore_ai.text.bd73bcdb05a9").m_130940_(ChatFormatting.ITALIC), true);
                } else if (mob.m_19880_().contains("spore_sacrificer")) {
                    player.m_5661_(Component.m_237115_("spore_ai.text.b841c4b5d97d").m_130940_(ChatFormatting.ITALIC), true);
                } else if (mob.m_19880_().contains("spore_enchanter")) {
                    player.m_5661_(
                            Component.m_237115_("spore_ai.text.9505edd4cc0d").m_130940_(ChatFormatting.ITALIC),
                            true
                    );
                } else {
                    player.m_5661_(Component.m_237115_("spore_ai.text.4ea1d5d7f9eb").m_130940_(ChatFormatting.ITALIC), true);
                }
                return;
            }
            event.setCanceled(true);
            return;
        }

        if (target instanceof ServerPlayer player) {
            Entity attacker = event.getSource().m_7639_();
            // Harem-strike hits end all handling here, so they are not cancelled and never trigger
            // spore defence or mind updates.
            if (attacker instanceof HumanoidMindEntity
                    && attacker.m_19880_().contains("spore_ai_harem_strike")) {
                return;
            }
            PlayerMind mind = getMind(player);
            if (mind == null) {
                return;
            }
            // At or above the yandere threshold, the player's own helpers cannot hurt them, and
            // any other living attacker raises a priority-10 event and sends spores after it.
            // Below the threshold neither happens.
            if (attacker instanceof Mob attackerMob
                    && MindIdentityManager.isOwnedHelper(attackerMob, player)) {
                if (mind.affection.get() >= HiveConfig.YANDERE_AFFECTION_THRESHOLD.get()) {
                    event.setCanceled(true);
                    return;
                }
            } else if (attacker instanceof LivingEntity hostileAttacker
                    && mind.affection.get() >= HiveConfig.YANDERE_AFFECTION_THRESHOLD.get()) {
                long now = player.m_284548_().m_46467_();
                addPendingEvent(player, new HiveEvent(
                        HiveEvent.Type.OTHER, now,
                        "【护主紧急事件】玩家遭到外部敌对生物攻击！你极度愤怒，呼唤周围的子体撕碎袭击者。",
                        10, true
                ));
                forceSporesToDefend(player, hostileAttacker);
                scheduleImmediate(player, mind);
            }
        }

        if (!MindIdentityManager.isMindEntity(target)) {
            return;
        }

        // Uses the resolved attacker rather than the source's m_7639_ entity, so hits routed
        // through MindCombatSourceResolver still count.
        if (damageAttacker instanceof ServerPlayer player) {
            grantAdvancement(player, "first_encounter");
            UUID attackedMindId = MindIdentityManager.ensureMindId(target);
            PlayerMind mind = getMind(player, attackedMindId);
            long now = player.m_284548_().m_46467_();
            double damage = event.getAmount();

            if (HiveConfig.ENABLE_AFFECTION.get()) {
                mind.affection.onProtoAttacked();
                syncAffection(player, mind);
            }

            // Tracking is refreshed even when affection is disabled.
            mind.tracking.updateAffection(mind.affection);
            mind.protoUnderAttack = true;
            // Stays marked as under attack for 160 ticks
            mind.protoAttackUntil = now + 160L;
            // Damage of 6.0 or more counts as heavy: 6.0 gives PROTO_HEAVILY_DAMAGED at priority
            // 10, and 5.9 gives PROTO_DAMAGED at 9.
            addPendingEvent(player, mind, new HiveEvent(
                    damage >= 6.0
                            ? HiveEvent.Type.PROTO_HEAVILY_DAMAGED
                            : HiveEvent.Type.PROTO_DAMAGED,
                    now,
                    MindDialogueIdentityFacts.playerHit(
                            player.m_7755_().getString(),
                            target instanceof HumanoidMindEntity,
                            damage >= 6.0
                    ),
                    damage >= 6.0 ? 10 : 9,
                    true
            ));
            scheduleImmediate(player, mind);
            return;
        }

    }

}
