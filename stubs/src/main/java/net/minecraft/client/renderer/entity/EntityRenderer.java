// Stand-in for Minecraft 1.20.1's net.minecraft.client.renderer.entity.EntityRenderer (host, not served here): base of entity
// renderers, with what Minecraft makes abstract; draws nothing.
package net.minecraft.client.renderer.entity;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

public abstract class EntityRenderer<T extends Entity> {
    protected EntityRenderer(EntityRendererProvider.Context context) {
    }

    /** getTextureLocation */
    public abstract ResourceLocation m_5478_(T entity);
}
