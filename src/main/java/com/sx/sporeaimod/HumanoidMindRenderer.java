package com.sx.sporeaimod;

import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;

/**
 * 心智娘的渲染器（人形模型）。在这个宿主替身里没有渲染，只保留注册用的类型。
 */
public class HumanoidMindRenderer extends EntityRenderer<HumanoidMindEntity> {
    public HumanoidMindRenderer(EntityRendererProvider.Context context) {
        super(context);
    }
}
