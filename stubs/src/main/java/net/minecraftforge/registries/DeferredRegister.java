// Stand-in for Forge 47's net.minecraftforge.registries.DeferredRegister (host, not served here): entries made and registered when
// the host posts RegisterEvent on the bus this was registered on.
package net.minecraftforge.registries;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.eventbus.api.IEventBus;

public class DeferredRegister<T> {
    private static final Map<ResourceKey<?>, IForgeRegistry<?>> BY_KEY = new ConcurrentHashMap<>();
    private final IForgeRegistry<T> registry;
    private final String modid;
    private final Map<RegistryObject<T>, Supplier<? extends T>> entries = new LinkedHashMap<>();

    private DeferredRegister(IForgeRegistry<T> registry, String modid) {
        this.registry = registry;
        this.modid = modid;
    }

    public static <B> DeferredRegister<B> create(IForgeRegistry<B> registry, String modid) {
        return new DeferredRegister<>(registry, modid);
    }

    /** Registries named only by key live here, one per key; the host reads them with registry(key). */
    public static <B> DeferredRegister<B> create(ResourceKey<? extends Registry<B>> key, String modid) {
        return new DeferredRegister<>(registry(key), modid);
    }

    @SuppressWarnings("unchecked")
    public static <B> IForgeRegistry<B> registry(ResourceKey<? extends Registry<B>> key) {
        // Each key gets a new empty registry here, even for keys of game registries, unlike Forge,
        // which fills the game's own registry.
        return (IForgeRegistry<B>) BY_KEY.computeIfAbsent(key, k -> new ForgeRegistry<B>(new Registry<>()));
    }

    @SuppressWarnings("unchecked")
    public synchronized <I extends T> RegistryObject<I> register(String name, Supplier<? extends I> supplier) {
        RegistryObject<I> entry = new RegistryObject<>(new ResourceLocation(modid, name));
        // There is no duplicate-name or late-registration check here, unlike Forge, which throws
        // on both.
        entries.put((RegistryObject<T>) entry, supplier);
        return entry;
    }

    public void register(IEventBus bus) {
        bus.addListener(new Registration());
    }

    private final class Registration implements Consumer<RegisterEvent> {
        @Override
        public void accept(RegisterEvent event) {
            synchronized (DeferredRegister.this) {
                entries.forEach((entry, supplier) -> {
                    if (entry.isPresent()) return;
                    T value = supplier.get();
                    registry.register(entry.getId(), value);
                    entry.bind(value);
                });
            }
        }
    }
}
