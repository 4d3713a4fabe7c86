// Stand-in for Forge 47's net.minecraftforge.event.entity.EntityAttributeCreationEvent (host, not served here): fills the host's map.
package net.minecraftforge.event.entity;

import java.util.Map;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraftforge.eventbus.api.Event;

public class EntityAttributeCreationEvent extends Event {
    private final Map<EntityType<? extends LivingEntity>, AttributeSupplier> map;

    public EntityAttributeCreationEvent(Map<EntityType<? extends LivingEntity>, AttributeSupplier> map) {
        this.map = map;
    }

    public void put(EntityType<? extends LivingEntity> entity, AttributeSupplier attributes) {
        // Checks only this map; Forge also throws for types that already have vanilla default
        // attributes.
        if (map.putIfAbsent(entity, attributes) != null) throw new IllegalStateException("Duplicate attributes for " + entity);
    }
}
