package com.sx.sporeaimod;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/** Writes a background result into the campaign and into the fronts and detachments it touched. */
public final class WarBackgroundSettlement {
    private WarBackgroundSettlement() {}

    public record SideSettlement(List<WarFrontRecord> fronts, List<WarDetachmentRecord> detachments) {}

    /** Stamps the resolution tick; a result with any change also counts as meaningful combat. */
    public static void apply(WarCampaignRecord campaign, WarBackgroundResult result, long now) {
        if (campaign == null) return;
        campaign.setLastBackgroundResolutionTick(now);
        if (result == null || !result.anyChange()) return;
        campaign.addExhaustion(campaign.firstMindId(), result.firstExhaustionDelta());
        campaign.addExhaustion(campaign.secondMindId(), result.secondExhaustionDelta());
        campaign.markMeaningfulCombat(now);
    }

    /**
     * Takes the casualties from this Mind's eligible detachments, largest first, as they stand in
     * the given list (which may already carry the other side's losses). A detachment left with no
     * strength becomes DESTROYED. Fronts pass through unchanged.
     */
    public static SideSettlement settleEligibleCasualties(WarCampaignRecord campaign, UUID mindId,
            List<WarFrontRecord> fronts, List<WarDetachmentRecord> detachments, List<WarFrontRecord> eligibleFronts,
            List<WarDetachmentRecord> eligibleDetachments, int casualties) {
        List<WarDetachmentRecord> updated = new ArrayList<>(detachments == null ? List.of() : detachments);
        if (campaign == null || mindId == null || casualties <= 0 || eligibleDetachments == null) {
            return new SideSettlement(fronts, updated);
        }
        Set<UUID> eligible = new HashSet<>();
        for (WarDetachmentRecord detachment : eligibleDetachments) {
            if (mindId.equals(detachment.mindId())) eligible.add(detachment.detachmentId());
        }
        int remaining = casualties;
        while (remaining > 0) {
            int largest = -1;
            for (int i = 0; i < updated.size(); i++) {
                WarDetachmentRecord candidate = updated.get(i);
                if (candidate != null && eligible.contains(candidate.detachmentId()) && candidate.strength() > 0
                        && (largest < 0 || candidate.strength() > updated.get(largest).strength())) {
                    largest = i;
                }
            }
            if (largest < 0) break;
            WarDetachmentRecord target = updated.get(largest);
            int taken = Math.min(remaining, target.strength());
            updated.set(largest, target.withStrength(target.strength() - taken, campaign.lastBackgroundResolutionTick()));
            remaining -= taken;
        }
        return new SideSettlement(fronts, updated);
    }

    /** Moves the control of the eligible fronts by delta (clamped to -1..1); other fronts pass through. */
    public static List<WarFrontRecord> shiftEligibleControl(List<WarFrontRecord> fronts, Set<UUID> eligibleFrontIds,
                                                            double delta, long now) {
        List<WarFrontRecord> result = new ArrayList<>();
        if (fronts == null) return result;
        for (WarFrontRecord front : fronts) {
            if (front != null && eligibleFrontIds.contains(front.frontId()) && delta != 0.0D) {
                result.add(front.withControl(front.control() + delta, now));
            } else {
                result.add(front);
            }
        }
        return result;
    }
}
