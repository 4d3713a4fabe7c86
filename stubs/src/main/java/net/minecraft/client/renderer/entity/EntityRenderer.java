// Stand-in for Minecraft 1.20.1's net.minecraft.client.renderer.entity.EntityRenderer (host, not served here): base of entity renderers; draws nothing.
package net.minecraft.client.renderer.entity;

import net.minecraft.world.entity.Entity;

public abstract class EntityRenderer<T extends Entity> {
    protected EntityRenderer(EntityRendererProvider.Context context) {
    }
}
