package com.sx.sporeaimod;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;

/**
 * How long the hive tumour of a mind's native recovery still grows, read from the loaded tumour.
 */
public final class MindTumorGrowthSnapshot {
    private MindTumorGrowthSnapshot() {
    }

    /** Ticks until the tumour becomes a Proto; -1 when no tumour of the running recovery is loaded. */
    public static long remainingTicks(MinecraftServer server, UUID mindId) {
        if (server == null) return -1L;
        long now = server.m_129783_().m_46467_();
        long best = -1L;
        for (Entity tumor : MindCoreLifecycleService.currentTumors(server, mindId)) {
            CompoundTag tag = tumor.getPersistentData();
            long left = Math.max(0L, tag.m_128454_(MindCoreLifecycleService.GROWN_AT_KEY) - now);
            if (best < 0L || left < best) best = left;
        }
        return best;
    }
}
