package com.sx.sporeaimod;

/** Prompt facts naming who takes part in a conversation and who did what. */
public final class MindDialogueIdentityFacts {
    private MindDialogueIdentityFacts() {
    }

    /** Starts with a line break, so it can be appended to any prompt section. */
    public static String participants(String mindName, String playerName) {
        return "\n========== 【对话参与者】 ==========\n"
                + "你是「" + clean(mindName, "心智") + "」；正在和你说话的玩家是「" + clean(playerName, "玩家") + "」。\n"
                + "最近对话中标为玩家的话出自该玩家，不是你说的；不要把玩家说成你自己，也不要替玩家说话。\n";
    }

    /** The event text for a player hitting this mind's body (the mind girl or the Proto). */
    public static String playerHit(String playerName, boolean mindGirlBody, boolean heavy) {
        String body = mindGirlBody ? "你的心智娘身体" : "你的 Proto 核心身体";
        return (heavy ? "【身体重创】" : "【身体受击】") + "玩家「" + clean(playerName, "玩家") + "」攻击了" + body
                + (heavy ? "，造成了重创。" : "，造成了伤害。");
    }

    private static String clean(String text, String fallback) {
        return text == null || text.isBlank() ? fallback : text.trim();
    }
}
