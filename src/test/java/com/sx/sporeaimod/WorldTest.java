/*
 * Takes one mind through its whole life in one shared host world. The tests run in @Order
 * sequence, and each relies on what earlier ones left behind: affection, a recorded rescue,
 * summoned entities and shortened timers. Commands and scripted replies go to Host.run as text
 * lines. The checks read the returned output, whose lines carry tags such as [chat] and [action
 * bar], and the server-side stores behind HivemindAIController, HiveBrain and HiveWorldData.
 */
package com.sx.sporeaimod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** J28, J29, J32: one mind's life in the world, from helpers through metamorphosis to permanent death and rebirth. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class WorldTest {
    private static final String ACCEPT = "say {\"respond\":true,\"response\":\"yes\",\"meta_decision\":\"ACCEPT\"}";
    /**
     * These are static because JUnit makes a new instance for each test method by default, so
     * instance fields would not carry over between the ordered tests.
     */
    private static ServerPlayer player;
    private static UUID mindId;

    @BeforeAll
    static void start() {
        player = Host.get().player;
        // Shortened so the cocoon and the rebirth finish within the ticks the tests run. Read as
        // minutes, 0.2 is 12 seconds, or 240 ticks at 20 a second, and 0.1 is 120 ticks. Test 4
        // runs 270 ticks after hatching begins and test 5 runs 400.
        HiveConfig.METAMORPHOSIS_COCOON_MINUTES.set(0.2);
        HiveConfig.WORLD_MIND_REBIRTH_MINUTES.set(0.1);
        Host.run("/sporeai summon_initial_mind", "/sporeai summon_sacrificer");
        mindId = MindIdentityManager.resolveActiveMind(player);
    }

    /**
     * Matches each visited entity by the exact text of its registered type id, such as
     * spore:knight. It rescans on every call, so its results reflect spawns and removals from
     * earlier steps.
     */
    private static List<Entity> all(String type) {
        List<Entity> found = new ArrayList<>();
        for (Entity e : player.m_284548_().m_8583_()) {
            if (BuiltInRegistries.f_256780_.m_7981_(e.m_6095_()).toString().equals(type)) found.add(e);
        }
        return found;
    }

    /**
     * Fails the test with IndexOutOfBoundsException when no such entity exists; otherwise it gives
     * the first match's numeric id for host lines such as use and hit.
     */
    private static int id(String type) {
        return all(type).get(0).m_19879_();
    }

    private static HiveWorldData data() {
        return HiveWorldData.get(player.f_8924_.m_129783_());
    }

    private static boolean has(MobEffect effect) {
        return player.m_21220_().stream().anyMatch(i -> i.m_19544_() == effect);
    }

    /** The host's death hook as a lethal blow would post it: true when the mod cancels the death. */
    private static boolean deathCancelled() {
        // EventBus.post returns true only for a cancelable event that a handler cancelled. The
        // event is posted directly with no damage applied, so only the cancel decision is read.
        return MinecraftForge.EVENT_BUS.post(new LivingDeathEvent(player, new DamageSource("generic")));
    }

    @Test
    @Order(1)
    void perPlayerTickLeadsHelpersGivesBuffsAndSyncsStats() {
        // Sets affection to 150 and points to 5000 before the scripted reply that names
        // spore:knight as the unit. The 150 stays in force for test 2, whose refused dragon egg
        // rests on 150 being under 200.
        Host.run("/sporeai affection 150", "/sporeai hivepts 5000", "tick 120",
                "say {\"respond\":true,\"response\":\"ok\",\"unit\":\"spore:knight\"}", "tick 120");
        Mob knight = (Mob) all("spore:knight").get(0);
        assertTrue(knight.m_19880_().contains("spore_helper"));
        player.m_6021_(30.5, 64, 0.5);
        Host.run("tick 20");
        assertTrue(knight.m_20270_(player) < 25.0F, "walks after the player");
        player.m_6021_(120.5, 64, 0.5);
        Host.run("tick 10");
        assertTrue(knight.m_20270_(player) < 12.0F, "teleports to a far player");

        IronGolem golem = EntityType.f_20460_.m_20615_(player.m_284548_());
        golem.m_6034_(123.5, 64, 0.5);
        player.m_284548_().m_7967_(golem);
        Host.run("hit " + golem.m_19879_(), "tick 10");
        assertSame(golem, knight.m_5448_(), "fights what the player fights");
        // The golem must be gone before test 4, which takes the first minecraft:iron_golem it
        // finds as the cocoon.
        golem.m_146870_();

        assertTrue(has(MobEffects.f_19605_) || has(MobEffects.f_19600_) || has(MobEffects.f_19596_)
                || has(MobEffects.f_19606_), "bond buff");
        assertEquals(HivemindAIController.getAffection(player), SporeaiClient.ClientData.affection);
        assertEquals(HiveBrain.INSTANCE.infectionPoints(player), SporeaiClient.ClientData.hivePoints);
        assertTrue(SporeaiClient.ClientData.targetPos.contains("X:0 Y:64 Z:0"), SporeaiClient.ClientData.targetPos);

        int points = HiveBrain.INSTANCE.infectionPoints(player);
        // 1300 ticks is 65 seconds at 20 a second, which is over one minute, so at least one
        // per-minute grant must land; the check asks for 10 or more above the starting total.
        String out = Host.run("tick 1300");
        assertTrue(out.contains("[action bar] spore_ai.text.598819fbbee8") && knight.m_213877_(), "idle helper goes home");
        assertTrue(HiveBrain.INSTANCE.infectionPoints(player) >= points + 10, "points grow each minute");
        player.m_6021_(0.5, 64, 0.5);
    }

    @Test
    @Order(2)
    void offeringsWaitForEnoughAffectionAndARescue() {
        String sacrificer = "use " + id("spore:delusioner");
        String out = Host.run("give minecraft:totem_of_undying", sacrificer, "give minecraft:totem_of_undying", sacrificer,
                "give minecraft:nether_star", sacrificer, "give minecraft:dragon_egg", sacrificer);
        assertTrue(out.contains("[chat] spore_ai.text.a44a53b55158\n[chat] spore_ai.text.5549c5fc37e0"), out);
        assertTrue(out.contains("[action bar] spore_ai.text.814308192f3e"), "affection 150 < 200: " + out);
        // With affection raised to 200 the egg is taken, yet the state stays STATE_NONE: the final
        // question waits for a rescue, which test 3 records.
        out = Host.run("/sporeai affection 200", "give minecraft:dragon_egg", sacrificer);
        assertTrue(out.contains("[chat] spore_ai.text.1e353b664d84\n[action bar] spore_ai.text.76c5e27d1a4b"), out);
        assertEquals(MetamorphosisManager.STATE_NONE, data().getMetaState(mindId));
    }

    @Test
    @Order(3)
    void lethalRescueNeedsBondAndNutrientsThenCoolsDown() {
        Host.run("/sporeai affection 100");
        assertFalse(deathCancelled(), "no rescue below the threshold");
        // Overdraft is set to 0 before nutrients and points are zeroed, so no overdraft allowance
        // can cover the missing nutrients. It is never reset, so later tests also run with no
        // overdraft.
        HiveConfig.MAX_OVERDRAFT_POINTS.set(0);
        Host.run("/sporeai affection 200", "/sporeai nutrients 0", "/sporeai hivepts 0");
        assertFalse(deathCancelled(), "no rescue without nutrients");

        String out = Host.run("/sporeai nutrients 5000", "hit 1 100");
        assertTrue(player.m_6084_() && player.m_21223_() == 1.0F, "saved at 1 health");
        assertTrue(out.contains("[title] spore_ai.text."), out);
        assertTrue(data().hasRescued(mindId));
        assertEquals(2000, data().getPlayerPoints(player.m_20148_()));
        // A second post right after the rescue is refused, because the rescue is cooling down.
        assertFalse(deathCancelled(), "cooling down");
    }

    @Test
    @Order(4)
    void metamorphosisFromTheFinalQuestionToHatching() {
        String sacrificer = "use " + id("spore:delusioner");
        String out = Host.run("give minecraft:air", "sneak on", sacrificer, "sneak off");
        assertTrue(out.contains("[chat] spore_ai.text.30f847f04b18"), out);
        // While its core regrows as a tumour the mind only talks: a betrayal then neither turns it nor settles the question.
        double affection = HivemindAIController.getAffection(player);
        // Recovery is started directly on the store, with null as its second argument. It is
        // cancelled again before any assertion, so the later COWARD answer reaches a mind that is
        // no longer regrowing.
        data().beginNativeRecovery(mindId, null, "minecraft:overworld");
        data().setNativeTumorRecovery(mindId, true);
        Host.run("tick 120", "say {\"respond\":true,\"response\":\"no\",\"meta_decision\":\"BETRAYAL\"}", "tick 120");
        data().cancelNativeRecovery(mindId);
        assertEquals(affection, HivemindAIController.getAffection(player));
        assertEquals(MetamorphosisManager.STATE_AWAITING, data().getMetaState(mindId));
        // COWARD closes the question and sets the state back to STATE_NONE, so affection is raised
        // and the question is asked again below before ACCEPT can answer it.
        out = Host.run("tick 120", "say {\"respond\":true,\"response\":\"no\",\"meta_decision\":\"COWARD\"}", "tick 120");
        assertTrue(out.contains("[action bar] spore_ai.text.042b7b68d3d0") && has(MobEffects.f_19613_), out);
        assertEquals(MetamorphosisManager.STATE_NONE, data().getMetaState(mindId));

        out = Host.run("/sporeai affection 200", "sneak on", sacrificer, "sneak off", "tick 120", ACCEPT, "tick 120");
        assertTrue(out.contains("[action bar] spore_ai.text.7d8531cb2092"), out);
        Host.run("hit " + id("spore:proto") + " 100");
        assertTrue(all("spore:proto").isEmpty());
        IronGolem cocoon = (IronGolem) all("minecraft:iron_golem").get(0);
        assertEquals(MetamorphosisManager.STATE_HATCHING, data().getMetaState(mindId));
        float health = cocoon.m_21223_();
        Host.run("hit " + cocoon.m_19879_() + " 50");
        assertEquals(health, cocoon.m_21223_(), "players cannot break the cocoon");

        // 170 of the 240 cocoon ticks pass first, so the defence wave is counted while the cocoon
        // still stands; the 100 ticks after bring the total to 270 and finish hatching.
        Host.run("tick 170");
        assertTrue(all("spore:knight").size() + all("spore:vanguard").size() + all("spore:braiomil").size()
                + all("spore:leaper").size() + all("spore:spitter").size() >= 15, "a defence wave");
        out = Host.run("tick 100");
        assertTrue(out.contains("[title] spore_ai.text.47c473741af4"), out);
        assertEquals(MetamorphosisManager.STATE_HUMAN, data().getMetaState(mindId));
        assertTrue(cocoon.m_213877_() && all("spore:spitter").isEmpty(), "the cocoon opens and absorbs the wave");
        assertEquals(1, all("spore_ai:mind_girl").size());
    }

    @Test
    @Order(5)
    void dormantTotemTakesTheBlowThenTheWorldRebirthsAMind() {
        String out = Host.run("hit " + id("spore_ai:mind_girl") + " 1000");
        assertTrue(out.contains("[action bar] spore_ai.text.c4a61a6705b4") && data().isMindGirlDormant(mindId), out);
        out = Host.run("hit 1 100");
        // Health back at 20 rather than 1 is what sets this last rescue apart from the one in test
        // 3.
        assertTrue(out.contains("[chat] spore_ai.system.core.last_rescue") && player.m_21223_() == 20.0F, out);
        assertTrue(data().isPermanentlyDead(mindId) && MultiMindWorldData.get(player.f_8924_.m_129783_()).isArchived(mindId));
        for (int i = 0; i < player.m_150109_().m_6643_(); i++) {
            assertFalse(player.m_150109_().m_8020_(i).m_150930_(Sporeai.HIVE_TOTEM.get()), "the totem is used up");
        }

        // 400 ticks exceed the 120 that a 0.1-minute rebirth needs. The old Proto was already gone
        // in test 4, so get(0) returns the reborn one, whose mind id must differ from the dead
        // mindId.
        out = Host.run("tick 400");
        assertTrue(out.contains("[chat] spore_ai.text.70444e42c3ef"), out);
        Entity reborn = all("spore:proto").get(0);
        assertNotEquals(mindId, MindIdentityManager.peekMindId(reborn));
    }
}
