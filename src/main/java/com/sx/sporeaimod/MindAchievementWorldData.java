package com.sx.sporeaimod;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Progress toward the mind achievements that span many events: unanswered proactive chats of a
 * mind to a player (a streak), and how often a player sided with the own mind in its wars.
 */
public class MindAchievementWorldData extends SavedData {
    private static final String DATA_NAME = "spore_ai_mind_achievements";
    /** Proactive chats in a row the player leaves unanswered before the streak counts. */
    public static final int PROACTIVE_STREAK = 3;

    private final Map<String, Integer> proactiveStreaks = new HashMap<>();
    private final Map<String, Long> lastProactiveTick = new HashMap<>();
    private final Map<UUID, Integer> sidedCounts = new HashMap<>();

    public static MindAchievementWorldData get(ServerLevel level) {
        ServerLevel overworld = level.m_7654_() != null && level.m_7654_().m_129783_() != null
                ? level.m_7654_().m_129783_() : level;
        return overworld.m_8895_().m_164861_(MindAchievementWorldData::load, MindAchievementWorldData::new, DATA_NAME);
    }

    private static String key(UUID mindId, UUID playerId) {
        return mindId + "/" + playerId;
    }

    /**
     * Counts one proactive chat (one per game tick at most). True when it completes the streak.
     */
    public boolean recordProactiveChat(UUID mindId, UUID playerId, long gameTime) {
        if (mindId == null || playerId == null) return false;
        String key = key(mindId, playerId);
        Long last = lastProactiveTick.get(key);
        if (last != null && last == gameTime) return false;
        lastProactiveTick.put(key, gameTime);
        int streak = proactiveStreaks.merge(key, 1, Integer::sum);
        m_77762_();
        return streak >= PROACTIVE_STREAK;
    }

    /** The player answered: the streak starts over. */
    public void resetProactiveChat(UUID mindId, UUID playerId) {
        String key = key(mindId, playerId);
        if (proactiveStreaks.remove(key) != null | lastProactiveTick.remove(key) != null) m_77762_();
    }

    /** Counts one accepted siding of the player with the own mind against a rival; returns the new count. */
    public int recordPlayerSided(UUID playerId, UUID mindId, UUID againstMindId, long gameTime) {
        if (playerId == null) return 0;
        int count = sidedCounts.merge(playerId, 1, Integer::sum);
        m_77762_();
        return count;
    }

    public void clearWarProgress() {
        sidedCounts.clear();
        m_77762_();
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag streaks = new ListTag();
        proactiveStreaks.forEach((key, count) -> {
            CompoundTag entry = new CompoundTag();
            entry.m_128359_("Key", key);
            entry.m_128405_("Count", count);
            entry.m_128356_("Last", lastProactiveTick.getOrDefault(key, 0L));
            streaks.add(entry);
        });
        tag.m_128365_("ProactiveStreaks", streaks);
        ListTag sided = new ListTag();
        sidedCounts.forEach((player, count) -> {
            CompoundTag entry = new CompoundTag();
            entry.m_128362_("Player", player);
            entry.m_128405_("Count", count);
            sided.add(entry);
        });
        tag.m_128365_("PlayerSided", sided);
        return tag;
    }

    public static MindAchievementWorldData load(CompoundTag tag) {
        MindAchievementWorldData data = new MindAchievementWorldData();
        ListTag streaks = tag.m_128437_("ProactiveStreaks", 10);
        for (int i = 0; i < streaks.size(); i++) {
            CompoundTag entry = streaks.m_128728_(i);
            String key = entry.m_128461_("Key");
            data.proactiveStreaks.put(key, entry.m_128451_("Count"));
            data.lastProactiveTick.put(key, entry.m_128454_("Last"));
        }
        ListTag sided = tag.m_128437_("PlayerSided", 10);
        for (int i = 0; i < sided.size(); i++) {
            CompoundTag entry = sided.m_128728_(i);
            if (!entry.m_128403_("Player")) continue;
            data.sidedCounts.put(entry.m_128342_("Player"), entry.m_128451_("Count"));
        }
        return data;
    }
}
