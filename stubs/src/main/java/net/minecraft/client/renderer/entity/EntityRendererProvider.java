// Stand-in for Minecraft 1.20.1's net.minecraft.client.renderer.entity.EntityRendererProvider (host, not served here): makes an entity's renderer.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.Entity;

@FunctionalInterface
public interface EntityRendererProvider<T extends Entity> {
    EntityRenderer<T> create(Context context);

    /** What a renderer is built with: here only the baked model layers. */
    class Context {
        /** bakeLayer */
        public ModelPart m_174023_(ModelLayerLocation layer) {
            return new ModelPart();
        }
    }
}
