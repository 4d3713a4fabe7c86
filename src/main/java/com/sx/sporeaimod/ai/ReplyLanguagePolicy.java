package com.sx.sporeaimod.ai;

import java.util.Locale;
import java.util.regex.Pattern;

/**
 * The reply-language setting: "auto" or a language tag (en, ru, ja, zh-CN ...), and the prompt line
 * that asks for it. Only the spoken text changes language; JSON keys, enum values and ids do not.
 */
public final class ReplyLanguagePolicy {
    public static final String AUTO = "auto";
    private static final Pattern TAG = Pattern.compile("[a-z]{2,3}(-[a-z0-9]{2,8})*");

    private ReplyLanguagePolicy() {
    }

    /**
     * A well-formed tag in canonical form ("en_us" and "EN-us" give "en-US", "zh-hans" gives
     * "zh-Hans"); blank, "auto" or anything else gives "auto".
     */
    public static String normalize(String value) {
        if (value == null) return AUTO;
        String text = value.trim().replace('_', '-').toLowerCase(Locale.ROOT);
        if (text.isEmpty() || text.equals(AUTO) || text.length() > 24 || !TAG.matcher(text).matches()) return AUTO;
        String[] parts = text.split("-");
        StringBuilder out = new StringBuilder(parts[0]);
        for (int i = 1; i < parts.length; i++) {
            String part = parts[i];
            if (part.length() == 2 && Character.isLetter(part.charAt(0))) part = part.toUpperCase(Locale.ROOT);
            else if (part.length() == 4) part = Character.toUpperCase(part.charAt(0)) + part.substring(1);
            out.append('-').append(part);
        }
        return out.toString();
    }

    /**
     * configured: the replyLanguage setting; playerLanguage: the client's game language (e.g.
     * "zh_cn"), used by auto when the player has not written anything to follow.
     */
    public static String directive(String configured, String playerLanguage) {
        String fixed = normalize(configured);
        if (!fixed.equals(AUTO)) {
            return "【回复语言】response 字段必须使用 " + describe(fixed) + " 书写。JSON 字段名、枚举值（mood、action、"
                    + "meta_decision 等）和实体/物品 ID 保持原样，不要翻译。";
        }
        String game = normalize(playerLanguage);
        String fallback = game.equals(AUTO) ? "简体中文 (zh-CN)" : describe(game);
        return "【回复语言】response 使用玩家最近说话所用的语言；玩家没有说话或语言不明时使用其游戏语言 " + fallback
                + "。JSON 字段名、枚举值（mood、action、meta_decision 等）和实体/物品 ID 保持原样，不要翻译。";
    }

    private static String describe(String tag) {
        String name = Locale.forLanguageTag(tag).getDisplayName(Locale.ENGLISH);
        return name.isBlank() || name.equalsIgnoreCase(tag) ? tag : name + " (" + tag + ")";
    }
}
