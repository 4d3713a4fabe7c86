// Stand-in for Minecraft 1.20.1's net.minecraft.client.model.HumanoidModel (host, not served here): the humanoid body model
// over a baked root part; no parts are kept, nothing draws.
package net.minecraft.client.model;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.LivingEntity;

public class HumanoidModel<T extends LivingEntity> {
    public HumanoidModel(ModelPart root) {
    }
}
