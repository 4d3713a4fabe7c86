package com.sx.sporeaimod.ai;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

/** A route and the capabilities it carries. The set is an unmodifiable copy. */
public record PromptRouteDecision(AIRequestRoute route, Set<AIActionCapability> capabilities) {
    public PromptRouteDecision {
        capabilities = capabilities == null || capabilities.isEmpty()
                ? Set.of() : Collections.unmodifiableSet(EnumSet.copyOf(capabilities));
    }

    public static PromptRouteDecision dialogue() {
        return new PromptRouteDecision(AIRequestRoute.DIALOGUE, Set.of());
    }
}
