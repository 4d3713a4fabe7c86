/*
 * Archives a mind that has died permanently and may queue a world-rebirth ticket to replace it. On
 * every 200th server tick, at the end phase, it suspends the AI routing runtimes of archived or
 * permanently dead minds. It then resolves due tickets by spawning a new world mind, as long as
 * the living-mind count is below the configured maximum. All lasting state lives in HiveWorldData
 * and MultiMindWorldData. Config reads fall back to fixed defaults when a config entry is null.
 */
package com.sx.sporeaimod;

import com.sx.sporeaimod.ai.MindAIRoutingRuntime;

import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Mob;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "spore_ai")
public final class MindWorldRebirthManager {
    private MindWorldRebirthManager() {
    }

    public static void archivePermanentlyDeadMind(ServerLevel level, UUID deadMindId, BlockPos deathPos) {
        if (level == null || deadMindId == null) {
            return;
        }
        MinecraftServer server = level.m_7654_();
        HiveWorldData hive = HiveWorldData.get(server.m_129783_());
        MultiMindWorldData multi = MultiMindWorldData.get(server.m_129783_());
        // The mind is marked dead before the suspend check below, which reads isPermanentlyDead
        // and therefore sees the new state.
        hive.markMindPermanentlyDead(deadMindId);
        multi.archiveMind(deadMindId);
        multi.markWorldHasSeenMind();

        MindLineageManager.deactivateLineage(level, deadMindId);
        HivemindAIController.forgetCachedMind(deadMindId);
        if (MindLifecycleRules.shouldSuspendIndependentAI(hive.isPermanentlyDead(deadMindId))) {
            MindAIRoutingRuntime.global().clear(deadMindId);
        }

        // Every player whose active-mind binding pointed at the dead mind is also marked
        // disconnected in the multi-mind data.
        Set<UUID> disconnectedPlayers = hive.clearActiveMindBindingsFor(deadMindId);
        for (UUID playerId : disconnectedPlayers) {
            multi.markPlayerDisconnected(playerId);
        }

        boolean multiMindRebirthEnabled = worldRebirthEnabled();
        MindLifecycleRules.WorldRebirthMode rebirthMode = worldRebirthMode();
        // The count already excludes the mind just archived, so "other minds exist" refers only to
        // survivors.
        if (!MindLifecycleRules.shouldCreateWorldRebirthTicket(
                multiMindRebirthEnabled,
                countExistingMinds(hive, multi) > 0,
                rebirthMode)) {
            return;
        }

        // Minutes become ticks at 20 ticks per second, with at least 1. For example, 20 minutes
        // gives 24000 ticks and 0 minutes gives 1.
        long due = level.m_46467_() + Math.max(1L, (long) (worldRebirthMinutes() * 60.0d * 20.0d));
        multi.scheduleWorldRebirth(
                deadMindId,
                due,
                level.m_46472_().m_135782_().toString(),
                deathPos != null ? deathPos : level.m_220360_());
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        MinecraftServer server = event.getServer();
        // Work runs only on every 200th server tick, which spaces out the scans of all known
        // minds.
        if (server == null || server.m_129921_() % 200 != 0) {
            return;
        }

        HiveWorldData hive = HiveWorldData.get(server.m_129783_());
        MultiMindWorldData multi = MultiMindWorldData.get(server.m_129783_());
        suspendArchivedAIRuntimes(hive, multi);

        if (!worldRebirthEnabled()) {
            // Disabling rebirth discards pending tickets rather than holding them for later.
            multi.clearWorldRebirthTickets();
            return;
        }

        long now = server.m_129783_().m_46467_();
        for (MultiMindWorldData.WorldRebirthTicket ticket : multi.getDueWorldRebirthTickets(now)) {
            // The count is redone for each ticket, so a mind spawned earlier in the same loop
            // counts toward the cap.
            int existing = countExistingMinds(hive, multi);
            int maxMinds = HiveConfig.MAX_MIND_COUNT.get();
            MindLifecycleRules.WorldRebirthMode rebirthMode = worldRebirthMode();
            // Once the cap is reached, a due ticket is completed without spawning anything, so it
            // is never retried.
            if (existing >= maxMinds) {
                multi.completeWorldRebirth(ticket.ticketId());
                continue;
            }
            // A ticket rejected by the rules is left pending and is checked again on the next
            // pass.
            if (!MindLifecycleRules.shouldSpawnTicket(true, rebirthMode, existing, maxMinds)) {
                continue;
            }
            ServerLevel level = resolveLevel(server, ticket.originDimension());
            if (level == null) {
                level = server.m_129783_();
            }
            Mob child = HiveBrain.INSTANCE.summonNewWorldMind(
                    level, ticket.origin(), ticket.originMindId());
            // If the summon fails, the ticket stays pending and is retried on a later pass.
            if (child == null) {
                continue;
            }
            UUID newMindId = MindIdentityManager.ensureMindId(child);
            // If the rules reject the spawned mind's id against the ticket's origin id, the child
            // is removed and the ticket stays pending.
            if (!MindLifecycleRules.isNewWorldMindId(ticket.originMindId(), newMindId)) {
                child.m_146870_();
                continue;
            }
            // Any routing runtime already stored under the new id is cleared before the ticket is
            // completed and the broadcast is sent.
            MindAIRoutingRuntime.global().clear(newMindId);
            multi.completeWorldRebirth(ticket.ticketId());
            server.m_6846_().m_240416_(Component.m_237110_("spore_ai.text.70444e42c3ef", MindIdentityManager.shortId(newMindId)), false);
        }
    }

    private static void suspendArchivedAIRuntimes(HiveWorldData hive, MultiMindWorldData world) {
        for (UUID mindId : hive.getKnownMindIds()) {
            if (world.isArchived(mindId) || MindLifecycleRules.shouldSuspendIndependentAI(
                    hive.isPermanentlyDead(mindId))) {
                MindAIRoutingRuntime.global().clear(mindId);
            }
        }
    }

    /**
     * Counts only known minds that are neither archived nor permanently dead.
     */
    private static int countExistingMinds(HiveWorldData hive, MultiMindWorldData world) {
        int existing = 0;
        for (UUID id : hive.getKnownMindIds()) {
            if (world.isArchived(id) || hive.isPermanentlyDead(id)) {
                continue;
            }
            existing++;
        }
        return existing;
    }

    private static ServerLevel resolveLevel(MinecraftServer server, String dimension) {
        ResourceLocation location = ResourceLocation.m_135820_(dimension);
        // A dimension string that cannot be parsed gives null here, and the tick handler then
        // falls back to a default level.
        if (location == null) {
            return null;
        }
        return server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, location));
    }

    private static boolean worldRebirthEnabled() {
        // A missing config entry counts as enabled.
        return MultiMindConfig.ENABLE_WORLD_MIND_REBIRTH == null
                || MultiMindConfig.ENABLE_WORLD_MIND_REBIRTH.get();
    }

    private static MindLifecycleRules.WorldRebirthMode worldRebirthMode() {
        return MultiMindConfig.WORLD_MIND_REBIRTH_MODE == null
                ? MindLifecycleRules.WorldRebirthMode.REPLACE_PERMADEAD
                : MultiMindConfig.WORLD_MIND_REBIRTH_MODE.get();
    }

    private static double worldRebirthMinutes() {
        // Both settings default to 20 minutes. The older setting wins only when the newer one is
        // still at 20 and the older one is not. For example, newer 20 and older 5 gives 5, while
        // newer 10 and older 5 gives 10.
        double value = MultiMindConfig.WORLD_MIND_REBIRTH_MINUTES == null
                ? 20.0d : MultiMindConfig.WORLD_MIND_REBIRTH_MINUTES.get();
        if (HiveConfig.PERMADEATH_REBIRTH_MINUTES == null) {
            return value;
        }
        double legacy = HiveConfig.PERMADEATH_REBIRTH_MINUTES.get();
        return Double.compare(value, 20.0d) == 0 && Double.compare(legacy, 20.0d) != 0
                ? legacy : value;
    }
}
