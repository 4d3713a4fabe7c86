package com.sx.sporeaimod;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

/**
 * Breaking a mind's brain remnant (the block its core died on, while the native recovery is still
 * in the remnant phase) ends that recovery. A break is only captured when the player breaks it;
 * it counts at the end of the tick if the block is really gone (a cancelled break keeps it).
 */
public final class MindBrainRemnantDestructionTracker {
    private record Candidate(ServerLevel level, BlockPos pos, UUID mindId, UUID generation) {
    }

    private static final List<Candidate> PENDING = new ArrayList<>();

    private MindBrainRemnantDestructionTracker() {
    }

    public static void captureBreakCandidate(ServerLevel level, BlockPos pos) {
        if (level == null || pos == null) return;
        HiveWorldData data = HiveWorldData.get(level.m_7654_().m_129783_());
        String dimension = level.m_46472_().m_135782_().toString();
        for (UUID mindId : data.getKnownMindIds()) {
            if (!data.isNativeRecoveryActive(mindId) || data.isNativeTumorRecovery(mindId)) continue;
            BlockPos origin = data.getNativeRecoveryOrigin(mindId);
            if (origin != null && dimension.equals(data.getNativeRecoveryDimension(mindId))
                    && pos.equals(origin.m_7495_())) {
                synchronized (PENDING) {
                    PENDING.add(new Candidate(level, pos, mindId, data.getNativeRecoveryGeneration(mindId)));
                }
            }
        }
    }

    public static void commitConfirmedRemovals(MinecraftServer server) {
        List<Candidate> batch;
        synchronized (PENDING) {
            if (PENDING.isEmpty()) return;
            batch = new ArrayList<>(PENDING);
            PENDING.clear();
        }
        if (server == null) return;
        HiveWorldData data = HiveWorldData.get(server.m_129783_());
        for (Candidate c : batch) {
            // The recovery must still be the one the break was aimed at.
            if (!c.level().m_8055_(c.pos()).m_60795_() || !data.isNativeRecoveryActive(c.mindId())
                    || data.isNativeTumorRecovery(c.mindId())
                    || !Objects.equals(c.generation(), data.getNativeRecoveryGeneration(c.mindId()))) {
                continue;
            }
            MindCoreLifecycleService.onRemnantDestroyed(data, c.mindId(), c.level().m_46467_());
        }
    }

    static void forgetMind(UUID mindId) {
        synchronized (PENDING) {
            PENDING.removeIf(c -> c.mindId().equals(mindId));
        }
    }
}
