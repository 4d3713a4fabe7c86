package com.sx.sporeaimod;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;

/**
 * Which mind an entity fights for: a mind body for its own mind, a helper for the mind it serves,
 * a unit the mind deployed (war, pursuit, calamity) for that mind.
 */
public final class MindAffiliationManager {
    public static final String DEPLOYED_MIND_KEY = "spore_ai_deployed_mind_id";

    public enum AffiliationSource {
        MIND_CORE,
        HELPER,
        DEPLOYED,
        NONE
    }

    private MindAffiliationManager() {
    }

    public static UUID getAffiliatedMindId(Entity entity) {
        if (entity == null) return null;
        return switch (getAffiliationSource(entity)) {
            case MIND_CORE -> MindIdentityManager.peekMindId(entity);
            case HELPER -> MindIdentityManager.getHelperMindId(entity);
            case DEPLOYED -> entity.getPersistentData().m_128342_(DEPLOYED_MIND_KEY);
            case NONE -> null;
        };
    }

    public static AffiliationSource getAffiliationSource(Entity entity) {
        if (entity == null) return AffiliationSource.NONE;
        if (MindIdentityManager.isMindEntity(entity) && MindIdentityManager.peekMindId(entity) != null) {
            return AffiliationSource.MIND_CORE;
        }
        if (MindIdentityManager.getHelperMindId(entity) != null) return AffiliationSource.HELPER;
        if (entity.getPersistentData().m_128403_(DEPLOYED_MIND_KEY)) return AffiliationSource.DEPLOYED;
        return AffiliationSource.NONE;
    }

    public static boolean isAffiliatedWith(Entity entity, UUID mindId) {
        return mindId != null && mindId.equals(getAffiliatedMindId(entity));
    }

    /** A unit the mind sent out on its own (no commanding player). */
    public static void markDeployed(Entity unit, UUID mindId) {
        if (unit == null || mindId == null) return;
        CompoundTag data = unit.getPersistentData();
        data.m_128362_(DEPLOYED_MIND_KEY, mindId);
    }

    /** Forgets whom the unit served; it becomes a wild spore. */
    static void clear(Entity unit) {
        CompoundTag data = unit.getPersistentData();
        data.m_128473_(DEPLOYED_MIND_KEY);
        data.m_128473_(MindIdentityManager.HELPER_MIND_KEY);
        data.m_128473_(MindIdentityManager.HELPER_OWNER_KEY);
        unit.m_20137_(MindIdentityManager.HELPER_TAG);
    }
}
