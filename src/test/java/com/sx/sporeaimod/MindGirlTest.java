/*
 * Runs ordered tests (@Order 1 to 8) against one mind girl that hatch() makes by presetting the
 * metamorphosis data and striking the READY core: her bag menu and its page upgrades, the
 * behaviour and humanization screens, binding a resonance drive, crank work, choosing her
 * appearance, riding a calamity, and a drive tracking her mind's nutrients. Order matters: the
 * drive placed at (2, 64, -2) in test 4 is bound again in test 8, and each test leaves the girl,
 * player and config as the next one expects. Console actions drive the client side through
 * Host.run; send posts a payload as the client would and then runs actions so the server handles
 * it on a tick; has checks the printed output.
 */
package com.sx.sporeaimod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.simibubi.create.content.kinetics.crank.HandCrankBlock;
import com.simibubi.create.content.kinetics.crank.HandCrankBlockEntity;
import com.sx.sporeaimod.MindHumanizationService.Stage;
import com.sx.sporeaimod.behavior.MindPrimaryBehavior;
import com.sx.sporeaimod.inventory.MindGirlInventoryPayloads;
import com.sx.sporeaimod.kinetics.MindNutrientPower;
import com.sx.sporeaimod.kinetics.MindResonanceDriveBlockEntity;
import com.sx.sporeaimod.network.CustomPacketPayload;
import com.sx.sporeaimod.network.PacketDistributor;

import java.nio.file.Files;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.fml.loading.FMLPaths;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** J24-J27: the mind girl's screens, the resonance drive screen, appearance, and riding calamities. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MindGirlTest {
    private static HumanoidMindEntity girl;

    /**
     * Mind data is read fresh from the server's level on each call rather than kept.
     */
    private static HiveWorldData data() {
        return HiveWorldData.get(Host.get().server.m_129783_());
    }

    /**
     * Returns the first entity in the player's level whose registry id string equals type,
     * skipping those for which m_213877_ is true; null if there is none, so callers that
     * dereference it fail there.
     */
    private static Entity first(String type) {
        for (Entity e : Host.get().player.m_284548_().m_8583_()) {
            if (!e.m_213877_() && type.equals(BuiltInRegistries.f_256780_.m_7981_(e.m_6095_()).toString())) return e;
        }
        return null;
    }

    /**
     * Each line must occur somewhere in the output; the failure message carries the whole output.
     */
    private static void has(String out, String... lines) {
        for (String line : lines) assertTrue(out.contains(line), line + " in\n" + out);
    }

    /**
     * The payload goes first, then the actions (usually "tick 1") give the server a tick to handle
     * it, and their printed output is returned.
     */
    private static String send(CustomPacketPayload request, String... actions) {
        PacketDistributor.sendToServer(request);
        return Host.run(actions);
    }

    /**
     * Throws ClassCastException unless her menu is the player's open container.
     */
    private static MindGirlMenu serverMenu() {
        return (MindGirlMenu) Host.get().player.f_36096_;
    }

    /** She hatches as MetamorphosisManager makes her: the READY core is struck and its cocoon hatches. */
    @BeforeAll
    static void hatch() {
        // Unlike the console steps in MindGirlEntityTest, the sacrifices and the READY state are
        // written straight into the mind's data.
        UUID mind = data().getActiveMind(Host.get().player.m_20148_());
        // 0.1 minutes is 120 ticks, inside the tick 200 that follows the hit.
        HiveConfig.METAMORPHOSIS_COCOON_MINUTES.set(0.1);
        data().setSacrificedTotem(mind, true);
        data().setSacrificedStar(mind, true);
        data().setSacrificedDragonEgg(mind, true);
        data().setMetaState(mind, MetamorphosisManager.STATE_READY);
        Host.run("hit " + first("spore:proto").m_19879_() + " 1000", "tick 200");
        girl = (HumanoidMindEntity) first("spore_ai:mind_girl");
    }

    @Test
    @Order(1)
    void girlMenuNeedsTheBondThenPagesUpgradesAndTogglesArmour() {
        // At affection 0 using her only prints the untrusted message.
        has(Host.run("/sporeai affection 0", "use " + girl.m_19879_()), "[action bar] spore_ai.mind_girl.untrusted");
        String out = Host.run("/sporeai affection 150", "use " + girl.m_19879_(), "tick 1", "screen");
        // With nothing on the cursor the upgrade button is inactive.
        has(out, "[screen] MindGirlScreen", "[widget 5] TransparentButton \"gui.spore_ai.mind_girl.bag.upgrade\" (inactive)");
        boolean shown = girl.isShowArmor();
        Host.run("click 2", "tick 1");
        assertEquals(!shown, girl.isShowArmor());

        // Two storage modules taken from the hotbar (slot 87) onto the cursor: one buys the next page.
        has(Host.run("give spore_ai:mind_storage_module 2", "slot 87", "screen"), "[cursor] spore_ai:mind_storage_module x2");
        // Page count before buying, used to check the new count, the page shown and the stale
        // request below.
        int pages = serverMenu().unlockedPages();
        // Click 5 spends one of the two carried modules: the cursor goes from x2 to x1 and the
        // count goes up by one.
        Host.run("tick 1", "click 5", "tick 1");
        assertEquals(pages + 1, data().getMindGirlInventoryPages(MindIdentityManager.peekMindId(girl)));
        // The menu moves to the new page, whose index equals the old count, e.g. one page before
        // means page 1 after.
        assertEquals(pages, serverMenu().currentPage());
        assertEquals(1, serverMenu().m_142621_().m_41613_());
        has(Host.run("screen"), "[cursor] spore_ai:mind_storage_module x1");
        // Going back one page leaves the next button active, so its line ends right after its
        // label.
        has(Host.run("click 3", "tick 1", "screen"), "[widget 4] TransparentButton \"gui.spore_ai.mind_girl.bag.next\"\n");
        assertEquals(pages - 1, serverMenu().currentPage());

        // A double click that saw the old page count, a page out of range, another container.
        int id = serverMenu().f_38840_, e = girl.m_19879_();
        UUID body = girl.m_20148_();
        // This request still carries the old count while the stored count is now pages + 1, so it
        // is refused as stale.
        send(new MindGirlInventoryPayloads.UpgradeRequest(id, e, body, pages), "tick 1");
        assertEquals("stale", MindGirlInventoryPayloads.clientSnapshot(body).resultKey());
        // Pages run from 0 to pages, so pages + 1 is out of range.
        send(new MindGirlInventoryPayloads.PageRequest(id, e, body, pages + 1), "tick 1");
        assertEquals("invalid_page", MindGirlInventoryPayloads.clientSnapshot(body).resultKey());
        // A container id other than her menu's is unavailable; esc then closes the menu.
        send(new MindGirlInventoryPayloads.PageRequest(id + 1, e, body, 0), "esc");
        assertEquals("unavailable", MindGirlInventoryPayloads.clientSnapshot(body).resultKey());
        // None of the refused requests changed the stored count.
        assertEquals(pages + 1, data().getMindGirlInventoryPages(MindIdentityManager.peekMindId(girl)));
        // Closed, the menu hands the carried module back to Steve; once he walks off, her bag closes on both sides.
        assertSame(Host.get().player.f_36095_, Host.get().player.f_36096_);
        assertEquals("spore_ai:mind_storage_module", BuiltInRegistries.f_257033_.m_7981_(Host.get().player.m_21205_().m_41720_()).toString());
        ServerPlayer steve = Host.get().player;
        double x = steve.m_20185_(), girlX = girl.m_20185_();
        Host.run("use " + girl.m_19879_());
        // Twenty blocks off, one tick closes her bag on the server and the client screen goes
        // away.
        steve.m_6021_(x + 20, steve.m_20186_(), steve.m_20189_());
        Host.run("tick 1");
        assertSame(steve.f_36095_, steve.f_36096_);
        assertNull(Host.get().minecraft.f_91080_);
        // Both go back to where they stood so later tests find them together.
        steve.m_6021_(x, steve.m_20186_(), steve.m_20189_());
        girl.m_6021_(girlX, girl.m_20186_(), girl.m_20189_());
    }

    @Test
    @Order(2)
    void behaviourAndHumanizationScreensCommandHer() {
        // The behaviour screen puts her on STANDBY, which also sits her down.
        has(Host.run("use " + girl.m_19879_(), "click 0", "tick 1", "click 1", "tick 1", "screen"), "[screen] MindCrankBehaviorScreen");
        assertEquals(MindPrimaryBehavior.STANDBY, girl.getPrimaryBehavior());
        assertTrue(girl.isSitting());
        int mode = girl.getCombatMode();
        Host.run("click 3", "tick 1", "click 5", "tick 1");
        assertEquals(MindPrimaryBehavior.PLANT, girl.getPrimaryBehavior());
        // PLANT anchors her farm work area where she stands when it is chosen.
        assertEquals(girl.m_20183_(), girl.getFarmWorkArea().anchor());
        assertEquals((mode + 1) % 4, girl.getCombatMode());

        // No hand crank near her: her crank work group is UNAVAILABLE, start stays off and a forced start does nothing.
        has(Host.run("click 2", "tick 1", "screen"), "[widget 7] PanelButton \"gui.spore_ai.behavior.start\" (inactive)");
        assertEquals("UNAVAILABLE", MindCrankBehaviorClientState.get(girl.m_19879_()).state());
        // A Start sent despite the inactive button is ignored, though her primary behaviour is
        // already CRANK.
        send(new MindCrankBehaviorPayloads.Start(girl.m_19879_(), girl.m_20183_(), false), "tick 1");
        assertFalse(girl.isCrankWorking());
        assertEquals(MindPrimaryBehavior.CRANK, girl.getPrimaryBehavior());

        // At INITIAL_FORM the begin button stays inactive and the screen shows the talk hint and
        // what is kept.
        has(Host.run("click 9", "tick 1", "click 1", "tick 1", "click 0", "tick 1", "screen", "click 2", "tick 1", "screen"),
                "[text] spore_ai.humanization.stage.INITIAL_FORM", "[text] spore_ai.humanization.talk_hint",
                "[widget 1] FungalButton \"spore_ai.humanization.begin\" (inactive)", "[text] spore_ai.humanization.kept");
        has(send(new MindHumanizationPayloads.Request(girl.m_19879_(), girl.m_20148_(), 2), "tick 1", "screen", "esc"),
                "[text] spore_ai.humanization.not_available");
    }

    @Test
    @Order(3)
    void humanizationBeginsWhenReadyCanBeCancelledAndSwitchesFormAfterwards() {
        // The test writes the requirements straight into her progress so humanization becomes
        // ready without playing through them.
        MindHumanizationService.Progress progress = MindHumanizationService.progress(Host.get().server,
                MindIdentityManager.peekMindId(girl), girl.getBodyStage());
        progress.conversations = MindHumanizationConfig.REQUIRED_CONVERSATIONS.get();
        progress.travel = MindHumanizationConfig.REQUIRED_TRAVEL.get();
        progress.crisis = true;
        // No adaptation wait and a 1-second ritual, 20 ticks, so the tick 60 below finishes it.
        MindHumanizationConfig.ADAPTATION_MINUTES.set(0.0);
        MindHumanizationConfig.RITUAL_SECONDS.set(1);
        has(Host.run("/sporeai nutrients 5000", "tick 40"), "[chat] spore_ai.humanization.notice.ready");
        // Begun then cancelled, the stage goes back to HUMANIZATION_READY.
        has(Host.run("use " + girl.m_19879_(), "click 1", "tick 1", "click 1", "tick 1", "screen", "click 2", "tick 1", "screen"),
                "[text] spore_ai.humanization.started", "[text] spore_ai.humanization.cancelled");
        assertEquals(Stage.HUMANIZATION_READY, progress.stage);
        // Begun again and given 60 ticks, the ritual completes; clicking again switches form to
        // PRIMAL_FORM.
        has(Host.run("click 1", "tick 60", "click 1", "tick 1", "screen", "esc"),
                "[chat] spore_ai.humanization.notice.complete", "[text] spore_ai.humanization.switching");
        assertEquals(Stage.PRIMAL_FORM, progress.stage);
    }

    @Test
    @Order(4)
    void driveBindsToHerMindTurnsBothWaysAndUnbinds() {
        // Placed and right-clicked, the drive opens on the server's snapshot; her mind is the one candidate.
        has(Host.run("give spore_ai:mind_resonance_drive", "use 2 64 -2", "use 2 64 -2", "click 0", "click 5", "click 4", "screen"),
                "[screen] MindDriveBindingScreen", "[widget 4] Button \"screen.spore_ai.mind_drive.direction.reverse\"\n",
                "[widget 6] Button \"screen.spore_ai.mind_drive.unbind\"\n");
        MindResonanceDriveBlockEntity drive = (MindResonanceDriveBlockEntity) girl.m_9236_().m_7702_(new BlockPos(2, 64, -2));
        // Reversed, the drive turns at a negative speed.
        assertTrue(drive.getGeneratedSpeed() < 0);
        // Create multiplies the capacity per RPM by the speed: together they are her mind's capacitySU.
        assertEquals((float) MindNutrientPower.capacitySU(data().getMindInfectionPoints(MindIdentityManager.peekMindId(girl))),
                drive.calculateAddedStressCapacity() * -drive.getGeneratedSpeed(), 0.01F);
        // A mind that is no candidate of Steve's is refused; unbinding stops the drive.
        has(send(new MindDriveBindingPayloads.BindRequest(drive.m_58899_(), UUID.randomUUID()), "screen"),
                "[text] screen.spore_ai.mind_drive.result.not_allowed");
        has(Host.run("click 6", "screen", "esc"), "[widget 6] Button \"screen.spore_ai.mind_drive.unbind\" (inactive)");
        assertEquals(0.0F, drive.getGeneratedSpeed());
    }

    @Test
    @Order(5)
    void crankWorkTurnsAHandCrankNearHerUntilStopped() {
        // The crank goes one block along x from her.
        BlockPos at = girl.m_20183_(), crankPos = new BlockPos(at.m_123341_() + 1, at.m_123342_(), at.m_123343_());
        String crankAt = crankPos.m_123341_() + " " + crankPos.m_123342_() + " " + crankPos.m_123343_();
        // Switching her to crank work and starting it lists the crank at position 1 and shows an
        // active stop button.
        has(Host.run("give create:hand_crank", "use " + crankAt, "use " + girl.m_19879_(), "click 0", "tick 1", "click 2", "tick 1",
                "click 7", "tick 1", "screen"), "[widget 8] PanelButton \"gui.spore_ai.behavior.stop\"\n",
                "[text] 1. " + crankAt.replace(" ", ", "));
        HandCrankBlockEntity crank = (HandCrankBlockEntity) girl.m_9236_().m_7702_(crankPos);
        assertTrue(girl.isCrankWorking());
        // She pays what the crank supplies turning: its capacity per RPM times the speed she turns it at.
        assertEquals(crank.calculateAddedStressCapacity() * ((HandCrankBlock) crank.m_58900_().m_60734_()).getRotationSpeed(),
                MindCrankBehaviorClientState.get(girl.m_19879_()).requiredCapacitySU(), 0.01);
        assertTrue(crank.getGeneratedSpeed() > 0);
        // Stopping and 20 ticks leave the crank still.
        Host.run("click 8", "tick 20", "esc");
        assertFalse(girl.isCrankWorking());
        assertEquals(0.0F, crank.getGeneratedSpeed());
    }

    @Test
    @Order(6)
    void appearanceChoosesAModelPerBodyAndInherits() throws Exception {
        // Three candidates: a folder Alice, a file Bob.ysm, and a folder named Steve.zip under the
        // custom model config; reload picks them up.
        Files.createDirectories(OpenModelClient.ROOT.resolve("Alice"));
        Files.writeString(OpenModelClient.ROOT.resolve("Bob.ysm"), "");
        Files.createDirectories(FMLPaths.CONFIGDIR.get().resolve("yes_steve_model/custom/Steve.zip"));
        OpenModelClient.reload();
        has(Host.run("key I", "click 7", "click 0", "click 6", "click 9", "screen"), "[screen] MindAppearanceScreen");
        assertEquals("mind:Bob.ysm", MindAppearanceSelections.selected(girl.m_20148_()));
        has(Host.run("click 4", "click 2", "screen"), "[widget 5] Button \"› Steve\"");
        assertEquals("", MindAppearanceSelections.selected(girl.m_20148_()));
        // The client's own selection (no body chosen): applying switches it on, and the inheriting body follows it.
        Host.run("click 0", "click 5", "click 8", "esc", "esc");
        assertTrue(OpenModelClient.enabled());
        assertEquals("custom:Steve.zip", MindAppearanceSelections.selected(girl.m_20148_()));
    }

    @Test
    @Order(7)
    void keyJUsesTheRiddenCalamitysAttack() {
        // Another mind's core will be the foe; Steve stays connected to his mind girl's mind.
        HiveConfig.MAX_MIND_COUNT.set(3);
        Host.run("/sporeai summon_proto", "/sporemind bind " + MindIdentityManager.peekMindId(girl));
        Entity foe = first("spore:proto");
        // The model's answer wishes for a sieger, which the hive points and nutrients pay for over
        // 120 ticks.
        Host.run("/sporeai affection 200", "/sporeai nutrients 50000", "/sporeai hivepts 50000",
                "say {\"respond\":true,\"response\":\"ok\",\"wish_calamity\":\"spore:sieger\"}", "tick 120");
        Entity sieger = first("spore:sieger");
        String use = "use " + sieger.m_19879_();
        girl.m_6034_(sieger.m_20185_() + 1, 64, sieger.m_20189_() + 1);
        // Affection 100 is below the bond: mounting is refused with an empty hand and she stays on
        // foot.
        has(Host.run("/sporeai affection 100", "give minecraft:air", use), "[action bar] spore_ai.mount.bond_required");
        assertNull(girl.m_20202_());
        // Seated on the head, the player's client asks for his mind girl's head seat too.
        has(Host.run("/sporeai affection 200", use, "tick 1", "key J"), "[action bar] spore_ai.mount.no_target");
        assertSame(sieger, Host.get().player.m_20202_());
        assertSame(sieger, girl.m_20202_());
        foe.m_6034_(sieger.m_20185_(), 64, sieger.m_20189_() + 8);
        LivingEntity mount = (LivingEntity) sieger;
        // Clearing the swinging hand makes the assertion below prove the skill's swing is new.
        mount.f_20912_ = null;
        float health = ((LivingEntity) foe).m_21223_();
        // The first press uses the skill; the second falls within its cooldown.
        has(Host.run("key J", "key J"), "[action bar] spore_ai.mount.skill_used", "[action bar] spore_ai.mount.skill_cooldown");
        assertEquals(InteractionHand.MAIN_HAND, mount.f_20912_, "the rider's client plays the swing");
        assertTrue(((LivingEntity) foe).m_21223_() < health, "the strike hurts");
        // Sneaking dismounts the player, and she gets off with him.
        Host.run("sneak on", "tick 1", "sneak off");
        assertNull(Host.get().player.m_20202_());
        assertNull(girl.m_20202_(), "she gets off with him");
        assertFalse(SporeRideManager.isManualRider(sieger, Host.get().minecraft.f_91074_));
    }

    @Test
    @Order(8)
    void aDriveFollowsItsMindsNutrientsAndStandsStillOnceItIsDeadForGood() {
        UUID mind = MindIdentityManager.peekMindId(girl);
        // Steve stands near the drive from test 4 again before rebinding it, as unbinding there
        // stopped it.
        Host.get().player.m_6034_(0.5, 64, 0.5);
        send(new MindDriveBindingPayloads.BindRequest(new BlockPos(2, 64, -2), mind), "tick 1");
        MindResonanceDriveBlockEntity drive = (MindResonanceDriveBlockEntity) girl.m_9236_().m_7702_(new BlockPos(2, 64, -2));
        assertTrue(drive.getSpeed() != 0.0F);
        // The network learns her mind's new nutrients, and its death for good, on the drive's next lazy tick.
        float capacity = (float) MindNutrientPower.capacitySU(100);
        // Her mind's points are not yet 100, so the drive still supplies a different capacity.
        assertNotEquals(capacity, drive.networkCapacity() * Math.abs(drive.getSpeed()), 0.01F);
        data().setMindInfectionPoints(mind, 100);
        // Eleven ticks are enough for the drive's next lazy tick to pick up the change.
        Host.run("tick 11");
        assertEquals(capacity, drive.networkCapacity() * Math.abs(drive.getSpeed()), 0.01F);
        // A mind dead for good leaves the drive with no speed and no capacity.
        data().markMindPermanentlyDead(mind);
        Host.run("tick 11");
        assertEquals(0.0F, drive.getSpeed());
        assertEquals(0.0F, drive.networkCapacity());
    }
}
