// Stand-in for Minecraft 1.20.1's net.minecraft.client.renderer.entity.EntityRenderDispatcher (host, not served here): keeps its settings, draws nothing.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.Entity;

import org.joml.Quaternionf;

/**
 * Keeps the camera orientation and shadow flag; unlike Minecraft, render draws nothing.
 */
public class EntityRenderDispatcher {
    public Quaternionf cameraOrientation;
    public boolean renderShadow = true;

    public void m_252923_(Quaternionf orientation) {
        cameraOrientation = orientation;
    }

    public void m_114468_(boolean shadow) {
        renderShadow = shadow;
    }

    public <E extends Entity> void m_114384_(E entity, double x, double y, double z, float yRot,
            float partialTick, PoseStack pose, MultiBufferSource buffers, int light) {
    }
}
