package com.sx.sporeaimod;

import com.sx.sporeaimod.network.PacketDistributor;

import java.util.Comparator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Riding friendly calamities. With the protective bond reached, an empty-handed right-click on a
 * calamity of the player's mind puts the player on its head seat as a manual rider; key J then uses
 * the mount's own attack on what the rider looks at. The mount remembers its rider in its persistent
 * data on the server; the client learns it from SyncMountPayload. Once the server confirms the player's
 * head seat, the client asks for his mind girl's seat on the same mount; she gets off when he is released.
 */
@Mod.EventBusSubscriber(modid = "spore_ai")
public final class SporeRideManager {
    private static final String RIDER_KEY = "spore_ai_manual_rider";
    private static final String SKILL_READY_KEY = "spore_ai_mount_skill_ready";
    private static final int SKILL_COOLDOWN_TICKS = 60;
    private static final double SKILL_RANGE = 32.0;
    /** Head seats are only taken on a mount this close to the player. */
    private static final double SEAT_REACH = 16.0;

    /** Server: rider UUID to the mount it was put on. */
    private static final Map<UUID, Entity> MOUNTS = new ConcurrentHashMap<>();
    /** Client: mount network id to rider network id. */
    private static final Map<Integer, Integer> CLIENT_RIDERS = new ConcurrentHashMap<>();

    private SporeRideManager() {
    }

    @SubscribeEvent
    public static void onEntityInteract(PlayerInteractEvent.EntityInteract event) {
        if (event.getLevel().m_5776_() || event.getHand() != InteractionHand.MAIN_HAND) return;
        if (!(event.getEntity() instanceof ServerPlayer player) || !(event.getTarget() instanceof Mob mount)) return;
        // Sneaking with an empty hand is the helper's own interaction, so it never mounts.
        if (!event.getItemStack().m_41619_() || player.m_6144_() || player.m_20202_() != null) return;
        if (!mountsEnabled() || !isFriendlyCalamity(player, mount)) return;
        if (!hasBond(player)) {
            player.m_5661_(Component.m_237115_("spore_ai.mount.bond_required"), true);
            return;
        }
        if (mount(player, mount)) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.SUCCESS);
        }
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) return;
        Entity mount = MOUNTS.get(player.m_20148_());
        if (mount == null) return;
        boolean riding = player.m_6084_() && mount.m_6084_() && player.m_20202_() == mount;
        if (riding && player.m_6144_()) {
            // Sneaking brings a flying or swimming mount down first; on the ground it dismounts.
            if (isAirOrWaterMount(mount) && !mount.m_20096_()) {
                mount.m_20334_(0.0, -0.35, 0.0);
                return;
            }
            player.m_8127_();
            riding = false;
        }
        if (!riding) release(player, mount);
    }

    /** Both sides: the player rides this vehicle as the manual rider it was seated as. */
    public static boolean isManualRider(Entity vehicle, Player player) {
        if (vehicle == null || player == null || player.m_20202_() != vehicle) return false;
        CompoundTag tag = vehicle.getPersistentData();
        if (tag.m_128403_(RIDER_KEY) && player.m_20148_().equals(tag.m_128342_(RIDER_KEY))) return true;
        Integer rider = CLIENT_RIDERS.get(vehicle.m_19879_());
        return rider != null && rider == player.m_19879_();
    }

    /** Key J: the mount attacks the nearest foe in front of the rider, then cools down. */
    public static void useMountedSkill(ServerPlayer player, int vehicleId) {
        if (player == null) return;
        Entity vehicle = player.m_20202_();
        if (vehicle == null || vehicle.m_19879_() != vehicleId || !(vehicle instanceof Mob mount)
                || !mount.m_6084_() || !isManualRider(mount, player)) {
            return;
        }
        if (HiveConfig.ENABLE_MOUNT_SKILLS != null && !HiveConfig.ENABLE_MOUNT_SKILLS.get()) {
            player.m_5661_(Component.m_237115_("spore_ai.mount.skill_disabled"), true);
            return;
        }
        long now = player.m_284548_().m_46467_();
        CompoundTag tag = mount.getPersistentData();
        long ready = tag.m_128454_(SKILL_READY_KEY);
        if (now < ready) {
            player.m_5661_(Component.m_237110_("spore_ai.mount.skill_cooldown", (ready - now + 19) / 20), true);
            return;
        }
        LivingEntity target = findSkillTarget(player, mount);
        if (target == null) {
            player.m_5661_(Component.m_237115_("spore_ai.mount.no_target"), true);
            return;
        }
        tag.m_128356_(SKILL_READY_KEY, now + SKILL_COOLDOWN_TICKS);
        mount.m_6710_(target);
        mount.m_7327_(target);
        PacketDistributor.sendToPlayer(player, new SiegerAnimationPayloads.Attack(mount.m_19879_()));
        player.m_5661_(Component.m_237110_("spore_ai.mount.skill_used", target.m_7755_()), true);
    }

    /**
     * Server: a client asks for a head seat on the calamity seat.entityId (checked against its
     * UUID): for the player itself, or with humanoid for the player's mind girl standing nearby.
     */
    public static void acceptHeadSeat(ServerPlayer player, CalamitySeatPayloads.Seat seat) {
        if (player == null || seat == null || !mountsEnabled()) return;
        Entity target = player.m_284548_().m_6815_(seat.entityId());
        if (!(target instanceof Mob mount) || !mount.m_6084_() || !mount.m_20148_().equals(seat.uuid())
                || player.m_20280_(mount) > SEAT_REACH * SEAT_REACH || !isFriendlyCalamity(player, mount)) {
            return;
        }
        if (!hasBond(player)) {
            player.m_5661_(Component.m_237115_("spore_ai.mount.bond_required"), true);
            return;
        }
        if (!seat.humanoid()) {
            if (player.m_20202_() == null) mount(player, mount);
            return;
        }
        UUID mindId = MindIdentityManager.resolveActiveMind(player);
        HumanoidMindEntity girl = player.m_284548_().m_6443_(HumanoidMindEntity.class,
                        mount.m_20191_().m_82400_(SEAT_REACH),
                        g -> g.m_6084_() && g.m_20202_() == null && mindId != null
                                && mindId.equals(MindIdentityManager.peekMindId(g)))
                .stream().min(Comparator.comparingDouble(g -> g.m_20280_(mount))).orElse(null);
        if (girl != null && girl.m_20329_(mount)) {
            girl.m_21573_().m_26573_();
            PacketDistributor.sendToPlayer(player, new CalamitySeatPayloads.Seat(mount.m_19879_(), mount.m_20148_(), true));
        }
    }

    /** Client: the server confirmed a head seat; the player's own one asks for his mind girl's beside it. */
    public static void clientHeadSeat(CalamitySeatPayloads.Seat seat) {
        if (seat != null && !seat.humanoid()) {
            PacketDistributor.sendToServer(new CalamitySeatPayloads.Seat(seat.entityId(), seat.uuid(), true));
        }
    }

    /** Client: SyncMountPayload's content. */
    public static void clientSyncMount(int vehicleId, int riderId, boolean mounted) {
        if (mounted) {
            CLIENT_RIDERS.put(vehicleId, riderId);
        } else {
            CLIENT_RIDERS.remove(vehicleId, riderId);
        }
    }

    private static boolean mount(ServerPlayer player, Mob mount) {
        if (!player.m_20329_(mount)) return false;
        mount.m_6710_(null);
        mount.m_21573_().m_26573_();
        mount.getPersistentData().m_128362_(RIDER_KEY, player.m_20148_());
        MOUNTS.put(player.m_20148_(), mount);
        PacketDistributor.sendToPlayer(player, new Sporeai.SyncMountPayload(mount.m_19879_(), player.m_19879_(), true));
        PacketDistributor.sendToPlayer(player, new CalamitySeatPayloads.Seat(mount.m_19879_(), mount.m_20148_(), false));
        return true;
    }

    private static void release(ServerPlayer player, Entity mount) {
        MOUNTS.remove(player.m_20148_());
        CompoundTag tag = mount.getPersistentData();
        if (tag.m_128403_(RIDER_KEY) && player.m_20148_().equals(tag.m_128342_(RIDER_KEY))) {
            tag.m_128473_(RIDER_KEY);
        }
        PacketDistributor.sendToPlayer(player, new Sporeai.SyncMountPayload(mount.m_19879_(), player.m_19879_(), false));
        // His mind girl seated beside him gets off the same mount.
        UUID mindId = MindIdentityManager.resolveActiveMind(player);
        for (Entity passenger : mount.m_20197_()) {
            if (passenger instanceof HumanoidMindEntity girl && mindId != null && mindId.equals(MindIdentityManager.peekMindId(girl))) {
                girl.m_8127_();
            }
        }
    }

    private static LivingEntity findSkillTarget(ServerPlayer rider, Mob mount) {
        Vec3 look = rider.m_20154_();
        UUID riderMind = MindIdentityManager.resolveActiveMind(rider);
        return rider.m_284548_().m_6443_(LivingEntity.class, mount.m_20191_().m_82400_(SKILL_RANGE), e -> {
            if (e == mount || e == rider || !e.m_6084_() || e instanceof Player || e.m_20202_() == mount) return false;
            UUID mind = MindAffiliationManager.getAffiliatedMindId(e);
            if (riderMind != null && riderMind.equals(mind)) return false;
            Vec3 to = e.m_20182_().m_82546_(rider.m_20182_());
            double length = Math.sqrt(to.m_82556_());
            // Only what lies within about 60 degrees of the rider's view counts.
            return length > 0.0 && (look.f_82479_ * to.f_82479_ + look.f_82480_ * to.f_82480_
                    + look.f_82481_ * to.f_82481_) / length > 0.5;
        }).stream().min(Comparator.comparingDouble(e -> e.m_20280_(rider))).orElse(null);
    }

    private static boolean isFriendlyCalamity(ServerPlayer player, Mob mob) {
        ResourceLocation id = BuiltInRegistries.f_256780_.m_7981_(mob.m_6095_());
        if (id == null || !CalamityDeploymentService.isKnownCalamityId(id.toString())) return false;
        if (MindIdentityManager.isOwnedHelper(mob, player)) return true;
        UUID active = MindIdentityManager.resolveActiveMind(player);
        return active != null && active.equals(MindAffiliationManager.getAffiliatedMindId(mob));
    }

    private static boolean hasBond(ServerPlayer player) {
        UUID active = MindIdentityManager.resolveActiveMind(player);
        return active == null ? HivemindAIController.hasProtectiveBond(player)
                : HivemindAIController.hasProtectiveBond(player, active);
    }

    private static boolean mountsEnabled() {
        return HiveConfig.ENABLE_SPORE_MOUNTS == null || HiveConfig.ENABLE_SPORE_MOUNTS.get();
    }

    private static boolean isAirOrWaterMount(Entity mount) {
        ResourceLocation id = BuiltInRegistries.f_256780_.m_7981_(mount.m_6095_());
        return id != null && switch (id.m_135815_()) {
            case "hindenburg", "verfall", "verfalldrache", "gazenbreacher", "kraken", "grakensenker", "leviathan" -> true;
            default -> false;
        };
    }
}
