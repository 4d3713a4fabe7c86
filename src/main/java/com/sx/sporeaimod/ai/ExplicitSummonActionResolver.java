package com.sx.sporeaimod.ai;

/**
 * Settles the unit and calamity of a reply. What the model wrote wins; when it wrote neither and the
 * player explicitly asked for a summon or a calamity, the unit the catalogue matched in the
 * player's text is used, or else the allowed unit the reply itself names.
 */
public final class ExplicitSummonActionResolver {
    public record Result(String unit, String calamity) {
    }

    private ExplicitSummonActionResolver() {
    }

    public static Result resolve(PromptRouteDecision decision, String explicitCatalogUnitId,
                                 String responseUnitId, String unit, String calamity) {
        String modelUnit = unit == null ? "" : unit;
        String modelCalamity = calamity == null ? "" : calamity;
        if (!modelUnit.isBlank() || !modelCalamity.isBlank() || decision == null
                || decision.route() != AIRequestRoute.ACTION) {
            return new Result(modelUnit, modelCalamity);
        }
        boolean summon = decision.capabilities().contains(AIActionCapability.SUMMON);
        boolean calamityAsked = decision.capabilities().contains(AIActionCapability.CALAMITY);
        if (!summon && !calamityAsked) return new Result("", "");
        String fallback = explicitCatalogUnitId != null && !explicitCatalogUnitId.isBlank()
                ? explicitCatalogUnitId
                : responseUnitId == null ? "" : responseUnitId;
        // "召唤灾厄" names a calamity: the id goes into the calamity slot.
        return calamityAsked ? new Result("", fallback) : new Result(fallback, "");
    }
}
