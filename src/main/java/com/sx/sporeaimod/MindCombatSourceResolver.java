package com.sx.sporeaimod;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;

/** Who is to blame for a hit: the responsible entity (a projectile's shooter), else what hit directly. */
public final class MindCombatSourceResolver {
    private MindCombatSourceResolver() {
    }

    public static Entity resolve(DamageSource source) {
        if (source == null) return null;
        Entity responsible = source.m_7639_();
        return responsible != null ? responsible : source.m_7640_();
    }
}
