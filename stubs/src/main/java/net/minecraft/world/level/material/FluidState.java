// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.material.FluidState (host, not served here): the fluid in a block position.
package net.minecraft.world.level.material;

import net.minecraft.tags.TagKey;

public final class FluidState {
    private final Fluid fluid;

    public FluidState(Fluid fluid) {
        this.fluid = fluid;
    }

    /** is(TagKey) */
    public boolean m_205070_(TagKey<Fluid> tag) {
        return fluid.inTag(tag.location());
    }

    /** isEmpty */
    public boolean m_76178_() {
        return fluid == Fluids.f_76191_;
    }
}
