package com.sx.sporeaimod.ai;

import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Routes one request by the player's latest text: plain talk gets the cheap DIALOGUE route, a
 * request for a world action gets ACTION with the capabilities it names.
 */
public final class PromptRouter {
    /**
     * requireStrongRoute: metamorphosis states 1 to 3. worldActionsAllowed: the mind may act for
     * this player. protectionEvent: an auto-protect summon event is in the batch.
     */
    public record RouteInput(boolean requireStrongRoute, boolean worldActionsAllowed, boolean protectionEvent,
                             String playerText, List<String> eventDescriptions) {
        public RouteInput {
            playerText = playerText == null ? "" : playerText;
            eventDescriptions = eventDescriptions == null ? List.of() : List.copyOf(eventDescriptions);
        }
    }

    private static final String[] SUMMON = {"召唤", "派遣", "派些", "派几", "派点", "派一", "派个", "出兵", "援军",
            "支援", "保镖", "护卫", "帮我打", "帮我杀", "来几只", "再来", "多来", "爆兵", "火力", "洗地",
            "summon", "spawn", "backup", "reinforcement", "bodyguard"};
    private static final String[] CALAMITY = {"灾厄", "灾难级", "天灾", "boss", "calamity"};
    private static final String[] RECALL = {"撤退", "让它们走", "收回", "遣散", "召回", "撤走", "撤回", "退下",
            "解散", "recall", "dismiss"};
    private static final String[] CEASEFIRE = {"停战", "休战", "停火", "和解", "讲和", "议和", "罢战", "别打了",
            "不要打了", "ceasefire", "cease fire", "truce", "stand down", "make peace"};
    // Wishes without a capability of their own (items, buffs, food, helpers, scouting, hunting,
    // assassination, the CIALLO greeting) still need the action schema.
    private static final String[] WISH = {"给我", "送我", "我要", "想要", "赐予", "饿", "吃的", "食物", "药水",
            "buff", "效果", "祭祀", "献祭", "附魔师", "侦察", "侦查", "探查", "刺杀", "暗杀", "抓", "捕", "打猎",
            "狩猎", "ciallo", "give me", "i want", "i need", "scout", "hunt", "assassinate", "potion", "food"};
    private static final String[] INSULT = {"滚", "去死", "死吧", "杀了你", "弄死你", "打死你", "砍死你", "废物",
            "垃圾", "蠢", "傻", "白痴", "笨蛋", "恶心", "闭嘴", "讨厌你", "恨你", "烧了你", "消灭你", "铲除你",
            "毁了你", "丑八怪", "贱"};
    private static final Pattern ENGLISH_INSULT = Pattern.compile(
            "\\b(stupid|idiot|shut up|die|kill you|hate you|trash|ugly|worthless|useless|loser|moron)\\b");
    private static final String[] NEGATIONS = {"不", "别", "没", "勿", "don't ", "dont ", "not ", "no "};

    private PromptRouter() {
    }

    public static PromptRouteDecision route(RouteInput input) {
        if (input.requireStrongRoute()) {
            return new PromptRouteDecision(AIRequestRoute.STRONG, Set.of());
        }
        if (!input.worldActionsAllowed()) {
            return PromptRouteDecision.dialogue();
        }
        String text = input.playerText().toLowerCase(Locale.ROOT);
        Set<AIActionCapability> capabilities = EnumSet.noneOf(AIActionCapability.class);
        // A protection event asks for guards even without player text.
        if (input.protectionEvent() || mentions(text, SUMMON)) capabilities.add(AIActionCapability.SUMMON);
        if (mentions(text, CALAMITY)) capabilities.add(AIActionCapability.CALAMITY);
        // "附魔师" (the enchanter helper) is a wish, not an enchantment request.
        if (mentions(text.replace("附魔师", "").replace("enchanter", ""), new String[]{"附魔", "enchant"})) {
            capabilities.add(AIActionCapability.ENCHANT);
        }
        if (mentions(text, RECALL)) capabilities.add(AIActionCapability.RECALL);
        if (mentions(text, CEASEFIRE)) capabilities.add(AIActionCapability.CEASEFIRE);
        if (capabilities.isEmpty() && !mentions(text, WISH)) {
            return PromptRouteDecision.dialogue();
        }
        return new PromptRouteDecision(AIRequestRoute.ACTION, capabilities);
    }

    /** Keyword test for verbal provocation, used when no model judgement is available. */
    public static boolean isProvocation(String text) {
        if (text == null || text.isBlank()) return false;
        String lower = text.toLowerCase(Locale.ROOT);
        return mentions(lower, INSULT) || ENGLISH_INSULT.matcher(lower).find();
    }

    /** True when a keyword occurs and that occurrence is not directly negated ("不要召唤"). */
    static boolean mentions(String lower, String[] keywords) {
        for (String keyword : keywords) {
            for (int at = lower.indexOf(keyword); at >= 0; at = lower.indexOf(keyword, at + 1)) {
                if (!negated(lower, at)) return true;
            }
        }
        return false;
    }

    private static boolean negated(String lower, int at) {
        String before = lower.substring(Math.max(0, at - 6), at).replace("要", "").replace("用", "");
        for (String negation : NEGATIONS) {
            if (before.endsWith(negation)) return true;
        }
        return false;
    }
}
