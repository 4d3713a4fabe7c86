/*
 * Wipes one archived mind in a fixed sequence: in-memory caches and trackers first, then each
 * relation record, its war-theater state and archive entry, then AI editor grants, personality
 * data and hive world data. All saved data is looked up through the overworld, whatever level is
 * passed in.
 */
package com.sx.sporeaimod;

import com.sx.sporeaimod.ai.MindAIRoutingRuntime;

import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

/**
 * Deletes an archived mind for good (the monitor's confirmed delete): its world data, relations,
 * war state, AI editors and routing, personality and every cached session. Living minds are never
 * touched.
 */
public final class MindDataPurgeService {
    private MindDataPurgeService() {
    }

    public static boolean purgeArchivedMind(ServerLevel level, UUID mindId) {
        if (level == null || mindId == null) return false;
        MinecraftServer server = level.m_7654_();
        ServerLevel overworld = server.m_129783_();
        MultiMindWorldData multi = MultiMindWorldData.get(overworld);
        // A mind that is not archived, including an unknown id, is refused with false before
        // anything is cleared.
        if (!multi.isArchived(mindId)) return false;

        HivemindAIController.forgetCachedMind(mindId);
        MindAIRoutingRuntime.global().clear(mindId);
        MindRelationChatListener.clearMind(server, mindId);
        MindRelationContextCache.clearMind(mindId);
        MindAttentionTracker.global().clearMind(mindId);

        // Each record is cleared through its own stored pair, so this works whichever side of the
        // pair the purged mind holds.
        for (MindRelationRecord relation : multi.getRelationsFor(mindId)) {
            multi.clearRelation(relation.firstMindId(), relation.secondMindId());
        }
        multi.removeWarTheaterStateFor(mindId);
        multi.forgetArchivedMind(mindId);

        MindAIAccessWorldData access = MindAIAccessWorldData.get(overworld);
        for (UUID editor : access.getMindEditors(mindId)) {
            access.revokeMindEditor(mindId, editor);
        }
        MindPersonalitySavedData.get(overworld).remove(mindId);
        HiveWorldData.get(overworld).forgetMind(mindId);
        return true;
    }
}
