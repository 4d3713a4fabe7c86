/*
 * Each ask says the given text as the test player and then advances 120 ticks; the tests treat
 * that text as the decision the model returns. Assertions then read the chat output, entity
 * listings, the mind's memory and the player's state. Together the tests cover answers and memory,
 * actions carried out in the world, wishes refused for thresholds or unknown ids, minds that
 * ignore chat while hibernating or respawning, and faults that leave a line pending until a retry
 * answers it.
 */
package com.sx.sporeaimod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;
import com.sun.net.httpserver.HttpServer;
import com.sx.sporeaimod.ai.TokenUsageLedger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Set;
import java.util.UUID;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.enchantment.Enchantment;
import org.junit.jupiter.api.Test;

/** J12: chat to a mind, the model's decision and the actions it asks for; the no-key and model-failure paths. */
class ChatAiTest {
    private static String ask(String decision) {
        return Host.run("say " + decision, "tick 120");
    }

    /**
     * Counts lines of the entities listing where the type is followed by a space and the tag
     * appears. An empty tag therefore matches every entity of that type.
     */
    private static long count(String type, String tag) {
        return Host.run("entities").lines().filter(l -> l.contains("] " + type + " ") && l.contains(tag)).count();
    }

    @Test
    void chatIsAnsweredAndRemembered() {
        ServerPlayer player = Host.get().player;
        // The memory field asks the mind to keep a long-term note. That note and the last
        // conversation line are both checked below.
        String out = ask("{\"respond\":true,\"response\":\"r1\",\"memory\":\"喜欢骨头\"}");
        assertTrue(out.contains("[chat] [心智] r1"), out);
        var memory = HivemindAIController.memorySnapshot(player, MindIdentityManager.resolveActiveMind(player));
        assertTrue(memory.longTerm().contains("喜欢骨头"), memory.toString());
        assertEquals("r1", memory.conversation().get(memory.conversation().size() - 1).message());
    }

    @Test
    void decisionActionsRunInTheWorld() {
        ServerPlayer player = Host.get().player;
        // Affection and both point pools are set high, so none of the wishes below are refused for
        // threshold or cost.
        Host.run("/sporeai affection 200", "/sporeai nutrients 100000", "/sporeai hivepts 100000");
        String out = ask("{\"respond\":true,\"response\":\"a1\",\"wish_item\":\"minecraft:bone\",\"wish_buff\":\"speed\",\"wish_buff_level\":1,"
                + "\"unit\":\"spore:knight\",\"count\":2,\"wish_summon_sacrificer\":true,\"wish_catch_animal\":\"minecraft:iron_golem\"}");
        assertTrue(out.contains("[chat] [心智] a1"), out);
        assertTrue(out.contains("spore_ai.text.4c58aba48333"), out); // units summoned
        // Two knights answer count 2, and the other wishes each add one tagged entity.
        assertEquals(2, count("spore:knight", "spore_helper"));
        assertEquals(1, count("spore:vigil", "spore_courier"));
        assertEquals(1, count("spore:delusioner", "spore_sacrificer"));
        assertEquals(1, count("spore:spitter", "spore_buffer"));
        assertTrue(player.m_21220_().stream().anyMatch(e -> e.m_19544_() == MobEffects.f_19596_));
        assertTrue(count("minecraft:item", "") > 0, "the courier's bone lies on the ground");

        // The enchanter takes the wish; right-clicking it with the item held applies it.
        BuiltInRegistries.f_256876_.register(new ResourceLocation("minecraft", "sharpness"), new Enchantment(5, Set.of()));
        // The wish asks for level 9, but 5 is found on the item below, so the applied level is
        // reduced.
        out = ask("{\"respond\":true,\"response\":\"a2\",\"wish_enchant_id\":\"sharpness\",\"wish_enchant_level\":9}");
        assertTrue(out.contains("spore_ai.text.4bd76b99358a"), out);
        Mob enchanter = player.m_284548_().m_6443_(Mob.class, player.m_20191_().m_82400_(16),
                m -> m.m_19880_().contains("spore_enchanter")).get(0);
        // use with the enchanter's entity id right-clicks it while holding the bone just given.
        out = Host.run("give minecraft:bone", "use " + enchanter.m_19879_());
        assertTrue(out.contains("spore_ai.text.6fb11eeadb56"), out);
        assertEquals(5, player.m_21205_().m_41783_().m_128437_("Enchantments", 10).m_128728_(0).m_128451_("lvl"));

        out = ask("{\"respond\":true,\"response\":\"a3\",\"wish_calamity\":\"spore:sieger\"}");
        assertTrue(out.contains("spore_ai.calamity.direct_success"), out);
        assertEquals(1, count("spore:sieger", ""));

        // A scout goes to the spot and calls an assault wave there.
        out = ask("{\"respond\":true,\"response\":\"a4\",\"action\":\"SCOUT\",\"target_pos\":{\"x\":30,\"y\":64,\"z\":30}}");
        assertEquals(1, count("spore:vigil", "spore_scout"));
        assertTrue((out + Host.run("tick 100")).contains("spore_ai.text.448760f72ab8"), out);

        // Assassination sends five units after another online player.
        ServerPlayer alex = new ServerPlayer(player.f_8924_, player.m_284548_(), new GameProfile(UUID.randomUUID(), "Alex"));
        alex.m_6034_(40.5, 64, 40.5);
        player.f_8924_.m_6846_().add(alex);
        try {
            out = ask("{\"respond\":true,\"response\":\"a5\",\"wish_assassinate\":\"alex\"}");
            assertTrue(out.contains("spore_ai.text.100f3e0c2a46"), out);
            // Mobs are found by their attack target within 16 blocks of the other player.
            assertEquals(5, player.m_284548_().m_6443_(Mob.class, alex.m_20191_().m_82400_(16), m -> m.m_5448_() == alex).size());
        } finally {
            // The removal sits in finally, so a failed assertion does not leave a second player
            // online for later tests.
            player.f_8924_.m_6846_().remove(alex);
        }

        out = ask("{\"respond\":true,\"response\":\"a6\",\"recall_helpers\":true}");
        assertTrue(out.contains("spore_ai.system.recall.done"), out);
        // Recall removes both the knights and the sieger summoned as a calamity.
        assertEquals(0, count("spore:knight", "") + count("spore:sieger", ""));
    }

    @Test
    void wishesRefusedByAffectionPointsOrUnknownIds() {
        Host.run("/sporeai affection 100");
        String out = ask("{\"respond\":true,\"response\":\"n1\",\"wish_item\":\"minecraft:bone\",\"wish_calamity\":\"spore:sieger\"}");
        assertTrue(out.contains("spore_ai.text.5f1f0ead8804"), out); // below the wish threshold
        assertTrue(out.contains("spore_ai.text.a9a4c8e4ddeb"), out); // below the calamity threshold

        // With no nutrients or points left, affection 160 passes the wish checks, and the refusals
        // below come from the ids or from cost.
        Host.run("/sporeai affection 160", "/sporeai nutrients 0", "/sporeai hivepts 0");
        out = ask("{\"respond\":true,\"response\":\"n2\",\"unit\":\"minecraft:iron_golem\",\"wish_item\":\"minecraft:nope\","
                + "\"wish_catch_animal\":\"nope\",\"wish_assassinate\":\"Steve\"}");
        assertTrue(out.contains("spore_ai.text.daf1e35ee905"), out); // not a deployable unit
        assertTrue(out.contains("spore_ai.text.3c4ba1715fd8"), out); // unknown item
        assertTrue(out.contains("spore_ai.text.cd1fdad6807b"), out); // unknown animal
        assertTrue(out.contains("spore_ai.text.939043884a0b"), out); // never oneself
        out = ask("{\"respond\":true,\"response\":\"n3\",\"wish_summon_sacrificer\":true}");
        assertTrue(out.contains("spore_ai.text.f09af025158f"), out); // sacrificer: no overdraft
    }

    @Test
    void hibernatingOrRespawningMindIgnoresChat() {
        ServerPlayer player = Host.get().player;
        HiveWorldData data = HiveWorldData.get(player.f_8924_.m_129783_());
        UUID mind = MindIdentityManager.resolveActiveMind(player);
        long now = player.m_284548_().m_46467_();
        // Hibernation and then respawn are each set 10000 ticks ahead, far past the 120-tick wait.
        // They are cleared with 0 and -1 respectively.
        data.setHibernationUntil(mind, now + 10000);
        assertFalse(ask("h1").contains("[心智]"));
        data.setHibernationUntil(mind, 0);
        data.setRespawnAt(mind, now + 10000);
        assertFalse(ask("h2").contains("[心智]"));
        data.setRespawnAt(mind, -1);
        String out = ask("h3");
        // The answer to h3 quotes only h3, so the lines sent while the mind was asleep or
        // respawning were dropped rather than queued.
        assertTrue(out.contains("[chat] [心智] “h3”") && !out.contains("h1”") && !out.contains("h2”"), out);
    }

    @Test
    void noKeyDownOrGarbledModelLeavesTheChatPending() throws Exception {
        Host.get();
        String url = HiveConfig.API_URL.get();
        HttpServer garbage = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        garbage.createContext("/", ex -> {
            byte[] body = "<html>busy</html>".getBytes();
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        garbage.start();
        try {
            // Three faults in turn: an empty key, a closed local port, and a server that answers
            // with HTML instead of JSON.
            String[][] faults = {{"", url}, {"test-key", "http://127.0.0.1:1/v1/chat/completions"},
                    {"test-key", "http://127.0.0.1:" + garbage.getAddress().getPort() + "/v1"}};
            for (int i = 0; i < faults.length; i++) {
                HiveConfig.API_KEY.set(faults[i][0]);
                HiveConfig.API_URL.set(faults[i][1]);
                int asked = TokenUsageLedger.entries().size();
                String out = ask(i + "号待答");
                assertFalse(out.contains("[心智]"), out);
                // Only the empty key must leave the ledger untouched, so this check is limited to
                // the first fault.
                if (i == 0) assertEquals(asked, TokenUsageLedger.entries().size(), "no key: the model is never asked");
                HiveConfig.API_KEY.set("test-key");
                HiveConfig.API_URL.set(url);
                // The failure backs off 15 s; then the pending line is asked again and answered.
                assertFalse(Host.run("tick 150").contains("[心智]"));
                // With the 120 ticks of ask, 150 more make 270 ticks, 13.5 s at 20 ticks per
                // second, still inside the backoff. Another 200 make 470 ticks, 23.5 s, by which
                // time the same pending line is answered.
                assertTrue(Host.run("tick 200").contains("[chat] [心智] “" + i + "号待答”"), "fault " + i);
            }
        } finally {
            garbage.stop(0);
            // Restored in finally, so a failed assertion still leaves later tests with the working
            // key and URL.
            HiveConfig.API_KEY.set("test-key");
            HiveConfig.API_URL.set(url);
        }
    }
}
