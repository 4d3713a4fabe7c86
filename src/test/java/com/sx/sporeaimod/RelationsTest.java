/*
 * Tests the conflict between two minds, alpha and beta, which are created once for the whole
 * class. It covers the conflict commands, the two-sided ceasefire asked for in chat, combat and
 * targeting rules, intrusion, and war outcomes. Before each test the player is op, bound to alpha,
 * all conflicts are reset, and 40 ticks pass, so `relation()` starts as null. `unit()` and
 * `girl()` spawn entities tied to a mind near the origin, and each test discards what it spawns
 * with `m_146870_`. The core-destruction test carries `@Order(Integer.MAX_VALUE)`, above the
 * default order given to the tests that have no `@Order`, so it runs last.
 */
package com.sx.sporeaimod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sx.sporeaimod.ai.TokenUsageLedger;

import java.util.List;
import java.util.UUID;
import java.util.stream.StreamSupport;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** J9 conflict commands, J16 ceasefire chat, J30 conflict and war, J31 provocation, between minds alpha and beta. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class RelationsTest {
    private static UUID alpha;
    private static UUID beta;

    /**
     * `summon_initial_mind` makes the newly summoned mind the player's active one, and it is named
     * beta; alpha is found by scanning the level for the other mind entity, then bound and named.
     */
    @BeforeAll
    static void twoMinds() {
        Host.get();
        HiveConfig.MAX_MIND_COUNT.set(2);
        HiveConfig.PROTO_HOSTILE_BELOW_THRESHOLD.set(false);
        Host.run("/sporeai summon_initial_mind", "/sporemind rename beta");
        beta = MindIdentityManager.resolveActiveMind(Host.get().player);
        for (Entity entity : level().m_8583_()) {
            // `peekMindId` is only asked for entities that `isMindEntity` accepts; any other
            // entity gets a null id and is skipped.
            UUID id = MindIdentityManager.isMindEntity(entity) ? MindIdentityManager.peekMindId(entity) : null;
            if (id != null && !id.equals(beta)) alpha = id;
        }
        Host.run("/sporemind bind " + MindIdentityManager.shortId(alpha), "/sporemind rename alpha");
    }

    @BeforeEach
    void calm() {
        Host.get().player.setPermissionLevel(2);
        // Binding alpha first means chat and the `say` lines below speak as alpha unless a test
        // binds beta.
        Host.run("/sporemind bind alpha", "/sporemind conflict reset all", "tick 40");
    }

    private static ServerLevel level() {
        return Host.get().server.m_129783_();
    }

    private static MultiMindWorldData multi() {
        return MultiMindWorldData.get(level());
    }

    /**
     * Returns null when the pair has no record, as after a reset.
     */
    private static MindRelationRecord relation() {
        return multi().getRelation(alpha, beta);
    }

    /**
     * The level time that `warQualifiedUntil` and `truceUntil` are compared against.
     */
    private static long now() {
        return level().m_46467_();
    }

    private static boolean recorded(String reason) {
        return relation().majorEvents().stream().anyMatch(e -> e.reason().equals(reason));
    }

    /**
     * Looks up the entity type by its registry id and places the mob at 4.5, 64, 4.5. It is marked
     * as deployed for the mind before it is added to the level.
     */
    private static Mob unit(String id, UUID mind) {
        Mob mob = (Mob) BuiltInRegistries.f_256780_.m_7745_(new ResourceLocation(id)).m_20615_(level());
        mob.m_6034_(4.5, 64, 4.5);
        MindAffiliationManager.markDeployed(mob, mind);
        level().m_7967_(mob);
        return mob;
    }

    private static HumanoidMindEntity girl(UUID mind) {
        HumanoidMindEntity girl = Sporeai.MIND_GIRL.get().m_20615_(level());
        girl.m_6034_(2, 64, 2);
        MindIdentityManager.setMindId(girl, mind);
        level().m_7967_(girl);
        return girl;
    }

    /**
     * Only live entities are counted, so discarded guards and hunters from earlier steps are not
     * included.
     */
    private static List<Entity> tagged(String tag) {
        return StreamSupport.stream(level().m_8583_().spliterator(), false)
                .filter(e -> e.m_6084_() && e.m_19880_().contains(tag)).toList();
    }

    @Test
    void conflictCommandsSetRecordOverrideAndReset() {
        // Tension is set to 50 and the unit kill raises it to 58, which gives the state `UNEASY`.
        // The inspect output shows A→B attitude as -30, while `attitudeToward(beta, alpha)` is
        // -3.0 after the one kill.
        String out = Host.run("/sporemind conflict set alpha beta tension 50", "/sporemind conflict set alpha beta attitude -30",
                "/sporemind conflict event alpha beta unit_kill", "/sporemind conflict inspect alpha beta",
                "/sporemind conflict history alpha beta", "/sporemind conflict status");
        assertEquals(58.0, relation().tension());
        assertEquals(MindRelationState.UNEASY, relation().state());
        assertEquals(-3.0, relation().attitudeToward(beta, alpha));
        assertTrue(out.contains("[chat] §7A→B attitude=-30, jealousy=0") && out.contains("[chat] §7- UNIT_KILL | alpha（#")
                && out.contains("[chat] §7  1. 你最近杀死了对方单位"), out);

        // Declaring war sets the tension to 85, the state to `CONFLICT`, and the war qualification
        // to 1800 ticks ahead; with debug on, an action-bar line is also printed.
        out = Host.run("/sporemind conflict debug on", "/sporemind conflict war alpha beta", "/sporemind conflict debug off");
        assertTrue(out.contains("[action bar] spore_ai.text.56c8e20586ae"), out);
        assertEquals(MindRelationState.CONFLICT, relation().state());
        assertEquals(85.0, relation().tension());
        assertEquals(now() + 1800, relation().warQualifiedUntil());
        // A truce lasts 6000 ticks and clears the war qualification to 0.
        Host.run("/sporemind conflict truce alpha beta");
        assertEquals(MindRelationState.TRUCE, relation().state());
        assertEquals(now() + 6000, relation().truceUntil());
        assertEquals(0L, relation().warQualifiedUntil());
        // Resetting with the names swapped still removes the record, so the pair is looked up
        // regardless of order.
        Host.run("/sporemind conflict reset beta alpha");
        assertNull(relation());
    }

    @Test
    void conflictCommandsRefuseBadInputArchivedMindsDisabledSystemAndNonOps() {
        // The same mind twice and an unknown name are refused. `mutual_ceasefire` and `nonsense`
        // both print the same refusal, and Brigadier's range check rejects a tension of 101.
        String out = Host.run("/sporemind conflict inspect alpha alpha", "/sporemind conflict inspect alpha nobody",
                "/sporemind conflict event alpha beta mutual_ceasefire", "/sporemind conflict event alpha beta nonsense",
                "/sporemind conflict set alpha beta tension 101");
        assertTrue(out.contains("spore_ai.text.8c3b17d476b5") && out.contains("spore_ai.text.d5e042460ab5")
                && out.contains("[chat] spore_ai.text.051835e9ae3c\n[chat] spore_ai.text.051835e9ae3c")
                && out.contains("Double must not be more than 100.0"), out);
        // The system switch is turned back on before the assertion, so a failing check cannot
        // leave the later tests with the system off.
        HiveConfig.ENABLE_MIND_CONFLICT_SYSTEM.set(false);
        out = Host.run("/sporemind conflict event alpha beta unit_kill");
        HiveConfig.ENABLE_MIND_CONFLICT_SYSTEM.set(true);
        assertTrue(out.contains("spore_ai.text.5a85c7f4557a"), out);
        // While beta is archived, both `set` and `event` print the same refusal.
        // `forgetArchivedMind` is called before the assertion runs.
        multi().archiveMind(beta);
        out = Host.run("/sporemind conflict set alpha beta tension 40", "/sporemind conflict event alpha beta unit_kill");
        multi().forgetArchivedMind(beta);
        assertTrue(out.contains("[chat] spore_ai.text.99a285890bb9\n[chat] spore_ai.text.99a285890bb9"), out);
        // At permission level 0, `war` and `status` are refused and no relation is created;
        // `calm()` restores op before the next test.
        Host.get().player.setPermissionLevel(0);
        out = Host.run("/sporemind conflict war alpha beta", "/sporemind conflict status");
        assertTrue(out.contains("spore_ai.text.3f8971a87ead"), out);
        assertNull(relation());
    }

    @Test
    void ceasefireAskedByBothSidesStartsTruceWithinTwoMinutes() {
        // Asking for a ceasefire with no conflict, in plain chat or naming beta, gives two refusal
        // messages.
        String out = Host.run("say 停战吧", "say 和 beta 停战吧");
        assertTrue(out.contains("spore_ai.text.4bf6d40d5ae5") && out.contains("spore_ai.text.c76e65b9b529"), out);
        // Alpha asks, then the binding switches to beta and beta asks, which starts a truce; the
        // tension drops from the war's 85 to 42.5.
        out = Host.run("/sporemind conflict war alpha beta", "say 停战吧", "/sporemind bind beta", "say 停战吧");
        assertTrue(out.contains("spore_ai.text.a358bb581d56") && out.contains("spore_ai.text.f5b213244148"), out);
        assertEquals(MindRelationState.TRUCE, relation().state());
        assertEquals(42.5, relation().tension());
        // During the truce, `applyRelationEvent` rejects a unit kill and returns false.
        assertFalse(multi().applyRelationEvent(new MindRelationEvent(MindRelationEvent.Type.UNIT_KILL, alpha, beta,
                null, now()), MindConflictTuning.fromConfig()));

        // Beta is still bound from the step above, so beta asks here. 2420 ticks is more than two
        // minutes at 20 ticks per second, so beta's request has expired when alpha asks, and the
        // war goes on.
        Host.run("/sporemind conflict war alpha beta", "say 停战吧", "tick 2420", "/sporemind bind alpha");
        out = Host.run("say 停战吧");
        assertTrue(out.contains("spore_ai.text.a358bb581d56"), out);
        assertEquals(MindRelationState.CONFLICT, relation().state());
    }

    @Test
    void crossMindHitsAndTargetsFollowTheRelation() {
        LivingEntity alphaCore = (LivingEntity) MindIdentityManager.findMindEntity(Host.get().server, alpha);
        LivingEntity betaCore = (LivingEntity) MindIdentityManager.findMindEntity(Host.get().server, beta);
        float before = betaCore.m_21223_();
        // A 2.0 hit from alpha's core costs beta's core only 0.8 health, raises tension to 15, and
        // records `CORE_ATTACK`.
        betaCore.m_6469_(new DamageSource("mob", alphaCore), 2.0F);
        assertEquals(before - 0.8F, betaCore.m_21223_(), 0.01F);
        assertEquals(15.0, relation().tension());
        assertTrue(recorded("CORE_ATTACK"));
        Mob knight = unit("spore:knight", alpha);
        float health = alphaCore.m_21223_();
        // A unit deployed for alpha does no damage to alpha's own core.
        alphaCore.m_6469_(new DamageSource("mob", knight), 2.0F);
        assertEquals(health, alphaCore.m_21223_());

        // Before war, assigning the rival core as a target is refused, leaving no target; after
        // war is declared, the same call holds.
        knight.m_6710_(betaCore);
        assertNull(knight.m_5448_());
        Host.run("/sporemind conflict war alpha beta");
        knight.m_6710_(betaCore);
        assertSame(betaCore, knight.m_5448_());
        HumanoidMindEntity girl = girl(beta);
        // After a 10-point hit from alpha's knight during war, beta's girl has 96 health.
        girl.m_6469_(new DamageSource("mob", knight), 10.0F);
        girl.m_146870_();
        assertEquals(96.0F, girl.m_21223_());
        // A truce and 40 ticks clear the knight's war target.
        Host.run("/sporemind conflict truce alpha beta", "tick 40");
        assertNull(knight.m_5448_());

        // HOSTILE: only targets inside the attacker's core area.
        Host.run("/sporemind conflict reset all", "/sporemind conflict set alpha beta tension 70", "tick 40");
        assertEquals(MindRelationState.HOSTILE, relation().state());
        Mob raider = unit("spore:knight", beta);
        knight.m_6710_(raider);
        assertSame(raider, knight.m_5448_());
        raider.m_6034_(100, 64, 100);
        // The target is cleared first so that the next call tests a fresh assignment against the
        // raider's new, distant position.
        knight.m_6710_(null);
        knight.m_6710_(raider);
        assertNull(knight.m_5448_());
        knight.m_146870_();
        raider.m_146870_();
    }

    @Test
    void protectiveMindDefendsHerPlayerAgainstAnotherMindsUnit() {
        // Affection is raised first. Alpha's unit may not target the player, but once it is marked
        // as a helper for alpha and this player, a beta unit that hurts the player becomes its
        // target.
        Host.run("/sporeai affection 200");
        Mob own = unit("spore:knight", alpha);
        own.m_6710_(Host.get().player);
        assertNull(own.m_5448_());
        MindIdentityManager.markHelperForMind(own, alpha, Host.get().player.m_20148_());
        Mob raider = unit("spore:knight", beta);
        Host.get().player.m_6469_(new DamageSource("mob", raider), 1.0F);
        assertSame(raider, own.m_5448_());
        // One tick later, alpha sends the player a chat line and an action-bar notice.
        String out = Host.run("tick 1");
        assertTrue(out.contains("[chat] [alpha -> Steve] ") && out.contains("[action bar] spore_ai.text.448cc2fe698b"), out);
        own.m_146870_();
        raider.m_146870_();
    }

    @Test
    void unitsAtARivalsNestIntrudeAndTakeItInWar() {
        Mob nest = unit("spore:mound", beta);
        // Beta's mound is placed 4 blocks from alpha's knight, at x 40.5 against 44.5. After 200
        // ticks the territorial pressure is 6.0 and `INTRUSION` is recorded.
        nest.m_6034_(40.5, 64, 0.5);
        Mob knight = unit("spore:knight", alpha);
        knight.m_6034_(44.5, 64, 0.5);
        Host.run("tick 200");
        assertEquals(6.0, relation().territorialPressure());
        assertTrue(recorded("INTRUSION"));
        // After war and 1300 ticks, a territory node anchored on the nest is owned by alpha.
        Host.run("/sporemind conflict war alpha beta", "tick 1300");
        assertTrue(multi().getTerritoryNodes().stream().anyMatch(n -> nest.m_20148_().equals(n.anchorEntityId())
                && alpha.equals(n.ownerMindId())));
        nest.m_146870_();
        knight.m_146870_();
    }

    @Test
    void warIsToldToTheMindsAndAnExhaustedMindSurrenders() {
        int asked = TokenUsageLedger.entries().size();
        Host.run("/sporemind conflict war alpha beta", "tick 120");
        // New token-usage entries after the war declaration show that the war was sent to the
        // minds' AI.
        assertTrue(TokenUsageLedger.entries().size() > asked);
        Mob killer = unit("spore:knight", alpha);
        HiveWorldData hive = HiveWorldData.get(level());
        int nutrients = hive.getMindInfectionPoints(alpha);
        // A hundred beta units killed by alpha's knight drive beta's exhaustion to 100 in the
        // single campaign that `get(0)` reads.
        for (int i = 0; i < 100; i++) {
            unit("spore:knight", beta).m_6469_(new DamageSource("mob", killer), 1000.0F);
        }
        assertEquals(100, multi().getAllWarCampaigns().get(0).exhaustion(beta));
        // Kill nutrients go to the killer Mind alone, no more than the cap in one window.
        assertEquals(nutrients + HiveConfig.CONFLICT_KILL_NUTRIENT_CAP.get(), hive.getMindInfectionPoints(alpha));
        // After 1300 ticks the exhausted side surrenders: the pair goes to `TRUCE`,
        // `EXHAUSTION_SURRENDER` is recorded, and no campaign remains.
        Host.run("tick 1300");
        assertEquals(MindRelationState.TRUCE, relation().state());
        assertTrue(recorded("EXHAUSTION_SURRENDER"));
        assertTrue(multi().getAllWarCampaigns().isEmpty());
        killer.m_146870_();
    }

    /** Last: beta's core stays destroyed. */
    @Test
    @Order(Integer.MAX_VALUE)
    void aCoreKilledInWarIsDestroyedAndALostSideEndsTheWarByElimination() {
        // Beta's core is killed during war, which records `CORE_DESTROYED`. Beta is then archived
        // for 1300 ticks so the war ends by `ELIMINATION`, and the archive is forgotten
        // afterwards.
        Host.run("/sporemind conflict war alpha beta");
        Mob killer = unit("spore:knight", alpha);
        ((LivingEntity) MindIdentityManager.findMindEntity(Host.get().server, beta)).m_6469_(new DamageSource("mob", killer), 1000.0F);
        killer.m_146870_();
        assertTrue(recorded("CORE_DESTROYED"));
        multi().archiveMind(beta);
        Host.run("tick 1300");
        multi().forgetArchivedMind(beta);
        assertTrue(recorded("ELIMINATION") && multi().getAllWarCampaigns().isEmpty());
    }

    @Test
    void hurtProtoSendsHuntersAndHurtMindGirlSendsGuardsOncePerCooldown() {
        Entity proto = MindIdentityManager.findMindEntity(Host.get().server, alpha);
        HiveWorldData hive = HiveWorldData.get(level());
        int points = hive.getMindInfectionPoints(alpha);
        // Hitting alpha's proto body twice leaves exactly two pursuit-tagged entities and lowers
        // alpha's infection points.
        Host.run("hit " + proto.m_19879_(), "hit " + proto.m_19879_());
        assertEquals(2, tagged("spore_ai_proto_pursuit").size());
        assertTrue(hive.getMindInfectionPoints(alpha) < points);

        // The 40 ticks come before the girl is spawned. Two hits on beta's girl print the
        // action-bar warning and leave exactly two guards.
        Host.run("tick 40");
        HumanoidMindEntity girl = girl(beta);
        String out = Host.run("hit " + girl.m_19879_(), "hit " + girl.m_19879_());
        girl.m_146870_();
        assertTrue(out.contains("[action bar] spore_ai.text.f78bf3c5a662"), out);
        assertEquals(2, tagged("spore_provocation_guard").size());
        // The tagged guards and hunters are discarded so that later tests count none of them.
        tagged("spore_provocation_guard").forEach(Entity::m_146870_);
        tagged("spore_ai_proto_pursuit").forEach(Entity::m_146870_);
    }
}
