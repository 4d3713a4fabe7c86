/*
 * Builds the chat text that tells a viewing player which mind an entity belongs to and how that
 * mind relates to them. Mind, affiliation source and owner are read from the managers, and mind
 * name and the viewer's active mind come from HiveWorldData.
 */
package com.sx.sporeaimod;

import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

public final class MindAffiliationInspection {
    private MindAffiliationInspection() {}

    public static Component describe(MinecraftServer server, ServerPlayer viewer, Entity target) {
        UUID mindId = MindAffiliationManager.getAffiliatedMindId(target);
        MindAffiliationManager.AffiliationSource source = MindAffiliationManager.getAffiliationSource(target);
        UUID ownerPlayerId = MindIdentityManager.getHelperOwnerPlayerId(target);
        // With no affiliated mind, only the affiliation source name is reported.
        if (mindId == null) {
            return Component.m_237110_("spore_ai.text.3a7633ca9e8c", new Object[]{source.name()});
        }

        HiveWorldData data = HiveWorldData.get(server.m_129783_());
        String mindName = data.getMindName(mindId);
        UUID activeMind = viewer == null ? null : data.getActiveMind(viewer.m_20148_());
        String relation;
        // Checks run in priority order: ownership first, then a shared active mind, then a viewer
        // with no active mind. A null viewer gets NO_ACTIVE_MIND.
        if (viewer != null && viewer.m_20148_().equals(ownerPlayerId)) relation = "OWNED_BY_YOU";
        else if (mindId.equals(activeMind)) relation = "SAME_MIND";
        else if (activeMind == null) relation = "NO_ACTIVE_MIND";
        else relation = "FOREIGN_MIND";
        // Shows the first 8 characters of the owner UUID, or a fixed placeholder when there is no
        // owner.
        String owner = ownerPlayerId == null ? "无" : ownerPlayerId.toString().substring(0, 8);
        return Component.m_237110_(
                "spore_ai.text.027eeb98b5bb",
                new Object[]{
                        mindName,
                        MindIdentityManager.shortId(mindId),
                        relation,
                        source.name(),
                        owner});
    }
}
