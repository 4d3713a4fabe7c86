// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.MobCategory (host, not served here): an entity type's spawn category.
package net.minecraft.world.entity;

public enum MobCategory {
    MONSTER, CREATURE, MISC
}
