/*
 * Reacts to entities joining a server level and provides placement, effect and dismissal helpers
 * for hive units. The join handler revives a mind-girl entity whose saved record says dormant or
 * not human: it writes the human state back, takes one dormant totem from the favoured player and
 * queues an urgent event. For spore mobs, it cancels core-node spawns while the linked mind is
 * human or hibernating, and cancels other fresh spawns while that mind hibernates. It also cancels
 * lightning that strikes near helper mobs. The static helpers compute spawn, guard and deep-water
 * positions, play the emerge effect, refund and remove helpers, and grant a random buff.
 */
package com.sx.sporeaimod;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import static com.sx.sporeaimod.HivemindAIController.*;
import static com.sx.sporeaimod.HivemindPlayerEvents.*;

/**
 * The hive mind controller's spawning: entities joining a level, safe spawn and guard
 * positions, the emerge effect, helpers' dismissal and random buffs.
 */
@Mod.EventBusSubscriber(modid = "spore_ai")
public final class HivemindSpawning {

    private HivemindSpawning() {
    }

    /**
     * Registered on the Forge event bus through the class annotation, so it runs for every entity
     * that joins any level. The mind-girl and mob branches are exclusive, and the lightning check
     * after them runs for anything that did not return early.
     */
    @SubscribeEvent
    public static void onEntityJoinLevel(EntityJoinLevelEvent event) {
        // Client-side levels return at once; all bookkeeping below is server-only.
        if (event.getLevel().m_5776_())
            return;

        if (event.getEntity() instanceof HumanoidMindEntity mindGirl) {
            if (event.getLevel() instanceof ServerLevel level) {
                // A mind girl inside the cocoon insertion scope leaves its saved state untouched:
                // no id, location or revival work is done.
                if (MindCocoonInsertionScope.contains(mindGirl)) {
                    return;
                }

                // ensureMindId gives the entity an id before any lookup. The world data always
                // comes from the overworld's saved data, whichever level the entity joined.
                UUID mindId = MindIdentityManager.ensureMindId(mindGirl);
                HiveWorldData data = HiveWorldData.get(level.m_7654_().m_129783_());

                data.rememberMindLocation(mindId, mindGirl);

                // Any join while the record says dormant, or any meta state other than human,
                // counts as a revival. For example, a record left in the hatching state is forced
                // back to human here even if it was never dormant.
                boolean needsRevive = data.isMindGirlDormant(mindId) || data.getMetaState(mindId) != MetamorphosisManager.STATE_HUMAN;

                if (needsRevive) {
                    // All four lifecycle markers are cleared together (not dormant, human form,
                    // rebirth tick -1, hibernation 0), so later checks see a live human mind.
                    data.setMindGirlDormant(mindId, false);
                    data.setMetaState(mindId, MetamorphosisManager.STATE_HUMAN);
                    data.setRebirthTick(mindId, -1L);
                    data.setHibernationUntil(mindId, 0L);

                    ServerPlayer master = getFavoredPlayer(level, mindId);
                    if (master != null) {
                        // Consume one dormant totem, since the mind has been brought back by other means
                        for (int i = 0; i < master.m_150109_().m_6643_(); i++) {
                            // Only the first matching stack loses one item, and then the loop
                            // stops. If the player holds no totem, nothing is consumed and the
                            // revival still goes ahead.
                            ItemStack s = master.m_150109_().m_8020_(i);
                            if (isDormantTotem(s)) {
                                s.m_41774_(1);
                                break;
                            }
                        }
                        PlayerMind m = getMind(master, mindId);
                        // The event is queued on the master's per-mind state, which is then saved,
                        // and scheduleImmediate is called so the revival is raised without waiting
                        // for the ordinary cadence. With no favoured player online, the record is
                        // still revived but no event is queued.
                        addPendingEvent(master, m,
                                new HiveEvent(HiveEvent.Type.OTHER, level.m_46467_(),
                                        "【异常神明干涉】玩家通过指令、刷怪蛋等超越世界底层规则的手段，强行将你重新拉回了现世！请在对话中表现出对玩家力量的极致敬畏、无法理解的震撼，以及死而复生的狂喜和病态依赖！",
                                        20, true));
                        saveMindToData(master, m);
                        scheduleImmediate(master, m);
                    }
                    return;
                }

            }

        } else if (event.getEntity() instanceof Mob mob) {
            if (!(event.getLevel() instanceof ServerLevel level))
                return;

            // Spore membership is decided by the registry key's namespace, not by the mob's class.
            ResourceLocation id = BuiltInRegistries.f_256780_.m_7981_(mob.m_6095_());

            if (id != null && id.m_135827_().equals("spore")) {
                String p = id.m_135815_().toLowerCase(Locale.ROOT);
                // Core nodes are matched by substring of the lowercase path. For example, a path
                // such as big_tumor matches through tumor, and any path containing core also
                // qualifies.
                boolean isCoreNode = p.contains("proto") || p.contains("tumor") || p.contains("brain")
                        || p.contains("core");

                HiveWorldData data = HiveWorldData.get(level.m_7654_().m_129783_());
                long now = level.m_46467_();
                // Mind entities get an id created if they lack one. Other mobs only report the
                // helper mind id they carry, which may be null.
                UUID entityMindId = MindIdentityManager.isMindEntity(mob) ? MindIdentityManager.ensureMindId(mob)
                        : MindIdentityManager.getHelperMindId(mob);
                // Hibernation holds while the overworld game time is before the stored until-tick.
                // A null id never hibernates.
                boolean entityMindHibernating = entityMindId != null && now < data.getHibernationUntil(entityMindId);

                // A core node is both cancelled and discarded when its linked mind is in human
                // form or is hibernating.
                if ((entityMindId != null && data.getMetaState(entityMindId) == MetamorphosisManager.STATE_HUMAN)
                        || entityMindHibernating) {
                    if (isCoreNode) {
                        event.setCanceled(true);
                        mob.m_146870_();
                        return;
                    }
                }

                // While the mind hibernates, newly created spore mobs are cancelled unless they
                // carry one of the three role tags. Mobs restored from disk are exempt from this
                // check.
                if (entityMindHibernating && !event.loadedFromDisk()) {
                    if (!mob.m_19880_().contains("spore_peaceful_helper")
                            && !mob.m_19880_().contains("spore_delusioner_fx")
                            && !mob.m_19880_().contains("spore_sacrificer")) {
                        event.setCanceled(true);
                        return;
                    }
                }
            }
        }
        // A lightning bolt is cancelled, so it never enters the level, when its bounding box grown
        // by 20 blocks on every side contains any mob tagged spore_helper.
        if (event.getEntity() instanceof LightningBolt bolt
                && event.getLevel() instanceof ServerLevel lvl) {
            AABB bolt_20_bounds = bolt.m_20191_().m_82400_(20.0D);

            List<Mob> nearbyHelpers = lvl.m_6443_(Mob.class, bolt_20_bounds,
                    m -> m.m_19880_().contains("spore_helper"));

            if (!nearbyHelpers.isEmpty()) {
                event.setCanceled(true);
            }
        }
    }

    /**
     * The offset uses the raw look vector's x and z, so pitch shortens it. For example, looking 60
     * degrees down gives cos 60 = 0.5, so a distance of 4 moves only about 2 blocks ahead. The y
     * used for the target block is the player's own.
     */
    static Vec3 getSafeSpawnPosNear(ServerLevel level, ServerPlayer player, double distance) {
        Vec3 look = player.m_20154_();
        Vec3 spawn = player.m_20182_().m_82520_(look.f_82479_ * distance, 0.0, look.f_82481_ * distance);
        BlockPos target = BlockPos.m_274561_(spawn.f_82479_, player.m_20186_(), spawn.f_82481_);
        // Fall back to the player's own position when the spot ahead is obstructed
        if (!level.m_8055_(target).m_60812_(level, target).m_83281_()
                || !level.m_8055_(target.m_7494_()).m_60812_(level, target.m_7494_()).m_83281_()) {
            // Both the target block and the one above it must have empty collision shapes.
            // Otherwise both the position and the block fall back to the player's own.
            spawn = player.m_20182_();
            target = player.m_20183_();
        }
        // The scan starts two blocks above the target and walks down through empty-collision
        // blocks, stopping at the first solid block or at the world's minimum height. For example,
        // a target at y 64 on ground at y 63 checks 66, 65 and 64, stops at 63, and returns y 64.
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos(target.m_123341_(), target.m_123342_() + 2,
                target.m_123343_());
        while (cursor.m_123342_() > level.m_141937_() && level.m_8055_(cursor).m_60812_(level, cursor).m_83281_()) {
            cursor.m_122173_(Direction.DOWN);
        }
        // x and z keep the fractional values from spawn, and only y comes from the column scan.
        return new Vec3(spawn.f_82479_, cursor.m_123342_() + 1.0, spawn.f_82481_);
    }

    /**
     * Places the guard point distance blocks from the player toward the calamity, on the
     * horizontal plane. When the calamity is almost straight above or below (squared horizontal
     * length under 0.01, so closer than 0.1 blocks), the reverse of the player's look direction is
     * used instead.
     */
    static Vec3 getCalamityGuardPosition(ServerLevel level, ServerPlayer player, Mob calamity, double distance) {
        Vec3 relative = calamity.m_20182_().m_82546_(player.m_20182_());
        Vec3 horizontal = new Vec3(relative.f_82479_, 0.0, relative.f_82481_);
        if (horizontal.m_82556_() < 0.01) {
            Vec3 look = player.m_20154_();
            horizontal = new Vec3(-look.f_82479_, 0.0, -look.f_82481_);
        }
        horizontal = horizontal.m_82541_();
        double x = player.m_20185_() + horizontal.f_82479_ * distance;
        double z = player.m_20189_() + horizontal.f_82481_ * distance;
        ResourceLocation id = BuiltInRegistries.f_256780_.m_7981_(calamity.m_6095_());
        // A type with no registry key gets an empty path, which falls into the surface-height
        // branch.
        String path = id == null ? "" : id.m_135815_();
        // When deep water is required, water calamities skip the height rule and search up to 64
        // blocks around the guard point at the calamity's own height. The result is null when no
        // column is found.
        if (requiresDeepWater() && isWaterCalamity(id)) {
            return findNearestDeepWater(level, new Vec3(x, calamity.m_20186_(), z), 64);
        }
        double y;
        // Flying calamities hover above; the rest stand on the surface
        if (!path.equals("hindenburg") && !path.equals("verfall")) {
            y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, (int) Math.floor(x), (int) Math.floor(z));
        } else {
            // Flyers stay at least 8 blocks above the player but never drop below their current
            // height. For example, a calamity at y 90 with the player at y 70 gives max(90, 78) =
            // 90.
            y = Math.max(calamity.m_20186_(), player.m_20186_() + 8.0);
        }
        return new Vec3(x, y, z);
    }

    /**
     * Same placement rules as the guard position, but the point is ahead along the player's look.
     * A straight up or down look falls back to +z, and water calamities search up to 128 blocks
     * from the player. Unlike the guard helper, calamityId must be non-null here, because its path
     * is read directly.
     */
    private static Vec3 getCalamitySpawnPos(ServerLevel level, ServerPlayer player, ResourceLocation calamityId,
            double distance) {
        if (requiresDeepWater() && isWaterCalamity(calamityId)) {
            return findNearestDeepWater(level, player.m_20182_(), 128);
        }
        Vec3 look = player.m_20154_();
        Vec3 horizontal = new Vec3(look.f_82479_, 0.0, look.f_82481_);
        if (horizontal.m_82556_() < 0.01) {
            horizontal = new Vec3(0.0, 0.0, 1.0);
        }
        horizontal = horizontal.m_82541_();
        double x = player.m_20185_() + horizontal.f_82479_ * distance;
        double z = player.m_20189_() + horizontal.f_82481_ * distance;
        String path = calamityId.m_135815_();
        double y;
        if (!path.equals("hindenburg") && !path.equals("verfall")) {
            y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, (int) Math.floor(x), (int) Math.floor(z));
        } else {
            y = player.m_20186_() + 8.0;
        }
        return new Vec3(x, y, z);
    }

    /**
     * Only the four listed paths in the spore namespace count as water calamities. A null id or
     * any other namespace gives false.
     */
    static boolean isWaterCalamity(ResourceLocation id) {
        if (id != null && "spore".equals(id.m_135827_())) {
            return switch (id.m_135815_()) {
                case "gazenbreacher", "kraken", "grakensenker", "leviathan" -> true;
                default -> false;
            };
        }
        return false;
    }

    static boolean isWaterCalamity(Mob mob) {
        return isWaterCalamity(BuiltInRegistries.f_256780_.m_7981_(mob.m_6095_()));
    }

    /**
     * A config entry that is null reads as false, so deep-water placement is then never forced.
     */
    static boolean requiresDeepWater() {
        return HiveConfig.REQUIRE_DEEP_WATER_FOR_AQUATIC_CALAMITIES != null
                && HiveConfig.REQUIRE_DEEP_WATER_FOR_AQUATIC_CALAMITIES.get();
    }

    // Searches rings of growing radius around the center for a water column; null when none is found
    static Vec3 findNearestDeepWater(ServerLevel level, Vec3 center, int radius) {
        BlockPos base = BlockPos.m_274446_(center);
        // Rings grow by 4 blocks, and each takes max(8, 2 × ring) evenly spaced samples. For
        // example, ring 0 is just the centre, ring 4 takes 8 samples and ring 64 takes 128, so a
        // radius of 64 covers 17 rings.
        for (int ring = 0; ring <= radius; ring += 4) {
            int samples = ring == 0 ? 1 : Math.max(8, ring * 2);
            for (int sample = 0; sample < samples; sample++) {
                double angle = 6.283185307179586 * sample / samples;
                int x = base.m_123341_() + (int) Math.round(Math.cos(angle) * ring);
                int z = base.m_123343_() + (int) Math.round(Math.sin(angle) * ring);
                // Each sample column is scanned top down, from 24 above to 32 below the centre and
                // kept inside the build limits. The first qualifying block found wins, and the
                // returned point is centred on that block in x and z.
                for (int y = Math.min(level.m_151558_() - 3, base.m_123342_() + 24);
                        y >= Math.max(level.m_141937_() + 2, base.m_123342_() - 32); y--) {
                    BlockPos candidate = new BlockPos(x, y, z);
                    if (isDeepWaterColumn(level, candidate)) {
                        return new Vec3(x + 0.5, y, z + 0.5);
                    }
                }
            }
        }
        return null;
    }

    /**
     * A position counts as deep water only when it, the block above, and the two blocks below all
     * hold water-tagged fluid: four stacked water blocks.
     */
    private static boolean isDeepWaterColumn(ServerLevel level, BlockPos pos) {
        return level.m_6425_(pos).m_205070_(FluidTags.f_13131_)
                && level.m_6425_(pos.m_7494_()).m_205070_(FluidTags.f_13131_)
                && level.m_6425_(pos.m_7495_()).m_205070_(FluidTags.f_13131_)
                && level.m_6425_(pos.m_6625_(2)).m_205070_(FluidTags.f_13131_);
    }

    /**
     * The y difference is ignored, so points stacked vertically are at distance 0.
     */
    static double horizontalDistance(Vec3 first, Vec3 second) {
        double dx = first.f_82479_ - second.f_82479_;
        double dz = first.f_82481_ - second.f_82481_;
        return Math.sqrt(dx * dx + dz * dz);
    }

    /**
     * Three sounds are played at pitch 0.5 at the position. The block-particle burst uses the
     * block 0.2 below the feet, or a fixed default block state when that spot is air or fails the
     * state test.
     */
    static void spawnEmergeEffect(ServerLevel level, Vec3 pos, Entity mob) {
        level.m_5594_(null, BlockPos.m_274446_(pos), SoundEvents.f_144206_, SoundSource.HOSTILE, 1.2F, 0.5F);
        level.m_5594_(null, BlockPos.m_274446_(pos), SoundEvents.f_215735_, SoundSource.HOSTILE, 1.2F, 0.5F);
        level.m_5594_(null, BlockPos.m_274446_(pos), SoundEvents.f_12388_, SoundSource.HOSTILE, 1.5F, 0.5F);
        BlockPos posUnder = BlockPos.m_274561_(pos.f_82479_, pos.f_82480_ - 0.2, pos.f_82481_);
        BlockState stateUnder = level.m_8055_(posUnder);
        if (stateUnder.m_60795_() || !stateUnder.m_60804_(level, posUnder)) {
            stateUnder = Blocks.f_50493_.m_49966_();
        }
        level.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_, stateUnder), pos.f_82479_, pos.f_82480_ + 0.5,
                pos.f_82481_, 150, 0.4, 0.2, 0.4, 0.05);
        level.m_8767_(ParticleTypes.f_123784_, pos.f_82479_, pos.f_82480_ + 1.0, pos.f_82481_, 100, 0.5, 0.5, 0.5, 0.01);
        level.m_8767_(ParticleTypes.f_123755_, pos.f_82479_, pos.f_82480_ + 1.0, pos.f_82481_, 60, 0.4, 0.1, 0.4, 0.02);
        // Living mobs are moved to pos, given a small upward velocity with the field flag set, and
        // given two hidden effects lasting 60 ticks.
        if (mob instanceof LivingEntity living) {
            living.m_6021_(pos.f_82479_, pos.f_82480_, pos.f_82481_);
            living.m_20334_(0.0, 0.05, 0.0);
            living.f_19812_ = true;
            living.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 60, 10, false, false, false));
            living.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 60, 5, false, false, false));
        }
    }

    /**
     * The refund, the enchanter cleanup and the particles all happen before the entity is
     * discarded. The mob's idle counter is then dropped by UUID.
     */
    static void dismissHelper(ServerPlayer player, Mob helper, PlayerMind mind) {
        ResourceLocation entityId = BuiltInRegistries.f_256780_.m_7981_(helper.m_6095_());
        if (entityId != null) {
            // Refund a third of the deployment cost
            int cost = HiveBrain.INSTANCE.getDeploymentCost(entityId.toString());
            // For example, a cost of 10 refunds 3 and a cost of 2 refunds 1, because the floor is
            // 1. A helper whose type has no registry key refunds nothing.
            HiveBrain.INSTANCE.addInfectionPoints(player, Math.max(1, cost / 3));
        }
        // Removing an enchanter also ends its active window. If an enchant was pending, its cost
        // goes back to the player's points in the overworld data and all pending fields are
        // cleared.
        if (helper.m_19880_().contains("spore_enchanter")) {
            mind.enchanterActiveUntil = 0L;
            if (!mind.pendingEnchantId.isBlank()) {
                HiveWorldData.get(player.m_284548_().m_7654_().m_129783_())
                        .addPlayerPoints(player.m_20148_(), mind.pendingEnchantCost);
                mind.pendingEnchantId = "";
                mind.pendingEnchantLevel = 0;
                mind.pendingEnchantCost = 0;
            }
        }
        player.m_284548_()
                .m_8767_(ParticleTypes.f_123755_, helper.m_20185_(), helper.m_20186_() + 1.0, helper.m_20189_(), 25,
                        0.5, 0.5, 0.5, 0.05);
        helper.m_146870_();
        mind.helperIdleTicks.remove(helper.m_20148_());
    }

    /**
     * The yandere pool has four base effects and the other pool has two. Each effect is dropped if
     * any blacklist entry, trimmed and lowercased, equals either its full namespaced id or its
     * bare path, so an entry written either way matches.
     */
    static void applyRandomBuff(ServerPlayer player, boolean yandere) {
        MobEffect[] baseEffects = yandere
                ? new MobEffect[]{MobEffects.f_19605_, MobEffects.f_19600_, MobEffects.f_19596_, MobEffects.f_19606_}
                : new MobEffect[]{MobEffects.f_19605_, MobEffects.f_19596_};
        List<MobEffect> pool = new ArrayList<>();
        List<? extends String> blacklist = HiveConfig.BUFF_BLACKLIST != null ? HiveConfig.BUFF_BLACKLIST.get()
                : List.of();
        for (MobEffect effect : baseEffects) {
            ResourceLocation id = BuiltInRegistries.f_256974_.m_7981_(effect);
            if (id != null) {
                boolean isBlacklisted = false;
                for (String entry : blacklist) {
                    String cleanEntry = entry.trim().toLowerCase(Locale.ROOT);
                    if (cleanEntry.equals(id.toString()) || cleanEntry.equals(id.m_135815_())) {
                        isBlacklisted = true;
                        break;
                    }
                }
                if (!isBlacklisted) {
                    pool.add(effect);
                }
            }
        }
        // If every effect is blacklisted, no buff is given.
        if (pool.isEmpty()) {
            return;
        }
        MobEffect chosen = pool.get(ThreadLocalRandom.current().nextInt(pool.size()));
        // The effect lasts 1200 ticks, which is 60 seconds at 20 ticks per second, with amplifier
        // 1 for yandere and 0 otherwise.
        player.m_7292_(new MobEffectInstance(chosen, 1200, yandere ? 1 : 0, false, true, true));
    }
}
