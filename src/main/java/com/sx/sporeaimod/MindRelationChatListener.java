/*
 * Handles player chat that concerns minds. Each message is routed through PromptRouter to decide
 * whether it asks for a ceasefire. Every message with a target mind records attention for that
 * mind. Chat that is not a ceasefire and has an active mind starts a provocation exchange through
 * ProtoProvocationSemanticBridge. A ceasefire request picks an opponent mind and registers a
 * stand-down in a MindCeasefireService kept per server. That service reads config and world data
 * through an Authority callback, and the clear methods drop per-mind, per-player or per-server
 * state from both the bridge and the service.
 */
package com.sx.sporeaimod;

import com.sx.sporeaimod.ai.AIActionCapability;
import com.sx.sporeaimod.ai.AIRequestRoute;
import com.sx.sporeaimod.ai.PromptRouteDecision;
import com.sx.sporeaimod.ai.PromptRouter;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.ServerChatEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "spore_ai")
public final class MindRelationChatListener {
    /**
     * Keyed by server object identity. An entry is created lazily by serviceFor and is removed
     * only by clearServer or by the wipe on server start.
     */
    private static final Map<MinecraftServer, MindCeasefireService> CEASEFIRE_SERVICES = new IdentityHashMap<>();

    private MindRelationChatListener() {
    }

    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        // Wipes services and bridge state left from any earlier server in the same process, so a
        // new world starts with no pending stand-downs.
        CEASEFIRE_SERVICES.clear();
        ProtoProvocationSemanticBridge.clearAll();
    }

    /**
     * Highest priority puts this ahead of normal-priority chat handlers. It never cancels the
     * event, so the chat message is still broadcast.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onServerChat(ServerChatEvent event) {
        if (event == null || event.getPlayer() == null) {
            return;
        }
        ServerPlayer player = event.getPlayer();
        MinecraftServer server = player.m_284548_().m_7654_();
        if (server == null) {
            return;
        }
        String raw = event.getMessage() == null ? "" : event.getMessage().getString();
        // Blank messages are ignored. So are messages that start with "!spore " after trimming and
        // lower-casing; a bare "!spore" with no trailing space is not skipped.
        if (raw.isBlank() || raw.trim().toLowerCase(Locale.ROOT).startsWith("!spore ")) {
            return;
        }
        UUID active = MindIdentityManager.resolveActiveMind(player);
        UUID mentioned = MindIdentityManager.findMentionedMind(server, raw);
        // Of the flags, only the second is set from the code here: it is true when the player has
        // an active mind. No extra context list is passed.
        PromptRouteDecision decision = PromptRouter.route(new PromptRouter.RouteInput(false, active != null, false,
                raw, List.of()));
        boolean conflictIntent = decision.capabilities().contains(AIActionCapability.CEASEFIRE);
        // A ceasefire is always attributed to the player's active mind, even when another mind is
        // named. Otherwise a mentioned mind wins over the active one. Example: active A, mentioned
        // B gives B for ordinary chat and A for a ceasefire.
        UUID affectedMind = conflictIntent ? active
                : mentioned != null ? mentioned : active;
        if (affectedMind != null) {
            // Only ACTION-routed requests that are not ceasefires count as WISH. A ceasefire
            // request is recorded as CHAT even though it leads to an action below.
            MindAttentionTracker.AttentionKind attention = decision.route() == AIRequestRoute.ACTION && !conflictIntent
                    ? MindAttentionTracker.AttentionKind.WISH
                    : MindAttentionTracker.AttentionKind.CHAT;
            MindAttentionTracker.global().record(player.m_20148_(), affectedMind,
                    attention, player.m_284548_().m_46467_());
        }
        // The keyword-based isProvocation result is passed along as a fallback for the bridge.
        // Ceasefire messages never start a provocation exchange.
        if (active != null && !conflictIntent) {
            boolean fallbackProvocation = PromptRouter.isProvocation(raw);
            ProtoProvocationSemanticBridge.beginChat(player, active, raw, fallbackProvocation);
        }
        // Only a ceasefire request made while the player has an active mind goes on to opponent
        // selection.
        if (active == null || !conflictIntent) {
            return;
        }
        OpponentSelection selection = selectOpponent(server, active, raw, mentioned);
        // When several opponents are possible, the player gets a yellow notice and nothing is
        // registered.
        if (selection.ambiguous()) {
            player.m_213846_(Component.m_237115_("spore_ai.text.77baa249c8b9")
                    .m_130940_(ChatFormatting.YELLOW));
            return;
        }
        if (selection.opponent() == null) {
            player.m_213846_(Component.m_237115_("spore_ai.text.4bf6d40d5ae5")
                    .m_130940_(ChatFormatting.GRAY));
            return;
        }
        // The service is created on first use. Its result depends on the stand-down state already
        // stored for this pair and on the Authority callbacks.
        MindCeasefireService.Result result = serviceFor(server).registerStandDown(
                player.m_20148_(), active, selection.opponent(), player.m_284548_().m_46467_());
        sendResult(player, server, active, selection.opponent(), result);
    }

    /**
     * The bridge is cleared even when server is null. A ceasefire service that does not yet exist
     * is not created just to be cleared.
     */
    public static void clearMind(MinecraftServer server, UUID mindId) {
        ProtoProvocationSemanticBridge.clearMind(mindId);
        MindCeasefireService service = server == null ? null : CEASEFIRE_SERVICES.get(server);
        if (service != null) {
            service.clearMind(mindId);
        }
    }

    public static void clearPlayer(MinecraftServer server, UUID playerId) {
        ProtoProvocationSemanticBridge.clearPlayer(playerId);
        MindCeasefireService service = server == null ? null : CEASEFIRE_SERVICES.get(server);
        if (service != null) {
            service.clearPlayer(playerId);
        }
    }

    /**
     * Bridge state is cleared globally, not only for this server. The service entry is removed
     * from the map, so a later request builds a fresh one.
     */
    public static void clearServer(MinecraftServer server) {
        ProtoProvocationSemanticBridge.clearAll();
        MindCeasefireService service = server == null ? null : CEASEFIRE_SERVICES.remove(server);
        if (service != null) {
            service.clearAll();
        }
    }

    private static MindCeasefireService serviceFor(MinecraftServer server) {
        return CEASEFIRE_SERVICES.computeIfAbsent(server, MindRelationChatListener::createService);
    }

    /**
     * The Authority re-reads config and world data on every call rather than caching it, so config
     * or relation changes apply without rebuilding the service.
     */
    private static MindCeasefireService createService(MinecraftServer server) {
        return new MindCeasefireService(new MindCeasefireService.Authority() {
            @Override
            public boolean enabled() {
                return MindConflictTuning.fromConfig().enabled();
            }

            @Override
            public UUID activeMindForPlayer(UUID playerId) {
                return HiveWorldData.get(server.m_129783_()).getActiveMind(playerId);
            }

            @Override
            public boolean archived(UUID mindId) {
                return MultiMindWorldData.get(server.m_129783_()).isArchived(mindId);
            }

            @Override
            public MindRelationState relationState(UUID first, UUID second) {
                MindRelationRecord relation = MultiMindWorldData.get(server.m_129783_())
                        .getRelation(first, second);
                // A pair with no stored relation is treated as NEUTRAL.
                return relation == null ? MindRelationState.NEUTRAL : relation.state();
            }

            @Override
            public boolean applyMutualCeasefire(UUID first, UUID second, UUID playerId, long now) {
                MindConflictTuning tuning = MindConflictTuning.fromConfig();
                if (!tuning.enabled()) {
                    return false;
                }
                MultiMindWorldData data = MultiMindWorldData.get(server.m_129783_());
                MindRelationRecord before = data.getRelation(first, second);
                if (before == null || before.state() != MindRelationState.CONFLICT) {
                    return false;
                }
                boolean changed = data.applyRelationEvent(new MindRelationEvent(
                        MindRelationEvent.Type.MUTUAL_CEASEFIRE, first, second, playerId, now), tuning);
                MindRelationRecord after = data.getRelation(first, second);
                return changed && after != null && after.state() == MindRelationState.TRUCE;
            }
        });
    }

    /**
     * Picks an opponent in this order: the mind found by findMentionedMind, then a scan of the
     * message for other minds' names or "#"+short id, then the active mind's single unarchived
     * CONFLICT partner. Any step that finds more than one candidate yields an ambiguous result.
     * Finding nothing yields a null opponent that is not ambiguous.
     */
    private static OpponentSelection selectOpponent(MinecraftServer server, UUID active, String raw, UUID mentioned) {
        HiveWorldData hive = HiveWorldData.get(server.m_129783_());
        MultiMindWorldData multi = MultiMindWorldData.get(server.m_129783_());
        UUID explicit = mentioned;
        if (explicit == null) {
            String lower = raw == null ? "" : raw.toLowerCase(Locale.ROOT);
            List<UUID> matches = new ArrayList<>();
            for (UUID candidate : hive.getKnownMindIds()) {
                if (candidate == null || candidate.equals(active)) {
                    continue;
                }
                String name = hive.getMindName(candidate);
                // Matching is a case-insensitive substring test. Blank names are never matched by
                // name, but such a mind can still be matched by its "#" short id.
                if ((!name.isBlank() && lower.contains(name.toLowerCase(Locale.ROOT)))
                        || lower.contains("#" + MindIdentityManager.shortId(candidate).toLowerCase(Locale.ROOT))) {
                    matches.add(candidate);
                }
            }
            if (matches.size() > 1) {
                return new OpponentSelection(null, true);
            }
            if (matches.size() == 1) {
                explicit = matches.get(0);
            }
        }
        if (explicit != null) {
            // The scan skips the active mind, so this branch can only be hit when the mentioned
            // mind is the speaker's own active mind. That case is reported as ambiguous.
            return explicit.equals(active)
                    ? new OpponentSelection(null, true)
                    : new OpponentSelection(explicit, false);
        }
        List<UUID> activeConflicts = new ArrayList<>();
        for (MindRelationRecord relation : multi.getRelationsFor(active)) {
            if (relation.state() != MindRelationState.CONFLICT) {
                continue;
            }
            UUID other = relation.firstMindId().equals(active)
                    ? relation.secondMindId() : relation.firstMindId();
            // Partners whose minds are archived are not counted as live conflicts.
            if (!multi.isArchived(other)) {
                activeConflicts.add(other);
            }
        }
        activeConflicts.sort((a, b) -> a.toString().compareTo(b.toString()));
        if (activeConflicts.size() > 1) {
            return new OpponentSelection(null, true);
        }
        return new OpponentSelection(activeConflicts.isEmpty() ? null
                : activeConflicts.get(0), false);
    }

    private static void sendResult(ServerPlayer player, MinecraftServer server, UUID active,
                                   UUID opponent, MindCeasefireService.Result result) {
        String activeName = MindIdentityManager.getDisplayName(server, active);
        String opponentName = MindIdentityManager.getDisplayName(server, opponent);
        // The switch covers every Result constant. The two-argument messages receive the active
        // and opponent display names, in that order.
        Component message = switch (result) {
            case ACCEPTED_ONE_SIDE -> Component.m_237110_(
                    "spore_ai.text.a358bb581d56", activeName, opponentName)
                    .m_130940_(ChatFormatting.YELLOW);
            case TRUCE_STARTED -> Component.m_237110_(
                    "spore_ai.text.f5b213244148", activeName, opponentName)
                    .m_130940_(ChatFormatting.GREEN);
            case NO_CONFLICT -> Component.m_237115_(
                    "spore_ai.text.c76e65b9b529")
                    .m_130940_(ChatFormatting.GRAY);
            case AMBIGUOUS -> Component.m_237115_(
                    "spore_ai.text.9de46b1e2b45")
                    .m_130940_(ChatFormatting.YELLOW);
            case ARCHIVED -> Component.m_237115_(
                    "spore_ai.text.576521dcded9")
                    .m_130940_(ChatFormatting.GRAY);
            case DISABLED -> Component.m_237115_("spore_ai.text.68967300273c")
                    .m_130940_(ChatFormatting.GRAY);
        };
        player.m_213846_(message);
    }

    private record OpponentSelection(UUID opponent, boolean ambiguous) {
    }
}
