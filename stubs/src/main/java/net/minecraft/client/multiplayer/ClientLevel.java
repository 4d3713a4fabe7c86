// Stand-in for Minecraft 1.20.1's net.minecraft.client.multiplayer.ClientLevel (host, not served here): the client's copy of a level.
package net.minecraft.client.multiplayer;

import java.util.List;
import java.util.function.Predicate;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.level.Level;

public class ClientLevel extends Level {
    /** The integrated server's level this copy shows; the host sets it, as the server's packets would fill it. */
    public Level mirror;

    public ClientLevel(ResourceKey<Level> dimension) {
        super(dimension, true);
    }

    @Override
    public <T extends Entity> List<T> m_6443_(Class<T> type, AABB box, Predicate<? super T> filter) {
        return mirror == null ? super.m_6443_(type, box, filter) : mirror.m_6443_(type, box, filter);
    }

    @Override
    public Entity m_6815_(int id) {
        return mirror == null ? super.m_6815_(id) : mirror.m_6815_(id);
    }

    @Override
    public long m_46467_() {
        return mirror == null ? super.m_46467_() : mirror.m_46467_();
    }
}
