/*
 * Registers the resonance drive block, its item and block entity, and a server tick listener, then
 * serves two families of requests from the payload classes. Drive requests find the block entity
 * within 8 blocks of the player, change its bound mind or direction, and return a snapshot that
 * lists the player's bindable minds sorted by name. Crank requests scan the cube around a body for
 * hand cranks, compare the stress those cranks provide with her mind's nutrient capacity, and
 * record the group in WORK, which every server tick turns or drops.
 */
package com.sx.sporeaimod.kinetics;

import com.simibubi.create.content.kinetics.base.KineticBlock;
import com.simibubi.create.content.kinetics.crank.HandCrankBlock;
import com.simibubi.create.content.kinetics.crank.HandCrankBlockEntity;
import com.simibubi.create.foundation.block.IBE;
import com.sx.sporeaimod.HiveConfig;
import com.sx.sporeaimod.HiveWorldData;
import com.sx.sporeaimod.HivemindAIController;
import com.sx.sporeaimod.HumanoidMindEntity;
import com.sx.sporeaimod.MindCrankBehaviorPayloads;
import com.sx.sporeaimod.MindDriveBindingPayloads;
import com.sx.sporeaimod.MindIdentityManager;
import com.sx.sporeaimod.MultiMindWorldData;
import com.sx.sporeaimod.behavior.MindPrimaryBehavior;
import com.sx.sporeaimod.network.PacketDistributor;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * 本模组的 Create 一侧：共鸣驱动器（方块、物品、方块实体）和心智娘的摇柄工作组。
 * Create 加载时由 CreateCompatLoader 经 META-INF/services 找到；状态只放在静态表和方块实体里，
 * 所以 Sporeai 与各网络包类各自 load 出的实例是等价的。
 */
public final class CreateMindKinetics implements MindNutrientPower.Factory, MindDriveBindingPayloads.Drives,
        MindCrankBehaviorPayloads.Workgroups {
    /**
     * These deferred registers only take effect once register attaches them to the mod bus.
     */
    public static final DeferredRegister<Block> BLOCKS = DeferredRegister.create(ForgeRegistries.BLOCKS, "spore_ai");
    public static final DeferredRegister<Item> ITEMS = DeferredRegister.create(ForgeRegistries.ITEMS, "spore_ai");
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITY_TYPES =
            DeferredRegister.create(ForgeRegistries.BLOCK_ENTITY_TYPES, "spore_ai");
    public static final RegistryObject<Block> DRIVE = BLOCKS.register("mind_resonance_drive", DriveBlock::new);
    public static final RegistryObject<Item> DRIVE_ITEM =
            ITEMS.register("mind_resonance_drive", () -> new BlockItem(DRIVE.get(), new Item.Properties()));
    public static final RegistryObject<BlockEntityType<MindResonanceDriveBlockEntity>> DRIVE_BLOCK_ENTITY =
            BLOCK_ENTITY_TYPES.register("mind_resonance_drive",
                    () -> BlockEntityType.Builder.m_155273_(MindResonanceDriveBlockEntity::new, DRIVE.get()).m_58966_(null));
    /** 玩家操作驱动器的最远距离（格）。 */
    private static final double DRIVE_REACH = 8.0;
    /** 心智娘够得着的手摇曲柄：各轴向不超过 2 格。 */
    private static final int CRANK_REACH = 2;
    /** 正在摇柄的心智娘和她的工作组。 */
    private static final Map<HumanoidMindEntity, Work> WORK = new ConcurrentHashMap<>();

    /** 站位、摇柄（第一台是主摇柄）和方向。 */
    private record Work(BlockPos operatingPos, List<BlockPos> members, boolean backwards) {
    }

    @Override
    public void register(IEventBus modEventBus) {
        // The three registers go on the mod bus, while the tick listener goes on the Forge event
        // bus, where server ticks are posted.
        BLOCKS.register(modEventBus);
        ITEMS.register(modEventBus);
        BLOCK_ENTITY_TYPES.register(modEventBus);
        MinecraftForge.EVENT_BUS.addListener(CreateMindKinetics::onServerTick);
    }

    @Override
    public void registerClient(IEventBus modEventBus) {
        // 绑定界面由 openScreen 快照直接打开，客户端没有别的要注册。
    }

    // ---------------------------------------------------------------- 共鸣驱动器

    @Override
    public MindDriveBindingPayloads.Snapshot refresh(ServerPlayer player, BlockPos pos) {
        // Returns null when the player is out of reach or the block is no longer a drive.
        MindResonanceDriveBlockEntity drive = drive(player, pos);
        return drive == null ? null : driveSnapshot(player, drive, "SUCCESS", false);
    }

    @Override
    public MindDriveBindingPayloads.Snapshot toggleDirection(ServerPlayer player, BlockPos pos) {
        MindResonanceDriveBlockEntity drive = drive(player, pos);
        if (drive == null) return null;
        // Keeps the bound mind and flips only the direction.
        drive.set(drive.mindId, !drive.reversed);
        return driveSnapshot(player, drive, "SUCCESS", false);
    }

    @Override
    public MindDriveBindingPayloads.Snapshot bind(ServerPlayer player, BlockPos pos, UUID mindId) {
        MindResonanceDriveBlockEntity drive = drive(player, pos);
        if (drive == null) return null;
        // 只能绑定候选列表里的心智（偏爱这位玩家的、未归档未永久死亡的）。
        if (candidates(player).stream().noneMatch(c -> c.mindId().equals(mindId))) {
            // The drive is left unchanged when the id is not among the current candidates.
            return driveSnapshot(player, drive, "NOT_ALLOWED", false);
        }
        // Rebinding keeps the current direction.
        drive.set(mindId, drive.reversed);
        return driveSnapshot(player, drive, "SUCCESS", false);
    }

    @Override
    public MindDriveBindingPayloads.Snapshot unbind(ServerPlayer player, BlockPos pos) {
        MindResonanceDriveBlockEntity drive = drive(player, pos);
        if (drive == null) return null;
        // Unbinding stores a null mind and keeps the direction.
        drive.set(null, drive.reversed);
        return driveSnapshot(player, drive, "SUCCESS", false);
    }

    private static MindResonanceDriveBlockEntity drive(ServerPlayer player, BlockPos pos) {
        // Compares the squared distance to the block centre with 8² = 64, so a player 7 blocks
        // away passes and one 9 blocks away fails. The block entity is looked up in the player's
        // own level.
        return player.m_20275_(pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5) <= DRIVE_REACH * DRIVE_REACH
                && player.m_9236_().m_7702_(pos) instanceof MindResonanceDriveBlockEntity drive ? drive : null;
    }

    private static MindDriveBindingPayloads.Snapshot driveSnapshot(ServerPlayer player, MindResonanceDriveBlockEntity drive,
                                                                   String result, boolean openScreen) {
        // Each snapshot rebuilds the candidate list, so the screen reflects every action at once.
        return new MindDriveBindingPayloads.Snapshot(drive.m_58899_(), drive.mindId, drive.reversed, result, openScreen,
                candidates(player));
    }

    private static List<MindDriveBindingPayloads.Candidate> candidates(ServerPlayer player) {
        // Mind data is read from the overworld whatever dimension the player is in, while favour
        // is checked through the player's current level.
        ServerLevel overworld = player.f_8924_.m_129783_();
        HiveWorldData data = HiveWorldData.get(overworld);
        List<MindDriveBindingPayloads.Candidate> candidates = new ArrayList<>();
        for (UUID id : data.getKnownMindIds()) {
            ServerPlayer favored = HivemindAIController.getFavoredPlayer(player.m_284548_(), id);
            if (favored != null && favored.m_20148_().equals(player.m_20148_()) && bindable(overworld, id)) {
                candidates.add(new MindDriveBindingPayloads.Candidate(id, data.getMindName(id)));
            }
        }
        // Sorted by display name ignoring case, so "ash" comes before "Birch".
        candidates.sort(Comparator.comparing(MindDriveBindingPayloads.Candidate::displayName, String.CASE_INSENSITIVE_ORDER));
        return candidates;
    }

    /** 未归档、未永久死亡的心智才能绑定，已绑定的驱动器也只为这样的心智转。 */
    static boolean bindable(ServerLevel overworld, UUID mindId) {
        // Both checks read overworld data; a mind that is archived or permanently dead fails.
        return !MultiMindWorldData.get(overworld).isArchived(mindId) && !HiveWorldData.get(overworld).isPermanentlyDead(mindId);
    }

    /** 共鸣驱动器方块：竖直一根轴，上下两面都接传动杆；右键时把带 openScreen 的快照发给玩家。 */
    private static final class DriveBlock extends KineticBlock implements IBE<MindResonanceDriveBlockEntity> {
        DriveBlock() {
            super(BlockBehaviour.Properties.m_284310_());
        }

        @Override
        public Direction.Axis getRotationAxis(BlockState state) {
            return Direction.Axis.Y;
        }

        @Override
        public boolean hasShaftTowards(LevelReader world, BlockPos pos, BlockState state, Direction face) {
            // With the single Y axis, only the top and bottom faces report a shaft.
            return face.m_122434_() == getRotationAxis(state);
        }

        @Override
        public Class<MindResonanceDriveBlockEntity> getBlockEntityClass() {
            return MindResonanceDriveBlockEntity.class;
        }

        @Override
        public BlockEntityType<? extends MindResonanceDriveBlockEntity> getBlockEntityType() {
            return DRIVE_BLOCK_ENTITY.get();
        }

        @Override
        public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand,
                                         BlockHitResult hit) {
            // The open-screen snapshot is sent only on the server side and without the 8-block
            // check that later requests apply; both sides still return SUCCESS.
            if (player instanceof ServerPlayer serverPlayer && level.m_7702_(pos) instanceof MindResonanceDriveBlockEntity drive) {
                PacketDistributor.sendToPlayer(serverPlayer, driveSnapshot(serverPlayer, drive, "SUCCESS", true));
            }
            return InteractionResult.SUCCESS;
        }
    }

    // ---------------------------------------------------------------- 摇柄工作组

    @Override
    public MindCrankBehaviorPayloads.Snapshot snapshot(ServerPlayer player, HumanoidMindEntity body) {
        // An entry left in WORK is ignored while the crank flag is off, and the live scan around
        // her is used instead.
        Work work = body.isCrankWorking() ? WORK.get(body) : null;
        List<BlockPos> members = work != null ? work.members() : cranksNear(body);
        double required = requiredSU(body, members);
        double current = capacitySU(body);
        // WORKING takes precedence, then no cranks gives UNAVAILABLE, then a shortfall gives
        // INSUFFICIENT_CAPACITY; e.g. a need of 256 against a capacity of 200 gives
        // INSUFFICIENT_CAPACITY.
        String state = work != null ? "WORKING" : members.isEmpty() ? "UNAVAILABLE"
                : current < required ? "INSUFFICIENT_CAPACITY" : "AVAILABLE";
        // The first member is reported as the primary crank; when she is not working, the
        // operating position is where she stands now.
        return new MindCrankBehaviorPayloads.Snapshot(body.m_19879_(), body.m_20148_(),
                MindCrankBehaviorPayloads.mindName(player, body), state, members.isEmpty() ? null : members.get(0),
                work != null ? work.operatingPos() : body.m_20183_(), members,
                HiveConfig.MAX_SIMULTANEOUS_HAND_CRANKS.get(), required, current, work != null && work.backwards());
    }

    @Override
    public boolean start(ServerPlayer player, HumanoidMindEntity body, BlockPos primaryPos, boolean backwards) {
        List<BlockPos> members = cranksNear(body);
        // primaryPos must equal the nearest crank found now, so a request built on an older scan
        // is refused if she moved or the cranks changed.
        if (members.isEmpty() || !members.get(0).equals(primaryPos) || capacitySU(body) < requiredSU(body, members)) {
            return false;
        }
        // Replaces any earlier entry for the same body.
        WORK.put(body, new Work(body.m_20183_(), members, backwards));
        return true;
    }

    /** 每个服务器刻：还能干活的心智娘摇动她的摇柄；收到停止、换了行为、走开、摇柄没了或养分不够时她就停下。 */
    private static void onServerTick(TickEvent.ServerTickEvent event) {
        // Only the END phase runs, so each crank is turned once per server tick.
        if (event.phase != TickEvent.Phase.END) return;
        // removeIf on the ConcurrentHashMap entry set lets entries be dropped while iterating.
        WORK.entrySet().removeIf(entry -> {
            HumanoidMindEntity body = entry.getKey();
            Work work = entry.getValue();
            // Each member must still be within 2 blocks of her current position on every axis and
            // still hold a hand crank, so one missing crank stops the whole group. Capacity is
            // checked again every tick, so a drop in the mind's points stops her partway through.
            boolean works = body.isCrankWorking() && body.m_6084_() && body.getPrimaryBehavior() == MindPrimaryBehavior.CRANK
                    && work.members().stream().allMatch(pos -> near(body, pos) && crank(body, pos) != null)
                    && capacitySU(body) >= requiredSU(body, work.members());
            if (!works) {
                // Clearing the flag stops snapshot from reporting WORKING for a stopped group.
                body.setCrankWorking(false);
                return true;
            }
            // crank cannot return null here, because the check above passed in the same tick.
            for (BlockPos pos : work.members()) crank(body, pos).turn(work.backwards());
            return false;
        });
    }

    /** 她够得着的手摇曲柄，由近到远，至多 max_simultaneous_hand_cranks 台。 */
    private static List<BlockPos> cranksNear(HumanoidMindEntity body) {
        // The scan covers the 5×5×5 cube centred on her block, 125 positions including her own.
        BlockPos at = body.m_20183_();
        List<BlockPos> found = new ArrayList<>();
        for (int dx = -CRANK_REACH; dx <= CRANK_REACH; dx++) {
            for (int dy = -CRANK_REACH; dy <= CRANK_REACH; dy++) {
                for (int dz = -CRANK_REACH; dz <= CRANK_REACH; dz++) {
                    BlockPos pos = new BlockPos(at.m_123341_() + dx, at.m_123342_() + dy, at.m_123343_() + dz);
                    if (crank(body, pos) != null) found.add(pos);
                }
            }
        }
        // Sorted by squared distance to block centres, then cut to the configured limit; e.g. with
        // a limit of 2 and cranks 1.5, 2.5 and 3 blocks away, only the first two remain.
        found.sort(Comparator.comparingDouble(pos -> body.m_20275_(pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5)));
        // subList returns a view of the sorted list, and that view is what start stores in Work.
        return found.subList(0, Math.min(found.size(), HiveConfig.MAX_SIMULTANEOUS_HAND_CRANKS.get()));
    }

    private static boolean near(HumanoidMindEntity body, BlockPos pos) {
        BlockPos at = body.m_20183_();
        // Uses the same per-axis cube as cranksNear, not straight-line distance.
        return Math.abs(pos.m_123341_() - at.m_123341_()) <= CRANK_REACH && Math.abs(pos.m_123342_() - at.m_123342_()) <= CRANK_REACH
                && Math.abs(pos.m_123343_() - at.m_123343_()) <= CRANK_REACH;
    }

    private static HandCrankBlockEntity crank(HumanoidMindEntity body, BlockPos pos) {
        return body.m_9236_().m_7702_(pos) instanceof HandCrankBlockEntity crank ? crank : null;
    }

    /** 这些摇柄转起来提供的应力（每 RPM 的容量乘以摇动的转速），也就是她要付出的。 */
    private static double requiredSU(HumanoidMindEntity body, List<BlockPos> members) {
        double total = 0.0;
        for (BlockPos pos : members) {
            HandCrankBlockEntity crank = crank(body, pos);
            // Positions that no longer hold a crank, or whose block is not a HandCrankBlock, add
            // nothing.
            if (crank != null && crank.m_58900_().m_60734_() instanceof HandCrankBlock block) {
                // Example: a crank with 8 capacity per RPM turning at 32 RPM needs 256.
                total += crank.calculateAddedStressCapacity() * block.getRotationSpeed();
            }
        }
        return total;
    }

    /** 她能付出的应力：她所属心智自身养分换算的 MindNutrientPower.capacitySU。 */
    private static double capacitySU(HumanoidMindEntity body) {
        UUID mindId = MindIdentityManager.peekMindId(body);
        // With no mind id or a non-server level the capacity is 0, so only a group that needs 0
        // can pass.
        if (mindId == null || !(body.m_9236_() instanceof ServerLevel level)) return 0.0;
        // Infection points are read from overworld data, whatever dimension she is in.
        return MindNutrientPower.capacitySU(HiveWorldData.get(level.m_7654_().m_129783_()).getMindInfectionPoints(mindId));
    }
}
