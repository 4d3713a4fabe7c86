package com.sx.sporeaimod;

import static org.junit.jupiter.api.Assertions.assertTrue;

import host.ConsoleHost;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.fml.loading.FMLPaths;
import org.junit.jupiter.api.Test;

/** The world kept between runs: the example quits, and a second run on the same game dir (its own JVM) reads it, the mind's body too. */
class RestartTest {
    @Test
    void aMindIsTheSameAfterARestart() throws Exception {
        Host.run("/sporemind rename Mira", "/sporeai affection 150",
                "say {\"respond\":true,\"response\":\"ok\",\"memory\":\"喜欢骨头\"}", "tick 120");
        double affection = HivemindAIController.getAffection(Host.get().player);
        Host.get().stop();
        Process second = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Djava.system.class.loader=host.MixinApplier", "-Xshare:off", "-cp", System.getProperty("java.class.path"),
                RestartTest.class.getName(), FMLPaths.GAMEDIR.get().toString()).redirectErrorStream(true).start();
        String out = new String(second.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(out.contains("[mind] Mira " + affection + " true true"), out);
    }

    /** The second run: the example started again on the game dir, asked for the player's mind. */
    public static void main(String[] args) throws Exception {
        ServerPlayer player = new ConsoleHost(Path.of(args[0]), System.out).player;
        UUID mind = MindIdentityManager.resolveActiveMind(player);
        System.out.println("[mind] " + HiveWorldData.get(player.m_284548_()).getMindName(mind) + " "
                + HivemindAIController.getAffection(player) + " "
                + HivemindAIController.memorySnapshot(player, mind).longTerm().contains("喜欢骨头") + " "
                + (MindIdentityManager.findMindEntity(player.f_8924_, mind) != null));
        System.exit(0);
    }
}
