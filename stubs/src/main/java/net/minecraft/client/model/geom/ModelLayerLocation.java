// Stand-in for Minecraft 1.20.1's net.minecraft.client.model.geom.ModelLayerLocation (host, not served here): names a baked
// model layer.
package net.minecraft.client.model.geom;

import net.minecraft.resources.ResourceLocation;

public final class ModelLayerLocation {
    private final ResourceLocation model;
    private final String layer;

    public ModelLayerLocation(ResourceLocation model, String layer) {
        this.model = model;
        this.layer = layer;
    }

    @Override
    public String toString() {
        return model + "#" + layer;
    }
}
