/*
 * Runs each managed womb from start to hatch or death, keeping all of its progress in the womb's
 * own persistent data rather than in a separate store. A caller first asks canStartManaged, then
 * passes a created womb to insertManaged, which stamps the Mind id, a zero paid counter and the
 * purpose, and starts that purpose's cooldown. Every growth interval, the tick handler collects
 * live tagged wombs from every level and either hatches a womb, bills it one point, or starts or
 * ages its starvation clock. Each stage change goes to CalamityCultivationAiRuntime, which decides
 * whether the Mind's AI hears of it.
 */
package com.sx.sporeaimod;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Managed calamity wombs. A Mind may cultivate one womb at a time, started only while its
 * nutrient balance holds calamityWombMinimumNutrients. The womb grows one biomass point every
 * five seconds, each billed calamityNutrientPerBiomass from the Mind (the running total is kept
 * on the womb); at GROWN_BIOMASS it hatches into a calamity that serves the Mind as the womb did
 * (a personal helper, or a war unit keeping the womb's objective). A womb its Mind cannot feed for
 * five minutes withers.
 */
@Mod.EventBusSubscriber(modid = "spore_ai")
public final class CalamityCultivationRuntime {
    /** Biomass points a womb grows before it hatches. */
    static final int GROWN_BIOMASS = 30;
    /**
     * At 20 ticks per second this is five seconds; a fully fed womb needs 30 paid intervals and
     * hatches on the interval after that.
     */
    private static final long GROWTH_INTERVAL_TICKS = 100L;
    /**
     * 20 * 60 * 5 = 6000 ticks, counted from the first unpaid interval.
     */
    private static final long STARVATION_LIMIT_TICKS = 20L * 60L * 5L;
    private static final String PURPOSE_KEY = "SporeAIManagedWombPurpose";
    /**
     * Present only while starving; its absence is how the tick tells a first missed payment from a
     * continued one.
     */
    private static final String STARVING_SINCE_KEY = "SporeAIManagedWombStarvingSince";
    private static final String PERSONAL_CALAMITY = "spore:sieger";
    /**
     * One is picked uniformly at random for each war hatch.
     */
    private static final List<String> WAR_CALAMITIES = List.of("spore:sieger", "spore:howitzer", "spore:hohlfresser");

    private CalamityCultivationRuntime() {}

    public static boolean isManagedWomb(Mob mob) {
        // The tag alone decides; a tagged womb without a Mind id is skipped by the tick and never
        // grows or withers.
        return mob != null && mob.m_19880_().contains(CalamityDeploymentService.MANAGED_WOMB_TAG);
    }

    public static boolean hasManagedWomb(ServerLevel level, UUID mindId) {
        // Scans every level's entities, counting only living wombs.
        if (level == null || mindId == null) return false;
        for (Mob womb : wombs(level.m_7654_())) {
            if (mindId.equals(mindOf(womb))) return true;
        }
        return false;
    }

    /** PERSONAL also needs the base calamity cost in the balance. */
    public static boolean canStartManaged(ServerLevel level, UUID mindId, DeploymentPurpose purpose) {
        // The one-womb-per-Mind rule is enforced here, not in insertManaged.
        if (level == null || mindId == null || purpose == null || hasManagedWomb(level, mindId)) return false;
        // A negative config counts as 0; e.g. minimum 100 and base cost 200 means PERSONAL needs
        // 200 and WAR needs 100.
        int required = Math.max(0, HiveConfig.CALAMITY_WOMB_MINIMUM_NUTRIENTS.get());
        if (purpose == DeploymentPurpose.PERSONAL) required = Math.max(required, HiveConfig.COST_CALAMITY_BASE.get());
        return HiveWorldData.get(level.m_7654_().m_129783_()).getMindInfectionPoints(mindId) >= required;
    }

    /**
     * Marks the womb as the Mind's, adds it to the level and starts the purpose's cooldown.
     * Nothing is charged here; false when the level refuses the entity.
     */
    public static boolean insertManaged(ServerLevel level, UUID mindId, Mob womb, DeploymentPurpose purpose) {
        if (level == null || mindId == null || womb == null || purpose == null) return false;
        // Tag and data go on before the add, so the womb is recognised from its first tick in the
        // level.
        womb.m_20049_(CalamityDeploymentService.MANAGED_WOMB_TAG);
        CompoundTag data = womb.getPersistentData();
        data.m_128362_(CalamityDeploymentService.MANAGED_WOMB_MIND_TAG, mindId);
        data.m_128405_(CalamityDeploymentService.MANAGED_WOMB_PAID_TAG, 0);
        data.m_128359_(PURPOSE_KEY, purpose.name());
        // When the level refuses the womb, no cooldown starts and nothing is reported.
        if (!level.m_7967_(womb)) return false;
        HiveWorldData hive = HiveWorldData.get(level.m_7654_().m_129783_());
        long now = level.m_46467_();
        if (purpose == DeploymentPurpose.WAR) {
            // Minutes times 1200 ticks; e.g. 10 minutes gives now + 12000.
            hive.setWarCalamityCooldownUntil(mindId, now + HiveConfig.WAR_CALAMITY_COOLDOWN_MINUTES.get() * 1200L);
        } else {
            hive.setCalamityCooldownUntil(mindId, now + HiveConfig.CALAMITY_COOLDOWN_MINUTES.get() * 1200L);
        }
        // The womb counts as started even if the throttle or a missing favored player keeps this
        // report from the AI.
        CalamityCultivationAiRuntime.report(level, mindId, CalamityCultivationAiRuntime.Stage.STARTED);
        return true;
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // END phase only, so the work runs once per server tick.
        if (event.phase != TickEvent.Phase.END || event.getServer() == null) return;
        MinecraftServer server = event.getServer();
        // The server tick count sets one shared beat, so every womb in every level is handled on
        // the same tick.
        if (server.m_129921_() % GROWTH_INTERVAL_TICKS != 0) return;
        HiveWorldData hive = HiveWorldData.get(server.m_129783_());
        for (Mob womb : wombs(server)) {
            UUID mindId = mindOf(womb);
            if (mindId == null || !(womb.m_9236_() instanceof ServerLevel level)) continue;
            long now = level.m_46467_();
            CompoundTag data = womb.getPersistentData();
            int paid = data.m_128451_(CalamityDeploymentService.MANAGED_WOMB_PAID_TAG);
            // The hatch check comes before billing, so a womb that has just paid its 30th point
            // hatches on the following interval.
            if (paid >= GROWN_BIOMASS) {
                hatch(level, womb, mindId);
                continue;
            }
            // A price of 0 makes growth free, so such a womb never starves.
            int price = Math.max(0, HiveConfig.CALAMITY_NUTRIENT_PER_BIOMASS.get());
            if (price == 0 || hive.tryDeductMindInfectionPoints(mindId, price)) {
                data.m_128405_(CalamityDeploymentService.MANAGED_WOMB_PAID_TAG, paid + 1);
                // A successful payment clears the clock, so only an unbroken run of failed
                // payments can wither the womb.
                data.m_128473_(STARVING_SINCE_KEY);
            } else if (!data.m_128441_(STARVING_SINCE_KEY)) {
                // STARVING is reported only here, at the first failed interval.
                data.m_128356_(STARVING_SINCE_KEY, now);
                CalamityCultivationAiRuntime.report(level, mindId, CalamityCultivationAiRuntime.Stage.STARVING);
            } else if (now - data.m_128454_(STARVING_SINCE_KEY) >= STARVATION_LIMIT_TICKS) {
                womb.m_146870_();
                CalamityCultivationAiRuntime.report(level, mindId, CalamityCultivationAiRuntime.Stage.WITHERED);
            }
        }
    }

    private static void hatch(ServerLevel level, Mob womb, UUID mindId) {
        // A missing or unknown purpose string parses as PERSONAL.
        boolean war = DeploymentPurpose.parse(womb.getPersistentData().m_128461_(PURPOSE_KEY)) == DeploymentPurpose.WAR;
        String id = war ? WAR_CALAMITIES.get(ThreadLocalRandom.current().nextInt(WAR_CALAMITIES.size()))
                : PERSONAL_CALAMITY;
        ResourceLocation key = ResourceLocation.m_135820_(id);
        // An unregistered id gives no type; hatch returns and leaves the womb, so it retries on
        // every later interval.
        EntityType<?> type = key == null ? null : BuiltInRegistries.f_256780_.m_7745_(key);
        Entity raw = type == null ? null : type.m_20615_(level);
        if (!(raw instanceof Mob calamity)) {
            if (raw != null) raw.m_146870_();
            return;
        }
        calamity.m_7678_(womb.m_20185_(), womb.m_20186_(), womb.m_20189_(), womb.m_146908_(), 0.0F);
        UUID owner = MindIdentityManager.getHelperOwnerPlayerId(womb);
        // A helper only for a non-war womb with a helper owner; anything else becomes a deployed
        // unit of the Mind.
        if (!war && owner != null) MindIdentityManager.markHelperForMind(calamity, mindId, owner);
        else MindAffiliationManager.markDeployed(calamity, mindId);
        // Read before the womb is discarded, since the objective is taken from the womb.
        Vec3 objective = WarCombatObjectiveRuntime.context(womb);
        // When the add fails, the calamity is discarded and the womb remains to retry on the next
        // interval.
        if (!level.m_7967_(calamity)) {
            calamity.m_146870_();
            return;
        }
        if (war && objective != null) {
            WarCombatObjectiveRuntime.apply(calamity, new WarCombatObjectiveRuntime.Objective(null, objective));
        }
        // The womb is removed only after its calamity is in the level.
        womb.m_146870_();
        CalamityCultivationAiRuntime.report(level, mindId, CalamityCultivationAiRuntime.Stage.HATCHED);
    }

    private static UUID mindOf(Mob womb) {
        CompoundTag data = womb.getPersistentData();
        // Null when the tag holds no UUID.
        return data.m_128403_(CalamityDeploymentService.MANAGED_WOMB_MIND_TAG)
                ? data.m_128342_(CalamityDeploymentService.MANAGED_WOMB_MIND_TAG) : null;
    }

    private static List<Mob> wombs(MinecraftServer server) {
        List<Mob> wombs = new ArrayList<>();
        if (server == null) return wombs;
        for (ServerLevel level : server.m_129785_()) {
            for (Entity entity : level.m_8583_()) {
                if (entity instanceof Mob mob && mob.m_6084_() && isManagedWomb(mob)) wombs.add(mob);
            }
        }
        return wombs;
    }
}
