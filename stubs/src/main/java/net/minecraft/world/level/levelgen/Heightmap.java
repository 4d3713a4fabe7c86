// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.levelgen.Heightmap (host, not served here): names the height map a level query uses.
package net.minecraft.world.level.levelgen;

public class Heightmap {
    public enum Types {
        MOTION_BLOCKING_NO_LEAVES
    }
}
