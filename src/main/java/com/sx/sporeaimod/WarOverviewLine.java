/*
 * Builds the rows of a war overview as translation keys plus arguments and resolves no text
 * itself. build reads one campaign from the viewer's side and emits, in order: relation, phase,
 * exhaustion, territory, one row per open front, detachment totals, recent outcomes, any pending
 * surrender offer, and the commands row. In the exhaustion, territory and detachment rows the
 * viewer's figures come first, and front control is flipped to the viewer's side.
 */
package com.sx.sporeaimod;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.function.Function;

import net.minecraft.core.BlockPos;

/**
 * One line of the war overview: a translation key and its arguments, each either raw text or a
 * translation key of its own. The commands line takes its arguments as a list of labels.
 */
public record WarOverviewLine(String key, List<Arg> args) {
    /**
     * Every key made by of, and the nested relation, phase and command keys, starts with this.
     */
    private static final String PREFIX = "spore_ai.war_overview.";
    /** Outcomes older than this (10 minutes) are no longer shown. */
    private static final long OUTCOME_VISIBLE_TICKS = 20L * 60L * 10L;

    /**
     * One form is used at a time: a translatable key with empty raw text, or raw text with a null
     * key.
     */
    public record Arg(String translatableKey, String raw) {
        public static Arg raw(Object value) {
            // String.valueOf turns null into the text "null" and numbers into their decimal form.
            return new Arg(null, String.valueOf(value));
        }

        public static Arg translatable(String key) {
            return new Arg(key, "");
        }
    }

    public WarOverviewLine {
        // Args are copied so a line cannot change once built. A null list becomes empty.
        args = args == null ? List.of() : List.copyOf(args);
    }

    public static WarOverviewLine of(String suffix, Arg... args) {
        // List.of rejects null elements, so every Arg passed here must be non-null.
        return new WarOverviewLine(PREFIX + suffix, List.of(args));
    }

    /** The lines a Mind's player sees for one campaign, from that Mind's side. */
    public static List<WarOverviewLine> build(WarCampaignRecord campaign, UUID viewerMindId, MindRelationState relation,
            Function<UUID, String> mindNames, List<WarFrontRecord> fronts, List<TerritoryNodeRecord> nodes,
            List<WarDetachmentRecord> detachments, List<WarOverviewOutcome> outcomes, WarSurrenderOffer offer,
            int supplyLinkDistance, long now) {
        List<WarOverviewLine> lines = new ArrayList<>();
        // With no opponent for the viewer, no lines are produced at all.
        UUID enemy = campaign == null ? null : campaign.opponentOf(viewerMindId);
        if (enemy == null) return lines;
        // A missing relation reads as neutral. Otherwise the enum name is lowercased, giving keys
        // such as relation.neutral.
        String state = relation == null ? "neutral" : relation.name().toLowerCase(Locale.ROOT);
        lines.add(of("relation", Arg.raw(mindNames.apply(enemy)), Arg.translatable(PREFIX + "relation." + state)));
        lines.add(of("phase", Arg.translatable(PREFIX + "phase." + campaign.phase().name().toLowerCase(Locale.ROOT)),
                Arg.raw(Math.round(campaign.pressure()))));
        lines.add(of("exhaustion", Arg.raw(campaign.exhaustion(viewerMindId)), Arg.raw(campaign.exhaustion(enemy))));
        // For each side: nodes WarSupplyGraph counts as supplied within the link distance, then
        // all active nodes it owns.
        lines.add(of("territory",
                Arg.raw(WarSupplyGraph.suppliedNodeIds(nodes, viewerMindId, supplyLinkDistance).size()),
                Arg.raw(activeNodes(nodes, viewerMindId)),
                Arg.raw(WarSupplyGraph.suppliedNodeIds(nodes, enemy, supplyLinkDistance).size()),
                Arg.raw(activeNodes(nodes, enemy))));
        for (WarFrontRecord front : fronts == null ? List.<WarFrontRecord>of() : fronts) {
            // Only open fronts of this campaign's pair are listed.
            if (front == null || !front.active() || !campaign.pairKey().equals(front.campaignPairKey())) continue;
            BlockPos pos = BlockPos.m_122022_(front.packedPosition());
            // Control is stored for the first Mind; the viewer sees its own share.
            double own = viewerMindId.equals(campaign.firstMindId()) ? front.control() : -front.control();
            // The attacker sees front.attack and the other side front.defend. Position shows x and
            // z only. Stored control 0.4 reads 40% for the first Mind and -40% for the second.
            lines.add(of(viewerMindId.equals(front.attackerMindId()) ? "front.attack" : "front.defend",
                    Arg.raw(front.dimension()), Arg.raw(pos.m_123341_() + ", " + pos.m_123343_()),
                    Arg.raw(Math.round(own * 100.0D) + "%")));
        }
        // Each array holds detachment count and total strength, with destroyed detachments left
        // out.
        int[] own = strength(detachments, campaign.campaignId(), viewerMindId);
        int[] other = strength(detachments, campaign.campaignId(), enemy);
        lines.add(of("detachments", Arg.raw(own[0]), Arg.raw(own[1]), Arg.raw(other[0]), Arg.raw(other[1])));
        for (WarOverviewOutcome outcome : outcomes == null ? List.<WarOverviewOutcome>of() : outcomes) {
            // An outcome is shown only while younger than the window, so at exactly 12000 ticks
            // old it disappears.
            if (outcome != null && campaign.campaignId().equals(outcome.campaignId())
                    && now - outcome.tick() < OUTCOME_VISIBLE_TICKS) {
                lines.add(of(viewerMindId.equals(outcome.mindId()) ? "outcome.own" : "outcome.enemy",
                        Arg.translatable(outcome.kind().translationKey())));
            }
        }
        List<Arg> commands = new ArrayList<>();
        commands.add(Arg.translatable(PREFIX + "command.ceasefire"));
        // Expired offers and offers for another campaign are not shown.
        if (offer != null && !offer.isExpired(now) && campaign.campaignId().equals(offer.campaignId())) {
            lines.add(of(viewerMindId.equals(offer.loserMindId()) ? "surrender.offered_to_you" : "surrender.offered_to_enemy",
                    Arg.raw(mindNames.apply(offer.winnerMindId())), Arg.raw(Math.max(0L, (offer.expiresTick() - now) / 20L))));
        }
        // Built directly rather than through of, because the commands are already a list. This row
        // always comes last.
        lines.add(new WarOverviewLine(PREFIX + "commands", commands));
        return lines;
    }

    /**
     * Counts the Mind's active nodes whether or not they are supplied.
     */
    private static int activeNodes(List<TerritoryNodeRecord> nodes, UUID mindId) {
        int count = 0;
        for (TerritoryNodeRecord node : nodes == null ? List.<TerritoryNodeRecord>of() : nodes) {
            if (node != null && node.active() && mindId.equals(node.ownerMindId())) count++;
        }
        return count;
    }

    /** {detachment count, total strength} of one side in the campaign. */
    private static int[] strength(List<WarDetachmentRecord> detachments, UUID campaignId, UUID mindId) {
        int[] result = new int[2];
        for (WarDetachmentRecord detachment : detachments == null ? List.<WarDetachmentRecord>of() : detachments) {
            if (detachment != null && campaignId.equals(detachment.campaignId()) && mindId.equals(detachment.mindId())
                    && detachment.status() != WarDetachmentRecord.Status.DESTROYED) {
                result[0]++;
                result[1] += detachment.strength();
            }
        }
        return result;
    }
}
