package com.sx.sporeaimod;

import host.ConsoleHost;
import host.ModelServer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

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
                HiveConfig.API_URL.set("http://127.0.0.1:" + model.port() + "/v1/chat/completions");
                HiveConfig.API_KEY.set("test-key");
                OUT.reset();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return host;
    }

    /** Runs the actions as console lines and returns what they printed. */
    static synchronized String run(String... actions) {
        ConsoleHost console = get();
        OUT.reset();
        for (String action : actions) console.run(action);
        return OUT.toString(StandardCharsets.UTF_8);
    }
}
