package com.sx.sporeaimod;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Units sent home: they drop every target, walk back to their Mind's nearest node and burrow
 * there (they are taken off the field). A unit with no home in its dimension burrows at once.
 */
public final class WarRepatriationRuntime {
    private static final String RETURNING_KEY = "spore_ai_war_returning";
    /** Close enough to home to burrow. */
    private static final double ARRIVAL_DISTANCE = 6.0D;
    /** A unit still walking after two minutes burrows where it stands. */
    private static final long RETURN_TIMEOUT_TICKS = 20L * 120L;

    private WarRepatriationRuntime() {}

    public static boolean isReturning(Mob mob) {
        return mob != null && mob.getPersistentData().m_128441_(RETURNING_KEY);
    }

    /**
     * When a core falls, autonomous units of other Minds within warRecoverySafeRadius of it
     * withdraw, so the recovering Mind is not camped.
     */
    public static void onCoreDestroyed(ServerLevel level, LivingEntity core, UUID mindId) {
        if (level == null || core == null || mindId == null) return;
        double radius = HiveConfig.WAR_RECOVERY_SAFE_RADIUS.get();
        if (radius <= 0.0D) return;
        Vec3 at = core.m_20182_();
        AABB box = new AABB(at.f_82479_ - radius, at.f_82480_ - radius, at.f_82481_ - radius,
                at.f_82479_ + radius, at.f_82480_ + radius, at.f_82481_ + radius);
        long now = level.m_46467_();
        for (Mob mob : level.m_6443_(Mob.class, box, mob -> mob.m_6084_() && mob != core
                && MindAffiliationManager.getAffiliationSource(mob) == MindAffiliationManager.AffiliationSource.DEPLOYED
                && !mindId.equals(MindAffiliationManager.getAffiliatedMindId(mob))
                && mob.m_20182_().m_82554_(at) <= radius)) {
            sendHome(level, mob, now);
        }
    }

    public static void sendHome(ServerLevel level, Mob mob, long now) {
        if (level == null || mob == null) return;
        Vec3 home = homeOf(level, mob);
        mob.m_6710_(null);
        WarCombatObjectiveRuntime.clear(mob);
        if (home == null) {
            mob.m_146870_();
            return;
        }
        CompoundTag data = new CompoundTag();
        data.m_128347_("x", home.f_82479_);
        data.m_128347_("y", home.f_82480_);
        data.m_128347_("z", home.f_82481_);
        data.m_128356_("until", now + RETURN_TIMEOUT_TICKS);
        mob.getPersistentData().m_128365_(RETURNING_KEY, data);
        mob.m_21573_().m_26519_(home.f_82479_, home.f_82480_, home.f_82481_, 1.2D);
    }

    /** Walks returning units on; those at home or out of time burrow. */
    static void tick(MinecraftServer server, long now) {
        for (ServerLevel level : server.m_129785_()) {
            List<Mob> returning = new ArrayList<>();
            for (Entity entity : level.m_8583_()) {
                if (entity instanceof Mob mob && mob.m_6084_() && isReturning(mob)) returning.add(mob);
            }
            for (Mob mob : returning) {
                CompoundTag data = mob.getPersistentData().m_128469_(RETURNING_KEY);
                Vec3 home = new Vec3(data.m_128459_("x"), data.m_128459_("y"), data.m_128459_("z"));
                if (mob.m_20182_().m_82554_(home) <= ARRIVAL_DISTANCE || now >= data.m_128454_("until")) {
                    mob.m_146870_();
                } else {
                    mob.m_6710_(null);
                    mob.m_21573_().m_26519_(home.f_82479_, home.f_82480_, home.f_82481_, 1.2D);
                }
            }
        }
    }

    /** The unit's Mind's nearest active node in this dimension. */
    private static Vec3 homeOf(ServerLevel level, Mob mob) {
        UUID mindId = MindAffiliationManager.getAffiliatedMindId(mob);
        if (mindId == null) return null;
        String dimension = WarTerritoryService.dimensionOf(level);
        Vec3 best = null;
        double bestDistance = Double.MAX_VALUE;
        for (TerritoryNodeRecord node : MultiMindWorldData.get(level.m_7654_().m_129783_()).getTerritoryNodes()) {
            if (node == null || !node.active() || !mindId.equals(node.ownerMindId())
                    || !dimension.equals(node.dimension())) continue;
            Vec3 at = Vec3.m_82539_(BlockPos.m_122022_(node.packedPosition()));
            double distance = at.m_82554_(mob.m_20182_());
            if (distance < bestDistance) {
                best = at;
                bestDistance = distance;
            }
        }
        return best;
    }
}
