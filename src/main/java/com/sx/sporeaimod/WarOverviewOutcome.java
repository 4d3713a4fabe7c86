/*
 * Records one notable war result for a mind in a campaign and converts it to NBT and back. save
 * writes both ids through the WarCampaignRecord helpers, plus the kind name and tick. load
 * rebuilds the record and returns null when the tag or either id is absent.
 */
package com.sx.sporeaimod;

import java.util.Locale;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;

/** A notable result recorded for one side of a campaign, shown in the war overview. */
public record WarOverviewOutcome(UUID campaignId, UUID mindId, Kind kind, long tick) {

    public enum Kind {
        MAJOR_CASUALTIES, NODE_CAPTURED, NODE_LOST, SURRENDER_OFFERED;

        /**
         * Matches exact, case-sensitive constant names. Null, blank or unknown names, such as
         * lower-case "node_lost", fall back to MAJOR_CASUALTIES instead of failing.
         */
        public static Kind parse(String name) {
            for (Kind kind : values()) {
                if (kind.name().equals(name)) return kind;
            }
            return MAJOR_CASUALTIES;
        }

        /**
         * Locale.ROOT keeps the key independent of the server locale; NODE_LOST gives
         * spore_ai.war_overview.outcome.node_lost.
         */
        public String translationKey() {
            return "spore_ai.war_overview.outcome." + name().toLowerCase(Locale.ROOT);
        }
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        WarCampaignRecord.putId(tag, "campaign", campaignId);
        WarCampaignRecord.putId(tag, "mind", mindId);
        tag.m_128359_("kind", kind.name());
        tag.m_128356_("tick", tick);
        return tag;
    }

    public static WarOverviewOutcome load(CompoundTag tag) {
        if (tag == null) return null;
        UUID campaign = WarCampaignRecord.id(tag, "campaign");
        UUID mind = WarCampaignRecord.id(tag, "mind");
        if (campaign == null || mind == null) return null;
        return new WarOverviewOutcome(campaign, mind, Kind.parse(tag.m_128461_("kind")), tag.m_128454_("tick"));
    }
}
