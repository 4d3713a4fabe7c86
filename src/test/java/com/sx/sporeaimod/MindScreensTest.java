/*
 * Drives the mind monitor's personality, memory and war overview screens with scripted `Host.run`
 * input such as keys, clicks, ticks and typing. It then checks the results in the server-side
 * stores, in the screen text printed by "screen", and in direct calls to the mutation services.
 * Each script depends on widget indices, so each test first opens the monitor with "key I" and
 * pages into its screen by clicking. `mind()` reads which mind the client is viewing, so it only
 * works once the monitor has shown a mind.
 */
package com.sx.sporeaimod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.gui.components.EditBox;
import net.minecraft.world.level.storage.LevelResource;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** J21 personality, J22 memory export/import, J23 war overview: screens opened from the mind monitor (key I). */
class MindScreensTest {
    @BeforeEach
    void closeScreens() {
        Host.get().minecraft.m_91152_(null);
    }

    /** The mind the monitor shows, which the screens opened from it act on. */
    private static UUID mind() {
        // `UUID.fromString` throws if the viewed mind's id string is not a UUID, so this must run
        // after the monitor has received its mind list.
        return UUID.fromString(SporeaiClient.ClientData.viewedMind().mindUuid());
    }

    @Test
    void personalitySaveLegacyImportResetAndRefusals() {
        // The global personality text is set before any screen opens; the later legacy import
        // copies exactly this text into the mind's advanced script.
        HiveConfig.PERSONALITY.set("旧的全局性格");
        // The clicks walk from the monitor into the personality screen; the 0.2 typed into widget
        // 3 is read back as a yandere value of 20, and the last three clicks are expected to yield
        // the first reply colour and one style trait of weight 70.
        Host.run("key I", "tick 2", "click 5", "tick 2", "click 1", "tick 2", "type 3 0.2", "click 10", "click 2", "click 12");
        UUID mind = mind();
        ((EditBox) Host.get().minecraft.f_91080_.children.get(27)).m_94144_("说话简短");
        // Click 30 saves; the two ticks let the save reach the server before the store is read.
        Host.run("tick 1", "click 30", "tick 2");
        MindPersonalitySavedData store = MindPersonalitySavedData.get(Host.get().server.m_129783_());
        assertEquals(20, store.profile(mind).yandere());
        assertEquals(HiveConfig.MindReplyColor.values()[0], store.replyColor(mind));
        assertEquals(List.of(new MindPersonalityStyleTrait("粘人", 70)), store.styleTraits(mind));
        assertEquals("说话简短", store.advancedScript(mind));
        // Click 28 runs the legacy import, which replaces the script just saved and records the
        // decision as `IMPORTED`.
        Host.run("click 28", "tick 2");
        assertEquals("旧的全局性格", store.advancedScript(mind));
        assertEquals(MindPersonalitySavedData.LegacyImportState.IMPORTED, store.legacyDecision(mind));
        var player = Host.get().player;
        // The revision is read after the import so that the service calls below can pass the
        // current value or one behind it.
        long revision = store.revision(mind);
        // Once the legacy decision is `IMPORTED`, dismissing it is refused as an invalid request
        // even at the current revision.
        assertEquals(MindPersonalityMutationResult.Reason.INVALID_REQUEST,
                MindPersonalityService.dismissLegacy(player, mind, revision).reason());
        // A revision one lower than the stored one is refused as stale, so a request based on an
        // older read cannot overwrite newer data.
        assertEquals(MindPersonalityMutationResult.Reason.STALE_REVISION,
                MindPersonalityService.reset(player, mind, revision - 1).reason());
        // An unknown mind is refused as not found; revision 0 is arbitrary here.
        assertEquals(MindPersonalityMutationResult.Reason.MIND_NOT_FOUND,
                MindPersonalityService.reset(player, UUID.randomUUID(), 0).reason());
        // Profile, traits and revision are all valid, so only the 161-character script causes the
        // `INVALID_ADVANCED_SCRIPT` refusal.
        assertEquals(MindPersonalityMutationResult.Reason.INVALID_ADVANCED_SCRIPT,
                MindPersonalityService.mutate(player, mind, MindPersonalityProfile.canonicalDefault(), List.of(),
                        "长".repeat(161), null, revision).reason());
        // Click 31 resets the mind: the profile returns to the canonical default and both the
        // traits and the script become empty.
        Host.run("click 31", "tick 2");
        assertEquals(MindPersonalityProfile.canonicalDefault(), store.profile(mind));
        assertTrue(store.styleTraits(mind).isEmpty() && store.advancedScript(mind).isEmpty());
    }

    @Test
    void memoryExportReviewConfirmCommitWithBackup() throws Exception {
        // The chat line and 120 ticks come before the monitor opens; click 36 then leads into the
        // memory screen.
        Host.run("say I like apples", "tick 120", "key I", "click 5", "tick 2", "click 1", "tick 2", "click 36", "tick 2");
        UUID mind = mind();
        // The server answers a second fetch within 250 ms as busy, so each 300 ms sleep keeps the
        // next request outside that window.
        Thread.sleep(300);
        String out = Host.run("click 1", "tick 2", "screen");
        assertTrue(out.contains("[text] spore_ai.memory.exported"), out);
        // Exports are written under `sporeai/memories` in the client's `f_91069_` directory; one
        // export leaves one file there.
        Path dir = Host.get().minecraft.f_91069_.toPath().resolve("sporeai/memories");
        assertEquals(1, MindMemoryFiles.list(dir).size());
        Host.run("click 7", "tick 1");
        Thread.sleep(300);
        // Clicks 8, 13 and 14 lead from the file review to the confirm screen; the 300 ms sleep
        // before them keeps the fetch from being busy.
        out = Host.run("click 8", "tick 1", "click 13", "tick 2", "click 14", "screen");
        assertTrue(out.contains("[screen] MindMemoryImportConfirmScreen"), out);
        out = Host.run("click 1", "tick 2", "screen");
        assertTrue(out.contains("[text] spore_ai.memory.applied"), out);
        // Applying an import leaves one backup, stored per player and per mind under
        // `spore_ai-memory-backups` in the world directory.
        Path backups = Host.get().server.m_129843_(LevelResource.f_78182_).resolve("spore_ai-memory-backups")
                .resolve(Host.get().player.m_20148_().toString()).resolve(mind.toString());
        assertEquals(1, MindMemoryFiles.list(backups).size());
        // A commit without a pending review is stale; a second fetch within 250 ms is busy.
        MindMemoryPayloads.sendToServer(UUID.randomUUID(), mind, MindMemoryPayloads.COMMIT, new byte[0]);
        // The random request id has no pending review on the server, so the commit is answered as
        // stale.
        assertTrue(Host.run("tick 1", "screen").contains("[text] spore_ai.memory.stale"));
        Thread.sleep(300);
        // The two "click 0" steps are only one tick apart, well within 250 ms, so the second fetch
        // is answered as busy.
        assertTrue(Host.run("click 0", "tick 1", "click 0", "tick 1", "screen").contains("[text] spore_ai.memory.busy"));
        // A JSON file whose format field is not the expected one is refused by `read` with the
        // reason `invalid_file`, not with a parse error.
        Files.writeString(dir.resolve("bad.json"), "{\"format\":\"other\"}");
        assertEquals("invalid_file",
                assertThrows(MindMemoryFailure.class, () -> MindMemoryFiles.read(dir, "bad.json")).reason());
    }

    @Test
    void warOverviewShowsCampaignAndTracksTarget() {
        // Raising the mind limit to 3 lets `summon_initial_mind` add a second mind, so two known
        // minds are expected.
        HiveConfig.MAX_MIND_COUNT.set(3);
        Host.run("/sporeai summon_initial_mind");
        List<String> ids = HiveWorldData.get(Host.get().server.m_129783_()).getKnownMindIds().stream()
                .map(id -> id.toString().substring(0, 8)).toList();
        assertEquals(2, ids.size());
        // War is declared and 100 ticks pass before the monitor opens; click 6 opens the war
        // overview for the viewed mind.
        String out = Host.run("/sporemind conflict war " + ids.get(0) + " " + ids.get(1), "tick 100",
                "key I", "tick 2", "click 6", "tick 2", "screen");
        assertTrue(out.contains("[text] spore_ai.war_overview.phase"), out);
        // The client keeps a war snapshot per mind; a campaign id shows the war reached the viewed
        // mind's overview.
        assertNotNull(WarOverviewPayloads.clientSnapshot(mind()).campaignId());
        // Click 5 starts tracking the target; the screen closes to the HUD and sets the war
        // navigation text.
        out = Host.run("click 5", "screen");
        assertTrue(out.contains("[action bar] spore_ai.war_overview.track.started"), out);
        assertTrue(out.contains("[screen] none (HUD)"), out);
        assertFalse(SporeaiClient.ClientData.warNavigationText().isEmpty());
        // An archived mind is read-only for its personality and its AI profile.
        UUID other = HiveWorldData.get(Host.get().server.m_129783_()).getKnownMindIds().stream()
                .filter(id -> !id.equals(mind())).findFirst().orElseThrow();
        // After archiving, both services return `ARCHIVED_MIND` for a revision of 0 and empty
        // selection strings.
        MultiMindWorldData.get(Host.get().server.m_129783_()).archiveMind(other);
        var player = Host.get().player;
        assertEquals(MindPersonalityMutationResult.Reason.ARCHIVED_MIND,
                MindPersonalityService.reset(player, other, 0).reason());
        assertEquals(MindAIProfileMutationResult.Reason.ARCHIVED_MIND,
                MindAIProfileSelectionService.mutateSelection(player, other, "", "", 0).reason());
    }
}
