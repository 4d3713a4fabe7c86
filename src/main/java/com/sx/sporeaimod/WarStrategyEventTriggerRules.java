package com.sx.sporeaimod;

import java.util.List;
import java.util.UUID;

/** Which strategy triggers a relation event or an exhaustion change raises. */
public final class WarStrategyEventTriggerRules {
    private WarStrategyEventTriggerRules() {}

    public record EventTrigger(UUID mindId, WarStrategyTrigger trigger) {}

    public record CampaignEventTrigger(UUID campaignId, UUID mindId, WarStrategyTrigger trigger) {}

    /** Nothing for an event the campaign did not accept. */
    public static List<EventTrigger> forRelationEvent(MindRelationEvent.Type type, UUID attackerMindId,
                                                      UUID targetMindId, boolean accepted) {
        if (!accepted || type == null || attackerMindId == null || targetMindId == null) return List.of();
        return switch (type) {
            case UNIT_KILL -> List.of(new EventTrigger(targetMindId, WarStrategyTrigger.UNITS_LOST));
            case CORE_DESTROYED -> List.of(new EventTrigger(targetMindId, WarStrategyTrigger.CORE_DESTROYED),
                    new EventTrigger(attackerMindId, WarStrategyTrigger.ENEMY_CORE_DESTROYED));
            default -> List.of();
        };
    }

    /**
     * One MAJOR_CASUALTIES trigger for the side whose exhaustion crossed a quarter of the
     * threshold (25, 50, 75, 100 for a threshold of 100) during the pass; nothing otherwise.
     */
    public static List<CampaignEventTrigger> forExhaustionChange(WarCampaignRecord campaign, UUID mindId,
                                                                 int before, int after, int threshold) {
        if (campaign == null || mindId == null || threshold <= 0 || after <= before) return List.of();
        int step = Math.max(1, threshold / 4);
        if (Math.min(after, threshold) / step <= Math.min(before, threshold) / step) return List.of();
        return List.of(new CampaignEventTrigger(campaign.campaignId(), mindId, WarStrategyTrigger.MAJOR_CASUALTIES));
    }
}
