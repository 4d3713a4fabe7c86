package com.sx.sporeaimod;

import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.ServerChatEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * War orders given in chat. "宣战 <Mind>" (or "declare war <Mind>") by a player with a
 * protective bond to their active Mind, while that Mind is in TRUCE with the named one, stages a
 * declaration; "确认宣战" ("confirm war") within a minute carries it out as a deliberate
 * BREAK_TRUCE act of the player's Mind: the truce ends and the pair is at war again.
 */
@Mod.EventBusSubscriber(modid = "spore_ai")
public final class WarCommandServerChatBridge {
    private static final long CONFIRM_WINDOW_TICKS = 20L * 60L;

    private record PendingDeclaration(UUID declaringMindId, UUID targetMindId, long expiresTick) {}

    private static final Map<UUID, PendingDeclaration> PENDING = new ConcurrentHashMap<>();

    private WarCommandServerChatBridge() {}

    public static void clearPendingDeclarations() {
        PENDING.clear();
    }

    @SubscribeEvent
    public static void onServerChat(ServerChatEvent event) {
        ServerPlayer player = event.getPlayer();
        if (player == null) return;
        String text = event.getRawText() == null ? "" : event.getRawText().trim();
        String lower = text.toLowerCase(Locale.ROOT);
        ServerLevel level = player.m_284548_();
        long now = level.m_46467_();
        if (lower.equals("确认宣战") || lower.equals("confirm war")) {
            PendingDeclaration pending = PENDING.remove(player.m_20148_());
            if (pending == null || now > pending.expiresTick()) return;
            event.setCanceled(true);
            MultiMindWorldData state = MultiMindWorldData.get(level.m_7654_().m_129783_());
            boolean accepted = state.applyRelationEvent(new MindRelationEvent(MindRelationEvent.Type.BREAK_TRUCE,
                    pending.declaringMindId(), pending.targetMindId(), player.m_20148_(), now), MindConflictTuning.fromConfig());
            player.m_5661_(Component.m_237115_(accepted ? "spore_ai.war.declaration.sent"
                    : "spore_ai.war.declaration.refused"), true);
            return;
        }
        String name = lower.startsWith("宣战") ? text.substring(2).trim()
                : lower.startsWith("declare war") ? text.substring(11).trim() : null;
        if (name == null || name.isEmpty()) return;
        UUID own = MindIdentityManager.resolveActiveMind(player);
        UUID target = MindIdentityManager.findMindByQuery(level.m_7654_(), name);
        if (own == null || target == null || own.equals(target) || !HivemindAIController.hasProtectiveBond(player, own)
                || MindConflictManager.relationState(level, own, target) != MindRelationState.TRUCE) {
            return;
        }
        event.setCanceled(true);
        PENDING.put(player.m_20148_(), new PendingDeclaration(own, target, now + CONFIRM_WINDOW_TICKS));
        player.m_5661_(Component.m_237110_("spore_ai.war.declaration.confirm",
                MindIdentityManager.getDisplayName(level.m_7654_(), target)), true);
    }
}
