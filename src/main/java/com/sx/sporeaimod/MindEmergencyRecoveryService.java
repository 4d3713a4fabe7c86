/*
 * Runs an admin recovery that rebuilds a mind's Proto core. It resolves the query to a mind id and
 * reads that mind's flags from HiveWorldData and MultiMindWorldData. It then decides whether
 * recovery is allowed, picks an origin and dimension, and requires loaded chunks and a safe spawn
 * position. For an interrupted cocoon it also checks the cocoon entity. Hive state changes only
 * inside the completion callback handed to MindEmergencyRecoveryRules.completeAfterInsertion,
 * together with retiring the old recovery generation. Every rejection goes through fail and
 * returns 0; success returns 1.
 */
package com.sx.sporeaimod;

import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;

/**
 * Admin command that rebuilds a mind's Proto core when it has no live core
 * and is neither archived nor permanently dead.
 */
public final class MindEmergencyRecoveryService {
    private MindEmergencyRecoveryService() {
    }

    public static int recover(CommandSourceStack source, String query) {
        // Permission level 2 is required, as the error text states; the check runs before the
        // query is resolved.
        if (!source.m_6761_(2)) {
            return fail(source, "需要管理员权限（等级 2）。");
        }
        MinecraftServer server = source.m_81377_();
        MindCommandResolver.Resolution resolution =
                MindCommandResolver.resolve(server, query);
        // An ambiguous name and a missing mind get different messages, so the operator knows
        // whether a full MindId would help.
        if (!resolution.found()) {
            return fail(source, resolution.status()
                    == MindCommandResolver.Status.AMBIGUOUS
                    ? "心智名称不唯一，请指定完整 MindId。"
                    : "未找到指定心智，请指定已有心智的 MindId 或名称。");
        }
        UUID mindId = resolution.mindId();
        HiveWorldData hive = HiveWorldData.get(server.m_129783_());
        MultiMindWorldData multiMind = MultiMindWorldData.get(server.m_129783_());
        boolean known = hive.getKnownMindIds().contains(mindId);
        boolean archived = multiMind.isArchived(mindId);
        boolean permanentlyDead = hive.isPermanentlyDead(mindId);
        // Any meta state other than STATE_NONE counts as transformed, including STATE_HATCHING.
        // The separate interruptedCocoon flag lets the second clause below admit a hatching cocoon
        // whatever mayRecover decides.
        boolean transformed = hive.getMetaState(mindId) != MetamorphosisManager.STATE_NONE;
        boolean interruptedCocoon = hive.getMetaState(mindId) == MetamorphosisManager.STATE_HATCHING;
        boolean liveCore = hasLiveCore(server, mindId);
        boolean nativeRecoveryActive = hive.isNativeRecoveryActive(mindId);
        // A negative respawn tick means nothing is scheduled; a tick of 0 still counts as
        // scheduled.
        boolean respawnScheduled = hive.getRespawnAt(mindId) >= 0L;
        // Recovery proceeds if mayRecover allows it, or if the mind is a known, unarchived, not
        // permanently dead, hatching cocoon that has no live core.
        if (!MindEmergencyRecoveryRules.mayRecover(
                known, archived, permanentlyDead, transformed, liveCore,
                nativeRecoveryActive, respawnScheduled)
                && !(known && !archived && !permanentlyDead && interruptedCocoon
                && !liveCore)) {
            // Reasons are reported in a fixed order: archived, permanently dead, transformed, live
            // core, then the generic "no recovery transaction" message.
            if (archived) {
                return fail(source, "该心智已归档，不能使用应急恢复。");
            }
            if (permanentlyDead) {
                return fail(source, "该心智已永久死亡，不能使用应急恢复。");
            }
            if (transformed) {
                return fail(source, "该心智处于转化或人形状态，不能重建 Proto。");
            }
            if (liveCore) {
                return fail(source, "该心智已有存活核心，无需重复恢复。");
            }
            return fail(source, "该心智当前没有恢复事务；未加载本身不代表死亡。");
        }
        // The mind cap is checked before any state is touched, so hitting the limit leaves the
        // existing recovery state intact, as the message says.
        if (HiveBrain.INSTANCE.countMindEntities(server)
                >= HiveConfig.MAX_MIND_COUNT.get()) {
            return fail(source, "已达到当前世界的心智数量上限，原恢复状态已保留。");
        }
        // The native recovery origin and dimension are used only while native recovery is active
        // and the mind is not a cocoon; otherwise both stay null and force the fallback.
        BlockPos preferredOrigin = nativeRecoveryActive && !interruptedCocoon
                ? hive.getNativeRecoveryOrigin(mindId) : null;
        String preferredDimension = nativeRecoveryActive && !interruptedCocoon
                ? hive.getNativeRecoveryDimension(mindId) : null;
        // The fallback also applies when native recovery is active but either stored value is
        // missing.
        if (preferredOrigin == null || preferredDimension == null) {
            // Interrupted cocoons and missing native-recovery origins fall back
            // to the mind's last known location.
            HiveWorldData.MindLocation known_location =
                    hive.getLastKnownMindLocation(mindId);
            if (known_location == null) {
                return fail(source, "该心智没有可用的原生恢复位置或历史位置。");
            }
            preferredOrigin = new BlockPos(known_location.x(), known_location.y(),
                    known_location.z());
            preferredDimension = known_location.dimension();
        }
        // A dimension string that cannot be parsed yields a null id, which short-circuits to a
        // null level and the "dimension unavailable" failure.
        ResourceLocation levelId = ResourceLocation.m_135820_(preferredDimension);
        ServerLevel spawnLevel = levelId == null ? null
                : server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, levelId));
        if (spawnLevel == null) {
            return fail(source, "该心智记录的维度当前不可用。");
        }
        // This only checks chunks and never loads them, so an operator may need to visit the
        // location before retrying.
        if (!spawnSearchLoaded(spawnLevel, preferredOrigin)) {
            return fail(source, "恢复位置周围区块尚未加载，请先前往该心智记录的位置再重试。");
        }
        if (interruptedCocoon) {
            Entity cocoon = findCocoon(server, hive.getCocoonEntityId(mindId));
            // A cocoon that cannot be found counts as an exact identity match, so canRebuild
            // decides on the remaining flags alone.
            boolean exactIdentity = cocoon == null
                    || mindId.equals(MindIdentityManager.peekMindId(cocoon));
            if (!MindCocoonRecoveryRules.canRebuild(
                    known, archived, permanentlyDead, interruptedCocoon, liveCore,
                    true, cocoon != null, cocoon != null && cocoon.m_6084_(),
                    exactIdentity)) {
                // The error key depends on identity: a matching cocoon that blocks rebuilding
                // reports it as alive; otherwise it reports an identity mismatch.
                return fail(source, Component.m_237115_(exactIdentity
                        ? "spore_ai.recovery.cocoon_alive"
                        : "spore_ai.recovery.cocoon_identity_mismatch"));
            }
        }
        // Recovery still requires a safe spawn position near the chosen origin.
        BlockPos spawn = HiveBrain.INSTANCE.findSafeSpawnPosition(
                spawnLevel, preferredOrigin);
        if (spawn == null) {
            return fail(source, "恢复位置周围没有安全的核心生成位置。");
        }
        // The proto entity type is looked up by id at runtime, so recovery fails cleanly when that
        // type is not registered.
        ResourceLocation protoId = ResourceLocation.m_135820_("spore:proto");
        if (protoId == null || !BuiltInRegistries.f_256780_.m_7804_(protoId)) {
            return fail(source, "当前未注册 Spore Proto 实体，无法恢复。");
        }
        Entity created = BuiltInRegistries.f_256780_.m_7745_(protoId).m_20615_(
                spawnLevel);
        // The created entity must be a Mob; any other result, including null, fails before
        // anything is bound to the mind.
        if (!(created instanceof Mob proto)) {
            return fail(source, "无法创建 Spore Proto 实体。");
        }
        MindIdentityManager.setMindId(proto, mindId);
        // Adding 0.5 centres the core on the block, so spawn (10, 64, -3) places it at (10.5, 64,
        // -2.5) with zero yaw and pitch.
        proto.m_7678_(spawn.m_123341_() + 0.5, spawn.m_123342_(), spawn.m_123343_() + 0.5,
                0.0F, 0.0F);
        // The generation is captured before insertion, so the fence retires the pipeline that was
        // current when recovery started.
        UUID recoveryGeneration = hive.getNativeRecoveryGeneration(mindId);
        // The first lambda inserts the Proto and the second mutates hive state. A false result
        // means the core did not join the world, and the message reports the original state as
        // kept.
        boolean inserted = MindEmergencyRecoveryRules.completeAfterInsertion(
                () -> spawnLevel.m_7967_(proto), () -> {
                    if (interruptedCocoon) {
                        hive.setMetaState(mindId, MetamorphosisManager.STATE_NONE);
                        hive.setCocoonEntityId(mindId, null);
                        hive.setCocoonHatchTick(mindId, -1L);
                        // The body stage drops back to CORE_ONLY only from FIRST_COCOON; other
                        // stages are left unchanged.
                        if (hive.getBodyStage(mindId) == MindBodyStage.FIRST_COCOON) {
                            hive.setBodyStage(mindId, MindBodyStage.CORE_ONLY);
                        }
                    }
                    // Mutate protected hive state only after the identity-bound
                    // Proto is live; cocoon recovery also exits its meta phase here.
                    if (nativeRecoveryActive) {
                        // Native recovery is completed through its own path; without it the Proto
                        // is registered as an ordinary respawn.
                        hive.completeNativeRecovery(mindId, proto);
                    } else {
                        hive.registerRespawnedProto(mindId, proto);
                    }
                    hive.rememberMindLocation(mindId, proto);
                    // Retire the old pipeline only after the replacement is live.
                    MindEmergencyRecoveryFence.retire(
                            server, mindId, recoveryGeneration);
                });
        if (!inserted) {
            return fail(source, "核心加入世界失败；原恢复状态已保留，可重试。");
        }
        // The success key depends on the cocoon case, and the mind's name is the argument to the
        // translated text.
        source.m_288197_(() -> Component.m_237110_(interruptedCocoon
                ? "spore_ai.recovery.cocoon_restored" : "spore_ai.text.4db3082dd3af",
                hive.getMindName(mindId)), true);
        return 1;
    }

    /**
     * Returns the first entity with the cocoon's UUID found in any level, or null for a null id or
     * no match.
     */
    private static Entity findCocoon(MinecraftServer server, UUID cocoonId) {
        if (cocoonId == null) {
            return null;
        }
        for (ServerLevel level : server.m_129785_()) {
            Entity cocoon = level.m_8791_(cocoonId);
            if (cocoon != null) {
                return cocoon;
            }
        }
        return null;
    }

    /**
     * Scans every entity in every level. Hive tumours are excluded, so a mind whose only living
     * entities are tumours counts as having no live core.
     */
    private static boolean hasLiveCore(MinecraftServer server, UUID mindId) {
        for (ServerLevel level : server.m_129785_()) {
            for (Entity entity : level.m_8583_()) {
                if (entity.m_6084_()
                        && MindIdentityManager.isMindEntity(entity)
                        && !MindIdentityManager.isHiveTumor(entity)
                        && mindId.equals(MindIdentityManager.peekMindId(entity))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Takes a 16-block margin on each side, converted with floorDiv so negative coordinates round
     * down. For x = 5 the chunk range is floorDiv(-11, 16) = -1 to floorDiv(21, 16) = 1, three
     * columns, giving nine checks when z behaves alike. For x = -20 the minimum is floorDiv(-36,
     * 16) = -3.
     */
    private static boolean spawnSearchLoaded(ServerLevel level, BlockPos center) {
        // Every chunk within 16 blocks horizontally must already be loaded;
        // this only checks and never loads a chunk.
        int minChunkX = Math.floorDiv(center.m_123341_() - 16, 16);
        int maxChunkX = Math.floorDiv(center.m_123341_() + 16, 16);
        int minChunkZ = Math.floorDiv(center.m_123343_() - 16, 16);
        int maxChunkZ = Math.floorDiv(center.m_123343_() + 16, 16);
        for (int chunkX = minChunkX; chunkX <= maxChunkX; chunkX++) {
            for (int chunkZ = minChunkZ; chunkZ <= maxChunkZ; chunkZ++) {
                // Each chunk is tested at its corner block, using the centre's y level.
                if (!level.m_46805_(new BlockPos(chunkX * 16, center.m_123342_(),
                        chunkZ * 16))) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Sends the literal text as an error and returns 0, the command's failure result.
     */
    private static int fail(CommandSourceStack source, String message) {
        source.m_81352_(Component.m_237113_(message));
        return 0;
    }

    /**
     * Overload for translated components, used for the cocoon-specific errors.
     */
    private static int fail(CommandSourceStack source, Component message) {
        source.m_81352_(message);
        return 0;
    }
}
