package com.sx.sporeaimod.ai;

/**
 * An action request the model answered with a question ("什么附魔、几级？"). The player's next line
 * is routed as the answer to it until expiresTick.
 */
public record PendingActionTransaction(PromptRouteDecision decision, String question, long openedTick,
                                       long expiresTick) {
    public boolean expired(long now) {
        return now > expiresTick || now < openedTick;
    }
}
