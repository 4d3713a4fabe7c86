package com.sx.sporeaimod.ai;

import java.util.Locale;

/**
 * Turns a route decision into the request plan: the JSON schema the model must answer with, whether
 * the unit catalogue is sent, and the request options. Dialogue requests get the short schema and
 * small limits, so ordinary chat spends few tokens.
 */
public final class TokenRoutingIntegrationRules {
    /** Options of one chat-completions request; route is the ledger bucket of its token usage. */
    public record RequestOptions(AIRequestRoute route, double temperature, int maxTokens, boolean jsonObject,
                                 int timeoutSeconds) {
        public static RequestOptions forRoute(AIRequestRoute route, int tokenCap) {
            AIRequestRoute r = route == null ? AIRequestRoute.DIALOGUE : route;
            int max = switch (r) {
                case DIALOGUE -> 400;
                case ACTION -> 700;
                case STRONG, WAR_STRATEGY -> 900;
            };
            double temperature = switch (r) {
                case DIALOGUE, STRONG -> 0.9;
                case ACTION -> 0.7;
                case WAR_STRATEGY -> 0.4;
            };
            return new RequestOptions(r, temperature, Math.max(1, Math.min(max, tokenCap)), true, 90);
        }
    }

    /** decision: the route as resolved for this request; schema: the output format text. */
    public record RequestPlan(PromptRouteDecision decision, String schema, boolean includeCatalog,
                              RequestOptions options) {
    }

    private static final String DIALOGUE_FIELDS = "\"respond\":true,\"response\":\"\",\"mood\":\"CALM\",\"memory\":\"\"";
    private static final String DIALOGUE_NOTES = "respond：是否开口（与上下文无关的事件可填 false）；response：要说的话；"
            + "mood：CALM、HAPPY、CURIOUS、ANGRY、SAD、JEALOUS 之一；memory：值得长期记住的一句事实，没有则留空。";
    static final String DIALOGUE_SCHEMA = "{" + DIALOGUE_FIELDS + "}\n" + DIALOGUE_NOTES;
    static final String STRONG_SCHEMA = "{" + DIALOGUE_FIELDS + ",\"action\":\"OBSERVE\",\"meta_decision\":\"NONE\"}\n"
            + DIALOGUE_NOTES + "meta_decision：按上文指令填写；action：保持 OBSERVE。";
    static final String ACTION_SCHEMA = "{" + DIALOGUE_FIELDS
            + ",\"action\":\"OBSERVE\",\"role\":\"scout\",\"unit\":\"\",\"count\":1,\"distance\":0,\"target_pos\":null,"
            + "\"wish_item\":\"\",\"wish_item_count\":1,\"wish_buff\":\"\",\"wish_buff_level\":0,"
            + "\"wish_summon_enchanter\":false,\"wish_summon_sacrificer\":false,"
            + "\"wish_enchant_id\":\"\",\"wish_enchant_level\":0,\"wish_calamity\":\"\",\"wish_assassinate\":\"\","
            + "\"wish_catch_animal\":\"\",\"recall_helpers\":false,\"meta_decision\":\"NONE\"}\n"
            + DIALOGUE_NOTES
            + "action：OBSERVE、SCOUT、STALK、REINFORCE、ASSAULT、RETREAT、INFECT、TAUNT、FORTIFY 之一；"
            + "unit / wish_calamity：图鉴中的精确实体ID；count：数量；target_pos：{\"x\":0,\"y\":0,\"z\":0}，仅侦察时填写；"
            + "wish_item：物品ID（如 minecraft:cooked_beef）；wish_buff：效果ID；wish_enchant_id：附魔ID（如 minecraft:sharpness）；"
            + "wish_assassinate：目标玩家名；wish_catch_animal：猎物实体ID；不需要的字段保持默认值。";

    private TokenRoutingIntegrationRules() {
    }

    /**
     * The catalogue is sent only to an ACTION route that can summon or call a calamity, for a
     * protection event, or when the player names an entity id.
     */
    public static boolean requiresCatalog(PromptRouteDecision decision, String playerText, boolean protectionEvent) {
        if (decision == null || decision.route() != AIRequestRoute.ACTION) return false;
        String text = playerText == null ? "" : playerText.toLowerCase(Locale.ROOT);
        return protectionEvent
                || decision.capabilities().contains(AIActionCapability.SUMMON)
                || decision.capabilities().contains(AIActionCapability.CALAMITY)
                || text.contains("spore:") || text.contains("图鉴");
    }

    /**
     * An ACTION decision without world-action rights falls back to DIALOGUE, so the prompt rules,
     * the schema and the ledger bucket agree. The memory counts do not change the plan; tokenCap
     * caps max_tokens (Integer.MAX_VALUE for none).
     */
    public static RequestPlan composeResolved(PromptRouter.RouteInput input, PromptRouteDecision decision,
                                              int catalogCount, int availableMemoryCount,
                                              int selectedMemoryCount, int tokenCap) {
        PromptRouteDecision resolved = decision == null ? PromptRouteDecision.dialogue() : decision;
        if (resolved.route() == AIRequestRoute.ACTION && (input == null || !input.worldActionsAllowed())) {
            resolved = PromptRouteDecision.dialogue();
        }
        String schema = switch (resolved.route()) {
            case ACTION -> ACTION_SCHEMA;
            case STRONG -> STRONG_SCHEMA;
            case DIALOGUE, WAR_STRATEGY -> DIALOGUE_SCHEMA;
        };
        boolean includeCatalog = resolved.route() == AIRequestRoute.ACTION && catalogCount > 0;
        return new RequestPlan(resolved, schema, includeCatalog,
                RequestOptions.forRoute(resolved.route(), tokenCap));
    }
}
