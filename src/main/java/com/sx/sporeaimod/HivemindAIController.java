package com.sx.sporeaimod;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.fml.common.Mod;

/**
 * 统一的“心智”(Hive Mind) 调度核心
 */
@Mod.EventBusSubscriber(modid = "spore_ai")
public final class HivemindAIController {

    /** 缓存键：心智 + 玩家。 */
    private record MindPlayerKey(UUID mindId, UUID playerId) {
    }

    /** 对话的触发来源。 */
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

}
