// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.BlockItem (host, not served here): an item that places a block (seeds too).
package net.minecraft.world.item;

import net.minecraft.world.level.block.Block;

public class BlockItem extends Item {
    private final Block block;

    public BlockItem(Block block, Item.Properties properties) {
        super(properties);
        this.block = block;
    }

    /** getBlock */
    public Block m_40614_() {
        return block;
    }
}
