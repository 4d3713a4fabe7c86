// Stand-in for Minecraft 1.20.1's net.minecraft.world.damagesource.DamageSources (host, not served here): makes the level's damage sources.
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.player.Player;

public class DamageSources {
    /** generic */
    public DamageSource m_269425_() { return new DamageSource("generic"); }

    /** playerAttack */
    public DamageSource m_269075_(Player player) { return new DamageSource("player", player); }
}
