package com.sx.sporeaimod;

import com.google.gson.JsonObject;
import com.sx.sporeaimod.ai.PendingActionTransaction;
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
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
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
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "spore_ai")
public final class HivemindAIController {

    private static final Map<MindPlayerKey, PlayerMind> MINDS = new HashMap<>();
    private record MindPlayerKey(UUID mindId, UUID playerId) {}

    private enum AIConversationOrigin { PLAYER_CHAT, EVENT_DRIVEN, PROACTIVE_AMBIENT }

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
        while (mind.eventHistory.size() > 30) mind.eventHistory.removeFirst();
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
        if (now - mind.lastApiTick < 100L) return;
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
        while (mind.longTermMemories.size() > 12) mind.longTermMemories.removeFirst();
    }

    private static String sanitizeChat(String response, PlayerMind mind) {
        if (response == null || response.isBlank()) return "";
        String text = response.trim();
        text = text.replaceAll("^(?im)(\\[心智\\]|\\[心智娘\\]|心智|心智娘|雏形蜂巢思维)[:：\\s]*", "");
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
        return age >= 0 && age <= 1200L;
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

    private static final class ActiveScout {
        final UUID scoutUuid;
        final ServerLevel level;
        final Vec3 targetPos;
        final long triggerTick;

        ActiveScout(UUID scoutUuid, ServerLevel level, Vec3 targetPos, long triggerTick) {
            this.scoutUuid = scoutUuid;
            this.level = level;
            this.targetPos = targetPos;
            this.triggerTick = triggerTick;
        }
    }

    private static final class TempMinion {
        final UUID entityId;
        final long despawnTime;

        TempMinion(UUID entityId, long despawnTime) {
            this.entityId = entityId;
            this.despawnTime = despawnTime;
        }
    }

    private record AdvancementFact(long gameTime, String description) {}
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
