// Stand-in for Minecraft 1.20.1's net.minecraft.client.resources.DefaultPlayerSkin (host, not served here): the skins a player
// without one of his own wears; only the default.
package net.minecraft.client.resources;

import net.minecraft.resources.ResourceLocation;

public final class DefaultPlayerSkin {
    private static final ResourceLocation STEVE = new ResourceLocation("minecraft", "textures/entity/player/wide/steve.png");

    private DefaultPlayerSkin() {
    }

    /** getDefaultSkin */
    public static ResourceLocation m_118626_() {
        return STEVE;
    }
}
