/*
 * Picks the loser and winner of a finished campaign from the decided outcome and both sides'
 * facts, then lists the loser's nodes that change hands. plan reads only OutcomeFacts and returns
 * an immutable Transaction stamped with the given tick.
 */
package com.sx.sporeaimod;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** Turns a decided outcome into the transaction MultiMindWorldData commits (or offers, for a surrender). */
public final class WarOutcomeService {
    private WarOutcomeService() {}

    public record OutcomeFacts(WarOutcomeRules.Outcome outcome, UUID firstMindId, UUID secondMindId,
                               boolean firstDead, boolean secondDead, double firstShare, double secondShare,
                               int firstExhaustion, int secondExhaustion, List<TerritoryNodeRecord> nodes) {
    }

    /**
     * winnerMindId and loserMindId are both null for truces and a mutual elimination. The loser's
     * active non-core nodes go to the winner.
     */
    public record Transaction(WarOutcomeRules.Outcome outcome, UUID firstMindId, UUID secondMindId,
                              UUID winnerMindId, UUID loserMindId, List<UUID> transferredNodeIds, long tick) {
        public Transaction {
            // Copies the list so the transaction cannot change after planning. A null list becomes
            // empty.
            transferredNodeIds = transferredNodeIds == null ? List.of() : List.copyOf(transferredNodeIds);
        }

        /** The reason recorded on the relation when the war ends. */
        public String relationReason() {
            // The enum constant's name, for example TERRITORIAL_SURRENDER.
            return outcome.name();
        }
    }

    public static Transaction plan(OutcomeFacts facts, long now) {
        UUID loser = switch (facts.outcome()) {
            // If both sides are dead or both alive there is no loser. Otherwise the dead side
            // loses.
            case ELIMINATION -> facts.firstDead() == facts.secondDead() ? null
                    : facts.firstDead() ? facts.firstMindId() : facts.secondMindId();
            // The more exhausted side loses, so 100 against 60 makes the first Mind the loser. On
            // a tie the lower supplied share loses, and equal shares leave no loser.
            case EXHAUSTION_SURRENDER -> facts.firstExhaustion() != facts.secondExhaustion()
                    ? (facts.firstExhaustion() > facts.secondExhaustion() ? facts.firstMindId() : facts.secondMindId())
                    : lowerShare(facts);
            case TERRITORIAL_SURRENDER -> lowerShare(facts);
            // Truces and CONTINUE never name a loser.
            default -> null;
        };
        UUID winner = loser == null ? null
                : loser.equals(facts.firstMindId()) ? facts.secondMindId() : facts.firstMindId();
        List<UUID> transferred = new ArrayList<>();
        if (loser != null && facts.nodes() != null) {
            for (TerritoryNodeRecord node : facts.nodes()) {
                // Cores stay with their owner, and inactive nodes are not transferred.
                if (node != null && node.active() && node.kind() != TerritoryNodeRecord.Kind.CORE
                        && loser.equals(node.ownerMindId())) {
                    transferred.add(node.nodeId());
                }
            }
        }
        return new Transaction(facts.outcome(), facts.firstMindId(), facts.secondMindId(), winner, loser,
                transferred, now);
    }

    private static UUID lowerShare(OutcomeFacts facts) {
        if (facts.firstShare() == facts.secondShare()) return null;
        return facts.firstShare() < facts.secondShare() ? facts.firstMindId() : facts.secondMindId();
    }
}
