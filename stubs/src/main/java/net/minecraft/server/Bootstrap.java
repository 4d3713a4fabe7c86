// Stand-in for Minecraft 1.20.1's net.minecraft.server.Bootstrap (host, not served here): fills the built-in registries; the host calls it once at start.
package net.minecraft.server;

import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;

public final class Bootstrap {
    private static boolean done;

    private Bootstrap() {
    }

    /** bootStrap: registers the vanilla blocks and items by touching their classes */
    public static synchronized void m_135870_() {
        if (done) return;
        done = true;
        Blocks.f_50016_.m_49966_();
        Items.f_41852_.m_41459_();
    }
}
