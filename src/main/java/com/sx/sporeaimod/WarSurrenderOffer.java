/*
 * Holds one surrender offer and round-trips it through a CompoundTag, under the keys campaign,
 * loser, winner, outcome, created and expires.
 */
package com.sx.sporeaimod;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;

/** A pending surrender: the loser may accept until expiresTick, after which the war goes on. */
public record WarSurrenderOffer(UUID campaignId, UUID loserMindId, UUID winnerMindId,
                                WarOutcomeRules.Outcome outcome, long createdTick, long expiresTick) {

    public boolean isExpired(long now) {
        // The test is strictly greater, so the expiry tick itself still counts as valid. With
        // expiresTick 1200, the offer is live at 1200 and expired at 1201.
        return now > expiresTick;
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        WarCampaignRecord.putId(tag, "campaign", campaignId);
        WarCampaignRecord.putId(tag, "loser", loserMindId);
        WarCampaignRecord.putId(tag, "winner", winnerMindId);
        tag.m_128359_("outcome", outcome.name());
        tag.m_128356_("created", createdTick);
        tag.m_128356_("expires", expiresTick);
        return tag;
    }

    /** Null when the tag lacks the campaign or either side. */
    public static WarSurrenderOffer load(CompoundTag tag) {
        if (tag == null) return null;
        UUID campaign = WarCampaignRecord.id(tag, "campaign");
        UUID loser = WarCampaignRecord.id(tag, "loser");
        UUID winner = WarCampaignRecord.id(tag, "winner");
        // The three ids are required. Outcome and the two ticks are read as stored, with no check.
        if (campaign == null || loser == null || winner == null) return null;
        // The outcome name written by save is turned back into a value by Outcome.parse.
        return new WarSurrenderOffer(campaign, loser, winner, WarOutcomeRules.Outcome.parse(tag.m_128461_("outcome")),
                tag.m_128454_("created"), tag.m_128454_("expires"));
    }
}
