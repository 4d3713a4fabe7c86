// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.monster.Enemy (host, not served here): marks hostile mobs.
package net.minecraft.world.entity.monster;

public interface Enemy {
}
