// Stand-in for Minecraft 1.20.1's net.minecraft.tags.FluidTags (host, not served here): fluid tags the mod tests.
package net.minecraft.tags;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.material.Fluid;

public final class FluidTags {
    public static final TagKey<Fluid> f_13131_ = new TagKey<>(ResourceKey.m_135788_(new ResourceLocation("fluid")), new ResourceLocation("water"));

    private FluidTags() {
    }
}
