// Stand-in for Forge 47's net.minecraftforge.eventbus.api.IEventBus (host, not served here): registers listeners and posts events.
package net.minecraftforge.eventbus.api;

import java.util.function.Consumer;

public interface IEventBus {
    /** A Class registers its static @SubscribeEvent methods, any other object its instance ones. */
    void register(Object target);

    <T extends Event> void addListener(Consumer<T> consumer);

    /** Calls every matching listener in priority order; returns whether the event ended cancelled. */
    boolean post(Event event);
}
