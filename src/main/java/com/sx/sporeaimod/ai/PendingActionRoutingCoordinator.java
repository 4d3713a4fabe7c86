package com.sx.sporeaimod.ai;

import java.util.EnumSet;
import java.util.Locale;
import java.util.Set;

/**
 * Joins the router's decision with an open pending action: the player's answer to the model's
 * question ("锋利五级") is routed as the action it answers, even though it names no action itself.
 */
public final class PendingActionRoutingCoordinator {
    /** decision: the route to use now; nextTransaction: what stays pending (null for nothing). */
    public record Result(PromptRouteDecision decision, PendingActionTransaction nextTransaction) {
    }

    private static final String[] CANCEL = {"算了", "不用了", "不要了", "取消", "没事了", "never mind", "nevermind", "cancel"};

    private PendingActionRoutingCoordinator() {
    }

    public static Result resolve(PromptRouteDecision raw, PendingActionTransaction pending,
                                 boolean worldActionsAllowed, boolean hasCurrentPlayerChat, long now,
                                 String playerText, String promptConversation) {
        PromptRouteDecision decision = raw == null ? PromptRouteDecision.dialogue() : raw;
        if (pending == null || !worldActionsAllowed || pending.expired(now)) {
            return new Result(decision, null);
        }
        // Events without player speech leave the question open.
        if (!hasCurrentPlayerChat) {
            return new Result(decision, pending);
        }
        if (decision.route() == AIRequestRoute.STRONG) {
            return new Result(decision, null);
        }
        String lower = playerText == null ? "" : playerText.toLowerCase(Locale.ROOT);
        if (PromptRouter.mentions(lower, CANCEL) || !stillAsked(pending, promptConversation)) {
            return new Result(decision, null);
        }
        // The answer consumes the transaction; a new question in the reply opens a new one.
        Set<AIActionCapability> capabilities = EnumSet.noneOf(AIActionCapability.class);
        capabilities.addAll(pending.decision().capabilities());
        capabilities.addAll(decision.capabilities());
        return new Result(new PromptRouteDecision(AIRequestRoute.ACTION, capabilities), null);
    }

    /**
     * The question must still be in the recent conversation: a reply that was never shown (sanitised
     * away) or a conversation that was cleared leaves nothing to answer.
     */
    private static boolean stillAsked(PendingActionTransaction pending, String conversation) {
        if (conversation == null || pending.question() == null) return false;
        String question = pending.question();
        String tail = question.length() > 16 ? question.substring(question.length() - 16) : question;
        return conversation.contains(tail);
    }
}
