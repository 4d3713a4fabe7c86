// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.LevelAccessor (host, not served here): the level view Forge block events hand out.
package net.minecraft.world.level;

public interface LevelAccessor extends LevelReader {
    /** isClientSide */
    boolean m_5776_();
}
