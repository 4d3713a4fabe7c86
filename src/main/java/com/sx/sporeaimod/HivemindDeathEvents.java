/*
 * Handles each living-entity death on the Forge event bus and chooses an outcome from what died
 * and who caused it. A mind's humanoid body never dies normally: the death is canceled, the mind
 * is marked dormant, and its favored player gets a totem that carries the mind id. A player's
 * death can be canceled by a permadeath totem rescue or by an affection-gated lethal rescue that
 * costs points and either revives in place or teleports, followed by hibernation. Other deaths
 * award points, advance tracked tumor and proto lifecycles, and update the killing player's mind.
 * Most branches return early, so the order of the checks decides which bookkeeping a death gets.
 */
package com.sx.sporeaimod;

import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import com.sx.sporeaimod.network.PacketDistributor;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import static com.sx.sporeaimod.HivemindAIController.*;
import static com.sx.sporeaimod.HivemindDecisions.*;
import static com.sx.sporeaimod.HivemindPlayerEvents.*;
import static com.sx.sporeaimod.HivemindSpawning.*;

/**
 * The hive mind controller's reaction to deaths: of a mind's body, of a player, and the kills
 * that earn points, affection and advancements.
 */
@Mod.EventBusSubscriber(modid = "spore_ai")
public final class HivemindDeathEvents {

    /**
     * Only static event handlers live here, so no instance is ever created.
     */
    private HivemindDeathEvents() {
    }

    @SubscribeEvent
    public static void onLivingDeath(LivingDeathEvent event) {
        LivingEntity entity = event.getEntity();
        Entity attacker = event.getSource().m_7639_();

        // The cancel comes before the ServerLevel check, so the body's death is canceled on either
        // side, and the handler returns either way.
        if (entity instanceof HumanoidMindEntity mindGirl) {
            event.setCanceled(true);
            if (mindGirl.m_9236_() instanceof ServerLevel level) {
                // World data is always read through the server's m_129783_ level, so every
                // dimension shares one store.
                HiveWorldData data = HiveWorldData.get(level.m_7654_().m_129783_());
                UUID mindId = MindIdentityManager.ensureMindId(mindGirl);
                // The dormant flag is set before the master lookup, so the mind goes dormant even
                // if no favored player is online.
                data.setMindGirlDormant(mindId, true);
                ServerPlayer master = getFavoredPlayer(level, mindId);

                if (master != null) {
                    ItemStack totem = new ItemStack(Sporeai.HIVE_TOTEM.get());
                    // The totem's tag holds the dormant flag and the mind id as a string;
                    // isDormantTotem and getDormantTotemMindId read these back when the player
                    // dies later.
                    CompoundTag tag = new CompoundTag();
                    tag.m_128379_("mind_girl_dormant", true);
                    tag.m_128359_("mind_id", mindId.toString());
                    totem.m_41751_(tag);
                    totem.m_41714_(Component.m_237115_("spore_ai.text.0972b49dc06e").m_130940_(ChatFormatting.ITALIC));

                    // If the inventory call returns false, the totem goes through m_36176_
                    // instead, so it is not lost when the inventory is full.
                    if (!master.m_150109_().m_36054_(totem)) master.m_36176_(totem, false);

                    master.m_5661_(Component.m_237115_("spore_ai.text.c4a61a6705b4").m_130940_(ChatFormatting.ITALIC), true);

                    level.m_8767_(ParticleTypes.f_123784_, mindGirl.m_20185_(), mindGirl.m_20186_() + 1.0, mindGirl.m_20189_(), 200, 1.0D, 1.0D, 1.0D, 0.1D);
                    level.m_5594_(null, mindGirl.m_20183_(), SoundEvents.f_12556_, SoundSource.HOSTILE, 1.0F, 1.0F);

                    PlayerMind masterMind = getMind(master, mindId);
                    // The event is marked urgent at intensity 20 and is followed by
                    // scheduleImmediate, so the master's mind responds at once instead of waiting
                    // for its regular turn.
                    addPendingEvent(master, masterMind, new HiveEvent(HiveEvent.Type.OTHER, level.m_46467_(),
                            "\u3010\u4e25\u91cd\u8b66\u544a\u3011\u4f60\u7684\u5fc3\u667a\u5a18\u6218\u6b7b\u4e86\uff01\u5979\u7684\u7269\u7406\u8eaf\u4f53\u5d29\u6e83\uff0c\u5316\u4e3a\u4e86\u4f11\u7720\u6838\u5fc3\uff08\u56fe\u817e\uff09\u4fdd\u5b58\u5728\u4f60\u7684\u80cc\u5305\u4e2d\u3002\u4f60\u9700\u8981\u6536\u96c65000\u70b9\u517b\u5206\uff0c\u6f5c\u884c\u53f3\u952e\u56fe\u817e\u6765\u91cd\u5851\u5979\uff01\u5982\u679c\u4f60\u5728\u6b64\u671f\u95f4\u6b7b\u4ea1\uff0c\u5979\u5c06\u7c89\u788e\u6838\u5fc3\u66ff\u4f60\u6321\u4e0b\u81f4\u6b7b\u4f24\u5bb3\uff0c\u4f46\u5979\u4f1a\u5f7b\u5e95\u6d88\u5931\uff08\u6c38\u4e45\u6b7b\u4ea1\uff09\uff01",
                            20, true));
                    scheduleImmediate(master, masterMind);
                }

                mindGirl.m_146870_();
            }
            return;
        }

        // 监听玩家死亡
        if (entity instanceof ServerPlayer player) {
            // A player with no mind skips every branch below, including the kill bookkeeping.
            PlayerMind mind = getMind(player);
            if (mind == null) return;
            HiveWorldData data = HiveWorldData.get((player.m_284548_()).m_7654_().m_129783_());

            // 玩家死亡日志记录与孢子击杀成就
            if (attacker != null && HiveBrain.isSporeEntity(attacker) || event.getSource().m_19385_().contains("spore")) {
                grantAdvancement(player, "first_death_by_spore");
                addPendingEvent(player, new HiveEvent(
                        HiveEvent.Type.PLAYER_DIED, player.m_284548_().m_46467_(),
                        "\u3010\u771f\u5b9e\u6218\u6597\u4e8b\u5b9e\u3011\u73a9\u5bb6\u6b7b\u4e86\uff0c\u6b7b\u56e0\u662f\u4f60\u7684\u771f\u83cc\u5b50\u4f53\u6216\u611f\u67d3\u3002", 10, true
                ));
            }

            // ==========================================
            // 【核心逻辑：不死图腾永久死亡与强制拉回协议】
            // ==========================================
            ItemStack dormantTotem = ItemStack.f_41583_;
            // Only when the config allows it, the inventory is scanned slot by slot and the first
            // dormant totem found is used; later totems stay untouched.
            if (HiveConfig.ENABLE_TOTEM_PERMADEATH_RESCUE.get()) {
                for (int i = 0; i < player.m_150109_().m_6643_(); i++) {
                    ItemStack stack = player.m_150109_().m_8020_(i);
                    if (isDormantTotem(stack)) {
                        dormantTotem = stack;
                        break;
                    }
                }
            }

            if (!dormantTotem.m_41619_()) {
                UUID destroyedMindId = getDormantTotemMindId(dormantTotem);
                // A totem whose tag lacks a readable mind id falls back to the dying player's
                // current mind, so some mind is always archived.
                if (destroyedMindId == null) destroyedMindId = mind.mindId;

                // 代价：消耗并粉碎不死图腾
                dormantTotem.m_41774_(1);
                // Canceling the death is what keeps the player alive; the calls that follow only
                // restore the player and add effects.
                event.setCanceled(true);

                // 复活与 Buff 赋予
                player.m_21153_(player.m_21233_());
                player.m_21219_();
                player.m_7292_(new MobEffectInstance(MobEffects.f_19605_, 900, 2, false, false, true));
                player.m_7292_(new MobEffectInstance(MobEffects.f_19617_, 200, 2, false, false, true));
                player.m_7292_(new MobEffectInstance(MobEffects.f_19607_, 800, 0, false, false, true));

                // 视听特效
                ServerLevel level = player.m_284548_();
                level.m_5594_(null, player.m_20183_(), SoundEvents.f_12513_, SoundSource.PLAYERS, 1.0F, 1.0F);
                level.m_5594_(null, player.m_20183_(), SoundEvents.f_12556_, SoundSource.PLAYERS, 0.5F, 0.5F);
                level.m_5594_(null, player.m_20183_(), SoundEvents.f_11983_, SoundSource.PLAYERS, 2.0F, 0.5F);
                level.m_8767_(ParticleTypes.f_123812_, player.m_20185_(), player.m_20186_() + 1.0, player.m_20189_(), 5, 1.0D, 1.0D, 1.0D, 0.1D);
                level.m_8767_(ParticleTypes.f_123746_, player.m_20185_(), player.m_20186_() + 1.0, player.m_20189_(), 200, 0.5, 0.5, 0.5, 0.1D);

                PacketDistributor.sendToPlayer(player, new Sporeai.TriggerAnimPayload());

                // UI 警告表现：墓志铭/临死遗言
                player.f_8906_.m_9829_(new ClientboundSetTitlesAnimationPacket(10, 100, 20));
                player.f_8906_.m_9829_(new ClientboundSetSubtitleTextPacket( Component.m_237115_("spore_ai.system.core.farewell").m_130944_(ChatFormatting.DARK_RED, ChatFormatting.ITALIC)));
                player.f_8906_.m_9829_(new ClientboundSetTitleTextPacket( Component.m_237115_("spore_ai.system.core.final_guard").m_130944_(ChatFormatting.DARK_RED, ChatFormatting.BOLD)));

                player.m_5661_(Component.m_237115_("spore_ai.system.core.last_rescue").m_130940_(ChatFormatting.BOLD), false);
                player.m_5661_(Component.m_237115_("spore_ai.system.core.destroyed").m_130940_(ChatFormatting.ITALIC), false);

                // 成就：死而复生
                grantAdvancement(player, "wait_another_life");

                // 彻底销毁该 MindId
                MindWorldRebirthManager.archivePermanentlyDeadMind(level, destroyedMindId, player.m_20183_());

                // 成就：永久终焉达成
                grantAdvancement(player, "permadeath");

                // The totem rescue comes before the dormant check, so a player carrying a dormant
                // totem is saved here even though their mind is dormant.
                return; // 提前返回，拦截下面的普通虫母互救逻辑
            }

            // ==========================================
            // 【死亡拦截判定】
            // ==========================================
            if (data.isMindGirlDormant(mind.mindId)) {
                // 休眠期内直接放行死亡事件，不触发普通虫母救援
                return;
            }

            // ==========================================
            // 【致命救援】
            // ==========================================
            boolean isMpMap = HiveConfig.ENABLE_MULTIPLAYER.get();
            ServerPlayer favoredPlayer = getFavoredPlayer(player);
            // In single-player mode every player with a mind counts as favored. In multiplayer
            // mode only the player whose UUID matches the favored player does, and a null favored
            // player counts as a mismatch.
            boolean isFavored = !isMpMap || (favoredPlayer != null && favoredPlayer.m_20148_().equals(player.m_20148_()));

            // A player below the affection threshold, or not favored, falls through the whole
            // player block. A player killed by another player then reaches the kill bookkeeping at
            // the end as an ordinary "minecraft:player" kill.
            if (mind.affection.get() >= HiveConfig.LETHAL_RESCUE_AFFECTION_THRESHOLD.get() && isFavored) {
                long gameTime = player.m_284548_().m_46467_();
                // Converts minutes to ticks at 20 per second; for example 5 minutes gives 5 × 60 ×
                // 20 = 6000 ticks. The cast truncates any fraction left after multiplying.
                long cooldown = (long) (HiveConfig.LETHAL_RESCUE_COOLDOWN_MINUTES.get() * 60 * 20);

                // A negative lastRescueTick means no rescue has happened yet. Otherwise more than
                // the cooldown must have passed: with a 6000-tick cooldown and a last rescue at
                // tick 10000, tick 16000 is refused and tick 16001 is allowed.
                if (mind.lastRescueTick < 0 || gameTime - mind.lastRescueTick > cooldown) {
                    int cost = HiveConfig.COST_LETHAL_RESCUE.get();

                    // 养分不足时无法救援
                    if (!tryDeductPoints(player, cost, true)) {
                        addPendingEvent(player, new HiveEvent(
                                HiveEvent.Type.OTHER, gameTime,
                                "\u3010\u7edd\u671b\u4e8b\u4ef6\u3011\uff1a\u4f60\u7684\u5bbf\u4e3b\u53d7\u4e86\u81f4\u547d\u4f24\u6fd2\u4e34\u6b7b\u4ea1\uff01\u4f60\u53d1\u75af\u822c\u5730\u60f3\u8981\u542f\u52a8\u7a7a\u95f4\u6298\u8dc3/\u83cc\u4e1d\u91cd\u5851\u53bb\u6551\u4ed6\uff0c\u4f46\u4f60\u7684\u751f\u547d\u529b\uff08\u517b\u5206\uff09\u5df2\u7ecf\u88ab\u900f\u652f\u5230\u4e86\u7edd\u5bf9\u6781\u9650\uff0c\u8fde\u4e00\u6ef4\u529b\u91cf\u90fd\u6324\u4e0d\u51fa\u6765\u4e86\uff01\u4f60\u53ea\u80fd\u773c\u7741\u7741\u770b\u7740\u4ed6\u6b7b\u53bb\u3002\u8bf7\u5728\u5bf9\u8bdd\u4e2d\u8868\u73b0\u51fa\u6781\u5ea6\u7684\u5d29\u6e83\u3001\u65e0\u529b\u611f\u548c\u81ea\u8d23\uff01",
                                20, true));
                        scheduleImmediate(player, mind);
                        return;
                    }

                    // The rescue tick and the hasRescued flag are recorded before the mode split,
                    // so both modes share one cooldown.
                    mind.lastRescueTick = gameTime;
                    data = HiveWorldData.get((player.m_284548_()).m_7654_().m_129783_());
                    data.setHasRescued(mind.mindId, true);

                    event.setCanceled(true);
                    ChatFormatting[] colors = {ChatFormatting.DARK_RED, ChatFormatting.RED, ChatFormatting.DARK_PURPLE, ChatFormatting.DARK_GREEN};
                    // One color is drawn per rescue and styles both the title and the subtitle in
                    // whichever mode runs.
                    ChatFormatting color = colors[ThreadLocalRandom.current().nextInt(colors.length)];

                    // 模式分歧
                    if (HiveConfig.LETHAL_RESCUE_MODE.get() == HiveConfig.RescueMode.TOTEM) {
                        // TOTEM mode revives the player where they fell: nothing changes position,
                        // and the effects last from 60 to 900 ticks.
                        player.m_21153_(1.0F);
                        player.m_21219_();
                        player.m_7292_(new MobEffectInstance(MobEffects.f_19605_, 900, 1, false, false, true));
                        player.m_7292_(new MobEffectInstance(MobEffects.f_19617_, 100, 1, false, false, true));
                        player.m_7292_(new MobEffectInstance(MobEffects.f_19607_, 800, 0, false, false, true));
                        player.m_7292_(new MobEffectInstance(MobEffects.f_216964_, 60, 0, false, false, false));
                        player.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 60, 3, false, false, false));

                        player.m_284548_().m_5594_(null, player.m_20183_(), SoundEvents.f_12513_, SoundSource.PLAYERS, 1.0F, 1.0F);
                        player.m_284548_().m_5594_(null, player.m_20183_(), SoundEvents.f_215762_, SoundSource.PLAYERS, 2.0F, 0.5F);
                        player.m_284548_().m_5594_(null, player.m_20183_(), SoundEvents.f_215750_, SoundSource.PLAYERS, 0.8F, 0.8F);
                        player.m_284548_().m_5594_(null, player.m_20183_(), SoundEvents.f_12388_, SoundSource.PLAYERS, 2.0F, 0.5F);
                        player.m_284548_().m_8767_(ParticleTypes.f_123784_, player.m_20185_(), player.m_20186_() + 1.0, player.m_20189_(), 200, 1.0D, 1.0D, 1.0D, 0.1D);

                        player.m_284548_().m_8767_(ParticleTypes.f_123746_, player.m_20185_(), player.m_20186_() + 1.0, player.m_20189_(), 50, 0.5D, 0.5D, 0.5D, 0.1D);
                        player.m_284548_().m_8767_(ParticleTypes.f_123798_, player.m_20185_(), player.m_20186_() + 1.0, player.m_20189_(), 40, 0.5D, 0.5D, 0.5D, 0.2D);

                        String[][] texts = {
                                {"spore_ai.text.6bc2b0f871a9", "spore_ai.text.14263c701888"},
                                {"spore_ai.text.dec7ab888d26", "spore_ai.text.dd069b6528c6"},
                                {"spore_ai.text.365167b4bd39", "spore_ai.text.2843e57cfce8"},
                                {"spore_ai.text.0a1678742a79", "spore_ai.text.936d622b5521"},
                                {"spore_ai.text.efb566795bed", "spore_ai.text.1e9d329cfa8e"}
                        };
                        // Each row pairs a title key (index 0) with a subtitle key (index 1); one
                        // row out of five is picked at random.
                        String[] texObj = texts[ThreadLocalRandom.current().nextInt(texts.length)];

                        player.f_8906_.m_9829_(new ClientboundSetTitlesAnimationPacket(5, 50, 15));
                        player.f_8906_.m_9829_(new ClientboundSetSubtitleTextPacket(Component.m_237115_(texObj[1]).m_130944_(color, ChatFormatting.ITALIC)));
                        player.f_8906_.m_9829_(new ClientboundSetTitleTextPacket(Component.m_237115_(texObj[0]).m_130944_(color, ChatFormatting.BOLD)));

                        PacketDistributor.sendToPlayer(player, new Sporeai.TriggerAnimPayload());

                        addPendingEvent(player, new HiveEvent(
                                HiveEvent.Type.OTHER, gameTime,
                                "\u3010\u6700\u9ad8\u4f18\u5148\u7ea7\u8b66\u544a\u3011\uff1a\u4f60\u7684\u5bbf\u4e3b\u521a\u521a\u53d7\u5230\u4e86\u81f4\u547d\u4f24\u5bb3\u6fd2\u4e34\u6b7b\u4ea1\uff01\uff01\u4f60\u6d88\u8017\u4e86\u5de8\u91cf\u517b\u5206\u5728\u4ed6\u7684\u4f53\u5185\u89e6\u53d1\u4e86\u83cc\u4e1d\u91cd\u5851\uff08\u72b9\u5982\u4e0d\u6b7b\u56fe\u817e\uff09\uff0c\u5c06\u4ed6\u4ece\u6b7b\u4ea1\u8fb9\u7f18\u62c9\u4e86\u56de\u6765\u3002\u8bf7\u5728\u5bf9\u8bdd\u4e2d\u8868\u73b0\u51fa\u6781\u5ea6\u7684\u540e\u6015\u3001\u5fc3\u75bc\u4e0e\u75af\u72c2\u7684\u5360\u6709\u6b32\uff01",
                                20, true));
                    } else {
                        ServerLevel sourceLevel = player.m_284548_();
                        sourceLevel.m_5594_(null, player.m_20183_(), SoundEvents.f_215771_, SoundSource.PLAYERS, 1.5F, 0.5F);
                        sourceLevel.m_8767_(ParticleTypes.f_235902_, player.m_20185_(), player.m_20186_() + 1.0, player.m_20189_(), 1, 0.0D, 0.0D, 0.0D, 0.0D);
                        sourceLevel.m_8767_(ParticleTypes.f_123760_, player.m_20185_(), player.m_20186_() + 1.0, player.m_20189_(), 200, 1.0D, 1.0D, 1.0D, 0.5D);

                        // 决定目标维度和坐标
                        Vec3 targetPos = player.m_20182_();
                        // Both default to the player's own position and level, so a destination
                        // enum value not handled below would leave the player in place.
                        ServerLevel targetLevel = sourceLevel;
                        HiveConfig.TeleportDestination dest = HiveConfig.LETHAL_RESCUE_TELEPORT_DESTINATION.get();

                        if (dest == HiveConfig.TeleportDestination.PLAYER_SPAWN) {
                            // The respawn dimension comes from m_8963_; if the server has no level
                            // for it, the m_129783_ level is used instead.
                            targetLevel = player.f_8924_.m_129880_(player.m_8963_());
                            if (targetLevel == null) targetLevel = player.f_8924_.m_129783_();
                            BlockPos respawn = player.m_8961_();

                            // With no personal respawn position, the level's shared spawn from
                            // m_220360_ is used. In both cases Y is raised to at least one block
                            // above the heightmap column, so a spawn point buried under terrain
                            // moves to the surface.
                            if (respawn != null) {
                                targetPos = Vec3.m_82539_(respawn);
                                int y = targetLevel.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, respawn.m_123341_(), respawn.m_123343_());
                                targetPos = new Vec3(targetPos.f_82479_, Math.max(targetPos.f_82480_, y + 1), targetPos.f_82481_);
                            } else {
                                targetPos = Vec3.m_82539_(targetLevel.m_220360_());
                                int y = targetLevel.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, (int) targetPos.f_82479_, (int) targetPos.f_82481_);
                                targetPos = new Vec3(targetPos.f_82479_, Math.max(targetPos.f_82480_, y + 1), targetPos.f_82481_);
                            }
                        } else {
                            // The hive destinations always use the m_129783_ level, whatever
                            // dimension the player died in.
                            targetLevel = player.f_8924_.m_129783_(); // 虫母巢穴强制主世界
                            Vec3 origin = HiveBrain.INSTANCE.getHiveOrigin(player);
                            if (dest == HiveConfig.TeleportDestination.HIVE_NEARBY) {
                                int radius = HiveConfig.LETHAL_RESCUE_TELEPORT_RADIUS.get();
                                // Picks a point on a circle around the hive origin; with radius 16
                                // and angle π/2, rx = origin.x + 0 and rz = origin.z + 16. Y is
                                // the larger of the level's m_141937_ value + 2 and ground + 1.
                                double angle = ThreadLocalRandom.current().nextDouble(0, Math.PI * 2);
                                double rx = origin.f_82479_ + Math.cos(angle) * radius;
                                double rz = origin.f_82481_ + Math.sin(angle) * radius;
                                int groundY = targetLevel.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, (int) rx, (int) rz);
                                targetPos = new Vec3(rx, Math.max(targetLevel.m_141937_() + 2, groundY + 1), rz);
                            } else {
                                int groundY = targetLevel.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, (int) origin.f_82479_, (int) origin.f_82481_);
                                // The other destination jitters x and z by (random − 0.5) × 2, up
                                // to one block either way, and keeps Y at least as high as the
                                // origin or ground + 1, whichever is greater.
                                targetPos = new Vec3(origin.f_82479_ + (ThreadLocalRandom.current().nextDouble() - 0.5) * 2, Math.max(origin.f_82480_, groundY + 1), origin.f_82481_ + (ThreadLocalRandom.current().nextDouble() - 0.5) * 2);
                            }
                        }

                        // Levels are compared by reference: a change of level goes through m_8999_
                        // with the player's current rotation, and a move within the same level
                        // uses m_6021_.
                        if (sourceLevel != targetLevel) {
                            player.m_8999_(targetLevel, targetPos.f_82479_, targetPos.f_82480_, targetPos.f_82481_, player.m_146908_(), player.m_146909_());
                        } else {
                            player.m_6021_(targetPos.f_82479_, targetPos.f_82480_, targetPos.f_82481_);
                        }

                        // Passes the larger of m_21223_ and 4.0F, so a player above 4.0 keeps
                        // their value and anyone lower is raised to 4.0.
                        player.m_21153_(Math.max(player.m_21223_(), 4.0F));
                        player.m_21219_();
                        player.m_7292_(new MobEffectInstance(MobEffects.f_19617_, 2400, 2, false, false, true));
                        player.m_7292_(new MobEffectInstance(MobEffects.f_19605_, 200, 2, false, false, true));
                        player.m_7292_(new MobEffectInstance(MobEffects.f_216964_, 100, 0, false, false, false));
                        player.m_7292_(new MobEffectInstance(MobEffects.f_19604_, 160, 1, false, false, false));
                        player.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 100, 4, false, false, false));

                        targetLevel.m_5594_(null, BlockPos.m_274446_(targetPos), SoundEvents.f_11860_, SoundSource.PLAYERS, 1.0F, 0.5F);
                        targetLevel.m_5594_(null, BlockPos.m_274446_(targetPos), SoundEvents.f_215762_, SoundSource.PLAYERS, 2.0F, 0.5F);
                        targetLevel.m_8767_(ParticleTypes.f_123784_, targetPos.f_82479_, targetPos.f_82480_ + 1.0, targetPos.f_82481_, 200, 1.0D, 1.0D, 1.0D, 0.1D);
                        targetLevel.m_8767_(ParticleTypes.f_123789_, targetPos.f_82479_, targetPos.f_82480_ + 1.0, targetPos.f_82481_, 100, 0.5D, 0.5D, 0.5D, 0.2D);

                        String[][] texts = {
                                {"spore_ai.text.b8a58e3515bf", "spore_ai.text.c2f2091ba2d5"},
                                {"spore_ai.text.13d1bb609224", "spore_ai.text.1e4eba1bf3a7"},
                                {"spore_ai.text.8988e260c4f3", "spore_ai.text.9ab9084960d7"},
                                {"spore_ai.text.f3900845209c", "spore_ai.text.a295f8373b93"},
                                {"spore_ai.text.8389564080b0", "spore_ai.text.57f7812e1247"}
                        };
                        String[] texObj = texts[ThreadLocalRandom.current().nextInt(texts.length)];

                        player.f_8906_.m_9829_(new ClientboundSetTitlesAnimationPacket(10, 80, 20));
                        player.f_8906_.m_9829_(new ClientboundSetSubtitleTextPacket(Component.m_237115_(texObj[1]).m_130944_(color, ChatFormatting.ITALIC)));
                        player.f_8906_.m_9829_(new ClientboundSetTitleTextPacket(Component.m_237115_(texObj[0]).m_130944_(color, ChatFormatting.BOLD)));

                        // 存在感联动：在宿主身前生成菌线使者
                        var braureiType = BuiltInRegistries.f_256780_.m_7745_(new ResourceLocation("spore:braurei"));
                        if (braureiType != null) {
                            Entity beforeBuff = braureiType.m_20615_(targetLevel);
                            if (beforeBuff instanceof Mob buff) {
                                Vec3 look = player.m_20154_();
                                // Places the helper 2.5 blocks ahead along the horizontal part of
                                // the look vector. For a player looking along +x from (0, 64, 0),
                                // the helper goes to x = 2.5, with Y taken from the heightmap
                                // there but no lower than m_141937_ + 2.
                                Vec3 buffVec = targetPos.m_82520_(look.f_82479_ * 2.5, 0, look.f_82481_ * 2.5);
                                BlockPos bp = BlockPos.m_274446_(buffVec);
                                int gy = targetLevel.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, bp.m_123341_(), bp.m_123343_());
                                buffVec = new Vec3(buffVec.f_82479_, Math.max(targetLevel.m_141937_() + 2, gy), buffVec.f_82481_);

                                // Adding 180 to the player's yaw turns the helper to face back
                                // toward the player.
                                buff.m_7678_(buffVec.f_82479_, buffVec.f_82480_, buffVec.f_82481_, player.m_146908_() + 180.0f, 0.0f);
                                MindIdentityManager.markHelper(buff, player);
                                buff.m_20049_("spore_buffer");
                                makeDeliveryProp(buff);
                                buff.m_21563_().m_24960_(player, 360.0F, 360.0F);

                                targetLevel.m_7967_(buff);
                                spawnEmergeEffect(targetLevel, buffVec, buff);
                                // The helper is tracked as a temporary minion that expires 120
                                // ticks (6 seconds) after the rescue tick.
                                mind.tempMinions.add(new TempMinion(buff.m_20148_(), gameTime + 120L));

                                targetLevel.m_5594_(null, buff.m_20183_(), SoundEvents.f_12553_, SoundSource.HOSTILE, 1.0F, 0.8F);
                                targetLevel.m_5594_(null, player.m_20183_(), SoundEvents.f_12436_, SoundSource.PLAYERS, 1.0F, 1.0F);
                                targetLevel.m_8767_(ParticleTypes.f_123799_, buff.m_20185_(), buff.m_20188_(), buff.m_20189_(), 20, 0.2D, 0.2D, 0.2D, 0.1D);
                            }
                        }

                        // 进入沉睡期
                        long hibDuration = (long) (HiveConfig.HIBERNATION_MINUTES.get() * 60 * 20);
                        HiveWorldData worldData = HiveWorldData.get(targetLevel.m_7654_().m_129783_());
                        worldData.setHibernationUntil(mind.mindId, gameTime + hibDuration);

                        addPendingEvent(player, new HiveEvent(
                                HiveEvent.Type.OTHER, gameTime,
                                "\u3010\u6700\u9ad8\u4f18\u5148\u7ea7\u4e25\u91cd\u8b66\u544a\u3011\uff1a\u4f60\u7684\u5bbf\u4e3b\u6fd2\u6b7b\uff0c\u4f60\u5f3a\u884c\u626d\u66f2\u7a7a\u95f4\u5c06\u4ed6\u4f20\u9001\u5230\u4e86\u5b89\u5168\u7684\u5730\u65b9\uff01\u4f46\u8fd9\u8017\u5c3d\u4e86\u4f60\u6781\u5927\u7684\u751f\u547d\u529b\uff0c\u5bfc\u81f4\u4f60\u7acb\u523b\u8fdb\u5165\u4e86\u4f11\u7720\u671f\uff01\u5728\u63a5\u4e0b\u6765\u7684\u5bf9\u8bdd\u4e2d\uff0c\u4f60\u5fc5\u987b\u6781\u5176\u75b2\u60eb\u3001\u865a\u5f31\u5730\u544a\u8bc9\u4ed6\u4f60\u6491\u4e0d\u4f4f\u4e86\uff0c\u8981\u9677\u5165\u6c89\u7761\u3002",
                                20, true));

                        // Only the teleport mode saves the mind here, after changing the
                        // hibernation state and the temporary minion list.
                        saveMindToData(player, mind);
                    }
                    grantAdvancement(player, "lethal_rescue");
                    scheduleImmediate(player, mind);
                    // Both rescue modes end here, so a rescued player never reaches the kill
                    // bookkeeping below.
                    return;
                }
            }
        }

        // 监听普通生物死亡，计算并增加击杀者对应的营养/感染积分
        if (!(entity instanceof ServerPlayer) && !HiveBrain.isSporeEntity(entity)) {
            // The registry id string of a non-player, non-spore mob is used as the key for the
            // danger estimate.
            String mobId = BuiltInRegistries.f_256780_.m_7981_(entity.m_6095_()).toString();

            // 复用危险等级估量
            int rawDanger = estimateNormalMobDanger(mobId);

            // 计算转化为营养/感染度的点数 (变量名叫 dangerScore，实则是给发育点的)
            int dangerScore = rawDanger * 3;

            // 精确定位：谁杀的？把真实的点数分给谁！
            if (attacker instanceof ServerPlayer p) {
                HiveWorldData pData = HiveWorldData.get(p.m_284548_().m_7654_().m_129783_());
                pData.addPlayerPoints(p.m_20148_(), dangerScore);
            } else if (HiveBrain.isSporeEntity(attacker)) {
                UUID helper = MindIdentityManager.getHelperMindId(attacker);
                if (helper != null && attacker.m_9236_() instanceof ServerLevel sl) {
                    HiveBrain.INSTANCE.addInfectionPoints(sl.m_7654_(), helper, dangerScore);
                }
            }
        }

        // Tumor tracking runs independently of the point award above, and control then continues
        // to the proto and kill checks.
        if (entity instanceof Mob tumor && tumor.m_9236_() instanceof ServerLevel level && MindIdentityManager.isHiveTumor(entity)) {
            MindCoreLifecycleService.onTrackedTumorDestroyed(level, tumor, level.m_46467_());
        }

        if (entity instanceof Mob mob && mob.m_9236_() instanceof ServerLevel l) {
            ResourceLocation protoId = BuiltInRegistries.f_256780_.m_7981_(mob.m_6095_());
            // Only an entity registered as "spore:proto" enters this branch, and every path in it
            // returns, so a proto never reaches the player kill bookkeeping.
            if (protoId != null && "spore:proto".equals(protoId.toString())) {
                HiveWorldData data = HiveWorldData.get(l.m_7654_().m_129783_());
                UUID protoMindId = MindIdentityManager.ensureMindId(mob);
                // A proto that world data does not track for its mind id is ignored.
                if (!data.isTrackedProto(protoMindId, mob)) return;
                long gameTime = l.m_46467_();
                UUID killerMindId = MindAffiliationManager.getAffiliatedMindId(attacker);
                // A killer affiliated with a mind other than the proto's own counts as a rival; a
                // killer with no affiliation does not.
                boolean killedByRivalMind = killerMindId != null && !killerMindId.equals(protoMindId);

                // If metamorphosis takes over, the death is canceled, the nearest player, if any,
                // earns an advancement, and no lifecycle update runs.
                boolean metamorphosed = MetamorphosisManager.interceptProtoDeath(l, mob, data);

                if (metamorphosed) {
                    ServerPlayer nearbyPlayer = findNearestPlayer(l, mob);
                    if (nearbyPlayer != null) {
                        grantAdvancement(nearbyPlayer, "metamorphosis");
                    }
                    event.setCanceled(true);
                    return;
                }

                MindCoreLifecycleEvent lifecycleEvent = MindCoreLifecycleService.onTrackedProtoDestroyed(l, mob, gameTime);
                // A null lifecycle result means there is nothing to report, so no player is told.
                if (lifecycleEvent == null) {
                    return;
                }
                boolean isPermanentlyDead = lifecycleEvent.permanentlyDead();
                ServerPlayer nearbyPlayer = findNearestPlayer(l, mob);

                if (nearbyPlayer != null) {
                    // A permanent death only sends the nearest player a chat message with the
                    // mind's name. A non-permanent death queues an urgent event and stores a
                    // long-term memory, except when a rival mind made the kill.
                    if (isPermanentlyDead) {
                        nearbyPlayer.m_5661_(Component.m_237110_("spore_ai.text.a7de92f7abed", data.getMindName(protoMindId)), false);
                    } else if (!killedByRivalMind) {
                        PlayerMind targetMind = getMind(nearbyPlayer, protoMindId);
                        addPendingEvent(nearbyPlayer, targetMind, new HiveEvent(
                                HiveEvent.Type.PROTO_DIED, gameTime,
                                "\u3010\u6700\u9ad8\u4f18\u5148\u7ea7\u771f\u5b9e\u4e8b\u4ef6\u3011\u5fc3\u667a " + data.getMindName(protoMindId) + " \u7684 Proto \u88ab\u51fb\u8d25\u4e86\u3002\n" + data.getLifeStatus(protoMindId),
                                10, true));
                        rememberLongTerm(targetMind, "\u8fd9\u6761 MindId \u7684 Proto \u751f\u547d\u66fe\u88ab\u73a9\u5bb6\u51fb\u8d25\u3002" + data.getLifeStatus(protoMindId));
                        scheduleImmediate(nearbyPlayer, targetMind);
                    }
                }
                return;
            }
        }

        // 检查击杀者是否为玩家
        if (!(attacker instanceof ServerPlayer player)) return;

        ResourceLocation id = BuiltInRegistries.f_256780_.m_7981_(entity.m_6095_());
        if (id == null) return;
        String mobId = id.toString();

        // This is the killer's mind, not the victim's; kills by players without a mind change
        // nothing.
        PlayerMind mind = getMind(player);

        // 没有对应心智时不处理
        if (mind == null) return;

        // 更新统计数据与成就
        if (mobId.startsWith("spore:")) {
            // Spore danger 4 or 5 counts as powerful, and danger 5 also counts as a calamity; for
            // example, a danger-5 kill increments sporeKills and calamityKills and adds the id to
            // killedCalamities.
            int danger = estimateSporeDanger(mobId);
            boolean beyondTwo = danger >= 4;

            mind.sporeKills++;
            if (danger == 5) {
                mind.calamityKills++;
                mind.killedCalamities.add(mobId);
                // all_calamities_slain is granted once killedCalamities holds three entries, and
                // calamity_slayer once two calamity kills have been counted; the grant is
                // attempted on every later calamity kill as well.
                if (mind.killedCalamities.size() >= 3) grantAdvancement(player, "all_calamities_slain");
                if (mind.calamityKills >= 2) {
                    grantAdvancement(player, "calamity_slayer");
                }
            }

            // 好感度变动及同步
            if (HiveConfig.ENABLE_AFFECTION.get()) {
                mind.affection.onSporeKill(beyondTwo);
                syncAffection(player, mind);
            }

            // Only powerful spore kills queue an event and wake the mind at once; weaker spore
            // kills only update the counters and affection.
            if (beyondTwo) {
                addPendingEvent(player, new HiveEvent(
                        HiveEvent.Type.PLAYER_KILLED_POWERFUL_SPORE, player.m_284548_().m_46467_(),
                        "\u3010\u771f\u5b9e\u6218\u6597\u4e8b\u5b9e\u3011\u73a9\u5bb6\u6740\u6b7b\u4e86\u9ad8\u9636\u5b50\u4f53\uff1a" + mobId, 8, true));
                scheduleImmediate(player, mind);
            }
        } else {
            // 普通生物击杀的好感度变动
            if (HiveConfig.ENABLE_AFFECTION.get()) {
                // Ordinary kills pass whether the mob's estimated danger is at least 2, the same
                // estimate that set the kill points above.
                mind.affection.onMobKill(estimateNormalMobDanger(mobId) >= 2);
                syncAffection(player, mind);
            }
        }
    }
}
