package com.sx.sporeaimod;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;

/**
 * Verbal provocation of a pre-eclosion mind (a Proto, meta state below 4): an insulting chat line to
 * the player's active mind starts one hostile pursuit, like a physical attack does. The model's
 * reply carries no provocation verdict, so the router's keyword judgement decides.
 */
public final class ProtoProvocationSemanticBridge {
    private static final long COOLDOWN_TICKS = 200L;
    private record Key(UUID mindId, UUID playerId) {
    }
    private static final Map<Key, Long> LAST_PROVOCATION = new ConcurrentHashMap<>();

    private ProtoProvocationSemanticBridge() {
    }

    public static void beginChat(ServerPlayer player, UUID mindId, String raw, boolean fallbackProvocation) {
        if (player == null || mindId == null || raw == null || raw.isBlank() || !fallbackProvocation) return;
        if (!HiveConfig.PROTO_PROVOCATION_PURSUIT_ENABLED.get()) return;
        HiveWorldData data = HiveWorldData.get(player.m_284548_().m_7654_().m_129783_());
        if (data.getMetaState(mindId) >= MetamorphosisManager.STATE_HUMAN) return;
        long now = player.m_284548_().m_46467_();
        Key key = new Key(mindId, player.m_20148_());
        Long last = LAST_PROVOCATION.get(key);
        if (last != null && now - last >= 0 && now - last < COOLDOWN_TICKS) return;
        LAST_PROVOCATION.put(key, now);
        ProtoHostilePursuitService.requestProvocation(player, mindId);
    }

    public static void clearMind(UUID mindId) {
        LAST_PROVOCATION.keySet().removeIf(key -> key.mindId().equals(mindId));
    }

    public static void clearPlayer(UUID playerId) {
        LAST_PROVOCATION.keySet().removeIf(key -> key.playerId().equals(playerId));
    }

    public static void clearAll() {
        LAST_PROVOCATION.clear();
    }
}
