// Stand-in for Minecraft 1.20.1's net.minecraft.server.level.ServerLevel (host, not served here): a server world; its players are the server's players standing in it; its time and entities are kept in the world folder.
package net.minecraft.server.level;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.level.storage.LevelResource;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final DimensionDataStorage dataStorage;
    private static final int RANDOM_TICK_ODDS = 64;
    private int weatherTicks;

    /**
     * Creates the level and adds it to the server; its saved data lies in the world's data folder, its time and
     * entities (players aside) in the world's &lt;dimension&gt;.dat, read back here as Minecraft loads its chunks.
     */
    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension, false);
        this.server = server;
        this.dataStorage = new DimensionDataStorage(server.m_129843_(LevelResource.f_78182_).resolve("data").toFile());
        server.addLevel(this);
        try {
            CompoundTag saved = NbtIo.m_128953_(levelFile());
            if (saved == null) return;
            gameTime = saved.m_128454_("Time");
            ListTag list = saved.m_128437_("Entities", 10);
            for (int i = 0; i < list.size(); i++) {
                CompoundTag tag = list.m_128728_(i);
                EntityType<?> type = BuiltInRegistries.f_256780_.m_7745_(new ResourceLocation(tag.m_128461_("id")));
                Entity entity = type == null ? null : type.m_20615_(this);
                if (entity == null) continue;
                entity.m_20258_(tag);
                m_7967_(entity);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Writes the level's time and its entities, players aside (MinecraftServer.saveAll). */
    public void save() {
        dataStorage.m_78151_();
        ListTag list = new ListTag();
        for (Entity entity : liveEntities()) {
            if (entity instanceof ServerPlayer) continue;
            CompoundTag tag = entity.m_20240_(new CompoundTag());
            tag.m_128359_("id", BuiltInRegistries.f_256780_.m_7981_(entity.m_6095_()).toString());
            list.add(tag);
        }
        CompoundTag saved = new CompoundTag();
        saved.m_128356_("Time", gameTime);
        saved.m_128365_("Entities", list);
        try {
            NbtIo.m_128955_(saved, levelFile());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private File levelFile() {
        return server.m_129843_(LevelResource.f_78182_).resolve(m_46472_().m_135782_().m_135815_() + ".dat").toFile();
    }

    @Override
    protected List<Entity> liveEntities() {
        List<Entity> all = super.liveEntities();
        for (ServerPlayer p : m_6907_()) if (!all.contains(p)) all.add(p);
        return all;
    }

    /** players: the server's players whose level is this one */
    public List<ServerPlayer> m_6907_() {
        List<ServerPlayer> out = new ArrayList<>();
        for (ServerPlayer p : server.m_6846_().m_11314_()) if (p.m_9236_() == this && !p.m_213877_()) out.add(p);
        return out;
    }

    /** getAllEntities */
    public Iterable<Entity> m_8583_() {
        return liveEntities();
    }

    /** getEntity(UUID) */
    public Entity m_8791_(UUID uuid) {
        for (Entity e : liveEntities()) if (e.m_20148_().equals(uuid)) return e;
        return null;
    }

    @Override
    public MinecraftServer m_7654_() {
        return server;
    }

    /** getDataStorage */
    public DimensionDataStorage m_8895_() {
        return dataStorage;
    }

    /** getSharedSpawnPos: the surface at x=0, z=0 */
    public BlockPos m_220360_() {
        return new BlockPos(0, m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, 0, 0), 0);
    }

    /** setWeatherParameters: clear for clearTime ticks, or rain (and thunder) for rainTime ticks */
    public void m_8606_(int clearTime, int rainTime, boolean raining, boolean thundering) {
        this.raining = raining;
        this.thundering = thundering;
        this.weatherTicks = raining ? rainTime : clearTime;
    }

    /** sendParticles: returns how many players (within 32 blocks) were sent the particles */
    public <T extends ParticleOptions> int m_8767_(T particle, double x, double y, double z, int count,
                                                   double dx, double dy, double dz, double speed) {
        int sent = 0;
        for (ServerPlayer p : m_6907_()) if (m_8624_(p, particle, false, x, y, z, count, dx, dy, dz, speed)) sent++;
        return sent;
    }

    /** sendParticles to one player: sent if it is here and within 32 blocks (512 when forced) */
    public <T extends ParticleOptions> boolean m_8624_(ServerPlayer player, T particle, boolean force, double x, double y,
                                                      double z, int count, double dx, double dy, double dz, double speed) {
        if (player.m_9236_() != this) return false;
        double range = force ? 512.0 : 32.0;
        return player.m_20275_(x, y, z) < range * range;
    }

    /**
     * One game tick: time advances, timed rain runs out and each set block gets a random tick with a chance of 1 in
     * RANDOM_TICK_ODDS (Minecraft's are rarer; here a crop ripens in a few hundred ticks), then the block entities tick.
     * Called by MinecraftServer.tick().
     */
    public void tick() {
        gameTime++;
        if (weatherTicks > 0 && --weatherTicks == 0 && raining) {
            raining = false;
            thundering = false;
        }
        for (Map.Entry<Long, BlockState> block : setBlocks().entrySet()) {
            if (ThreadLocalRandom.current().nextInt(RANDOM_TICK_ODDS) == 0) {
                block.getValue().m_60734_().randomTick(block.getValue(), this, BlockPos.m_122022_(block.getKey()));
            }
        }
        tickBlockEntities();
    }
}
