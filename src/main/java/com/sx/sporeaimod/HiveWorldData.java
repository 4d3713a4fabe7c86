/*
 * Holds the hive's persistent state and converts it to and from NBT. Each mind's data lives in a
 * private MindState reached through two lookups. peek returns a throwaway default for unknown or
 * null ids, so reads never add entries. mind registers unknown ids, so a write always has a record
 * to land in. Mutators call m_77762_ after changing state so the storage writes the data on its
 * next save. m_7176_ flattens minds, player points, bindings and player memories into lists of
 * compound entries, and load rebuilds a fresh instance from them. get always resolves to the
 * instance kept in the overworld.
 */
package com.sx.sporeaimod;

import com.sx.sporeaimod.ai.MindAIRoutingSelection;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * The hive's saved state, kept once per world in the overworld's data storage: every known mind
 * (name, points, affection and memory per player, favoured player, lives, metamorphosis, dormancy,
 * locations, recovery and AI routing) and the per-player points and active mind bindings.
 */
public class HiveWorldData extends SavedData {
    /**
     * Key under which the data storage saves and finds this data; changing it makes existing
     * worlds start with empty hive data.
     */
    private static final String DATA_NAME = "spore_ai_hive";

    /** A place a mind was last seen; dimension is the full level id, e.g. minecraft:overworld. */
    public record MindLocation(String dimension, int x, int y, int z) {
    }

    /** Everything stored about one mind. */
    private static final class MindState {
        String name = "";
        /**
         * Boxed so null can mean the mind never had points set; getMindInfectionPoints then falls
         * back to the configured starting amount, and writeMind omits the key.
         */
        Integer infectionPoints;
        int metaState;
        MindBodyStage bodyStage = MindBodyStage.CORE_ONLY;
        UUID favoredPlayer;
        boolean dormant;
        boolean rescued;
        boolean sacrificedTotem;
        boolean sacrificedStar;
        boolean sacrificedDragonEgg;
        long hibernationUntil;
        UUID cocoonEntityId;
        /**
         * -1 means no hatch is scheduled; readMind restores -1 when the key is absent, because 0
         * would be a real tick.
         */
        long cocoonHatchTick = -1L;
        long calamityCooldownUntil;
        long warCalamityCooldownUntil;
        int deathCount;
        /**
         * -1 means no respawn is pending; getLifeStatus and getRespawnAt rely on this sentinel,
         * and readMind defaults to it.
         */
        long respawnAt = -1L;
        /**
         * Same -1 sentinel as respawnAt, also restored by readMind when absent.
         */
        long rebirthTick = -1L;
        boolean permanentlyDead;
        UUID trackedProto;
        MindLocation lastLocation;
        /**
         * Starts at 1 rather than 0, and readMind keeps that default for saves without the key.
         */
        int inventoryPages = 1;
        boolean nativeRecovery;
        boolean nativeTumor;
        UUID nativeGeneration;
        BlockPos nativeOrigin;
        String nativeDimension;
        long recoveryProtectionUntil;
        MindAIRoutingSelection routing = MindAIRoutingSelection.INHERIT;
        /**
         * Incremented on every setMindAIRoutingSelection call and kept across resetMindForRebirth,
         * so it only ever grows for a given mind.
         */
        long routingRevision;
        /**
         * Keyed by player id and insertion-ordered, so writeMind stores entries in the order the
         * players were first added.
         */
        final Map<UUID, Double> affections = new LinkedHashMap<>();
        final Map<UUID, CompoundTag> memories = new LinkedHashMap<>();
    }

    /**
     * Insertion-ordered so getKnownMindIds and the saved Minds list follow registration order;
     * load restores that order from the list.
     */
    private final Map<UUID, MindState> minds = new LinkedHashMap<>();
    /**
     * Unlike per-mind points, players without an entry read as 0 here, not the configured starting
     * amount.
     */
    private final Map<UUID, Integer> playerPoints = new HashMap<>();
    /**
     * Player id to the mind that player is currently bound to; one mind per player, many players
     * per mind.
     */
    private final Map<UUID, UUID> activeMinds = new HashMap<>();
    private final Map<UUID, CompoundTag> playerMemories = new HashMap<>();
    /**
     * Set by registerMind for the first id registered, cleared by forgetMind, and otherwise only
     * restored from the saved tag; load does not go through registerMind.
     */
    private UUID primaryMind;
    private UUID firstMaster;
    /**
     * World-wide, unlike the favoredPlayer kept per mind; nothing here keeps the two in step.
     */
    private UUID currentFavored;

    public static HiveWorldData get(ServerLevel level) {
        // Goes through the server to the overworld so every dimension shares one instance; the
        // given level is used only when no server or overworld is reachable.
        ServerLevel overworld = level.m_7654_() != null && level.m_7654_().m_129783_() != null
                ? level.m_7654_().m_129783_() : level;
        // Loads the stored data with load when it exists, otherwise builds an empty instance, both
        // registered under DATA_NAME.
        return overworld.m_8895_().m_164861_(HiveWorldData::load, HiveWorldData::new, DATA_NAME);
    }

    // ---------------------------------------------------------------- minds

    /** Registers a mind id; the first one ever registered is the world's primary mind. */
    public void registerMind(UUID mindId) {
        // Ignores null and already known ids, so a repeat call neither resets the state nor marks
        // the data changed.
        if (mindId == null || minds.containsKey(mindId)) return;
        minds.put(mindId, new MindState());
        // Only the very first registration sets the primary mind; after forgetMind clears it, the
        // next newly registered id becomes primary.
        if (primaryMind == null) primaryMind = mindId;
        m_77762_();
    }

    public Set<UUID> getKnownMindIds() {
        // A snapshot copy, so later registrations or forgetMind calls do not change a set already
        // handed out.
        return Collections.unmodifiableSet(new LinkedHashSet<>(minds.keySet()));
    }

    public boolean isPrimaryMind(UUID mindId) {
        return mindId != null && mindId.equals(primaryMind);
    }

    private MindState mind(UUID mindId) {
        // A detached default for null ids; writes to it are discarded, though the public setters
        // already return early on null.
        if (mindId == null) return new MindState();
        MindState state = minds.get(mindId);
        if (state == null) {
            // Auto-registration is what lets any setter be the first contact with a mind, and it
            // may make that mind the primary one.
            registerMind(mindId);
            state = minds.get(mindId);
        }
        return state;
    }

    private MindState peek(UUID mindId) {
        // Never touches the map, so reading an unknown mind reports MindState defaults (for
        // example CORE_ONLY, -1 timers, one inventory page) without creating it.
        MindState state = mindId == null ? null : minds.get(mindId);
        return state != null ? state : new MindState();
    }

    /** The given name, or "心智-" plus the short id while the mind has none. */
    public String getMindName(UUID mindId) {
        // A null id gets the bare prefix with no short id appended.
        if (mindId == null) return "心智";
        String name = peek(mindId).name;
        // Blank covers names that were only whitespace when setMindName trimmed them to empty.
        return name == null || name.isBlank() ? "心智-" + MindIdentityManager.shortId(mindId) : name;
    }

    public void setMindName(UUID mindId, String name) {
        if (mindId == null) return;
        // Stored trimmed; null becomes empty, which getMindName then shows as the generated
        // fallback name.
        mind(mindId).name = name == null ? "" : name.trim();
        m_77762_();
    }

    // ---------------------------------------------------------------- points

    /** The mind's own nutrients; a mind that never had any starts with the configured amount. */
    public int getMindInfectionPoints(UUID mindId) {
        // A stored value is returned as is, including 0 or negatives, since only a missing value
        // triggers the default.
        Integer points = peek(mindId).infectionPoints;
        if (points != null) return points;
        // The config value is read on every call, so a changed starting amount applies to all
        // minds that never had points set.
        try {
            return HiveConfig.INITIAL_INFECTION_POINTS.get();
        } catch (RuntimeException notLoaded) {
            // Used when the config value cannot be read yet and get throws; the same 500 is what
            // tryDeductMindInfectionPoints would see.
            return 500;
        }
    }

    public void setMindInfectionPoints(UUID mindId, int points) {
        if (mindId == null) return;
        mind(mindId).infectionPoints = points;
        m_77762_();
    }

    public boolean tryDeductMindInfectionPoints(UUID mindId, int cost) {
        // A negative cost is refused so the deduction cannot add points; a cost of 0 succeeds and
        // stores the current value, registering the mind.
        if (mindId == null || cost < 0) return false;
        int current = getMindInfectionPoints(mindId);
        // Example: with 500 points a cost of 120 stores 380 and returns true, while a cost of 600
        // returns false and leaves 500 untouched.
        if (current < cost) return false;
        setMindInfectionPoints(mindId, current - cost);
        return true;
    }

    public int getPlayerPoints(UUID playerId) {
        // Missing players count as 0, so the first addPlayerPoints call starts from zero.
        return playerId == null ? 0 : playerPoints.getOrDefault(playerId, 0);
    }

    public void setPlayerPoints(UUID playerId, int points) {
        if (playerId == null) return;
        playerPoints.put(playerId, points);
        m_77762_();
    }

    public void addPlayerPoints(UUID playerId, int points) {
        // Plain int addition with no clamp: negative amounts can push the total below zero, and
        // very large sums wrap around as Java int overflow does.
        setPlayerPoints(playerId, getPlayerPoints(playerId) + points);
    }

    // ---------------------------------------------------------------- affection and memory

    public double getStoredAffection(UUID mindId, UUID playerId, double fallback) {
        // A null player id or an unknown mind simply yields the fallback.
        Double value = peek(mindId).affections.get(playerId);
        return value != null ? value : fallback;
    }

    public void setStoredAffection(UUID mindId, UUID playerId, double affection) {
        if (mindId == null || playerId == null) return;
        mind(mindId).affections.put(playerId, affection);
        m_77762_();
    }

    /** Player id to affection, for one mind. */
    public Map<UUID, Double> getAffectionsForMind(UUID mindId) {
        // Returns a copy; callers must use setStoredAffection to change anything.
        return new HashMap<>(peek(mindId).affections);
    }

    /** Player id to that player's highest affection with any mind. */
    public Map<UUID, Double> getAllAffections() {
        Map<UUID, Double> all = new HashMap<>();
        for (MindState state : minds.values()) {
            // Keeps the larger value when a player appears under several minds; for example 30
            // with one mind and 70 with another gives 70.
            state.affections.forEach((player, value) -> all.merge(player, value, Math::max));
        }
        return all;
    }

    /** A player has a relationship with a mind once affection or memory was stored for the pair. */
    public boolean hasMindPlayerRelationship(UUID mindId, UUID playerId) {
        // Checks the map directly so the query never registers the mind.
        if (mindId == null || playerId == null || !minds.containsKey(mindId)) return false;
        MindState state = minds.get(mindId);
        // Besides stored affection or memory, being this mind's favoured player also counts as a
        // relationship.
        return state.affections.containsKey(playerId) || state.memories.containsKey(playerId)
                || playerId.equals(state.favoredPlayer);
    }

    /** A copy of the stored memory of this mind with this player (empty when none). */
    public CompoundTag getPlayerMemory(UUID mindId, UUID playerId) {
        CompoundTag tag = peek(mindId).memories.get(playerId);
        // Returns a copy so callers cannot edit the stored tag without going through
        // setPlayerMemory.
        return tag == null ? new CompoundTag() : tag.m_6426_();
    }

    public void setPlayerMemory(UUID mindId, UUID playerId, CompoundTag tag) {
        if (mindId == null || playerId == null) return;
        // Stores a copy, so the caller may keep reusing its tag; null stores an empty tag rather
        // than removing the entry.
        mind(mindId).memories.put(playerId, tag == null ? new CompoundTag() : tag.m_6426_());
        m_77762_();
    }

    /** Player-wide flags that belong to no mind (e.g. whether the guide was handed out). */
    public CompoundTag getPlayerMemory(UUID playerId) {
        CompoundTag tag = playerId == null ? null : playerMemories.get(playerId);
        return tag == null ? new CompoundTag() : tag.m_6426_();
    }

    public void setPlayerMemory(UUID playerId, CompoundTag tag) {
        if (playerId == null) return;
        // Same copy and null rules as the per-mind overload, but keyed by player alone.
        playerMemories.put(playerId, tag == null ? new CompoundTag() : tag.m_6426_());
        m_77762_();
    }

    /** Drops the mind's own lines from every stored conversation; what players said stays. */
    public void discardHiveExpressionHistory(UUID mindId) {
        // Unknown minds are left alone and not registered.
        MindState state = minds.get(mindId);
        if (state == null) return;
        for (CompoundTag memory : state.memories.values()) {
            // 9 is the NBT list type; the turns are then read as a list of compounds (type 10).
            if (memory.m_128425_("Conversation", 9)) {
                ListTag old = memory.m_128437_("Conversation", 10);
                ListTag kept = new ListTag();
                for (int i = 0; i < old.size(); i++) {
                    CompoundTag turn = old.m_128728_(i);
                    // Only turns whose Speaker equals ConversationMemory.PLAYER survive;
                    // everything else, including turns with no Speaker, is dropped.
                    if (ConversationMemory.PLAYER.equals(turn.m_128461_("Speaker"))) kept.add(turn);
                }
                memory.m_128365_("Conversation", kept);
            }
            // These two keys are reset even in memories that had no Conversation list. The stored
            // tags are edited in place, which works because setters and getters only ever hand out
            // copies.
            memory.m_128365_("RecentMessages", new ListTag());
            memory.m_128359_("LastMessage", "");
        }
        m_77762_();
    }

    // ---------------------------------------------------------------- players and favour

    public UUID getActiveMind(UUID playerId) {
        return playerId == null ? null : activeMinds.get(playerId);
    }

    public void setActiveMind(UUID playerId, UUID mindId) {
        if (playerId == null) return;
        // Passing null unbinds the player instead of storing a null value.
        if (mindId == null) activeMinds.remove(playerId);
        else activeMinds.put(playerId, mindId);
        m_77762_();
    }

    /** Unbinds every player from this mind and returns who was bound. */
    public Set<UUID> clearActiveMindBindingsFor(UUID mindId) {
        Set<UUID> players = new LinkedHashSet<>();
        if (mindId == null) return players;
        // Collects each removed player while removing, so a single pass both unbinds and reports;
        // the LinkedHashSet keeps the map's iteration order.
        activeMinds.entrySet().removeIf(entry -> {
            if (!mindId.equals(entry.getValue())) return false;
            players.add(entry.getKey());
            return true;
        });
        // Marks the data changed only when a binding was actually removed.
        if (!players.isEmpty()) m_77762_();
        return players;
    }

    public UUID getFavoredPlayer(UUID mindId) {
        return peek(mindId).favoredPlayer;
    }

    public void setFavoredPlayer(UUID mindId, UUID playerId) {
        if (mindId == null) return;
        mind(mindId).favoredPlayer = playerId;
        m_77762_();
    }

    public UUID getCurrentFavored() {
        return currentFavored;
    }

    public void setCurrentFavored(UUID playerId) {
        // Null is accepted and clears the world-wide favoured player.
        currentFavored = playerId;
        m_77762_();
    }

    public UUID getFirstMaster() {
        return firstMaster;
    }

    public void setFirstMaster(UUID playerId) {
        firstMaster = playerId;
        m_77762_();
    }

    // ---------------------------------------------------------------- metamorphosis and body

    public int getMetaState(UUID mindId) {
        return peek(mindId).metaState;
    }

    public void setMetaState(UUID mindId, int state) {
        if (mindId == null) return;
        mind(mindId).metaState = state;
        m_77762_();
    }

    public MindBodyStage getBodyStage(UUID mindId) {
        return peek(mindId).bodyStage;
    }

    public void setBodyStage(UUID mindId, MindBodyStage stage) {
        if (mindId == null) return;
        // Null falls back to CORE_ONLY because writeMind saves the stage by its enum name and
        // cannot handle null.
        mind(mindId).bodyStage = stage == null ? MindBodyStage.CORE_ONLY : stage;
        m_77762_();
    }

    public boolean hasSacrificedTotem(UUID mindId) {
        return peek(mindId).sacrificedTotem;
    }

    public void setSacrificedTotem(UUID mindId, boolean value) {
        if (mindId == null) return;
        mind(mindId).sacrificedTotem = value;
        m_77762_();
    }

    public boolean hasSacrificedStar(UUID mindId) {
        return peek(mindId).sacrificedStar;
    }

    public void setSacrificedStar(UUID mindId, boolean value) {
        if (mindId == null) return;
        mind(mindId).sacrificedStar = value;
        m_77762_();
    }

    public boolean hasSacrificedDragonEgg(UUID mindId) {
        return peek(mindId).sacrificedDragonEgg;
    }

    public void setSacrificedDragonEgg(UUID mindId, boolean value) {
        if (mindId == null) return;
        mind(mindId).sacrificedDragonEgg = value;
        m_77762_();
    }

    public boolean hasRescued(UUID mindId) {
        return peek(mindId).rescued;
    }

    public void setHasRescued(UUID mindId, boolean value) {
        if (mindId == null) return;
        mind(mindId).rescued = value;
        m_77762_();
    }

    public UUID getCocoonEntityId(UUID mindId) {
        return peek(mindId).cocoonEntityId;
    }

    public void setCocoonEntityId(UUID mindId, UUID entityId) {
        if (mindId == null) return;
        mind(mindId).cocoonEntityId = entityId;
        m_77762_();
    }

    public long getCocoonHatchTick(UUID mindId) {
        return peek(mindId).cocoonHatchTick;
    }

    public void setCocoonHatchTick(UUID mindId, long tick) {
        if (mindId == null) return;
        mind(mindId).cocoonHatchTick = tick;
        m_77762_();
    }

    public boolean isMindGirlDormant(UUID mindId) {
        return peek(mindId).dormant;
    }

    public void setMindGirlDormant(UUID mindId, boolean dormant) {
        if (mindId == null) return;
        mind(mindId).dormant = dormant;
        m_77762_();
    }

    public int getMindGirlInventoryPages(UUID mindId) {
        return peek(mindId).inventoryPages;
    }

    public void setMindGirlInventoryPages(UUID mindId, int pages) {
        if (mindId == null) return;
        mind(mindId).inventoryPages = pages;
        m_77762_();
    }

    // ---------------------------------------------------------------- timers

    public long getHibernationUntil(UUID mindId) {
        return peek(mindId).hibernationUntil;
    }

    public void setHibernationUntil(UUID mindId, long tick) {
        if (mindId == null) return;
        mind(mindId).hibernationUntil = tick;
        m_77762_();
    }

    public long getCalamityCooldownUntil(UUID mindId) {
        return peek(mindId).calamityCooldownUntil;
    }

    public void setCalamityCooldownUntil(UUID mindId, long tick) {
        if (mindId == null) return;
        mind(mindId).calamityCooldownUntil = tick;
        m_77762_();
    }

    public long getWarCalamityCooldownUntil(UUID mindId) {
        return peek(mindId).warCalamityCooldownUntil;
    }

    public void setWarCalamityCooldownUntil(UUID mindId, long tick) {
        if (mindId == null) return;
        mind(mindId).warCalamityCooldownUntil = tick;
        m_77762_();
    }

    // ---------------------------------------------------------------- lives and death

    public int getDeathCount(UUID mindId) {
        return peek(mindId).deathCount;
    }

    /** One life per allowed revive plus the first one. */
    public int getMaxLives(UUID mindId) {
        try {
            // One more than the configured revive count; for example 3 revives give 4 lives. The
            // mind id does not affect the result.
            return HiveConfig.MAX_REVIVE_COUNT.get() + 1;
        } catch (RuntimeException notLoaded) {
            // Fallback for an unreadable config, matching 3 revives.
            return 4;
        }
    }

    public int getRemainingLives(UUID mindId) {
        // Permanent death overrides the count, so 0 is returned even if deaths are below the
        // maximum.
        if (peek(mindId).permanentlyDead) return 0;
        // Clamped at 0; for example 4 lives and 2 deaths leave 2, and 5 deaths still give 0.
        return Math.max(0, getMaxLives(mindId) - getDeathCount(mindId));
    }

    /** Game tick at which the core respawns; -1 when no respawn is pending. */
    public long getRespawnAt(UUID mindId) {
        return peek(mindId).respawnAt;
    }

    public long getRebirthTick(UUID mindId) {
        return peek(mindId).rebirthTick;
    }

    public void setRebirthTick(UUID mindId, long tick) {
        if (mindId == null) return;
        mind(mindId).rebirthTick = tick;
        m_77762_();
    }

    public boolean isPermanentlyDead(UUID mindId) {
        return peek(mindId).permanentlyDead;
    }

    public void markMindPermanentlyDead(UUID mindId) {
        if (mindId == null) return;
        MindState state = mind(mindId);
        state.permanentlyDead = true;
        state.respawnAt = -1L;
        state.nativeRecovery = false;
        state.nativeTumor = false;
        state.trackedProto = null;
        m_77762_();
    }

    /** Life facts for the prompt. */
    public String getLifeStatus(UUID mindId) {
        MindState state = peek(mindId);
        if (state.permanentlyDead) return "【生命状态】这条 MindId 已经永久死亡。";
        String status = "【生命状态】剩余生命 " + getRemainingLives(mindId) + "/" + getMaxLives(mindId)
                + "，已被击败 " + state.deathCount + " 次。";
        // A pending respawn is any respawnAt of 0 or more, since -1 is the only "none" value.
        if (state.respawnAt >= 0L) status += "核心正在等待重生。";
        if (state.nativeRecovery) status += state.nativeTumor ? "核心正以蜂巢肿瘤的形态再生。" : "核心正在重建。";
        return status;
    }

    /** What the mind remembers about its own deaths; empty when it never died. */
    public String deathPrompt(UUID mindId) {
        MindState state = peek(mindId);
        // Minds that never died get an empty string, so callers can append the result
        // unconditionally.
        if (state.deathCount <= 0) return "";
        int remaining = getRemainingLives(mindId);
        // Both 1 and 0 remaining lives choose the last-life text; otherwise the cautious variant
        // is used.
        return "你的 Proto 曾被击败 " + state.deathCount + " 次。"
                + (remaining <= 1 ? "你只剩最后一条生命，再次死亡将永久消亡；你对死亡感到真实的恐惧。\n"
                : "你记得死亡的痛苦，会更谨慎地保护自己的核心。\n");
    }

    // ---------------------------------------------------------------- core entity and recovery

    /** The tracked proto is the one core that counts for lifecycle; any proto counts while none is tracked. */
    public boolean isTrackedProto(UUID mindId, Entity proto) {
        if (mindId == null || proto == null) return false;
        UUID tracked = peek(mindId).trackedProto;
        // With no tracked id every proto counts, so newly registered minds and those whose core
        // was just untracked by recordCoreDeath accept any core.
        return tracked == null || tracked.equals(proto.m_20148_());
    }

    public void registerRespawnedProto(UUID mindId, Entity proto) {
        if (mindId == null || proto == null) return;
        MindState state = mind(mindId);
        state.trackedProto = proto.m_20148_();
        // Clearing respawnAt ends the pending-respawn state reported by getLifeStatus. The
        // protection deadline below is the entity level's game time plus recoveryGraceTicks, or 0
        // when the entity has no level.
        state.respawnAt = -1L;
        // The war's recovery grace starts once the new core is live.
        state.recoveryProtectionUntil = proto.m_9236_() == null ? 0L
                : proto.m_9236_().m_46467_() + recoveryGraceTicks();
        rememberMindLocation(mindId, proto);
        m_77762_();
    }

    /**
     * Converts the configured seconds to ticks at 20 per second, clamping negatives to 0; for
     * example 300 seconds at game time 10000 protects until tick 16000.
     */
    private static long recoveryGraceTicks() {
        try {
            return Math.max(0, WarTuning.fromConfig().recoveryGraceSeconds()) * 20L;
        } catch (RuntimeException notLoaded) {
            // 6000 ticks, that is 300 seconds, when the war tuning cannot be read.
            return 6000L;
        }
    }

    public boolean isNativeRecoveryActive(UUID mindId) {
        return peek(mindId).nativeRecovery;
    }

    public boolean isNativeTumorRecovery(UUID mindId) {
        MindState state = peek(mindId);
        return state.nativeRecovery && state.nativeTumor;
    }

    public UUID getNativeRecoveryGeneration(UUID mindId) {
        return peek(mindId).nativeGeneration;
    }

    public BlockPos getNativeRecoveryOrigin(UUID mindId) {
        return peek(mindId).nativeOrigin;
    }

    public String getNativeRecoveryDimension(UUID mindId) {
        return peek(mindId).nativeDimension;
    }

    /** The rebuilt core is live: the recovery ends and the proto becomes the tracked core. */
    public void completeNativeRecovery(UUID mindId, Entity proto) {
        if (mindId == null) return;
        MindState state = mind(mindId);
        // The recovery fields are cleared before tracking the new core, so isNativeRecoveryActive
        // is already false when registerRespawnedProto runs.
        state.nativeRecovery = false;
        state.nativeTumor = false;
        state.nativeGeneration = null;
        state.nativeOrigin = null;
        state.nativeDimension = null;
        // When proto is null this call returns at once, so the recovery ends but tracking,
        // respawnAt and the protection deadline stay as they were.
        registerRespawnedProto(mindId, proto);
        // Needed for the null-proto case, where registerRespawnedProto has not marked anything.
        m_77762_();
    }

    public long getRecoveryProtectionUntil(UUID mindId) {
        return peek(mindId).recoveryProtectionUntil;
    }

    /** One more death of the mind's core (Proto or tumour); it is no longer tracked. Returns the lives left. */
    public int recordCoreDeath(UUID mindId) {
        if (mindId == null) return 0;
        MindState state = mind(mindId);
        // Only counts and untracks; setting permanentlyDead is left to markMindPermanentlyDead.
        state.deathCount++;
        state.trackedProto = null;
        m_77762_();
        // Example: with 4 lives, the fourth recorded death returns 0.
        return getRemainingLives(mindId);
    }

    /** -1 clears it. */
    public void setRespawnAt(UUID mindId, long tick) {
        if (mindId == null) return;
        mind(mindId).respawnAt = tick;
        m_77762_();
    }

    /** Starts a native recovery at origin in its remnant phase, under a fresh generation it returns. */
    public UUID beginNativeRecovery(UUID mindId, BlockPos origin, String dimension) {
        if (mindId == null) return null;
        MindState state = mind(mindId);
        // Restarting while a recovery is already running replaces its generation, origin and
        // dimension and drops any tumour phase.
        state.nativeRecovery = true;
        state.nativeTumor = false;
        // A new random generation on every start lets holders of an older generation value see
        // that their recovery was replaced or ended.
        state.nativeGeneration = UUID.randomUUID();
        // Stores its own immutable copy so a mutable position passed in cannot change the stored
        // origin later.
        state.nativeOrigin = origin == null ? null : new BlockPos(origin.m_123341_(), origin.m_123342_(), origin.m_123343_());
        state.nativeDimension = dimension;
        m_77762_();
        return state.nativeGeneration;
    }

    public void setNativeTumorRecovery(UUID mindId, boolean tumor) {
        // Does nothing unless a recovery is active, and checks through peek so unknown minds are
        // not registered.
        if (mindId == null || !peek(mindId).nativeRecovery) return;
        mind(mindId).nativeTumor = tumor;
        m_77762_();
    }

    /** Ends a native recovery that rebuilt no core (its remnant was destroyed). */
    public void cancelNativeRecovery(UUID mindId) {
        // Unknown minds are ignored rather than registered, unlike most setters.
        if (mindId == null || !minds.containsKey(mindId)) return;
        MindState state = minds.get(mindId);
        state.nativeRecovery = false;
        state.nativeTumor = false;
        state.nativeGeneration = null;
        state.nativeOrigin = null;
        state.nativeDimension = null;
        m_77762_();
    }

    /** Forgets the mind entirely (an archived mind deleted from the monitor), with every binding to it. */
    public void forgetMind(UUID mindId) {
        if (mindId == null || minds.remove(mindId) == null) return;
        // Removes every player binding that pointed at the forgotten mind; other world-wide fields
        // such as currentFavored are left as they are.
        activeMinds.values().removeIf(mindId::equals);
        // Clearing the primary lets the next newly registered mind take that role.
        if (mindId.equals(primaryMind)) primaryMind = null;
        m_77762_();
    }

    // ---------------------------------------------------------------- locations

    public void rememberMindLocation(UUID mindId, Entity entity) {
        if (mindId == null || entity == null || entity.m_9236_() == null) return;
        // The entity's block position, so moving within one block gives the same location.
        BlockPos pos = entity.m_20183_();
        // The dimension is the full id of the level's dimension key, namespace included.
        MindLocation location = new MindLocation(entity.m_9236_().m_46472_().m_135782_().toString(),
                pos.m_123341_(), pos.m_123342_(), pos.m_123343_());
        MindState state = mind(mindId);
        // Identical locations are skipped, so repeated calls at the same block neither replace the
        // record nor mark the data changed.
        if (location.equals(state.lastLocation)) return;
        state.lastLocation = location;
        m_77762_();
    }

    public MindLocation getLastKnownMindLocation(UUID mindId) {
        return peek(mindId).lastLocation;
    }

    /** "[path] X:.. Y:.. Z:.." of the last known location, or null. */
    public String getLastKnownMindPosition(UUID mindId) {
        MindLocation location = peek(mindId).lastLocation;
        if (location == null) return null;
        String dimension = location.dimension();
        // Drops the namespace before the first colon; for example minecraft:the_nether at 10, 64,
        // -5 becomes "[the_nether] X:10 Y:64 Z:-5".
        int colon = dimension.indexOf(':');
        return String.format("[%s] X:%d Y:%d Z:%d", colon >= 0 ? dimension.substring(colon + 1) : dimension,
                location.x(), location.y(), location.z());
    }

    // ---------------------------------------------------------------- AI routing

    public MindAIRoutingSelection getMindAIRoutingSelection(UUID mindId) {
        return peek(mindId).routing;
    }

    public long getMindAIRoutingRevision(UUID mindId) {
        return peek(mindId).routingRevision;
    }

    /** Stores the selection and moves the revision on, so concurrent edits can be told apart. */
    public void setMindAIRoutingSelection(UUID mindId, MindAIRoutingSelection selection) {
        if (mindId == null) return;
        MindState state = mind(mindId);
        // Null is stored as INHERIT, since writeMind reads both profile ids from the selection.
        state.routing = selection == null ? MindAIRoutingSelection.INHERIT : selection;
        // The revision moves on even when the same selection is stored again.
        state.routingRevision++;
        m_77762_();
    }

    // ---------------------------------------------------------------- reset

    /**
     * Wipes what the mind was (memories, affection, points, metamorphosis, lives, recovery and
     * timers) so it begins anew under the same id; name, bindings, AI routing and the place it was
     * last seen (where its new Proto grows) stay.
     */
    public void resetMindForRebirth(UUID mindId) {
        // Unknown minds are ignored, not registered.
        if (mindId == null || !minds.containsKey(mindId)) return;
        MindState old = minds.get(mindId);
        // Every field not copied below returns to its MindState default: points unset (so the
        // configured start applies again), no deaths, -1 respawn and rebirth ticks, no recovery,
        // and empty affection and memory maps.
        MindState fresh = new MindState();
        fresh.name = old.name;
        fresh.routing = old.routing;
        fresh.routingRevision = old.routingRevision;
        fresh.inventoryPages = old.inventoryPages;
        // Player bindings in activeMinds and the primary-mind role live outside MindState, so the
        // swap leaves them untouched.
        fresh.lastLocation = old.lastLocation;
        minds.put(mindId, fresh);
        m_77762_();
    }

    // ---------------------------------------------------------------- NBT

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag mindList = new ListTag();
        // Saved in the map's registration order.
        minds.forEach((id, state) -> mindList.add(writeMind(id, state)));
        tag.m_128365_("Minds", mindList);
        tag.m_128365_("PlayerPoints", writeIntMap(playerPoints));
        ListTag active = new ListTag();
        // Each binding becomes its own compound with Player and Mind, which load requires both of
        // before restoring it.
        activeMinds.forEach((player, mind) -> {
            CompoundTag entry = new CompoundTag();
            entry.m_128362_("Player", player);
            entry.m_128362_("Mind", mind);
            active.add(entry);
        });
        tag.m_128365_("ActiveMinds", active);
        tag.m_128365_("PlayerMemories", writeTagMap(playerMemories));
        // Optional world-wide ids are written only when set, and load treats a missing key as
        // null.
        if (primaryMind != null) tag.m_128362_("PrimaryMind", primaryMind);
        if (firstMaster != null) tag.m_128362_("FirstMaster", firstMaster);
        if (currentFavored != null) tag.m_128362_("CurrentFavored", currentFavored);
        return tag;
    }

    public static HiveWorldData load(CompoundTag tag) {
        HiveWorldData data = new HiveWorldData();
        // Requesting type 10 yields an empty list when the key is absent or holds another type, so
        // an empty tag loads as empty data.
        ListTag mindList = tag.m_128437_("Minds", 10);
        for (int i = 0; i < mindList.size(); i++) {
            CompoundTag entry = mindList.m_128728_(i);
            // Entries without an Id are skipped; minds are put straight into the map, bypassing
            // registerMind.
            if (entry.m_128403_("Id")) data.minds.put(entry.m_128342_("Id"), readMind(entry));
        }
        ListTag points = tag.m_128437_("PlayerPoints", 10);
        for (int i = 0; i < points.size(); i++) {
            CompoundTag entry = points.m_128728_(i);
            if (entry.m_128403_("Id")) data.playerPoints.put(entry.m_128342_("Id"), entry.m_128451_("Value"));
        }
        ListTag active = tag.m_128437_("ActiveMinds", 10);
        for (int i = 0; i < active.size(); i++) {
            CompoundTag entry = active.m_128728_(i);
            if (entry.m_128403_("Player") && entry.m_128403_("Mind")) {
                data.activeMinds.put(entry.m_128342_("Player"), entry.m_128342_("Mind"));
            }
        }
        readTagMap(tag.m_128437_("PlayerMemories", 10), data.playerMemories);
        // The primary mind comes only from the saved tag here, even when minds were loaded.
        data.primaryMind = tag.m_128403_("PrimaryMind") ? tag.m_128342_("PrimaryMind") : null;
        data.firstMaster = tag.m_128403_("FirstMaster") ? tag.m_128342_("FirstMaster") : null;
        data.currentFavored = tag.m_128403_("CurrentFavored") ? tag.m_128342_("CurrentFavored") : null;
        return data;
    }

    private static CompoundTag writeMind(UUID id, MindState s) {
        CompoundTag t = new CompoundTag();
        t.m_128362_("Id", id);
        t.m_128359_("Name", s.name);
        // Omitted while unset, so the null "never set" meaning survives a save and load.
        if (s.infectionPoints != null) t.m_128405_("InfectionPoints", s.infectionPoints);
        t.m_128405_("MetaState", s.metaState);
        // Stored by enum name and read back through MindBodyStage.fromStoredName.
        t.m_128359_("BodyStage", s.bodyStage.name());
        if (s.favoredPlayer != null) t.m_128362_("FavoredPlayer", s.favoredPlayer);
        t.m_128379_("Dormant", s.dormant);
        t.m_128379_("Rescued", s.rescued);
        t.m_128379_("SacrificedTotem", s.sacrificedTotem);
        t.m_128379_("SacrificedStar", s.sacrificedStar);
        t.m_128379_("SacrificedDragonEgg", s.sacrificedDragonEgg);
        t.m_128356_("HibernationUntil", s.hibernationUntil);
        if (s.cocoonEntityId != null) t.m_128362_("CocoonEntity", s.cocoonEntityId);
        t.m_128356_("CocoonHatchTick", s.cocoonHatchTick);
        t.m_128356_("CalamityCooldownUntil", s.calamityCooldownUntil);
        t.m_128356_("WarCalamityCooldownUntil", s.warCalamityCooldownUntil);
        t.m_128405_("DeathCount", s.deathCount);
        t.m_128356_("RespawnAt", s.respawnAt);
        t.m_128356_("RebirthTick", s.rebirthTick);
        t.m_128379_("PermanentlyDead", s.permanentlyDead);
        if (s.trackedProto != null) t.m_128362_("TrackedProto", s.trackedProto);
        if (s.lastLocation != null) {
            CompoundTag loc = new CompoundTag();
            loc.m_128359_("Dimension", s.lastLocation.dimension());
            loc.m_128405_("X", s.lastLocation.x());
            loc.m_128405_("Y", s.lastLocation.y());
            loc.m_128405_("Z", s.lastLocation.z());
            t.m_128365_("LastLocation", loc);
        }
        t.m_128405_("InventoryPages", s.inventoryPages);
        t.m_128379_("NativeRecovery", s.nativeRecovery);
        t.m_128379_("NativeTumor", s.nativeTumor);
        if (s.nativeGeneration != null) t.m_128362_("NativeGeneration", s.nativeGeneration);
        // The origin is packed into a single long and unpacked with the matching BlockPos factory
        // in readMind.
        if (s.nativeOrigin != null) t.m_128356_("NativeOrigin", s.nativeOrigin.m_121878_());
        if (s.nativeDimension != null) t.m_128359_("NativeDimension", s.nativeDimension);
        t.m_128356_("RecoveryProtectionUntil", s.recoveryProtectionUntil);
        // The selection is split into its two profile ids, which readMind passes back to the
        // MindAIRoutingSelection constructor.
        t.m_128359_("RoutingProvider", s.routing.providerProfileId());
        t.m_128359_("RoutingRequest", s.routing.requestProfileId());
        t.m_128356_("RoutingRevision", s.routingRevision);
        ListTag affections = new ListTag();
        s.affections.forEach((player, value) -> {
            CompoundTag entry = new CompoundTag();
            entry.m_128362_("Id", player);
            entry.m_128347_("Value", value);
            affections.add(entry);
        });
        t.m_128365_("Affections", affections);
        t.m_128365_("Memories", writeTagMap(s.memories));
        return t;
    }

    private static MindState readMind(CompoundTag t) {
        MindState s = new MindState();
        // Missing keys read as defaults: empty strings, 0 and false. This is why fields whose
        // default is not zero check for the key first.
        s.name = t.m_128461_("Name");
        // Presence check keeps a missing value null instead of turning it into 0 points.
        if (t.m_128441_("InfectionPoints")) s.infectionPoints = t.m_128451_("InfectionPoints");
        s.metaState = t.m_128451_("MetaState");
        s.bodyStage = MindBodyStage.fromStoredName(t.m_128461_("BodyStage"));
        s.favoredPlayer = t.m_128403_("FavoredPlayer") ? t.m_128342_("FavoredPlayer") : null;
        s.dormant = t.m_128471_("Dormant");
        s.rescued = t.m_128471_("Rescued");
        s.sacrificedTotem = t.m_128471_("SacrificedTotem");
        s.sacrificedStar = t.m_128471_("SacrificedStar");
        s.sacrificedDragonEgg = t.m_128471_("SacrificedDragonEgg");
        s.hibernationUntil = t.m_128454_("HibernationUntil");
        s.cocoonEntityId = t.m_128403_("CocoonEntity") ? t.m_128342_("CocoonEntity") : null;
        // Without the check an absent key would read as tick 0 rather than the -1 "none" value.
        s.cocoonHatchTick = t.m_128441_("CocoonHatchTick") ? t.m_128454_("CocoonHatchTick") : -1L;
        s.calamityCooldownUntil = t.m_128454_("CalamityCooldownUntil");
        s.warCalamityCooldownUntil = t.m_128454_("WarCalamityCooldownUntil");
        s.deathCount = t.m_128451_("DeathCount");
        s.respawnAt = t.m_128441_("RespawnAt") ? t.m_128454_("RespawnAt") : -1L;
        s.rebirthTick = t.m_128441_("RebirthTick") ? t.m_128454_("RebirthTick") : -1L;
        s.permanentlyDead = t.m_128471_("PermanentlyDead");
        s.trackedProto = t.m_128403_("TrackedProto") ? t.m_128342_("TrackedProto") : null;
        if (t.m_128425_("LastLocation", 10)) {
            CompoundTag loc = t.m_128469_("LastLocation");
            s.lastLocation = new MindLocation(loc.m_128461_("Dimension"), loc.m_128451_("X"),
                    loc.m_128451_("Y"), loc.m_128451_("Z"));
        }
        // Keeps the one-page default for saves that lack the key.
        s.inventoryPages = t.m_128441_("InventoryPages") ? t.m_128451_("InventoryPages") : 1;
        s.nativeRecovery = t.m_128471_("NativeRecovery");
        s.nativeTumor = t.m_128471_("NativeTumor");
        s.nativeGeneration = t.m_128403_("NativeGeneration") ? t.m_128342_("NativeGeneration") : null;
        // Reverses the packed long written by writeMind.
        s.nativeOrigin = t.m_128441_("NativeOrigin") ? BlockPos.m_122022_(t.m_128454_("NativeOrigin")) : null;
        s.nativeDimension = t.m_128441_("NativeDimension") ? t.m_128461_("NativeDimension") : null;
        s.recoveryProtectionUntil = t.m_128454_("RecoveryProtectionUntil");
        // Always rebuilt from the two strings, which are empty when the keys are missing.
        s.routing = new MindAIRoutingSelection(t.m_128461_("RoutingProvider"), t.m_128461_("RoutingRequest"));
        s.routingRevision = t.m_128454_("RoutingRevision");
        ListTag affections = t.m_128437_("Affections", 10);
        for (int i = 0; i < affections.size(); i++) {
            CompoundTag entry = affections.m_128728_(i);
            // Affection entries without an Id are dropped.
            if (entry.m_128403_("Id")) s.affections.put(entry.m_128342_("Id"), entry.m_128459_("Value"));
        }
        readTagMap(t.m_128437_("Memories", 10), s.memories);
        return s;
    }

    private static ListTag writeIntMap(Map<UUID, Integer> map) {
        ListTag list = new ListTag();
        map.forEach((id, value) -> {
            CompoundTag entry = new CompoundTag();
            entry.m_128362_("Id", id);
            entry.m_128405_("Value", value);
            list.add(entry);
        });
        return list;
    }

    private static ListTag writeTagMap(Map<UUID, CompoundTag> map) {
        ListTag list = new ListTag();
        map.forEach((id, value) -> {
            CompoundTag entry = new CompoundTag();
            entry.m_128362_("Id", id);
            // Writes copies, so the saved list shares no tag objects with the live maps.
            entry.m_128365_("Data", value.m_6426_());
            list.add(entry);
        });
        return list;
    }

    private static void readTagMap(ListTag list, Map<UUID, CompoundTag> into) {
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.m_128728_(i);
            // Uses the loaded Data tag directly; entries without an Id are skipped, and a missing
            // Data key reads as an empty compound.
            if (entry.m_128403_("Id")) into.put(entry.m_128342_("Id"), entry.m_128469_("Data"));
        }
    }
}
