package com.sx.sporeaimod;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.ForgeConfigSpec;

/**
 * The hive itself: its nutrient (infection) points, where each mind's core sits, the Proto bodies
 * it keeps alive, and the world actions the AI decides on. One instance per game; the per-mind
 * state lives in BrainState and in HiveWorldData.
 */
public final class HiveBrain {
    public static final HiveBrain INSTANCE = new HiveBrain();

    /** Tag of units the hive sent on its own (ASSAULT, STALK, guards ...); RETREAT withdraws them. */
    private static final String HIVE_ACTION_TAG = "spore_ai_hive_action";
    private static final String PROTO_ID = "spore:proto";
    private static final int SAFE_SPAWN_RADIUS = 16;
    private static final long ALARM_TICKS = 600L;
    /** "Long ago" for the tick stamps, far enough to pass every cooldown without overflow. */
    private static final long NEVER = -1_000_000L;

    /**
     * What the hive knows about one mind: where its core is (the live body, else the last known
     * place, else the world spawn), its points, the last event it noticed, and its raid clocks.
     */
    public static final class BrainState {
        public final UUID mindId;
        public double protoX;
        public double protoY;
        public double protoZ;
        public String dimension = "minecraft:overworld";
        public boolean bodyLoaded;
        public int infectionPoints;
        public HiveEvent.Type lastEventType;
        public int lastEventIntensity;
        public long lastEventTick = NEVER;
        public long lastAlarmTick = NEVER;
        public long lastGuardTick = NEVER;
        final Map<UUID, Long> lastRaidTick = new HashMap<>();

        BrainState(UUID mindId) {
            this.mindId = mindId;
        }
    }

    private final Map<UUID, BrainState> states = new HashMap<>();

    private HiveBrain() {
    }

    /** A new server starts with no remembered brain state (the points live in HiveWorldData). */
    public void initialize(MinecraftServer server) {
        states.clear();
    }

    // ------------------------------------------------------------------ points

    /** The nutrient points of the player's active mind. */
    public int infectionPoints(ServerPlayer player) {
        UUID mindId = activeMind(player);
        return mindId == null ? 0 : data(player.f_8924_).getMindInfectionPoints(mindId);
    }

    public void addInfectionPoints(ServerPlayer player, int amount) {
        UUID mindId = activeMind(player);
        if (mindId != null) addInfectionPoints(player.f_8924_, mindId, amount);
    }

    public void addInfectionPoints(MinecraftServer server, UUID mindId, int amount) {
        if (server == null || mindId == null || amount == 0) return;
        HiveWorldData hive = data(server);
        hive.setMindInfectionPoints(mindId, hive.getMindInfectionPoints(mindId) + amount);
    }

    /**
     * Takes amount from the active mind's points. Without overdraft the balance must cover it;
     * with overdraft it may fall to -maxOverdraftPoints. A negative amount adds.
     */
    public boolean deductInfectionPoints(ServerPlayer player, int amount, boolean allowOverdraft) {
        UUID mindId = activeMind(player);
        if (mindId == null) return false;
        HiveWorldData hive = data(player.f_8924_);
        int balance = hive.getMindInfectionPoints(mindId);
        int after = balance - amount;
        if (amount > 0 && after < floor(allowOverdraft)) return false;
        hive.setMindInfectionPoints(mindId, after);
        return true;
    }

    /**
     * Pays amount from the player's own points first and the rest from the active mind's points.
     * The mind only shares its pool with a player it does not hate (affection above 0); overdraft
     * lets the mind's points fall to -maxOverdraftPoints. Nothing is taken when it cannot pay.
     */
    public boolean tryDeductCombinedPoints(ServerPlayer player, int amount, boolean allowOverdraft, double affection) {
        return player != null && tryDeductCombinedPoints(player, activeMind(player), amount, allowOverdraft, affection);
    }

    /** The same with a given mind's points in place of the active mind's. */
    public boolean tryDeductCombinedPoints(ServerPlayer player, UUID mindId, int amount, boolean allowOverdraft, double affection) {
        if (player == null) return false;
        if (amount <= 0) return true;
        HiveWorldData hive = data(player.f_8924_);
        UUID playerId = player.m_20148_();
        int own = Math.max(0, hive.getPlayerPoints(playerId));
        int fromPlayer = Math.min(own, amount);
        int rest = amount - fromPlayer;
        if (rest > 0) {
            if (mindId == null || affection <= 0.0) return false;
            int mindPoints = hive.getMindInfectionPoints(mindId);
            if (mindPoints - rest < floor(allowOverdraft)) return false;
            hive.setMindInfectionPoints(mindId, mindPoints - rest);
        }
        if (fromPlayer > 0) hive.setPlayerPoints(playerId, hive.getPlayerPoints(playerId) - fromPlayer);
        return true;
    }

    /** The nutrient price of one unit: its base cost times costUnitMultiplier; 0 for non-Spore entities. */
    public int getDeploymentCost(String entityId) {
        int base = UnitNutrientCostService.cost(entityId);
        if (base <= 0) return 0;
        double multiplier = 1.0;
        try {
            if (HiveConfig.COST_UNIT_MULTIPLIER != null) multiplier = HiveConfig.COST_UNIT_MULTIPLIER.get();
        } catch (RuntimeException notLoaded) {
            // Config not loaded yet: plain base cost.
        }
        return (int) Math.round(base * multiplier);
    }

    // ------------------------------------------------------------------ state

    public BrainState state(ServerPlayer player) {
        return state(player, activeMind(player));
    }

    /** The refreshed state of one mind; throws when there is no player or mind. */
    public BrainState state(ServerPlayer player, UUID mindId) {
        if (player == null || mindId == null) throw new IllegalStateException("no active mind");
        BrainState state = states.computeIfAbsent(mindId, BrainState::new);
        refresh(player.f_8924_, state);
        return state;
    }

    /** Where the player's active mind sits; the world spawn while the player has no mind. */
    public Vec3 getHiveOrigin(ServerPlayer player) {
        UUID mindId = activeMind(player);
        if (mindId == null) {
            BlockPos spawn = player.f_8924_.m_129783_().m_220360_();
            return new Vec3(spawn.m_123341_() + 0.5, spawn.m_123342_(), spawn.m_123343_() + 0.5);
        }
        BrainState state = state(player, mindId);
        return new Vec3(state.protoX, state.protoY, state.protoZ);
    }

    /** Every event a mind's session accepts is noted; damage to the core raises the alarm. */
    public void observe(ServerPlayer player, UUID mindId, HiveEvent event) {
        if (mindId == null || event == null) return;
        BrainState state = states.computeIfAbsent(mindId, BrainState::new);
        state.lastEventType = event.type();
        state.lastEventIntensity = event.intensity();
        state.lastEventTick = event.gameTime();
        if (event.type() == HiveEvent.Type.PROTO_DAMAGED || event.type() == HiveEvent.Type.PROTO_HEAVILY_DAMAGED) {
            state.lastAlarmTick = event.gameTime();
        }
    }

    private void refresh(MinecraftServer server, BrainState state) {
        HiveWorldData hive = data(server);
        state.infectionPoints = hive.getMindInfectionPoints(state.mindId);
        Entity body = MindIdentityManager.findMindEntity(server, state.mindId);
        state.bodyLoaded = body != null && body.m_6084_();
        if (state.bodyLoaded) {
            hive.rememberMindLocation(state.mindId, body);
            state.protoX = body.m_20185_();
            state.protoY = body.m_20186_();
            state.protoZ = body.m_20189_();
            state.dimension = body.m_9236_().m_46472_().m_135782_().toString();
            return;
        }
        HiveWorldData.MindLocation known = hive.getLastKnownMindLocation(state.mindId);
        if (known != null) {
            state.protoX = known.x() + 0.5;
            state.protoY = known.y();
            state.protoZ = known.z() + 0.5;
            state.dimension = known.dimension();
            return;
        }
        BlockPos spawn = server.m_129783_().m_220360_();
        state.protoX = spawn.m_123341_() + 0.5;
        state.protoY = spawn.m_123342_();
        state.protoZ = spawn.m_123343_() + 0.5;
        state.dimension = "minecraft:overworld";
    }

    // ------------------------------------------------------------------ minds and bodies

    /**
     * Keeps the hive alive: a world without any mind gets its first Proto at the world spawn, and
     * a Proto whose respawn time has come grows back where the mind was last seen. Respawns only
     * happen in loaded chunks.
     */
    public void ensureProto(MinecraftServer server) {
        if (server == null || !configTrue(HiveConfig.AUTO_CREATE_PROTO, true)) return;
        ServerLevel overworld = server.m_129783_();
        HiveWorldData hive = data(server);
        if (hive.getKnownMindIds().isEmpty()) {
            if (countMindEntities(server) == 0) summonInitialMind(overworld, overworld.m_220360_());
            return;
        }
        long now = overworld.m_46467_();
        MultiMindWorldData multi = MultiMindWorldData.get(overworld);
        for (UUID mindId : new ArrayList<>(hive.getKnownMindIds())) {
            long respawnAt = hive.getRespawnAt(mindId);
            if (respawnAt < 0 || now < respawnAt || hive.isPermanentlyDead(mindId) || multi.isArchived(mindId)
                    || hive.getMetaState(mindId) != MetamorphosisManager.STATE_NONE || hive.isNativeRecoveryActive(mindId)
                    || MindIdentityManager.findMindEntity(server, mindId) != null) {
                continue;
            }
            respawnProto(server, hive, mindId);
        }
    }

    private void respawnProto(MinecraftServer server, HiveWorldData hive, UUID mindId) {
        HiveWorldData.MindLocation known = hive.getLastKnownMindLocation(mindId);
        ServerLevel level = known == null ? null : level(server, known.dimension());
        if (level == null) level = server.m_129783_();
        BlockPos center = known == null ? level.m_220360_()
                : new BlockPos((int) Math.floor(known.x()), (int) Math.floor(known.y()), (int) Math.floor(known.z()));
        if (!level.m_46805_(center)) return;
        BlockPos spawn = findSafeSpawnPosition(level, center);
        Mob proto = spawn == null ? null : createProto(level, spawn);
        if (proto == null) return;
        MindIdentityManager.setMindId(proto, mindId);
        if (!level.m_7967_(proto)) {
            proto.m_146870_();
            return;
        }
        hive.registerRespawnedProto(mindId, proto);
        hive.rememberMindLocation(mindId, proto);
    }

    /** A new mind's Proto near the preferred place, with a fresh MindId and the initial points. */
    public Mob summonInitialMind(ServerLevel level, BlockPos preferred) {
        return summonFreshMind(level, preferred, null);
    }

    /**
     * The Proto of a mind born after a permanent death: a fresh MindId (never the dead one) near
     * the place of that death.
     */
    public Mob summonNewWorldMind(ServerLevel level, BlockPos origin, UUID originMindId) {
        return summonFreshMind(level, origin, originMindId);
    }

    private Mob summonFreshMind(ServerLevel level, BlockPos preferred, UUID excludedMindId) {
        if (level == null) return null;
        BlockPos center = preferred != null ? preferred : level.m_220360_();
        BlockPos spawn = findSafeSpawnPosition(level, center);
        if (spawn == null) spawn = surface(level, center.m_123341_(), center.m_123343_());
        Mob proto = createProto(level, spawn);
        if (proto == null) return null;
        UUID mindId = MindIdentityManager.ensureMindId(proto);
        if (mindId.equals(excludedMindId)) {
            mindId = UUID.randomUUID();
            MindIdentityManager.setMindId(proto, mindId);
        }
        if (!level.m_7967_(proto)) {
            proto.m_146870_();
            return null;
        }
        HiveWorldData hive = data(level.m_7654_());
        hive.setMindInfectionPoints(mindId, configInt(HiveConfig.INITIAL_INFECTION_POINTS, 500));
        hive.rememberMindLocation(mindId, proto);
        return proto;
    }

    private Mob createProto(ServerLevel level, BlockPos spawn) {
        EntityType<?> type = entityType(PROTO_ID);
        Entity created = type == null ? null : type.m_20615_(level);
        if (!(created instanceof Mob proto)) return null;
        proto.m_7678_(spawn.m_123341_() + 0.5, spawn.m_123342_(), spawn.m_123343_() + 0.5,
                ThreadLocalRandom.current().nextFloat() * 360.0F, 0.0F);
        return proto;
    }

    /** Distinct minds with a live, loaded body (Proto or humanoid) in any level. */
    public int countMindEntities(MinecraftServer server) {
        if (server == null) return 0;
        Set<UUID> minds = new HashSet<>();
        for (ServerLevel level : server.m_129785_()) {
            for (Entity entity : level.m_8583_()) {
                if (entity.m_6084_() && MindIdentityManager.isMindEntity(entity)) {
                    UUID id = MindIdentityManager.peekMindId(entity);
                    minds.add(id != null ? id : entity.m_20148_());
                }
            }
        }
        return minds.size();
    }

    /**
     * The nearest standing spot on the surface within 16 blocks (ring by ring), only in loaded
     * chunks: solid ground, two free blocks, no fluid. Null when there is none.
     */
    public BlockPos findSafeSpawnPosition(ServerLevel level, BlockPos origin) {
        if (level == null || origin == null) return null;
        for (int r = 0; r <= SAFE_SPAWN_RADIUS; r++) {
            for (int dx = -r; dx <= r; dx++) {
                for (int dz = -r; dz <= r; dz++) {
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != r) continue;
                    int x = origin.m_123341_() + dx;
                    int z = origin.m_123343_() + dz;
                    if (!level.m_46805_(new BlockPos(x, origin.m_123342_(), z))) continue;
                    BlockPos pos = surface(level, x, z);
                    if (isSafe(level, pos)) return pos;
                }
            }
        }
        return null;
    }

    private static BlockPos surface(ServerLevel level, int x, int z) {
        int y = Math.max(level.m_141937_() + 1, level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z));
        return new BlockPos(x, y, z);
    }

    private static boolean isSafe(ServerLevel level, BlockPos pos) {
        BlockPos below = pos.m_7495_();
        BlockPos above = pos.m_7494_();
        return !level.m_8055_(below).m_60812_(level, below).m_83281_()
                && level.m_8055_(pos).m_60812_(level, pos).m_83281_()
                && level.m_8055_(above).m_60812_(level, above).m_83281_()
                && level.m_6425_(pos).m_76178_()
                && level.m_6425_(below).m_76178_();
    }

    /** An entity of the Spore mod (namespace "spore"); the mind girl is not one. */
    public static boolean isSporeEntity(Entity entity) {
        if (entity == null) return false;
        ResourceLocation id = BuiltInRegistries.f_256780_.m_7981_(entity.m_6095_());
        return id != null && "spore".equals(id.m_135827_());
    }

    // ------------------------------------------------------------------ actions

    /**
     * Carries out the action the AI (or a player's manual dispatch) decided on. A named unit is
     * summoned as the player's helpers, paid like every unit summon (the player's points, then the
     * mind's). Without a unit the hive acts on its own account, paid from the mind's points:
     * SCOUT, STALK, ASSAULT and INFECT send units at the player (or, for a player the mind
     * protects, at whatever is fighting the player) and share the summonCooldown; REINFORCE and
     * FORTIFY put guards at the core; RETREAT withdraws the hive's own units; TAUNT only shows the
     * hive's presence. relationship and tracking may be null.
     */
    public void executeAction(ServerPlayer player, String action, String role, String unit, int count, int distance,
                              PlayerRelationship relationship, BrainState brain, PlayerTrackingState tracking,
                              HiveAffection affection, Vec3 targetPos) {
        if (player == null) return;
        String act = action == null ? "OBSERVE" : action.trim().toUpperCase(Locale.ROOT);
        UUID mindId = brain != null ? brain.mindId : activeMind(player);
        if (mindId == null) return;
        BrainState state = brain != null ? brain : state(player, mindId);
        if (unit != null && !unit.isBlank()) {
            if (configTrue(HiveConfig.ENABLE_SUMMON, true)) summonHelpers(player, unit, count);
            return;
        }
        ServerLevel level = player.m_284548_();
        long now = level.m_46467_();
        switch (act) {
            case "RETREAT" -> retreat(player, mindId);
            case "TAUNT" -> {
                level.m_8767_(ParticleTypes.f_123746_, player.m_20185_(), player.m_20186_() + 1.0, player.m_20189_(),
                        30, 2.0, 1.0, 2.0, 0.05);
                player.m_5661_(Component.m_237113_("……菌丝在你脚下低语，蜂巢正注视着你。")
                        .m_130940_(ChatFormatting.DARK_PURPLE), true);
            }
            case "SCOUT", "STALK", "ASSAULT", "INFECT" -> {
                if (!canDeploy(level, mindId, now)) return;
                // A protected player's SCOUT with a target was already answered by the scout
                // dispatch of the wish path.
                boolean protective = affection != null && affection.get() >= configInt(HiveConfig.YANDERE_AFFECTION_THRESHOLD, 150);
                if (protective && act.equals("SCOUT") && targetPos != null) return;
                // Below the protection threshold the units go after the player, which the server
                // may forbid.
                if (!protective && !configTrue(HiveConfig.PROTO_HOSTILE_BELOW_THRESHOLD, true)) return;
                Long last = state.lastRaidTick.get(player.m_20148_());
                if (last != null && now - last < configInt(HiveConfig.SUMMON_COOLDOWN, 6000)) return;
                LivingEntity target = protective ? enemyOf(player) : player;
                if (target == null && !act.equals("SCOUT") && !act.equals("INFECT")) return;
                int n = switch (act) {
                    case "SCOUT", "STALK" -> 1;
                    case "INFECT" -> Math.max(1, Math.min(count, 3));
                    default -> Math.max(1, Math.min(count, 5));
                };
                if (!protective && affection != null && affection.get() < 0.0
                        && configTrue(HiveConfig.AFFECTION_AFFECTS_SUMMON, true)) {
                    n++;
                }
                double dist = distance > 0 ? Math.max(4, Math.min(distance, 48))
                        : switch (act) { case "SCOUT" -> 24; case "STALK" -> 18; case "INFECT" -> 8; default -> 12; };
                Vec3 center = act.equals("SCOUT") && targetPos != null && targetPos.m_82554_(player.m_20182_()) <= 128.0
                        ? targetPos : player.m_20182_();
                UnitTacticalRole fallback = act.equals("ASSAULT") ? UnitTacticalRole.STANDARD : UnitTacticalRole.CHEAP_SWARM;
                int sent = deployHiveUnits(level, mindId, player, pickRole(role, fallback), n, center,
                        act.equals("SCOUT") ? 0.0 : dist, act.equals("INFECT") || act.equals("SCOUT") ? null : target,
                        protective);
                if (sent > 0) state.lastRaidTick.put(player.m_20148_(), now);
            }
            case "REINFORCE", "FORTIFY" -> {
                ServerLevel coreLevel = level(player.f_8924_, state.dimension);
                if (coreLevel == null || !canDeploy(coreLevel, mindId, now)) return;
                if (now - state.lastGuardTick < configInt(HiveConfig.SUMMON_COOLDOWN, 6000)) return;
                int n = Math.max(1, Math.min(count, 3));
                if (now - state.lastAlarmTick <= ALARM_TICKS) n++;
                UnitTacticalRole fallback = act.equals("FORTIFY") ? UnitTacticalRole.ELITE : UnitTacticalRole.STANDARD;
                Vec3 core = new Vec3(state.protoX, state.protoY, state.protoZ);
                if (deployHiveUnits(coreLevel, mindId, player, pickRole(role, fallback), n, core, 4.0, null, false) > 0) {
                    state.lastGuardTick = now;
                }
            }
            default -> {
                // OBSERVE and anything unknown: nothing happens.
            }
        }
    }

    /** The unit summon: deployable check, clamped batch paid up front, helpers beside the player. */
    private void summonHelpers(ServerPlayer player, String unit, int count) {
        String id = SporeUnitCatalog.canonicalizeId(SporeEntityCatalog.fuzzyMatchId(unit));
        if (!SporeUnitCatalog.isDeployableUnit(id)) {
            HivemindAIController.sendSystemFailure(player, Component.m_237110_("spore_ai.text.daf1e35ee905", id));
            return;
        }
        EntityType<?> type = entityType(id);
        if (type == null) {
            HivemindAIController.sendSystemFailure(player, Component.m_237110_("spore_ai.text.97f9633b98cc", id));
            return;
        }
        int unitCost = getDeploymentCost(id);
        if (unitCost <= 0) unitCost = 10;
        int n = Math.max(1, Math.min(count, 8));
        if (!HivemindAIController.tryDeductPoints(player, unitCost * n, false)) {
            HivemindAIController.sendSystemFailure(player, Component.m_237110_("spore_ai.text.400b5e740659",
                    unitCost * n, SporeEntityCatalog.displayName(id)));
            return;
        }
        ServerLevel level = player.m_284548_();
        int spawned = 0;
        for (int i = 0; i < n; i++) {
            Vec3 pos = around(level, player.m_20182_(), 2.5 + ThreadLocalRandom.current().nextDouble() * 3.0);
            if (!(type.m_20615_(level) instanceof Mob mob)) continue;
            mob.m_7678_(pos.f_82479_, pos.f_82480_, pos.f_82481_, player.m_146908_() + 180.0F, 0.0F);
            MindIdentityManager.markHelper(mob, player);
            LivingEntity enemy = enemyOf(player);
            if (enemy != null) mob.m_6710_(enemy);
            if (level.m_7967_(mob)) {
                spawned++;
                level.m_8767_(ParticleTypes.f_123746_, pos.f_82479_, pos.f_82480_ + 0.5, pos.f_82481_, 20, 0.4, 0.4, 0.4, 0.05);
            } else {
                mob.m_146870_();
            }
        }
        // Units that could not be placed are paid back to the player.
        if (spawned < n) {
            HiveWorldData hive = data(player.f_8924_);
            hive.addPlayerPoints(player.m_20148_(), unitCost * (n - spawned));
        }
        if (spawned > 0) {
            player.m_5661_(Component.m_237110_("spore_ai.text.4c58aba48333", spawned, SporeEntityCatalog.displayName(id))
                    .m_130940_(ChatFormatting.ITALIC), true);
        } else {
            HivemindAIController.sendSystemFailure(player, Component.m_237115_("spore_ai.text.78856663ed30"));
        }
    }

    /**
     * Sends n units of the role (any deployable unit when none has it) from the mind's own points.
     * Each unit is paid before it is placed and paid back if the level refuses it.
     */
    private int deployHiveUnits(ServerLevel level, UUID mindId, ServerPlayer player, UnitTacticalRole role, int n,
                                Vec3 center, double distance, LivingEntity target, boolean asHelpers) {
        List<String> pool = unitsFor(role);
        if (pool.isEmpty()) return 0;
        HiveWorldData hive = data(level.m_7654_());
        int sent = 0;
        for (int i = 0; i < n; i++) {
            String id = pool.get(ThreadLocalRandom.current().nextInt(pool.size()));
            EntityType<?> type = entityType(id);
            Vec3 pos = around(level, center, distance);
            if (type == null || !level.m_46805_(BlockPos.m_274446_(pos))) continue;
            if (!(type.m_20615_(level) instanceof Mob mob)) continue;
            int cost = Math.max(0, getDeploymentCost(id));
            if (!hive.tryDeductMindInfectionPoints(mindId, cost)) {
                mob.m_146870_();
                break;
            }
            mob.m_7678_(pos.f_82479_, pos.f_82480_, pos.f_82481_, ThreadLocalRandom.current().nextFloat() * 360.0F, 0.0F);
            if (asHelpers) {
                MindIdentityManager.markHelper(mob, player);
            } else {
                MindAffiliationManager.markDeployed(mob, mindId);
            }
            mob.m_20049_(HIVE_ACTION_TAG);
            if (target != null) mob.m_6710_(target);
            if (level.m_7967_(mob)) {
                sent++;
            } else {
                hive.setMindInfectionPoints(mindId, hive.getMindInfectionPoints(mindId) + cost);
                mob.m_146870_();
            }
        }
        return sent;
    }

    /** Withdraws the hive's own action units of this mind within 128 blocks of the player. */
    private void retreat(ServerPlayer player, UUID mindId) {
        AABB box = player.m_20191_().m_82400_(128.0);
        List<Mob> units = player.m_284548_().m_6443_(Mob.class, box, mob -> mob.m_6084_()
                && mob.m_19880_().contains(HIVE_ACTION_TAG)
                && mindId.equals(MindAffiliationManager.getAffiliatedMindId(mob)));
        for (Mob mob : units) {
            mob.m_6710_(null);
            mob.m_146870_();
        }
        if (!units.isEmpty()) {
            player.m_5661_(Component.m_237113_("菌群退回了地下（" + units.size() + "）。")
                    .m_130940_(ChatFormatting.ITALIC), true);
        }
    }

    /** No spawning while summoning is off or the mind hibernates. */
    private boolean canDeploy(ServerLevel level, UUID mindId, long now) {
        return configTrue(HiveConfig.ENABLE_SUMMON, true) && now >= data(level.m_7654_()).getHibernationUntil(mindId);
    }

    private static List<String> unitsFor(UnitTacticalRole role) {
        List<String> all = SporeUnitCatalog.deployableUnitIds().stream()
                .filter(SporeUnitCatalog::isDeployableUnit)
                .filter(id -> entityType(id) != null)
                .toList();
        List<String> matching = all.stream().filter(id -> UnitTacticalRoleResolver.effectiveRole(id) == role).toList();
        return matching.isEmpty() ? all : matching;
    }

    /** The AI's free-text role ("scout", "tank", "ranged" ...) as a tactical role. */
    private static UnitTacticalRole pickRole(String role, UnitTacticalRole fallback) {
        String r = role == null ? "" : role.trim().toLowerCase(Locale.ROOT);
        if (r.contains("swarm") || r.contains("cheap") || r.contains("scout")) return UnitTacticalRole.CHEAP_SWARM;
        if (r.contains("elite") || r.contains("tank") || r.contains("heavy")) return UnitTacticalRole.ELITE;
        if (r.contains("artillery") || r.contains("ranged") || r.contains("siege")) return UnitTacticalRole.ARTILLERY;
        if (r.contains("priority")) return UnitTacticalRole.PRIORITY;
        if (r.contains("standard") || r.contains("assault") || r.contains("soldier")) return UnitTacticalRole.STANDARD;
        return fallback;
    }

    private static LivingEntity enemyOf(ServerPlayer player) {
        LivingEntity attacker = player.m_21188_();
        if (attacker != null && attacker.m_6084_() && attacker.m_20270_(player) < 32.0) return attacker;
        LivingEntity hurt = player.m_21214_();
        return hurt != null && hurt.m_6084_() ? hurt : null;
    }

    /** A surface point at the given horizontal distance from center, in a random direction. */
    private static Vec3 around(ServerLevel level, Vec3 center, double distance) {
        double angle = ThreadLocalRandom.current().nextDouble(Math.PI * 2.0);
        double x = center.f_82479_ + Math.cos(angle) * distance;
        double z = center.f_82481_ + Math.sin(angle) * distance;
        BlockPos ground = surface(level, (int) Math.floor(x), (int) Math.floor(z));
        return new Vec3(x, ground.m_123342_(), z);
    }

    // ------------------------------------------------------------------ helpers

    private static EntityType<?> entityType(String id) {
        ResourceLocation loc = ResourceLocation.m_135820_(id);
        return loc != null && BuiltInRegistries.f_256780_.m_7804_(loc) ? BuiltInRegistries.f_256780_.m_7745_(loc) : null;
    }

    private static ServerLevel level(MinecraftServer server, String dimension) {
        ResourceLocation id = dimension == null ? null : ResourceLocation.m_135820_(dimension);
        return id == null ? null : server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, id));
    }

    private static UUID activeMind(ServerPlayer player) {
        return player == null ? null : MindIdentityManager.resolveActiveMind(player);
    }

    private static HiveWorldData data(MinecraftServer server) {
        return HiveWorldData.get(server.m_129783_());
    }

    private static int floor(boolean allowOverdraft) {
        return allowOverdraft ? -Math.max(0, configInt(HiveConfig.MAX_OVERDRAFT_POINTS, 5000)) : 0;
    }

    private static int configInt(ForgeConfigSpec.IntValue value, int fallback) {
        try {
            return value != null ? value.get() : fallback;
        } catch (RuntimeException notLoaded) {
            return fallback;
        }
    }

    private static boolean configTrue(ForgeConfigSpec.BooleanValue value, boolean fallback) {
        try {
            return value != null ? value.get() : fallback;
        } catch (RuntimeException notLoaded) {
            return fallback;
        }
    }
}
