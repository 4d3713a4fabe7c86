/*
 * Immutable record of one detachment; withStrength, materialized and abstracted return copies that
 * keep id, owner and creation tick and stamp lastUpdateTick with now. Strength reaching 0 through
 * withStrength or abstracted switches status to DESTROYED. save and load write and read the record
 * as a CompoundTag, with campaign, front, mind and entity ids going through WarCampaignRecord
 * helpers.
 */
package com.sx.sporeaimod;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

/**
 * A group of one Mind's war units sent to a front. While ABSTRACT it exists only as strength
 * (units not spawned, e.g. its front is unloaded); MATERIALIZED names the live entities;
 * DESTROYED is dropped by the detachment runtime.
 */
public record WarDetachmentRecord(UUID detachmentId, UUID campaignId, UUID frontId, UUID mindId, String unitId,
                                  int strength, Status status, String dimension, long packedPosition,
                                  List<UUID> entityIds, long createdTick, long lastUpdateTick) {

    public enum Status {
        ABSTRACT, MATERIALIZED, DESTROYED;

        /**
         * Unknown or empty names fall back to ABSTRACT, so an unreadable status loads as an
         * unspawned detachment instead of failing.
         */
        public static Status parse(String name) {
            for (Status status : values()) {
                if (status.name().equals(name)) return status;
            }
            return ABSTRACT;
        }
    }

    public WarDetachmentRecord {
        // A null entity list becomes empty and any list is copied into an unmodifiable one;
        // negative strength becomes 0. Status is not derived from strength here, only in
        // withStrength and abstracted.
        entityIds = entityIds == null ? List.of() : List.copyOf(entityIds);
        strength = Math.max(0, strength);
    }

    public static WarDetachmentRecord raise(UUID campaignId, UUID frontId, UUID mindId, String unitId, int strength,
                                            String dimension, long packedPosition, long now) {
        // Fresh random id, ABSTRACT status, no entities, and both ticks set to now.
        return new WarDetachmentRecord(UUID.randomUUID(), campaignId, frontId, mindId, unitId, strength,
                Status.ABSTRACT, dimension, packedPosition, List.of(), now, now);
    }

    /** Strength 0 marks the detachment DESTROYED. */
    public WarDetachmentRecord withStrength(int value, long now) {
        // Any value at or below 0 destroys; otherwise the status is kept, so a MATERIALIZED
        // detachment stays MATERIALIZED with its entity list.
        int next = Math.max(0, value);
        return new WarDetachmentRecord(detachmentId, campaignId, frontId, mindId, unitId, next,
                next == 0 ? Status.DESTROYED : status, dimension, packedPosition, entityIds, createdTick, now);
    }

    public WarDetachmentRecord materialized(List<UUID> entities, long now) {
        // Strength is kept; the given entity list passes through the compact constructor's copy.
        return new WarDetachmentRecord(detachmentId, campaignId, frontId, mindId, unitId, strength,
                Status.MATERIALIZED, dimension, packedPosition, entities, createdTick, now);
    }

    /** Back to ABSTRACT with the given strength at the last known position. */
    public WarDetachmentRecord abstracted(int remaining, long packedPosition, long now) {
        // Drops the entity ids and replaces the position with the given one; 0 remaining marks it
        // DESTROYED.
        int next = Math.max(0, remaining);
        return new WarDetachmentRecord(detachmentId, campaignId, frontId, mindId, unitId, next,
                next == 0 ? Status.DESTROYED : Status.ABSTRACT, dimension, packedPosition, List.of(), createdTick, now);
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.m_128362_("id", detachmentId);
        WarCampaignRecord.putId(tag, "campaign", campaignId);
        WarCampaignRecord.putId(tag, "front", frontId);
        WarCampaignRecord.putId(tag, "mind", mindId);
        // Null unit and dimension are saved as empty strings and so load back as empty, not null.
        tag.m_128359_("unit", unitId == null ? "" : unitId);
        tag.m_128405_("strength", strength);
        tag.m_128359_("status", status.name());
        tag.m_128359_("dimension", dimension == null ? "" : dimension);
        tag.m_128356_("pos", packedPosition);
        // Each entity id is wrapped in its own compound under "id", the shape load reads back as a
        // list of compounds (type 10).
        ListTag entities = new ListTag();
        for (UUID entity : entityIds) {
            CompoundTag entry = new CompoundTag();
            entry.m_128362_("id", entity);
            entities.add(entry);
        }
        tag.m_128365_("entities", entities);
        tag.m_128356_("created", createdTick);
        tag.m_128356_("updated", lastUpdateTick);
        return tag;
    }

    public static WarDetachmentRecord load(CompoundTag tag) {
        // A tag without an "id" entry yields null, which callers have to handle.
        if (tag == null || !tag.m_128403_("id")) return null;
        List<UUID> entities = new ArrayList<>();
        ListTag list = tag.m_128437_("entities", 10);
        for (int i = 0; i < list.size(); i++) {
            // Entries whose id cannot be read are skipped rather than failing the load.
            UUID entity = WarCampaignRecord.id(list.m_128728_(i), "id");
            if (entity != null) entities.add(entity);
        }
        return new WarDetachmentRecord(tag.m_128342_("id"), WarCampaignRecord.id(tag, "campaign"),
                WarCampaignRecord.id(tag, "front"), WarCampaignRecord.id(tag, "mind"), tag.m_128461_("unit"),
                tag.m_128451_("strength"), Status.parse(tag.m_128461_("status")), tag.m_128461_("dimension"),
                tag.m_128454_("pos"), entities, tag.m_128454_("created"), tag.m_128454_("updated"));
    }
}
