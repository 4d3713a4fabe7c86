package com.sx.sporeaimod;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

/**
 * Abstract combat for fronts nobody is looking at: fronts whose chunks are unloaded and that
 * no loaded detachment fights on. Each side's strength is the sum of its eligible detachments.
 */
public final class WarBackgroundSimulator {
    /** Share of the enemy's strength that becomes own losses in one step, before the random roll. */
    private static final double LOSS_RATE = 0.15D;
    /** Control moved in one step when one side has all the strength. */
    private static final double MAX_CONTROL_SHIFT = 0.2D;

    private WarBackgroundSimulator() {}

    /** Loaded fronts, plus every front a loaded detachment belongs to. */
    public static Set<UUID> excludedFrontIds(List<WarDetachmentRecord> detachments, Set<UUID> loadedFrontIds,
                                             Set<UUID> loadedDetachmentIds) {
        Set<UUID> excluded = new HashSet<>(loadedFrontIds == null ? Set.of() : loadedFrontIds);
        if (detachments != null && loadedDetachmentIds != null) {
            for (WarDetachmentRecord detachment : detachments) {
                if (detachment != null && detachment.frontId() != null
                        && loadedDetachmentIds.contains(detachment.detachmentId())) {
                    excluded.add(detachment.frontId());
                }
            }
        }
        return excluded;
    }

    public static boolean isDue(long lastResolutionTick, long now, WarTheaterConfig.Tuning theater) {
        return theater != null && now - lastResolutionTick >= theater.backgroundIntervalSeconds() * 20L;
    }

    public static List<WarFrontRecord> unloadedFronts(List<WarFrontRecord> fronts, String pairKey,
                                                      Set<UUID> excludedFrontIds) {
        List<WarFrontRecord> result = new ArrayList<>();
        if (fronts == null || pairKey == null) return result;
        for (WarFrontRecord front : fronts) {
            if (front != null && front.active() && pairKey.equals(front.campaignPairKey())
                    && !excludedFrontIds.contains(front.frontId())) {
                result.add(front);
            }
        }
        return result;
    }

    /** Live detachments of the campaign that are not loaded and do not stand on an excluded front. */
    public static List<WarDetachmentRecord> unloadedDetachments(List<WarDetachmentRecord> detachments, UUID campaignId,
            Set<UUID> excludedFrontIds, Set<UUID> loadedDetachmentIds) {
        List<WarDetachmentRecord> result = new ArrayList<>();
        if (detachments == null || campaignId == null) return result;
        for (WarDetachmentRecord detachment : detachments) {
            if (detachment != null && campaignId.equals(detachment.campaignId())
                    && detachment.status() != WarDetachmentRecord.Status.DESTROYED && detachment.strength() > 0
                    && !loadedDetachmentIds.contains(detachment.detachmentId())
                    && (detachment.frontId() == null || !excludedFrontIds.contains(detachment.frontId()))) {
                result.add(detachment);
            }
        }
        return result;
    }

    /**
     * Losses are proportional to the enemy's strength with a ±50 % roll; control moves toward the
     * stronger side; each lost unit costs its side one exhaustion. The roll is seeded from the
     * seed and the tick, so a pass can be replayed.
     */
    public static WarBackgroundResult simulate(WarCampaignRecord campaign, List<WarFrontRecord> fronts,
            List<WarDetachmentRecord> detachments, Set<UUID> excludedFrontIds, Set<UUID> loadedDetachmentIds,
            long seed, long now, WarTheaterConfig.Tuning theater) {
        if (campaign == null) return WarBackgroundResult.none();
        if (unloadedFronts(fronts, campaign.pairKey(), excludedFrontIds).isEmpty()) return WarBackgroundResult.none();
        int first = 0;
        int second = 0;
        for (WarDetachmentRecord detachment : unloadedDetachments(detachments, campaign.campaignId(),
                excludedFrontIds, loadedDetachmentIds)) {
            if (campaign.firstMindId().equals(detachment.mindId())) first += detachment.strength();
            else if (campaign.secondMindId().equals(detachment.mindId())) second += detachment.strength();
        }
        if (first == 0 && second == 0) return WarBackgroundResult.none();
        Random random = new Random(seed ^ now);
        int firstLoss = Math.min(first, (int) Math.round(second * LOSS_RATE * (0.5D + random.nextDouble())));
        int secondLoss = Math.min(second, (int) Math.round(first * LOSS_RATE * (0.5D + random.nextDouble())));
        double control = MAX_CONTROL_SHIFT * (first - second) / (double) (first + second);
        return new WarBackgroundResult(-firstLoss, -secondLoss, control, firstLoss, secondLoss);
    }
}
