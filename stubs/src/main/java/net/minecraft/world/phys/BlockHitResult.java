// Stand-in for Minecraft 1.20.1's net.minecraft.world.phys.BlockHitResult (host, not served here): a look ray that hit a
// block (its face and block are not kept: nothing reads them).
package net.minecraft.world.phys;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

public class BlockHitResult extends HitResult {
    public BlockHitResult(Vec3 location, Direction direction, BlockPos blockPos, boolean inside) {
        super(location);
    }
}
