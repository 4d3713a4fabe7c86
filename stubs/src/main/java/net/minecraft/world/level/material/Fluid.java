// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.material.Fluid (host, not served here): a fluid kind and the fluid tags it is in.
package net.minecraft.world.level.material;

import java.util.Set;

import net.minecraft.resources.ResourceLocation;

public class Fluid {
    private final Set<ResourceLocation> tags;

    public Fluid(Set<ResourceLocation> tags) {
        this.tags = Set.copyOf(tags);
    }

    boolean inTag(ResourceLocation tag) {
        return tags.contains(tag);
    }
}
