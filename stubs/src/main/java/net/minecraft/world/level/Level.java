// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.Level (host, not served here): a world holding entities, block states (a flat world: dirt below y 64, air above, by default) and time.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;

public abstract class Level implements LevelAccessor {
    public static final ResourceKey<Level> f_46428_ = ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("overworld"));
    /** Ground height the heightmap reports for a column with no blocks. */
    public static final int FLAT_GROUND_Y = 64;

    public final boolean f_46443_;
    private final ResourceKey<Level> dimension;
    private final Map<Integer, Entity> entities = new LinkedHashMap<>();
    private final Map<Long, BlockState> blocks = new HashMap<>();
    private final Map<Long, BlockEntity> blockEntities = new HashMap<>();
    private final DamageSources damageSources = new DamageSources();
    protected long gameTime;
    protected boolean raining;
    protected boolean thundering;

    protected Level(ResourceKey<Level> dimension, boolean clientSide) {
        this.dimension = dimension;
        this.f_46443_ = clientSide;
    }

    // ---- entities ----

    /** Entities in this level that are not removed; players come from the server (see ServerLevel). */
    protected synchronized List<Entity> liveEntities() {
        entities.values().removeIf(e -> e.m_213877_() || e.m_9236_() != this);
        return new ArrayList<>(entities.values());
    }

    /** addFreshEntity: posts Forge's EntityJoinLevelEvent first; a cancelled event keeps it out */
    public boolean m_7967_(Entity entity) {
        synchronized (this) {
            if (entity == null || entity.m_213877_() || entities.containsKey(entity.m_19879_())) return false;
        }
        if (MinecraftForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, this, false))) return false;
        synchronized (this) {
            entities.put(entity.m_19879_(), entity);
        }
        return true;
    }

    /** getEntity(int) */
    public Entity m_6815_(int id) {
        for (Entity e : liveEntities()) if (e.m_19879_() == id) return e;
        return null;
    }

    /** getEntitiesOfClass */
    public <T extends Entity> List<T> m_6443_(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> out = new ArrayList<>();
        for (Entity e : liveEntities()) {
            if (type.isInstance(e) && e.m_20191_().m_82381_(box) && filter.test(type.cast(e))) out.add(type.cast(e));
        }
        return out;
    }

    /** getEntitiesOfClass */
    public <T extends Entity> List<T> m_45976_(Class<T> type, AABB box) {
        return m_6443_(type, box, e -> true);
    }

    // ---- blocks ----

    /** getBlockState: where nothing was set, dirt below FLAT_GROUND_Y (the flat world's ground), air above */
    @Override
    public synchronized BlockState m_8055_(BlockPos pos) {
        BlockState set = blocks.get(pos.m_121878_());
        return set != null ? set : (pos.m_123342_() < FLAT_GROUND_Y ? Blocks.f_50493_ : Blocks.f_50016_).m_49966_();
    }

    /** setBlock */
    public synchronized boolean m_7731_(BlockPos pos, BlockState state, int flags) {
        long key = pos.m_121878_();
        if (state.m_60795_() && pos.m_123342_() >= FLAT_GROUND_Y) blocks.remove(key); else blocks.put(key, state);
        blockEntities.remove(key);
        // The block's own block entity comes with it, as the chunk makes it.
        if (state.m_60734_() instanceof EntityBlock block) m_151523_(block.m_142194_(pos, state));
        return true;
    }

    /** The blocks set in the level, by BlockPos.asLong (a copy). */
    protected synchronized Map<Long, BlockState> setBlocks() {
        return new HashMap<>(blocks);
    }

    /** destroyBlock: removes the block, dropping what it gives when drop is set */
    public boolean m_46961_(BlockPos pos, boolean drop) {
        BlockState state = m_8055_(pos);
        if (state.m_60795_()) return false;
        if (drop && this instanceof ServerLevel server) {
            for (ItemStack stack : Block.m_49869_(state, server, pos, m_7702_(pos))) {
                m_7967_(new ItemEntity(this, pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5, stack));
            }
        }
        return m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
    }

    /** getFluidState */
    public FluidState m_6425_(BlockPos pos) {
        return m_8055_(pos).m_60819_();
    }

    /** setBlockEntity */
    public synchronized void m_151523_(BlockEntity blockEntity) {
        blockEntity.m_142339_(this);
        blockEntities.put(blockEntity.m_58899_().m_121878_(), blockEntity);
    }

    /** tickBlockEntities: each block entity whose block gives a ticker runs it */
    protected void tickBlockEntities() {
        List<BlockEntity> ticking;
        synchronized (this) {
            ticking = new ArrayList<>(blockEntities.values());
        }
        for (BlockEntity blockEntity : ticking) {
            BlockState state = m_8055_(blockEntity.m_58899_());
            if (state.m_60734_() instanceof EntityBlock block) tick(block, state, blockEntity);
        }
    }

    @SuppressWarnings("unchecked")
    private <T extends BlockEntity> void tick(EntityBlock block, BlockState state, T blockEntity) {
        var ticker = block.m_142354_(this, state, (BlockEntityType<T>) blockEntity.m_58903_());
        if (ticker != null) ticker.m_155252_(this, blockEntity.m_58899_(), state, blockEntity);
    }

    /** isLoaded: the whole level is always loaded here */
    public boolean m_46805_(BlockPos pos) {
        return true;
    }

    /** hasChunkAt */
    public boolean m_46749_(BlockPos pos) { return m_46805_(pos); }

    /** getBlockEntity */
    public synchronized BlockEntity m_7702_(BlockPos pos) { return blockEntities.get(pos.m_121878_()); }

    /** getHeight: the highest non-air block in the column + 1, or FLAT_GROUND_Y for an empty column */
    public synchronized int m_6924_(Heightmap.Types type, int x, int z) {
        int top = Integer.MIN_VALUE;
        for (long key : blocks.keySet()) {
            BlockPos p = BlockPos.m_122022_(key);
            if (p.m_123341_() == x && p.m_123343_() == z && !blocks.get(key).m_60795_()) top = Math.max(top, p.m_123342_() + 1);
        }
        return top == Integer.MIN_VALUE ? FLAT_GROUND_Y : top;
    }

    /** getMinBuildHeight */
    public int m_141937_() {
        return -64;
    }

    /** getMaxBuildHeight */
    public int m_151558_() {
        return 320;
    }

    // ---- time, weather, identity ----

    /** getGameTime */
    public long m_46467_() {
        return gameTime;
    }

    /** isRaining */
    public boolean m_46471_() {
        return raining;
    }

    /** dimension */
    public ResourceKey<Level> m_46472_() {
        return dimension;
    }

    /** isClientSide */
    @Override
    public boolean m_5776_() {
        return f_46443_;
    }

    /** getServer: none for a client level */
    public MinecraftServer m_7654_() {
        return null;
    }

    /** damageSources */
    public DamageSources m_269111_() {
        return damageSources;
    }

    // ---- effects (nothing renders or plays here) ----

    /** playSound */
    public void m_5594_(Player except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
    }

    /** addParticle */
    public void m_7106_(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + dimension.m_135782_() + "]";
    }
}
