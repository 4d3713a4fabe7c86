package com.sx.sporeaimod;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.event.ServerChatEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.AdvancementEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "spore_ai")
public final class HivemindAIController {

    private enum AIConversationOrigin { PLAYER_CHAT, EVENT_DRIVEN, PROACTIVE_AMBIENT }

    /**
     * This pairs the tick an advancement was recorded with its description. It is kept as the
     * mind's last real advancement.
     */
    private record AdvancementFact(long gameTime, String description) {}

    @SubscribeEvent
    public static void onServerChat(ServerChatEvent event) {
        ServerPlayer player = event.getPlayer();
        String message = event.getMessage().getString();
        if (message == null || message.isBlank()) return;
        UUID mentionedMind = MindIdentityManager.findMentionedMind(player.f_8924_, message);
        // Developer commands are checked before anything else. A handled command is cancelled, so
        // it never reaches public chat and no mind reacts to it.
        if (DormantMindTotemDeveloperCommandService.handle(player, message)) {
            event.setCanceled(true);
            return;
        }
        // The command is matched after trimming and without regard to case. It is cancelled
        // whether delivery succeeds or fails.
        if (message.trim().equalsIgnoreCase("!spore guide")) {
            try {
                // A false return is turned into an exception so that both failure paths send the
                // same message.
                if (!SporeGuideDelivery.give(player)) throw new IllegalStateException("Book delivery failed");
                player.m_213846_(Component.m_237115_("spore_ai.text.5637468fc88d"));
            } catch (Exception e) {
                player.m_213846_(Component.m_237115_("spore_ai.text.5382b90a9134"));
            }
            event.setCanceled(true);
            return;
        }

        long now = player.m_284548_().m_46467_();
        HiveWorldData worldData = HiveWorldData.get(player.m_284548_().m_7654_().m_129783_());
        // A mind named in the message takes precedence over the player's active mind.
        UUID chatMindId = mentionedMind != null ? mentionedMind : MindIdentityManager.resolveActiveMind(player);
        if (chatMindId == null) return;
        if (!canUseOrdinaryChat(player, chatMindId)) return;
        // This reset runs before the hibernation check, so it happens even when the mind then
        // ignores the message.
        MindAchievementWorldData.get(player.m_284548_().m_7654_().m_129783_()).resetProactiveChat(chatMindId, player.m_20148_());
        // A chat is ignored only while all three hold: the hibernation end tick has not been
        // reached, the mind is not dormant through a totem, and its meta state is not 4. A
        // totem-dormant mind or one in meta state 4 still answers during hibernation.
        if (now < worldData.getHibernationUntil(chatMindId)
                && !worldData.isMindGirlDormant(chatMindId)
                && worldData.getMetaState(chatMindId) != 4) {
            return; // 休眠中（非图腾休眠、非元状态 4）的心智不响应聊天
        }
        PlayerMind mind = getMind(player, chatMindId);
        if (mind == null) return;
        mind.lastObservedGameTime = now;

        // 许愿刷屏检测 (Spam Wishes Detection)
        String lowerMsg = message.toLowerCase(Locale.ROOT);
        // This is a plain substring match, so any message containing one of these characters
        // counts as a wish.
        if (lowerMsg.contains("给") || lowerMsg.contains("要") || lowerMsg.contains("来") || lowerMsg.contains("召唤") || lowerMsg.contains("求") || lowerMsg.contains("帮")) {
            // The 200-tick window is measured from the previous wish, not from the first one. For
            // example, wishes at ticks 0, 150, 300 and 420 reach a count of 4. A gap of 200 or
            // more restarts the count at 1. The count keeps rising past 4, so every later rapid
            // wish requests the advancement again.
            if (now - mind.lastWishTick < 200L) {
                mind.spamWishCount++;
                if (mind.spamWishCount >= 4) {
                    grantAdvancement(player, "spam_wishes");
                }
            } else {
                mind.spamWishCount = 1;
            }
            mind.lastWishTick = now;
        }

        boolean important = isImportantSpeech(message);
        if (HiveConfig.ENABLE_AFFECTION.get()) {
            mind.affection.onChat();
            if (important) mind.affection.onImportantChat();
            syncAffection(player, mind);
            grantAdvancement(player, "chat_bond");
        }
        mind.conversation.addPlayer(message);
        saveMindToData(player, mind);
        boolean explicitLocation = mind.tracking.onPlayerChat(player, message, now);
        if (explicitLocation && HiveConfig.ENABLE_AFFECTION.get()) {
            mind.affection.onExplicitLocation();
            syncAffection(player, mind);
        }
        mind.tracking.updateAffection(mind.affection);
        addPendingEvent(player, mind, new HiveEvent(HiveEvent.Type.PLAYER_CHAT, now, explicitLocation
                ? "【玩家主动交流】玩家主动交流，并透露了位置线索。"
                : "【玩家主动交流】玩家说：“" + message + "”", explicitLocation ? 9 : important ? 6 : 3, true));
        scheduleImmediate(player, mind, AIConversationOrigin.PLAYER_CHAT);
    }

    @SubscribeEvent
    public static void onAdvancementEarn(AdvancementEvent.AdvancementEarnEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        PlayerMind mind = getMind(player);
        if (mind == null) return;
        long now = player.m_284548_().m_46467_();
        mind.lastObservedGameTime = now;

        // Recipe advancements only adjust affection. They return before the dedup step, so they
        // never enter the seen set or the history.
        if (AdvancementAnalyzer.isRecipeAdvancement(event.getAdvancement())) {
            if (HiveConfig.ENABLE_AFFECTION.get()) {
                mind.affection.onRecipeUnlocked(AdvancementAnalyzer.isImportantRecipe(event.getAdvancement()));
                syncAffection(player, mind);
            }
            mind.tracking.updateAffection(mind.affection);
            return;
        }
        if (AdvancementAnalyzer.shouldIgnore(event.getAdvancement())) return;
        String id = event.getAdvancement().m_138327_().toString();
        if (mind.seenAdvancementIds.contains(id)) return;
        mind.seenAdvancementIds.add(id);
        mind.advancementHistory.addLast(id);
        while (mind.advancementHistory.size() > 256) mind.seenAdvancementIds.remove(mind.advancementHistory.removeFirst());
        HiveEvent hiveEvent = AdvancementAnalyzer.analyze(event.getAdvancement(), now);
        if (hiveEvent == null) return;
        if (HiveConfig.ENABLE_AFFECTION.get()) {
            // Intensity 9 or more counts as major, 7 to 8 as important, and anything lower as
            // normal.
            if (hiveEvent.intensity() >= 9) mind.affection.onMajorAdvancement();
            else if (hiveEvent.intensity() >= 7) mind.affection.onImportantAdvancement();
            else mind.affection.onNormalAdvancement();
            syncAffection(player, mind);
        }
        mind.tracking.onAdvancement(player, hiveEvent.intensity(), now);
        mind.tracking.updateAffection(mind.affection);
        addPendingEvent(player, hiveEvent);
        mind.lastRealAdvancement = new AdvancementFact(now, hiveEvent.description());
        scheduleImmediate(player, mind);
    }

    @SubscribeEvent
    public static void onBlockPlace(BlockEvent.EntityPlaceEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        PlayerMind mind = getMind(player);
        if (mind == null) return;
        mind.buildCounter++;
        // Each block placed counts toward one building event. On every 20th placement the counter
        // resets to 0.
        if (mind.buildCounter >= 20) {
            mind.buildCounter = 0;
            addPendingEvent(player, new HiveEvent(HiveEvent.Type.PLAYER_BUILDING, player.m_284548_().m_46467_(), "【环境事实】玩家最近进行了大量建筑。", 2, false));
        }
    }

    @SubscribeEvent
    public static void onPlayerInteract(PlayerInteractEvent.RightClickBlock event) {
        if (event.getLevel().m_5776_()) return;
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        BlockState state = event.getLevel().m_8055_(event.getPos());
        if (state.m_60713_(Blocks.f_50087_) || state.m_60713_(Blocks.f_50325_) || state.m_60713_(Blocks.f_50085_)) {
            PlayerMind mind = getMind(player);
            if (mind != null) mind.lastSpecialInteractionTick = player.m_284548_().m_46467_();
        }
    }

    @SubscribeEvent
    public static void onLeftClickBlock(PlayerInteractEvent.LeftClickBlock event) {
        if (event.getLevel().m_5776_()) return;
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        BlockState state = event.getLevel().m_8055_(event.getPos());
        ResourceLocation id = BuiltInRegistries.f_256975_.m_7981_(state.m_60734_());
        if (id != null) {
            String namespace = id.m_135827_().toLowerCase(Locale.ROOT);
            String path = id.m_135815_().toLowerCase(Locale.ROOT);
            // A block counts as spore-related if its namespace contains "spore" or its path
            // contains "toxic" or "biomass". Both are compared in lower case.
            if (namespace.contains("spore") || path.contains("toxic") || path.contains("biomass")) {
                PlayerMind mind = getMind(player);
                if (mind == null) return;
                mind.lastSporeBlockMineTick = player.m_284548_().m_46467_();
            }
        }
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Removals are committed once per tick, in the END phase only.
        if (event.phase != TickEvent.Phase.END) return;
        MindBrainRemnantDestructionTracker.commitConfirmedRemovals(event.getServer());
    }

    @SubscribeEvent
    public static void onBlockBreak(BlockEvent.BreakEvent event) {
        if (event.getLevel().m_5776_()) return;
        if (!(event.getPlayer() instanceof ServerPlayer player)) return;
        // A candidate is captured for every player-broken block, before the spore check and
        // whether or not the player has a mind.
        MindBrainRemnantDestructionTracker.captureBreakCandidate(
                player.m_284548_(),
                event.getPos());
        BlockState state = event.getState();
        ResourceLocation id = BuiltInRegistries.f_256975_.m_7981_(state.m_60734_());
        if (id != null) {
            String namespace = id.m_135827_().toLowerCase(Locale.ROOT);
            String path = id.m_135815_().toLowerCase(Locale.ROOT);
            // This uses the same spore-block rule as left-clicking.
            if (namespace.contains("spore") || path.contains("toxic") || path.contains("biomass")) {
                PlayerMind mind = getMind(player);
                if (mind == null) return;
                mind.lastSporeBlockMineTick = player.m_284548_().m_46467_();
            }
        }
    }

    @SubscribeEvent
    public static void onRightClickItem(PlayerInteractEvent.RightClickItem event) {
        if (event.getLevel().m_5776_()) return;
        ServerPlayer player = (ServerPlayer) event.getEntity();
        ItemStack item = event.getItemStack();

        if (isDormantTotem(item)) {
            // 蹲下右键：消耗积分复活图腾所绑定的休眠心智
            if (player.m_6144_()) {
                HiveWorldData data = HiveWorldData.get(player.m_284548_().m_7654_().m_129783_());
                UUID reviveMindId = getDormantTotemMindId(item);
                final int reviveCost = 5000;
                if (reviveMindId == null) {
                    player.m_5661_(Component.m_237115_("spore_ai.text.49f4f7470eaf").m_130940_(ChatFormatting.ITALIC), true);
                    return;
                }
                if (!data.isMindGirlDormant(reviveMindId)) {
                    player.m_5661_(Component.m_237115_("spore_ai.text.e8d5b26acbfb").m_130940_(ChatFormatting.ITALIC), true);
                    return;
                }
                data.getMindInfectionPoints(reviveMindId);

                if (tryDeductPoints(player, reviveMindId, reviveCost, true)) {
                    item.m_41774_(1);
                    data.setMindGirlDormant(reviveMindId, false);
                    // The mind becomes the player's active mind before its body is spawned.
                    data.setActiveMind(player.m_20148_(), reviveMindId);

                    // 在玩家位置召唤心智娘
                    Entity entityToSpawn = Sporeai.MIND_GIRL.get().m_20615_(player.m_284548_());
                    if (entityToSpawn instanceof HumanoidMindEntity mindGirl) {
                        MindIdentityManager.setMindId(mindGirl, reviveMindId);
                        mindGirl.m_7678_(player.m_20185_(), player.m_20186_(), player.m_20189_(), player.m_146908_(), 0.0F);
                        player.m_284548_().m_7967_(mindGirl);
                        player.m_284548_().m_8767_(ParticleTypes.f_123812_, player.m_20185_(), player.m_20186_() + 1.0D, player.m_20189_(), 2, 0.0D, 0.0D, 0.0D, 0.0D);
                        player.m_284548_().m_8767_(ParticleTypes.f_123784_, player.m_20185_(), player.m_20186_() + 1.0D, player.m_20189_(), 200, 1.0D, 1.0D, 1.0D, 0.1D);
                        player.m_284548_().m_5594_(null, player.m_20183_(), SoundEvents.f_12275_, SoundSource.PLAYERS, 1.0F, 1.0F);
                        player.m_5661_(Component.m_237115_("spore_ai.text.4ef2d03fc4d6").m_130940_(ChatFormatting.ITALIC), true);
                        // 记录一条高强度复活事件并立即安排对话
                        PlayerMind mind = getMind(player, reviveMindId);
                        // Intensity 20 is above every other event intensity raised in this class.
                        addPendingEvent(player, mind, new HiveEvent(HiveEvent.Type.OTHER, player.m_284548_().m_46467_(), "【核心事件】你向休眠图腾注入了庞大的养分，成功重塑了心智娘的躯体！她复活了！", 20, true));
                        scheduleImmediate(player, mind);
                        grantAdvancement(player, "mind_girl_born");
                    }
                } else {
                    player.m_5661_(Component.m_237110_("spore_ai.text.f370f7aa123b", reviveCost).m_130940_(ChatFormatting.ITALIC), true);
                }
            } else {
                player.m_5661_(Component.m_237115_("spore_ai.system.core.revive_hint").m_130940_(ChatFormatting.ITALIC), true);
            }
        }
    }

    /**
     * The first matching substring wins, so the order of checks matters. "nether_star" is tested
     * before "netherite". For example, "iron_ingot" gives 20, "diamond_block" 100,
     * "cooked_chicken" 10 and "bone_meal" 5.
     */
    private static int getSacrificeValue(ItemStack stack) {
        String path = BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_()).m_135815_().toLowerCase(Locale.ROOT);
        if (path.contains("nether_star")) return 2000;
        if (path.contains("netherite")) return 500;
        if (path.contains("diamond") || path.contains("emerald")) return 100;
        if (path.contains("gold") || path.contains("iron")) return 20;
        if (path.contains("meat") || path.contains("beef") || path.contains("pork") || path.contains("mutton") || path.contains("chicken")) return 10;
        if (path.contains("rotten_flesh") || path.contains("bone") || path.contains("spider_eye")) return 5;
        // Any item matching none of the checks above is worth 1.
        return 1; // 普通垃圾基础价为 1
    }
}
