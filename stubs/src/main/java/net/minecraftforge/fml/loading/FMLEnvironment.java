// Stand-in for Forge 47's net.minecraftforge.fml.loading.FMLEnvironment (host, not served here): the dist the host declares.
package net.minecraftforge.fml.loading;

import net.minecraftforge.api.distmarker.Dist;

public class FMLEnvironment {
    /** The host sets this before constructing the mod; one process playing client and server is CLIENT. */
    public static Dist dist = Dist.CLIENT;
}
