package com.sx.sporeaimod;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;

/**
 * A mind's lineage is every unit that still serves it. When the mind dies for good its loaded
 * helpers and deployed units lose their allegiance and go wild; nothing keeps acting in its name.
 */
public final class MindLineageManager {
    private MindLineageManager() {
    }

    public static int deactivateLineage(ServerLevel level, UUID mindId) {
        if (level == null || mindId == null || level.m_7654_() == null) return 0;
        int released = 0;
        for (ServerLevel each : level.m_7654_().m_129785_()) {
            for (Entity entity : each.m_8583_()) {
                if (MindIdentityManager.isMindEntity(entity)) continue;
                if (!MindAffiliationManager.isAffiliatedWith(entity, mindId)) continue;
                MindAffiliationManager.clear(entity);
                if (entity instanceof Mob mob) mob.m_6710_(null);
                released++;
            }
        }
        return released;
    }
}
