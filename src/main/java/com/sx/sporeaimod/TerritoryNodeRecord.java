/*
 * Holds one territory node as an immutable record, with copy methods that each return a new record
 * for one kind of change and NBT save/load that round-trip every field. Each copy method decides
 * which of the capture state, pendingRebind and lastChangedTick survive the change. Owner and
 * activity changes, for example, wipe capture progress, while capture updates leave the change
 * tick alone.
 */
package com.sx.sporeaimod;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;

/**
 * A strategic node a Mind holds: its core, a native nest or an outpost block. Entity-anchored
 * nodes (CORE, NEST) name their anchor entity; OUTPOST nodes are anchored by a
 * MindWarNodeBlockEntity at the position. A node whose owner changed while its anchor was unloaded
 * keeps pendingRebind until the anchor is rebound.
 */
public record TerritoryNodeRecord(UUID nodeId, UUID ownerMindId, Kind kind, String dimension, long packedPosition,
                                  UUID anchorEntityId, boolean active, UUID captureMindId, long captureTicks,
                                  boolean pendingRebind, long lastChangedTick) {

    public enum Kind {
        CORE, NEST, OUTPOST;

        /**
         * Matching is exact and case-sensitive; a null, unknown or differently cased name falls
         * back to OUTPOST instead of failing.
         */
        public static Kind parse(String name) {
            for (Kind kind : values()) {
                if (kind.name().equals(name)) return kind;
            }
            return OUTPOST;
        }
    }

    public static TerritoryNodeRecord create(UUID ownerMindId, Kind kind, String dimension, long packedPosition,
                                             UUID anchorEntityId, long now) {
        // A new node gets a random id, starts active and has no capture in progress or pending
        // rebind.
        return new TerritoryNodeRecord(UUID.randomUUID(), ownerMindId, kind, dimension, packedPosition,
                anchorEntityId, true, null, 0L, false, now);
    }

    public TerritoryNodeRecord withOwner(UUID owner, boolean pendingRebind, long now) {
        // A new owner always resets capture progress to no capturer and zero ticks; the caller
        // decides whether a rebind is still owed.
        return new TerritoryNodeRecord(nodeId, owner, kind, dimension, packedPosition, anchorEntityId, active,
                null, 0L, pendingRebind, now);
    }

    public TerritoryNodeRecord withActive(boolean value, long now) {
        // Deactivating clears pendingRebind, while reactivating keeps whatever it was; capture
        // progress is reset either way.
        return new TerritoryNodeRecord(nodeId, ownerMindId, kind, dimension, packedPosition, anchorEntityId, value,
                null, 0L, value && pendingRebind, now);
    }

    public TerritoryNodeRecord withAnchor(UUID anchor, long position, long now) {
        // Rebinding an anchor also moves the node to the given position and forces it active;
        // capture and pendingRebind are kept.
        return new TerritoryNodeRecord(nodeId, ownerMindId, kind, dimension, position, anchor, true,
                captureMindId, captureTicks, pendingRebind, now);
    }

    public TerritoryNodeRecord withCapture(UUID capturer, long ticks) {
        // Negative ticks are clamped to zero, and lastChangedTick is left unchanged, so capture
        // progress does not count as a change.
        return new TerritoryNodeRecord(nodeId, ownerMindId, kind, dimension, packedPosition, anchorEntityId, active,
                capturer, Math.max(0L, ticks), pendingRebind, lastChangedTick);
    }

    public TerritoryNodeRecord withRebound(long now) {
        return new TerritoryNodeRecord(nodeId, ownerMindId, kind, dimension, packedPosition, anchorEntityId, active,
                captureMindId, captureTicks, false, now);
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.m_128362_("id", nodeId);
        WarCampaignRecord.putId(tag, "owner", ownerMindId);
        tag.m_128359_("kind", kind.name());
        // A null dimension is stored as "", so after load it comes back as "" rather than null.
        tag.m_128359_("dimension", dimension == null ? "" : dimension);
        tag.m_128356_("pos", packedPosition);
        WarCampaignRecord.putId(tag, "anchor", anchorEntityId);
        tag.m_128379_("active", active);
        WarCampaignRecord.putId(tag, "capturer", captureMindId);
        tag.m_128356_("captureTicks", captureTicks);
        tag.m_128379_("pendingRebind", pendingRebind);
        tag.m_128356_("changed", lastChangedTick);
        return tag;
    }

    /** Null when the tag has no node id. */
    public static TerritoryNodeRecord load(CompoundTag tag) {
        if (tag == null || !tag.m_128403_("id")) return null;
        // An unknown or missing kind string loads as OUTPOST through Kind.parse.
        return new TerritoryNodeRecord(tag.m_128342_("id"), WarCampaignRecord.id(tag, "owner"),
                Kind.parse(tag.m_128461_("kind")), tag.m_128461_("dimension"), tag.m_128454_("pos"),
                WarCampaignRecord.id(tag, "anchor"), tag.m_128471_("active"), WarCampaignRecord.id(tag, "capturer"),
                tag.m_128454_("captureTicks"), tag.m_128471_("pendingRebind"), tag.m_128454_("changed"));
    }
}
