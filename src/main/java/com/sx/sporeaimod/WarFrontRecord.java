/*
 * Immutable snapshot of one campaign front: the two Minds, the target node and its position, the
 * contested control value, and whether the front is open. withControl and withActive return a copy
 * stamped with the given tick as lastUpdateTick. save and load round-trip every field through a
 * CompoundTag.
 */
package com.sx.sporeaimod;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;

/**
 * A front of a campaign: an attacker pressing on one node of the other side. Control runs from -1
 * to 1 and is counted for the campaign's first Mind (1 = the first Mind holds the ground).
 */
public record WarFrontRecord(UUID frontId, String campaignPairKey, UUID attackerMindId, UUID defenderMindId,
                             UUID targetNodeId, String dimension, long packedPosition, double control,
                             boolean active, long openedTick, long lastUpdateTick) {

    /**
     * A new front gets a random id and control 0, so neither Mind holds the ground. It starts
     * active and takes the node's dimension and position.
     */
    public static WarFrontRecord open(String campaignPairKey, UUID attacker, UUID defender, TerritoryNodeRecord node,
                                      long now) {
        return new WarFrontRecord(UUID.randomUUID(), campaignPairKey, attacker, defender, node.nodeId(),
                node.dimension(), node.packedPosition(), 0.0D, true, now, now);
    }

    public boolean involves(UUID mindId) {
        // A null id matches nothing, even when one side's id is null.
        return mindId != null && (mindId.equals(attackerMindId) || mindId.equals(defenderMindId));
    }

    public WarFrontRecord withControl(double value, long now) {
        // Out-of-range values are clamped, not rejected: 1.3 stores 1.0 and -2 stores -1.
        return new WarFrontRecord(frontId, campaignPairKey, attackerMindId, defenderMindId, targetNodeId, dimension,
                packedPosition, Math.max(-1.0D, Math.min(1.0D, value)), active, openedTick, now);
    }

    public WarFrontRecord withActive(boolean value, long now) {
        return new WarFrontRecord(frontId, campaignPairKey, attackerMindId, defenderMindId, targetNodeId, dimension,
                packedPosition, control, value, openedTick, now);
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.m_128362_("id", frontId);
        // Null strings are written as empty, so load returns "" for them instead of null.
        tag.m_128359_("pair", campaignPairKey == null ? "" : campaignPairKey);
        WarCampaignRecord.putId(tag, "attacker", attackerMindId);
        WarCampaignRecord.putId(tag, "defender", defenderMindId);
        WarCampaignRecord.putId(tag, "node", targetNodeId);
        tag.m_128359_("dimension", dimension == null ? "" : dimension);
        tag.m_128356_("pos", packedPosition);
        tag.m_128347_("control", control);
        tag.m_128379_("active", active);
        tag.m_128356_("opened", openedTick);
        tag.m_128356_("updated", lastUpdateTick);
        return tag;
    }

    public static WarFrontRecord load(CompoundTag tag) {
        // A tag without an id yields null, which the caller must skip.
        if (tag == null || !tag.m_128403_("id")) return null;
        // Control is clamped again on load, so a tag holding an out-of-range value still fits -1
        // to 1.
        return new WarFrontRecord(tag.m_128342_("id"), tag.m_128461_("pair"), WarCampaignRecord.id(tag, "attacker"),
                WarCampaignRecord.id(tag, "defender"), WarCampaignRecord.id(tag, "node"), tag.m_128461_("dimension"),
                tag.m_128454_("pos"), Math.max(-1.0D, Math.min(1.0D, tag.m_128459_("control"))),
                tag.m_128471_("active"), tag.m_128454_("opened"), tag.m_128454_("updated"));
    }
}
