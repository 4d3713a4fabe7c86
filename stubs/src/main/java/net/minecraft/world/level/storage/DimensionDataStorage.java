// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.storage.DimensionDataStorage (host, not served here): a level's named SavedData, each kept in its folder as <name>.dat.
package net.minecraft.world.level.storage;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.saveddata.SavedData;

public class DimensionDataStorage {
    private final Map<String, SavedData> cache = new LinkedHashMap<>();
    private final File dataFolder;

    public DimensionDataStorage(File dataFolder) {
        this.dataFolder = dataFolder;
    }

    /** computeIfAbsent: the live instance, else one loaded from its file, else a new one */
    @SuppressWarnings("unchecked")
    public synchronized <T extends SavedData> T m_164861_(Function<CompoundTag, T> load, Supplier<T> create, String name) {
        SavedData data = cache.get(name);
        if (data == null) {
            try {
                CompoundTag tag = NbtIo.m_128953_(new File(dataFolder, name + ".dat"));
                data = tag != null ? load.apply(tag) : create.get();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            cache.put(name, data);
        }
        return (T) data;
    }

    /** save: writes every dirty entry to its file */
    public synchronized void m_78151_() {
        dataFolder.mkdirs();
        cache.forEach((name, data) -> {
            if (data.m_77764_()) {
                try {
                    NbtIo.m_128955_(data.m_7176_(new CompoundTag()), new File(dataFolder, name + ".dat"));
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
                data.m_77760_(false);
            }
        });
    }
}
