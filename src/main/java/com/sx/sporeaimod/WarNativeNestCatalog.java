package com.sx.sporeaimod;

import java.util.Set;
import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

/** Which Spore entities anchor territory: a Mind's core, and the native nests that fight for a Mind. */
public final class WarNativeNestCatalog {
    /** Stationary Spore growths that hold ground for their Mind. */
    private static final Set<String> NEST_IDS = Set.of("spore:mound");

    private WarNativeNestCatalog() {}

    public static boolean isNest(LivingEntity entity) {
        if (entity == null) return false;
        ResourceLocation id = BuiltInRegistries.f_256780_.m_7981_(entity.m_6095_());
        return id != null && NEST_IDS.contains(id.toString());
    }

    /** Only entities affiliated with a Mind anchor a node. */
    public static boolean isEligibleEntity(LivingEntity entity, UUID mindId) {
        return entity != null && mindId != null && (WarCombatObjectiveRuntime.isCore(entity) || isNest(entity));
    }
}
