package com.sx.sporeaimod;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * A mind's core between death and rebirth. Each destroyed core (Proto or its hive tumour) costs a
 * life; the last one ends in permanent death. Otherwise the native recovery starts where the core
 * fell: first the brain remnant lies in the ground (REMNANT_TICKS), then a hive tumour breaks out
 * and grows (TUMOR_GROWTH_TICKS) into a new Proto of the same mind. Breaking the remnant ends the
 * native recovery and leaves the slow respawn (HiveBrain.ensureProto) after FALLBACK_RESPAWN_TICKS.
 */
@Mod.EventBusSubscriber(modid = "spore_ai")
public final class MindCoreLifecycleService {
    /** The Spore body the tumour grows in; without it the remnant turns straight into a Proto. */
    static final String TUMOR_ENTITY_ID = "spore:mound";
    static final String GENERATION_KEY = "spore_ai_recovery_generation";
    static final String GROWN_AT_KEY = "spore_ai_tumor_grown_at";
    private static final long REMNANT_TICKS = 1200L;
    private static final long TUMOR_GROWTH_TICKS = 6000L;
    private static final long FALLBACK_RESPAWN_TICKS = 12000L;

    private MindCoreLifecycleService() {
    }

    /** Null when the core belongs to no living mind. */
    public static MindCoreLifecycleEvent onTrackedProtoDestroyed(ServerLevel level, Mob proto, long gameTime) {
        UUID mindId = MindIdentityManager.peekMindId(proto);
        return mindId == null ? null : coreDestroyed(level, mindId, proto, gameTime);
    }

    /** Only the tumour of the running recovery counts; one of a retired recovery is an empty husk. */
    public static MindCoreLifecycleEvent onTrackedTumorDestroyed(ServerLevel level, Mob tumor, long gameTime) {
        UUID mindId = MindIdentityManager.peekMindId(tumor);
        if (mindId == null || !isCurrentTumor(HiveWorldData.get(level.m_7654_().m_129783_()), mindId, tumor)) {
            return null;
        }
        return coreDestroyed(level, mindId, tumor, gameTime);
    }

    private static MindCoreLifecycleEvent coreDestroyed(ServerLevel level, UUID mindId, Entity core, long gameTime) {
        ServerLevel overworld = level.m_7654_().m_129783_();
        HiveWorldData data = HiveWorldData.get(overworld);
        if (data.isPermanentlyDead(mindId) || MultiMindWorldData.get(overworld).isArchived(mindId)) return null;
        data.rememberMindLocation(mindId, core);
        int lives = data.recordCoreDeath(mindId);
        BlockPos pos = core.m_20183_();
        if (lives <= 0) {
            MindWorldRebirthManager.archivePermanentlyDeadMind(level, mindId, pos);
            return new MindCoreLifecycleEvent(mindId, true, 0);
        }
        data.beginNativeRecovery(mindId, pos, level.m_46472_().m_135782_().toString());
        // Until the tumour breaks out, the respawn time shows when it will.
        data.setRespawnAt(mindId, gameTime + REMNANT_TICKS);
        return new MindCoreLifecycleEvent(mindId, false, lives);
    }

    /** The remnant was broken: no native rebuild; the core grows back the slow way. */
    static void onRemnantDestroyed(HiveWorldData data, UUID mindId, long gameTime) {
        data.cancelNativeRecovery(mindId);
        data.setRespawnAt(mindId, gameTime + FALLBACK_RESPAWN_TICKS);
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        MinecraftServer server = event.getServer();
        if (event.phase != TickEvent.Phase.END || server == null || server.m_129921_() % 20 != 0) return;
        ServerLevel overworld = server.m_129783_();
        HiveWorldData data = HiveWorldData.get(overworld);
        long now = overworld.m_46467_();
        Map<UUID, Entity> tumors = new HashMap<>();
        List<Entity> husks = new ArrayList<>();
        for (ServerLevel level : server.m_129785_()) {
            for (Entity entity : level.m_8583_()) {
                UUID mindId = MindIdentityManager.peekMindId(entity);
                if (mindId == null || !entity.m_6084_() || !MindIdentityManager.isHiveTumor(entity)) continue;
                if (isCurrentTumor(data, mindId, entity)) tumors.put(mindId, entity);
                else if (entity.getPersistentData().m_128403_(GENERATION_KEY)) husks.add(entity);
            }
        }
        husks.forEach(Entity::m_146870_);
        for (UUID mindId : data.getKnownMindIds()) {
            if (!data.isNativeRecoveryActive(mindId) || data.isPermanentlyDead(mindId)) continue;
            if (!data.isNativeTumorRecovery(mindId)) {
                long due = data.getRespawnAt(mindId);
                if (due >= 0L && now >= due) emergeTumor(server, data, mindId, now);
            } else {
                Entity tumor = tumors.get(mindId);
                if (tumor != null && now >= tumor.getPersistentData().m_128454_(GROWN_AT_KEY)) growProto(data, mindId, tumor);
            }
        }
    }

    /** Loaded tumours of the mind's running recovery with their growth ready tick. */
    static List<Entity> currentTumors(MinecraftServer server, UUID mindId) {
        List<Entity> found = new ArrayList<>();
        if (server == null || mindId == null) return found;
        HiveWorldData data = HiveWorldData.get(server.m_129783_());
        for (ServerLevel level : server.m_129785_()) {
            for (Entity entity : level.m_8583_()) {
                if (entity.m_6084_() && mindId.equals(MindIdentityManager.peekMindId(entity))
                        && MindIdentityManager.isHiveTumor(entity) && isCurrentTumor(data, mindId, entity)) {
                    found.add(entity);
                }
            }
        }
        return found;
    }

    private static boolean isCurrentTumor(HiveWorldData data, UUID mindId, Entity tumor) {
        CompoundTag tag = tumor.getPersistentData();
        return data.isNativeTumorRecovery(mindId) && tag.m_128403_(GENERATION_KEY)
                && tag.m_128342_(GENERATION_KEY).equals(data.getNativeRecoveryGeneration(mindId));
    }

    /** Waits while the origin's chunk is not loaded. */
    private static void emergeTumor(MinecraftServer server, HiveWorldData data, UUID mindId, long now) {
        BlockPos origin = data.getNativeRecoveryOrigin(mindId);
        ServerLevel level = level(server, data.getNativeRecoveryDimension(mindId));
        if (origin == null || level == null || !level.m_46805_(origin)) return;
        ResourceLocation tumorId = ResourceLocation.m_135820_(TUMOR_ENTITY_ID);
        Entity created = tumorId != null && BuiltInRegistries.f_256780_.m_7804_(tumorId)
                ? BuiltInRegistries.f_256780_.m_7745_(tumorId).m_20615_(level) : null;
        if (!(created instanceof Mob tumor)) {
            Mob proto = createProto(level, origin, mindId);
            if (proto != null) data.completeNativeRecovery(mindId, proto);
            return;
        }
        MindIdentityManager.setMindId(tumor, mindId);
        CompoundTag tag = tumor.getPersistentData();
        tag.m_128379_(MindIdentityManager.HIVE_TUMOR_KEY, true);
        tag.m_128362_(GENERATION_KEY, data.getNativeRecoveryGeneration(mindId));
        tag.m_128356_(GROWN_AT_KEY, now + TUMOR_GROWTH_TICKS);
        tumor.m_7678_(origin.m_123341_() + 0.5, origin.m_123342_(), origin.m_123343_() + 0.5, 0.0F, 0.0F);
        if (!level.m_7967_(tumor)) return;
        data.setNativeTumorRecovery(mindId, true);
        data.setRespawnAt(mindId, -1L);
        data.rememberMindLocation(mindId, tumor);
    }

    private static void growProto(HiveWorldData data, UUID mindId, Entity tumor) {
        if (!(tumor.m_9236_() instanceof ServerLevel level)) return;
        BlockPos spawn = HiveBrain.INSTANCE.findSafeSpawnPosition(level, tumor.m_20183_());
        Mob proto = createProto(level, spawn != null ? spawn : tumor.m_20183_(), mindId);
        if (proto == null) return;
        tumor.m_146870_();
        data.completeNativeRecovery(mindId, proto);
    }

    /** The mind's Proto, added to the level at pos with its id already bound, or null. */
    private static Mob createProto(ServerLevel level, BlockPos pos, UUID mindId) {
        ResourceLocation protoId = ResourceLocation.m_135820_("spore:proto");
        if (protoId == null || !BuiltInRegistries.f_256780_.m_7804_(protoId)) return null;
        Entity created = BuiltInRegistries.f_256780_.m_7745_(protoId).m_20615_(level);
        if (!(created instanceof Mob proto)) return null;
        MindIdentityManager.setMindId(proto, mindId);
        proto.m_7678_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5, 0.0F, 0.0F);
        return level.m_7967_(proto) ? proto : null;
    }

    private static ServerLevel level(MinecraftServer server, String dimension) {
        ResourceLocation id = dimension == null ? null : ResourceLocation.m_135820_(dimension);
        return id == null ? null : server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, id));
    }
}
