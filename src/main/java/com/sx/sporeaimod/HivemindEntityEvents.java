/*
 * Server-side Forge event handlers that connect players, mind entities and their spore helpers.
 * Right-clicks on mobs are routed in order: scanner inspection, binding to a mind, and then
 * branches chosen by entity tag (dismissing a helper, item or blood sacrifice to a sacrificer,
 * applying a pending enchantment through an enchanter). Target-change events stop peaceful helpers
 * and allied spores from targeting, and stop owned helpers from targeting their player once
 * affection reaches the yandere threshold. The damage handler protects cocoons, minds and peaceful
 * helpers, rallies helpers when an affectionate player is hit, and turns a player's hit on a mind
 * into affection changes, a queued HiveEvent and an immediate think. The shared state is each
 * player's PlayerMind from getMind and the HiveWorldData of the server's m_129783_ level, which
 * holds points, mind names and hibernation times.
 */
package com.sx.sporeaimod;

import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundContainerSetSlotPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingChangeTargetEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import static com.sx.sporeaimod.HivemindAIController.*;
import static com.sx.sporeaimod.HivemindPlayerEvents.*;
import static com.sx.sporeaimod.HivemindSpawning.*;
import static com.sx.sporeaimod.HivemindThinking.*;

/**
 * The hive mind controller's entity events: right-clicks on entities, targeting, and the damage
 * a mind, its body or its helpers take.
 */
@Mod.EventBusSubscriber(modid = "spore_ai")
public final class HivemindEntityEvents {

    /**
     * Only static event handlers live here, so the constructor is private and never called.
     */
    private HivemindEntityEvents() {
    }


    // 交互拦截
    @SubscribeEvent
    public static void onEntityInteract(PlayerInteractEvent.EntityInteract event) {
        // Everything below is skipped when the level's m_5776_ check is true, so the work that
        // follows happens at most once per interaction.
        if (event.getLevel().m_5776_()) return;
        // Interactions from a hand other than MAIN_HAND never reach the logic below; they are only
        // used to refuse peaceful helpers with FAIL, so those helpers get no off-hand interaction
        // either.
        if (event.getHand() != InteractionHand.MAIN_HAND) {
            if (event.getTarget() instanceof Mob m && m.m_19880_().contains("spore_peaceful_helper")) {
                event.setCanceled(true);
                event.setCancellationResult(InteractionResult.FAIL);
            }
            return;
        }
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (!(event.getTarget() instanceof Mob targetMob)) return;

        // A scanner used on a spore entity only sends the inspection text and stops. A scanner
        // used on any other mob falls through to the binding and tag branches.
        if (isSporeScanner(player.m_21205_())) {
            if (HiveBrain.isSporeEntity(targetMob)) {
                player.m_5661_(MindAffiliationInspection.describe(player.f_8924_, player, targetMob), false);
                return;
            }
        }

        // Clicking a mind entity binds the player to it. If bind fails the whole handler stops,
        // including the helper branches below. On success, the newly selected mind's tracking
        // origin is set from the clicked mob's m_20182_ position and its stats are synced, and
        // then the tag checks below still run for that same mob.
        if (MindIdentityManager.isMindEntity(targetMob)) {
            UUID mindId = MindIdentityManager.ensureMindId(targetMob);
            if (!MindIdentityManager.bind(player, mindId)) return;
            PlayerMind selectedMind = getMind(player);
            if (selectedMind == null) return;

            selectedMind.tracking.initializeOrigin(targetMob.m_20182_());
            syncMindStats(player, mindId);

            if (MindIdentityManager.shouldShowIdentityDetails(player.f_8924_)) {
                // World data always comes from the server's m_129783_ level, so a mind's name is
                // the same whichever level the player is in.
                HiveWorldData data = HiveWorldData.get(player.m_284548_().m_7654_().m_129783_());
                String name = data.getMindName(mindId);
                player.m_5661_(
                        Component.m_237110_("spore_ai.text.c7b7fe638c79", name,
                                MindIdentityManager.shortId(mindId)).m_130940_(ChatFormatting.ITALIC), true);
            }
        }

        // Dismissal needs all four conditions: the spore_helper tag, no spore_peaceful_helper tag,
        // a true m_6144_ check and an empty main hand. The event is canceled with SUCCESS before
        // ownership is checked, so a non-owner gets only the refusal message.
        if (targetMob.m_19880_().contains("spore_helper") && !targetMob.m_19880_().contains("spore_peaceful_helper") && player.m_6144_() && player.m_21205_().m_41619_()) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.SUCCESS);
            if (!MindIdentityManager.isOwnedHelper(targetMob, player)) {
                player.m_5661_(Component.m_237115_("spore_ai.text.78fdc20c1287"), true);
                return;
            }
            PlayerMind mind = getMind(player);
            // A missing mind ends the handler silently; the interaction stays canceled.
            if (mind == null) return;
            dismissHelper(player, targetMob, mind);
            player.m_5661_(Component.m_237115_("spore_ai.system.recall.single").m_130940_(ChatFormatting.ITALIC), true);
        }
        else if (targetMob.m_19880_().contains("spore_sacrificer")) {
            // Canceled with CONSUME before the ownership check, so clicking someone else's
            // sacrificer also does nothing beyond the refusal message.
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.CONSUME);
            if (!MindIdentityManager.isOwnedHelper(targetMob, player)) {
                player.m_5661_(Component.m_237115_("spore_ai.text.848d2e46d582"), true);
                return;
            }
            ItemStack heldItem = player.m_21205_();
            HiveWorldData data = HiveWorldData.get(player.m_284548_().m_7654_().m_129783_());
            PlayerMind mind = getMind(player);
            if (mind == null) return;

            // Holding one of these three items hands a single item to the metamorphosis logic
            // together with the current affection, and gives no points. With an empty hand and a
            // true m_6144_ check, the metamorphosis trigger is tried first; when it returns false,
            // the blood sacrifice below runs instead.
            if (!heldItem.m_41619_()) {
                if (heldItem.m_150930_(Items.f_42747_) || heldItem.m_150930_(Items.f_42686_) || heldItem.m_150930_(Items.f_42104_)) {
                    MetamorphosisManager.onItemSacrificed(player, heldItem, data, mind.affection.get());
                    heldItem.m_41774_(1);
                    return; // 交给变身逻辑处理，不走普通献祭
                }
            } else if (player.m_6144_()) {
                if (MetamorphosisManager.tryTriggerWithEmptyHand(player, data, mind.affection.get())) {
                    return;
                }
            }

            if (heldItem.m_41619_()) {
                // 血祭：空手时汲取玩家生命
                float health = player.m_21223_();
                // At 1 health or less nothing is drained, so a blood sacrifice can never leave the
                // player below 1.
                if (health <= 1.0f) {
                    player.m_5661_(Component.m_237115_("spore_ai.text.654d71a53d38").m_130940_(ChatFormatting.ITALIC), true);
                    return;
                }

                boolean isShift = player.m_6144_();
                // Sneaking drains down to exactly 1 health, for example 20 gives 19 drained and 1
                // left. A normal click drains half, for example 20 gives 10 drained and 10 left.
                float drained = isShift ? (health - 1.0f) : (health / 2.0f);
                
                // Halving leaves less than 1 only when health is under 2. For example, health 1.5
                // would drain 0.75 and leave 0.75; the clamp turns that into 0.5 drained, leaving
                // 1.0.
                if (!isShift && (health - drained) < 1.0f) {
                    drained = health - 1.0f; // 保底留下 1 点血，防止误杀
                }

                // 💀 视觉：玩家失去鲜血与灵魂
                player.m_21219_();
                // The 0.1 hurt call comes before the health write, so the value written afterwards
                // (health minus drained) is the one that remains, and the extra 0.1 does not lower
                // it further.
                player.m_6469_(player.m_284548_().m_269111_().m_269425_(), 0.1f);
                player.m_21153_(health - drained); 
                
                // 💀 生命汲取的声效与粒子，潜行时加倍
                int particleMult = isShift ? 2 : 1;
                player.m_284548_().m_5594_(null, player.m_20183_(), SoundEvents.f_12323_, SoundSource.PLAYERS, 1.0F, 0.8F);
                player.m_284548_().m_5594_(null, targetMob.m_20183_(), SoundEvents.f_11970_, SoundSource.HOSTILE, 1.5F, 0.5F);
                player.m_284548_().m_5594_(null, targetMob.m_20183_(), SoundEvents.f_12388_, SoundSource.HOSTILE, 1.5F, 0.5F);
                
                if (isShift) {
                    player.m_284548_().m_5594_(null, targetMob.m_20183_(), SoundEvents.f_215750_, SoundSource.HOSTILE, 0.8F, 1.2F);
                } else {
                    player.m_284548_().m_5594_(null, targetMob.m_20183_(), SoundEvents.f_215762_, SoundSource.HOSTILE, 1.5F, 0.8F);
                }

                // Particle counts are 30, 80 and 20, multiplied by particleMult, which gives 60,
                // 160 and 40 when sneaking.
                player.m_284548_().m_8767_(ParticleTypes.f_123798_, player.m_20185_(), player.m_20186_() + 1.0, player.m_20189_(), 30 * particleMult, 0.3, 0.3, 0.3, 0.1);
                player.m_284548_().m_8767_(ParticleTypes.f_123784_, targetMob.m_20185_(), targetMob.m_20188_(), targetMob.m_20189_(), 80 * particleMult, 0.3, 0.3, 0.3, 0.05);
                player.m_284548_().m_8767_(ParticleTypes.f_123746_, player.m_20185_(), player.m_20186_() + 1.0, player.m_20189_(), 20 * particleMult, 0.4, 0.5, 0.4, 0.05);

                // 💥 献祭后的临时效果，潜行时更强更久
                player.m_7292_(new MobEffectInstance(MobEffects.f_19613_, isShift ? 400 : 200, isShift ? 1 : 0, false, false, true));
                // Durations are in ticks. Sneaking uses 400, 200 and 160 ticks and a higher
                // amplifier on the first effect, against 200, 100 and 100, and adds a fourth
                // 60-tick effect.
                player.m_7292_(new MobEffectInstance(MobEffects.f_19597_, isShift ? 200 : 100, 1, false, false, true));
                player.m_7292_(new MobEffectInstance(MobEffects.f_19604_, isShift ? 160 : 100, 1, false, false, true));
                if (isShift) {
                    player.m_7292_(new MobEffectInstance(MobEffects.f_19610_, 60, 0, false, false, true));
                }

                // The cast truncates toward zero. For example, 10 health drained gives 400 points,
                // 19 gives 760 and 9.3 gives 372.
                int value = (int) (drained * 40.0f); // 每点生命值 40 积分
                // 积分记入当前玩家
                data.addPlayerPoints(player.m_20148_(), value);
                grantAdvancement(player, "sacrifice");

                long now = player.m_284548_().m_46467_();
                long mindHibernationUntil = data.getHibernationUntil(mind.mindId);
                // Hibernation counts as active only while the world time is strictly before the
                // stored end tick.
                boolean isHibernating = now < mindHibernationUntil;

                if (isHibernating) {
                    // Each point removes 20 ticks of hibernation, multiplied as a long. For
                    // example, 400 points take 8000 ticks off. If the end tick then reaches now or
                    // earlier, the mind has just woken and the wake sound plays.
                    long reduction = value * 20L;
                    mindHibernationUntil -= reduction;
                    data.setHibernationUntil(mind.mindId, mindHibernationUntil);

                    if (now >= mindHibernationUntil) {
                        if (isShift) {
                            player.m_5661_(Component.m_237115_("spore_ai.text.71a1936dcc5b").m_130940_(ChatFormatting.ITALIC), true);
                        } else {
                            player.m_5661_(Component.m_237115_("spore_ai.text.69ea8d5d2082").m_130940_(ChatFormatting.ITALIC), true);
                        }
                        player.m_284548_().m_5594_(null, player.m_20183_(), SoundEvents.f_12275_, SoundSource.PLAYERS, 1.0F, 0.8F);
                    } else {
                        if (isShift) {
                            player.m_5661_(Component.m_237115_("spore_ai.text.6fb316d4c87a").m_130940_(ChatFormatting.ITALIC), true);
                        } else {
                            player.m_5661_(Component.m_237115_("spore_ai.text.3319397ab90b").m_130940_(ChatFormatting.ITALIC), true);
                        }
                    }
                } else {
                    if (isShift) {
                        player.m_5661_(Component.m_237115_("spore_ai.text.a4ab9ed75f66").m_130940_(ChatFormatting.ITALIC), true);
                    } else {
                        player.m_5661_(Component.m_237115_("spore_ai.text.e3de9aa66ccf").m_130940_(ChatFormatting.ITALIC), true);
                    }
                }
                // Returning here keeps the empty-hand path from falling into the item sacrifice
                // below.
                return; // 拦截本次献祭
            }

            // Sneaking sacrifices the whole stack, otherwise one item. For example, 64 items worth
            // 5 each give 320 points. A held item worth 0 is still consumed and yields 0 points.
            int count = player.m_6144_() ? heldItem.m_41613_() : 1;
            int value = getSacrificeValue(heldItem) * count;

            heldItem.m_41774_(count);
            // After the stack shrinks, the player's inventory menu is told to push its changes.
            player.f_36095_.m_38946_();

            // 献祭积分记入当前玩家
            data.addPlayerPoints(player.m_20148_(), value);
            grantAdvancement(player, "sacrifice");
            player.m_284548_().m_5594_(null, targetMob.m_20183_(), SoundEvents.f_11912_, SoundSource.HOSTILE, 1.0F, 1.0F);
            // Particle count grows with the number of items: 64 items give 1920 particles.
            player.m_284548_().m_8767_(ParticleTypes.f_123784_, targetMob.m_20185_(), targetMob.m_20188_(), targetMob.m_20189_(), 30 * count, 0.3, 0.3, 0.3, 0.05);

            long now = player.m_284548_().m_46467_();
            long mindHibernationUntil = data.getHibernationUntil(mind.mindId);

            // Uses the same 20-ticks-per-point reduction as the blood sacrifice. Outside
            // hibernation, the reply only depends on whether value reached 100.
            if (now < mindHibernationUntil) {
                long reduction = value * 20L;
                mindHibernationUntil -= reduction;
                data.setHibernationUntil(mind.mindId, mindHibernationUntil);

                if (now >= mindHibernationUntil) {
                    player.m_5661_(Component.m_237115_("spore_ai.text.05f5822c3e0d").m_130940_(ChatFormatting.ITALIC), true);
                    player.m_284548_().m_5594_(null, player.m_20183_(), SoundEvents.f_12275_, SoundSource.PLAYERS, 1.0F, 0.8F);
                } else {
                    player.m_5661_(Component.m_237115_("spore_ai.text.fd85ced7bfad").m_130940_(ChatFormatting.ITALIC), true);
                }
            } else {
                if (value >= 100) {
                    player.m_5661_(Component.m_237115_("spore_ai.text.bc9dbb240b82").m_130940_(ChatFormatting.ITALIC), true);
                } else {
                    player.m_5661_(Component.m_237115_("spore_ai.text.3ae381988e56").m_130940_(ChatFormatting.ITALIC), true);
                }
            }
        }
        else if (targetMob.m_19880_().contains("spore_enchanter")) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.CONSUME);
            PlayerMind mind = getMind(player);
            if (mind == null) return;
            // 没有待施加的附魔时拒绝
            if (mind.pendingEnchantId.isBlank()) {
                // Both refusals return before the pending enchantment is cleared, so it stays
                // queued and its cost is neither spent nor refunded.
                player.m_284548_().m_5594_(null, targetMob.m_20183_(), SoundEvents.f_12507_, SoundSource.HOSTILE, 1.0F, 1.0F);
                player.m_5661_(Component.m_237115_("spore_ai.text.e53b64ac2451").m_130940_(ChatFormatting.ITALIC), true);
                return;
            }
            ItemStack heldItem = player.m_21205_();
            if (heldItem.m_41619_()) {
                player.m_284548_().m_5594_(null, targetMob.m_20183_(), SoundEvents.f_12507_, SoundSource.HOSTILE, 1.0F, 1.0F);
                player.m_5661_(Component.m_237115_("spore_ai.text.8b608decb11b").m_130940_(ChatFormatting.ITALIC), true);
                return;
            }
            // Normalizes the stored id. For example, " Sharpness " becomes "minecraft:sharpness",
            // while an id that already has a namespace keeps it.
            String cleanId = mind.pendingEnchantId.trim().toLowerCase(Locale.ROOT);
            if (!cleanId.contains(":")) cleanId = "minecraft:" + cleanId;

            // These flags record the outcome. On failure, the message is chosen in the order
            // invalidId, invalidItem, isConflict.
            boolean success = false;
            boolean invalidId = false;
            boolean isConflict = false;
            boolean invalidItem = false;
            try {
                // A malformed id can throw from the ResourceLocation constructor; the catch below
                // treats that, and any other exception in this block, as an invalid id.
                Optional<Enchantment> optEnchant = BuiltInRegistries.f_256876_.m_6612_(new ResourceLocation(cleanId));
                if (optEnchant.isPresent()) {
                    Enchantment enchantment = optEnchant.get();
                    if (enchantment.m_6081_(heldItem)) { // 检测该附魔是否对手持物品有效
                        boolean compatible = true;
                        // The new enchantment must be compatible with every enchantment already on
                        // the item; the first m_44695_ refusal marks a conflict and stops the
                        // scan.
                        for (Enchantment existing : EnchantmentHelper.m_44831_(heldItem).keySet()) {
                            if (!enchantment.m_44695_(existing)) {
                                compatible = false;
                                break;
                            }
                        }
                        if (compatible) {
                            // 与已有附魔兼容时，按上限截断等级后附魔
                            int maxAllowed = enchantment.m_6586_();
                            // The level is clamped at both ends. For example, a pending level of 7
                            // with a maximum of 5 becomes 5, and a pending level of 0 or below
                            // becomes 1.
                            int lvl = Math.max(1, Math.min(mind.pendingEnchantLevel, maxAllowed));
                            heldItem.m_41663_(enchantment, lvl);
                            success = true;
                        } else {
                            isConflict = true;
                        }
                    } else {
                        invalidItem = true;
                    }
                } else {
                    invalidId = true;
                }
            } catch (Exception e) {
                invalidId = true;
            }

            if (success) {
                // 附魔成功表现
                player.m_284548_().m_5594_(null, player.m_20183_(), SoundEvents.f_11887_, SoundSource.PLAYERS, 1.0F, 1.0F);
                player.m_284548_().m_5594_(null, targetMob.m_20183_(), SoundEvents.f_11862_, SoundSource.HOSTILE, 1.0F, 1.2F);
                
                // 从附魔者眼部到玩家眼部画一道粒子线
                Vec3 start = targetMob.m_146892_();
                Vec3 end = player.m_146892_();
                // t runs from 0 to 1 in steps of 0.1, ends included, which gives 11 points with 3
                // particles each, 33 in all.
                for (int i = 0; i <= 10; i++) {
                    double t = i / 10.0;
                    double px = start.f_82479_ + (end.f_82479_ - start.f_82479_) * t;
                    double py = start.f_82480_ + (end.f_82480_ - start.f_82480_) * t;
                    double pz = start.f_82481_ + (end.f_82481_ - start.f_82481_) * t;
                    player.m_284548_().m_8767_(ParticleTypes.f_123809_, px, py, pz, 3, 0.1, 0.1, 0.1, 0.05);
                }

                // 强制向客户端同步背包槽位，让附魔立即显示
                player.m_21008_(InteractionHand.MAIN_HAND, heldItem);
                // One set-slot packet is sent for each menu slot backed by the player's inventory.
                // Each packet uses the menu's container id and its current m_182425_ value, with i
                // as the menu slot index.
                for (int i = 0; i < player.f_36095_.f_38839_.size(); i++) {
                    Slot slot = player.f_36095_.f_38839_.get(i);
                    if (slot.f_40218_ == player.m_150109_()) {
                        player.f_8906_.m_9829_(new ClientboundContainerSetSlotPacket(
                            player.f_36095_.f_38840_,
                            player.f_36095_.m_182425_(),
                            i,
                            slot.m_7993_()
                        ));
                    }
                }

                // On success the pending enchantment is cleared and its cost is kept, not
                // refunded.
                mind.pendingEnchantId = "";
                mind.pendingEnchantLevel = 0;
                mind.pendingEnchantCost = 0;
                // 附魔者登记为临时随从，1200 刻后到期
                mind.tempMinions.removeIf(m -> m.entityId.equals(targetMob.m_20148_()));
                // Any earlier entry for this enchanter is removed first, so it is listed only
                // once. Its expiry and enchanterActiveUntil are both set to 1200 ticks from now,
                // and its idle counter restarts at 0.
                mind.tempMinions.add(new TempMinion(targetMob.m_20148_(), player.m_284548_().m_46467_() + 1200L));
                mind.helperIdleTicks.put(targetMob.m_20148_(), 0);
                mind.enchanterActiveUntil = player.m_284548_().m_46467_() + 1200L;
                player.m_5661_(Component.m_237115_("spore_ai.text.6fb11eeadb56").m_130940_(ChatFormatting.ITALIC), true);
            } else {
                // 失败：退积分
                player.m_284548_().m_5594_(null, targetMob.m_20183_(), SoundEvents.f_12507_, SoundSource.HOSTILE, 1.0F, 1.0F);
                // Every failure refunds the full pendingEnchantCost to the player and clears the
                // pending enchantment, so the player must request it again.
                HiveWorldData data = HiveWorldData.get(player.m_284548_().m_7654_().m_129783_());
                // 积分退还给当前玩家
                data.addPlayerPoints(player.m_20148_(), mind.pendingEnchantCost);
                mind.pendingEnchantId = "";
                mind.pendingEnchantLevel = 0;
                mind.pendingEnchantCost = 0;

                if (invalidId) {
                    player.m_5661_(Component.m_237110_("spore_ai.text.e4df84ef685d", cleanId).m_130940_(ChatFormatting.ITALIC), true);
                } else if (invalidItem) {
                    player.m_5661_(Component.m_237115_("spore_ai.text.7e041c60d28b").m_130940_(ChatFormatting.ITALIC), true);
                } else if (isConflict) {
                    player.m_5661_(Component.m_237115_("spore_ai.text.b4d5dbf0a75d").m_130940_(ChatFormatting.ITALIC), true);
                }
            }
        }
    }

    // 锁定释放逻辑
    @SubscribeEvent
    public static void onLivingChangeTarget(LivingChangeTargetEvent event) {
        // A mob tagged spore_peaceful_helper has every target change canceled, whatever the new
        // target is.
        if (event.getEntity() instanceof Mob mob && mob.m_19880_().contains("spore_peaceful_helper")) {
            event.setCanceled(true);
            return;
        }
        // When the new target is a humanoid mind, only spore mobs are checked: they may target it
        // only if canNativeRivalTarget allows. Other entities are left alone, and the return keeps
        // this case away from the player branch.
        if (event.getNewTarget() instanceof HumanoidMindEntity girl) {
            if (HiveBrain.isSporeEntity(event.getEntity())) {
                if (event.getEntity() instanceof Mob attacker && !MindConflictManager.canNativeRivalTarget(attacker, girl)) {
                    event.setCanceled(true);
                }
            }
            return;
        }

        // Only spore entities that are owned helpers of the targeted player are affected, and only
        // once affection reaches the threshold; other spore mobs may still target the player.
        if (event.getNewTarget() instanceof ServerPlayer player) {
            if (!HiveBrain.isSporeEntity(event.getEntity())) return;

            PlayerMind mind = getMind(player);
            if (mind == null) return;

            if (event.getEntity() instanceof Mob mob) {
                if (MindIdentityManager.isOwnedHelper(mob, player)) {
                    // 好感度达到阈值时，己方手下不再锁定玩家
                    if (mind.affection.get() >= HiveConfig.YANDERE_AFFECTION_THRESHOLD.get()) {
                        event.setCanceled(true); // 放过玩家
                    }
                }
            }
        }
    }

    /**
     * Grants the advancement on every call. It then collects the player's owned helpers within a
     * box grown by 32 blocks around the player, and sets the attacker as the target of each one
     * that passes m_6084_ and is not already targeting it.
     */
    private static void forceSporesToDefend(ServerPlayer player, LivingEntity attacker) {
        grantAdvancement(player, "protected_by_her");
        ServerLevel level = player.m_284548_();
        AABB area = player.m_20191_().m_82400_(32.0D);
        List<Mob> nearbySpores = level.m_6443_(Mob.class, area, mob -> MindIdentityManager.isOwnedHelper(mob, player));
        for (Mob spore : nearbySpores) {
            if (!spore.m_6084_() || spore.m_5448_() == attacker) continue;
            spore.m_6710_(attacker);
        }
    }

    /**
     * The checks run in a fixed order, and any of them can cancel the damage or return early:
     * cocoon protection, mind-versus-spore conflict, peaceful helpers, damage to the player, and
     * finally hits on a mind. The first two branches and the last one use the resolved attacker;
     * the rest use the source's m_7639_ entity.
     */
    @SubscribeEvent
    public static void onLivingIncomingDamage(LivingHurtEvent event) {
        Entity target = event.getEntity();
        if (target == null) {
            return;
        }

        // Checked first, so a protected cocoon is never seen by the branches below.
        if (MetamorphosisManager.protectCocoonFromPlayer(target, event.getSource().m_7639_())) {
            event.setCanceled(true);
            return;
        }

        Entity damageAttacker = MindCombatSourceResolver.resolve(event.getSource());

        // A spore hitting a humanoid mind is canceled unless the level is a ServerLevel, both mind
        // ids are non-null and different, and the two minds are in conflict. For example, a mind's
        // own spores, or spores with no affiliation (null id), can never hurt it.
        if (target instanceof HumanoidMindEntity mindGirl && HiveBrain.isSporeEntity(damageAttacker)) {
            UUID attackerMindId = MindAffiliationManager.getAffiliatedMindId(damageAttacker);
            UUID targetMindId = MindIdentityManager.ensureMindId(mindGirl);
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

        // A peaceful helper never takes damage through this event. A hit from a player also
        // dismisses the helper, as long as that player has a mind, and sends a message chosen by
        // the first matching tag: courier, buffer, sacrificer, enchanter, or a generic one.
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
            // A hit from a mind tagged spore_ai_harem_strike returns from the whole handler,
            // skipping the helper rules and the mind-hit handling below.
            if (attacker instanceof HumanoidMindEntity
                    && attacker.m_19880_().contains("spore_ai_harem_strike")) {
                return;
            }
            PlayerMind mind = getMind(player);
            if (mind == null) {
                return;
            }
            // Once affection reaches the threshold, hits from the player's own helpers are
            // canceled. Any other living attacker then triggers a priority-10 event, rallies
            // nearby helpers and schedules an immediate think, but the damage itself still goes
            // through. With affection below the threshold, neither rule applies.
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

        // From here on, only mind entities are handled, so hits on players and ordinary mobs end
        // here.
        if (!MindIdentityManager.isMindEntity(target)) {
            return;
        }

        if (damageAttacker instanceof ServerPlayer player) {
            grantAdvancement(player, "first_encounter");
            UUID attackedMindId = MindIdentityManager.ensureMindId(target);
            // The mind is looked up by the id of the entity that was hit, not by the player's
            // current selection, so hitting an unbound mind still updates that mind's state.
            PlayerMind mind = getMind(player, attackedMindId);
            long now = player.m_284548_().m_46467_();
            double damage = event.getAmount();

            if (HiveConfig.ENABLE_AFFECTION.get()) {
                mind.affection.onProtoAttacked();
                syncAffection(player, mind);
            }

            // The tracking update runs even when affection is disabled, using whatever affection
            // value is already stored.
            mind.tracking.updateAffection(mind.affection);
            mind.protoUnderAttack = true;
            // Stays marked as under attack for 160 ticks
            mind.protoAttackUntil = now + 160L;
            // At 6.0 damage or more the hit counts as heavy and gets priority 10, for example 6.0
            // gives PROTO_HEAVILY_DAMAGED. Anything less, for example 5.9, gives PROTO_DAMAGED
            // with priority 9. The same threshold picks the dialogue facts.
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
