/*
 * Holds every cached conversation session, keyed by mind id plus player UUID in MINDS, and the
 * shared helpers the other hive-mind classes pull in: affection reads, point deductions,
 * favored-player selection, event queuing and AI scheduling, memory archive export and import, and
 * wish execution. getMind creates a session the first time it is asked for one, seeding affection
 * from HiveWorldData and, when persistence is enabled, loading stored memory. forgetCachedMind
 * removes sessions and flags them invalidated, so code still holding a session can see the flag
 * and stop. Events enter through addPendingEvent, and scheduleImmediate then either thinks at once
 * or sets nextThinkTick for a later tick.
 */
package com.sx.sporeaimod;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import com.google.gson.JsonObject;
import com.sx.sporeaimod.ai.PendingActionTransaction;
import net.minecraft.ChatFormatting;
import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import static com.sx.sporeaimod.HivemindDecisions.*;
import static com.sx.sporeaimod.HivemindPlayerEvents.*;
import static com.sx.sporeaimod.HivemindSpawning.*;
import static com.sx.sporeaimod.HivemindThinking.*;

/**
 * 统一的“心智”(Hive Mind) 调度核心
 */
public final class HivemindAIController {

    /** 缓存键：心智 + 玩家。 */
    record MindPlayerKey(UUID mindId, UUID playerId) {
    }

    /**
     * Records why a conversation turn is started; scheduleImmediate turns a null origin into
     * EVENT_DRIVEN, and replaceTextMemory resets a session back to EVENT_DRIVEN.
     */
    enum AIConversationOrigin {
        PLAYER_CHAT,
        EVENT_DRIVEN,
        PROACTIVE_AMBIENT
    }

    /**
     * Caps eventHistory in addPendingEvent, where the oldest entries are dropped first; it also
     * bounds how far back isDuplicateRecentEvent can look.
     */
    private static final int MAX_HISTORY_EVENTS = 30;
    /**
     * Caps longTermMemories in rememberLongTerm; with 12 stored, adding a 13th distinct memory
     * evicts the oldest one.
     */
    private static final int MAX_LONG_TERM_MEMORIES = 12;
    /**
     * scheduleImmediate refuses to run until this many ticks have passed since lastApiTick: with
     * lastApiTick 1000, a call at tick 1099 is skipped and a call at 1100 proceeds.
     */
    static final long API_COOLDOWN = 100L;       // 100 tick = 5 秒
    /**
     * hasRecentAdvancement accepts an advancement observed 0 to 1200 ticks before
     * lastObservedGameTime, inclusive at both ends.
     */
    private static final long ADVANCEMENT_WINDOW = 1200L; // 1200 tick = 60 秒

    /**
     * Only static members; the class is never instantiated.
     */
    private HivemindAIController() {
    }

    /* ============================================================ */
    /* 1. 状态存储                                                   */
    /* ============================================================ */

    static final Map<MindPlayerKey, PlayerMind> MINDS = new HashMap<>();

    /* ============================================================ */
    /* 6. 公共工具 API                                               */
    /* ============================================================ */
    /**
     * 向玩家发送系统级报错 (受 Config 控制)
     */
    public static void sendSystemFailure(ServerPlayer player, Component message) {
        // Both overloads stay silent while the config value is still null or is switched off, so
        // callers can report failures without checking the config themselves.
        if (HiveConfig.SHOW_FAILURE_REASON != null && HiveConfig.SHOW_FAILURE_REASON.get()) {
            player.m_5661_(message
                    .m_6881_() // copy()
                    .m_130940_(ChatFormatting.ITALIC), true);
        }
    }

    /**
     * String overload, same gating; it wraps the plain text in a component and styles it italic.
     */
    public static void sendSystemFailure(ServerPlayer player, String message) {
        if (HiveConfig.SHOW_FAILURE_REASON != null && HiveConfig.SHOW_FAILURE_REASON.get()) {
            player.m_5661_(Component.m_237113_(message)
                    .m_130940_(ChatFormatting.ITALIC), true);
        }
    }

    /**
     * Looks the advancement up in the spore_ai namespace and awards every criterion not yet
     * completed. It returns false for a null player or server, an unknown id, or an advancement
     * that is already done, and true only when at least one criterion was awarded.
     */
    public static boolean grantAdvancement(ServerPlayer player, String advancementName) {
        if (player == null || player.f_8924_ == null)
            return false;
        ResourceLocation id = new ResourceLocation("spore_ai",
                advancementName);
        Advancement adv = player.f_8924_.m_129889_().m_136041_(id);
        if (adv == null)
            return false;

        // Check if already granted
        AdvancementProgress progress = player.m_8960_().m_135996_(adv);
        if (progress.m_8193_())
            return false;

        // Grant all remaining criteria
        boolean awarded = false;
        // If the remaining-criteria list comes back empty, awarded stays false even though the
        // advancement was not marked done.
        for (String criterion : progress.m_8219_()) {
            player.m_8960_().m_135988_(adv, criterion);
            awarded = true;
        }
        return awarded;
    }

    /* ============================================================ */
    /* 私有内部工具                                                  */
    /* ============================================================ */

    static boolean isDormantTotem(ItemStack stack) {
        // A dormant totem is a non-empty stack of the hive totem item whose tag carries the
        // boolean mind_girl_dormant; a stack with no tag is not dormant.
        if (stack.m_41619_() || !stack.m_150930_(Sporeai.HIVE_TOTEM.get()))
            return false;
        CompoundTag data = stack.m_41783_();
        return data != null && data.m_128471_("mind_girl_dormant");
    }

    static boolean isSporeScanner(ItemStack stack) {
        if (stack == null || stack.m_41619_()) {
            return false;
        }
        // Matches only the exact registry id spore:scanner, comparing namespace and path
        // separately.
        ResourceLocation itemId = BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_());
        return itemId != null && "spore".equals(itemId.m_135827_()) && "scanner".equals(itemId.m_135815_());
    }

    /**
     * Walks the online players in list order and delegates to the mind-scoped overload for the
     * first one that has an active mind. The answer therefore depends on player order. It returns
     * null when no player has a mind.
     */
    public static ServerPlayer getFavoredPlayer(ServerLevel level) {
        if (level == null)
            return null;
        for (ServerPlayer p : level.m_7654_().m_6846_().m_11314_()) {
            UUID mindId = MindIdentityManager.resolveActiveMind(p);
            if (mindId != null)
                return getFavoredPlayer(level, mindId);
        }
        return null;
    }

    /**
     * The tag is known to exist because isDormantTotem already checked it; a mind_id string that
     * UUID.fromString rejects yields null instead of an exception.
     */
    static UUID getDormantTotemMindId(ItemStack stack) {
        if (!isDormantTotem(stack)) {
            return null;
        }
        CompoundTag tag = stack.m_41784_();
        try {
            return UUID.fromString(tag.m_128461_("mind_id"));
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /**
     * 返回该玩家当前活跃心智所偏爱的玩家。
     */
    public static ServerPlayer getFavoredPlayer(ServerPlayer player) {
        // Uses the player's own level and active mind; a null player, or a player with no active
        // mind, gives null through the overload's guard.
        return player == null ? null : getFavoredPlayer(player.m_284548_(), MindIdentityManager.resolveActiveMind(player));
    }

    /**
     * Resolution order is as follows. With multiplayer disabled it returns the first online
     * player, ignoring the mind. Otherwise a locked master is used when favoritism is not dynamic,
     * which is forced for a mind in the human metamorphosis state. Failing that, the highest
     * stored affection wins, falling back to cached sessions of online players. Choosing a player
     * has side effects on world data and chat: first-master assignment, a notice to the chosen
     * player, a broadcast when the favorite changes, and persisting the choice.
     */
    public static ServerPlayer getFavoredPlayer(ServerLevel level, UUID mindId) {
        if (level == null || mindId == null) {
            return null;
        }
        if (!HiveConfig.ENABLE_MULTIPLAYER.get()) {
            List<ServerPlayer> players = level.m_7654_().m_6846_().m_11314_();
            return players.isEmpty() ? null : players.get(0);
        }

        boolean isDynamic = HiveConfig.DYNAMIC_FAVORED_PLAYER.get();
        HiveWorldData worldData = HiveWorldData.get(level.m_7654_().m_129783_());
        if (worldData.getMetaState(mindId) == MetamorphosisManager.STATE_HUMAN) {
            isDynamic = false;
        }

        if (!isDynamic) {
            UUID lockedMaster = worldData.getFavoredPlayer(mindId);
            // For the primary mind with no per-mind lock, the world-wide current favored player is
            // used, then the first master.
            if (lockedMaster == null && worldData.isPrimaryMind(mindId)) {
                lockedMaster = worldData.getCurrentFavored() != null
                        ? worldData.getCurrentFavored()
                        : worldData.getFirstMaster();
            }
            // A locked master who is offline produces null here; the affection scan is not tried
            // as a fallback.
            if (lockedMaster != null) {
                return level.m_7654_().m_6846_().m_11259_(lockedMaster);
            }
        }

        UUID absoluteBestId = null;
        // The floor of -1000 means any affection above it can win, while a value of -1000 or lower
        // is never chosen; comparison is strict, so on a tie the entry visited first is kept.
        double maxAffection = -1000.0;
        Map<UUID, Double> scopedAffections = worldData.getAffectionsForMind(mindId);
        // Only the primary mind borrows affections recorded for all minds when it has none of its
        // own.
        if (scopedAffections.isEmpty() && worldData.isPrimaryMind(mindId)) {
            scopedAffections = worldData.getAllAffections();
        }
        for (Map.Entry<UUID, Double> entry : scopedAffections.entrySet()) {
            if (entry.getValue() > maxAffection) {
                maxAffection = entry.getValue();
                absoluteBestId = entry.getKey();
            }
        }

        // Cached sessions are consulted only when world data produced no candidate, and only for
        // players currently online; affection comes from each session's live value.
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
            // First selection for this mind: the primary mind also records its first master if
            // none exists, and the chosen player, if online, gets a private italic notice.
            if (worldData.getFavoredPlayer(mindId) == null) {
                if (worldData.isPrimaryMind(mindId) && worldData.getFirstMaster() == null) {
                    worldData.setFirstMaster(absoluteBestId);
                }
                ServerPlayer p = level.m_7654_().m_6846_().m_11259_(absoluteBestId);
                if (p != null) {
                    p.m_213846_(Component
                            .m_237115_("spore_ai.text.99dcdd2ab625")
                            .m_130940_(ChatFormatting.ITALIC));
                }
            }

            // In dynamic mode, for example with stored favorite A and affections {A: 30, B: 55}, B
            // wins. The whole server is told of the change, and for the primary mind B becomes the
            // current favored player.
            if (isDynamic) {
                UUID prevFavored = worldData.getFavoredPlayer(mindId);
                if (prevFavored != null && !prevFavored.equals(absoluteBestId)) {
                    level.m_7654_().m_6846_().m_240416_(Component
                            .m_237115_("spore_ai.text.be4f1f5cbee6")
                            .m_130940_(ChatFormatting.ITALIC), false);
                }
                if (worldData.isPrimaryMind(mindId) && (prevFavored == null || !prevFavored.equals(absoluteBestId))) {
                    worldData.setCurrentFavored(absoluteBestId);
                }
            }

            // The choice is persisted on every successful call, so a later non-dynamic call locks
            // onto this player through getFavoredPlayer(mindId).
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
        // Targets the player's active mind; with no active mind nothing is deducted and false is
        // returned. The session's current affection is passed along so HiveBrain can combine both
        // pools.
        PlayerMind mind = getMind(player);
        if (mind == null)
            return false;
        return HiveBrain.INSTANCE.tryDeductCombinedPoints(player, amount, allowOverdraft, mind.affection.get());
    }

    /**
     * 明确绑定心智的点数扣除入口。
     */
    public static boolean tryDeductPoints(ServerPlayer player, UUID mindId, int amount, boolean allowOverdraft) {
        // Mind-explicit variant; the revival service performs the whole deduction.
        return DormantMindTotemRevivalService.tryDeductPoints(player, mindId, amount, allowOverdraft);
    }

    /**
     * 读取当前好感度
     */
    public static double getAffection(ServerPlayer player) {
        // A null player, or a player with no active mind, reads as the configured minimum
        // affection rather than zero.
        if (player == null)
            return HiveConfig.MIN_AFFECTION.get();
        PlayerMind mind = getMind(player);
        return mind == null ? HiveConfig.MIN_AFFECTION.get() : mind.affection.get();
    }

    /**
     * 明确绑定心智的好感读取入口。
     */
    public static double getAffection(ServerPlayer player, UUID mindId) {
        // With both ids present this goes through getMind, which creates and caches a session if
        // none exists yet, so a plain read can add an entry to MINDS.
        return player == null || mindId == null
                ? HiveConfig.MIN_AFFECTION.get()
                : getMind(player, mindId).affection.get();
    }

    /**
     * 读取是否已达到保护加持机制
     */
    public static boolean hasProtectiveBond(ServerPlayer player) {
        // The threshold is inclusive: affection exactly equal to the yandere threshold already
        // counts as a protective bond.
        return player != null && getAffection(player) >= HiveConfig.YANDERE_AFFECTION_THRESHOLD.get();
    }

    /**
     * Same inclusive threshold, checked against an explicit mind's session.
     */
    public static boolean hasProtectiveBond(ServerPlayer player, UUID mindId) {
        return player != null && getAffection(player, mindId) >= HiveConfig.YANDERE_AFFECTION_THRESHOLD.get();
    }

    /**
     * Order matters. Cached sessions are invalidated first so holders stop acting. World data is
     * then reset for rebirth, and the lifecycle service is told the remnant was destroyed at the
     * overworld's current game time. The mind's war-theater state is cleared, and finally its
     * entities are removed in every level.
     */
    public static void wipeMemoryAndReset(ServerLevel level, UUID mindId) {
        if (level == null || mindId == null) return;
        forgetCachedMind(mindId);

        HiveWorldData data = HiveWorldData.get(level.m_7654_().m_129783_());
        data.resetMindForRebirth(mindId);
        // Its body is removed below; like a core whose remnant was broken, it grows back the slow way.
        MindCoreLifecycleService.onRemnantDestroyed(data, mindId, level.m_7654_().m_129783_().m_46467_());

        MultiMindWorldData.get(level.m_7654_().m_129783_()).removeWarTheaterStateFor(mindId);

        // Clean up remaining entities associated with this mind across all levels
        for (ServerLevel sl : level.m_7654_().m_129785_()) {
            // Matches are collected first and discarded in a second loop, so the level's entity
            // iterable is not altered while it is being walked.
            List<Entity> toRemove = new ArrayList<>();
            for (Entity e : sl.m_8583_()) {
                // Remove the mind entity owned by this mind
                if (MindIdentityManager.isMindEntity(e) && mindId.equals(MindIdentityManager.ensureMindId(e))) {
                    toRemove.add(e);
                } else {
                    // Remove assistants belonging to this mind
                    UUID helperMind = MindIdentityManager.getHelperMindId(e);
                    // Besides the mind entity itself, any entity whose helper mind id equals this
                    // mind is removed, whichever player summoned it.
                    if (mindId.equals(helperMind)) {
                        toRemove.add(e);
                    }
                }
            }
            for (Entity e : toRemove) {
                e.m_146870_();
            }
        }
    }

    /**
     * Drops every cached player session of this mind and marks each one as
     * invalidated.
     */
    public static void forgetCachedMind(UUID mindId) {
        // The runtime is invalidated before the cache entries are dropped.
        if (mindId == null) return;
        CalamityCultivationAiRuntime.invalidate(mindId);
        // Setting invalidated inside removeIf reaches sessions other code still references;
        // scheduleImmediate, enqueueMindRelationEvent and memorySnapshot all refuse a session
        // carrying this flag.
        MINDS.entrySet().removeIf(entry -> {
            if (!entry.getKey().mindId().equals(mindId)) return false;
            entry.getValue().invalidated = true;
            return true;
        });
    }

    /**
     * Clears the pending action and last summon state of every cached session
     * of this mind without touching the conversation.
     */
    public static void invalidateLifecycleTransactions(UUID mindId) {
        // Pending actions and summon bookkeeping are cleared; the conversation, affection and
        // events are left untouched.
        if (mindId == null) return;
        CalamityCultivationAiRuntime.invalidate(mindId);
        for (Map.Entry<MindPlayerKey, PlayerMind> entry : MINDS.entrySet()) {
            if (!entry.getKey().mindId().equals(mindId)) continue;
            PlayerMind mind = entry.getValue();
            mind.pendingAction = null;
            mind.lastSummonUnit = "";
            // Uses the same far-past sentinel that PlayerMind starts with, so the session looks as
            // if it never summoned.
            mind.lastSummonTick = -1000000L;
        }
    }

    /** A new personality discards the old expression history in every player's cache. */
    public static void onPersonalityRevisionChanged(MinecraftServer server, UUID mindId) {
        if (server == null || mindId == null) return;
        HiveWorldData worldData = HiveWorldData.get(server.m_129783_());
        // The world-level history is discarded once for the mind, then every cached session of
        // that mind is cleared in memory.
        worldData.discardHiveExpressionHistory(mindId);
        for (Map.Entry<MindPlayerKey, PlayerMind> entry : MINDS.entrySet()) {
            if (!entry.getKey().mindId().equals(mindId)) continue;
            PlayerMind mind = entry.getValue();
            mind.conversation.discardHiveExpressionHistory();
            mind.recentHiveMessages.clear();
            mind.lastHiveMessage = "";
            ServerPlayer player = server.m_6846_().m_11259_(entry.getKey().playerId());
            // Only sessions whose player is online are saved back; sessions of offline players are
            // cleared in the cache but not written.
            if (player != null) saveMindToData(player, mind);
        }
    }

    /**
     * Queues a cross-mind relation event for this player's session of the
     * given mind and schedules an immediate reply.
     */
    public static void enqueueMindRelationEvent(ServerPlayer player, UUID mindId, String description) {
        // A blank description is ignored. The capability compares the player's active mind with
        // the target mind, and the event's intensity is 10 when that capability may execute
        // actions, otherwise 9.
        if (player == null || mindId == null || description == null || description.isBlank()) return;
        MindDialogueRules.Capability capability = MindDialogueRules.capabilityFor(
                MindIdentityManager.resolveActiveMind(player), mindId);
        PlayerMind mind = getMind(player, mindId);
        // A session flagged invalidated by forgetCachedMind is left alone.
        if (mind == null || mind.invalidated) return;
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
    public static void triggerMindGirlSleepDialogue(ServerPlayer player, HumanoidMindEntity mindGirl, BlockPos bedPos) {
        // Queues a low-intensity (1) prompt event describing the bedside scene and asks for an
        // immediate turn.
        if (player == null || mindGirl == null || bedPos == null) return;
        long now = player.m_284548_().m_46467_();
        String event = String.format(
                "【陪睡事件】主人刚刚入睡。心智娘没有占用主人的床，而是在主人附近找到了一张额外的空床，并主动躺下陪伴。请根据当前好感度、最近对话、长期记忆和人格，自然地说一句到两句睡前的话。不要提及系统、AI、事件、坐标或代码；不要使用固定晚安模板，要像真正躺在主人附近的人类少女一样自然表达陪伴、依恋、安心或者病娇式占有欲。",
                bedPos.m_123341_(), bedPos.m_123342_(), bedPos.m_123343_());
        // The session is keyed by the mind id carried by the entity, not by the player's active
        // mind, so the right mind speaks even when several exist.
        UUID mindId = MindIdentityManager.ensureMindId(mindGirl);
        PlayerMind mind = getMind(player, mindId);
        addPendingEvent(player, mind, new HiveEvent(HiveEvent.Type.OTHER, now, event, 1, true));
        scheduleImmediate(player, mind);
    }

    /** Hash of the mind's current personality profile, style traits and advanced script. */
    private static String memoryPersonalityStamp(ServerPlayer player, UUID mindId) {
        // Joins profile, style traits and advanced script with newlines and hashes the UTF-8
        // bytes; a change to any of the three changes the stamp.
        MindPersonalitySavedData personality = MindPersonalitySavedData.get(player.f_8924_.m_129783_());
        String state = personality.profile(mindId) + "\n" + personality.styleTraits(mindId) + "\n"
                + personality.advancedScript(mindId);
        return MindMemoryArchive.hash(state.getBytes(StandardCharsets.UTF_8));
    }

    /** Builds a text archive of the conversation and long-term memories of this session. */
    public static MindMemoryArchive memorySnapshot(ServerPlayer player, UUID mindId) {
        // The session is created if missing. An invalidated session is refused with a
        // MindMemoryFailure whose message is denied.
        PlayerMind mind = getMind(player, mindId);
        if (mind == null || mind.invalidated) throw new MindMemoryFailure("denied");
        List<MindMemoryArchive.Turn> turns = mind.conversation.getTurns().stream()
                .map(turn -> new MindMemoryArchive.Turn(turn.speaker(), turn.message()))
                .toList();
        // The timestamp is an ISO-8601 instant truncated to whole seconds. Long-term memories are
        // taken with List.copyOf, so later changes to the session do not alter the archive.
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
        // Slash-joined fields; a change to memory content, revision, deaths, lives, respawn time,
        // body stage, metamorphosis state or personality revision changes the string. It calls
        // memorySnapshot, so it throws the same denial for invalidated sessions.
        PlayerMind mind = getMind(player, mindId);
        HiveWorldData data = HiveWorldData.get(player.f_8924_.m_129783_());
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
        // The archive must come from the same mind it is imported into; a mismatch is refused with
        // denied.
        PlayerMind mind = getMind(player, mindId);
        if (mind == null || !mindId.equals(archive.sourceMindId())) throw new MindMemoryFailure("denied");
        HiveWorldData memoryData = HiveWorldData.get(player.f_8924_.m_129783_());
        // Copy of the stored memory taken before saveMindToData overwrites it, so non-text fields
        // can be restored afterwards.
        CompoundTag preserved = memoryData.getPlayerMemory(mindId, player.m_20148_()).m_6426_();

        // The revision is advanced and queued chat events are dropped, because they belong to the
        // conversation being replaced; response and origin state are reset with them.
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
        // Saving writes the whole rebuilt session into world data; the diff below then keeps only
        // its text fields.
        saveMindToData(player, mind);

        // Before and after tag maps go to overlayTextFields, and the merged result is written into
        // a fresh tag that replaces the stored memory.
        CompoundTag changed = memoryData.getPlayerMemory(mindId, player.m_20148_());
        Map<String, Tag> before = new HashMap<>();
        Map<String, Tag> after = new HashMap<>();
        for (String key : preserved.m_128431_()) {
            before.put(key, preserved.m_128423_(key));
        }
        for (String key : changed.m_128431_()) {
            after.put(key, changed.m_128423_(key));
        }
        CompoundTag merged = new CompoundTag();
        MindMemoryImportRules.overlayTextFields(before, after)
                .forEach((key, value) -> merged.m_128365_(key, value.m_6426_()));
        memoryData.setPlayerMemory(mindId, player.m_20148_(), merged);
    }

    /**
     * Maps English or Chinese buff names to an effect, and anything unrecognised to the
     * regeneration effect. Level 2 or higher gives amplifier min(level-1, 4) with a braurei
     * helper, level 1 gives 0 with a spitter, and anything lower picks 0 or 1 at random. Cost is
     * (amplifier+1) times the configured base: level 3 costs 3×base, and level 9 is capped at
     * amplifier 4, costing 5×base.
     */
    static void executeWishBuff(ServerPlayer player, String buffStr, int requestedLevel, boolean allowOverdraft) {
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
            default -> targetEffect = MobEffects.f_19605_;
        }

        int amplifier;
        String chosenMinion;
        if (requestedLevel >= 2) {
            amplifier = Math.min(requestedLevel - 1, 4);
            chosenMinion = "spore:braurei";
        } else if (requestedLevel == 1) {
            amplifier = 0;
            chosenMinion = "spore:spitter";
        } else {
            // nextInt(2) yields 0 or 1, and the minion follows the amplifier: 1 picks braurei, 0
            // picks spitter.
            amplifier = ThreadLocalRandom.current().nextInt(2);
            chosenMinion = amplifier == 1 ? "spore:braurei" : "spore:spitter";
        }

        int cost = (amplifier + 1) * HiveConfig.COST_BUFF_BASE.get();
        // On a failed deduction the player sees the cost in a failure message, and neither a
        // minion nor the effect is given.
        if (!tryDeductPoints(player, cost, allowOverdraft)) {
            sendSystemFailure(player, Component.m_237110_("spore_ai.text.99d721ca5083", cost));
            return;
        }

        ServerLevel level = player.m_284548_();
        Vec3 spawnPos = getSafeSpawnPosNear(level, player, 3.0);
        EntityType<?> minionType = BuiltInRegistries.f_256780_.m_7745_(new ResourceLocation(chosenMinion));
        // If the lookup yields null or the created entity is not a Mob, no helper appears, but the
        // effect is still applied below.
        if (minionType != null) {
            Entity spawned = minionType.m_20615_(level);
            if (spawned instanceof Mob minionMob) {
                // The helper is placed at a safe spot within 3 blocks, facing 180 degrees away
                // from the player's yaw.
                minionMob.m_7678_(spawnPos.f_82479_, spawnPos.f_82480_, spawnPos.f_82481_, player.m_146908_() + 180f, 0f);
                MindIdentityManager.markHelper(minionMob, player);
                minionMob.m_20049_("spore_buffer");
                makeDeliveryProp(minionMob);
                minionMob.m_21563_().m_24960_(player, 360.0f, 360.0f);
                level.m_7967_(minionMob);

                spawnEmergeEffect(level, spawnPos, minionMob);

                PlayerMind activeMind = getMind(player);
                if (activeMind != null) {
                    // The helper is tracked for removal 200 ticks later, but only when the player
                    // has an active session.
                    activeMind.tempMinions.add(new TempMinion(minionMob.m_20148_(), level.m_46467_() + 200L));
                }
            }
        }

        // 6000 ticks is 300 seconds at the 20 ticks per second implied by API_COOLDOWN's note.
        player.m_7292_(new MobEffectInstance(targetEffect, 6000, amplifier, false, true, true));
        level.m_5594_(null, player.m_20183_(), SoundEvents.f_12436_, SoundSource.PLAYERS, 1f, 1f);
        level.m_8767_(ParticleTypes.f_123784_, player.m_20185_(), player.m_20186_() + 1.0, player.m_20189_(), 40, 0.5, 0.5, 0.5, 0.1);
        level.m_8767_(ParticleTypes.f_123771_, player.m_20185_(), player.m_20186_() + 1.0, player.m_20189_(), 20, 0.5, 0.5, 0.5, 0.1);
    }

    static CalamityDeploymentService.Runtime.Result executeWishCalamity(ServerPlayer player, String calamityId,
                                                                                boolean allowOverdraft,
                                                                                boolean playerChatOrigin) {
        // With no active mind nothing is deployed and an empty result is returned.
        UUID mindId = MindIdentityManager.resolveActiveMind(player);
        if (mindId == null) return CalamityDeploymentService.Runtime.Result.none();
        // A personal deployment at the player's current position, using the mind's entity if one
        // is found.
        CalamityDeploymentService.Runtime.Result result = CalamityDeploymentService.Runtime.deploy(
                DeploymentPurpose.PERSONAL, player.m_284548_(), player, mindId,
                MindIdentityManager.findMindEntity(player.f_8924_, mindId), null, calamityId,
                player.m_20182_(), allowOverdraft, null, null, playerChatOrigin);
        // The achievement hook fires only when the request came from player chat and the
        // deployment succeeded.
        if (playerChatOrigin && result.success()) {
            MindWarAchievementManager.onRequestedCalamitySupportSucceeded(player, playerChatOrigin, result);
        }
        return result;
    }

    private static void spawnCalamityEffects(ServerLevel level, Vec3 pos) {
        // Summons a lightning bolt at pos and plays two hostile sounds at the enclosing block
        // position.
        LightningBolt lightning = EntityType.f_20465_.m_20615_(level);
        if (lightning != null) {
            lightning.m_20219_(pos);
            lightning.m_20874_(true);
            level.m_7967_(lightning);
        }
        level.m_5594_(null, BlockPos.m_274446_(pos), SoundEvents.f_11894_, SoundSource.HOSTILE, 3f, 0.5f);
        level.m_5594_(null, BlockPos.m_274446_(pos), SoundEvents.f_12563_, SoundSource.HOSTILE, 2f, 0.5f);
    }

    static void addPendingEvent(ServerPlayer player, HiveEvent event) {
        // Routes to the active mind's session; with no active mind the event is dropped.
        PlayerMind mind = getMind(player);
        if (mind != null) addPendingEvent(player, mind, event);
    }

    static void addPendingEvent(ServerPlayer player, PlayerMind mind, HiveEvent event) {
        // Urgent events skip the duplicate check. The check runs before the event enters history,
        // so it compares only against earlier events.
        if (!event.urgent() && isDuplicateRecentEvent(mind, event)) return;
        mind.pendingEvents.addLast(event);
        mind.eventHistory.addLast(event);
        while (mind.eventHistory.size() > MAX_HISTORY_EVENTS) mind.eventHistory.removeFirst();
        if (event.urgent()) {
            // Urgent events are kept in a separate queue capped at 8, in addition to the pending
            // queue.
            mind.urgentEvents.addLast(event);
            while (mind.urgentEvents.size() > 8) mind.urgentEvents.removeFirst();
        }
        // The brain observes every event that passed the duplicate filter, urgent or not.
        HiveBrain.INSTANCE.observe(player, mind.mindId, event);
    }

    /**
     * An event is a duplicate if one of the same type sits in the last 30 history entries within
     * 200 ticks either way. With type X recorded at tick 1000, another X at 1150 is dropped, while
     * one at 1201 is kept.
     */
    private static boolean isDuplicateRecentEvent(PlayerMind mind, HiveEvent incoming) {
        for (HiveEvent previous : mind.eventHistory) {
            if (previous.type() != incoming.type()) continue;
            if (Math.abs(incoming.gameTime() - previous.gameTime()) <= 200L) return true;
        }
        return false;
    }

    static void scheduleImmediate(ServerPlayer player, PlayerMind mind) {
        scheduleImmediate(player, mind, AIConversationOrigin.EVENT_DRIVEN);
    }

    /**
     * The requested origin is stored before the cooldown check, so even a throttled call changes
     * the origin of the next turn. Minds that cannot execute actions think synchronously here,
     * when AI is enabled and the retry back-off has passed, stamping lastApiTick. Other minds just
     * get nextThinkTick set to the next tick.
     */
    static void scheduleImmediate(ServerPlayer player, PlayerMind mind, AIConversationOrigin origin) {
        // In-flight requests and invalidated sessions are never rescheduled.
        if (player == null || mind == null || mind.invalidated || mind.aiRequestInFlight) return;
        AIConversationOrigin effectiveOrigin = origin == null ? AIConversationOrigin.EVENT_DRIVEN : origin;
        mind.nextConversationOrigin = effectiveOrigin;
        UUID activeMindId = MindIdentityManager.resolveActiveMind(player);
        MindDialogueRules.Capability capability = MindDialogueRules.capabilityFor(activeMindId, mind.mindId);
        long now = player.m_284548_().m_46467_();
        if (now - mind.lastApiTick < API_COOLDOWN) return;
        if (!capability.executeActions()) {
            if (HiveConfig.ENABLE_AI.get() && now >= mind.aiRetryNotBeforeTick) {
                mind.lastApiTick = now;
                think(player, mind, capability);
            }
            return;
        }
        mind.nextThinkTick = now + 1L;
    }

    /**
     * Memories are stored trimmed and compared normalised, so "Likes diamonds!" and "likes
     * diamonds" count as the same memory and the second is ignored.
     */
    static void rememberLongTerm(PlayerMind mind, String memory) {
        if (memory == null || memory.isBlank()) return;
        String clean = memory.trim();
        String normalized = normalizeText(clean);
        for (String old : mind.longTermMemories) {
            if (normalizeText(old).equals(normalized)) return;
        }
        mind.longTermMemories.addLast(clean);
        while (mind.longTermMemories.size() > MAX_LONG_TERM_MEMORIES) mind.longTermMemories.removeFirst();
    }

    /**
     * Returns an empty string to mean the reply is dropped. It strips speaker prefixes at the
     * start of any line, then rejects any of these: a repeat of the last or a recent message, a
     * shared 8-character normalised prefix, punctuation-only text, none/null/无 placeholders, or an
     * advancement claim with no real advancement in the window.
     */
    static String sanitizeChat(String response, PlayerMind mind) {
        if (response == null || response.isBlank()) return "";
        String text = response.trim();
        text = text.replaceAll("^(?im)(\\[心智\\]|\\[心智娘\\]|心智娘|心智|雏形蜂巢思维)[:：\\s]*", "");
        String normalized = normalizeText(text);
        if (normalized.equals(normalizeText(mind.lastHiveMessage))) return "";
        for (String previous : mind.recentHiveMessages) {
            String old = normalizeText(previous);
            if (normalized.equals(old)) return "";
            // For example, "今天天气真好啊主人你看" and "今天天气真好啊主人快来" share the normalised prefix "今天天气真好啊主",
            // so the newer one is dropped.
            if (normalized.length() >= 8 && old.length() >= 8 && normalized.substring(0, 8).equals(old.substring(0, 8))) return "";
        }
        if (text.matches("^[.。…、，,!?！？~～\\s]+$")) return "";
        if (normalized.equals("none") || normalized.equals("null") || normalized.equals("无")) return "";
        boolean claimsAdvancement = normalized.contains("获得成就") || normalized.contains("完成成就")
                || normalized.contains("achievement") || normalized.contains("advancement");
        if (claimsAdvancement && !hasRecentAdvancement(mind)) return "";
        return text;
    }

    private static boolean hasRecentAdvancement(PlayerMind mind) {
        // Age is measured against lastObservedGameTime, not the live clock; a negative age,
        // meaning an advancement stamped later than the last observation, is rejected.
        if (mind.lastRealAdvancement == null) return false;
        long age = mind.lastObservedGameTime - mind.lastRealAdvancement.gameTime();
        return age >= 0 && age <= ADVANCEMENT_WINDOW;
    }

    static String normalizeText(String text) {
        if (text == null) return "";
        // Lowercases and removes whitespace and the listed ASCII and full-width punctuation:
        // "Hello, World!" becomes "helloworld"; null becomes an empty string.
        return text.toLowerCase(Locale.ROOT).replaceAll("[\\s，。！？、,.!?~～…]+", "");
    }

    /**
     * Case-insensitive whitelist of nine action names; null and anything else are rejected.
     */
    static boolean isAllowedAction(String action) {
        if (action == null) return false;
        return switch (action.toUpperCase(Locale.ROOT)) {
            case "OBSERVE", "SCOUT", "STALK", "REINFORCE", "ASSAULT", "RETREAT", "INFECT", "TAUNT", "FORTIFY" -> true;
            default -> false;
        };
    }

    /**
     * These JSON helpers return the fallback for a missing key, a JSON null, or a value that fails
     * conversion.
     */
    static String getString(JsonObject json, String key, String fallback) {
        try { return json.has(key) && !json.get(key).isJsonNull() ? json.get(key).getAsString() : fallback; }
        catch (Exception ignored) { return fallback; }
    }
    static boolean getBoolean(JsonObject json, String key, boolean fallback) {
        try { return json.has(key) && !json.get(key).isJsonNull() ? json.get(key).getAsBoolean() : fallback; }
        catch (Exception ignored) { return fallback; }
    }
    /**
     * Numbers are clamped to 0..64, so 100 gives 64 and -5 gives 0; the fallback itself is
     * returned unclamped.
     */
    static int getInt(JsonObject json, String key, int fallback) {
        try { return json.has(key) && !json.get(key).isJsonNull() ? Math.max(0, Math.min(64, json.get(key).getAsInt())) : fallback; }
        catch (Exception ignored) { return fallback; }
    }

    /**
     * Returns null when the level has no players; on equal distances the first player in list
     * order is kept.
     */
    static ServerPlayer findNearestPlayer(ServerLevel level, Entity entity) {
        ServerPlayer nearest = null;
        double best = Double.MAX_VALUE;
        for (ServerPlayer p : level.m_6907_()) {
            double distance = p.m_20280_(entity);
            if (distance < best) {
                best = distance;
                nearest = p;
            }
        }
        return nearest;
    }

    static PlayerMind getMind(ServerPlayer player) {
        // The session for the player's active mind, or null when none resolves.
        UUID mindId = MindIdentityManager.resolveActiveMind(player);
        if (mindId == null) return null;
        return getMind(player, mindId);
    }

    /**
     * Creates the session on first use: affection starts from the stored value for this mind and
     * player, or the configured initial affection, and persisted memory is loaded only when
     * persistence is enabled.
     */
    static PlayerMind getMind(ServerPlayer player, UUID mindId) {
        if (player == null || mindId == null) return null;
        HiveWorldData data = HiveWorldData.get(player.m_284548_().m_7654_().m_129783_());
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

    /**
     * Substring heuristic checked highest tier first. minecraft:wither_skeleton scores 3 because
     * it contains wither, minecraft:enderman scores 2, and any unmatched id scores 1.
     */
    static int estimateNormalMobDanger(String id) {
        String lower = id.toLowerCase(Locale.ROOT);
        if (lower.contains("warden") || lower.contains("wither") || lower.contains("dragon")) return 3;
        if (lower.contains("ravager") || lower.contains("blaze") || lower.contains("ender")) return 2;
        return 1;
    }
    /**
     * Same first-match rule: spore:braurei scores 4, spore:spitter 3, and any id containing
     * calamity scores 5 before the lower tiers are tested.
     */
    static int estimateSporeDanger(String id) {
        String lower = id.toLowerCase(Locale.ROOT);
        if (lower.contains("sieger") || lower.contains("calamity")) return 5;
        if (lower.contains("knight") || lower.contains("vanguard") || lower.contains("braiomil") || lower.contains("braurei") || lower.contains("delusioner")) return 4;
        if (lower.contains("leaper") || lower.contains("spitter")) return 3;
        return 1;
    }
    /**
     * Exact path match within the spore namespace, unlike the substring tests above.
     */
    static boolean isCalamityMob(Mob mob) {
        ResourceLocation id = BuiltInRegistries.f_256780_.m_7981_(mob.m_6095_());
        return id != null && "spore".equals(id.m_135827_()) && switch (id.m_135815_()) {
            case "sieger", "howitzer", "stahl", "hohlfresser", "gazenbreacher", "kraken", "grakensenker", "leviathan", "hindenburg", "verfall", "verfalldrache" -> true;
            default -> false;
        };
    }

    /**
     * Lowercasing only affects the Latin keywords; the Chinese ones match as written.
     */
    static boolean isImportantSpeech(String text) {
        String lower = text.toLowerCase(Locale.ROOT);
        return lower.contains("你是谁") || lower.contains("你在吗") || lower.contains("你听得见")
                || lower.contains("心智") || lower.contains("蜂巢") || lower.contains("真菌")
                || lower.contains("孢子") || lower.contains("喜欢") || lower.contains("讨厌")
                || lower.contains("害怕") || lower.contains("spore") || lower.contains("hive");
    }
    /**
     * Immutable record of a sent scout: which entity, in which level, toward which position, and
     * at which game tick it fires.
     */
    static final class ActiveScout {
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

    // 临时召唤的随从及其消失时间
    static final class TempMinion {
        final UUID entityId;
        /**
         * Absolute game tick, for example now + 200 as set by executeWishBuff.
         */
        final long despawnTime;

        TempMinion(UUID entityId, long despawnTime) {
            this.entityId = entityId;
            this.despawnTime = despawnTime;
        }
    }

    /**
     * When a real advancement was observed and its text; sanitizeChat uses it to allow advancement
     * talk.
     */
    record AdvancementFact(long gameTime, String description) {}

    /**
     * All mutable state of one mind talking to one player, created by getMind and cached in MINDS
     * until forgetCachedMind drops it.
     */
    static final class PlayerMind {
        final UUID mindId;
        final PlayerRelationship relationship = new PlayerRelationship();
        final HiveAffection affection = new HiveAffection();
        final ConversationMemory conversation = new ConversationMemory();
        final MindMemoryRevision memoryRevision = new MindMemoryRevision();
        final PlayerTrackingState tracking = new PlayerTrackingState();
        /**
         * History capped at 30 for duplicate detection; pendingEvents is not capped here;
         * urgentEvents is capped at 8 by addPendingEvent.
         */
        final Deque<HiveEvent> eventHistory = new ArrayDeque<>();
        final Deque<HiveEvent> pendingEvents = new ArrayDeque<>();
        final Deque<HiveEvent> urgentEvents = new ArrayDeque<>();

        /**
         * Capped at 12 and de-duplicated by rememberLongTerm.
         */
        final Deque<String> longTermMemories = new ArrayDeque<>();
        /**
         * Recent replies that sanitizeChat compares new text against.
         */
        final Deque<String> recentHiveMessages = new ArrayDeque<>();
        /**
         * Null until an advancement is recorded, which makes hasRecentAdvancement false.
         */
        AdvancementFact lastRealAdvancement;

        String pendingEnchantId = "";
        int pendingEnchantLevel = 0;
        int pendingEnchantCost = 0;

        /**
         * Cleared by invalidateLifecycleTransactions and replaceTextMemory.
         */
        PendingActionTransaction pendingAction;
        long enchanterActiveUntil = 0L;

        final List<TempMinion> tempMinions = new ArrayList<>();
        final Map<UUID, Integer> helperIdleTicks = new HashMap<>();
        final List<ActiveScout> activeScouts = new ArrayList<>();
        String lastSummonUnit = "";
        /**
         * Far-past sentinel, so the session starts as if it had never summoned.
         */
        long lastSummonTick = -1_000_000;

        final Set<String> killedCalamities = new HashSet<>();
        /**
         * While true, scheduleImmediate does nothing for this session.
         */
        boolean aiRequestInFlight = false;
        int consecutiveAiFailures = 0;
        /**
         * scheduleImmediate thinks synchronously only at or after this tick.
         */
        long aiRetryNotBeforeTick = 0;
        /**
         * Starting a million ticks back lets the first scheduleImmediate pass the 100-tick
         * cooldown at any game time from -999,900 on.
         */
        long lastApiTick = -1_000_000;
        boolean protoUnderAttack = false;
        long protoAttackUntil = -1;
        long lastSpecialInteractionTick = -1;
        /**
         * Set to now + 1 by scheduleImmediate for minds that can execute actions.
         */
        long nextThinkTick = 0;
        AIConversationOrigin nextConversationOrigin = AIConversationOrigin.EVENT_DRIVEN;
        long lastAmbientThought = -1_000_000;
        final Set<String> seenAdvancementIds = new HashSet<>();
        final Deque<String> advancementHistory = new ArrayDeque<>();
        /**
         * Reference time for the advancement window, not the live clock.
         */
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

        /**
         * Set by forgetCachedMind after the session has left MINDS.
         */
        boolean invalidated = false;
        String lastRawResponse = "";
        long lastResponseTime = 0;
        /**
         * Set to true once getMind has seeded affection from stored data.
         */
        boolean affectionInitialized = false;

    }
}
