// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.FarmBlock (host, not served here): farmland, where crops are planted.
package net.minecraft.world.level.block;

public class FarmBlock extends Block {
    public FarmBlock() {
        super(true);
    }
}
