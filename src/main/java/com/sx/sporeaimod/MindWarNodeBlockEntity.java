/*
 * Stores what a placed node block is bound to: a node id, a node kind and the id of the mind it
 * serves, each null until bind runs. bind sets all three, and rebind swaps only the mind id; both
 * call m_6596_ after the change. m_183515_ writes the three values into the tag and m_142466_
 * reads them back under the same keys.
 */
package com.sx.sporeaimod;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/** The anchor of an outpost node: remembers which node it is and which Mind it serves. */
public class MindWarNodeBlockEntity extends BlockEntity {
    private UUID nodeId;
    private TerritoryNodeRecord.Kind kind;
    private UUID mindId;

    public MindWarNodeBlockEntity(BlockPos pos, BlockState state) {
        super(WarTheaterRegistration.WAR_NODE_BLOCK_ENTITY.get(), pos, state);
    }

    public Optional<UUID> nodeId() { return Optional.ofNullable(nodeId); }
    public Optional<TerritoryNodeRecord.Kind> nodeKind() { return Optional.ofNullable(kind); }
    public Optional<UUID> mindId() { return Optional.ofNullable(mindId); }

    public void bind(UUID nodeId, TerritoryNodeRecord.Kind kind, UUID mindId) {
        this.nodeId = nodeId;
        this.kind = kind;
        this.mindId = mindId;
        m_6596_();
    }

    /** The node keeps its id and kind and now serves another Mind. */
    public void rebind(UUID mindId) {
        this.mindId = mindId;
        m_6596_();
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        WarCampaignRecord.putId(tag, "NodeId", nodeId);
        // The kind is written by enum name and skipped while null, so an unbound block writes no
        // NodeKind key and reloads with kind null.
        if (kind != null) tag.m_128359_("NodeKind", kind.name());
        WarCampaignRecord.putId(tag, "MindId", mindId);
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        nodeId = WarCampaignRecord.id(tag, "NodeId");
        kind = tag.m_128441_("NodeKind") ? TerritoryNodeRecord.Kind.parse(tag.m_128461_("NodeKind")) : null;
        mindId = WarCampaignRecord.id(tag, "MindId");
    }
}
