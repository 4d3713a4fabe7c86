package com.sx.sporeaimod;

import host.ConsoleHost;
import host.ModelServer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.fml.config.ConfigTracker;

/**
 * The mod started as the console example starts it, with the model stand-in answering; one per test JVM (Forge's
 * buses and registries are global), so each test class runs in a fresh fork.
 */
final class Host {
    private static ConsoleHost host;
    private static final ByteArrayOutputStream OUT = new ByteArrayOutputStream();

    private Host() {
    }

    static synchronized ConsoleHost get() {
        if (host == null) {
            try {
                ModelServer model = new ModelServer(0);
                model.start();
                host = new ConsoleHost(Files.createTempDirectory("spore_ai"),
                        new PrintStream(OUT, true, StandardCharsets.UTF_8));
                config("DeepSeek.apiUrl", "http://127.0.0.1:" + model.port() + "/v1/chat/completions");
                config("DeepSeek.apiKey", "test-key");
                OUT.reset();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return host;
    }

    /**
     * Sets a value of the mod's common config by its path in the TOML file ("DeepSeek.apiKey"). The mod's classes
     * live in the host's mod loader (a test's own HiveConfig would be another copy), so this goes through Forge.
     */
    static <T> void config(String path, T value) {
        ConfigTracker.INSTANCE.configs().stream().filter(c -> c.getModId().equals("spore_ai")).findFirst().orElseThrow()
                .getSpec().getValues().<ForgeConfigSpec.ConfigValue<T>>get(path).set(value);
    }

    /** Runs the actions as console lines and returns what they printed. */
    static synchronized String run(String... actions) {
        ConsoleHost console = get();
        OUT.reset();
        for (String action : actions) console.run(action);
        return OUT.toString(StandardCharsets.UTF_8);
    }
}
