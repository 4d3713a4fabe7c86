/*
 * Draws the mind entity as a humanoid figure built from a model layer baked out of the renderer
 * context, with a 0.5 shadow radius. It gives every instance one fixed skin.
 */
package com.sx.sporeaimod;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.resources.ResourceLocation;

/**
 * 心智娘的渲染器：玩家模型层上的人形模型，穿 Minecraft 的默认玩家皮肤。
 */
public class HumanoidMindRenderer extends HumanoidMobRenderer<HumanoidMindEntity, HumanoidModel<HumanoidMindEntity>> {
    public HumanoidMindRenderer(EntityRendererProvider.Context context) {
        // The model is baked once, when this renderer is constructed, and is then shared by every
        // entity it draws.
        super(context, new HumanoidModel<>(context.m_174023_(ModelLayers.f_171162_)), 0.5F);
    }

    @Override
    public ResourceLocation m_5478_(HumanoidMindEntity entity) {
        // The entity argument is ignored, so no per-entity state can change the texture.
        return DefaultPlayerSkin.m_118626_();
    }
}
