package com.sx.sporeaimod;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ThreadLocalRandom;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sx.sporeaimod.ai.AIActionCapability;
import com.sx.sporeaimod.ai.AIRequestRoute;
import com.sx.sporeaimod.ai.ExplicitSummonActionResolver;
import com.sx.sporeaimod.ai.LongTermMemorySelector;
import com.sx.sporeaimod.ai.PendingActionRoutingCoordinator;
import com.sx.sporeaimod.ai.PendingActionTransaction;
import com.sx.sporeaimod.ai.PendingActionTransactionRules;
import com.sx.sporeaimod.ai.PromptRouteDecision;
import com.sx.sporeaimod.ai.PromptRouter;
import com.sx.sporeaimod.ai.ReplyLanguagePolicy;
import com.sx.sporeaimod.ai.TokenRoutingIntegrationRules;
import com.sx.sporeaimod.network.PacketDistributor;
import net.minecraft.ChatFormatting;
import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundContainerSetSlotPacket;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.ServerChatEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingChangeTargetEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.AdvancementEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 统一的“心智”(Hive Mind) 调度核心
 */
@Mod.EventBusSubscriber(modid = "spore_ai")
public final class HivemindAIController {

    /** 缓存键：心智 + 玩家。 */
    private record MindPlayerKey(UUID mindId, UUID playerId) {
    }

    /**
     * Tags why a conversation turn started. It is passed through to recordProactiveChatSuccess.
     */
    private enum AIConversationOrigin {
        PLAYER_CHAT,
        EVENT_DRIVEN,
        PROACTIVE_AMBIENT
    }

    private static final int MAX_HISTORY_EVENTS = 30;
    private static final int MAX_LONG_TERM_MEMORIES = 12;
    /**
     * Gap between consecutive API calls.
     */
    private static final long API_COOLDOWN = 100L;       // 100 tick = 5 秒
    /**
     * Time window used for advancement checks.
     */
    private static final long ADVANCEMENT_WINDOW = 1200L; // 1200 tick = 60 秒

    private HivemindAIController() {
    }

    /* ============================================================ */
    /* 1. 状态存储                                                   */
    /* ============================================================ */

    private static final Map<MindPlayerKey, PlayerMind> MINDS = new HashMap<>();

    /* ============================================================ */
    /* 6. 公共工具 API                                               */
    /* ============================================================ */
    /**
     * 向玩家发送系统级报错 (受 Config 控制)
     */
    public static void sendSystemFailure(ServerPlayer player, Component message) {
        // The null check lets failures be sent before the config value exists; nothing is shown
        // then.
        if (HiveConfig.SHOW_FAILURE_REASON != null && HiveConfig.SHOW_FAILURE_REASON.get()) {
            player.m_5661_(message
                    .m_6881_() // copy()
                    .m_130940_(net.minecraft.ChatFormatting.ITALIC), true);
        }
    }

    public static void sendSystemFailure(ServerPlayer player, String message) {
        if (HiveConfig.SHOW_FAILURE_REASON != null && HiveConfig.SHOW_FAILURE_REASON.get()) {
            player.m_5661_(net.minecraft.network.chat.Component.m_237113_(message)
                    .m_130940_(net.minecraft.ChatFormatting.ITALIC), true);
        }
    }

    public static boolean grantAdvancement(ServerPlayer player, String advancementName) {
        if (player == null || player.f_8924_ == null)
            return false;
        net.minecraft.resources.ResourceLocation id = new net.minecraft.resources.ResourceLocation("spore_ai",
                advancementName);
        net.minecraft.advancements.Advancement adv = player.f_8924_.m_129889_().m_136041_(id);
        if (adv == null)
            return false;

        // Check if already granted
        net.minecraft.advancements.AdvancementProgress progress = player.m_8960_().m_135996_(adv);
        // An advancement that is already complete returns false without touching progress.
        if (progress.m_8193_())
            return false;

        // Grant all remaining criteria
        boolean awarded = false;
        // awarded stays false if there were no remaining criteria to grant.
        for (String criterion : progress.m_8219_()) {
            player.m_8960_().m_135988_(adv, criterion);
            awarded = true;
        }
        return awarded;
    }

    /* ============================================================ */
    /* 私有内部工具                                                  */
    /* ============================================================ */

    private static boolean isDormantTotem(ItemStack stack) {
        // Only a non-empty hive totem whose tag carries the dormant flag counts.
        if (stack.m_41619_() || !stack.m_150930_(Sporeai.HIVE_TOTEM.get()))
            return false;
        CompoundTag data = stack.m_41783_();
        return data != null && data.m_128471_("mind_girl_dormant");
    }

    private static boolean isSporeScanner(ItemStack stack) {
        if (stack == null || stack.m_41619_()) {
            return false;
        }
        net.minecraft.resources.ResourceLocation itemId = BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_());
        // Only the item id with namespace spore and path scanner matches.
        return itemId != null && "spore".equals(itemId.m_135827_()) && "scanner".equals(itemId.m_135815_());
    }

    public static ServerPlayer getFavoredPlayer(ServerLevel level) {
        if (level == null)
            return null;
        // The first online player with an active mind decides which mind's favored player is
        // returned. Other players' minds are not consulted.
        for (ServerPlayer p : level.m_7654_().m_6846_().m_11314_()) {
            UUID mindId = MindIdentityManager.resolveActiveMind(p);
            if (mindId != null)
                return getFavoredPlayer(level, mindId);
        }
        return null;
    }

    private static UUID getDormantTotemMindId(ItemStack stack) {
        if (!isDormantTotem(stack)) {
            return null;
        }
        CompoundTag tag = stack.m_41784_();
        try {
            // A stored id that is not a UUID string yields null instead of an exception.
            return UUID.fromString(tag.m_128461_("mind_id"));
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /**
     * 返回该玩家当前活跃心智所偏爱的玩家。
     */
    public static ServerPlayer getFavoredPlayer(ServerPlayer player) {
        return player == null ? null : getFavoredPlayer(player.m_284548_(), MindIdentityManager.resolveActiveMind(player));
    }

    public static ServerPlayer getFavoredPlayer(ServerLevel level, UUID mindId) {
        if (level == null || mindId == null) {
            return null;
        }
        // With multiplayer disabled, the first player in the server list is returned for any mind.
        // Affection and locks are ignored.
        if (!HiveConfig.ENABLE_MULTIPLAYER.get()) {
            List<ServerPlayer> players = level.m_7654_().m_6846_().m_11314_();
            return players.isEmpty() ? null : players.get(0);
        }

        boolean isDynamic = HiveConfig.DYNAMIC_FAVORED_PLAYER.get();
        HiveWorldData worldData = HiveWorldData.get(level.m_7654_().m_129783_());
        // Meta state 4 forces locked mode regardless of the dynamic favored player setting.
        if (worldData.getMetaState(mindId) == 4) {
            isDynamic = false;
        }

        if (!isDynamic) {
            UUID lockedMaster = worldData.getFavoredPlayer(mindId);
            // Only the primary mind falls back to the world-wide current favored player, then to
            // the first master, when it has no favored player of its own.
            if (lockedMaster == null && worldData.isPrimaryMind(mindId)) {
                lockedMaster = worldData.getCurrentFavored() != null
                        ? worldData.getCurrentFavored()
                        : worldData.getFirstMaster();
            }
            if (lockedMaster != null) {
                // A locked master always wins. If that player is offline this returns null; it
                // does not fall through to the affection scan.
                return level.m_7654_().m_6846_().m_11259_(lockedMaster);
            }
        }

        UUID absoluteBestId = null;
        // Candidates at or below -1000 are never picked. On equal affection the first entry met
        // wins, and HashMap iteration order is unspecified.
        double maxAffection = -1000.0;
        Map<UUID, Double> scopedAffections = worldData.getAffectionsForMind(mindId);
        // The primary mind with no affections of its own is ranked on all affections in the world.
        if (scopedAffections.isEmpty() && worldData.isPrimaryMind(mindId)) {
            scopedAffections = worldData.getAllAffections();
        }
        for (Map.Entry<UUID, Double> entry : scopedAffections.entrySet()) {
            if (entry.getValue() > maxAffection) {
                maxAffection = entry.getValue();
                absoluteBestId = entry.getKey();
            }
        }

        // The cached sessions of online players are consulted only when world data yielded no
        // candidate.
        if (absoluteBestId == null) {
            for (ServerPlayer p : level.m_7654_().m_6846_().m_11314_()) {
                PlayerMind mind = MINDS.get(new MindPlayerKey(mindId, p.m_20148_()));
                if (mind != null && mind.affection.get() > maxAffection) {
                    maxAffection = mind.affection.get();
                    absoluteBestId = p.m_20148_();
                }
            }
        }

        if (absoluteBestId != null) {
            // The personal notice and the first master assignment happen only when this mind had
            // no favored player yet. The first master is set once and never overwritten here.
            if (worldData.getFavoredPlayer(mindId) == null) {
                if (worldData.isPrimaryMind(mindId) && worldData.getFirstMaster() == null) {
                    worldData.setFirstMaster(absoluteBestId);
                }
                ServerPlayer p = level.m_7654_().m_6846_().m_11259_(absoluteBestId);
                if (p != null) {
                    p.m_213846_(Component
                            .m_237115_("spore_ai.text.99dcdd2ab625")
                            .m_130940_(net.minecraft.ChatFormatting.ITALIC));
                }
            }

            // In dynamic mode a change of favored player is broadcast to everyone. The primary
            // mind also moves the world-wide current favored player.
            if (isDynamic) {
                UUID prevFavored = worldData.getFavoredPlayer(mindId);
                if (prevFavored != null && !prevFavored.equals(absoluteBestId)) {
                    level.m_7654_().m_6846_().m_240416_(Component
                            .m_237115_("spore_ai.text.be4f1f5cbee6")
                            .m_130940_(net.minecraft.ChatFormatting.ITALIC), false);
                }
                if (worldData.isPrimaryMind(mindId) && (prevFavored == null || !prevFavored.equals(absoluteBestId))) {
                    worldData.setCurrentFavored(absoluteBestId);
                }
            }

            // The result is always stored as this mind's favored player, even in locked mode. A
            // later locked-mode call then finds it and returns it without scanning affections.
            worldData.setFavoredPlayer(mindId, absoluteBestId);
            return level.m_7654_().m_6846_().m_11259_(absoluteBestId);
        }

        return null;
    }

    /* ============================================================ */
    /* 7. 对外暴露扣除点数和读取好感度的接口                         */
    /* ============================================================ */

    /**
     * 合并扣除点数（算力与好感度）
     */
    public static boolean tryDeductPoints(ServerPlayer player, int amount, boolean allowOverdraft) {
        PlayerMind mind = getMind(player);
        if (mind == null)
            return false;
        // The session's current affection is handed over so points can be drawn from both pools.
        return HiveBrain.INSTANCE.tryDeductCombinedPoints(player, amount, allowOverdraft, mind.affection.get());
    }

    /**
     * 明确绑定心智的点数扣除入口。
     */
    public static boolean tryDeductPoints(ServerPlayer player, UUID mindId, int amount, boolean allowOverdraft) {
        return DormantMindTotemRevivalService.tryDeductPoints(player, mindId, amount, allowOverdraft);
    }

    /**
     * 读取当前好感度
     */
    public static double getAffection(ServerPlayer player) {
        if (player == null)
            return HiveConfig.MIN_AFFECTION.get();
        PlayerMind mind = getMind(player);
        return mind == null ? HiveConfig.MIN_AFFECTION.get() : mind.affection.get();
    }

    /**
     * 明确绑定心智的好感读取入口。
     */
    public static double getAffection(ServerPlayer player, UUID mindId) {
        return player == null || mindId == null
                ? HiveConfig.MIN_AFFECTION.get()
                : getMind(player, mindId).affection.get();
    }

    /**
     * 读取是否已达到保护加持机制
     */
    public static boolean hasProtectiveBond(ServerPlayer player) {
        // The threshold is inclusive: affection equal to it already counts as a bond.
        return player != null && getAffection(player) >= HiveConfig.YANDERE_AFFECTION_THRESHOLD.get();
    }

    public static boolean hasProtectiveBond(ServerPlayer player, UUID mindId) {
        return player != null && getAffection(player, mindId) >= HiveConfig.YANDERE_AFFECTION_THRESHOLD.get();
    }

    public static void wipeMemoryAndReset(ServerLevel level, UUID mindId) {
        if (level == null || mindId == null) return;
        // Cached sessions are dropped and flagged before world data is reset. Code still holding
        // one of those sessions can see its invalidated flag.
        forgetCachedMind(mindId);

        HiveWorldData data = HiveWorldData.get(level.m_7654_().m_129783_());
        data.resetMindForRebirth(mindId);
        // Its body is removed below; like a core whose remnant was broken, it grows back the slow way.
        MindCoreLifecycleService.onRemnantDestroyed(data, mindId, level.m_7654_().m_129783_().m_46467_());

        MultiMindWorldData.get(level.m_7654_().m_129783_()).removeWarTheaterStateFor(mindId);

        // Clean up remaining entities associated with this mind across all levels
        for (ServerLevel sl : level.m_7654_().m_129785_()) {
            // Matches are collected first and removed afterwards, so the entity collection is not
            // changed while it is being iterated.
            List<net.minecraft.world.entity.Entity> toRemove = new ArrayList<>();
            for (net.minecraft.world.entity.Entity e : sl.m_8583_()) {
                // Remove the mind entity owned by this mind
                if (MindIdentityManager.isMindEntity(e) && mindId.equals(MindIdentityManager.ensureMindId(e))) {
                    toRemove.add(e);
                } else {
                    // Remove assistants belonging to this mind
                    UUID helperMind = MindIdentityManager.getHelperMindId(e);
                    if (mindId.equals(helperMind)) {
                        toRemove.add(e);
                    }
                }
            }
            for (net.minecraft.world.entity.Entity e : toRemove) {
                e.m_146870_();
            }
        }
    }

    /**
     * Drops every cached player session of this mind and marks each one as
     * invalidated.
     */
    public static void forgetCachedMind(UUID mindId) {
        if (mindId == null) return;
        CalamityCultivationAiRuntime.invalidate(mindId);
        MINDS.entrySet().removeIf(entry -> {
            if (!entry.getKey().mindId().equals(mindId)) return false;
            // Flagging happens inside removeIf, so every removed session is marked and sessions of
            // other minds are untouched.
            entry.getValue().invalidated = true;
            return true;
        });
    }

    /**
     * Clears the pending action and last summon state of every cached session
     * of this mind without touching the conversation.
     */
    public static void invalidateLifecycleTransactions(UUID mindId) {
        if (mindId == null) return;
        CalamityCultivationAiRuntime.invalidate(mindId);
        for (Map.Entry<MindPlayerKey, PlayerMind> entry : MINDS.entrySet()) {
            if (!entry.getKey().mindId().equals(mindId)) continue;
            PlayerMind mind = entry.getValue();
            mind.pendingAction = null;
            mind.lastSummonUnit = "";
            // -1000000 puts the last summon far in the past. replaceTextMemory uses the same
            // value.
            mind.lastSummonTick = -1000000L;
        }
    }

    /** A new personality discards the old expression history in every player's cache. */
    public static void onPersonalityRevisionChanged(net.minecraft.server.MinecraftServer server, UUID mindId) {
        if (server == null || mindId == null) return;
        HiveWorldData worldData = HiveWorldData.get(server.m_129783_());
        worldData.discardHiveExpressionHistory(mindId);
        for (Map.Entry<MindPlayerKey, PlayerMind> entry : MINDS.entrySet()) {
            if (!entry.getKey().mindId().equals(mindId)) continue;
            PlayerMind mind = entry.getValue();
            mind.conversation.discardHiveExpressionHistory();
            mind.recentHiveMessages.clear();
            mind.lastHiveMessage = "";
            ServerPlayer player = server.m_6846_().m_11259_(entry.getKey().playerId());
            // Only online players are saved here. Cached sessions of offline players are cleared
            // in memory only.
            if (player != null) saveMindToData(player, mind);
        }
    }

    /**
     * Queues a cross-mind relation event for this player's session of the
     * given mind and schedules an immediate reply.
     */
    public static void enqueueMindRelationEvent(ServerPlayer player, UUID mindId, String description) {
        if (player == null || mindId == null || description == null || description.isBlank()) return;
        MindDialogueRules.Capability capability = MindDialogueRules.capabilityFor(
                MindIdentityManager.resolveActiveMind(player), mindId);
        PlayerMind mind = getMind(player, mindId);
        // Invalidated sessions never receive new events.
        if (mind == null || mind.invalidated) return;
        // Intensity is 10 when the capability allows executing actions, otherwise 9.
        int intensity = capability.executeActions() ? 10 : 9;
        addPendingEvent(player, mind, new HiveEvent(
                HiveEvent.Type.OTHER,
                player.m_284548_().m_46467_(),
                description.trim(),
                intensity,
                true));
        scheduleImmediate(player, mind);
    }

    /**
     * 心智娘在主人附近的空床陪睡时，排入一条睡前对话事件并立即调度。
     */
    public static void triggerMindGirlSleepDialogue(ServerPlayer player, HumanoidMindEntity mindGirl, net.minecraft.core.BlockPos bedPos) {
        if (player == null || mindGirl == null || bedPos == null) return;
        long now = player.m_284548_().m_46467_();
        String event = String.format(
                "【陪睡事件】主人刚刚入睡。心智娘没有占用主人的床，而是在主人附近找到了一张额外的空床，并主动躺下陪伴。请根据当前好感度、最近对话、长期记忆和人格，自然地说一句到两句睡前的话。不要提及系统、AI、事件、坐标或代码；不要使用固定晚安模板，要像真正躺在主人附近的人类少女一样自然表达陪伴、依恋、安心或者病娇式占有欲。",
                bedPos.m_123341_(), bedPos.m_123342_(), bedPos.m_123343_());
        UUID mindId = MindIdentityManager.ensureMindId(mindGirl);
        PlayerMind mind = getMind(player, mindId);
        addPendingEvent(player, mind, new HiveEvent(HiveEvent.Type.OTHER, now, event, 1, true));
        scheduleImmediate(player, mind);
    }

    /** Hash of the mind's current personality profile, style traits and advanced script. */
    private static String memoryPersonalityStamp(ServerPlayer player, UUID mindId) {
        // Profile, style traits and advanced script are joined with newlines and hashed as UTF-8.
        // A change to any of them changes the stamp.
        MindPersonalitySavedData personality = MindPersonalitySavedData.get(player.f_8924_.m_129783_());
        String state = personality.profile(mindId) + "\n" + personality.styleTraits(mindId) + "\n"
                + personality.advancedScript(mindId);
        return MindMemoryArchive.hash(state.getBytes(StandardCharsets.UTF_8));
    }

    /** Builds a text archive of the conversation and long-term memories of this session. */
    public static MindMemoryArchive memorySnapshot(ServerPlayer player, UUID mindId) {
        PlayerMind mind = getMind(player, mindId);
        // Snapshots are refused for a missing or invalidated session. memoryStamp inherits this
        // refusal.
        if (mind == null || mind.invalidated) throw new MindMemoryFailure("denied");
        List<MindMemoryArchive.Turn> turns = mind.conversation.getTurns().stream()
                .map(turn -> new MindMemoryArchive.Turn(turn.speaker(), turn.message()))
                .toList();
        return new MindMemoryArchive(
                mindId,
                HiveWorldData.get(player.f_8924_.m_129783_()).getMindName(mindId),
                Instant.now().truncatedTo(ChronoUnit.SECONDS).toString(),
                memoryPersonalityStamp(player, mindId),
                List.copyOf(mind.longTermMemories),
                turns);
    }

    /** Combined stamp of memory content, revision, lifecycle state and personality revision. */
    public static String memoryStamp(ServerPlayer player, UUID mindId) {
        PlayerMind mind = getMind(player, mindId);
        HiveWorldData data = HiveWorldData.get(player.f_8924_.m_129783_());
        // Fields are joined with "/". Any change in content, memory revision, lives, respawn, body
        // stage, meta state or personality revision yields a different stamp.
        return memorySnapshot(player, mindId).contentStamp() + "/" + mind.memoryRevision.session() + "/"
                + mind.memoryRevision.value() + "/" + data.getDeathCount(mindId) + "/" + data.getRemainingLives(mindId)
                + "/" + data.getRespawnAt(mindId) + "/" + data.getBodyStage(mindId) + "/" + data.getMetaState(mindId)
                + "/" + MindPersonalitySavedData.get(player.f_8924_.m_129783_()).revision(mindId);
    }

    /**
     * Replaces the text memory of this session with the archive; only the text
     * fields of the stored player memory are overlaid, the rest is preserved.
     */
    public static void replaceTextMemory(ServerPlayer player, UUID mindId, MindMemoryArchive archive) {
        PlayerMind mind = getMind(player, mindId);
        // An archive from another mind is refused.
        if (mind == null || !mindId.equals(archive.sourceMindId())) throw new MindMemoryFailure("denied");
        HiveWorldData memoryData = HiveWorldData.get(player.f_8924_.m_129783_());
        // A copy of the stored memory taken before saving lets the merge below compare the old tag
        // with the newly saved one.
        CompoundTag preserved = memoryData.getPlayerMemory(mindId, player.m_20148_()).m_6426_();

        // The revision is advanced and pending chats are dropped before the conversation is
        // rebuilt, so queued chats that refer to the old memory are discarded.
        mind.memoryRevision.advance();
        MindMemoryRevision.discardPendingChats(mind.pendingEvents, mind.urgentEvents);
        mind.nextConversationOrigin = AIConversationOrigin.EVENT_DRIVEN;
        mind.lastRawResponse = "";
        mind.lastResponseTime = 0L;
        mind.conversation.clear();
        for (MindMemoryArchive.Turn turn : archive.conversation()) {
            mind.conversation.restoreTurn(turn.speaker(), turn.message());
        }
        mind.longTermMemories.clear();
        mind.longTermMemories.addAll(archive.longTerm());
        mind.recentHiveMessages.clear();
        mind.lastHiveMessage = "";
        mind.pendingAction = null;
        mind.lastSummonUnit = "";
        mind.lastSummonTick = -1000000L;
        saveMindToData(player, mind);

        CompoundTag changed = memoryData.getPlayerMemory(mindId, player.m_20148_());
        Map<String, Tag> before = new HashMap<>();
        Map<String, Tag> after = new HashMap<>();
        // Both tags are flattened to key maps so the import rules can decide per key which value
        // survives.
        for (String key : preserved.m_128431_()) {
            before.put(key, preserved.m_128423_(key));
        }
        for (String key : changed.m_128431_()) {
            after.put(key, changed.m_128423_(key));
        }
        CompoundTag merged = new CompoundTag();
        // Text fields come from the new save and all other keys keep their previous values. Every
        // value is copied into a fresh tag.
        MindMemoryImportRules.overlayTextFields(before, after)
                .forEach((key, value) -> merged.m_128365_(key, value.m_6426_()));
        memoryData.setPlayerMemory(mindId, player.m_20148_(), merged);
    }

    /**
     * Writes nothing unless persistence is configured and enabled, so with it off a mind's
     * memories last only while it stays in memory.
     */
    private static void saveMindToData(ServerPlayer player, PlayerMind mind) {
        if (HiveConfig.ENABLE_MEMORY_PERSISTENCE != null && HiveConfig.ENABLE_MEMORY_PERSISTENCE.get()) {
            HiveWorldData data = HiveWorldData.get(player.m_284548_().m_7654_().m_129783_());
            CompoundTag tag = data.getPlayerMemory(mind.mindId, player.m_20148_());
            
            // 保存长期记忆
            ListTag ltTag = new ListTag();
            for (String s : mind.longTermMemories) {
                ltTag.add(StringTag.m_129297_(s));
            }
            tag.m_128365_("LongTermMemories", ltTag);
            
            // 保存对话历史
            ListTag convTag = new ListTag();
            for (ConversationMemory.Turn t : mind.conversation.getTurns()) {
                CompoundTag tTag = new CompoundTag();
                tTag.m_128359_("Speaker", t.speaker());
                tTag.m_128359_("Message", t.message());
                convTag.add(tTag);
            }
            tag.m_128365_("Conversation", convTag);
            
            // 保存灾厄击杀记录
            tag.m_128405_("CalamityKills", mind.calamityKills);
            ListTag slainTag = new ListTag();
            for (String s : mind.killedCalamities) slainTag.add(StringTag.m_129297_(s));
            tag.m_128365_("KilledCalamities", slainTag);
            
            // 保存短期记忆
            ListTag recentTag = new ListTag();
            for (String msg : mind.recentHiveMessages) {
                recentTag.add(StringTag.m_129297_(msg));
            }
            tag.m_128365_("RecentMessages", recentTag);
            // A null last message is stored as an empty string, so after a reload it comes back as
            // "" rather than null.
            tag.m_128359_("LastMessage", mind.lastHiveMessage != null ? mind.lastHiveMessage : "");
            
            data.setPlayerMemory(mind.mindId, player.m_20148_(), tag);
        }
    }

    /**
     * Each list is cleared before it is filled, so loading replaces the current state instead of
     * appending to it. A missing key leaves that list empty, but a missing CalamityKills keeps the
     * current count.
     */
    private static void loadMindFromNBT(PlayerMind mind, CompoundTag tag) {
        // 恢复长期记忆
        mind.longTermMemories.clear();
        // NBT type 9 is a list. The element types read below are 8 for strings and 10 for
        // compounds, which must match what saveMindToData writes.
        if (tag.m_128425_("LongTermMemories", 9)) {
            ListTag ltTag = tag.m_128437_("LongTermMemories", 8);
            for (int i = 0; i < ltTag.size(); i++) {
                mind.longTermMemories.addLast(ltTag.m_128778_(i));
            }
        }
        
        // 恢复对话历史
        mind.conversation.clear();
        if (tag.m_128425_("Conversation", 9)) {
            ListTag convTag = tag.m_128437_("Conversation", 10);
            for (int i = 0; i < convTag.size(); i++) {
                CompoundTag tTag = convTag.m_128728_(i);
                mind.conversation.restoreTurn(tTag.m_128461_("Speaker"), tTag.m_128461_("Message"));
            }
        }
        
        // 恢复灾厄击杀记录
        if (tag.m_128441_("CalamityKills")) mind.calamityKills = tag.m_128451_("CalamityKills");
        mind.killedCalamities.clear();
        if (tag.m_128425_("KilledCalamities", 9)) {
            ListTag slainTag = tag.m_128437_("KilledCalamities", 8);
            for (int i = 0; i < slainTag.size(); i++) mind.killedCalamities.add(slainTag.m_128778_(i));
        }
        
        // 恢复短期记忆
        mind.recentHiveMessages.clear();
        if (tag.m_128425_("RecentMessages", 9)) {
            ListTag recentTag = tag.m_128437_("RecentMessages", 8);
            for (int i = 0; i < recentTag.size(); i++) {
                mind.recentHiveMessages.addLast(recentTag.m_128778_(i));
            }
        }
        if (tag.m_128441_("LastMessage")) mind.lastHiveMessage = tag.m_128461_("LastMessage");
    }

    public static void triggerSuccessEvent(ServerLevel level) {
        // The first online player whose active mind resolves decides the mind. If none resolves,
        // null is passed on.
        UUID mindId = null;
        for (ServerPlayer candidate : level.m_6907_()) {
            mindId = MindIdentityManager.resolveActiveMind(candidate);
            if (mindId != null) {
                break;
            }
        }
        triggerSuccessEvent(level, mindId);
    }

    public static void triggerSuccessEvent(ServerLevel level, UUID mindId) {
        ServerPlayer player = getFavoredPlayer(level, mindId);
        if (player == null) {
            return;
        }
        PlayerMind mind = getMind(player, mindId);

        // 1. 好感度设为满值
        mind.affection.set(HiveConfig.MAX_AFFECTION.get());
        HiveWorldData worldData = HiveWorldData.get(level.m_7654_().m_129783_());
        // The full value is also written to world data right away, so it does not depend on the
        // memory save below.
        worldData.setStoredAffection(mind.mindId, player.m_20148_(), mind.affection.get());

        // 2. 写入长期记忆
        rememberLongTerm(mind, "绝不遗忘的记忆：我已舍弃真菌肉身，在你的殊死保护下成功羽化为人类少女。我发誓永远陪伴你，深爱你。");

        // 3. 发送羽化成功事件
        addPendingEvent(player, mind, new HiveEvent(HiveEvent.Type.OTHER, level.m_46467_(),
                "【羽化大成功】你刚刚破茧成蝶！以绝美的人类少女姿态降临！玩家为你挡下了千军万马！请立刻向他表达狂热的爱意、劫后余生的庆幸以及极致的病娇依赖！",
                20, true));

        // 4. 立即持久化、安排回应并授予进度
        saveMindToData(player, mind);
        scheduleImmediate(player, mind);
        grantAdvancement(player, "mind_girl_born");
    }

    /**
     * 判断玩家是否免疫给定的孢子相关效果。
     */
    public static boolean isPlayerImmune(ServerPlayer player, ResourceLocation effectId) {
        if (effectId == null || player == null) return false;
        PlayerMind mind = getMind(player);
        if (mind == null) return false;
        // The threshold is inclusive: affection exactly at the configured value grants immunity.
        if (mind.affection.get() < HiveConfig.SPORE_IMMUNITY_AFFECTION_THRESHOLD.get()) {
            return false;
        }
        boolean multiplayer = HiveConfig.ENABLE_MULTIPLAYER.get();
        ServerPlayer favored = getFavoredPlayer(player);
        // With multiplayer disabled, every player above the threshold counts as favored.
        boolean isFavored = !multiplayer || (favored != null && favored.m_20148_().equals(player.m_20148_()));
        if (!isFavored) return false;
        
        // 孢子、真菌或感染相关的效果直接免疫
        String ns = effectId.m_135827_().toLowerCase(Locale.ROOT);
        String p = effectId.m_135815_().toLowerCase(Locale.ROOT);
        // Any effect from a namespace containing "spore" matches. For other namespaces, a
        // substring anywhere in the path is enough.
        if (ns.contains("spore") || p.contains("bile") || p.contains("mycelium") || p.contains("infection") || p.contains("marker") || p.contains("madness")) {
            return true;
        }
        
        // 普通中毒在刚挖掘孢子方块后的1秒内，也视作孢子毒雾
        long now = player.m_284548_().m_46467_();
        // The window is inclusive, so poison 20 ticks (one second) after mining still counts.
        if (p.contains("poison") && (now - mind.lastSporeBlockMineTick <= 20L)) {
            return true;
        }

        return false;
    }

    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        // 初始化 HiveBrain
        try {
            // MINDS is static and outlives a single server, so it is emptied on every start to
            // keep minds from an earlier session from carrying over.
            MINDS.clear();
            HiveBrain.INSTANCE.initialize(event.getServer());
        } catch (Exception e) {
            System.err.println("[Spore AI] HiveBrain 初始化失败: " + e);
        }
    }
    @SubscribeEvent
    public static void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        HiveWorldData data = HiveWorldData.get(player.m_284548_().m_7654_().m_129783_());

        try {
            HiveBrain.INSTANCE.ensureProto(player.f_8924_);
        } catch (Exception e) {
            // ignored
        }

        PlayerMind mind = getMind(player);
        if (mind == null) return;

        // Timers restart from the login time, so offline time is not treated as one long elapsed
        // interval.
        long now = player.m_284548_().m_46467_();
        mind.lastObservedGameTime = now;
        mind.lastApiTick = now;
        mind.lastAmbientThought = now;
        mind.lastHuntTick = now;
        mind.lastTrackingSample = now;
        mind.nextThinkTick = 0L;

        mind.tracking.initializeOrigin(HiveBrain.INSTANCE.getHiveOrigin(player));
        // Affection falls back to the configured initial value when nothing is stored for this
        // mind and player.
        mind.affection.set(data.getStoredAffection(mind.mindId, player.m_20148_(),
                HiveConfig.INITIAL_AFFECTION.get()));
        mind.affectionInitialized = true;
        mind.tracking.updateAffection(mind.affection);
        // 读取持久化的记忆
        if (HiveConfig.ENABLE_MEMORY_PERSISTENCE != null && HiveConfig.ENABLE_MEMORY_PERSISTENCE.get()) {
            CompoundTag memTag = data.getPlayerMemory(mind.mindId, player.m_20148_());
            loadMindFromNBT(mind, memTag);
        }
        
        // 首次登录时发放手册
        CompoundTag oldTag = data.getPlayerMemory(player.m_20148_());
        if (!oldTag.m_128471_("received_spore_guide")) {
            try {
                if (SporeGuideDelivery.give(player)) {
                    oldTag.m_128379_("received_spore_guide", true);
                    data.setPlayerMemory(player.m_20148_(), oldTag);
                }
            } catch (Exception e) {
                System.err.println("[Spore AI] 发送帕秋莉手册失败：" + e.getMessage());
            }
        }
        
        addPendingEvent(player, new HiveEvent(HiveEvent.Type.OTHER, now, 
                "【系统通知】玩家刚刚登录/重新连接了游戏。你可以根据目前的状况和养分余额，简短地欢迎他回来（如果不必要可保持沉默）。", 
                3, false));
                
        scheduleImmediate(player, mind);
        grantAdvancement(player, "root");
    }

    @SubscribeEvent
    public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        PlayerMind mind = getMind(player);
        if (mind != null) {
            saveMindToData(player, mind);
        }
    }

    private static void syncAffection(ServerPlayer player, PlayerMind mind) {
        if (player == null || player.m_284548_() == null) return;
        HiveWorldData data = HiveWorldData.get(player.m_284548_().m_7654_().m_129783_());
        if (HiveConfig.ALLOW_MULTIPLE_MIND_GIRL_ROMANCE != null
                && !HiveConfig.ALLOW_MULTIPLE_MIND_GIRL_ROMANCE.get()
                && data.getMetaState(mind.mindId) == 4) {
            // Comparisons use a 0.0001 tolerance so floating-point drift still counts as maxed.
            double max = HiveConfig.MAX_AFFECTION != null ? HiveConfig.MAX_AFFECTION.get() : 200.0;
            if (mind.affection.get() >= max - 0.0001) {
                // Another mind counts only if it is also in state 4 and has maxed affection stored
                // for this player. The negative-infinity default means minds with no record never
                // count.
                boolean another = data.getKnownMindIds().stream()
                    .filter(id -> !id.equals(mind.mindId))
                    .filter(id -> data.getMetaState(id) == 4)
                    .anyMatch(id -> data.getStoredAffection(id, player.m_20148_(), Double.NEGATIVE_INFINITY) >= max - 0.0001);
                if (another) {
                    double min = HiveConfig.MIN_AFFECTION != null ? HiveConfig.MIN_AFFECTION.get() : 0.0;
                    // The value is pulled just below the maximum: for max 200 the step is max(1,
                    // 1.0) = 1, giving 199; for max 1000 it is 5, giving 995. It never drops below
                    // the configured minimum.
                    mind.affection.set(Math.max(min, max - Math.max(1.0, Math.abs(max) * 0.005)));
                    player.m_5661_(Component.m_237115_("spore_ai.multiple_romance.disabled"), true);
                }
            }
        }
        // The value is always stored, after any pull-down above.
        data.setStoredAffection(mind.mindId, player.m_20148_(), mind.affection.get());
        checkHaremAdvancement(player, data);
    }

    private static void checkHaremAdvancement(ServerPlayer player, HiveWorldData data) {
        if (player == null || data == null) return;
        if (HiveConfig.ALLOW_MULTIPLE_MIND_GIRL_ROMANCE != null && !HiveConfig.ALLOW_MULTIPLE_MIND_GIRL_ROMANCE.get()) {
            revokeAdvancement(player, "modern_society_no_harem");
            return;
        }
        double max = HiveConfig.MAX_AFFECTION != null ? HiveConfig.MAX_AFFECTION.get() : 200.0;
        Set<UUID> completed = new HashSet<>();
        for (UUID mindId : data.getKnownMindIds()) {
            if (data.getMetaState(mindId) != 4) continue;
            double affection = data.getStoredAffection(mindId, player.m_20148_(), Double.NEGATIVE_INFINITY);
            if (affection >= max - 0.0001) completed.add(mindId);
        }
        // The size check runs first, so no grant is tried with fewer than two maxed minds.
        // Retaliation happens only when the grant call returns true.
        if (completed.size() >= 2 && grantAdvancement(player, "modern_society_no_harem")) {
            triggerHaremRetaliation(player, completed);
        }
    }

    private static void triggerHaremRetaliation(ServerPlayer player, Set<UUID> completed) {
        List<HumanoidMindEntity> attackers = new ArrayList<>();
        // Every level is searched, but only living girls whose mind is in the completed set join
        // in.
        for (ServerLevel level : player.f_8924_.m_129785_()) {
            for (Entity e : level.m_8583_()) {
                if (e instanceof HumanoidMindEntity girl && girl.m_6084_()
                        && completed.contains(MindIdentityManager.ensureMindId(girl))) {
                    attackers.add(girl);
                }
            }
        }
        for (int i = 0; i < attackers.size(); i++) {
            HumanoidMindEntity girl = attackers.get(i);
            // Attackers are spaced evenly on a circle of radius 2.5 around the player. With four
            // girls the angles are 0, 90, 180 and 270 degrees.
            double angle = Math.PI * 2.0 * i / Math.max(1, attackers.size());
            double tx = player.m_20185_() + Math.cos(angle) * 2.5;
            double tz = player.m_20189_() + Math.sin(angle) * 2.5;
            boolean arrived = girl.m_264318_(player.m_284548_(), tx, player.m_20186_(), tz, Set.of(),
                player.m_146908_() + 180.0f, 0.0f);
            // Only girls whose move call returned true strike.
            if (arrived) {
                // 到位后停止寻路，挥手并直接攻击玩家
                girl.m_21573_().m_26573_();
                girl.m_6710_(null);
                // The marker exists only for the swing and attack; the finally block removes it
                // even if the attack throws.
                girl.m_20049_("spore_ai_harem_strike");
                try {
                    girl.m_6674_(InteractionHand.MAIN_HAND);
                    girl.m_7327_(player);
                } finally {
                    girl.m_20137_("spore_ai_harem_strike");
                }
                girl.m_6710_(null);
            }
        }
        if (!attackers.isEmpty()) {
            player.m_5661_(Component.m_237115_("spore_ai.text.aa433fe5cc3e").m_130944_(ChatFormatting.DARK_RED, ChatFormatting.BOLD), true);
        }
    }

    private static void revokeAdvancement(ServerPlayer player, String key) {
        if (player == null || player.f_8924_ == null) return;
        ResourceLocation id = new ResourceLocation("spore_ai", key);
        Advancement adv = player.f_8924_.m_129889_().m_136041_(id);
        if (adv == null) return;
        AdvancementProgress progress = player.m_8960_().m_135996_(adv);
        // Revocation is skipped unless the advancement is done. Then every awarded criterion is
        // revoked.
        if (!progress.m_8193_()) return;
        for (String criterion : progress.m_8220_()) player.m_8960_().m_135998_(adv, criterion);
    }

    /**
     * 仅在蜂巢肿瘤恢复阶段返回附加的对话上下文，否则返回空字符串。
     */
    private static String buildLifecycleDialogueContext(ServerPlayer player, UUID mindId) {
        if (player == null || mindId == null) return "";
        HiveWorldData data = HiveWorldData.get(player.m_284548_().m_7654_().m_129783_());
        if (!data.isNativeTumorRecovery(mindId)) return "";
        return """

========== 【蜂巢肿瘤恢复阶段】 ==========
你当前的核心躯体是正在再生的蜂巢肿瘤。你的身份、人格、记忆和与玩家的关系仍然属于同一个心智。
当前恢复阶段只允许与玩家进行对话；你暂时无法移动、战斗、召唤、部署、实现愿望或执行其他会改变世界的行为。
只把这些当作当前事实；如何表达仍由玩家为这个心智设置的人格决定，不要照着本段说明复述，也不要使用内部阶段名。
""";
    }

    private static boolean canUseOrdinaryChat(ServerPlayer player, UUID mindId) {
        if (player == null || mindId == null) return false;
        HiveWorldData data = HiveWorldData.get(player.m_284548_().m_7654_().m_129783_());
        MultiMindWorldData multiData = MultiMindWorldData.get(player.m_284548_().m_7654_().m_129783_());
        // The tumor phase of recovery still allows chat; only the other recovery phases count as a
        // running rebuild. A non-negative respawn time is passed as a pending respawn.
        boolean runningNativeRebuild = data.isNativeRecoveryActive(mindId) && !data.isNativeTumorRecovery(mindId);
        return MindLifecycleRules.canUseOrdinaryChat(
            multiData.isArchived(mindId), data.isPermanentlyDead(mindId),
            runningNativeRebuild, data.getRespawnAt(mindId) >= 0);
    }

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

    // 临时召唤的随从及其消失时间
    private static final class TempMinion {
        /**
         * Identity of a minion spawned for a limited time. It is stored by UUID, not by reference.
         */
        final UUID entityId;
        /**
         * Absolute game tick at which the minion expires. It is built as the current game time
         * plus a tick count, e.g. gameTime + 120 for six seconds at 20 ticks per second.
         */
        final long despawnTime;

        TempMinion(UUID entityId, long despawnTime) {
            this.entityId = entityId;
            this.despawnTime = despawnTime;
        }
    }

    // 交互拦截
    @SubscribeEvent
    public static void onEntityInteract(PlayerInteractEvent.EntityInteract event) {
        // Only main-hand events go further, so each interaction is handled once. The other hand is
        // still cancelled on peaceful helpers so it cannot act on them.
        if (event.getLevel().m_5776_()) return;
        if (event.getHand() != InteractionHand.MAIN_HAND) {
            if (event.getTarget() instanceof Mob m && m.m_19880_().contains("spore_peaceful_helper")) {
                event.setCanceled(true);
                event.setCancellationResult(InteractionResult.FAIL);
            }
            return;
        }
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (!(event.getTarget() instanceof Mob targetMob)) return;

        // A scanner only reports on spore entities; on any other mob it falls through to the
        // normal handling.
        if (isSporeScanner(player.m_21205_())) {
            if (HiveBrain.isSporeEntity(targetMob)) {
                player.m_5661_(MindAffiliationInspection.describe(player.f_8924_, player, targetMob), false);
                return;
            }
        }

        // Binding runs before the tag branches below, so a mind entity that also has one of those
        // tags is bound and then handled by that branch as well.
        if (MindIdentityManager.isMindEntity(targetMob)) {
            UUID mindId = MindIdentityManager.ensureMindId(targetMob);
            if (!MindIdentityManager.bind(player, mindId)) return;
            PlayerMind selectedMind = getMind(player);
            if (selectedMind == null) return;

            selectedMind.tracking.initializeOrigin(targetMob.m_20182_());
            syncMindStats(player, mindId);

            if (MindIdentityManager.shouldShowIdentityDetails(player.f_8924_)) {
                HiveWorldData data = HiveWorldData.get(player.m_284548_().m_7654_().m_129783_());
                String name = data.getMindName(mindId);
                player.m_5661_(
                        Component.m_237110_("spore_ai.text.c7b7fe638c79", name,
                                MindIdentityManager.shortId(mindId)).m_130940_(ChatFormatting.ITALIC), true);
            }
        }

        // Peaceful helpers are excluded here. The event is cancelled before the ownership check,
        // so a stranger's click is swallowed too.
        if (targetMob.m_19880_().contains("spore_helper") && !targetMob.m_19880_().contains("spore_peaceful_helper") && player.m_6144_() && player.m_21205_().m_41619_()) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.SUCCESS);
            if (!MindIdentityManager.isOwnedHelper(targetMob, player)) {
                player.m_5661_(Component.m_237115_("spore_ai.text.78fdc20c1287"), true);
                return;
            }
            PlayerMind mind = getMind(player);
            if (mind == null) return;
            dismissHelper(player, targetMob, mind);
            player.m_5661_(Component.m_237115_("spore_ai.system.recall.single").m_130940_(ChatFormatting.ITALIC), true);
        }
        else if (targetMob.m_19880_().contains("spore_sacrificer")) {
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

            // These three items go to metamorphosis instead of the normal sacrifice. The item is
            // consumed only after onItemSacrificed has seen the full stack.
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
                // Refusing at 1 or less means drained is always positive below: the shift path
                // drains health - 1 and the normal path at least half.
                if (health <= 1.0f) {
                    player.m_5661_(Component.m_237115_("spore_ai.text.654d71a53d38").m_130940_(ChatFormatting.ITALIC), true);
                    return;
                }

                boolean isShift = player.m_6144_();
                float drained = isShift ? (health - 1.0f) : (health / 2.0f);
                
                // Halving alone can leave under 1 health when health is below 2. For example, 1.5
                // drains 0.75 and leaves 0.75, so the drain is capped at 0.5 to leave exactly 1.
                if (!isShift && (health - drained) < 1.0f) {
                    drained = health - 1.0f; // 保底留下 1 点血，防止误杀
                }

                // 💀 视觉：玩家失去鲜血与灵魂
                player.m_21219_();
                // health was read before this call, so drained and the value set next come from
                // the health before the call.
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

                player.m_284548_().m_8767_(ParticleTypes.f_123798_, player.m_20185_(), player.m_20186_() + 1.0, player.m_20189_(), 30 * particleMult, 0.3, 0.3, 0.3, 0.1);
                player.m_284548_().m_8767_(ParticleTypes.f_123784_, targetMob.m_20185_(), targetMob.m_20188_(), targetMob.m_20189_(), 80 * particleMult, 0.3, 0.3, 0.3, 0.05);
                player.m_284548_().m_8767_(ParticleTypes.f_123746_, player.m_20185_(), player.m_20186_() + 1.0, player.m_20189_(), 20 * particleMult, 0.4, 0.5, 0.4, 0.05);

                // 💥 献祭后的临时效果，潜行时更强更久
                player.m_7292_(new MobEffectInstance(MobEffects.f_19613_, isShift ? 400 : 200, isShift ? 1 : 0, false, false, true));
                player.m_7292_(new MobEffectInstance(MobEffects.f_19597_, isShift ? 200 : 100, 1, false, false, true));
                player.m_7292_(new MobEffectInstance(MobEffects.f_19604_, isShift ? 160 : 100, 1, false, false, true));
                if (isShift) {
                    player.m_7292_(new MobEffectInstance(MobEffects.f_19610_, 60, 0, false, false, true));
                }

                // The cast truncates. For example, 20 health without shift drains 10 and gives 400
                // points; with shift it drains 19 and gives 760.
                int value = (int) (drained * 40.0f); // 每点生命值 40 积分
                // 积分记入当前玩家
                data.addPlayerPoints(player.m_20148_(), value);
                grantAdvancement(player, "sacrifice");

                long now = player.m_284548_().m_46467_();
                long mindHibernationUntil = data.getHibernationUntil(mind.mindId);
                boolean isHibernating = now < mindHibernationUntil;

                if (isHibernating) {
                    // Each point removes 20 from the hibernation end, so 400 points shorten it by
                    // 8000. The long literal keeps the multiplication in long arithmetic.
                    long reduction = value * 20L;
                    mindHibernationUntil -= reduction;
                    data.setHibernationUntil(mind.mindId, mindHibernationUntil);

                    // The end time may now lie before now; it is stored as is, and this check
                    // means the sacrifice ended hibernation.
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
                return; // 拦截本次献祭
            }

            // With the same check that sets isShift, the whole held stack is sacrificed; otherwise
            // only one item. For example, 16 items worth 5 each give 80, below the 100 message
            // threshold.
            int count = player.m_6144_() ? heldItem.m_41613_() : 1;
            int value = getSacrificeValue(heldItem) * count;

            // The stack is shrunk before points are added, so value must already be computed from
            // the pre-shrink count.
            heldItem.m_41774_(count);
            player.f_36095_.m_38946_();

            // 献祭积分记入当前玩家
            data.addPlayerPoints(player.m_20148_(), value);
            grantAdvancement(player, "sacrifice");
            player.m_284548_().m_5594_(null, targetMob.m_20183_(), SoundEvents.f_11912_, SoundSource.HOSTILE, 1.0F, 1.0F);
            player.m_284548_().m_8767_(ParticleTypes.f_123784_, targetMob.m_20185_(), targetMob.m_20188_(), targetMob.m_20189_(), 30 * count, 0.3, 0.3, 0.3, 0.05);

            long now = player.m_284548_().m_46467_();
            long mindHibernationUntil = data.getHibernationUntil(mind.mindId);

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
                // value already includes the stack count, so a large shift sacrifice reaches 100
                // sooner than a single item.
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
                player.m_284548_().m_5594_(null, targetMob.m_20183_(), SoundEvents.f_12507_, SoundSource.HOSTILE, 1.0F, 1.0F);
                player.m_5661_(Component.m_237115_("spore_ai.text.e53b64ac2451").m_130940_(ChatFormatting.ITALIC), true);
                return;
            }
            ItemStack heldItem = player.m_21205_();
            // Returns before the pending fields are cleared, so the pending enchant and its cost
            // remain for a later try.
            if (heldItem.m_41619_()) {
                player.m_284548_().m_5594_(null, targetMob.m_20183_(), SoundEvents.f_12507_, SoundSource.HOSTILE, 1.0F, 1.0F);
                player.m_5661_(Component.m_237115_("spore_ai.text.8b608decb11b").m_130940_(ChatFormatting.ITALIC), true);
                return;
            }
            // Normalised with the ROOT locale so lowercasing does not depend on the server locale.
            // For example, " Sharpness " becomes "minecraft:sharpness".
            String cleanId = mind.pendingEnchantId.trim().toLowerCase(Locale.ROOT);
            if (!cleanId.contains(":")) cleanId = "minecraft:" + cleanId;

            boolean success = false;
            boolean invalidId = false;
            boolean isConflict = false;
            boolean invalidItem = false;
            // ResourceLocation rejects malformed ids by throwing. Any exception in this block,
            // including from applying the enchantment, counts as an invalid id.
            try {
                Optional<Enchantment> optEnchant = BuiltInRegistries.f_256876_.m_6612_(new ResourceLocation(cleanId));
                if (optEnchant.isPresent()) {
                    Enchantment enchantment = optEnchant.get();
                    if (enchantment.m_6081_(heldItem)) { // 检测该附魔是否对手持物品有效
                        boolean compatible = true;
                        // The new enchantment must be compatible with every existing one; a single
                        // conflict aborts.
                        for (Enchantment existing : EnchantmentHelper.m_44831_(heldItem).keySet()) {
                            if (!enchantment.m_44695_(existing)) {
                                compatible = false;
                                break;
                            }
                        }
                        if (compatible) {
                            // 与已有附魔兼容时，按上限截断等级后附魔
                            int maxAllowed = enchantment.m_6586_();
                            // Clamped to the range 1 to maxAllowed. For example, a pending level
                            // of 10 with a max of 5 gives 5, and a pending level of 0 gives 1.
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
                // Eleven points with t from 0.0 to 1.0 inclusive, so both eye positions get
                // particles.
                for (int i = 0; i <= 10; i++) {
                    double t = i / 10.0;
                    double px = start.f_82479_ + (end.f_82479_ - start.f_82479_) * t;
                    double py = start.f_82480_ + (end.f_82480_ - start.f_82480_) * t;
                    double pz = start.f_82481_ + (end.f_82481_ - start.f_82481_) * t;
                    player.m_284548_().m_8767_(ParticleTypes.f_123809_, px, py, pz, 3, 0.1, 0.1, 0.1, 0.05);
                }

                // 强制向客户端同步背包槽位，让附魔立即显示
                player.m_21008_(InteractionHand.MAIN_HAND, heldItem);
                // One packet per slot whose container is the same object as m_150109_; other slots
                // in this menu are not sent.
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

                // Cleared only after success, so a second click cannot apply the same enchantment
                // again.
                mind.pendingEnchantId = "";
                mind.pendingEnchantLevel = 0;
                mind.pendingEnchantCost = 0;
                // 附魔者登记为临时随从，1200 刻后到期
                mind.tempMinions.removeIf(m -> m.entityId.equals(targetMob.m_20148_()));
                // The expiry is absolute: the current value of m_46467_ plus 1200 ticks.
                mind.tempMinions.add(new TempMinion(targetMob.m_20148_(), player.m_284548_().m_46467_() + 1200L));
                mind.helperIdleTicks.put(targetMob.m_20148_(), 0);
                mind.enchanterActiveUntil = player.m_284548_().m_46467_() + 1200L;
                player.m_5661_(Component.m_237115_("spore_ai.text.6fb11eeadb56").m_130940_(ChatFormatting.ITALIC), true);
            } else {
                // 失败：退积分
                player.m_284548_().m_5594_(null, targetMob.m_20183_(), SoundEvents.f_12507_, SoundSource.HOSTILE, 1.0F, 1.0F);
                HiveWorldData data = HiveWorldData.get(player.m_284548_().m_7654_().m_129783_());
                // 积分退还给当前玩家
                data.addPlayerPoints(player.m_20148_(), mind.pendingEnchantCost);
                mind.pendingEnchantId = "";
                mind.pendingEnchantLevel = 0;
                mind.pendingEnchantCost = 0;

                // Every failure path sets exactly one of these flags, so one message is always
                // shown.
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
        // Peaceful helpers have every target change cancelled, whatever the new target is.
        if (event.getEntity() instanceof Mob mob && mob.m_19880_().contains("spore_peaceful_helper")) {
            event.setCanceled(true);
            return;
        }
        // Only spore entities are filtered by canNativeRivalTarget. This branch always returns, so
        // the player branch never sees these targets.
        if (event.getNewTarget() instanceof HumanoidMindEntity girl) {
            if (HiveBrain.isSporeEntity(event.getEntity())) {
                if (event.getEntity() instanceof Mob attacker && !MindConflictManager.canNativeRivalTarget(attacker, girl)) {
                    event.setCanceled(true);
                }
            }
            return;
        }

        if (event.getNewTarget() instanceof ServerPlayer player) {
            if (!HiveBrain.isSporeEntity(event.getEntity())) return;

            PlayerMind mind = getMind(player);
            if (mind == null) return;

            if (event.getEntity() instanceof Mob mob) {
                // Only the player's own helpers hold back, and only at or above the configured
                // threshold. Other spore entities may still target the player.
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
     * Owned helpers within 32 blocks of the player's box are pointed at the attacker. Those
     * failing m_6084_ or already targeting the attacker are skipped, so their target is not reset.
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

    @SubscribeEvent
    public static void onLivingDeath(LivingDeathEvent event) {
        LivingEntity entity = event.getEntity();
        // May be null. Later code only uses it behind instanceof or null checks, except the spore
        // check in the point-award branch.
        Entity attacker = event.getSource().m_7639_();

        if (entity instanceof HumanoidMindEntity mindGirl) {
            // Cancelled for every mind girl. This happens before the server-level check and
            // whether or not a master is found.
            event.setCanceled(true);
            if (mindGirl.m_9236_() instanceof ServerLevel level) {
                // World data is always taken from the level returned by m_129783_. Every dimension
                // therefore reads and writes the same store.
                HiveWorldData data = HiveWorldData.get(level.m_7654_().m_129783_());
                UUID mindId = MindIdentityManager.ensureMindId(mindGirl);
                // The dormant flag is set before the master lookup, so it persists even when no
                // favored player is found and no totem is handed out.
                data.setMindGirlDormant(mindId, true);
                ServerPlayer master = getFavoredPlayer(level, mindId);

                if (master != null) {
                    ItemStack totem = new ItemStack(Sporeai.HIVE_TOTEM.get());
                    CompoundTag tag = new CompoundTag();
                    tag.m_128379_("mind_girl_dormant", true);
                    tag.m_128359_("mind_id", mindId.toString());
                    totem.m_41751_(tag);
                    totem.m_41714_(Component.m_237115_("spore_ai.text.0972b49dc06e").m_130940_(ChatFormatting.ITALIC));

                    // If adding the totem to the inventory returns false, the second call is the
                    // fallback, so the totem is never silently lost.
                    if (!master.m_150109_().m_36054_(totem)) master.m_36176_(totem, false);

                    master.m_5661_(Component.m_237115_("spore_ai.text.c4a61a6705b4").m_130940_(ChatFormatting.ITALIC), true);

                    level.m_8767_(ParticleTypes.f_123784_, mindGirl.m_20185_(), mindGirl.m_20186_() + 1.0, mindGirl.m_20189_(), 200, 1.0D, 1.0D, 1.0D, 0.1D);
                    level.m_5594_(null, mindGirl.m_20183_(), SoundEvents.f_12556_, SoundSource.HOSTILE, 1.0F, 1.0F);

                    PlayerMind masterMind = getMind(master, mindId);
                    addPendingEvent(master, masterMind, new HiveEvent(HiveEvent.Type.OTHER, level.m_46467_(),
                            "\u3010\u4e25\u91cd\u8b66\u544a\u3011\u4f60\u7684\u5fc3\u667a\u5a18\u6218\u6b7b\u4e86\uff01\u5979\u7684\u7269\u7406\u8eaf\u4f53\u5d29\u6e83\uff0c\u5316\u4e3a\u4e86\u4f11\u7720\u6838\u5fc3\uff08\u56fe\u817e\uff09\u4fdd\u5b58\u5728\u4f60\u7684\u80cc\u5305\u4e2d\u3002\u4f60\u9700\u8981\u6536\u96c65000\u70b9\u517b\u5206\uff0c\u6f5c\u884c\u53f3\u952e\u56fe\u817e\u6765\u91cd\u5851\u5979\uff01\u5982\u679c\u4f60\u5728\u6b64\u671f\u95f4\u6b7b\u4ea1\uff0c\u5979\u5c06\u7c89\u788e\u6838\u5fc3\u66ff\u4f60\u6321\u4e0b\u81f4\u6b7b\u4f24\u5bb3\uff0c\u4f46\u5979\u4f1a\u5f7b\u5e95\u6d88\u5931\uff08\u6c38\u4e45\u6b7b\u4ea1\uff09\uff01",
                            20, true));
                    scheduleImmediate(master, masterMind);
                }

                // Runs whether or not a master was found, so the body is always removed once the
                // death is cancelled.
                mindGirl.m_146870_();
            }
            return;
        }

        // 监听玩家死亡
        if (entity instanceof ServerPlayer player) {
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
            // Only scanned when the config flag is on. The first dormant totem in slot order is
            // the one consumed.
            if (HiveConfig.ENABLE_TOTEM_PERMADEATH_RESCUE.get()) {
                for (int i = 0; i < player.m_150109_().m_6643_(); i++) {
                    ItemStack stack = player.m_150109_().m_8020_(i);
                    if (isDormantTotem(stack)) {
                        dormantTotem = stack;
                        break;
                    }
                }
            }

            // dormantTotem starts as the empty stack, so this branch runs only when the scan found
            // a totem.
            if (!dormantTotem.m_41619_()) {
                UUID destroyedMindId = getDormantTotemMindId(dormantTotem);
                // A totem whose tag carries no mind id falls back to the player's current mind.
                if (destroyedMindId == null) destroyedMindId = mind.mindId;

                // 代价：消耗并粉碎不死图腾
                dormantTotem.m_41774_(1);
                event.setCanceled(true);

                // 复活与 Buff 赋予
                player.m_21153_(player.m_21233_());
                player.m_21219_();
                // Durations are in ticks: 900 is 45 s, 200 is 10 s, 800 is 40 s. Amplifier 2 is
                // effect level III.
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

                // The totem rescue takes priority, so a player holding a dormant totem never
                // reaches the dormancy gate or the lethal rescue.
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
            // With multiplayer disabled every player counts as favored. Otherwise only the player
            // whose UUID matches the favored player qualifies, and a null favored player qualifies
            // nobody.
            boolean isFavored = !isMpMap || (favoredPlayer != null && favoredPlayer.m_20148_().equals(player.m_20148_()));

            if (mind.affection.get() >= HiveConfig.LETHAL_RESCUE_AFFECTION_THRESHOLD.get() && isFavored) {
                long gameTime = player.m_284548_().m_46467_();
                // Minutes converted to ticks before the cast, e.g. 5 minutes gives 5 × 60 × 20 =
                // 6000 ticks.
                long cooldown = (long) (HiveConfig.LETHAL_RESCUE_COOLDOWN_MINUTES.get() * 60 * 20);

                // A negative lastRescueTick means no rescue has happened yet. The comparison is
                // strict, so a death exactly cooldown ticks after the last rescue is still
                // refused.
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

                    // The cooldown starts only after the points are paid, so a failed payment does
                    // not use up the cooldown.
                    mind.lastRescueTick = gameTime;
                    data = HiveWorldData.get((player.m_284548_()).m_7654_().m_129783_());
                    data.setHasRescued(mind.mindId, true);

                    // Cancelled before either mode runs, so both the totem-style and the teleport
                    // rescue keep the player alive.
                    event.setCanceled(true);
                    ChatFormatting[] colors = {ChatFormatting.DARK_RED, ChatFormatting.RED, ChatFormatting.DARK_PURPLE, ChatFormatting.DARK_GREEN};
                    // One color is picked per rescue and shared by the title and subtitle of
                    // whichever mode runs.
                    ChatFormatting color = colors[ThreadLocalRandom.current().nextInt(colors.length)];

                    // 模式分歧
                    if (HiveConfig.LETHAL_RESCUE_MODE.get() == HiveConfig.RescueMode.TOTEM) {
                        // Health is set to a fixed 1.0 rather than raised, unlike the teleport
                        // mode, which keeps at least 4.0.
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
                        // Each pair holds the title key at index 0 and the subtitle key at index
                        // 1.
                        String[] texObj = texts[ThreadLocalRandom.current().nextInt(texts.length)];

                        // Timing is sent before the texts: 5 ticks fade in, 50 stay and 15 fade
                        // out.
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
                        ServerLevel targetLevel = sourceLevel;
                        HiveConfig.TeleportDestination dest = HiveConfig.LETHAL_RESCUE_TELEPORT_DESTINATION.get();

                        if (dest == HiveConfig.TeleportDestination.PLAYER_SPAWN) {
                            // The respawn dimension may not resolve to a loaded level, in which
                            // case the fallback below is used.
                            targetLevel = player.f_8924_.m_129880_(player.m_8963_());
                            if (targetLevel == null) targetLevel = player.f_8924_.m_129783_();
                            BlockPos respawn = player.m_8961_();

                            // With no respawn position set, the level's shared spawn is used
                            // instead.
                            if (respawn != null) {
                                targetPos = Vec3.m_82539_(respawn);
                                int y = targetLevel.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, respawn.m_123341_(), respawn.m_123343_());
                                // The stored Y is raised to one block above the highest
                                // motion-blocking, non-leaf block, so the player does not land
                                // inside terrain.
                                targetPos = new Vec3(targetPos.f_82479_, Math.max(targetPos.f_82480_, y + 1), targetPos.f_82481_);
                            } else {
                                targetPos = Vec3.m_82539_(targetLevel.m_220360_());
                                int y = targetLevel.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, (int) targetPos.f_82479_, (int) targetPos.f_82481_);
                                targetPos = new Vec3(targetPos.f_82479_, Math.max(targetPos.f_82480_, y + 1), targetPos.f_82481_);
                            }
                        } else {
                            // The hive destinations always use the level from m_129783_, whatever
                            // dimension the player died in.
                            targetLevel = player.f_8924_.m_129783_(); // 虫母巢穴强制主世界
                            Vec3 origin = HiveBrain.INSTANCE.getHiveOrigin(player);
                            if (dest == HiveConfig.TeleportDestination.HIVE_NEARBY) {
                                int radius = HiveConfig.LETHAL_RESCUE_TELEPORT_RADIUS.get();
                                // A random point on a circle of exactly radius blocks around the
                                // hive origin, e.g. radius 16 puts x between origin −16 and origin
                                // +16.
                                double angle = ThreadLocalRandom.current().nextDouble(0, Math.PI * 2);
                                double rx = origin.f_82479_ + Math.cos(angle) * radius;
                                double rz = origin.f_82481_ + Math.sin(angle) * radius;
                                int groundY = targetLevel.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, (int) rx, (int) rz);
                                // The floor of the world's minimum height plus 2 covers columns
                                // whose heightmap reports nothing above the bottom.
                                targetPos = new Vec3(rx, Math.max(targetLevel.m_141937_() + 2, groundY + 1), rz);
                            } else {
                                int groundY = targetLevel.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, (int) origin.f_82479_, (int) origin.f_82481_);
                                // Jitters x and z by up to ±1 block around the origin. y uses the
                                // larger of the origin's Y and one above ground.
                                targetPos = new Vec3(origin.f_82479_ + (ThreadLocalRandom.current().nextDouble() - 0.5) * 2, Math.max(origin.f_82480_, groundY + 1), origin.f_82481_ + (ThreadLocalRandom.current().nextDouble() - 0.5) * 2);
                            }
                        }


                        // A different dimension needs the dimension-changing call. Within one
                        // level a plain position change is enough.
                        if (sourceLevel != targetLevel) {
                            player.m_8999_(targetLevel, targetPos.f_82479_, targetPos.f_82480_, targetPos.f_82481_, player.m_146908_(), player.m_146909_());
                        } else {
                            player.m_6021_(targetPos.f_82479_, targetPos.f_82480_, targetPos.f_82481_);
                        }


                        // Health is raised to at least 4.0 and never lowered.
                        player.m_21153_(Math.max(player.m_21223_(), 4.0F));
                        player.m_21219_();
                        // 2400 ticks is two minutes.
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
                                // The helper is placed 2.5 blocks along the player's horizontal
                                // look direction from the landing point. The vertical look
                                // component is ignored.
                                Vec3 buffVec = targetPos.m_82520_(look.f_82479_ * 2.5, 0, look.f_82481_ * 2.5);
                                BlockPos bp = BlockPos.m_274446_(buffVec);
                                int gy = targetLevel.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, bp.m_123341_(), bp.m_123343_());
                                // Unlike the player's landing Y, this uses the ground height
                                // without +1. It is floored at the world's minimum height plus 2.
                                buffVec = new Vec3(buffVec.f_82479_, Math.max(targetLevel.m_141937_() + 2, gy), buffVec.f_82481_);

                                // Yaw offset by 180 degrees so the helper faces the player.
                                buff.m_7678_(buffVec.f_82479_, buffVec.f_82480_, buffVec.f_82481_, player.m_146908_() + 180.0f, 0.0f);
                                MindIdentityManager.markHelper(buff, player);
                                buff.m_20049_("spore_buffer");
                                makeDeliveryProp(buff);
                                buff.m_21563_().m_24960_(player, 360.0F, 360.0F);

                                targetLevel.m_7967_(buff);
                                spawnEmergeEffect(targetLevel, buffVec, buff);
                                // Tracked to expire 120 ticks (6 s) after the rescue.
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

                        // Only the teleport mode saves the mind here. The totem mode relies on the
                        // calls that follow.
                        saveMindToData(player, mind);
                    }
                    // Both rescue modes end here. The advancement, the immediate schedule and the
                    // return apply to either mode.
                    grantAdvancement(player, "lethal_rescue");
                    scheduleImmediate(player, mind);
                    return;
                }
            }
        }

        // 监听普通生物死亡，计算并增加击杀者对应的营养/感染积分
        if (!(entity instanceof ServerPlayer) && !HiveBrain.isSporeEntity(entity)) {
            String mobId = BuiltInRegistries.f_256780_.m_7981_(entity.m_6095_()).toString();

            // 复用危险等级估量
            int rawDanger = estimateNormalMobDanger(mobId);

            // 计算转化为营养/感染度的点数 (变量名叫 dangerScore，实则是给发育点的)
            int dangerScore = rawDanger * 3;

            // 精确定位：谁杀的？把真实的点数分给谁！
            if (attacker instanceof ServerPlayer p) {
                HiveWorldData pData = HiveWorldData.get(p.m_284548_().m_7654_().m_129783_());
                // A player killer is credited directly in world data.
                pData.addPlayerPoints(p.m_20148_(), dangerScore);
            } else if (HiveBrain.isSporeEntity(attacker)) {
                // A spore killer is credited only when it carries a helper mind id and lives in a
                // server level.
                UUID helper = MindIdentityManager.getHelperMindId(attacker);
                if (helper != null && attacker.m_9236_() instanceof ServerLevel sl) {
                    HiveBrain.INSTANCE.addInfectionPoints(sl.m_7654_(), helper, dangerScore);
                }
            }
        }

        if (entity instanceof Mob tumor && tumor.m_9236_() instanceof ServerLevel level && MindIdentityManager.isHiveTumor(entity)) {
            MindCoreLifecycleService.onTrackedTumorDestroyed(level, tumor, level.m_46467_());
        }

        if (entity instanceof Mob mob && mob.m_9236_() instanceof ServerLevel l) {
            ResourceLocation protoId = BuiltInRegistries.f_256780_.m_7981_(mob.m_6095_());
            if (protoId != null && "spore:proto".equals(protoId.toString())) {
                HiveWorldData data = HiveWorldData.get(l.m_7654_().m_129783_());
                UUID protoMindId = MindIdentityManager.ensureMindId(mob);
                // An untracked proto ends handling here, so none of the later kill statistics run
                // for it.
                if (!data.isTrackedProto(protoMindId, mob)) return;
                long gameTime = l.m_46467_();
                UUID killerMindId = MindAffiliationManager.getAffiliatedMindId(attacker);
                // A kill counts as a rival's only when the killer is affiliated with a different
                // mind than the proto's own.
                boolean killedByRivalMind = killerMindId != null && !killerMindId.equals(protoMindId);

                // A successful metamorphosis cancels the death and skips the lifecycle update
                // entirely.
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
                // With no lifecycle event nothing is reported to players.
                if (lifecycleEvent == null) {
                    return;
                }
                boolean isPermanentlyDead = lifecycleEvent.permanentlyDead();
                ServerPlayer nearbyPlayer = findNearestPlayer(l, mob);

                if (nearbyPlayer != null) {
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
                // Every tracked proto death ends here, so it never counts toward the player-kill
                // statistics below.
                return;
            }
        }

        // 检查击杀者是否为玩家
        if (!(attacker instanceof ServerPlayer player)) return;

        ResourceLocation id = BuiltInRegistries.f_256780_.m_7981_(entity.m_6095_());
        if (id == null) return;
        String mobId = id.toString();

        PlayerMind mind = getMind(player);

        // 没有对应心智时不处理
        if (mind == null) return;

        // 更新统计数据与成就
        if (mobId.startsWith("spore:")) {
            int danger = estimateSporeDanger(mobId);
            // A danger of 4 or more counts as a powerful kill. A danger of exactly 5 also counts
            // as a calamity.
            boolean beyondTwo = danger >= 4;

            mind.sporeKills++;
            if (danger == 5) {
                mind.calamityKills++;
                mind.killedCalamities.add(mobId);
                // Checked on every calamity kill. It is based on the number of entries in
                // killedCalamities, separate from the raw calamityKills count.
                if (mind.killedCalamities.size() >= 3) grantAdvancement(player, "all_calamities_slain");
                if (mind.calamityKills >= 2) {
                    grantAdvancement(player, "calamity_slayer");
                }
            }

            // 好感度变动及同步
            if (HiveConfig.ENABLE_AFFECTION.get()) {
                // The affection change depends only on whether the kill was powerful. Syncing
                // happens right after each change.
                mind.affection.onSporeKill(beyondTwo);
                syncAffection(player, mind);
            }

            if (beyondTwo) {
                addPendingEvent(player, new HiveEvent(
                        HiveEvent.Type.PLAYER_KILLED_POWERFUL_SPORE, player.m_284548_().m_46467_(),
                        "\u3010\u771f\u5b9e\u6218\u6597\u4e8b\u5b9e\u3011\u73a9\u5bb6\u6740\u6b7b\u4e86\u9ad8\u9636\u5b50\u4f53\uff1a" + mobId, 8, true));
                // Only powerful spore kills trigger an immediate schedule. Ordinary spore kills
                // update stats silently.
                scheduleImmediate(player, mind);
            }
        } else {
            // 普通生物击杀的好感度变动
            if (HiveConfig.ENABLE_AFFECTION.get()) {
                // A normal mob counts as dangerous from an estimated danger of 2 upward.
                mind.affection.onMobKill(estimateNormalMobDanger(mobId) >= 2);
                syncAffection(player, mind);
            }
        }
    }

    @SubscribeEvent
    public static void onEntityJoinLevel(EntityJoinLevelEvent event) {
        if (event.getLevel().m_5776_())
            return;

        if (event.getEntity() instanceof HumanoidMindEntity mindGirl) {
            if (event.getLevel() instanceof ServerLevel level) {
                // Entities in the cocoon insertion scope are skipped entirely: they get no mind id
                // and no remembered location.
                if (MindCocoonInsertionScope.contains(mindGirl)) {
                    return;
                }

                UUID mindId = MindIdentityManager.ensureMindId(mindGirl);
                // The data always comes from the m_129783_() level, whichever level fired the
                // event.
                HiveWorldData data = HiveWorldData.get(level.m_7654_().m_129783_());

                data.rememberMindLocation(mindId, mindGirl);

                // A mind counts as needing revival when it is dormant or its meta state is
                // anything but 4. The block below forces it back to 4, so a second join of the
                // same mind won't repeat the totem consumption or the event.
                boolean needsRevive = data.isMindGirlDormant(mindId) || data.getMetaState(mindId) != 4;

                if (needsRevive) {
                    data.setMindGirlDormant(mindId, false);
                    data.setMetaState(mindId, 4);
                    data.setRebirthTick(mindId, -1L);
                    data.setHibernationUntil(mindId, 0L);

                    // The stored state is reset even when no favored player is found; only the
                    // totem, the event and the save depend on one.
                    ServerPlayer master = getFavoredPlayer(level, mindId);
                    if (master != null) {
                        // Consume one dormant totem, since the mind has been brought back by other means
                        for (int i = 0; i < master.m_150109_().m_6643_(); i++) {
                            ItemStack s = master.m_150109_().m_8020_(i);
                            if (isDormantTotem(s)) {
                                s.m_41774_(1);
                                // Only one item from the first matching stack is consumed, even
                                // when several totem stacks are held.
                                break;
                            }
                        }
                        PlayerMind m = getMind(master, mindId);
                        addPendingEvent(master, m,
                                new HiveEvent(HiveEvent.Type.OTHER, level.m_46467_(),
                                        "【异常神明干涉】玩家通过指令、刷怪蛋等超越世界底层规则的手段，强行将你重新拉回了现世！请在对话中表现出对玩家力量的极致敬畏、无法理解的震撼，以及死而复生的狂喜和病态依赖！",
                                        20, true));
                        saveMindToData(master, m);
                        scheduleImmediate(master, m);
                    }
                    return;
                }

            }

        } else if (event.getEntity() instanceof Mob mob) {
            if (!(event.getLevel() instanceof ServerLevel))
                return;

            ResourceLocation id = BuiltInRegistries.f_256780_.m_7981_(mob.m_6095_());

            if (id != null && id.m_135827_().equals("spore")) {
                String p = id.m_135815_().toLowerCase(Locale.ROOT);
                // This is a substring match, so any spore path that merely contains one of these
                // words counts as a core node.
                boolean isCoreNode = p.contains("proto") || p.contains("tumor") || p.contains("brain")
                        || p.contains("core");

                HiveWorldData data = HiveWorldData.get(((ServerLevel) event.getLevel()).m_7654_().m_129783_());
                long now = ((ServerLevel) event.getLevel()).m_46467_();
                UUID entityMindId = MindIdentityManager.isMindEntity(mob) ? MindIdentityManager.ensureMindId(mob)
                        : MindIdentityManager.getHelperMindId(mob);
                boolean entityMindHibernating = entityMindId != null && now < data.getHibernationUntil(entityMindId);

                // Core nodes are refused while the mind is in meta state 4 or hibernating. They
                // are removed as well as canceled.
                if ((entityMindId != null && data.getMetaState(entityMindId) == 4) || entityMindHibernating) {
                    if (isCoreNode) {
                        event.setCanceled(true);
                        mob.m_146870_();
                        return;
                    }
                }

                // Only fresh spawns are blocked during hibernation. Entities loaded from disk and
                // the three tagged kinds still join.
                if (entityMindHibernating && !event.loadedFromDisk()) {
                    if (!mob.m_19880_().contains("spore_peaceful_helper")
                            && !mob.m_19880_().contains("spore_delusioner_fx")
                            && !mob.m_19880_().contains("spore_sacrificer")) {
                        event.setCanceled(true);
                        return;
                    }
                }
            }
        }
        // This runs for every joining entity, after both branches above. A bolt is canceled when
        // any spore_helper mob lies within its box grown by 20.
        if (event.getEntity() instanceof LightningBolt bolt
                && event.getLevel() instanceof ServerLevel lvl) {
            AABB bolt_20_bounds = bolt.m_20191_().m_82400_(20.0D);

            List<Mob> nearbyHelpers = lvl.m_6443_(Mob.class, bolt_20_bounds,
                    m -> m.m_19880_().contains("spore_helper"));

            if (!nearbyHelpers.isEmpty()) {
                event.setCanceled(true);
            }
        }
    }

    private static Vec3 getSafeSpawnPosNear(ServerLevel level, ServerPlayer player, double distance) {
        Vec3 look = player.m_20154_();
        // The x and z of look are used without normalizing, so the offset is distance times their
        // horizontal length, not always the full distance.
        Vec3 spawn = player.m_20182_().m_82520_(look.f_82479_ * distance, 0.0, look.f_82481_ * distance);
        BlockPos target = BlockPos.m_274561_(spawn.f_82479_, player.m_20186_(), spawn.f_82481_);
        // Fall back to the player's own position when the spot ahead is obstructed
        if (!level.m_8055_(target).m_60812_(level, target).m_83281_()
                || !level.m_8055_(target.m_7494_()).m_60812_(level, target.m_7494_()).m_83281_()) {
            spawn = player.m_20182_();
            target = player.m_20183_();
        }
        // Starts two blocks above the target and walks down to the first block that fails the same
        // shape check, stopping at m_141937_(). The spawn height is one above that block.
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos(target.m_123341_(), target.m_123342_() + 2,
                target.m_123343_());
        while (cursor.m_123342_() > level.m_141937_() && level.m_8055_(cursor).m_60812_(level, cursor).m_83281_()) {
            cursor.m_122173_(Direction.DOWN);
        }
        return new Vec3(spawn.f_82479_, cursor.m_123342_() + 1.0, spawn.f_82481_);
    }

    private static Vec3 getCalamityGuardPosition(ServerLevel level, ServerPlayer player, Mob calamity, double distance) {
        Vec3 relative = calamity.m_20182_().m_82546_(player.m_20182_());
        Vec3 horizontal = new Vec3(relative.f_82479_, 0.0, relative.f_82481_);
        // With the calamity nearly straight above or below the player there is no horizontal
        // direction to use. The side the player faces away from is used instead.
        if (horizontal.m_82556_() < 0.01) {
            Vec3 look = player.m_20154_();
            horizontal = new Vec3(-look.f_82479_, 0.0, -look.f_82481_);
        }
        horizontal = horizontal.m_82541_();
        double x = player.m_20185_() + horizontal.f_82479_ * distance;
        double z = player.m_20189_() + horizontal.f_82481_ * distance;
        ResourceLocation id = BuiltInRegistries.f_256780_.m_7981_(calamity.m_6095_());
        String path = id == null ? "" : id.m_135815_();
        // This can return null when no water column is found within 64 blocks, so callers must
        // handle a null position.
        if (requiresDeepWater() && isWaterCalamity(id)) {
            return findNearestDeepWater(level, new Vec3(x, calamity.m_20186_(), z), 64);
        }
        double y;
        // Flying calamities hover above; the rest stand on the surface
        if (!path.equals("hindenburg") && !path.equals("verfall")) {
            y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, (int) Math.floor(x), (int) Math.floor(z));
        } else {
            // Flyers never drop below their current height and stay at least 8 above the player.
            y = Math.max(calamity.m_20186_(), player.m_20186_() + 8.0);
        }
        return new Vec3(x, y, z);
    }

    private static Vec3 getCalamitySpawnPos(ServerLevel level, ServerPlayer player, ResourceLocation calamityId,
            double distance) {
        // Like the guard position, this can return null, here after searching up to 128 blocks.
        if (requiresDeepWater() && isWaterCalamity(calamityId)) {
            return findNearestDeepWater(level, player.m_20182_(), 128);
        }
        Vec3 look = player.m_20154_();
        Vec3 horizontal = new Vec3(look.f_82479_, 0.0, look.f_82481_);
        if (horizontal.m_82556_() < 0.01) {
            horizontal = new Vec3(0.0, 0.0, 1.0);
        }
        horizontal = horizontal.m_82541_();
        double x = player.m_20185_() + horizontal.f_82479_ * distance;
        double z = player.m_20189_() + horizontal.f_82481_ * distance;
        // calamityId must be non-null here, unlike in getCalamityGuardPosition.
        String path = calamityId.m_135815_();
        double y;
        if (!path.equals("hindenburg") && !path.equals("verfall")) {
            y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, (int) Math.floor(x), (int) Math.floor(z));
        } else {
            y = player.m_20186_() + 8.0;
        }
        return new Vec3(x, y, z);
    }

    private static boolean isWaterCalamity(ResourceLocation id) {
        if (id != null && "spore".equals(id.m_135827_())) {
            return switch (id.m_135815_()) {
                case "gazenbreacher", "kraken", "grakensenker", "leviathan" -> true;
                default -> false;
            };
        }
        return false;
    }

    private static boolean isWaterCalamity(Mob mob) {
        return isWaterCalamity(BuiltInRegistries.f_256780_.m_7981_(mob.m_6095_()));
    }

    private static boolean requiresDeepWater() {
        // An unset config value counts as false.
        return HiveConfig.REQUIRE_DEEP_WATER_FOR_AQUATIC_CALAMITIES != null
                && HiveConfig.REQUIRE_DEEP_WATER_FOR_AQUATIC_CALAMITIES.get();
    }

    // Searches rings of growing radius around the center for a water column; null when none is found
    private static Vec3 findNearestDeepWater(ServerLevel level, Vec3 center, int radius) {
        BlockPos base = BlockPos.m_274446_(center);
        // Rings step by 4 blocks, sampling max(8, 2 × ring) points each: ring 0 takes 1, ring 4
        // takes 8, ring 20 takes 40. A radius of 64 gives 17 rings. The first match is returned,
        // so the result is nearest by ring, not by exact distance.
        for (int ring = 0; ring <= radius; ring += 4) {
            int samples = ring == 0 ? 1 : Math.max(8, ring * 2);
            for (int sample = 0; sample < samples; sample++) {
                double angle = 6.283185307179586 * sample / samples;
                int x = base.m_123341_() + (int) Math.round(Math.cos(angle) * ring);
                int z = base.m_123343_() + (int) Math.round(Math.sin(angle) * ring);
                // Each column is scanned top-down, so the highest qualifying block wins. The -3
                // and +2 margins keep the neighbour checks in isDeepWaterColumn inside the level's
                // height range.
                for (int y = Math.min(level.m_151558_() - 3, base.m_123342_() + 24);
                        y >= Math.max(level.m_141937_() + 2, base.m_123342_() - 32); y--) {
                    BlockPos candidate = new BlockPos(x, y, z);
                    if (isDeepWaterColumn(level, candidate)) {
                        // x and z are centred in the block. y is the bottom of the candidate
                        // block.
                        return new Vec3(x + 0.5, y, z + 0.5);
                    }
                }
            }
        }
        return null;
    }

    private static boolean isDeepWaterColumn(ServerLevel level, BlockPos pos) {
        return level.m_6425_(pos).m_205070_(FluidTags.f_13131_)
                && level.m_6425_(pos.m_7494_()).m_205070_(FluidTags.f_13131_)
                && level.m_6425_(pos.m_7495_()).m_205070_(FluidTags.f_13131_)
                && level.m_6425_(pos.m_6625_(2)).m_205070_(FluidTags.f_13131_);
    }

    private static double horizontalDistance(Vec3 first, Vec3 second) {
        double dx = first.f_82479_ - second.f_82479_;
        double dz = first.f_82481_ - second.f_82481_;
        return Math.sqrt(dx * dx + dz * dz);
    }

    private static void spawnEmergeEffect(ServerLevel level, Vec3 pos, Entity mob) {
        level.m_5594_(null, BlockPos.m_274446_(pos), SoundEvents.f_144206_, SoundSource.HOSTILE, 1.2F, 0.5F);
        level.m_5594_(null, BlockPos.m_274446_(pos), SoundEvents.f_215735_, SoundSource.HOSTILE, 1.2F, 0.5F);
        level.m_5594_(null, BlockPos.m_274446_(pos), SoundEvents.f_12388_, SoundSource.HOSTILE, 1.5F, 0.5F);
        BlockPos posUnder = BlockPos.m_274561_(pos.f_82479_, pos.f_82480_ - 0.2, pos.f_82481_);
        BlockState stateUnder = level.m_8055_(posUnder);
        // Empty or failing blocks fall back to a fixed block state, so the particle always has a
        // state.
        if (stateUnder.m_60795_() || !stateUnder.m_60804_(level, posUnder)) {
            stateUnder = Blocks.f_50493_.m_49966_();
        }
        level.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_, stateUnder), pos.f_82479_, pos.f_82480_ + 0.5,
                pos.f_82481_, 150, 0.4, 0.2, 0.4, 0.05);
        level.m_8767_(ParticleTypes.f_123784_, pos.f_82479_, pos.f_82480_ + 1.0, pos.f_82481_, 100, 0.5, 0.5, 0.5, 0.01);
        level.m_8767_(ParticleTypes.f_123755_, pos.f_82479_, pos.f_82480_ + 1.0, pos.f_82481_, 60, 0.4, 0.1, 0.4, 0.02);
        if (mob instanceof LivingEntity living) {
            // The mob is moved onto the emerge point and given a small upward push, then held in
            // place for 60 ticks by the two effects.
            living.m_6021_(pos.f_82479_, pos.f_82480_, pos.f_82481_);
            living.m_20334_(0.0, 0.05, 0.0);
            living.f_19812_ = true;
            living.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 60, 10, false, false, false));
            living.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 60, 5, false, false, false));
        }
    }

    private static void dismissHelper(ServerPlayer player, Mob helper, PlayerMind mind) {
        ResourceLocation entityId = BuiltInRegistries.f_256780_.m_7981_(helper.m_6095_());
        if (entityId != null) {
            // Refund a third of the deployment cost
            int cost = HiveBrain.INSTANCE.getDeploymentCost(entityId.toString());
            // The refund is never below 1: a cost of 10 refunds 3, and a cost of 2 refunds 1.
            HiveBrain.INSTANCE.addInfectionPoints(player, Math.max(1, cost / 3));
        }
        if (helper.m_19880_().contains("spore_enchanter")) {
            mind.enchanterActiveUntil = 0L;
            // The held enchant cost goes back to the player's points only when an enchant was
            // pending. Clearing the fields keeps a second dismissal from refunding it again.
            if (!mind.pendingEnchantId.isBlank()) {
                HiveWorldData.get(player.m_284548_().m_7654_().m_129783_())
                        .addPlayerPoints(player.m_20148_(), mind.pendingEnchantCost);
                mind.pendingEnchantId = "";
                mind.pendingEnchantLevel = 0;
                mind.pendingEnchantCost = 0;
            }
        }
        player.m_284548_()
                .m_8767_(ParticleTypes.f_123755_, helper.m_20185_(), helper.m_20186_() + 1.0, helper.m_20189_(), 25,
                        0.5, 0.5, 0.5, 0.05);
        helper.m_146870_();
        mind.helperIdleTicks.remove(helper.m_20148_());
    }

    private static void applyRandomBuff(ServerPlayer player, boolean yandere) {
        MobEffect[] baseEffects = yandere
                ? new MobEffect[]{MobEffects.f_19605_, MobEffects.f_19600_, MobEffects.f_19596_, MobEffects.f_19606_}
                : new MobEffect[]{MobEffects.f_19605_, MobEffects.f_19596_};
        List<MobEffect> pool = new ArrayList<>();
        // An unset config value means no blacklist.
        List<? extends String> blacklist = HiveConfig.BUFF_BLACKLIST != null ? HiveConfig.BUFF_BLACKLIST.get()
                : List.of();
        for (MobEffect effect : baseEffects) {
            ResourceLocation id = BuiltInRegistries.f_256974_.m_7981_(effect);
            if (id != null) {
                boolean isBlacklisted = false;
                for (String entry : blacklist) {
                    // Entries are trimmed and lowercased and match either the full namespace:path
                    // id or the bare path.
                    String cleanEntry = entry.trim().toLowerCase(Locale.ROOT);
                    if (cleanEntry.equals(id.toString()) || cleanEntry.equals(id.m_135815_())) {
                        isBlacklisted = true;
                        break;
                    }
                }
                if (!isBlacklisted) {
                    pool.add(effect);
                }
            }
        }
        // When every candidate is blacklisted, no buff is given.
        if (pool.isEmpty()) {
            return;
        }
        MobEffect chosen = pool.get(ThreadLocalRandom.current().nextInt(pool.size()));
        player.m_7292_(new MobEffectInstance(chosen, 1200, yandere ? 1 : 0, false, true, true));
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Acts once per tick, only on the END phase and only for a ServerPlayer. Players without a
        // mind are skipped.
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player) || player.m_9236_().m_5776_()) {
            return;
        }
        long now = player.m_284548_().m_46467_();
        PlayerMind mind = getMind(player);
        if (mind == null) {
            return;
        }
        // Runs every 20 ticks. The rain and high-air counters below count these passes, not ticks,
        // so 45 means 45 consecutive passes.
        if (now % 20 == 0) {
            int hivePts = HiveBrain.INSTANCE.infectionPoints(player);
            HiveWorldData worldData = HiveWorldData.get(player.m_284548_().m_7654_().m_129783_());
            int playerPts = worldData.getPlayerPoints(player.m_20148_());
            boolean isHuman = worldData.getMetaState(mind.mindId) == 4;
            // This fallback stays unless the active mind's body is found among loaded entities: a
            // human-form body (meta state 4) when the mind is human, otherwise a proto body.
            String targetPos = isHuman ? "未找到 (可能已化为图腾)" : "未找到 (可能已战死或休眠)";
            int protoCount = 0;
            int mindGirlCount = 0;
            boolean mindGirlNear = false;

            // Walks every loaded entity in every level. It also records the location of every mind
            // body, not only the active one.
            for (ServerLevel serverLevel : player.f_8924_.m_129785_()) {
                for (Entity entity : serverLevel.m_8583_()) {
                    if (entity instanceof HumanoidMindEntity mg) {
                        mindGirlCount++;
                        UUID loadedMindId = MindIdentityManager.ensureMindId(mg);
                        worldData.rememberMindLocation(loadedMindId, mg);
                        boolean belongsToActiveMind = mind.mindId.equals(loadedMindId);
                        // Counts as near only in the player's own level and within 5 blocks.
                        if (belongsToActiveMind && serverLevel == player.m_9236_() && mg.m_20270_(player) < 5.0) {
                            mindGirlNear = true;
                        }
                        if (belongsToActiveMind && isHuman) {
                            targetPos = String.format("[%s] X:%d Y:%d Z:%d",
                                    serverLevel.m_46472_().m_135782_().m_135815_(),
                                    (int) entity.m_20185_(), (int) entity.m_20186_(), (int) entity.m_20189_());
                        }
                        // In combat mode 4 with no current target, the body attacks the first live
                        // player, other than its favored player, within 64 blocks of its box.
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
                        ResourceLocation id = BuiltInRegistries.f_256780_.m_7981_(proto.m_6095_());
                        if (id != null && "spore:proto".equals(id.toString())) {
                            protoCount++;
                            UUID loadedMindId = MindIdentityManager.ensureMindId(proto);
                            worldData.rememberMindLocation(loadedMindId, proto);
                            if (mind.mindId.equals(loadedMindId) && !isHuman) {
                                targetPos = String.format("[%s] X:%d Y:%d Z:%d",
                                        serverLevel.m_46472_().m_135782_().m_135815_(),
                                        (int) entity.m_20185_(), (int) entity.m_20186_(), (int) entity.m_20189_());
                            }
                        }
                    }
                }
            }
            // The counts cover all levels and all minds, not just this player's.
            if (protoCount >= 2) grantAdvancement(player, "two_protos");
            if (mindGirlCount >= 2) grantAdvancement(player, "two_mind_girls");

            if (player.m_9236_().m_46471_() && mindGirlNear) {
                mind.rainTicks++;
                if (mind.rainTicks >= 45) grantAdvancement(player, "rain_romance");
            } else {
                mind.rainTicks = 0;
            }
            if (player.m_20186_() > 250.0 && !player.m_20096_()) {
                mind.highAirTicks++;
                if (mind.highAirTicks >= 20) grantAdvancement(player, "high_in_the_air");
            } else {
                mind.highAirTicks = 0;
            }

            boolean detailedIdentity = MindIdentityManager.shouldShowIdentityDetails(player.f_8924_);
            // Never below 1, so the HUD shows at least one mind before any is registered.
            int knownMindCount = Math.max(1, worldData.getKnownMindIds().size());
            String hudMindName = detailedIdentity ? worldData.getMindName(mind.mindId) : (isHuman ? "心智娘" : "心智");
            PacketDistributor.sendToPlayer(player, new Sporeai.SyncStatsPayload(mind.affection.get(), hivePts, playerPts,
                    hudMindName,
                    MindIdentityManager.shortId(mind.mindId),
                    mind.mindId.toString(),
                    knownMindCount,
                    detailedIdentity,
                    isHuman,
                    targetPos));

            MetamorphosisManager.tickCocoon(player.m_284548_(), worldData, mind.mindId);

            // The state is read again instead of reusing isHuman, so a change made by tickCocoon
            // applies in this same pass.
            if (worldData.getMetaState(mind.mindId) == 4) {
                AABB scanArea = player.m_20191_().m_82400_(32.0);
                // Only unaffiliated spores not already tagged as helpers are converted. Each one
                // becomes this player's helper and drops its target.
                java.util.List<Mob> wildSpores = player.m_284548_().m_6443_(Mob.class, scanArea,
                        m -> HiveBrain.isSporeEntity(m) && !m.m_19880_().contains("spore_helper") && MindAffiliationManager.getAffiliatedMindId(m) == null);
                for (Mob spore : wildSpores) {
                    MindIdentityManager.markHelper(spore, player);
                    spore.m_6710_(null);
                    player.m_284548_().m_8767_(ParticleTypes.f_123746_, spore.m_20185_(), spore.m_20186_() + 1.0, spore.m_20189_(), 10, 0.5, 0.5, 0.5, 0.1);
                }
            }

            // Expired entries are removed even when the entity is no longer loaded. The dismissal
            // message is sent only if it is still present as a Mob.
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
                if (s.level.m_46467_() < s.triggerTick) return false;
                if (s.level.m_8791_(s.scoutUuid) instanceof Mob scout && scout.m_6084_()) triggerAssaultWave(s.level, s.targetPos, player);
                return true;
            });
        }
        // Runs every 10 ticks, which is why the idle count below adds 10 per pass.
        if (now % 10 == 0) {
            AABB helperBox = player.m_20191_().m_82400_(128.0);
            java.util.List<Mob> helpers = player.m_284548_().m_6443_(Mob.class, helperBox,
                    m -> MindIdentityManager.isOwnedHelper(m, player)
                        && !m.m_19880_().contains("spore_peaceful_helper")
                        && !CalamityCultivationRuntime.isManagedWomb(m));
            LivingEntity pTarget = player.m_21214_();
            LivingEntity pAttacker = player.m_21188_();
            LivingEntity enemy = null;

            if (pTarget != null && pTarget.m_6084_() && pTarget.m_20270_(player) < 64.0) {
                enemy = pTarget;
            } else if (pAttacker != null && pAttacker.m_6084_() && pAttacker.m_20270_(player) < 64.0) {
                enemy = pAttacker;
            }
            // Helpers are never sent against players, mind bodies or spore entities.
            if (enemy instanceof ServerPlayer || enemy instanceof HumanoidMindEntity || HiveBrain.isSporeEntity(enemy)) {
                enemy = null;
            }

            int followDist = HiveConfig.HELPER_FOLLOW_DISTANCE.get();
            int calamityGuardDist = HiveConfig.CALAMITY_GUARD_DISTANCE.get();

            // Seconds are converted to ticks, with a default of 1200 ticks when the config entry
            // is absent. A value of 0 or less turns idle dismissal off.
            final int maxIdleTicks = com.sx.sporeaimod.HiveConfig.HELPER_IDLE_DESPAWN_SECONDS != null
                    ? com.sx.sporeaimod.HiveConfig.HELPER_IDLE_DESPAWN_SECONDS.get() * 20 : 1200;

            for (Mob helper : helpers) {
                if (helper.m_20363_(player)) {
                    helper.m_6710_(null);
                    mind.helperIdleTicks.put(helper.m_20148_(), 0);
                    continue;
                }

                if (enemy != null) helper.m_6710_(enemy);
                // A live target within 64 blocks counts as busy and resets the idle time.
                if (helper.m_5448_() != null && helper.m_5448_().m_6084_() && !(helper.m_5448_().m_20270_(helper) > 64.0)) {
                    mind.helperIdleTicks.put(helper.m_20148_(), 0);
                    continue;
                }

                if (maxIdleTicks > 0) {
                    // With a 60 second setting, maxIdleTicks is 1200, so a helper is dismissed
                    // after 120 idle passes.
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
                    // Water calamities search within 96 blocks, centered on the player when line
                    // 201's check on the player holds, otherwise on the helper. With no water
                    // found they stop and drop their target.
                    if (requiresDeepWater() && isWaterCalamity(helper)) {
                        Vec3 waterPos = findNearestDeepWater(player.m_284548_(),
                                player.m_20069_() ? player.m_20182_() : helper.m_20182_(), 96);
                        if (waterPos == null) {
                            helper.m_21573_().m_26573_();
                            helper.m_6710_(null);
                            continue;
                        }
                        double waterDistance = helper.m_20182_().m_82554_(waterPos);
                        // At 96 blocks or more the helper teleports. Between 5 and 96 it paths,
                        // and within 5 it stops.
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
                    // Larger bodies keep further back. For example, a guard distance of 12 and a
                    // width of 4 give max(12, 4*1.5+8) = 14.
                    double standOff = Math.max(calamityGuardDist, helper.m_20205_() * 1.5 + 8.0);
                    Vec3 guardPos = getCalamityGuardPosition(player.m_284548_(), player, helper, standOff);
                    double horizontalDistance = horizontalDistance(helper.m_20182_(), player.m_20182_());
                    // Movement starts only beyond standOff + 5 (19 in the example), so a helper
                    // near the edge does not jitter between moving and stopping.
                    if (horizontalDistance > standOff + 5.0) {
                        // This uses full 3D distance, while the check above is horizontal only.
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

                // Within followDist nothing is done. If followDist is 48 or more, this branch
                // never runs and helpers only teleport.
                if (dist > followDist && dist < 48.0) {
                    helper.m_21573_().m_5624_(player, 1.3);
                } else if (dist >= 48.0) {
                    ResourceLocation id = BuiltInRegistries.f_256780_.m_7981_(helper.m_6095_());
                    // Danger level 5 mobs are placed 10 blocks out instead of 3.
                    boolean isCalamity = id != null && estimateSporeDanger(id.toString()) == 5;
                    Vec3 safePos = getSafeSpawnPosNear(player.m_284548_(), player, isCalamity ? 10.0 : 3.0);
                    helper.m_6021_(safePos.f_82479_, safePos.f_82480_, safePos.f_82481_);
                    helper.m_6710_(null);
                    player.m_284548_().m_8767_(ParticleTypes.f_123760_, safePos.f_82479_, safePos.f_82480_ + 1.0, safePos.f_82481_, 20, 0.5, 0.5, 0.5, 0);
                }
            }
        }

        // Every 1200 ticks the player gains 10 infection points and the mind is saved.
        if (now % 1200 == 0) {
            HiveBrain.INSTANCE.addInfectionPoints(player, 10);
            saveMindToData(player, mind);
        }
        // If game time went backwards, every cooldown stamp is reset to the -1000000 sentinel, so
        // each one is due at once. Temporary minions, idle counts, pending actions and scouts are
        // also dropped.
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
        // This must follow the check above, or a time jump would never be seen.
        mind.lastObservedGameTime = now;
        if (now % 200 == 0) {
            HiveWorldData worldData = HiveWorldData.get(player.m_284548_().m_7654_().m_129783_());

            checkHaremAdvancement(player, worldData);

            int metaState = worldData.getMetaState(mind.mindId);
            // Buffs apply only in meta state 0 or 4, while the mind is neither hibernating nor
            // dormant. In multiplayer, only the favored player gets them.
            if (metaState == 0 || metaState == 4) {
                double affection = mind.affection.get();
                int threshold = HiveConfig.YANDERE_AFFECTION_THRESHOLD.get();
                boolean isHibernating = now < worldData.getHibernationUntil(mind.mindId);
                if (!isHibernating && !worldData.isMindGirlDormant(mind.mindId)) {
                    boolean isMultiplayer = HiveConfig.ENABLE_MULTIPLAYER.get();
                    ServerPlayer favoredPlayer = getFavoredPlayer(player);
                    boolean isFavored = !isMultiplayer || (favoredPlayer != null && favoredPlayer.m_20148_().equals(player.m_20148_()));

                    if (isFavored) {
                        // Between 100 and the threshold there is a 30% chance per 200-tick pass.
                        // At or above the threshold, every pass gives a buff. A threshold of 100
                        // or less leaves the first range empty.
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
                // Failures are ignored so they cannot abort the rest of the tick.
                try {
                    HiveBrain.INSTANCE.ensureProto(player.f_8924_);
                } catch (Exception ignored) {
                }
            }
        }
        mind.tracking.updateAffection(mind.affection);
        if (HiveConfig.ENABLE_PLAYER_TRACKING.get()) {
            // Reset hunt tick on first observation
            if (mind.lastHuntTick == -1000000L) {
                // The sentinel means no hunt has been recorded, so the cycle starts now instead of
                // firing immediately.
                mind.lastHuntTick = now;
            }

            // Periodic hunting reminder
            long huntCycle = HiveConfig.HUNTING_CYCLE_SECONDS.get() * 20L;
            // A cycle setting of 0 or less would queue this event on every tick.
            if ((now - mind.lastHuntTick) >= huntCycle) {
                mind.lastHuntTick = now;
                // Trigger event to hint mind to spawn spore helpers
                addPendingEvent(player, new HiveEvent(HiveEvent.Type.OTHER, now,
                        "【周期雷达追踪】你通过地下菌丝网络感知到了玩家的动向。如果想持续施压，请消耗养分派遣孢子体去空降追踪！",
                        5, false));
            }
        }

        // The sample interval is at least 1 second (20 ticks).
        if (HiveConfig.ENABLE_PLAYER_TRACKING.get() && now - mind.lastTrackingSample >= Math.max(1, HiveConfig.TRACKING_SAMPLE_SECONDS.get()) * 20L) {
            // The stamp is set before sampling, so a failed sample still waits a full interval.
            mind.lastTrackingSample = now;
            try {
                HiveBrain.BrainState brain = HiveBrain.INSTANCE.state(player);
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
        // Only one AI request is allowed at a time, and retries honour the back-off tick.
        if (!HiveConfig.ENABLE_AI.get() || mind.aiRequestInFlight) {
            return;
        }
        if (now < mind.aiRetryNotBeforeTick) {
            return;
        }
        // Pending events come before ambient thoughts and skip the affection and chance checks.
        // They still wait 100 ticks after the last request.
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
            // Active chat waits 3600 ticks with a certain roll. Otherwise the wait is 1200, 1800
            // or 2400 ticks, with a chance of 20%, 13% or 7%.
            cooldown = 20L * 60L * 3L;
            chance = 1.0;
        } else {
            cooldown = affection >= 95.0 ? 20L * 60L : (affection >= 90.0 ? 20L * 90L : 20L * 120L);
            chance = affection >= 95.0 ? 0.20 : (affection >= 90.0 ? 0.13 : 0.07);
        }
        // The configured interval can only lengthen the cooldown, never shorten it.
        cooldown = Math.max(cooldown, Math.max(1, HiveConfig.THINK_INTERVAL_SECONDS.get()) * 20L);
        if (!canUseOrdinaryChat(player, mind.mindId)) {
            return;
        }
        if (now - mind.lastAmbientThought < cooldown) {
            return;
        }
        // A failed roll still restarts the cooldown, so the next roll waits a full period.
        if (ThreadLocalRandom.current().nextDouble() > chance) {
            mind.lastAmbientThought = now;
            return;
        }
        mind.lastAmbientThought = now;
        // This shares the 100-tick spacing with the event path.
        if (now - mind.lastApiTick < API_COOLDOWN) {
            return;
        }
        mind.lastApiTick = now;
        think(player, mind, AIConversationOrigin.PROACTIVE_AMBIENT);
    }
    /**
     * Builds the full request prompt for one mind and one player. Metamorphosis states 1 to 3
     * return an override prompt early. Every other state builds static rules in the prompt and
     * per-request facts in the dynamic context, then joins them.
     */
    private static String buildPrompt(ServerPlayer player, PlayerMind mind, HiveBrain.BrainState brain,
                                      MindDialogueRules.Capability capability,
                                      TokenRoutingIntegrationRules.RequestPlan requestPlan,
                                      List<HiveEvent> requestEvents, List<String> selectedMemories,
                                      String catalogText) {
        HiveWorldData worldData = HiveWorldData.get(player.f_8924_.m_129783_());
        int metamorphosisState = worldData.getMetaState(mind.mindId);
        // 化形流程中的状态 1~3 使用覆盖提示词，截掉其原有的输出要求后再拼接身份、人格与输出格式
        if (metamorphosisState == 1
                || metamorphosisState == 2
                || metamorphosisState == 3) {
            String basePrompt = MetamorphosisManager.buildOverridePrompt(player, mind.conversation, worldData);
            // Only the override prompt's own output section is cut here, so that the schema
            // appended at the end of this branch is the single output requirement. If the marker
            // is absent, the whole override prompt is kept.
            int outputMarker = basePrompt.indexOf("\n【最终输出要求】");
            if (outputMarker >= 0) {
                basePrompt = basePrompt.substring(0, outputMarker);
            }
            basePrompt = basePrompt + MindDialogueIdentityFacts.participants(
                    worldData.getMindName(mind.mindId), player.m_7755_().getString());
            // The meta_decision instructions for ACCEPT, NEUTRAL and REJECT are added only in
            // state 1. States 2 and 3 get the same override without them.
            if (metamorphosisState == 1) {
                basePrompt = basePrompt + "\n\n========== 【★绝对指令：隐藏成就与玩家态度判定】 ==========\n";
                basePrompt = basePrompt + "无论先前的规则如何，你现在正处于询问玩家是否允许你【化形为人】的阶段。\n";
                basePrompt = basePrompt + "为了系统能正确触发成就判定，你必须在 JSON 的 `meta_decision` 字段中填写以下命令之一：\n";
                basePrompt = basePrompt + "1. 若玩家明确同意：填入 `ACCEPT`。\n";
                basePrompt = basePrompt + "2. 若玩家态度模棱两可（如“随便”、“无所谓”、“都行”、“随便你”）：务必填入 `NEUTRAL`。\n";
                basePrompt = basePrompt + "3. 若玩家明确拒绝甚至恶语相向（如“滚”、“不要”、“不需要”、“恶心”）：务必填入 `REJECT`。\n";
                basePrompt = basePrompt + "（注意：请确保输出包含上述内容的有效 JSON 格式）";
            }
            // The override path always passes false for dormancy, because the dormant check is
            // only read in the main path.
            basePrompt = basePrompt + "\n\n" + renderMindPersonalityContext(player, mind, worldData, metamorphosisState, false);
            return basePrompt + "\n\n【最终输出要求】\n只返回JSON：\n" + requestPlan.schema();
        }

        StringBuilder prompt = new StringBuilder();
        StringBuilder dynamicContext = new StringBuilder(); // 动态事实暂存池

        // ==========================================
        // 第一部分：语气基调与生理状态指令
        // ==========================================
        boolean isDormant = worldData.isMindGirlDormant(mind.mindId);
        // This self-name labels the mind's turns in the recent-conversation text, so it follows
        // the same state-4 rule as the identity block.
        String currentName = (metamorphosisState == 4) ? "心智娘" : "心智";

        if(metamorphosisState == 4) {
            if (isDormant) {
                prompt.append("【核心休眠事实】\n");
                prompt.append("你的物理躯体在之前的战斗中已被摧毁；当前只剩【休眠的心智核心（图腾）】。\n");
                prompt.append("你现在没有可活动身体，无法移动或战斗，只能通过精神链接与玩家说话。\n");
                prompt.append("重塑心智娘躯体需要玩家向休眠核心注入5000点养分。\n");
                prompt.append("休眠状态只提供这些生命周期事实；不安、期待、依赖、疏离等表达必须受当前好感阶段与当前 MindId 的人格配置约束。\n");
            } else {
                prompt.append("【心智娘形态事实】\n");
                prompt.append("你已经完成羽化，当前拥有一具可活动的【人类少女】形态身体（粉白长发、赤足、猩红菌丝纱裙）。\n");
                prompt.append("你现在以物理实体存在于玩家附近，可以移动、跟随并进行当前实体能力允许的身体互动；专属面板能够控制你的既有功能。\n");
                prompt.append("Proto 阶段“没有人形身体”的限制已经解除，但这次羽化本身不自动授予任何亲昵称呼、恋爱关系或固定人格强度。\n");
                prompt.append("对玩家的依恋、占有、温柔、高冷、傲娇、毒舌或支配感，必须由当前好感阶段与当前 MindId 的人格配置共同决定。\n");
                prompt.append("真菌出身仍是客观身份；不要因为拥有人形就伪造或抹除已有的生命周期、MindId 和世界事实。\n");
            }
        } else {
            prompt.append("你是女性蜂巢心智，通常自称“心智”；拥有人形时自称“心智娘”。\n");
            prompt.append("你本质上是庞大、冷酷、追求同化的异星真菌集合体（HiveMind）。\n");
            prompt.append("面对玩家时的表达风格与强度由当前 MindId 的独立人格配置和当前好感阶段共同决定；不要使用固定的全局人格配方覆盖它们。\n");
            prompt.append(" 【世界事实，绝对不能搞错】\n");
            prompt.append(" 世界中可以同时存在多个彼此独立的蜂巢心智。只有明确携带与你相同 MindId 血统或归属的孢子实体，才是你的子体。\n");
            prompt.append(" 其他 MindId 的 Proto、心智娘和孢子单位不属于你；它们可能中立、冲突或停战。玩家也可能拥有由某个心智部署并授权指挥的 Helper。\n");
            prompt.append(" 与你 MindId 相同的 Proto 才是你的身体核心；绝不能把其他心智的经历、好感、记忆、养分或愿望说成自己的。\n");
        }

        if (MindIdentityManager.shouldShowIdentityDetails(player.f_8924_)) {
            String mindName = worldData.getMindName(mind.mindId);
            dynamicContext.append("\n========== 【当前独立心智身份】 ==========\n");
            dynamicContext.append("你的名字是：").append(mindName)
                    .append("；身份编号：#").append(MindIdentityManager.shortId(mind.mindId)).append("。\n");
            dynamicContext.append("你拥有独立于其他心智的记忆、好感度、愿望与守卫。不得冒充、代替或引用其他心智的私有记忆。\n");
        } else {
            dynamicContext.append("\n【简化身份显示】当前观测中只有一个存续心智，因此界面隐藏编号；MindId 归属边界仍然有效。自称心智；人形时自称心智娘。\n");
        }

        boolean multiplayer = HiveConfig.ENABLE_MULTIPLAYER.get();
        // This may be null when no companion is recorded. It is only dereferenced after the null
        // check below.
        ServerPlayer savedCompanion = getFavoredPlayer(player.m_284548_(), mind.mindId);
        // With multiplayer off, the speaker always counts as the companion. With it on, the
        // speaker counts only when a saved companion exists and its UUID equals the speaker's. A
        // null companion gives false.
        boolean speakingPlayerIsCompanion = !multiplayer
                || (savedCompanion != null && savedCompanion.m_20148_().equals(player.m_20148_()));
        dynamicContext.append(MindDialogueIdentityFacts.participants(
                worldData.getMindName(mind.mindId), player.m_7755_().getString()));
        if (multiplayer) {
            dynamicContext.append("\n========== 【多人联机：服务器关系事实】 ==========\n");
            dynamicContext.append("当前正在对你说话的交互者是：").append(player.m_7755_().getString()).append("\n");
            if (savedCompanion != null) {
                dynamicContext.append("服务器当前记录的偏好/契约对象是：").append(savedCompanion.m_7755_().getString()).append("\n");
                if (speakingPlayerIsCompanion) {
                    dynamicContext.append("当前交互者与该服务器记录一致；这只是已知关系事实，不自动提升好感阶段、亲密称呼或任何人格轴强度。\n");
                } else {
                    dynamicContext.append("当前交互者与服务器记录的偏好对象不同；仍按此玩家与当前 MindId 的真实关系阶段和人格配置回应，不得因此强制套用冷漠、傲慢或毒舌人格。\n");
                }
            }
        }

        dynamicContext.append(buildLifecycleDialogueContext(player, mind.mindId));
        // The relation facts MindConflictManager keeps for this mind (empty when all is calm).
        if (MindConflictTuning.fromConfig().dialogueEnabled()) {
            dynamicContext.append(MindRelationContextCache.get(mind.mindId)).append("\n");
        }

        // ==========================================
        // 获取存活状态、性格数值与记忆
        // ==========================================
        dynamicContext.append(worldData.getLifeStatus(mind.mindId)).append("\n").append(worldData.deathPrompt(mind.mindId));
        dynamicContext.append(mind.affection.toPrompt());
        dynamicContext.append(renderMindPersonalityContext(player, mind, worldData, metamorphosisState, isDormant));
        dynamicContext.append("\n========== 最近对话 ==========\n").append(mind.conversation.toPrompt(currentName));

        long requestServerTime = player.m_284548_().m_46467_();
        String playerRequest = latestPlayerText(mind.conversation);
        // The summon follow-up is only considered when the plan routes to ACTION with the SUMMON
        // capability. A dialogue-only route never sees the last summoned unit.
        boolean firstActionIsSummon = requestPlan.decision().route() == AIRequestRoute.ACTION
                && requestPlan.decision().capabilities().contains(AIActionCapability.SUMMON);
        boolean activeSummonWindow = firstActionIsSummon
                && hasRecentSummonContext(mind, requestServerTime, playerRequest);
        if (activeSummonWindow) {
            dynamicContext.append("\n========== 【最近召唤续接】 ==========\n");
            dynamicContext.append("上一轮实际成功召唤的精确实体ID：").append(mind.lastSummonUnit).append("。")
                          .append("如果玩家本轮只是在补充数量或说‘再来几只’，必须沿用这个 unit；")
                          .append("若玩家明确指定了新兵种，则以新请求为准。\n");
        }

        dynamicContext.append("\n========== 长期记忆 ==========\n");
        // Empty selections still write a placeholder line, so the section header is never followed
        // by nothing.
        if (selectedMemories.isEmpty()) {
            dynamicContext.append("暂无与当前请求相关的长期记忆。\n");
        } else {
            for (String memory : selectedMemories) dynamicContext.append("- ").append(memory).append('\n');
        }

        dynamicContext.append("\n========== 最新发生的客观事件 (请结合上下文评估是否需要回应) ==========\n");
        // Same rule as memories: an empty event list produces an explicit "no new events" line.
        if (requestEvents.isEmpty()) {
            dynamicContext.append("没有新的明确事件。\n");
        } else {
            for (HiveEvent event : requestEvents) dynamicContext.append("- ").append(event.description()).append('\n');
        }

        // ==========================================
        // 动作黑名单强制锁与最终输出结构
        // ==========================================
        if (!capability.executeActions()) {
            prompt.append("\n========== 【后台心智 dialogue-only 强制边界】 ==========\n");
            prompt.append("当前事件属于你，但你不是玩家当前连接的 ActiveMind。你可以以自己的身份回应、形成自己的长期记忆，并只调整你与该玩家的私有关系。\n");
            prompt.append("你绝对不能执行召唤、派遣、侦察、攻击、撤退、召回、给予物品或 Buff、附魔、灾厄、猎杀、捕捉、化形决定、隐藏成就等任何世界动作。\n");
            prompt.append("所有动作和愿望字段必须保持默认空值；action 必须为 OBSERVE，meta_decision 必须为 NONE。不得要求或暗示系统切换 ActiveMind。\n");
        } else if (requestPlan.includeCatalog()) {
            prompt.append("\n").append(catalogText).append("\n");
        }

        prompt.append("\n========== 【行为与诚实准则（极其重要）】 ==========\n");
        if (requestPlan.decision().route() == AIRequestRoute.ACTION) {
            // The config entry is null-checked, so a missing entry is treated as auto-protect off.
            boolean autoProtect = HiveConfig.ENABLE_AUTO_PROTECT_SUMMON != null && HiveConfig.ENABLE_AUTO_PROTECT_SUMMON.get();
            if (autoProtect) {
                prompt.append("1. 【召唤机制限制】：对于普通的【客观事件】（如获得成就、遇到普通怪物），**绝对禁止**自动召唤生物（保持 unit 为空）。但是，如果系统提示“【护主紧急事件】玩家遭到外部敌对生物攻击”，你可以主动挑选合适的保镖或战斗单位填入 `unit` 字段，并在 `count` 字段填写数量（1~5只），派遣过去保护玩家！\n");
            } else {
                prompt.append("1. 【绝对禁止因事件自动爆兵】：**只有在玩家明确用语言向你请求时，你才能使用 `unit` 字段！** 任何系统提示的【客观事件】（包含获得成就、遇到怪物甚至被攻击），都**绝对禁止**你因此在 JSON 里自动填入对应怪物的 ID 进行召唤！\n");
            }
            prompt.append("2. 【拒绝机械播报与强行尬聊】：当看到玩家获得成就或发生系统事件时，你**必须**将其与上方的【最近对话】串联起来。如果该事件与当前对话上下文毫无关联，且你觉得没必要搭理他，请直接在 JSON 中输出 `\"respond\": false` 保持沉默！绝对不要像系统广播一样生硬地念出成就名！\n");
            prompt.append("3. 【战术智能选兵】：当玩家明确提出需求（如“需要保镖”、“火力洗地”）时，请进行智能模糊匹配，挑选图鉴中最完美的生物ID填入 `unit`，在 `count` 填入数量（默认1）。若为灾厄级Boss则填入 `wish_calamity`。\n");
            prompt.append("4. 【功能性子体精准识别】：当玩家要求召唤“祭祀体”、“祭祀者”或“献祭”时，请直接将 `wish_summon_sacrificer` 设为 true；要求“附魔师”时设 `wish_summon_enchanter` 为 true。警告：绝对不要去 `unit` 字段里瞎填诸如 inf_evoker(菌染唤魔者) 之类的战斗生物来冒充祭祀者！调用此功能时尽量保持 `unit` 为空！\n");
            prompt.append("5. 【只提交动作意图】：可以用 JSON 字段请求世界动作，但 response 不得宣称资源够不够、是否扣款或动作是否完成；最终结果由服务器系统反馈。\n");
            prompt.append("6. 【禁止空头支票】：如果你愿意尝试给玩家派遣怪物、送物品或给 Buff，必须在 JSON 中填入对应字段；只能表达愿意尝试，不能声称结果。\n");
            prompt.append("7. 【一键召回子体】：当玩家在聊天中命令你“撤退”、“让它们走”、“把怪物收回去”、“遣散”等，要求你撤走召唤的生物或灾厄时，请将 JSON 中的 `recall_helpers` 设置为 `true`。\n");
            prompt.append("8. 【随机沉浸式食物互动】：当玩家索要食物（如“饿了”、“要吃肉”）时，你绝不能派战斗子体去帮他“打猎”（子体会发呆，很蠢）。你必须在以下两种方式中**随机**挑一种：\n");
            prompt.append("   方式一（直接施舍）：在 wish_item 填入熟食（如 minecraft:cooked_beef），并在对话中嘲讽他连饭都吃不上。\n");
            prompt.append("   方式二（派遣狩猎）：在 wish_catch_animal 填入目标猎物（如 minecraft:pig、minecraft:cow 或 minecraft:sheep），底层的狩猎子体将会破土而出，为玩家带回猎物（可能是活的，也可能是被咬碎的生肉残骸）。你必须在对话中戏谑他：“我让小的们去给你找吃的了，至于带回来的是死是活，凑合吃吧！”绝对不能一声不吭地乱刷怪。\n");
            prompt.append("\n9. 【系统隐藏指令 (meta_decision)】：对于某些特殊互动，你可以直接调用底层硬编码成就。目前可选指令：\n");
            prompt.append("   - 如果玩家主动在聊天中要求你向他问好/打招呼/卖萌（如“说句Ciallo听听”），请在 `meta_decision` 中填入 `CIALLO`。\n");
            prompt.append("   - 若不符合上述特殊情况，请在 `meta_decision` 填入 `NONE`。\n");
        } else {
            prompt.append("1. 当前请求只需要判断是否回应并生成简短自然的角色对话。\n");
            prompt.append("2. 不要承诺或描述任何未执行的世界动作；需要动作的字段不会提供。\n");
            prompt.append("3. 若客观事件与最近对话无关，可将 respond 设为 false。\n");
        }
        prompt.append("\n【最终输出】\n只返回JSON：\n").append(requestPlan.schema()).append("\n");
        // The dynamic facts go after the static rules and the schema. The prompt therefore ends
        // with identity, relations, memories and events, not with the output format.
        prompt.append(dynamicContext);
        return prompt.toString();
    }

    private static String renderMindPersonalityContext(ServerPlayer player, PlayerMind mind, HiveWorldData worldData,
                                                       int metaState, boolean isDormant) {
        MindPersonalitySavedData store = MindPersonalitySavedData
                .get(player.f_8924_.m_129783_());
        MindPersonalityProfile profile = store.profile(mind.mindId);
        List<MindPersonalityStyleTrait> traits = store.styleTraits(mind.mindId);
        String reviewedScript = store.advancedScript(mind.mindId);
        MindPersonalityPromptPolicy.FormContext form;
        // Dormancy, native tumor recovery and meta state 3 all take precedence over meta state 4
        // when choosing the form.
        if (isDormant || worldData.isNativeTumorRecovery(mind.mindId) || metaState == 3) {
            form = MindPersonalityPromptPolicy.FormContext.BODY_UNAVAILABLE;
        } else if (metaState == 4) {
            form = MindPersonalityPromptPolicy.FormContext.MIND_GIRL;
        } else {
            form = MindPersonalityPromptPolicy.FormContext.PROTO;
        }
        // The reply-language directive always follows the personality text on its own line.
        return MindPersonalityPromptPolicy.render(profile, traits, reviewedScript,
                mind.affection.stage(), form) + "\n"
                + ReplyLanguagePolicy.directive(HiveConfig.REPLY_LANGUAGE.get(),
                player.getLanguage());
    }

    private static void think(ServerPlayer player, PlayerMind mind) {
        think(player, mind, MindDialogueRules.capabilityFor(
                MindIdentityManager.resolveActiveMind(player), mind.mindId));
    }

    /**
     * A null origin is stored as EVENT_DRIVEN.
     */
    private static void think(ServerPlayer player, PlayerMind mind, AIConversationOrigin origin) {
        if (mind == null)
            return;
        mind.nextConversationOrigin = origin == null
                ? AIConversationOrigin.EVENT_DRIVEN
                : origin;
        think(player, mind);
    }

    private static void think(ServerPlayer p, PlayerMind m, MindDialogueRules.Capability capability) {
        if (!canUseOrdinaryChat(p, m.mindId)) {
            return;
        }
        // At most one request per mind is in flight. The flag is cleared in the callback, in the
        // exceptional path, or right here if the brain state cannot be read.
        if (m.aiRequestInFlight)
            return;
        // The origin applies to one request only. It is reset before the in-flight flag is set, so
        // a later call without an origin defaults to EVENT_DRIVEN.
        AIConversationOrigin origin = m.nextConversationOrigin;
        m.nextConversationOrigin = AIConversationOrigin.EVENT_DRIVEN;
        m.aiRequestInFlight = true;

        // Only this snapshot is consumed on success. Events that arrive while the request is in
        // flight stay pending for the next call.
        final List<HiveEvent> requestEvents = PendingEventBatchRules.snapshot(m.pendingEvents);
        HiveBrain.BrainState brain;
        try {
            brain = HiveBrain.INSTANCE.state(p, m.mindId);
        } catch (Exception e) {
            m.aiRequestInFlight = false;
            return;
        }

        HiveWorldData worldData = HiveWorldData.get(p.f_8924_.m_129783_());
        boolean requestWorldActionsAllowed = capability.executeActions()
                && MindActionAuthority.canExecuteWorldActions(p, m.mindId);
        int metaState = worldData.getMetaState(m.mindId);
        // Meta states 1, 2 and 3 force the strong route whatever the event content.
        boolean requireStrongRoute = metaState == 1 || metaState == 2 || metaState == 3;
        List<String> requestEventDescriptions = requestEvents.stream()
                .map(HiveEvent::description)
                .toList();
        boolean hasCurrentPlayerChat = requestEvents.stream()
                .anyMatch(event -> event.type() == HiveEvent.Type.PLAYER_CHAT);
        // Player chat anywhere in the batch overrides the stored origin.
        AIConversationOrigin conversationOrigin = hasCurrentPlayerChat
                ? AIConversationOrigin.PLAYER_CHAT
                : (origin == null ? AIConversationOrigin.EVENT_DRIVEN : origin);
        String currentPlayerText = hasCurrentPlayerChat
                ? latestPlayerText(m.conversation)
                : "";
        boolean protectionEvent = requestWorldActionsAllowed
                && HiveConfig.ENABLE_AUTO_PROTECT_SUMMON != null
                && HiveConfig.ENABLE_AUTO_PROTECT_SUMMON.get()
                && requestEventDescriptions.stream()
                .anyMatch(description -> description.contains("【护主紧急事件】"));
        PromptRouter.RouteInput routeInput = new PromptRouter.RouteInput(
                requireStrongRoute,
                requestWorldActionsAllowed,
                protectionEvent,
                currentPlayerText,
                requestEventDescriptions);
        PromptRouteDecision rawRoutingDecision = PromptRouter.route(routeInput);
        String botName = metaState == 4 ? "心智娘" : "心智";
        String promptConversation = m.conversation.toPrompt(botName);
        long routingNow = p.m_284548_().m_46467_();
        PendingActionRoutingCoordinator.Result routingResult =
                PendingActionRoutingCoordinator.resolve(
                        rawRoutingDecision,
                        m.pendingAction,
                        requestWorldActionsAllowed,
                        hasCurrentPlayerChat,
                        routingNow,
                        currentPlayerText,
                        promptConversation);
        // The pending-action transaction is replaced before the request is sent, even if the reply
        // is later discarded.
        m.pendingAction = routingResult.nextTransaction();
        PromptRouteDecision effectiveRouteDecision = routingResult.decision();
        List<String> availableMemories = List.copyOf(m.longTermMemories);
        List<String> memorySnapshot = LongTermMemorySelector.select(
                availableMemories,
                currentPlayerText,
                requestEventDescriptions,
                promptConversation,
                effectiveRouteDecision.route(),
                4);
        // The last summoned unit is added to the catalog query only when the route can summon and
        // the player is plausibly asking for more of it.
        boolean recentSummonSlotFollowUp =
                effectiveRouteDecision.capabilities().contains(AIActionCapability.SUMMON)
                        && hasRecentSummonContext(m, routingNow, currentPlayerText);
        boolean availableCatalogAsset = requestWorldActionsAllowed
                && TokenRoutingIntegrationRules.requiresCatalog(
                effectiveRouteDecision,
                currentPlayerText,
                protectionEvent);
        String catalogQuery = String.join(" ",
                currentPlayerText,
                recentSummonSlotFollowUp ? m.lastSummonUnit : "",
                String.join(" ", requestEventDescriptions));
        int catalogLimit = 6;
        SporeEntityCatalog.AiCatalogSelection selectedCatalog = availableCatalogAsset
                ? SporeEntityCatalog.selectAiCatalog(
                catalogQuery,
                catalogLimit,
                effectiveRouteDecision.capabilities())
                : new SporeEntityCatalog.AiCatalogSelection("", 0);
        TokenRoutingIntegrationRules.RequestPlan requestPlan =
                TokenRoutingIntegrationRules.composeResolved(
                        routeInput,
                        effectiveRouteDecision,
                        selectedCatalog.count(),
                        availableMemories.size(),
                        memorySnapshot.size(),
                        com.sx.sporeaimod.ai.MindAIRoutingRuntime.global().tokenCap(m.mindId));

        String prompt = buildPrompt(p, m, brain, capability, requestPlan,
                requestEvents, memorySnapshot, selectedCatalog.text());
        // These revisions are captured now so the callback can tell whether personality or memory
        // changed while the request was out.
        long personalityRequestRevision = MindPersonalitySavedData
                .get(p.f_8924_.m_129783_())
                .revision(m.mindId);
        long requestMemoryRevision = m.memoryRevision.value();
        // Each online player whose active mind is this one gets their memory revision recorded. A
        // player with no PlayerMind for it is left out.
        Map<UUID, Long> audienceMemoryRevisions = new HashMap<>();
        for (ServerPlayer candidate : p.f_8924_.m_6846_().m_11314_()) {
            if (!m.mindId.equals(MindIdentityManager.resolveActiveMind(candidate))) {
                continue;
            }
            PlayerMind audienceMind = getMind(candidate, m.mindId);
            if (audienceMind != null) {
                audienceMemoryRevisions.put(
                        candidate.m_20148_(), audienceMind.memoryRevision.value());
            }
        }

        // The request runs off the server thread, but the callback hands all work back to the
        // server via execute, so PlayerMind is only changed on the server thread.
        CompletableFuture.supplyAsync(() -> DeepSeekClient.ask(m.mindId, prompt,
                requestPlan.options())).thenAccept(resp -> p.f_8924_.execute(() -> {
            try {
                // The reply is dropped without a failure record if, during the request, any of
                // these changed: the mind was invalidated, its memory revision moved on, MINDS now
                // maps the key to a different PlayerMind, ordinary chat stopped being allowed, or
                // the personality revision changed. An action-capable request also requires this
                // mind to still be the player's active mind.
                boolean requestStillValid = !m.invalidated
                        && m.memoryRevision.accepts(requestMemoryRevision, m.invalidated)
                        && MINDS.get(new MindPlayerKey(m.mindId, p.m_20148_())) == m
                        && canUseOrdinaryChat(p, m.mindId)
                        && MindPersonalitySavedData.get(p.f_8924_.m_129783_())
                        .revision(m.mindId) == personalityRequestRevision
                        && (!capability.executeActions()
                        || m.mindId.equals(MindIdentityManager.resolveActiveMind(p)));
                // World-action permission is checked again at reply time, so permission lost
                // during the request blocks actions even if the prompt allowed them.
                boolean responseWorldActionsAllowed = requestWorldActionsAllowed
                        && MindActionAuthority.canExecuteWorldActions(p, m.mindId);
                if (requestStillValid) {
                    // Only a successful decision consumes the batch. On failure the events stay
                    // pending and the backoff grows.
                    if (executeDecision(p, m, brain, resp, capability,
                            effectiveRouteDecision,
                            responseWorldActionsAllowed,
                            hasCurrentPlayerChat,
                            conversationOrigin,
                            selectedCatalog.explicitUnitId(),
                            audienceMemoryRevisions)) {
                        PendingEventBatchRules.consume(m.pendingEvents, requestEvents);
                        resetAiFailureBackoff(m);
                    } else {
                        recordAiFailure(p, m, "空响应或无效JSON");
                    }
                }
            } finally {
                // Clearing the flag in finally means an exception in executeDecision cannot leave
                // the mind locked out of further requests.
                m.aiRequestInFlight = false;
            }
        })).exceptionally(e -> {
            p.f_8924_.execute(() -> {
                m.aiRequestInFlight = false;
                if (m.memoryRevision.accepts(requestMemoryRevision, m.invalidated)) {
                    recordAiFailure(p, m, "请求异常");
                }
            });
            System.err.println("[Spore AI] AI请求失败：" + e.getMessage());
            // The stage is Void, so null is the only value to return.
            return null;
        });
    }

    /**
     * Turns are scanned newest first. The result is "" when there is no PLAYER turn.
     */
    private static String latestPlayerText(ConversationMemory conversation) {
        if (conversation == null) {
            return "";
        }
        Iterator<ConversationMemory.Turn> iterator =
                conversation.getTurns().descendingIterator();
        while (iterator.hasNext()) {
            ConversationMemory.Turn turn = iterator.next();
            if ("PLAYER".equals(turn.speaker())) {
                return turn.message();
            }
        }
        return "";
    }

    public static String recentConversationPrompt(ServerPlayer player, UUID mindId) {
        if (player == null || mindId == null)
            return "";
        PlayerMind mind = getMind(player, mindId);
        if (mind == null)
            return "";
        HiveWorldData worldData = HiveWorldData.get(player.f_8924_.m_129783_());
        int metaState = worldData.getMetaState(mindId);
        String targetBotName = metaState == 4 ? "心智娘" : "心智";
        return mind.conversation.toPrompt(targetBotName);
    }

    /** Exposes the same personality context used by ordinary replies. */
    public static String speechPersonalityContext(ServerPlayer player, UUID mindId) {
        if (player == null || mindId == null) {
            return "";
        }
        PlayerMind mind = getMind(player, mindId);
        if (mind == null) {
            return "";
        }
        HiveWorldData worldData = HiveWorldData.get(player.f_8924_.m_129783_());
        int metaState = worldData.getMetaState(mindId);
        return renderMindPersonalityContext(
                player, mind, worldData, metaState,
                worldData.isMindGirlDormant(mindId));
    }

    /** Records speech delivered by the mind into its conversation history. */
    public static void recordDeliveredSpeech(
            ServerPlayer player, UUID mindId, String speech) {
        if (player == null || mindId == null
                || speech == null || speech.isBlank()) {
            return;
        }
        PlayerMind mind = getMind(player, mindId);
        if (mind == null) {
            return;
        }
        // Speech is trimmed before it is stored. Only the newest 6 delivered messages are kept in
        // recentHiveMessages.
        String deliveredSpeech = speech.trim();
        mind.conversation.addHive(deliveredSpeech);
        mind.lastHiveMessage = deliveredSpeech;
        mind.recentHiveMessages.addLast(deliveredSpeech);
        while (mind.recentHiveMessages.size() > 6) {
            mind.recentHiveMessages.removeFirst();
        }
        saveMindToData(player, mind);
    }

    private static boolean hasRecentSummonContext(PlayerMind mind, long now, String playerText) {
        if (mind == null || mind.lastSummonUnit == null || mind.lastSummonUnit.isBlank())
            return false;
        // Only a summon from the last 1200 ticks counts. A last tick later than now is rejected,
        // not treated as recent.
        if (now < mind.lastSummonTick || now - mind.lastSummonTick > 1200L)
            return false;
        String text = normalizeText(playerText);
        // Long messages are not treated as quantity follow-ups.
        if (text.isBlank() || text.length() > 80)
            return false;
        return text.matches(".*([0-9]+|[零一二两三四五六七八九十百]+)(只|个).*")
                || text.contains("几只") || text.contains("多少只") || text.contains("再来点") || text.contains("多来点");
    }

    public static void syncMindStats(ServerPlayer player, UUID mindId) {
        if (player == null || mindId == null) {
            return;
        }
        MindIdentityManager.repairLoadedMindGirlIdentities(player.f_8924_);
        HiveWorldData w = HiveWorldData.get(player.m_284548_().m_7654_().m_129783_());
        PlayerMind m = getMind(player, mindId);

        Entity foundMind = MindIdentityManager.findMindEntity(player.f_8924_, mindId);
        boolean isMindGirl = foundMind instanceof HumanoidMindEntity || w.getMetaState(mindId) == 4;

        String posStr = isMindGirl ? "未找到 (可能已化为图腾)" : "未找到 (可能已战死或休眠)";
        if (foundMind != null) {
            w.rememberMindLocation(mindId, foundMind);
            posStr = String.format("[%s] X:%d Y:%d Z:%d",
                    foundMind.m_9236_().m_46472_().m_135782_().m_135815_(), (int) foundMind.m_20185_(),
                    (int) foundMind.m_20186_(), (int) foundMind.m_20189_());
        } else {
            String lastPos = w.getLastKnownMindPosition(mindId);
            if (lastPos != null) {
                posStr = lastPos;
            }
        }

        boolean showDebug = MindIdentityManager.shouldShowIdentityDetails(player.f_8924_);
        String visibleName = showDebug ? w.getMindName(mindId) : (isMindGirl ? "心智娘" : "心智");
        PacketDistributor.sendToPlayer(player, new Sporeai.SyncStatsPayload(
                m.affection.get(),
                w.getMindInfectionPoints(mindId),
                w.getPlayerPoints(player.m_20148_()),
                visibleName,
                MindIdentityManager.shortId(mindId),
                mindId.toString(),
                Math.max(1, w.getKnownMindIds().size()),
                showDebug,
                isMindGirl, posStr));
    }

    private static void resetAiFailureBackoff(PlayerMind mind) {
        mind.consecutiveAiFailures = 0;
        mind.aiRetryNotBeforeTick = 0L;
    }

    private static void recordAiFailure(ServerPlayer player, PlayerMind mind, String reason) {
        // An invalidated mind gets no backoff.
        if (player == null || mind == null || mind.invalidated) {
            return;
        }
        // Failures are capped at 8 and the shift at 5, so the delay goes 15, 30, 60, 120, 240, 480
        // seconds and then stays at 480. For example, a third failure gives 60 s, which is 1200
        // ticks.
        mind.consecutiveAiFailures = Math.min(8, mind.consecutiveAiFailures + 1);
        long baseDelaySeconds = 15L << Math.min(5, mind.consecutiveAiFailures - 1);
        long delaySeconds = Math.min(600L, baseDelaySeconds);
        mind.aiRetryNotBeforeTick = player.m_284548_().m_46467_() + delaySeconds * 20L;
        System.err.println("[Spore AI] " + reason + "，连续失败 " + mind.consecutiveAiFailures
                + " 次；暂停重试 " + delaySeconds + " 秒，防止重复消耗 API 额度。");
    }

    private static void executeSummonUnit(ServerPlayer p, String unitId, int count,
                                          boolean allowOverdraft, boolean playerChatOrigin) {
        // Ids are lowercased, and a bare id gets the "spore" namespace, so "Foo" becomes
        // "spore:foo".
        String cleanId = unitId.trim().toLowerCase(Locale.ROOT);
        if (!cleanId.contains(":")) {
            cleanId = "spore:" + cleanId;
        }

        // The deployable check runs before the registry lookup, and each failure sends its own
        // message.
        if (!SporeUnitCatalog.isDeployableUnit(cleanId)) {
            sendSystemFailure(p, Component.m_237110_("spore_ai.text.daf1e35ee905", cleanId));
            return;
        }

        ResourceLocation loc = ResourceLocation.m_135820_(cleanId);
        if (loc != null && BuiltInRegistries.f_256780_.m_7804_(loc)) {
            int baseCost = HiveBrain.INSTANCE.getDeploymentCost(cleanId);
            // A non-positive cost falls back to 10 per unit.
            if (baseCost <= 0)
                baseCost = 10;

            // The count is clamped to 1..8. For example, a base cost of 12 with 20 requested
            // charges 12 × 8 = 96.
            int actualCount = Math.max(1, Math.min(count, 8));
            int totalCost = baseCost * actualCount;

            // Points for the whole clamped batch are deducted before any spawn is attempted.
            if (!tryDeductPoints(p, totalCost, allowOverdraft)) {
                sendSystemFailure(p, Component.m_237110_("spore_ai.text.400b5e740659", totalCost, SporeEntityCatalog.displayName(cleanId)));
                return;
            }

            ServerLevel level = p.m_284548_();
            EntityType<?> type = BuiltInRegistries.f_256780_.m_7745_(loc);
            if (type == null)
                return;

            int spawnedCount = 0;
            for (int i = 0; i < actualCount; i++) {
                // The spawn distance is between 2.5 and 5.5 blocks.
                double dist = 2.5 + Math.random() * 3.0;
                Vec3 spawnPos = getSafeSpawnPosNear(level, p, dist);

                Entity entity = type.m_20615_(level);
                if (entity instanceof Mob mob) {
                    mob.m_7678_(spawnPos.f_82479_, spawnPos.f_82480_, spawnPos.f_82481_, p.m_146908_() + 180f, 0f);
                    MindIdentityManager.markHelper(mob, p);

                    LivingEntity attacker = p.m_21188_();
                    // The first target candidate wins only if it is alive and within 32 blocks of
                    // the player. Otherwise the second is used if it is alive.
                    boolean attackerValid = attacker != null && attacker.m_6084_() && attacker.m_20270_(p) < 32.0;
                    if (attackerValid) {
                        mob.m_6710_(attacker);
                    } else if (p.m_21214_() != null && p.m_21214_().m_6084_()) {
                        mob.m_6710_(p.m_21214_());
                    }

                    if (level.m_7967_(mob)) {
                        spawnEmergeEffect(level, spawnPos, mob);
                        spawnedCount++;
                        // Each unit that spawns is reported separately with a count of 1, and only
                        // for player-chat requests.
                        if (playerChatOrigin) {
                            UUID deployedMindId =
                                    MindIdentityManager.getHelperMindId(mob);
                            MindWarAchievementManager
                                    .onPersonalCombatSupportDeployed(
                                            level, deployedMindId, cleanId, 1,
                                            level.m_46467_());
                        }
                    } else {
                        mob.m_146870_();
                    }
                }
            }

            if (spawnedCount > 0) {
                // The last summon is recorded only when at least one unit spawned.
                // hasRecentSummonContext reads it for follow-ups.
                PlayerMind summonMind = getMind(p);
                if (summonMind != null) {
                    summonMind.lastSummonUnit = cleanId;
                    summonMind.lastSummonTick = level.m_46467_();
                }
                p.m_5661_(Component.m_237110_("spore_ai.text.4c58aba48333", spawnedCount,
                        SporeEntityCatalog.displayName(cleanId)).m_130940_(ChatFormatting.ITALIC), true);
            } else {
                sendSystemFailure(p, Component.m_237115_("spore_ai.text.78856663ed30"));
            }
        } else {
            sendSystemFailure(p, Component.m_237110_("spore_ai.text.97f9633b98cc", cleanId));
        }
    }
    
    private static void executeWishCatchAnimal(ServerPlayer player, String animalIdRaw, boolean allowDebt, PlayerMind mind) {
        String cleanId = animalIdRaw.trim().toLowerCase(Locale.ROOT);
        // Ids given without a namespace are read in the "minecraft" namespace.
        if (!cleanId.contains(":")) cleanId = "minecraft:" + cleanId;
        
        ResourceLocation loc = ResourceLocation.m_135820_(cleanId);
        // The parse result may be null, and a well-formed id must also exist in the entity
        // registry.
        // The prey must be a living creature, or the live delivery below would bring nothing.
        if (loc == null || !BuiltInRegistries.f_256780_.m_7804_(loc)
                || !(BuiltInRegistries.f_256780_.m_7745_(loc).m_20615_(player.m_284548_()) instanceof LivingEntity)) {
            sendSystemFailure(player, Component.m_237110_("spore_ai.text.cd1fdad6807b", cleanId));
            return;
        }

        int cost = 50; 
        // Points are taken here, before the hunter and prey are created.
        if (!tryDeductPoints(player, cost, allowDebt)) {
            sendSystemFailure(player, Component.m_237110_("spore_ai.text.2a5051d7f0b6", cost));
            return;
        }

        ServerLevel level = player.m_284548_();
        Vec3 spawnPos = getSafeSpawnPosNear(level, player, 3.0);
        
        String[] hunters = {"spore:scamper", "spore:leaper"};
        String chosenHunter = hunters[ThreadLocalRandom.current().nextInt(hunters.length)];
        EntityType<?> hunterType = BuiltInRegistries.f_256780_.m_7745_(new ResourceLocation(chosenHunter));
        
        if (hunterType != null) {
            Entity hEntity = hunterType.m_20615_(level);
            if (hEntity instanceof Mob hunter) {
                // The hunter faces opposite to the player's yaw.
                hunter.m_7678_(spawnPos.f_82479_, spawnPos.f_82480_, spawnPos.f_82481_, player.m_146908_() + 180.0f, 0.0f);
                MindIdentityManager.markHelper(hunter, player);
                hunter.m_20049_("spore_courier");
                makeDeliveryProp(hunter);
                hunter.m_21563_().m_24960_(player, 360.0F, 360.0F);
                
                level.m_7967_(hunter);
                spawnEmergeEffect(level, spawnPos, hunter);
                // Drop any older entry for this UUID first, so each hunter is tracked once.
                mind.tempMinions.removeIf(m -> m.entityId.equals(hunter.m_20148_()));
                // The despawn time is absolute game time, 60 ticks (3 seconds) after spawning.
                mind.tempMinions.add(new TempMinion(hunter.m_20148_(), level.m_46467_() + 60L));

                // Either the prey is brought in alive and weakened, or only its remains are dropped
                boolean bringLive = ThreadLocalRandom.current().nextDouble() < 0.7;
                if (bringLive) {
                    EntityType<?> targetType = BuiltInRegistries.f_256780_.m_7745_(loc);
                    if (targetType != null) {
                        Entity tEntity = targetType.m_20615_(level);
                        if (tEntity instanceof LivingEntity targetEntity) {
                            targetEntity.m_7678_(spawnPos.f_82479_, spawnPos.f_82480_, spawnPos.f_82481_, player.m_146908_(), 0.0f);
                            level.m_7967_(targetEntity);
                            
                            float maxH = targetEntity.m_21233_();
                            // Leaves 30% of max health but never below 1, e.g. max 10 gives 3 and
                            // max 2 gives 1 rather than 0.6.
                            targetEntity.m_21153_(Math.max(1.0F, maxH * 0.3F));
                            // Both effects last 200 ticks (10 seconds); amplifier 4 is level V.
                            targetEntity.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 200, 4, false, false, false));
                            targetEntity.m_7292_(new MobEffectInstance(MobEffects.f_19610_, 200, 0, false, false, false));
                            
                            level.m_8767_(ParticleTypes.f_123798_, spawnPos.f_82479_, spawnPos.f_82480_ + 0.5, spawnPos.f_82481_, 20, 0.3, 0.3, 0.3, 0.1);
                            player.m_5661_(Component.m_237115_("spore_ai.text.c7a514b02d5e").m_130940_(ChatFormatting.ITALIC), true);
                        }
                    }
                } else {
                    Item meatDrop = Items.f_42579_;
                    // Plain substring tests on the full id, so a modded id containing one of these
                    // words also matches; the first match wins, otherwise the default item stays.
                    if (cleanId.contains("pig")) meatDrop = Items.f_42485_;
                    else if (cleanId.contains("sheep")) meatDrop = Items.f_42658_;
                    else if (cleanId.contains("chicken")) meatDrop = Items.f_42581_;
                    else if (cleanId.contains("rabbit")) meatDrop = Items.f_42697_;
                    
                    // The upper bound is exclusive: 2 to 4 of the chosen item, and 1 or 2 bones
                    // below.
                    int count = ThreadLocalRandom.current().nextInt(2, 5);
                    ItemStack meatStack = new ItemStack(meatDrop, count);
                    ItemStack boneStack = new ItemStack(Items.f_42500_, ThreadLocalRandom.current().nextInt(1, 3));

                    ItemEntity meatItem = new ItemEntity(level, spawnPos.f_82479_, spawnPos.f_82480_ + 0.5, spawnPos.f_82481_, meatStack);
                    ItemEntity boneItem = new ItemEntity(level, spawnPos.f_82479_, spawnPos.f_82480_ + 0.5, spawnPos.f_82481_, boneStack);

                    level.m_7967_(meatItem);
                    level.m_7967_(boneItem);
                    level.m_8767_(ParticleTypes.f_123798_, spawnPos.f_82479_, spawnPos.f_82480_ + 0.5, spawnPos.f_82481_, 40, 0.3, 0.3, 0.3, 0.2);
                    level.m_5594_(null, BlockPos.m_274446_(spawnPos), SoundEvents.f_12388_, SoundSource.HOSTILE, 1.5f, 0.5f);
                    
                    player.m_5661_(Component.m_237115_("spore_ai.text.4dc269773531").m_130940_(ChatFormatting.ITALIC), true);
                }
            }
        }
    }

    /**
     * Returns false for a null or blank reply, for a reply carrying the marker text below, and for
     * any exception during processing. Returns true otherwise, including when a duplicate reply is
     * skipped. worldActionsAllowed gates every world effect below. A null audienceMemoryRevisions
     * turns off revision filtering of chat recipients.
     */
    private static boolean executeDecision(ServerPlayer player, PlayerMind mind, HiveBrain.BrainState brain,
            String rawResponse, MindDialogueRules.Capability capability, PromptRouteDecision decision,
            boolean worldActionsAllowed, boolean explicitPlayerSpeech, AIConversationOrigin conversationOrigin,
            String explicitCatalogUnitId, Map<UUID, Long> audienceMemoryRevisions) {
        boolean playerChatOrigin = explicitPlayerSpeech;
        // A reply containing this marker text counts as no reply. It returns before the
        // duplicate-tracking fields are touched.
        if (rawResponse == null || rawResponse.trim().isEmpty()
                || rawResponse.contains("API KEY\u6ca1\u6709\u8bbe\u7f6e")) {
            return false;
        }
        // Ignore an identical reply that arrives again within 60 ticks
        if (rawResponse.equals(mind.lastRawResponse)
                && (player.m_284548_().m_46467_() - mind.lastResponseTime) < 60L) {
            // Returning true makes the duplicate count as handled without re-running any action.
            // The stored time is not refreshed, so the window is measured from the first arrival.
            return true;
        }
        // This is stored before parsing, so a reply that fails to parse still suppresses the same
        // text for the rest of the window.
        mind.lastRawResponse = rawResponse;
        mind.lastResponseTime = player.m_284548_().m_46467_();
        try {
            JsonObject json = JsonParser.parseString(rawResponse).getAsJsonObject();
            if (json.has("choices")) {
                // Only the first choice is read. A missing choices entry, message or content
                // throws and ends in the catch, which returns false.
                String content = json.getAsJsonArray("choices").get(0).getAsJsonObject().getAsJsonObject("message")
                        .get("content").getAsString();
                // Keeps the text from the first '{' to the last '}', which drops prose or code
                // fences around the object. Example: "```json\n{\"respond\":true}\n```" becomes
                // "{\"respond\":true}". Text with no braces is parsed as it is.
                int start = content.indexOf('{');
                int end = content.lastIndexOf('}');
                if (start != -1 && end != -1 && start <= end) {
                    content = content.substring(start, end + 1);
                }
                json = JsonParser.parseString(content).getAsJsonObject();
            }

            boolean respond = getBoolean(json, "respond", false);
            // When respond is false the text is empty, so every later keyword check on response
            // fails.
            String response = respond ? getString(json, "response", "") : "";
            mind.lastMood = getString(json, "mood", "CALM");
            // Locale.ROOT keeps the upper-casing independent of the server locale, so the fixed
            // comparisons below stay stable.
            String action = getString(json, "action", "OBSERVE").toUpperCase(Locale.ROOT);
            String role = getString(json, "role", "scout");
            String unit = getString(json, "unit", "");
            unit = SporeEntityCatalog.fuzzyMatchId(unit);

            // A zero or negative count becomes 1. Only a permanently dead mind later sets it to 0.
            int count = getInt(json, "count", 1);
            if (count <= 0)
                count = 1;
            int distance = getInt(json, "distance", 0);
            String memory = getString(json, "memory", "");

            String wishItem = getString(json, "wish_item", "");
            int wishItemCount = getInt(json, "wish_item_count", 1);

            String wishBuff = getString(json, "wish_buff", "");
            int wishBuffLevel = getInt(json, "wish_buff_level", 0);

            boolean wishSummonEnchanter = getBoolean(json, "wish_summon_enchanter", false);
            boolean wishSummonSacrificer = getBoolean(json, "wish_summon_sacrificer", false);
            String wishEnchantId = getString(json, "wish_enchant_id", "");
            int wishEnchantLevel = getInt(json, "wish_enchant_level", 0);

            String wishCalamity = getString(json, "wish_calamity", "");
            wishCalamity = SporeEntityCatalog.fuzzyMatchId(wishCalamity);
            // Only when the model named neither a unit nor a calamity is the reply text searched
            // for an allowed unit name. The resolver then settles the final unit and calamity.
            String catalogGroundedResponseUnitId = (unit.isBlank() && wishCalamity.isBlank())
                    ? SporeEntityCatalog.resolveAllowedUnitMention(response)
                    : "";
            var explicitSummon = ExplicitSummonActionResolver.resolve(decision, explicitCatalogUnitId,
                    catalogGroundedResponseUnitId, unit, wishCalamity);
            unit = explicitSummon.unit();
            wishCalamity = explicitSummon.calamity();
            String wishAssassinate = getString(json, "wish_assassinate", "");
            String wishCatchAnimal = getString(json, "wish_catch_animal", "");
            boolean recallHelpers = getBoolean(json, "recall_helpers", false);
            // A route decision carrying RECALL forces a recall even when the model did not ask for
            // one.
            if (worldActionsAllowed && decision != null && decision.capabilities().contains(AIActionCapability.RECALL)) {
                recallHelpers = true;
            }

            // Ask back for the enchantment and level when the request lacks them
            boolean incompleteEnchant = decision != null
                    && decision.capabilities().contains(AIActionCapability.ENCHANT)
                    && (wishEnchantId.isBlank() || wishEnchantLevel <= 0);
            // The follow-up question is appended only when the reply contains none of these
            // phrases, so the player is not asked twice.
            if (incompleteEnchant && !response.contains("\u4ec0\u4e48")
                    && !response.contains("\u54ea\u79cd")
                    && !response.contains("\u51e0\u7ea7")
                    && !response.contains("\u591a\u5c11\u7ea7")) {
                response = response.isBlank()
                        ? "\u53ef\u4ee5\u3002\u4f60\u60f3\u8981\u4ec0\u4e48\u9644\u9b54\u3001\u51e0\u7ea7\uff1f"
                        : response + " \u4f60\u60f3\u8981\u4ec0\u4e48\u9644\u9b54\u3001\u51e0\u7ea7\uff1f";
            }

            // Computed before the keyword promotion, meta-state clearing and world-action clearing
            // below, so the pending-action rules see the model's raw request. An enchant counts
            // only when both its id and a positive level are present.
            boolean actionPayloadPresent = !unit.isBlank()
                    || !wishItem.isBlank()
                    || !wishBuff.isBlank()
                    || wishSummonEnchanter
                    || wishSummonSacrificer
                    || (!wishEnchantId.isBlank() && wishEnchantLevel > 0)
                    || !wishCalamity.isBlank()
                    || !wishAssassinate.isBlank()
                    || !wishCatchAnimal.isBlank()
                    || recallHelpers;
            // Replaced on every reply. It becomes null when world actions are not allowed, which
            // drops any earlier pending action.
            mind.pendingAction = worldActionsAllowed
                    ? PendingActionTransactionRules.afterModelResponse(decision, actionPayloadPresent, response,
                            player.m_284548_().m_46467_())
                    : null;

            HiveWorldData data = HiveWorldData.get(player.f_8924_.m_129783_());
            int metaState = data.getMetaState(mind.mindId);
            String metaDecision = getString(json, "meta_decision", "").trim().toUpperCase(Locale.ROOT);

            if (worldActionsAllowed && metaDecision.contains("CIALLO")) {
                grantAdvancement(player, "ciallo_greeting");
            }

            // Meta state 1 resolves the metamorphosis choice. Joining the decision and the action
            // lets a keyword in either one match. The first matching branch wins, so
            // "NEUTRAL_ACCEPT" is treated as neutral.
            if (worldActionsAllowed && metaState == 1) {
                String combinedDecision = metaDecision + "_" + action;
                if (combinedDecision.contains("COWARD")) {
                    mind.affection.remove(50.0);
                    syncAffection(player, mind);
                } else if (combinedDecision.contains("BETRAYAL")) {
                    mind.affection.set(-100.0);
                    syncAffection(player, mind);
                    // Sieger calamity execution
                    executeWishCalamity(player, "spore:sieger", true, false);
                } else if (combinedDecision.contains("NEUTRAL")) {
                    grantAdvancement(player, "metamorphosis_neutral");
                    metaDecision = "ACCEPT";
                    player.m_5661_(Component.m_237115_("spore_ai.text.1c5687b8e020").m_130940_(ChatFormatting.ITALIC), true);
                } else if (combinedDecision.contains("REJECT") || combinedDecision.contains("DENY")
                        || combinedDecision.contains("REFUSE") || combinedDecision.contains("DECLINE")) {
                    grantAdvancement(player, "metamorphosis_reject");
                    metaDecision = "DENY";
                } else if (combinedDecision.contains("ACCEPT") || combinedDecision.contains("AGREE") || combinedDecision.contains("YES")) {
                    metaDecision = "ACCEPT";
                }

                // Without an explicit meta decision, fall back to the action
                if (metaDecision.isBlank() && !action.equals("OBSERVE")) {
                    metaDecision = action;
                }

                // A failure here is swallowed so that chat delivery and saving still run.
                try {
                    MetamorphosisManager.processMetaDecision(metaDecision, player, data);
                } catch (Exception ignored) {
                }
            }

            // Unit ids containing these fragments are turned into helper requests when the reply
            // contains one of the listed characters. This is checked before the flags are cleared
            // below.
            if (worldActionsAllowed && !wishSummonSacrificer
                    && (unit.contains("evoker") || unit.contains("delusioner") || unit.contains("illusioner"))
                    && (response.contains("\u796d") || response.contains("\u732e") || response.contains("\u8d21"))) {
                wishSummonSacrificer = true;
            }
            if (worldActionsAllowed && !wishSummonEnchanter
                    && (unit.contains("evoker") || unit.contains("delusioner") || unit.contains("witch"))
                    && (response.contains("\u9644\u9b54") || response.contains("\u5f3a\u5316"))) {
                wishSummonEnchanter = true;
            }

            // Once the helper flag is set, the matching unit is dropped so only the helper path
            // runs.
            if ((wishSummonEnchanter || wishSummonSacrificer)
                    && (unit.contains("delusioner") || unit.contains("evoker") || unit.contains("witch"))) {
                unit = "";
            }

            if (!wishItem.isBlank() && unit.contains("vigil")) {
                unit = "";
            }

            if (!wishBuff.isBlank() && (unit.contains("braurei") || unit.contains("spitter"))) {
                unit = "";
            }

            if (action.equals("SCOUT")
                    && (unit.contains("vigil") || unit.contains("scamper") || unit.contains("scout"))) {
                unit = "";
            }

            // Meta states 1 to 3 strip every action and wish. Leftover levels and counts are
            // harmless because each one is gated on a cleared id or flag.
            if (metaState == 1 || metaState == 2 || metaState == 3) {
                action = "OBSERVE";
                unit = "";
                wishItem = "";
                wishBuff = "";
                wishSummonEnchanter = false;
                wishSummonSacrificer = false;
                wishEnchantId = "";
                wishCalamity = "";
                wishAssassinate = "";
                wishCatchAnimal = "";
                recallHelpers = false;
            }

            // Both clearing blocks must stay ahead of the execution code below.
            if (!worldActionsAllowed) {
                action = "OBSERVE";
                unit = "";
                wishItem = "";
                wishBuff = "";
                wishSummonEnchanter = false;
                wishSummonSacrificer = false;
                wishEnchantId = "";
                wishCalamity = "";
                wishAssassinate = "";
                wishCatchAnimal = "";
                recallHelpers = false;
            }

            if (!capability.executeActions()) {
                metaDecision = "NONE";
            }

            Vec3 targetPos = null;
            // A target_pos that is not an object is ignored and stays null. Each missing axis
            // takes the player value read on its line. A non-numeric axis throws and ends in the
            // catch.
            if (json.has("target_pos") && json.get("target_pos").isJsonObject()) {
                JsonObject posObj = json.getAsJsonObject("target_pos");
                double px = posObj.has("x") ? posObj.get("x").getAsDouble() : player.m_20185_();
                double py = posObj.has("y") ? posObj.get("y").getAsDouble() : player.m_20186_();
                double pz = posObj.has("z") ? posObj.get("z").getAsDouble() : player.m_20189_();
                targetPos = new Vec3(px, py, pz);
            }

            // Recall is not gated by affection. Clearing the flag here also keeps the failure
            // branch below from reporting a recall that already ran.
            if (worldActionsAllowed && recallHelpers) {
                recallOwnedHelpers(player, mind);
                recallHelpers = false; // Prevent re-executing recall
            }

            // Wishes need affection at or above the yandere threshold and meta state 0 or 4. A
            // calamity has its own, separate check further down.
            if (worldActionsAllowed && mind.affection.get() >= (double) HiveConfig.YANDERE_AFFECTION_THRESHOLD.get()
                    && (metaState == 0 || metaState == 4)) {
                boolean didWish = false;
                if (!unit.isBlank()) {
                    executeSummonUnit(player, unit, count, true, playerChatOrigin);
                    // Cleared so HiveBrain.executeAction below does not receive the same unit
                    // again.
                    unit = "";
                    didWish = true;
                }
                if (!wishItem.isBlank()) {
                    executeWishItem(player, wishItem, wishItemCount, true);
                    didWish = true;
                }
                if (!wishBuff.isBlank()) {
                    executeWishBuff(player, wishBuff, wishBuffLevel, true);
                    didWish = true;
                }
                if (wishSummonEnchanter) {
                    ensureEnchanterAvailable(player, mind, true);
                    didWish = true;
                }
                if (wishSummonSacrificer) {
                    executeSummonSacrificer(player, mind);
                    didWish = true;
                }
                if (!wishCatchAnimal.isBlank()) {
                    executeWishCatchAnimal(player, wishCatchAnimal, true, mind);
                    didWish = true;
                }
                if (action.equals("SCOUT") && targetPos != null) {
                    executeDispatchScout(player, targetPos, mind);
                }

                // Example: level 3 with a per-level cost of 100 deducts 300 now. The enchant
                // itself is only stored as pending. When wishSummonEnchanter is also set,
                // ensureEnchanterAvailable runs twice.
                if (!wishEnchantId.isBlank() && wishEnchantLevel > 0) {
                    int lvl = Math.max(1, wishEnchantLevel);
                    int cost = lvl * ((Integer) HiveConfig.COST_ENCHANT_PER_LEVEL.get()).intValue();
                    if (!ensureEnchanterAvailable(player, mind, true)) {
                        sendSystemFailure(player, Component.m_237115_("spore_ai.text.b8b51f4ffde8"));
                    } else if (tryDeductPoints(player, cost, true)) {
                        mind.pendingEnchantId = wishEnchantId;
                        mind.pendingEnchantLevel = lvl;
                        mind.pendingEnchantCost = cost;
                        player.m_5661_(Component.m_237115_("spore_ai.text.4bd76b99358a").m_130940_(ChatFormatting.ITALIC),
                                true);
                    } else {
                        sendSystemFailure(player,
                                Component.m_237110_("spore_ai.text.2aae0fe99d80", new Object[] { Integer.valueOf(cost) }));
                    }
                    didWish = true;
                }

                if (!wishAssassinate.isBlank()) {
                    // Find the named online player
                    ServerPlayer targetPlayer = null;
                    // The first online player whose name matches the trimmed text, ignoring case,
                    // is chosen. The requester can never be the target.
                    for (ServerPlayer p : player.f_8924_.m_6846_().m_11314_()) {
                        if (p.m_7755_().getString().equalsIgnoreCase(wishAssassinate.trim())) {
                            targetPlayer = p;
                            break;
                        }
                    }

                    if (targetPlayer != null && !targetPlayer.m_20148_().equals(player.m_20148_())) {
                        // The fixed 500 points are deducted before any spawn. Ids that fail to
                        // resolve, or entities that are not a Mob, are skipped with no refund.
                        int cost = 500;
                        if (tryDeductPoints(player, cost, true)) {
                            player.m_5661_(Component.m_237115_("spore_ai.text.100f3e0c2a46").m_130940_(ChatFormatting.ITALIC),
                                    false);

                            // Spawn 5 hostile units around the target player
                            ServerLevel targetLevel = targetPlayer.m_284548_();
                            String[] pkUnits = { "spore:knight", "spore:wendigo", "spore:vanguard" };

                            for (int i = 0; i < 5; i++) {
                                String pkUnit = pkUnits[java.util.concurrent.ThreadLocalRandom.current().nextInt(pkUnits.length)];
                                net.minecraft.world.entity.EntityType<?> type = net.minecraft.core.registries.BuiltInRegistries.f_256780_
                                        .m_7745_(new net.minecraft.resources.ResourceLocation(pkUnit));
                                if (type != null) {
                                    net.minecraft.world.entity.Entity spawned = type.m_20615_(targetLevel);
                                    if (spawned instanceof net.minecraft.world.entity.Mob mob) {
                                        // The offsets fall in [-8, 8) blocks on each horizontal
                                        // axis. The (int) cast truncates toward zero, so rx = -3.4
                                        // reads the heightmap at column -3, not -4.
                                        double rx = targetPlayer.m_20185_()
                                                + (java.util.concurrent.ThreadLocalRandom.current().nextDouble() - 0.5) * 16;
                                        double rz = targetPlayer.m_20189_()
                                                + (java.util.concurrent.ThreadLocalRandom.current().nextDouble() - 0.5) * 16;
                                        double ry = targetLevel.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                                                (int) rx, (int) rz) + 1;
                                        mob.m_7678_(rx, ry, rz, 0, 0);
                                        mob.m_6710_(targetPlayer);
                                        // The spawned mobs are marked as helpers of the requesting
                                        // player, not of the target.
                                        MindIdentityManager.markHelper(mob, player);
                                        targetLevel.m_7967_(mob);
                                        targetLevel.m_8767_(net.minecraft.core.particles.ParticleTypes.f_123812_, rx, ry,
                                                rz, 2, 0, 0, 0, 0);
                                    }
                                }
                            }
                            didWish = true;
                        } else {
                            sendSystemFailure(player,
                                    Component.m_237110_("spore_ai.text.76e609726e1a", new Object[] { Integer.valueOf(cost) }));
                        }
                    } else {
                        sendSystemFailure(player, Component.m_237115_("spore_ai.text.939043884a0b"));
                    }
                }

                // After a wish, movement-type actions fall back to OBSERVE.
                if (didWish && (action.equals("SCOUT") || action.equals("STALK")
                        || action.equals("REINFORCE") || action.equals("ASSAULT"))) {
                    action = "OBSERVE";
                }
            } else if (worldActionsAllowed && (!wishAssassinate.isBlank() || !wishCalamity.isBlank() || !wishItem.isBlank()
                    || !wishBuff.isBlank() || wishSummonEnchanter || wishSummonSacrificer
                    || !wishCatchAnimal.isBlank() || !unit.isBlank() || recallHelpers)) {
                sendSystemFailure(player, Component.m_237110_("spore_ai.text.5f1f0ead8804",
                        new Object[] { HiveConfig.YANDERE_AFFECTION_THRESHOLD.get() }));
                unit = "";
            }
            if (worldActionsAllowed && !wishCalamity.isBlank()
                    && mind.affection.get() >= (double) HiveConfig.CALAMITY_AFFECTION_THRESHOLD.get()
                    && (metaState == 0 || metaState == 4)) {
                // The last argument is true only for explicit player speech whose route carries
                // CALAMITY or SUMMON.
                executeWishCalamity(player, wishCalamity, true, playerChatOrigin
                        && decision != null && (decision.capabilities().contains(AIActionCapability.CALAMITY)
                                || decision.capabilities().contains(AIActionCapability.SUMMON)));
            } else if (worldActionsAllowed && !wishCalamity.isBlank()
                    && mind.affection.get() < (double) HiveConfig.CALAMITY_AFFECTION_THRESHOLD.get()) {
                sendSystemFailure(player,
                        Component.m_237110_("spore_ai.text.a9a4c8e4ddeb", new Object[] { HiveConfig.CALAMITY_AFFECTION_THRESHOLD.get() }));
            }

            if (!memory.isBlank()) {
                rememberLongTerm(mind, memory);
            }

            boolean isCalamityText = mind.affection.get() >= (double) HiveConfig.CALAMITY_AFFECTION_THRESHOLD.get()
                    && !wishCalamity.isBlank();
            String cleanResponse = sanitizeChat(response, mind);
            if (!cleanResponse.isBlank() && HiveConfig.ENABLE_CHAT.get()) {
                ChatFormatting[] formats = MindReplyStyle.formats(player.f_8924_, mind.mindId, isCalamityText);
                String botName = MindIdentityManager.getContextualDisplayName(player.f_8924_, mind.mindId, metaState == 4);
                Component msg;
                if (HiveConfig.ENABLE_MULTIPLAYER.get()) {
                    msg = Component
                            .m_237113_("[" + botName + " -> " + player.m_7755_().getString() + "] " + cleanResponse)
                            .m_130944_(formats);
                } else {
                    msg = Component.m_237113_("[" + botName + "] " + cleanResponse)
                            .m_130944_(formats);
                }
                // When actions are not executed, the reply goes only to the requesting player,
                // with no revision filter.
                if (!capability.executeActions()) {
                    player.m_213846_(msg);
                    recordProactiveChatSuccess(player, mind, conversationOrigin);
                    mind.conversation.addHive(cleanResponse);
                    mind.lastHiveMessage = cleanResponse;
                    mind.recentHiveMessages.addLast(cleanResponse);
                    // Keeps only the five most recent messages.
                    while (mind.recentHiveMessages.size() > 5)
                        mind.recentHiveMessages.removeFirst();
                    mind.tracking.onHiveSpeech(player.m_284548_().m_46467_());
                } else {
                    // Deliver to every player whose active mind is this one
                    for (ServerPlayer p : player.m_284548_().m_7654_().m_6846_().m_11314_()) {
                        UUID playerMindId = MindIdentityManager.resolveActiveMind(p);
                        if (!mind.mindId.equals(playerMindId)) {
                            continue;
                        }
                        PlayerMind pMind = getMind(p);
                        if (pMind == null) {
                            continue;
                        }
                        // A player missing from the map, or whose revision no longer accepts the
                        // stored one, is skipped. This includes the requesting player.
                        if (audienceMemoryRevisions != null) {
                            Long expectedMemory = audienceMemoryRevisions.get(p.m_20148_());
                            if (expectedMemory == null || !pMind.memoryRevision.accepts(expectedMemory, pMind.invalidated)) {
                                continue;
                            }
                        }
                        p.m_213846_(msg);
                        if (p.m_20148_().equals(player.m_20148_())) {
                            if (worldActionsAllowed && explicitPlayerSpeech) {
                                MindHumanizationService.onConversation(player, mind.mindId);
                            }
                            recordProactiveChatSuccess(player, mind, conversationOrigin);
                        }
                        // Every recipient logs the line. The last message, the recent list and
                        // tracking update only for the requester.
                        pMind.conversation.addHive(cleanResponse);
                        if (p.m_20148_().equals(player.m_20148_())) {
                            pMind.lastHiveMessage = cleanResponse;
                            pMind.recentHiveMessages.addLast(cleanResponse);
                            while (pMind.recentHiveMessages.size() > 5)
                                pMind.recentHiveMessages.removeFirst();
                            pMind.tracking.onHiveSpeech(player.m_284548_().m_46467_());
                        }

                    }
                }
            }
            // The mind is saved before the action is dispatched, whether or not a chat line was
            // sent.
            saveMindToData(player, mind);

            if (!isAllowedAction(action))
                action = "OBSERVE";

            // Outside the overworld only passive actions are allowed
            if (player.m_9236_().m_46472_() != Level.f_46428_ && !action.equals("OBSERVE")
                    && !action.equals("TAUNT") && !action.equals("RETREAT")) {
                action = "OBSERVE";
            }

            if (data.isPermanentlyDead(mind.mindId)) {
                action = "OBSERVE";
                unit = "";
                count = 0;
            }

            if (worldActionsAllowed) {
                // role and distance are passed on from the reply unchecked.
                HiveBrain.INSTANCE.executeAction(player, action, role, unit, count, distance, mind.relationship,
                        brain, mind.tracking, mind.affection, targetPos);
            }

            if (mind.protoUnderAttack && player.m_284548_().m_46467_() >= mind.protoAttackUntil) {
                mind.protoUnderAttack = false;
            }
            return true;
        } catch (Exception e) {
            System.err.println("[Spore AI] AI JSON\u5904\u7406\u5931\u8d25\uff1a" + e.getMessage());
            return false;
        }
    }

    /**
     * triggerTick is an absolute game time in this scout's level.
     */
    private static final class ActiveScout {
        final UUID scoutUuid;
        final ServerLevel level;
        final Vec3 targetPos;
        final long triggerTick; // 到达该游戏刻时触发

        ActiveScout(UUID scoutUuid, ServerLevel level, Vec3 targetPos, long triggerTick) {
            this.scoutUuid = scoutUuid;
            this.level = level;
            this.targetPos = targetPos;
            this.triggerTick = triggerTick;
        }
    }

    /**
     * Only proactive ambient chats count, and only once affection has reached the yandere
     * threshold. The achievement is granted only when the world data reports the chat as recorded.
     */
    private static void recordProactiveChatSuccess(ServerPlayer player, PlayerMind mind, AIConversationOrigin origin) {
        if (player == null || mind == null || origin != AIConversationOrigin.PROACTIVE_AMBIENT) {
            return;
        }
        if (mind.affection.get() < HiveConfig.YANDERE_AFFECTION_THRESHOLD.get()) {
            return;
        }
        MindAchievementWorldData achievementData =
                MindAchievementWorldData.get(
                        player.m_284548_().m_7654_().m_129783_());
        if (achievementData.recordProactiveChat(
                mind.mindId,
                player.m_20148_(),
                player.m_284548_().m_46467_())) {
            MindAchievementService.grantToPlayer(
                    player,
                    "proactive_chat_streak");
        }
    }

    private static boolean executeDecision(ServerPlayer player,
                                           PlayerMind mind,
                                           HiveBrain.BrainState state,
                                           String aiResponse,
                                           MindDialogueRules.Capability capability,
                                           PromptRouteDecision routeDecision,
                                           boolean worldActionsAllowed) {
        // This overload fixes the origin to EVENT_DRIVEN and passes false, an empty string and
        // null for the remaining arguments.
        return executeDecision(player, mind, state, aiResponse, capability, routeDecision,
                worldActionsAllowed, false, AIConversationOrigin.EVENT_DRIVEN, "", null);
    }

    private static void executeDispatchScout(ServerPlayer player, Vec3 target, PlayerMind mind) {
        ServerLevel level = player.m_284548_();

        // 从目标上方向下找到地面，直接在此生成侦察兵
        BlockPos.MutableBlockPos mpos = new BlockPos.MutableBlockPos(target.f_82479_, target.f_82480_ + 2.0, target.f_82481_);
        // The ground search starts 2 blocks above the target and steps down while the block at
        // mpos has an empty collision shape, stopping at the world's minimum height. sy is one
        // above the first solid block. For example, a target at y 64 over ground at 62 starts at
        // 66, stops at 62, and gives sy 63.
        while (mpos.m_123342_() > level.m_141937_()
                && level.m_8055_(mpos).m_60812_(level, mpos).m_83281_()) {
            mpos.m_122173_(Direction.DOWN);
        }
        double sy = mpos.m_123342_() + 1.0;

        EntityType<?> vigilType = BuiltInRegistries.f_256780_.m_7745_(new ResourceLocation("spore:vigil"));
        if (vigilType == null) return;
        Entity spawned = vigilType.m_20615_(level);
        if (!(spawned instanceof Mob scout)) return;

        // The variant is set by saving the mob to a tag, overwriting Variant and loading the tag
        // back, which keeps the other saved fields.
        CompoundTag tag = new CompoundTag();
        scout.m_20240_(tag);
        tag.m_128405_("Variant", 0);
        scout.m_20258_(tag);

        scout.m_7678_(target.f_82479_, sy, target.f_82481_, 0.0F, 0.0F);
        MindIdentityManager.markHelper(scout, player);
        scout.m_20049_("spore_scout");
        level.m_7967_(scout);

        // 播放出现效果
        spawnEmergeEffect(level, new Vec3(target.f_82479_, sy, target.f_82481_), scout);

        // 登记倒计时，60 游戏刻后触发
        long triggerTick = level.m_46467_() + 60L;
        // The entry stores the original target, not the ground height sy. It fires 60 ticks after
        // spawning.
        mind.activeScouts.add(new ActiveScout(scout.m_20148_(), level, target, triggerTick));
    }

    /**
     * Four units are each drawn uniformly from the three types and placed within ±3 blocks of the
     * target on X and Z, then dropped to ground. An unregistered or non-Mob type is skipped
     * without a replacement, so fewer than four may appear. The message is sent either way.
     */
    private static void triggerAssaultWave(ServerLevel level, Vec3 target, ServerPlayer player) {
        level.m_5594_(null, BlockPos.m_274446_(target), SoundEvents.f_12563_, SoundSource.HOSTILE, 1.5F, 0.4F);
        String[] waveUnits = {"spore:knight", "spore:vanguard", "spore:leaper"};
        for (int i = 0; i < 4; i++) {
            String unit = waveUnits[ThreadLocalRandom.current().nextInt(waveUnits.length)];
            double rx = target.f_82479_ + (ThreadLocalRandom.current().nextDouble() - 0.5) * 6.0;
            double rz = target.f_82481_ + (ThreadLocalRandom.current().nextDouble() - 0.5) * 6.0;

            BlockPos rPos = BlockPos.m_274561_(rx, target.f_82480_ + 2.0, rz);
            BlockPos.MutableBlockPos mpos = new BlockPos.MutableBlockPos(rPos.m_123341_(), rPos.m_123342_(), rPos.m_123343_());
            while (mpos.m_123342_() > level.m_141937_() && level.m_8055_(mpos).m_60812_(level, mpos).m_83281_()) {
                mpos.m_122173_(Direction.DOWN);
            }
            double sy = mpos.m_123342_() + 1.0;

            EntityType<?> type = BuiltInRegistries.f_256780_.m_7745_(new ResourceLocation(unit));
            if (type != null) {
                Entity spawned = type.m_20615_(level);
                if (spawned instanceof Mob mob) {
                    mob.m_7678_(rx, sy, rz, ThreadLocalRandom.current().nextFloat() * 360.0F, 0.0F);
                    MindIdentityManager.markHelper(mob, player);
                    level.m_7967_(mob);
                    spawnEmergeEffect(level, new Vec3(rx, sy, rz), mob);
                }
            }
        }
        player.m_213846_(Component.m_237115_("spore_ai.text.448760f72ab8").m_130940_(ChatFormatting.ITALIC));
    }

    /**
     * Clears the target, zeroes attack damage and movement speed, and sets knockback resistance to
     * 1. Attributes the mob does not have are skipped.
     */
    private static void makeDeliveryProp(Mob mob) {
        mob.m_6710_(null);
        mob.m_20049_("spore_peaceful_helper");
        var damage = mob.m_21051_(Attributes.f_22281_);
        if (damage != null) damage.m_22100_(0.0D);

        var speed = mob.m_21051_(Attributes.f_22279_);
        if (speed != null) speed.m_22100_(0.0D);

        var knockback = mob.m_21051_(Attributes.f_22278_);
        if (knockback != null) knockback.m_22100_(1.0D);
    }

    /**
     * 获取物品的点数消耗
     */
    private static int getItemCost(Item item) {
        // Tiers match substrings of the registry path and are checked highest first.
        // "golden_apple" matches "gold" and costs 2 × the multiplier, while
        // "enchanted_golden_apple" is caught by the first branch and costs 8 × the multiplier.
        String path = BuiltInRegistries.f_257033_.m_7981_(item).m_135815_().toLowerCase(Locale.ROOT);
        int baseCost = 1;
        if (path.contains("netherite") || path.contains("enchanted_golden_apple")) {
            baseCost = 8;
        } else if (path.contains("diamond") || path.contains("emerald") || path.contains("ender_pearl") || path.contains("blaze_rod")) {
            baseCost = 4;
        } else if (path.contains("gold") || path.contains("redstone") || path.contains("lapis") || path.contains("slime_ball")) {
            baseCost = 2;
        }
        return baseCost * HiveConfig.COST_ITEM_MULTIPLIER.get();
    }

    /**
     * The cost is 1 point while the mind is hibernating and the enchanter summon cost otherwise.
     * Overdraft is never allowed here.
     */
    private static void executeSummonSacrificer(ServerPlayer player, PlayerMind mind) {
        HiveWorldData data = HiveWorldData.get(player.m_284548_().m_7654_().m_129783_());
        boolean isHibernating = player.m_284548_().m_46467_() < data.getHibernationUntil(mind.mindId);
        int cost = isHibernating ? 1 : HiveConfig.COST_SUMMON_ENCHANTER.get();
        if (!tryDeductPoints(player, cost, false)) {
            sendSystemFailure(player, Component.m_237110_("spore_ai.text.f09af025158f", cost));
            return;
        }
        ServerLevel level = player.m_284548_();
        Vec3 spawnPos = getSafeSpawnPosNear(level, player, 2.5);

        EntityType<?> type = BuiltInRegistries.f_256780_.m_7745_(new ResourceLocation("spore:delusioner"));
        if (type == null) return;

        Entity spawned = type.m_20615_(level);
        if (!(spawned instanceof Mob sacrificer)) return;

        // 设置外观变体
        CompoundTag tag = new CompoundTag();
        sacrificer.m_20240_(tag);
        tag.m_128405_("Variant", 0);
        sacrificer.m_20258_(tag);

        sacrificer.m_7678_(spawnPos.f_82479_, spawnPos.f_82480_, spawnPos.f_82481_, player.m_146908_() + 180f, 0f);
        MindIdentityManager.markHelper(sacrificer, player);
        sacrificer.m_20049_("spore_sacrificer");
        makeDeliveryProp(sacrificer);
        sacrificer.m_21563_().m_24960_(player, 360f, 360f);
        level.m_7967_(sacrificer);

        // 登记为临时随从，1200 游戏刻后消失
        mind.tempMinions.removeIf(m -> m.entityId.equals(sacrificer.m_20148_()));
        mind.tempMinions.add(new TempMinion(sacrificer.m_20148_(), level.m_46467_() + 1200L));

        // 播放出现效果
        spawnEmergeEffect(level, spawnPos, sacrificer);
    }

    /**
     * 确保附魔者可用：已存在则续期，否则召唤新的。
     */
    private static boolean ensureEnchanterAvailable(ServerPlayer player, PlayerMind mind, boolean allowOverdraft) {
        if (player == null || mind == null) return false;
        long now = player.m_284548_().m_46467_();

        // 查询附近已有的附魔者
        AABB encBox = player.m_20191_().m_82400_(64.0);
        // Every owned enchanter within 64 blocks has its countdown reset to now + 1200 ticks and
        // its idle counter set to 0. No points are charged for renewal.
        List<Mob> existingEnchanters = player.m_284548_().m_6443_(Mob.class, encBox,
                mob -> mob.m_19880_().contains("spore_enchanter") && MindIdentityManager.isOwnedHelper(mob, player));

        if (!existingEnchanters.isEmpty()) {
            // 已存在则续期 60 秒
            long despawnAt = now + 1200L;
            mind.enchanterActiveUntil = despawnAt;

            for (Mob enc : existingEnchanters) {
                mind.tempMinions.removeIf(m -> m.entityId.equals(enc.m_20148_()));
                mind.tempMinions.add(new TempMinion(enc.m_20148_(), despawnAt));
                mind.helperIdleTicks.put(enc.m_20148_(), 0);
            }
            return true;
        }

        // 若还没有，唤醒新的
        executeSummonEnchanter(player, allowOverdraft, mind);
        // 验证是否成功生成
        List<Mob> spawnedEnchanters = player.m_284548_().m_6443_(Mob.class, encBox,
                mob -> mob.m_19880_().contains("spore_enchanter") && MindIdentityManager.isOwnedHelper(mob, player));

        // The result comes from a fresh search after the summon attempt, so a failed deduction or
        // spawn returns false.
        return !spawnedEnchanters.isEmpty();
    }

    /**
     * 召回玩家周围 128 格内可召回的单位
     */
    private static void recallOwnedHelpers(ServerPlayer player, PlayerMind mind) {
        // The search box extends 128 blocks beyond the player's bounding box in every direction.
        AABB searchBox = player.m_20191_().m_82400_(128.0);

        UUID activeMind = MindIdentityManager.resolveActiveMind(player);
        // Recall only runs when this mind is the player's active mind and that mind may perform
        // world actions. Otherwise nothing is recalled and no message is shown.
        if (!mind.mindId.equals(activeMind) || !MindActionAuthority.canExecuteWorldActions(player, activeMind)) return;
        // favored holds only when the favored player returned for the active mind is this same
        // player object.
        boolean favored = getFavoredPlayer(player.m_284548_(), activeMind) == player;
        List<Mob> helpers = player.m_284548_().m_6443_(Mob.class, searchBox,
                mob -> {
                    String id = BuiltInRegistries.f_256780_.m_7981_(mob.m_6095_()).toString();
                    // A mob tagged as a war detachment never counts as ordinary. Otherwise,
                    // ordinary means a deployable unit or spore:scent. The mob must also be alive
                    // and pass MindRecallRules.
                    boolean ordinaryUnit = !mob.getPersistentData().m_128403_("spore_ai_war_detachment")
                            && (SporeUnitCatalog.isDeployableUnit(id)
                            || "spore:scent".equals(id));
                    return mob.m_6084_() && MindRecallRules.canRecall(
                            activeMind,
                            MindAffiliationManager.getAffiliatedMindId(mob),
                            MindIdentityManager.isOwnedHelper(mob, player),
                            favored,
                            ordinaryUnit,
                            MindIdentityManager.isMindEntity(mob));
                });

        int countDismissed = 0;
        // There are three paths. Core-raid units cancel their raid task and retire. Owned helpers
        // go through dismissHelper. Any other eligible mob has its target cleared and is removed
        // directly. Each one adds one to the count.
        for (Mob helper : helpers) {
            if (helper.getPersistentData().m_128403_("spore_ai_core_raid_task")) {
                MultiMindWorldData.get(player.f_8924_.m_129783_())
                        .cancelWarCoreRaidTask(
                                helper.getPersistentData().m_128342_("spore_ai_core_raid_task"),
                                WarCoreRaidEndReason.PLAYER_CANCELLED);
                WarCoreRaidScoutLifecycle.retire(
                        helper,
                        player.m_284548_().m_46467_(),
                        false);
            } else if (MindIdentityManager.isOwnedHelper(helper, player)) {
                dismissHelper(player, helper, mind);
            } else {
                helper.m_6710_(null);
                helper.m_146870_();
            }
            countDismissed++;
        }

        // 重置附魔者在线状态与最近召唤记录
        mind.enchanterActiveUntil = 0L;
        mind.lastSummonUnit = "";
        mind.lastSummonTick = -1000000L;

        if (countDismissed > 0) {
            player.m_5661_(Component.m_237110_("spore_ai.system.recall.done", countDismissed)
                    .m_130940_(ChatFormatting.ITALIC), true);
        } else {
            player.m_5661_(Component.m_237115_("spore_ai.system.recall.none")
                    .m_130940_(ChatFormatting.ITALIC), true);
        }
    }

    /**
     * This follows the same flow as the sacrificer, with variant 1, the spore_enchanter tag and an
     * optional overdraft. enchanterActiveUntil matches the minion deadline.
     */
    private static void executeSummonEnchanter(ServerPlayer player, boolean allowOverdraft, PlayerMind mind) {
        int cost = HiveConfig.COST_SUMMON_ENCHANTER.get();
        if (!tryDeductPoints(player, cost, allowOverdraft)) {
            sendSystemFailure(player, Component.m_237110_("spore_ai.text.59886c4ab012", cost));
            return;
        }
        ServerLevel level = player.m_284548_();
        Vec3 spawnPos = getSafeSpawnPosNear(level, player, 3.0);

        EntityType<?> type = BuiltInRegistries.f_256780_.m_7745_(new ResourceLocation("spore:delusioner"));
        if (type == null) return;

        Entity spawned = type.m_20615_(level);
        if (!(spawned instanceof Mob enchanter)) return;

        // 设置外观变体
        CompoundTag tag = new CompoundTag();
        enchanter.m_20240_(tag);
        tag.m_128405_("Variant", 1);
        enchanter.m_20258_(tag);

        enchanter.m_7678_(spawnPos.f_82479_, spawnPos.f_82480_, spawnPos.f_82481_, player.m_146908_() + 180f, 0f);
        MindIdentityManager.markHelper(enchanter, player);
        enchanter.m_20049_("spore_enchanter");
        makeDeliveryProp(enchanter);
        enchanter.m_21563_().m_24960_(player, 360f, 360f);
        level.m_7967_(enchanter);

        // 附魔者存在 60 秒
        mind.tempMinions.removeIf(m -> m.entityId.equals(enchanter.m_20148_()));
        mind.tempMinions.add(new TempMinion(enchanter.m_20148_(), level.m_46467_() + 1200L));
        mind.enchanterActiveUntil = level.m_46467_() + 1200L;

        // 播放出现效果
        spawnEmergeEffect(level, spawnPos, enchanter);
    }

    private static void executeWishItem(ServerPlayer player, String itemStr, int count, boolean allowOverdraft) {
        // A bare name gets the minecraft namespace, so "diamond" becomes "minecraft:diamond".
        // Unparsable or unregistered ids fail before any points are deducted.
        String cleanItem = itemStr.trim();
        if (!cleanItem.contains(":")) cleanItem = "minecraft:" + cleanItem;
        ResourceLocation itemLoc = ResourceLocation.m_135820_(cleanItem);
        if (itemLoc == null || !BuiltInRegistries.f_257033_.m_7804_(itemLoc)) {
            sendSystemFailure(player, Component.m_237115_("spore_ai.text.3c4ba1715fd8"));
            return;
        }

        Item itemObj = BuiltInRegistries.f_257033_.m_7745_(itemLoc);
        // The count is clamped to between 1 and the item's max stack size, so 0 or a negative
        // count gives 1 and 100 diamonds gives 64. The cost is per item after clamping: 64
        // diamonds cost 4 × 64 × the multiplier.
        int finalCount = Math.max(1, Math.min(count, itemObj.m_7968_().m_41741_()));
        int totalCost = getItemCost(itemObj) * finalCount;

        if (!tryDeductPoints(player, totalCost, allowOverdraft)) {
            sendSystemFailure(player, Component.m_237110_("spore_ai.text.5f4be2f05249", totalCost));
            return;
        }

        ServerLevel level = player.m_284548_();
        Vec3 spawnPos = getSafeSpawnPosNear(level, player, 2.5);

        // 生成送货的信使
        EntityType<?> vigilType = BuiltInRegistries.f_256780_.m_7745_(new ResourceLocation("spore:vigil"));
        if (vigilType == null) return;

        Entity spawned = vigilType.m_20615_(level);
        if (!(spawned instanceof Mob courier)) return;

        // 设置外观变体
        CompoundTag tag = new CompoundTag();
        courier.m_20240_(tag);
        tag.m_128405_("Variant", 2);
        courier.m_20258_(tag);

        courier.m_7678_(spawnPos.f_82479_, spawnPos.f_82480_, spawnPos.f_82481_, player.m_146908_() + 180f, 0f);
        MindIdentityManager.markHelper(courier, player);
        courier.m_20049_("spore_courier");
        makeDeliveryProp(courier);
        courier.m_21563_().m_24960_(player, 360f, 360f);
        level.m_7967_(courier);

        // 生成所需物品
        ItemStack stack = new ItemStack(itemObj, finalCount);
        ItemEntity itemEntity = new ItemEntity(level, spawnPos.f_82479_, spawnPos.f_82480_ + 1.5, spawnPos.f_82481_, stack);

        // 朝玩家眼睛的方向抛出
        Vec3 throwDir = player.m_146892_().m_82492_(spawnPos.f_82479_, spawnPos.f_82480_ + 1.5, spawnPos.f_82481_).m_82541_().m_82490_(0.35);
        itemEntity.m_20334_(throwDir.f_82479_, throwDir.f_82480_ + 0.3, throwDir.f_82481_);
        itemEntity.m_32010_(10);
        level.m_7967_(itemEntity);

        // 播放出现效果，并有一定概率立一块写着抱怨的告示牌
        spawnEmergeEffect(level, spawnPos, courier);
        // There is a 20% chance. The sign replaces whatever block is at the courier's spawn
        // position.
        if (ThreadLocalRandom.current().nextDouble() < 0.20) {
            BlockPos signPos = BlockPos.m_274446_(spawnPos);
            level.m_7731_(signPos, Blocks.f_50095_.m_49966_(), 3);

            // 随机选取一组告示牌文字
            String[][] complaints = {
                    {"spore_ai.text.f7fa18ddd3d0", "spore_ai.text.48e90bc739e5", "spore_ai.text.99ca46b4c417", "spore_ai.text.f96b7a0e0b23"},
                    {"spore_ai.text.570de3cc3f37", "spore_ai.text.9e5403f2cbf0", "spore_ai.text.22be6114fdc4", "spore_ai.text.5c0e16362133"},
                    {"spore_ai.text.6d066dbf2007", "spore_ai.text.1897f2555621", "spore_ai.text.55a29643f810", "spore_ai.text.d4694b4b1d62"},
                    {"spore_ai.text.05c72a0395e5", "spore_ai.text.e1afe420c7d6", "spore_ai.text.f34f5fc63665", "spore_ai.text.944bd38f43f4"}
            };
            String[] selectedComplaint = complaints[ThreadLocalRandom.current().nextInt(complaints.length)];

            try {
                // Sign text is written with one /data command per line index 0 to 3, run from the
                // server source at permission level 4 with output suppressed. An exception stops
                // the remaining lines without any message, and the sign stays placed.
                CommandSourceStack source = player.f_8924_.m_129893_().m_81327_(level).m_81325_(4).m_81324_();
                for (int i = 0; i < selectedComplaint.length; i++) {
                    String signCmd = String.format(Locale.ROOT,
                            "data modify block %d %d %d front_text.messages[%d] set value '{\"translate\":\"%s\"}'",
                            signPos.m_123341_(), signPos.m_123342_(), signPos.m_123343_(), i, selectedComplaint[i]);
                    player.f_8924_.m_129892_().m_230957_(source, signCmd);
                }
            } catch (Exception ignored) {
            }
        }

        // 信使 400 游戏刻后消失
        UUID courierMindId = MindIdentityManager.getHelperMindId(courier);
        // The countdown goes on the mind the courier is marked to, or on getMind(player) when
        // there is none. If no mind is found, the courier gets no despawn entry.
        PlayerMind courierMind = courierMindId == null ? getMind(player) : getMind(player, courierMindId);
        if (courierMind == null) {
            return;
        }
        courierMind.tempMinions.removeIf(m -> m.entityId.equals(courier.m_20148_()));
        courierMind.tempMinions.add(new TempMinion(courier.m_20148_(), level.m_46467_() + 400L));
    }

    private static void executeWishBuff(ServerPlayer player, String buffStr, int requestedLevel, boolean allowOverdraft) {
        MobEffect targetEffect;
        String cleanBuff = buffStr.trim().toLowerCase(Locale.ROOT);
        switch (cleanBuff) {
            case "speed", "迅捷" -> targetEffect = MobEffects.f_19596_;
            case "strength", "力量" -> targetEffect = MobEffects.f_19600_;
            case "resistance", "抗性", "抗性提升" -> targetEffect = MobEffects.f_19606_;
            case "regeneration", "生命恢复", "恢复" -> targetEffect = MobEffects.f_19605_;
            case "water_breathing", "水肺" -> targetEffect = MobEffects.f_19608_;
            case "night_vision", "夜视" -> targetEffect = MobEffects.f_19611_;
            case "haste", "急迫" -> targetEffect = MobEffects.f_19598_;
            case "absorption", "吸收" -> targetEffect = MobEffects.f_19617_;
            // Unknown buff names fall back to the same effect as the "regeneration" case rather
            // than failing.
            default -> targetEffect = MobEffects.f_19605_;
        }

        int amplifier;
        String chosenMinion;
        // Requested levels map to amplifier level-1, capped at 4. For example, level 3 gives
        // amplifier 2, and level 9 gives amplifier 4. Levels of 0 or below pick amplifier 0 or 1
        // at random, and the minion follows that choice.
        if (requestedLevel >= 2) {
            amplifier = Math.min(requestedLevel - 1, 4);
            chosenMinion = "spore:braurei";
        } else if (requestedLevel == 1) {
            amplifier = 0;
            chosenMinion = "spore:spitter";
        } else {
            amplifier = ThreadLocalRandom.current().nextInt(2);
            chosenMinion = amplifier == 1 ? "spore:braurei" : "spore:spitter";
        }

        // Cost scales linearly with the amplifier. For example, amplifier 2 with a base of 10
        // costs 30. Points are deducted before anything spawns, so a failed deduction leaves no
        // minion and no effect.
        int cost = (amplifier + 1) * HiveConfig.COST_BUFF_BASE.get();
        if (!tryDeductPoints(player, cost, allowOverdraft)) {
            sendSystemFailure(player, Component.m_237110_("spore_ai.text.99d721ca5083", cost));
            return;
        }

        ServerLevel level = player.m_284548_();
        Vec3 spawnPos = getSafeSpawnPosNear(level, player, 3.0);
        EntityType<?> minionType = BuiltInRegistries.f_256780_.m_7745_(new ResourceLocation(chosenMinion));
        // If the registry yields null or a non-Mob, no minion appears. The points are still spent
        // and the effect below is still applied.
        if (minionType != null) {
            Entity spawned = minionType.m_20615_(level);
            if (spawned instanceof Mob minionMob) {
                minionMob.m_7678_(spawnPos.f_82479_, spawnPos.f_82480_, spawnPos.f_82481_, player.m_146908_() + 180f, 0f);
                MindIdentityManager.markHelper(minionMob, player);
                minionMob.m_20049_("spore_buffer");
                makeDeliveryProp(minionMob);
                minionMob.m_21563_().m_24960_(player, 360.0f, 360.0f);
                level.m_7967_(minionMob);

                spawnEmergeEffect(level, spawnPos, minionMob);

                PlayerMind activeMind = getMind(player);
                if (activeMind != null) {
                    // The minion is tracked with an expiry 200 ticks after now, but only when an
                    // active mind resolves for the player.
                    activeMind.tempMinions.add(new TempMinion(minionMob.m_20148_(), level.m_46467_() + 200L));
                }
            }
        }

        player.m_7292_(new MobEffectInstance(targetEffect, 6000, amplifier, false, true, true));
        level.m_5594_(null, player.m_20183_(), SoundEvents.f_12436_, SoundSource.PLAYERS, 1f, 1f);
        level.m_8767_(ParticleTypes.f_123784_, player.m_20185_(), player.m_20186_() + 1.0, player.m_20189_(), 40, 0.5, 0.5, 0.5, 0.1);
        level.m_8767_(ParticleTypes.f_123771_, player.m_20185_(), player.m_20186_() + 1.0, player.m_20189_(), 20, 0.5, 0.5, 0.5, 0.1);
    }

    private static CalamityDeploymentService.Runtime.Result executeWishCalamity(ServerPlayer player, String calamityId,
                                                                                boolean allowOverdraft,
                                                                                boolean playerChatOrigin) {
        UUID mindId = MindIdentityManager.resolveActiveMind(player);
        // Without an active mind, nothing is deployed and an empty result is returned.
        if (mindId == null) return CalamityDeploymentService.Runtime.Result.none();
        CalamityDeploymentService.Runtime.Result result = CalamityDeploymentService.Runtime.deploy(
                DeploymentPurpose.PERSONAL, player.m_284548_(), player, mindId,
                MindIdentityManager.findMindEntity(player.f_8924_, mindId), null, calamityId,
                player.m_20182_(), allowOverdraft, null, null, playerChatOrigin);
        // The achievement hook fires only for successful deployments that came from player chat.
        if (playerChatOrigin && result.success()) {
            MindWarAchievementManager.onRequestedCalamitySupportSucceeded(player, playerChatOrigin, result);
        }
        return result;
    }

    private static void spawnCalamityEffects(ServerLevel level, Vec3 pos) {
        LightningBolt lightning = EntityType.f_20465_.m_20615_(level);
        if (lightning != null) {
            lightning.m_20219_(pos);
            lightning.m_20874_(true);
            level.m_7967_(lightning);
        }
        level.m_5594_(null, BlockPos.m_274446_(pos), SoundEvents.f_11894_, SoundSource.HOSTILE, 3f, 0.5f);
        level.m_5594_(null, BlockPos.m_274446_(pos), SoundEvents.f_12563_, SoundSource.HOSTILE, 2f, 0.5f);
    }

    private static void addPendingEvent(ServerPlayer player, HiveEvent event) {
        PlayerMind mind = getMind(player);
        if (mind != null) addPendingEvent(player, mind, event);
    }

    private static void addPendingEvent(ServerPlayer player, PlayerMind mind, HiveEvent event) {
        // Urgent events skip deduplication. A non-urgent event is dropped if any of the last 30
        // history entries has the same type within 200 ticks in either direction. Urgent entries
        // count too.
        if (!event.urgent() && isDuplicateRecentEvent(mind, event)) return;
        mind.pendingEvents.addLast(event);
        mind.eventHistory.addLast(event);
        while (mind.eventHistory.size() > MAX_HISTORY_EVENTS) mind.eventHistory.removeFirst();
        if (event.urgent()) {
            mind.urgentEvents.addLast(event);
            while (mind.urgentEvents.size() > 8) mind.urgentEvents.removeFirst();
        }
        // Only events that pass the dedupe check are reported to HiveBrain.
        HiveBrain.INSTANCE.observe(player, mind.mindId, event);
    }

    private static boolean isDuplicateRecentEvent(PlayerMind mind, HiveEvent incoming) {
        for (HiveEvent previous : mind.eventHistory) {
            if (previous.type() != incoming.type()) continue;
            if (Math.abs(incoming.gameTime() - previous.gameTime()) <= 200L) return true;
        }
        return false;
    }

    private static void scheduleImmediate(ServerPlayer player, PlayerMind mind) {
        scheduleImmediate(player, mind, AIConversationOrigin.EVENT_DRIVEN);
    }

    private static void scheduleImmediate(ServerPlayer player, PlayerMind mind, AIConversationOrigin origin) {
        if (player == null || mind == null || mind.invalidated || mind.aiRequestInFlight) return;
        AIConversationOrigin effectiveOrigin = origin == null ? AIConversationOrigin.EVENT_DRIVEN : origin;
        // The origin is recorded before the throttle check, so a throttled call still changes the
        // origin used by the next conversation.
        mind.nextConversationOrigin = effectiveOrigin;
        UUID activeMindId = MindIdentityManager.resolveActiveMind(player);
        MindDialogueRules.Capability capability = MindDialogueRules.capabilityFor(activeMindId, mind.mindId);
        long now = player.m_284548_().m_46467_();
        // The first call always passes this 100-tick throttle because lastApiTick starts at
        // -1_000_000. Only the branch below updates lastApiTick, so action-capable minds are not
        // throttled by their own scheduling.
        if (now - mind.lastApiTick < API_COOLDOWN) return;
        // Minds that cannot execute actions think right away, subject to ENABLE_AI and the retry
        // backoff. Action-capable minds only set nextThinkTick to the following tick and defer the
        // work.
        if (!capability.executeActions()) {
            if (HiveConfig.ENABLE_AI.get() && now >= mind.aiRetryNotBeforeTick) {
                mind.lastApiTick = now;
                think(player, mind, capability);
            }
            return;
        }
        mind.nextThinkTick = now + 1L;
    }

    private static void rememberLongTerm(PlayerMind mind, String memory) {
        if (memory == null || memory.isBlank()) return;
        String clean = memory.trim();
        String normalized = normalizeText(clean);
        // Dedupe compares normalized forms but stores the trimmed original. Only the 12 newest
        // memories are kept.
        for (String old : mind.longTermMemories) {
            if (normalizeText(old).equals(normalized)) return;
        }
        mind.longTermMemories.addLast(clean);
        while (mind.longTermMemories.size() > MAX_LONG_TERM_MEMORIES) mind.longTermMemories.removeFirst();
    }

    private static String sanitizeChat(String response, PlayerMind mind) {
        if (response == null || response.isBlank()) return "";
        String text = response.trim();
        text = text.replaceAll("^(?im)(\\[心智\\]|\\[心智娘\\]|心智娘|心智|雏形蜂巢思维)[:：\\s]*", "");
        String normalized = normalizeText(text);
        if (normalized.equals(normalizeText(mind.lastHiveMessage))) return "";
        for (String previous : mind.recentHiveMessages) {
            String old = normalizeText(previous);
            if (normalized.equals(old)) return "";
            // A reply counts as a repeat if its first 8 normalized characters match a recent
            // message. For example, two replies that open with the same 8 letters are both treated
            // as repeats, whatever follows.
            if (normalized.length() >= 8 && old.length() >= 8 && normalized.substring(0, 8).equals(old.substring(0, 8))) return "";
        }
        // Replies made only of punctuation or whitespace are discarded.
        if (text.matches("^[.。…、，,!?！？~～\\s]+$")) return "";
        if (normalized.equals("none") || normalized.equals("null") || normalized.equals("无")) return "";
        boolean claimsAdvancement = normalized.contains("获得成就") || normalized.contains("完成成就")
                || normalized.contains("achievement") || normalized.contains("advancement");
        // Replies that mention achievements are suppressed unless a real advancement was observed
        // in the last 1200 ticks.
        if (claimsAdvancement && !hasRecentAdvancement(mind)) return "";
        return text;
    }

    private static boolean hasRecentAdvancement(PlayerMind mind) {
        if (mind.lastRealAdvancement == null) return false;
        long age = mind.lastObservedGameTime - mind.lastRealAdvancement.gameTime();
        // A negative age, where the advancement is stamped later than the last observed time,
        // counts as not recent.
        return age >= 0 && age <= ADVANCEMENT_WINDOW;
    }

    private static String normalizeText(String text) {
        if (text == null) return "";
        // This lowercases the text and strips whitespace and common punctuation, so "Hi, there!"
        // and "hithere" compare equal.
        return text.toLowerCase(Locale.ROOT).replaceAll("[\\s，。！？、,.!?~～…]+", "");
    }

    private static boolean isAllowedAction(String action) {
        if (action == null) return false;
        return switch (action.toUpperCase(Locale.ROOT)) {
            case "OBSERVE", "SCOUT", "STALK", "REINFORCE", "ASSAULT", "RETREAT", "INFECT", "TAUNT", "FORTIFY" -> true;
            default -> false;
        };
    }

    private static String getString(JsonObject json, String key, String fallback) {
        try { return json.has(key) && !json.get(key).isJsonNull() ? json.get(key).getAsString() : fallback; }
        catch (Exception ignored) { return fallback; }
    }
    private static boolean getBoolean(JsonObject json, String key, boolean fallback) {
        try { return json.has(key) && !json.get(key).isJsonNull() ? json.get(key).getAsBoolean() : fallback; }
        catch (Exception ignored) { return fallback; }
    }
    private static int getInt(JsonObject json, String key, int fallback) {
        // Present values are clamped to 0..64. For example, 100 becomes 64 and -5 becomes 0. The
        // fallback is returned unclamped, and any parse error also yields the fallback.
        try { return json.has(key) && !json.get(key).isJsonNull() ? Math.max(0, Math.min(64, json.get(key).getAsInt())) : fallback; }
        catch (Exception ignored) { return fallback; }
    }

    private static ServerPlayer findNearestPlayer(ServerLevel level, Entity entity) {
        ServerPlayer nearest = null;
        double best = Double.MAX_VALUE;
        for (ServerPlayer p : level.m_6907_()) {
            double distance = p.m_20280_(entity);
            // A strict less-than keeps the first player on ties. The result is null when the level
            // has no players.
            if (distance < best) {
                best = distance;
                nearest = p;
            }
        }
        return nearest;
    }

    private static PlayerMind getMind(ServerPlayer player) {
        UUID mindId = MindIdentityManager.resolveActiveMind(player);
        if (mindId == null) return null;
        return getMind(player, mindId);
    }

    private static PlayerMind getMind(ServerPlayer player, UUID mindId) {
        if (player == null || mindId == null) return null;
        HiveWorldData data = HiveWorldData.get(player.m_284548_().m_7654_().m_129783_());
        // Minds are cached per mind and player pair. On first access the affection comes from
        // world data, with the configured initial value as default. Memory is loaded only when
        // persistence is configured and enabled.
        return MINDS.computeIfAbsent(new MindPlayerKey(mindId, player.m_20148_()), id -> {
            PlayerMind mind = new PlayerMind(mindId);
            mind.affection.set(data.getStoredAffection(
                    mindId, player.m_20148_(), HiveConfig.INITIAL_AFFECTION.get()));
            mind.affectionInitialized = true;
            if (HiveConfig.ENABLE_MEMORY_PERSISTENCE != null && HiveConfig.ENABLE_MEMORY_PERSISTENCE.get()) {
                loadMindFromNBT(mind, data.getPlayerMemory(mindId, player.m_20148_()));
            }
            return mind;
        });
    }

    private static int estimateNormalMobDanger(String id) {
        String lower = id.toLowerCase(Locale.ROOT);
        // These are substring tests, so check order decides ties. For example, "ender_dragon"
        // matches "dragon" first and scores 3, not 2.
        if (lower.contains("warden") || lower.contains("wither") || lower.contains("dragon")) return 3;
        if (lower.contains("ravager") || lower.contains("blaze") || lower.contains("ender")) return 2;
        return 1;
    }
    private static int estimateSporeDanger(String id) {
        String lower = id.toLowerCase(Locale.ROOT);
        // This is also order-sensitive. For example, an id containing both "calamity" and
        // "spitter" scores 5.
        if (lower.contains("sieger") || lower.contains("calamity")) return 5;
        if (lower.contains("knight") || lower.contains("vanguard") || lower.contains("braiomil") || lower.contains("braurei") || lower.contains("delusioner")) return 4;
        if (lower.contains("leaper") || lower.contains("spitter")) return 3;
        return 1;
    }
    private static boolean isCalamityMob(Mob mob) {
        ResourceLocation id = BuiltInRegistries.f_256780_.m_7981_(mob.m_6095_());
        // Only ids in the "spore" namespace can count, whatever their path.
        return id != null && "spore".equals(id.m_135827_()) && switch (id.m_135815_()) {
            case "sieger", "howitzer", "stahl", "hohlfresser", "gazenbreacher", "kraken", "grakensenker", "leviathan", "hindenburg", "verfall", "verfalldrache" -> true;
            default -> false;
        };
    }

    private static boolean isImportantSpeech(String text) {
        String lower = text.toLowerCase(Locale.ROOT);
        return lower.contains("你是谁") || lower.contains("你在吗") || lower.contains("你听得见")
                || lower.contains("心智") || lower.contains("蜂巢") || lower.contains("真菌")
                || lower.contains("孢子") || lower.contains("喜欢") || lower.contains("讨厌")
                || lower.contains("害怕") || lower.contains("spore") || lower.contains("hive");
    }
    /**
     * Per-player, per-mind state, created lazily by getMind and held in MINDS. The -1_000_000 tick
     * defaults make every cooldown check pass from the start.
     */
    static final class PlayerMind {
        final UUID mindId;
        final PlayerRelationship relationship = new PlayerRelationship();
        final HiveAffection affection = new HiveAffection();
        final ConversationMemory conversation = new ConversationMemory();
        final MindMemoryRevision memoryRevision = new MindMemoryRevision();
        final PlayerTrackingState tracking = new PlayerTrackingState();
        final Deque<HiveEvent> eventHistory = new ArrayDeque<>();
        final Deque<HiveEvent> pendingEvents = new ArrayDeque<>();
        final Deque<HiveEvent> urgentEvents = new ArrayDeque<>();

        final Deque<String> longTermMemories = new ArrayDeque<>();
        final Deque<String> recentHiveMessages = new ArrayDeque<>();
        AdvancementFact lastRealAdvancement;

        String pendingEnchantId = "";
        int pendingEnchantLevel = 0;
        int pendingEnchantCost = 0;

        PendingActionTransaction pendingAction;
        long enchanterActiveUntil = 0L;

        final List<TempMinion> tempMinions = new ArrayList<>();
        final Map<UUID, Integer> helperIdleTicks = new HashMap<>();
        final List<ActiveScout> activeScouts = new ArrayList<>();
        String lastSummonUnit = "";
        long lastSummonTick = -1_000_000;

        final Set<String> killedCalamities = new HashSet<>();
        boolean aiRequestInFlight = false;
        int consecutiveAiFailures = 0;
        long aiRetryNotBeforeTick = 0;
        long lastApiTick = -1_000_000;
        boolean protoUnderAttack = false;
        long protoAttackUntil = -1;
        long lastSpecialInteractionTick = -1;
        long nextThinkTick = 0;
        AIConversationOrigin nextConversationOrigin = AIConversationOrigin.EVENT_DRIVEN;
        long lastAmbientThought = -1_000_000;
        final java.util.Set<String> seenAdvancementIds = new java.util.HashSet<>();
        final Deque<String> advancementHistory = new ArrayDeque<>();
        long lastObservedGameTime = 0;
        long lastTrackingSample = -1_000_000;
        int buildCounter = 0;
        long lastHuntTick = -1_000_000;
        long lastRescueTick = -1_000_000;
        int sporeKills = 0;
        int calamityKills = 0;
        int highAirTicks = 0;
        int rainTicks = 0;
        int spamWishCount = 0;
        long lastWishTick = 0;
        long lastSporeBlockMineTick = -1_000_000;
        String lastMood = "CALM";
        String lastHiveMessage = "";

        PlayerMind(UUID mindId) {
            this.mindId = mindId;
        }

        boolean invalidated = false;
        String lastRawResponse = "";
        long lastResponseTime = 0;
        boolean affectionInitialized = false;

    }
}
