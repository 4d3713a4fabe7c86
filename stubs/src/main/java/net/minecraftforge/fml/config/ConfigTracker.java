// Stand-in for Forge 47's net.minecraftforge.fml.config.ConfigTracker (host, not served here): registered configs; the host loads them.
package net.minecraftforge.fml.config;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ConfigTracker {
    public static final ConfigTracker INSTANCE = new ConfigTracker();
    private final List<ModConfig> configs = new CopyOnWriteArrayList<>();

    public void add(ModConfig config) {
        configs.add(config);
    }

    public List<ModConfig> configs() {
        return configs;
    }

    /** Host hook: loads every registered config of this type from configDir (e.g. FMLPaths.CONFIGDIR.get()). */
    public void loadConfigs(ModConfig.Type type, Path configDir) {
        for (ModConfig config : configs) {
            if (config.getType() == type) config.load(configDir);
        }
    }
}
