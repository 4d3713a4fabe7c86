/*
 * Drives a hosted game through Host.run command scripts and checks that game events become prompts
 * to the mind's language model, and that the model's answers come back as chat. A loopback HTTP
 * server started once for the class plays that model. It records the first message of each request
 * in PROMPTS and answers "答" followed by the running prompt count, so thinksAbout can tie a chat
 * line to the prompt that caused it. The tests share that server, the player and the config
 * values, so a test that changes affection, the hunting cycle or active chat sets it back.
 */
package com.sx.sporeaimod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import net.minecraft.advancements.Advancement;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** J13-J15: the mind's event-driven and proactive thoughts, `!spore guide`, home chat. */
class ChatEventsTest {
    /** The prompts a recording model received; it answers each with a line of its own. */
    private static final List<String> PROMPTS = new CopyOnWriteArrayList<>();

    /**
     * Runs once before any test. The HTTP handler below appends to PROMPTS on the server's own
     * thread while the tests read it from theirs, which is why PROMPTS is a copy-on-write list.
     */
    @BeforeAll
    static void recordingModel() throws Exception {
        Host.get();
        // Port 0 lets the system pick a free port on the loopback interface; the chosen port is
        // read back when API_URL is built below.
        HttpServer model = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        model.createContext("/", ex -> {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // Only the content of messages[0] is recorded, so the event text that thinksAbout
            // looks for must sit in the first message of the request.
            PROMPTS.add(JsonParser.parseString(body).getAsJsonObject().getAsJsonArray("messages").get(0)
                    .getAsJsonObject().get("content").getAsString());
            JsonObject decision = new JsonObject();
            decision.addProperty("respond", true);
            // The number is the list size after this prompt was added, so the third recorded
            // prompt is answered "答3", which is what thinksAbout expects in chat.
            decision.addProperty("response", "答" + PROMPTS.size());
            JsonObject message = new JsonObject();
            message.addProperty("content", decision.toString());
            // The decision JSON goes in as a string inside choices[0].message.content, the
            // chat-completions response shape.
            byte[] reply = ("{\"choices\":[{\"message\":" + message + "}]}").getBytes(StandardCharsets.UTF_8);
            // The header takes the byte length, not the character count; "答" alone is three UTF-8
            // bytes.
            ex.sendResponseHeaders(200, reply.length);
            ex.getResponseBody().write(reply);
            ex.close();
        });
        model.start();
        HiveConfig.API_URL.set("http://127.0.0.1:" + model.getAddress().getPort() + "/v1/chat/completions");
        // 7200 seconds keeps the periodic radar thought from firing during the ticks other tests
        // run; radarTrackingAndAmbientThoughts lowers it and then restores this value.
        HiveConfig.HUNTING_CYCLE_SECONDS.set(7200);
    }

    /** Runs the actions; asserts the mind was asked about `event` and its answer reached the player. */
    private static String thinksAbout(String event, String... actions) {
        // Counting before the actions lets the check fail when the actions sent no request at all.
        int before = PROMPTS.size();
        String out = Host.run(actions);
        assertTrue(PROMPTS.size() > before, "no request: " + out);
        // When the actions sent several requests, only the latest prompt and its answer are
        // checked.
        String prompt = PROMPTS.get(PROMPTS.size() - 1);
        assertTrue(prompt.contains(event), prompt);
        // Here PROMPTS.size() is the number the server gave the latest answer, e.g. "答4" after the
        // fourth request.
        assertTrue(out.contains("[chat] [心智] 答" + PROMPTS.size()), out);
        return out;
    }

    private static int guideBooks() {
        ServerPlayer player = Host.get().player;
        int books = 0;
        // Sums every inventory slot holding a patchouli:guide_book whose book tag names
        // spore_ai:spore_guide, so other Patchouli books are not counted.
        for (int i = 0; i < player.m_150109_().m_6643_(); i++) {
            ItemStack stack = player.m_150109_().m_8020_(i);
            if (!stack.m_41619_() && BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_()).toString().equals("patchouli:guide_book")
                    && "spore_ai:spore_guide".equals(stack.m_41783_().m_128461_("patchouli:book"))) books += stack.m_41613_();
        }
        return books;
    }

    @Test
    void loginWelcomeAndGuideHandedOutOnce() {
        ServerPlayer player = Host.get().player;
        // The player's login during host startup already handed out one book. A second posted
        // login event must prompt the mind but add no book.
        assertEquals(1, guideBooks(), "the first login hands out the guide");
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        thinksAbout("【系统通知】玩家刚刚登录", "tick 120");
        assertEquals(1, guideBooks(), "only at the first login");

        int asked = PROMPTS.size();
        // The guide command hands out a second book without a public chat line and without a
        // request to the model, so PROMPTS must not grow.
        String out = Host.run("say !spore guide", "tick 120");
        assertTrue(out.contains("[chat] spore_ai.text.5637468fc88d"), out);
        assertFalse(out.contains("<Steve>"), "the command is not broadcast: " + out);
        assertEquals(2, guideBooks());
        assertEquals(asked, PROMPTS.size(), "the mind does not hear it");
    }

    @Test
    void advancementsDamageAndDeathReachTheMind() {
        ServerPlayer player = Host.get().player;
        // The advancement is built here with a single criterion, "diamond", which the next lines
        // grant to the player.
        Advancement diamond = new Advancement(new ResourceLocation("minecraft", "story/mine_diamond"), List.of("diamond"));
        player.f_8924_.m_129889_().add(diamond);
        double affection = HivemindAIController.getAffection(player);
        player.m_8960_().m_135988_(diamond, "diamond");
        assertTrue(HivemindAIController.getAffection(player) > affection, "an important advancement pleases");
        thinksAbout("【成就事件】玩家刚刚获得了进度 minecraft:story/mine_diamond", "tick 120");

        Entity proto = null;
        // Keeps the last spore:proto entity found in the player's level; if there is none, proto
        // stays null and the hit below fails.
        for (Entity e : player.m_284548_().m_8583_()) {
            if (BuiltInRegistries.f_256780_.m_7981_(e.m_6095_()).toString().equals("spore:proto")) proto = e;
        }
        affection = HivemindAIController.getAffection(player);
        // Hitting the proto for 2 must reach the mind as the player-hit fact, lower affection and
        // grant spore_ai:first_encounter.
        thinksAbout(MindDialogueIdentityFacts.playerHit("Steve", false, false), "hit " + proto.m_19879_() + " 2", "tick 120");
        assertTrue(HivemindAIController.getAffection(player) < affection, "hitting the proto angers");
        Advancement encounter = player.f_8924_.m_129889_().m_136041_(new ResourceLocation("spore_ai", "first_encounter"));
        assertTrue(player.m_8960_().m_135996_(encounter).m_8193_());

        // A devoted mind sends its helpers at whoever hurts the player.
        Host.run("/sporeai affection 200");
        // The golem hurts the player while affection is 200, which must raise the 【护主紧急事件】 prompt;
        // affection then goes back to 50 so later steps start there.
        IronGolem golem = EntityType.f_20460_.m_20615_(player.m_284548_());
        player.m_284548_().m_7967_(golem);
        player.m_6469_(new DamageSource("mob", golem), 1.0F);
        thinksAbout("【护主紧急事件】", "tick 120");
        Host.run("/sporeai affection 50");

        // A death by spores.
        player.m_6469_(new DamageSource("spore_infection"), 100.0F);
        // 100 damage from spore_infection kills the player; both the death prompt and the
        // first_death_by_spore advancement must follow.
        thinksAbout("【真实战斗事实】玩家死了", "tick 120");
        Advancement byspore = player.f_8924_.m_129889_().m_136041_(new ResourceLocation("spore_ai", "first_death_by_spore"));
        assertTrue(player.m_8960_().m_135996_(byspore).m_8193_());
    }

    @Test
    void radarTrackingAndAmbientThoughts() {
        // 30 seconds is 600 ticks at 20 ticks per second, so the 720 ticks below cover at least
        // one radar cycle; finally restores 7200 even if the check fails.
        HiveConfig.HUNTING_CYCLE_SECONDS.set(30);
        try {
            thinksAbout("【周期雷达追踪】", "tick 720");
        } finally {
            HiveConfig.HUNTING_CYCLE_SECONDS.set(7200);
        }
        // Without active chat a mind of low affection keeps quiet; with it, it speaks up unasked.
        Host.run("/sporeai affection 50");
        int asked = PROMPTS.size();
        // 3700 ticks is 185 seconds of quiet. With active chat off no prompt may go out, yet
        // affection falls by exactly 1, from 50 to 49.
        Host.run("tick 3700");
        assertEquals(asked, PROMPTS.size());
        assertEquals(49.0, HivemindAIController.getAffection(Host.get().player), 1e-9, "its words went unanswered");
        // Coordinates spoken in chat reach the mind as a location clue.
        thinksAbout("透露了位置线索", "say 我在 100 64 200", "tick 120");
        HiveConfig.ENABLE_ACTIVE_CHAT.set(true);
        try {
            // With active chat on, the same quiet stretch makes the mind speak without any event;
            // finally switches it off so other tests keep the quiet default.
            thinksAbout("没有新的明确事件", "tick 3700");
        } finally {
            HiveConfig.ENABLE_ACTIVE_CHAT.set(false);
        }
    }

    @Test
    void homeChatSetsAndForgetsHomes() {
        ServerPlayer player = Host.get().player;
        // 这里是我家 and 这里是我的家 both name the home 主基地, while 这里是我的基地 names 基地, so three confirmations
        // yield two homes.
        String out = Host.run("say 这里是我家", "say 这里是我的家", "say 这里是我的基地");
        // Splitting with limit -1 keeps trailing empty pieces, so the piece count minus one is the
        // number of times the key appears, even when it ends the text: three appearances give four
        // pieces.
        assertEquals(3, out.split("spore_ai.text.180151d93301", -1).length - 1, out);
        // The saved data is written into an empty tag, and its "Homes" list is read with type 10,
        // the NBT compound type.
        var homes = PlayerHomeSavedData.get(player.m_284548_()).m_7176_(new CompoundTag()).m_128437_("Homes", 10);
        assertEquals(2, homes.size(), "the same name is one home");
        assertEquals("主基地", homes.m_128728_(0).m_128461_("Name"));
        assertEquals("基地", homes.m_128728_(1).m_128461_("Name"));

        // Away at x 200.5 the removal phrase finds no home within reach; finally returns the
        // player to 0.5, 64, 0.5 for the removals that follow.
        player.m_6034_(200.5, 64, 0.5);
        try {
            assertTrue(Host.run("say 忘掉这里").contains("spore_ai.text.19c3c3bbb411"), "no home within reach");
        } finally {
            player.m_6034_(0.5, 64, 0.5);
        }
        // Three removal phrases meet two homes: two removals succeed, and the third finds nothing
        // left near the player.
        out = Host.run("say 忘掉这里", "say 别保护这里", "say 忘记这里");
        assertEquals(2, out.split("spore_ai.text.812490c44c8b", -1).length - 1, out);
        assertTrue(out.contains("spore_ai.text.19c3c3bbb411"), out);
    }
}
