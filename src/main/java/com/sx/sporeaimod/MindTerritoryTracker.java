package com.sx.sporeaimod;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

/** Where a Mind's core territory lies: a horizontal circle around her core in its dimension. */
public final class MindTerritoryTracker {
    private MindTerritoryTracker() {
    }

    /**
     * Whether the target stands within coreRadius blocks (horizontally) of the defending Mind's
     * core. The core is her live Mind entity when it is in this level, otherwise her last known
     * location when that was in this dimension.
     */
    public static boolean isInsideCoreDefense(ServerLevel level, UUID defendingMind, LivingEntity target, int coreRadius) {
        if (level == null || defendingMind == null || target == null || coreRadius <= 0
                || target.m_9236_() != level) {
            return false;
        }
        double cx;
        double cz;
        Entity core = MindIdentityManager.findMindEntity(level.m_7654_(), defendingMind);
        if (core != null && core.m_6084_() && core.m_9236_() == level) {
            cx = core.m_20185_();
            cz = core.m_20189_();
        } else {
            HiveWorldData.MindLocation known = HiveWorldData.get(level.m_7654_().m_129783_())
                    .getLastKnownMindLocation(defendingMind);
            if (known == null || !level.m_46472_().m_135782_().toString().equals(known.dimension())) {
                return false;
            }
            cx = known.x() + 0.5;
            cz = known.z() + 0.5;
        }
        double dx = target.m_20185_() - cx;
        double dz = target.m_20189_() - cz;
        return dx * dx + dz * dz <= (double) coreRadius * coreRadius;
    }
}
