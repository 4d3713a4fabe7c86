package com.sx.sporeaimod;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

/**
 * After an admin rebuilt a mind's Proto, retires the native recovery that was running: its loaded
 * tumours of that generation are removed and its pending remnant breaks are dropped, so the old
 * pipeline can neither grow a second Proto nor cost a life.
 */
public final class MindEmergencyRecoveryFence {
    private MindEmergencyRecoveryFence() {
    }

    /** generation null: every tumour of the mind that belongs to some recovery. */
    public static void retire(MinecraftServer server, UUID mindId, UUID generation) {
        if (server == null || mindId == null) return;
        MindBrainRemnantDestructionTracker.forgetMind(mindId);
        for (ServerLevel level : server.m_129785_()) {
            List<Entity> retired = new ArrayList<>();
            for (Entity entity : level.m_8583_()) {
                CompoundTag tag = entity.getPersistentData();
                if (mindId.equals(MindIdentityManager.peekMindId(entity)) && MindIdentityManager.isHiveTumor(entity)
                        && tag.m_128403_(MindCoreLifecycleService.GENERATION_KEY)
                        && (generation == null || generation.equals(tag.m_128342_(MindCoreLifecycleService.GENERATION_KEY)))) {
                    retired.add(entity);
                }
            }
            retired.forEach(Entity::m_146870_);
        }
    }
}
