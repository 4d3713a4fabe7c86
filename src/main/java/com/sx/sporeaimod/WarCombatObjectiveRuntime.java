package com.sx.sporeaimod;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

/**
 * Orders carried by war units in their persistent data: an explicit target and/or a place to
 * fight at. A unit under orders keeps to them: it may take its explicit target, whoever hurt it
 * last, and units of rival Minds near its objective, and nothing else.
 */
public final class WarCombatObjectiveRuntime {
    private static final String OBJECTIVE_KEY = "spore_ai_war_objective";
    /** Rival units farther than this from the objective are left alone. */
    private static final double LEASH_RADIUS = 48.0D;

    private WarCombatObjectiveRuntime() {}

    /** target may be null (fight at context); context may be null (hunt the target). */
    public record Objective(LivingEntity target, Vec3 context) {}

    public static void apply(Mob mob, Objective objective) {
        if (mob == null || objective == null) return;
        CompoundTag data = new CompoundTag();
        if (objective.target() != null) data.m_128362_("target", objective.target().m_20148_());
        Vec3 context = objective.context() != null ? objective.context()
                : objective.target() != null ? objective.target().m_20182_() : null;
        if (context != null) {
            data.m_128347_("x", context.f_82479_);
            data.m_128347_("y", context.f_82480_);
            data.m_128347_("z", context.f_82481_);
        }
        mob.getPersistentData().m_128365_(OBJECTIVE_KEY, data);
        if (objective.target() != null && objective.target().m_6084_()) {
            mob.m_6710_(objective.target());
        } else if (context != null) {
            mob.m_21573_().m_26519_(context.f_82479_, context.f_82480_, context.f_82481_, 1.0D);
        }
    }

    public static void clear(Mob mob) {
        if (mob != null) mob.getPersistentData().m_128473_(OBJECTIVE_KEY);
    }

    public static boolean hasObjective(Entity entity) {
        return entity != null && entity.getPersistentData().m_128441_(OBJECTIVE_KEY);
    }

    /** Where the unit was ordered to fight, or null. */
    public static Vec3 context(Entity entity) {
        if (!hasObjective(entity)) return null;
        CompoundTag data = entity.getPersistentData().m_128469_(OBJECTIVE_KEY);
        return data.m_128441_("x") ? new Vec3(data.m_128459_("x"), data.m_128459_("y"), data.m_128459_("z")) : null;
    }

    public static boolean mayTarget(Mob source, LivingEntity target) {
        if (source == null || target == null || !hasObjective(source)) return true;
        CompoundTag data = source.getPersistentData().m_128469_(OBJECTIVE_KEY);
        if (data.m_128403_("target") && data.m_128342_("target").equals(target.m_20148_())) return true;
        if (target == source.m_21188_()) return true;
        UUID sourceMind = MindAffiliationManager.getAffiliatedMindId(source);
        UUID targetMind = MindAffiliationManager.getAffiliatedMindId(target);
        if (targetMind == null || targetMind.equals(sourceMind)) return false;
        Vec3 context = context(source);
        return context == null || target.m_20182_().m_82554_(context) <= LEASH_RADIUS;
    }

    /** A Mind's core body: a Mind entity that is neither a Mind girl nor a hive tumour. */
    public static boolean isCore(LivingEntity entity) {
        return entity != null && MindIdentityManager.isMindEntity(entity)
                && !(entity instanceof HumanoidMindEntity) && !MindIdentityManager.isHiveTumor(entity);
    }

    /**
     * Where war units set out from: the Mind's supplied node in this dimension nearest the
     * target, when it lies nearer the target than the source does; otherwise the source itself.
     */
    public static Vec3 stagingAnchor(ServerLevel level, UUID mindId, Entity source, Vec3 target) {
        Vec3 fallback = source != null ? source.m_20182_() : target;
        if (level == null || mindId == null || target == null) return fallback;
        MultiMindWorldData state = MultiMindWorldData.get(level.m_7654_().m_129783_());
        String dimension = WarTerritoryService.dimensionOf(level);
        var supplied = WarSupplyGraph.suppliedNodeIds(state.getTerritoryNodes(), mindId, dimension,
                WarTheaterConfig.snapshot().supplyLinkDistance(), null);
        Vec3 best = fallback;
        double bestDistance = fallback == null ? Double.MAX_VALUE : fallback.m_82554_(target);
        for (TerritoryNodeRecord node : state.getTerritoryNodes()) {
            if (node == null || !supplied.contains(node.nodeId())) continue;
            Vec3 at = Vec3.m_82539_(BlockPos.m_122022_(node.packedPosition()));
            double distance = at.m_82554_(target);
            if (distance < bestDistance) {
                best = at;
                bestDistance = distance;
            }
        }
        return best;
    }
}
