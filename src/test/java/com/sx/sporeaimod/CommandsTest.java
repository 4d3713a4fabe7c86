/*
 * Exercises the /sporeai and /sporemind commands, the "!spore" chat commands, the dormant totem,
 * the sacrificer and the scanner. It runs scripts through Host.run and checks chat output,
 * translation keys and saved hive data. The tests run in @Order sequence on one shared world and
 * player, and each builds on what earlier ones left: the affection, points, mind name, helpers and
 * metastate set in one test are the next test's starting state. Small helpers resolve the active
 * mind and its body, find entities by tag or filter, and test whether a translatable chat message
 * with given arguments arrived.
 */
package com.sx.sporeaimod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** J2–J8: the /sporeai and /sporemind commands, the dormant totem, the sacrificer and the scanner. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class CommandsTest {
    private static ServerPlayer player() {
        return Host.get().player;
    }

    private static HiveWorldData hive() {
        return HiveWorldData.get(Host.get().server.m_129783_());
    }

    private static UUID mind() {
        return MindIdentityManager.resolveActiveMind(player());
    }

    /**
     * Tests compare the result to null to tell whether the mind currently has a body.
     */
    private static Entity body(UUID mindId) {
        return MindIdentityManager.findMindEntity(Host.get().server, mindId);
    }

    private static List<Entity> entities(Predicate<Entity> filter) {
        List<Entity> found = new ArrayList<>();
        for (Entity e : player().m_284548_().m_8583_()) if (filter.test(e)) found.add(e);
        return found;
    }

    private static Entity tagged(String tag) {
        // Returns the first matching entity in iteration order, or null when none carries the tag.
        List<Entity> found = entities(e -> e.m_19880_().contains(tag));
        return found.isEmpty() ? null : found.get(0);
    }

    private static boolean chatHas(String key, Object... args) {
        // Whole components are compared, so the key and every argument must match exactly and in
        // order.
        return player().chatMessages().contains(Component.m_237110_(key, args));
    }

    /** J2 */
    @Test
    @Order(1)
    void setsTheCallersOwnNumbersOnlyForOpsInRange() {
        // The two hivepts commands run in order, so the second value, 50, is what the infection
        // points hold afterwards.
        String out = Host.run("/sporeai affection 150", "/sporeai nutrients 500", "/sporeai hivepts 300", "/sporeai hivepts 50");
        assertTrue(out.contains("spore_ai.text.0ef7b00de44f") && out.contains("spore_ai.text.86836b85cc6c"), out);
        assertEquals(150.0, HivemindAIController.getAffection(player()));
        // Affection is also stored per mind and player, and must equal the live value for the
        // active mind.
        assertEquals(150.0, hive().getStoredAffection(mind(), player().m_20148_(), 0));
        assertEquals(500, hive().getPlayerPoints(player().m_20148_()));
        assertEquals(50, HiveBrain.INSTANCE.infectionPoints(player()));

        // 201 lies above the accepted affection range and -1 below the nutrients range; neither
        // may print a success key.
        out = Host.run("/sporeai affection 201", "/sporeai nutrients -1");
        assertFalse(out.contains("spore_ai.text.0ef7b00de44f") || out.contains("spore_ai.text.25ee96764cd3"), out);
        // At permission level 0, none of the four commands may answer with any spore_ai text or
        // change a value; finally restores level 2 for the later ordered tests.
        player().setPermissionLevel(0);
        try {
            out = Host.run("/sporeai nutrients 7", "/sporeai reset", "/sporemind rename X", "/sporemind unit inspect @p");
        } finally {
            player().setPermissionLevel(2);
        }
        assertFalse(out.contains("spore_ai.text."), out);
        assertEquals(500, hive().getPlayerPoints(player().m_20148_()));
        assertEquals(150.0, HivemindAIController.getAffection(player()));
    }

    /** J7 */
    @Test
    @Order(2)
    void sporemindShowsListsBindsAndRenames() {
        UUID id = mind();
        String shortId = MindIdentityManager.shortId(id);
        // The name typed with surrounding spaces is stored trimmed as "Alpha", and the
        // 33-character name must not replace it.
        String out = Host.run("/sporemind rename  Alpha ", "/sporemind current", "/sporemind list",
                "/sporemind rename " + "x".repeat(33), "/sporemind bind " + shortId, "/sporemind bind nobody");
        assertEquals("Alpha", hive().getMindName(id));
        assertTrue(chatHas("spore_ai.text.a7f9c9558f2c", "Alpha", shortId), out);
        // The list line puts the name after §7- and the short id after §8#, using Minecraft's
        // section-sign colour codes.
        assertTrue(out.contains("§7- Alpha §8#" + shortId), out);
        assertTrue(out.contains("spore_ai.text.ce89ea1f2e9f") && chatHas("spore_ai.text.2fbbf453b79a", "Alpha", shortId), out);
        assertTrue(chatHas("spore_ai.text.a517d7062ad1", "nobody"), out);
        // Clearing the active mind first shows that "bind nearest" finds the same mind again,
        // rather than the old binding simply surviving.
        hive().setActiveMind(player().m_20148_(), null);
        Host.run("/sporemind bind nearest");
        assertEquals(id, hive().getActiveMind(player().m_20148_()));
    }

    /** J6 */
    @Test
    @Order(3)
    void dispatchSendsTheMindsUnitsUnderTheAIsConditions() {
        // Nutrients are set high so cost cannot be what blocks the dispatch; at affection 0 the
        // refusal carries 150 and no helper appears.
        Host.run("/sporeai affection 0", "/sporeai nutrients 100000");
        String out = Host.run("/sporeai dispatch spore:knight 2");
        assertTrue(chatHas("spore_ai.text.5f1f0ead8804", 150), out);
        assertNull(tagged("spore_helper"));

        Host.run("/sporeai affection 150");
        // Metastate 2 must block dispatch with the transformation message. It is set back to 0 at
        // once, so the next dispatch is judged on affection and points alone.
        hive().setMetaState(mind(), 2);
        out = Host.run("/sporeai dispatch knight 2");
        hive().setMetaState(mind(), 0);
        assertTrue(out.contains("心智正处于化形过程中"), out);

        // The bare name "knight" is used here and must still yield two knights.
        out = Host.run("/sporeai dispatch knight 2");
        // Both knights must carry the spore_helper tag and belong to this player's mind, and their
        // cost must come off the 100000 points.
        assertEquals(2, entities(e -> e.m_19880_().contains("spore_helper") && MindIdentityManager.isOwnedHelper(e, player())).size(), out);
        assertTrue(hive().getPlayerPoints(player().m_20148_()) < 100000, out);
    }

    /** J8 */
    @Test
    @Order(4)
    void inspectAndScannerTellWhoseUnitItIs() {
        Host.run("/sporeai affection 150", "/sporeai dispatch knight 1");
        UUID id = mind();
        String name = hive().getMindName(id);
        Entity proto = body(id);
        Entity knight = tagged("spore_helper");
        // The owner column is expected to show the first 8 characters of the owner's UUID.
        String owner = player().m_20148_().toString().substring(0, 8);
        // The proto and the knight are inspected by entity UUID and the player by selector; the
        // player must get the reply with NONE.
        String out = Host.run("/sporemind unit inspect " + proto.m_20148_(), "/sporemind unit inspect " + knight.m_20148_(),
                "/sporemind unit inspect @p");
        String shortId = MindIdentityManager.shortId(id);
        assertTrue(chatHas("spore_ai.text.027eeb98b5bb", name, shortId, "SAME_MIND", "MIND_CORE", "无"), out);
        assertTrue(chatHas("spore_ai.text.027eeb98b5bb", name, shortId, "OWNED_BY_YOU",
                MindAffiliationManager.getAffiliationSource(knight).name(), owner), out);
        assertTrue(chatHas("spore_ai.text.3a7633ca9e8c", "NONE"), out);

        // Using the scanner on the proto must add exactly one chat line, carrying the same
        // inspection text the command gave.
        int before = player().chatMessages().size();
        out = Host.run("give spore:scanner", "use " + proto.m_19879_());
        assertEquals(before + 1, player().chatMessages().size(), out);
        assertTrue(chatHas("spore_ai.text.027eeb98b5bb", name, shortId, "SAME_MIND", "MIND_CORE", "无"), out);
    }

    /** J5 */
    @Test
    @Order(5)
    void sacrificerTakesItemsBloodAndTheThreeOfferings() {
        String out = Host.run("/sporeai summon_sacrificer");
        Entity sacrificer = tagged("spore_sacrificer");
        assertNotNull(sacrificer, out);
        assertTrue(sacrificer.m_19880_().contains("spore_peaceful_helper") && MindIdentityManager.isOwnedHelper(sacrificer, player()));
        assertEquals(2.5, sacrificer.m_20189_(), 0.01);
        String use = "use " + sacrificer.m_19879_();
        UUID playerId = player().m_20148_();
        // Points start at 0 and hibernation ends 1000 ticks from now, so the effect of each
        // offering can be read exactly.
        hive().setPlayerPoints(playerId, 0);
        UUID id = mind();
        long now = player().m_284548_().m_46467_();
        hive().setHibernationUntil(id, now + 1000);

        // 16 bones (5 each) with sneak: 80 points, which cut 80 * 20 ticks off the hibernation and end it.
        out = Host.run("give minecraft:bone 16", "sneak on", use, "sneak off");
        assertEquals(80, hive().getPlayerPoints(playerId), out);
        // now + 1000 - 1600 lies 600 ticks in the past, which is why the hibernation counts as
        // over.
        assertEquals(now + 1000 - 1600, hive().getHibernationUntil(id));
        assertTrue(out.contains("spore_ai.text.05f5822c3e0d"), out);
        assertTrue(player().m_21205_().m_41619_(), out);
        // With an empty hand the sacrificer takes blood: health falls to 10 and points grow by
        // 400, from 80 to 480.
        out = Host.run("give minecraft:air", use);
        assertEquals(10.0F, player().m_21223_(), 0.01F, out);
        assertEquals(480, hive().getPlayerPoints(playerId), out);
        // At health 1 the same use is refused and points stay at 480; health is then raised to 20
        // for the steps that follow.
        player().m_21153_(1.0F);
        out = Host.run(use);
        assertTrue(out.contains("spore_ai.text.654d71a53d38"), out);
        assertEquals(480, hive().getPlayerPoints(playerId));
        player().m_21153_(20.0F);

        // At affection 0 the totem, the nether star and the dragon egg are each recorded as
        // offered for this mind and leave the hand empty, yet add no points.
        out = Host.run("/sporeai affection 0", "give minecraft:totem_of_undying", use, "give minecraft:nether_star", use,
                "give minecraft:dragon_egg", use);
        assertTrue(hive().hasSacrificedTotem(id) && hive().hasSacrificedStar(id) && hive().hasSacrificedDragonEgg(id), out);
        assertTrue(out.contains("spore_ai.text.814308192f3e") && player().m_21205_().m_41619_(), out);
        assertEquals(480, hive().getPlayerPoints(playerId));

        // With the affection and the rescue, a sneaking empty hand asks the final question.
        hive().setHasRescued(id, true);
        // The final question must set metastate 1; it is reset to 0 so the later tests start from
        // a plain mind.
        out = Host.run("/sporeai affection 200", "give minecraft:air", "sneak on", use, "sneak off");
        assertTrue(out.contains("spore_ai.text.21c8cd2e69f4"), out);
        assertEquals(1, hive().getMetaState(id));
        hive().setMetaState(id, 0);

        // Another player's sacrificer takes nothing.
        MindIdentityManager.markHelperForMind(sacrificer, id, UUID.randomUUID());
        out = Host.run("give minecraft:bone", use);
        assertTrue(out.contains("spore_ai.text.848d2e46d582") && !player().m_21205_().m_41619_(), out);
    }

    /** J4 */
    @Test
    @Order(6)
    void dormantTotemIsIssuedNamedAndRevives() {
        UUID id = mind();
        // Giving air empties the hand, so the refused recover_totem can be seen to hand out
        // nothing.
        Host.run("give minecraft:air");
        String out = Host.run("/sporeai recover_totem");
        assertTrue(out.contains("spore_ai.text.4403dff5d98b") && player().m_21205_().m_41619_(), out);

        // Once metastate 4 makes the mind dormant, recover_totem and "!spore totem" issue a totem
        // whose mind_id tag holds the mind's UUID, with no public chat line.
        hive().setMetaState(id, 4);
        out = Host.run("/sporeai recover_totem", "say !spore totem");
        ItemStack totem = player().m_21205_();
        assertTrue(hive().isMindGirlDormant(id) && totem.m_150930_(Sporeai.HIVE_TOTEM.get()), out);
        assertEquals(id.toString(), totem.m_41783_().m_128461_("mind_id"));
        assertTrue(out.contains("spore_ai.text.91949f9b9e5b") && out.contains("spore_ai.text.d1bb3e9e2859"), out);
        assertFalse(out.contains("<Steve>"), out);

        // After 20 ticks the totem in hand must carry its display name.
        Host.run("tick 20");
        assertEquals("spore_ai.text.2cb653ea008d", player().m_21205_().m_41786_().getString());

        // "!spore totem" also accepts a short id. An unknown name gets the not-found message, and
        // a totem stays in hand.
        out = Host.run("give minecraft:air", "say !spore totem " + MindIdentityManager.shortId(id), "say !spore totem nobody");
        assertTrue(chatHas("spore_ai.text.060853e8e802", hive().getMindName(id), MindIdentityManager.shortId(id)), out);
        assertTrue(out.contains("找不到唯一对应的心智：nobody"), out);
        assertTrue(player().m_21205_().m_150930_(Sporeai.HIVE_TOTEM.get()), out);

        // Revival: a plain right-click only hints; sneaking it costs 5000 points.
        hive().setPlayerPoints(player().m_20148_(), 0);
        // With 0 points, a plain use only gives the hint and a sneaking use is refused; the mind
        // stays dormant.
        Host.run("/sporeai affection -10");
        out = Host.run("use", "sneak on", "use");
        assertTrue(out.contains("spore_ai.system.core.revive_hint") && out.contains("spore_ai.text.f370f7aa123b"), out);
        assertTrue(hive().isMindGirlDormant(id));
        // With 6000 points, the sneaking use revives the mind for 5000, leaving 1000. It consumes
        // the totem and leaves exactly one humanoid body with this mind's id.
        hive().setPlayerPoints(player().m_20148_(), 6000);
        out = Host.run("use", "sneak off");
        assertTrue(out.contains("spore_ai.text.4ef2d03fc4d6"), out);
        assertFalse(hive().isMindGirlDormant(id));
        assertEquals(1000, hive().getPlayerPoints(player().m_20148_()));
        assertTrue(player().m_21205_().m_41619_());
        assertEquals(1, entities(e -> e instanceof HumanoidMindEntity && id.equals(MindIdentityManager.peekMindId(e))).size(), out);
        // Once the mind is awake, recover_totem is refused.
        out = Host.run("/sporeai recover_totem");
        assertTrue(out.contains("spore_ai.text.72f4fe200f5c"), out);
    }

    /** J3 */
    @Test
    @Order(7)
    void resetSummonAndEmergencyRecovery() {
        UUID old = mind();
        // Reset must remove the mind's body and every spore_helper entity.
        String out = Host.run("/sporeai reset");
        assertTrue(out.contains("spore_ai.text.bdc96d100a76") && body(old) == null, out);
        assertNull(tagged("spore_helper"), out);
        // Bodiless as after a Proto's death, then the same mind grows back where it was.
        out = Host.run("/sporeai affection 150", "/sporeai dispatch spore:knight 1", "tick 12400");
        assertTrue(out.contains("当前没有可以替你行动的心智") && body(old) != null, out);
        // The regrown body is removed so that the summons below start a different mind.
        body(old).m_146870_();

        out = Host.run("/sporeai summon_proto", "/sporeai summon_initial_mind");
        UUID id = mind();
        assertTrue(out.contains("spore_ai.text.8777d37c396b") && out.contains("spore_ai.text.18bf82bbfe6c"), out);
        assertFalse(id.equals(old));
        Host.run("/sporemind rename Beta");

        // Recovery is refused while Beta still has a living core, and for a name no mind has.
        out = Host.run("/sporeai recover Beta", "/sporeai recover nobody");
        assertTrue(out.contains("该心智已有存活核心") && out.contains("未找到指定心智"), out);
        // 1000 damage kills Beta's body; after binding, recovery must bring the body back with no
        // native recovery left running.
        Host.run("hit " + body(id).m_19879_() + " 1000");
        assertNull(body(id));
        out = Host.run("/sporemind bind nearest", "/sporeai recover Beta");
        assertTrue(out.contains("spore_ai.text.c8dee3742cbc"), out);
        assertTrue(chatHas("spore_ai.text.4db3082dd3af", "Beta"), out);
        assertNotNull(body(id));
        assertFalse(hive().isNativeRecoveryActive(id));

        // An interrupted first cocoon: a living cocoon blocks the rebuild; once it is gone the Proto returns.
        body(id).m_146870_();
        // Metastate 3, plus an entity that carries the mind's id and is registered as its cocoon,
        // makes recovery refuse with the transformation message.
        hive().setMetaState(id, 3);
        Entity cocoon = EntityType.f_20460_.m_20615_(player().m_284548_());
        MindIdentityManager.setMindId(cocoon, id);
        player().m_284548_().m_7967_(cocoon);
        hive().setCocoonEntityId(id, cocoon.m_20148_());
        out = Host.run("/sporeai recover Beta");
        assertTrue(out.contains("该心智处于转化或人形状态"), out);
        // With the cocoon gone, recovery brings the proto back and resets metastate to 0.
        cocoon.m_146870_();
        out = Host.run("/sporeai recover Beta");
        assertTrue(out.contains("spore_ai.recovery.cocoon_restored") && body(id) != null, out);
        assertEquals(0, hive().getMetaState(id));

        // An archived mind cannot be recovered.
        MultiMindWorldData.get(Host.get().server.m_129783_()).archiveMind(id);
        out = Host.run("/sporeai recover Beta");
        assertTrue(out.contains("该心智已归档"), out);
    }
}
