package com.sx.sporeaimod;

import java.util.EnumMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * Tells a Mind's AI how its calamity cultivation goes (started, starving, hatched, withered),
 * through its favored player's dialogue, each stage at most once a minute per Mind. The
 * per-Mind state is dropped when the Mind is reset.
 */
public final class CalamityCultivationAiRuntime {
    private static final long REPORT_COOLDOWN_TICKS = 20L * 60L;

    public enum Stage {
        STARTED("你开始在灾厄重构体中培养一只灾厄，它会持续消耗你的养分。"),
        STARVING("你的养分不够了，灾厄重构体停止了生长，正在挨饿。"),
        HATCHED("你培养的灾厄已经孵化，正听从你的调遣。"),
        WITHERED("灾厄重构体因为长期得不到养分而枯萎了，这次培养失败了。");

        private final String fact;

        Stage(String fact) {
            this.fact = fact;
        }
    }

    private static final Map<UUID, Map<Stage, Long>> LAST_REPORT = new ConcurrentHashMap<>();

    private CalamityCultivationAiRuntime() {}

    public static void invalidate(UUID mindId) {
        if (mindId != null) LAST_REPORT.remove(mindId);
    }

    static void report(ServerLevel level, UUID mindId, Stage stage) {
        if (level == null || mindId == null || stage == null) return;
        long now = level.m_46467_();
        Map<Stage, Long> reports = LAST_REPORT.computeIfAbsent(mindId, id -> new EnumMap<>(Stage.class));
        Long last = reports.get(stage);
        if (last != null && now - last >= 0 && now - last < REPORT_COOLDOWN_TICKS) return;
        ServerPlayer favored = HivemindAIController.getFavoredPlayer(level, mindId);
        if (favored == null) return;
        reports.put(stage, now);
        HivemindAIController.enqueueMindRelationEvent(favored, mindId, stage.fact);
    }
}
