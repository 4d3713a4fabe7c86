package com.sx.sporeaimod;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The player-facing text of the HUD (key U), the navigation banner and the monitor's position and
 * countdown lines, in the player's language. Each line has a translation key; while the language
 * has none, the built-in Chinese text is used. Raw texts come from MindUiRules and the server.
 */
public final class MindHudText {
    /** The client's translation lookup; returns the key itself when it has no translation. */
    @FunctionalInterface
    public interface Localizer {
        String localize(String key, Object... args);
    }

    /** Fixed texts the server sends in place of a position or a name. */
    private static final Map<String, String> SERVER_TEXT_KEYS = Map.of(
            "未找到 (可能已化为图腾)", "spore_ai.hud.position.totem",
            "未找到 (可能已战死或休眠)", "spore_ai.hud.position.fallen",
            "未找到（可能处于残块、肿瘤或未加载区块）", "spore_ai.hud.position.unloaded",
            "未连接", "spore_ai.hud.position.disconnected",
            "无可用心智", "spore_ai.hud.name.none",
            "心智", "spore_ai.hud.name.mind",
            "心智娘", "spore_ai.hud.name.mind_girl");

    private MindHudText() {
    }

    public static List<String> lines(boolean humanForm, double affection, int yandereThreshold,
                                     boolean detailedIdentity, String mindName, String mindId, int mindCount,
                                     int playerPoints, int hivePoints, String targetPos, Localizer localizer) {
        List<String> lines = new ArrayList<>();
        lines.add(humanForm
                ? text(localizer, "spore_ai.hud.title.mind_girl", "§d[心智娘链接]")
                : text(localizer, "spore_ai.hud.title.mind", "§5[蜂巢心智链接]"));
        String name = serverText(mindName, localizer);
        if (detailedIdentity && mindId != null && !mindId.isBlank()) name = name + " #" + mindId;
        lines.add(text(localizer, "spore_ai.hud.name", "心智：%s", name));
        lines.add(text(localizer, "spore_ai.hud.affection", "好感度：%s", String.format(Locale.ROOT, "%.1f", affection)));
        if (affection >= yandereThreshold) {
            lines.add(text(localizer, "spore_ai.hud.protective_bond", "§c守护羁绊已觉醒"));
        }
        lines.add(text(localizer, "spore_ai.hud.hive_points", "心智营养：%s", hivePoints));
        lines.add(text(localizer, "spore_ai.hud.player_points", "个人积分：%s", playerPoints));
        lines.add(text(localizer, "spore_ai.hud.mind_count", "世界心智数：%s", mindCount));
        lines.add(text(localizer, "spore_ai.hud.position", "位置：%s", position(targetPos, localizer)));
        return lines;
    }

    /** Known server fallback texts are translated; coordinates pass through. */
    public static String position(String raw, Localizer localizer) {
        return serverText(raw, localizer);
    }

    /** Turns MindUiRules.navigationText's raw text into the banner line; empty stays empty. */
    public static String navigation(String raw, Localizer localizer) {
        if (raw == null || raw.isEmpty()) return "";
        String[] f = raw.split("\\|", -1);
        switch (f[0]) {
            case "NAV_UNKNOWN":
                return text(localizer, "spore_ai.hud.navigation.unknown", "导航：目标位置未知");
            case "NAV_DIMENSION":
                if (f.length < 6) break;
                return text(localizer, "spore_ai.hud.navigation.other_dimension." + kindKey(f[1]),
                        "LIVE_ENTITY".equals(f[1]) ? "导航：目标在 %s（%s, %s, %s）" : "导航：最后位置在 %s（%s, %s, %s）",
                        f[2], f[3], f[4], f[5]);
            case "NAV":
                if (f.length < 7) break;
                return text(localizer, "spore_ai.hud.navigation." + kindKey(f[1]),
                        "LIVE_ENTITY".equals(f[1]) ? "%s 目标（%s, %s, %s）距离 %s 格" : "%s 最后位置（%s, %s, %s）距离 %s 格",
                        f[6], f[2], f[3], f[4], f[5]);
            default:
                break;
        }
        return raw;
    }

    /** Turns MindUiRules.countdownText's raw text into a line; unknown kinds pass through. */
    public static String countdown(String raw, Localizer localizer) {
        if (raw == null || raw.isEmpty()) return "";
        String[] f = raw.split("\\|", -1);
        String time = f.length > 1 ? f[1] : "";
        return switch (f[0]) {
            case "TUMOR_UNKNOWN" -> text(localizer, "spore_ai.hud.countdown.tumor_unknown", "蜂巢肿瘤正在生长（剩余时间未知）");
            case "TUMOR_GROWTH" -> text(localizer, "spore_ai.hud.countdown.tumor_growth", "蜂巢肿瘤长成还需：%s", time);
            case "CORE_RESPAWN" -> text(localizer, "spore_ai.hud.countdown.core_respawn", "核心重生倒计时：%s", time);
            case "WORLD_REBIRTH" -> text(localizer, "spore_ai.hud.countdown.world_rebirth", "世界孕育新心智倒计时：%s", time);
            default -> raw;
        };
    }

    private static String kindKey(String kind) {
        return "LIVE_ENTITY".equals(kind) ? "live" : "last_known";
    }

    private static String serverText(String raw, Localizer localizer) {
        if (raw == null) return "";
        String key = SERVER_TEXT_KEYS.get(raw);
        return key == null ? raw : text(localizer, key, raw);
    }

    /** The translation, or the Chinese fallback formatted with the same arguments. */
    private static String text(Localizer localizer, String key, String fallback, Object... args) {
        String value = localizer == null ? key : localizer.localize(key, args);
        if (value != null && !value.equals(key)) return value;
        return args.length == 0 ? fallback : String.format(fallback, args);
    }
}
