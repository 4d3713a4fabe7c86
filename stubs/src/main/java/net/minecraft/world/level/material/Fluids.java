// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.material.Fluids (host, not served here): the fluid kinds (none and water).
package net.minecraft.world.level.material;

import java.util.Set;

import net.minecraft.resources.ResourceLocation;

public final class Fluids {
    public static final Fluid f_76191_ = new Fluid(Set.of());
    public static final Fluid f_76193_ = new Fluid(Set.of(new ResourceLocation("water")));

    private Fluids() {
    }
}
