/*
 * Sends hostile units after players on behalf of minds still below the human meta state. Two paths
 * lead to pursue: requestProvocation, called directly, and the server tick. Every 100 ticks the
 * tick first removes hunters whose quarry is gone. Then, if automatic pursuit is enabled, it
 * spaces waves against each eligible mind's favored player. Hunters are recognised by an entity
 * tag plus the quarry's UUID in their persistent data, and NEXT_PURSUIT keeps each mind's next due
 * tick in a static map that is not saved.
 */
package com.sx.sporeaimod;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * A pre-eclosion Mind (a Proto, meta state below 4) hunting a player with its own units: once
 * at once when provoked, and, with protoHostileBelowThreshold, again and again after its favored
 * player while their affection stays under the protection threshold (sooner the lower it is).
 * At most protoPursuitMaxUnits hunters per Mind are out; each is paid from the Mind's nutrients.
 * Hunters whose quarry is gone burrow.
 */
@Mod.EventBusSubscriber(modid = "spore_ai")
public final class ProtoHostilePursuitService {
    private static final String PURSUIT_TAG = "spore_ai_proto_pursuit";
    private static final String QUARRY_KEY = "spore_ai_proto_pursuit_target";
    /**
     * A wave tries at most two spawns, fewer when the mind is close to its hunter cap.
     */
    private static final int UNITS_PER_WAVE = 2;
    /**
     * 100 ticks, five seconds at the usual 20 ticks per second.
     */
    private static final long CHECK_TICKS = 100L;
    /** Mind id -> tick of its next automatic pursuit. */
    private static final Map<UUID, Long> NEXT_PURSUIT = new HashMap<>();

    private ProtoHostilePursuitService() {}

    public static void requestProvocation(ServerPlayer player, UUID mindId) {
        // Returns early for null arguments and for players failing the three state checks, before
        // any config or world data is read.
        if (player == null || mindId == null || !player.m_6084_() || player.m_7500_() || player.m_5833_()) return;
        if (!HiveConfig.PROTO_PROVOCATION_PURSUIT_ENABLED.get() || !preEclosion(player.f_8924_, mindId)) return;
        pursue(player, mindId);
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        MinecraftServer server = event.getServer();
        // Acts only in the END phase of one tick out of every 100 on the server's tick counter;
        // hunter clean-up runs even when automatic pursuit is disabled.
        if (event.phase != TickEvent.Phase.END || server == null || server.m_129921_() % CHECK_TICKS != 0) return;
        ServerLevel overworld = server.m_129783_();
        long now = overworld.m_46467_();
        burrowIdleHunters(server);
        if (!HiveConfig.PROTO_HOSTILE_BELOW_THRESHOLD.get()) return;
        HiveWorldData hive = HiveWorldData.get(overworld);
        double threshold = HiveConfig.YANDERE_AFFECTION_THRESHOLD.get();
        for (UUID mindId : hive.getKnownMindIds()) {
            if (!preEclosion(server, mindId)) continue;
            ServerPlayer favored = HivemindAIController.getFavoredPlayer(overworld, mindId);
            if (favored == null || favored.m_7500_() || favored.m_5833_() || !favored.m_6084_()) continue;
            double affection = HivemindAIController.getAffection(favored, mindId);
            // Reaching the threshold clears the schedule, so dropping below it again starts a
            // fresh full interval instead of firing at once.
            if (affection >= threshold) {
                NEXT_PURSUIT.remove(mindId);
                continue;
            }
            // Affection stages: hatred halves the interval, the upper half of the way doubles it.
            double scale = affection < 0.0D ? 0.5D : affection >= threshold / 2.0D ? 2.0D : 1.0D;
            // With 60 seconds configured, hatred gives 600 ticks, affection from 0 up to half the
            // threshold gives 1200, and from half upward 2400.
            long interval = (long) (HiveConfig.PROTO_PURSUIT_INTERVAL_SECONDS.get() * 20L * scale);
            // A mind seen for the first time is first due one interval from now, not immediately.
            long next = NEXT_PURSUIT.computeIfAbsent(mindId, id -> now + interval);
            if (now < next) continue;
            // The next due tick is set before spawning, so a wave that spawns nothing still waits
            // a full interval.
            NEXT_PURSUIT.put(mindId, now + interval);
            pursue(favored, mindId);
        }
    }

    private static boolean preEclosion(MinecraftServer server, UUID mindId) {
        HiveWorldData hive = HiveWorldData.get(server.m_129783_());
        // A mind qualifies only while below the human state, not permanently dead, not dormant,
        // and past its hibernation end tick.
        return hive.getMetaState(mindId) < MetamorphosisManager.STATE_HUMAN && !hive.isPermanentlyDead(mindId)
                && !hive.isMindGirlDormant(mindId)
                && server.m_129783_().m_46467_() >= hive.getHibernationUntil(mindId);
    }

    /** Sends one wave of hunters at the player, within the Mind's unit limit and purse. */
    private static void pursue(ServerPlayer player, UUID mindId) {
        ServerLevel level = player.m_284548_();
        List<? extends String> pool = HiveConfig.PROTO_PURSUIT_UNITS.get();
        if (pool.isEmpty()) return;
        // With a cap of 5 and 4 hunters out, free is 1; at or over the cap it is zero or negative
        // and the loop does not run.
        int free = Math.min(UNITS_PER_WAVE, HiveConfig.PROTO_PURSUIT_MAX_UNITS.get() - hunters(level.m_7654_(), mindId).size());
        HiveWorldData hive = HiveWorldData.get(level.m_7654_().m_129783_());
        for (int i = 0; i < free; i++) {
            // Units are drawn uniformly with replacement, so one wave can be two of the same unit.
            String unit = pool.get(ThreadLocalRandom.current().nextInt(pool.size()));
            ResourceLocation id = ResourceLocation.m_135820_(unit);
            EntityType<?> type = id == null ? null : BuiltInRegistries.f_256780_.m_7745_(id);
            Entity raw = type == null ? null : type.m_20615_(level);
            // An id that doesn't parse, isn't registered, or creates something other than a Mob is
            // skipped without charge; a created non-Mob is discarded.
            if (!(raw instanceof Mob mob)) {
                if (raw != null) raw.m_146870_();
                continue;
            }
            double angle = ThreadLocalRandom.current().nextDouble(Math.PI * 2.0D);
            // Places the mob 16 to 24 blocks from the player in a random direction, at the
            // heightmap surface there, never lower than one above the level's minimum height.
            double distance = 16.0D + ThreadLocalRandom.current().nextDouble(8.0D);
            double x = player.m_20185_() + Math.cos(angle) * distance;
            double z = player.m_20189_() + Math.sin(angle) * distance;
            int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, (int) Math.floor(x), (int) Math.floor(z));
            mob.m_7678_(x, Math.max(level.m_141937_() + 1, y), z, 0.0F, 0.0F);
            int cost = UnitNutrientCostService.cost(unit);
            // Payment comes after placement but before spawning; when the mind cannot pay, this
            // mob is discarded and the rest of the wave is abandoned.
            if (!hive.tryDeductMindInfectionPoints(mindId, cost)) {
                mob.m_146870_();
                return;
            }
            MindAffiliationManager.markDeployed(mob, mindId);
            mob.m_20049_(PURSUIT_TAG);
            mob.getPersistentData().m_128362_(QUARRY_KEY, player.m_20148_());
            mob.m_6710_(player);
            // If the level refuses the mob, the cost is credited back, so a failed spawn is free.
            if (!level.m_7967_(mob)) {
                hive.setMindInfectionPoints(mindId, hive.getMindInfectionPoints(mindId) + cost);
                mob.m_146870_();
            }
        }
    }

    /** Hunters whose player is offline, dead, or in another dimension burrow. */
    private static void burrowIdleHunters(MinecraftServer server) {
        for (Mob hunter : hunters(server, null)) {
            ServerPlayer quarry = hunter.getPersistentData().m_128403_(QUARRY_KEY)
                    ? server.m_6846_().m_11259_(hunter.getPersistentData().m_128342_(QUARRY_KEY)) : null;
            // A hunter is removed when it has no stored quarry, the player lookup finds no one,
            // the quarry is not alive, or it is in another level; a remaining hunter without a
            // target is pointed back at its quarry.
            if (quarry == null || !quarry.m_6084_() || quarry.m_9236_() != hunter.m_9236_()) {
                hunter.m_146870_();
            } else if (hunter.m_5448_() == null) {
                hunter.m_6710_(quarry);
            }
        }
    }

    /** Live hunters of the Mind (of every Mind for null). */
    private static List<Mob> hunters(MinecraftServer server, UUID mindId) {
        List<Mob> hunters = new ArrayList<>();
        // Walks every entity of every level, once per check and once per wave.
        for (ServerLevel level : server.m_129785_()) {
            for (Entity entity : level.m_8583_()) {
                // A null mindId skips the affiliation test and gathers the hunters of all minds.
                if (entity instanceof Mob mob && mob.m_6084_() && mob.m_19880_().contains(PURSUIT_TAG)
                        && (mindId == null || MindAffiliationManager.isAffiliatedWith(mob, mindId))) {
                    hunters.add(mob);
                }
            }
        }
        return hunters;
    }
}
