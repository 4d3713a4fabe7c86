// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.storage.DimensionDataStorage (host, not served here): a level's named SavedData, kept in memory as live objects and saved NBT.
package net.minecraft.world.level.storage;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.saveddata.SavedData;

public class DimensionDataStorage {
    private final Map<String, SavedData> cache = new LinkedHashMap<>();
    private final Map<String, CompoundTag> saved = new LinkedHashMap<>();

    /** computeIfAbsent: the live instance, else one loaded from the last save, else a new one */
    @SuppressWarnings("unchecked")
    public synchronized <T extends SavedData> T m_164861_(Function<CompoundTag, T> load, Supplier<T> create, String name) {
        SavedData data = cache.get(name);
        if (data == null) {
            CompoundTag tag = saved.get(name);
            data = tag != null ? load.apply(tag.m_6426_()) : create.get();
            cache.put(name, data);
        }
        return (T) data;
    }

    /** save: stores the NBT of every dirty entry */
    public synchronized void m_78151_() {
        cache.forEach((name, data) -> {
            if (data.m_77764_()) {
                saved.put(name, data.m_7176_(new CompoundTag()));
                data.m_77760_(false);
            }
        });
    }

}
