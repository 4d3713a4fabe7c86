package com.sx.sporeaimod;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import net.minecraft.world.entity.Entity;

/**
 * Marks a hatching mind girl while she is being added to the level, so the join handler leaves her
 * identity and the cocoon's bookkeeping to the hatch code. Used with try-with-resources.
 */
public final class MindCocoonInsertionScope implements AutoCloseable {
    private static final Set<Entity> INSERTING = Collections.synchronizedSet(
            Collections.newSetFromMap(new IdentityHashMap<>()));

    private final Entity entity;

    private MindCocoonInsertionScope(Entity entity) {
        this.entity = entity;
    }

    public static MindCocoonInsertionScope enter(Entity entity) {
        if (entity != null) INSERTING.add(entity);
        return new MindCocoonInsertionScope(entity);
    }

    public static boolean contains(Entity entity) {
        return entity != null && INSERTING.contains(entity);
    }

    @Override
    public void close() {
        if (entity != null) INSERTING.remove(entity);
    }
}
