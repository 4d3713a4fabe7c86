package com.sx.sporeaimod;

import java.util.List;
import java.util.UUID;

/**
 * Who hears about a relation stage change. A change caused by a one-sided feeling (jealousy over a
 * player, or an intrusion the intruder did not notice) is told only to the Mind who feels it;
 * other changes are told to both.
 */
public final class MindRelationDialogueDispatchRules {
    public enum Audience { NONE, BOTH, TARGET_ONLY }

    /** targetOnlyMindId is set only for TARGET_ONLY. */
    public record Decision(Audience audience, UUID targetOnlyMindId) {
        static final Decision NONE = new Decision(Audience.NONE, null);
        static final Decision BOTH = new Decision(Audience.BOTH, null);
    }

    private MindRelationDialogueDispatchRules() {
    }

    public static Decision decisionFor(MindRelationRecord relation, MindRelationState previous, MindRelationState current) {
        if (relation == null || current == null || previous == current) return Decision.NONE;
        List<MajorRelationEvent> events = relation.majorEvents();
        if (events.isEmpty()) return Decision.BOTH;
        MajorRelationEvent latest = events.get(events.size() - 1);
        // Only the event that made this change counts; changes from decay or timers go to both.
        if (latest.gameTime() < relation.lastStateChangeTick()) return Decision.BOTH;
        String reason = latest.reason();
        boolean oneSided = MindRelationEvent.Type.PLAYER_SIDED.name().equals(reason)
                || MindRelationEvent.Type.INTRUSION.name().equals(reason);
        UUID feeler = latest.targetMindId();
        if (oneSided && feeler != null
                && (feeler.equals(relation.firstMindId()) || feeler.equals(relation.secondMindId()))) {
            return new Decision(Audience.TARGET_ONLY, feeler);
        }
        return Decision.BOTH;
    }
}
