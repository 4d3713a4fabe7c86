// Stand-in for Forge 47's net.minecraftforge.registries.ForgeRegistry (host, not served here): IForgeRegistry over a game Registry.
package net.minecraftforge.registries;

import java.util.ArrayList;
import java.util.Collection;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceLocation;

public class ForgeRegistry<V> implements IForgeRegistry<V> {
    private final Registry<V> registry;

    public ForgeRegistry(Registry<V> registry) {
        this.registry = registry;
    }

    @Override
    public void register(ResourceLocation key, V value) {
        registry.register(key, value);
    }

    @Override
    public V getValue(ResourceLocation key) {
        return registry.m_7745_(key);
    }

    @Override
    public ResourceLocation getKey(V value) {
        return registry.m_7981_(value);
    }

    @Override
    public boolean containsKey(ResourceLocation key) {
        return registry.m_7804_(key);
    }

    @Override
    public Collection<V> getValues() {
        // Each call builds a new modifiable list, where Forge returns an unmodifiable view.
        Collection<V> values = new ArrayList<>();
        registry.forEach(values::add);
        return values;
    }
}
