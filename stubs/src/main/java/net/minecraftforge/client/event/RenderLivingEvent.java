// Stand-in for Forge 47's net.minecraftforge.client.event.RenderLivingEvent (host, not served here): cancelling Pre skips drawing.
package net.minecraftforge.client.event;

import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.Event;

public class RenderLivingEvent<T extends LivingEntity, M> extends Event {
    private final T entity;

    public RenderLivingEvent(T entity) {
        this.entity = entity;
    }

    public T getEntity() {
        return entity;
    }

    @Cancelable
    public static class Pre<T extends LivingEntity, M> extends RenderLivingEvent<T, M> {
        /**
         * Only the entity here; Forge also passes renderer, pose stack and light.
         */
        public Pre(T entity) {
            super(entity);
        }
    }
}
