/*
 * Tests the mind monitor and HUD by driving them with scripted input and by sending payloads
 * straight to the server. The tests run in a fixed order and share one world: the first summons a
 * second mind, the second renames and recalls both minds, and the third archives and deletes the
 * non-active one, leaving one mind. `data()` and `multi()` read the world data from the server's
 * `m_129783_` level, and `active()` and `other()` read the mind ids from it. `send()` skips the
 * screens: it queues payloads and runs one tick so the server handles them, then returns the
 * output of that tick. `view()` pages the open monitor until it shows a given mind.
 */
package com.sx.sporeaimod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sx.sporeaimod.network.CustomPacketPayload;
import com.sx.sporeaimod.network.PacketDistributor;

import java.util.UUID;

import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.lwjgl.glfw.GLFW;

/** J20: the mind monitor (key I) and the HUD (key U). Widgets: 1 connect, 3 next, 9 navigation, 10 rename, 11 delete, 12 name. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MonitorTest {
    private static HiveWorldData data() {
        return HiveWorldData.get(Host.get().server.m_129783_());
    }

    private static MultiMindWorldData multi() {
        return MultiMindWorldData.get(Host.get().server.m_129783_());
    }

    private static UUID active() {
        return data().getActiveMind(Host.get().player.m_20148_());
    }

    /**
     * `other()` needs at least two known minds; with only the active one, `orElseThrow` fails.
     */
    private static UUID other() {
        return data().getKnownMindIds().stream().filter(id -> !id.equals(active())).findFirst().orElseThrow();
    }

    /**
     * Payloads are handled in the order given within the one tick, so the chat lines in the
     * returned output follow the same order.
     */
    private static String send(CustomPacketPayload... payloads) {
        for (CustomPacketPayload payload : payloads) PacketDistributor.sendToServer(payload);
        return Host.run("tick 1");
    }

    /** Pages the open monitor to the mind. */
    private static void view(UUID mindId) {
        // The loop stops after four clicks on widget 3, so a mind the monitor never shows ends the
        // loop instead of paging forever; ids are compared as strings.
        for (int i = 0; i < 4 && !SporeaiClient.ClientData.viewedMind().mindUuid().equals(mindId.toString()); i++) {
            Host.run("click 3");
        }
    }

    @Test
    @Order(1)
    void monitorConnectsRenamesNavigatesAndHudShowsTheMind() {
        // `summon_proto` makes the new mind active, so `first` is captured before it runs.
        UUID first = active();
        HiveConfig.MAX_MIND_COUNT.set(3);
        Host.run("/sporeai summon_proto", "key I", "tick 1");
        assertNotEquals(first, active());
        assertEquals(2, SporeaiClient.ClientData.minds.size());
        view(first);
        // Click 1 connects the viewed first mind, click 10 enters rename mode, and X is typed into
        // field 12; the rename assertion shows the X is added to the end of the old name.
        Host.run("click 1", "tick 1", "click 10", "type 12 X");
        // The monitor's own key pressed while renaming is typed, not taken as "close the monitor".
        Host.get().minecraft.f_91080_.m_7933_(GLFW.GLFW_KEY_I, 0, 0);
        assertTrue(Host.get().minecraft.f_91080_ instanceof MindMonitorScreen);
        // A second click on widget 10 commits the rename; connecting made the first mind active
        // again.
        Host.run("click 10", "tick 1");
        assertEquals(first, active());
        assertTrue(data().getMindName(first).endsWith("X"), data().getMindName(first));

        // Click 9 turns on navigation for the viewed mind, "esc" closes the monitor, and key U
        // shows the HUD.
        String hud = Host.run("click 9", "esc", "key U", "tick 20", "screen");
        assertTrue(SporeaiClient.ClientData.isNavigating(first.toString()));
        assertTrue(hud.contains("[text] " + SporeaiClient.ClientData.navigationText()), hud);
        // The HUD prints the mind's name followed by `#` and its short id.
        assertTrue(hud.contains("[text] 心智：" + data().getMindName(first) + " #" + MindIdentityManager.shortId(first)), hud);
        LivingEntity body = (LivingEntity) MindIdentityManager.findMindEntity(Host.get().server, first);
        assertTrue(body.m_21220_().stream().anyMatch(e -> e.m_19544_() == MobEffects.f_19619_), "the connected mind glows");
        // Pressing U again hides the HUD mind line and clears the effect list on the mind's body.
        assertFalse(Host.run("key U", "screen").contains("心智："));
        assertTrue(body.m_21220_().isEmpty());
    }

    @Test
    @Order(2)
    void renameNormalisesNamesAndRecallAndRenameRefuseWhereTheyMust() {
        UUID mind = active();
        // The name is normalised in steps: "§c" is removed, the ends are trimmed, and the tab
        // becomes a space, so "§c  Bad\tName " is stored as "Bad Name".
        send(new Sporeai.RenameMindPayload(mind.toString(), "\u00a7c  Bad\tName "));
        assertEquals("Bad Name", data().getMindName(mind));
        // A name that is empty after normalisation is refused, and so is a rename of an unknown
        // mind; neither changes the stored name.
        send(new Sporeai.RenameMindPayload(mind.toString(), " \u00a7l "), new Sporeai.RenameMindPayload(UUID.randomUUID().toString(), "Ghost"));
        assertEquals("Bad Name", data().getMindName(mind));
        // The unknown id is answered with `unknown_mind`; the known mind is answered with
        // `not_loaded`.
        String out = send(new Sporeai.RecallMindGirlPayload(UUID.randomUUID().toString()), new Sporeai.RecallMindGirlPayload(mind.toString()));
        assertTrue(out.contains("[chat] spore_ai.mind_girl_recall.unknown_mind\n[chat] spore_ai.mind_girl_recall.not_loaded"), out);

        // The other mind is locked to another (offline) player: without op, Steve may neither rename nor recall it.
        HiveConfig.ENABLE_MULTIPLAYER.set(true);
        HiveConfig.DYNAMIC_FAVORED_PLAYER.set(false);
        // Locking the other mind to a random player, with dynamic favouring off, makes Steve a
        // non-favoured player for it.
        data().setFavoredPlayer(other(), UUID.randomUUID());
        Host.get().player.setPermissionLevel(0);
        // The `finally` block restores op level 2 and both multiplayer settings even if an
        // assertion fails, so the later ordered tests start from the defaults.
        try {
            String name = data().getMindName(other());
            out = send(new Sporeai.RenameMindPayload(other().toString(), "Mine"), new Sporeai.RecallMindGirlPayload(other().toString()));
            assertEquals(name, data().getMindName(other()));
            assertTrue(out.contains("[chat] spore_ai.mind_girl_recall.not_authorized"), out);
        } finally {
            Host.get().player.setPermissionLevel(2);
            HiveConfig.ENABLE_MULTIPLAYER.set(false);
            HiveConfig.DYNAMIC_FAVORED_PLAYER.set(true);
        }
    }

    @Test
    @Order(3)
    void archivedMindIsDeletedOnlyAfterConfirmationAndLosesNavigation() {
        UUID archived = other();
        // Navigation is turned on before archiving so the test can show that opening the monitor
        // drops it for an archived mind.
        SporeaiClient.ClientData.toggleNavigation(archived.toString());
        multi().archiveMind(archived);
        Host.run("key I", "tick 1");
        assertFalse(SporeaiClient.ClientData.isNavigating(archived.toString()));
        view(archived);
        String out = Host.run("screen");
        // An archived mind shows the delete button as active, while the connect button is
        // inactive.
        assertTrue(out.contains("[widget 11] FungalButton \"spore_ai.text.408bf95406ab\"\n"), out);
        assertTrue(out.contains("[widget 1] FungalButton \"spore_ai.text.1e4822e0f8d0\" (inactive)"), out);

        // An unconfirmed request, and one for a mind that is not archived, delete nothing.
        send(new Sporeai.DeleteMindPayload(archived.toString(), false), new Sporeai.DeleteMindPayload(active().toString(), true));
        // The first click on the delete button only asks for confirmation; the mind stays
        // archived.
        Host.run("click 11", "tick 1");
        assertTrue(multi().isArchived(archived));
        // Without op, only the mind's favoured player may delete it.
        UUID favored = data().getFavoredPlayer(archived);
        // The favoured player is swapped out only while the non-op request is sent, then put back
        // before the confirmed deletion.
        data().setFavoredPlayer(archived, UUID.randomUUID());
        Host.get().player.setPermissionLevel(0);
        send(new Sporeai.DeleteMindPayload(archived.toString(), true));
        Host.get().player.setPermissionLevel(2);
        data().setFavoredPlayer(archived, favored);
        assertTrue(multi().isArchived(archived));
        assertTrue(data().getKnownMindIds().contains(active()));
        // The second click confirms; the mind leaves both the archive and the known ids, and the
        // client list shrinks to the one mind left.
        Host.run("click 11", "tick 1", "esc");
        assertFalse(multi().isArchived(archived));
        assertFalse(data().getKnownMindIds().contains(archived));
        assertEquals(1, SporeaiClient.ClientData.minds.size());
    }
}
