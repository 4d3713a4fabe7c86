package com.sx.sporeaimod;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;

/**
 * One remembered event in a relation's history. reason is an event type name or a named outcome
 * such as ADMIN_OVERRIDE or NEGOTIATED_TRUCE; playerId is the player involved, or null.
 */
public record MajorRelationEvent(String reason, UUID sourceMindId, UUID targetMindId, UUID playerId, long gameTime) {

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.m_128359_("Reason", reason == null ? "" : reason);
        if (sourceMindId != null) tag.m_128362_("Source", sourceMindId);
        if (targetMindId != null) tag.m_128362_("Target", targetMindId);
        if (playerId != null) tag.m_128362_("Player", playerId);
        tag.m_128356_("Tick", gameTime);
        return tag;
    }

    /** Returns null for an entry without a reason. */
    public static MajorRelationEvent load(CompoundTag tag) {
        if (tag == null) return null;
        String reason = tag.m_128461_("Reason");
        if (reason == null || reason.isBlank()) return null;
        return new MajorRelationEvent(reason,
                tag.m_128403_("Source") ? tag.m_128342_("Source") : null,
                tag.m_128403_("Target") ? tag.m_128342_("Target") : null,
                tag.m_128403_("Player") ? tag.m_128342_("Player") : null,
                tag.m_128454_("Tick"));
    }
}
