// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.LevelReader (host, not served here): a readable level.
package net.minecraft.world.level;

public interface LevelReader extends BlockGetter {
}
