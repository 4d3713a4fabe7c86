/*
 * Drives the client-side config screens through Host.run clicks and typing and direct edits of
 * EditBox widgets, then checks the resulting HiveConfig values, the files written to disk and the
 * screen listing. It covers the value editor, the AI setup screen, the economy, war and
 * personality sections, the token usage screen with its permission check and HTML export, and the
 * per-mind AI profile editor along with the selection service behind it. Widgets are addressed by
 * their index among the open screen's children, so every index used here follows that screen's
 * layout.
 */
package com.sx.sporeaimod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sx.sporeaimod.ai.MindAIRoutingProfileConfig;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.client.gui.components.EditBox;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** J17 config screens from the mods list, J18 token usage, J19 per-mind AI profiles. */
class ConfigScreensTest {
    /**
     * Tests lower the permission level and leave screens open, so both are reset before each test.
     */
    @BeforeEach
    void closeScreens() {
        Host.get().minecraft.m_91152_(null);
        Host.get().player.setPermissionLevel(2);
    }

    /**
     * Takes the widget at this index in the current screen's children; anything there other than
     * an EditBox throws ClassCastException.
     */
    private static void set(int widget, String text) {
        ((EditBox) Host.get().minecraft.f_91080_.children.get(widget)).m_94144_(text);
    }

    /**
     * Reads a whole file as text, resolved against the directory the client instance holds, e.g.
     * "config/spore_ai-common.toml".
     */
    private static String file(String relative) throws Exception {
        return Files.readString(Host.get().minecraft.f_91069_.toPath().resolve(relative));
    }

    private static UUID mind() {
        return MindIdentityManager.resolveActiveMind(Host.get().player);
    }

    @Test
    void valueEditorSavesOnlyValuesTheSpecAccepts() throws Exception {
        // After the first edit, memoryContextLimit must be 60 in the live config, on button 8's
        // label and in the saved common TOML file.
        String out = Host.run("config", "click 0", "click 8", "type 0 0", "click 1", "screen");
        assertEquals(60, HiveConfig.MEMORY_CONTEXT_LIMIT.get());
        assertTrue(out.contains("[widget 8] Button \"memoryContextLimit : 60\""), out);
        assertTrue(file("config/spore_ai-common.toml").contains("memoryContextLimit = 60"));
        // 600 is out of range and "truex" no boolean: the editor stays open with its error.
        out = Host.run("click 8", "type 0 0", "click 1", "screen");
        assertTrue(out.contains("[screen] ValueEditor") && out.contains("spore_ai.text.c8d934fa2222"), out);
        out = Host.run("esc", "click 2", "type 0 x", "click 1", "screen");
        assertTrue(out.contains("[screen] ValueEditor"), out);
        // Both rejected edits leave the stored values as they were: 60, and enableAI still true.
        assertEquals(60, HiveConfig.MEMORY_CONTEXT_LIMIT.get());
        assertTrue(HiveConfig.ENABLE_AI.get());
    }

    @Test
    void aiSetupStoresPresetKeyLanguageAndCustomEndpoint() {
        // The starting URL is kept so the custom endpoint can be pointed back at it.
        String url = HiveConfig.API_URL.get();
        Host.run("config", "click 3", "click 3");
        set(6, "sk-test");
        set(13, "EN_us");
        // Saving with the OpenAI preset fills in that preset's URL and model, keeps the typed key
        // and writes "EN_us" as "en-US".
        Host.run("click 10");
        assertEquals(HiveConfig.AIProviderPreset.OPENAI, HiveConfig.AI_PROVIDER_PRESET.get());
        assertEquals("https://api.openai.com/v1/chat/completions", HiveConfig.API_URL.get());
        assertEquals("gpt-5-mini", HiveConfig.MODEL.get());
        assertEquals("sk-test", HiveConfig.API_KEY.get());
        assertEquals("en-US", HiveConfig.REPLY_LANGUAGE.get());
        // Custom mode keeps the typed endpoint; a malformed language falls back to auto.
        String out = Host.run("click 3", "click 9", "screen");
        // In custom mode the URL box starts from the preset's URL; the typed URL then replaces it,
        // the key is saved trimmed and "x!" becomes "auto".
        assertTrue(out.contains("[widget 7] EditBox \"spore_ai.ai_setup.api_url = https://api.openai.com"), out);
        set(7, url);
        set(6, " test-key ");
        set(13, "x!");
        Host.run("click 10");
        assertEquals(HiveConfig.AIProviderPreset.CUSTOM, HiveConfig.AI_PROVIDER_PRESET.get());
        assertEquals(url, HiveConfig.API_URL.get());
        assertEquals("test-key", HiveConfig.API_KEY.get());
        assertEquals("auto", HiveConfig.REPLY_LANGUAGE.get());
    }

    @Test
    void economyWarAndPersonalitySections() {
        // The rows are filtered to brute and its cost set to 0, so Save must stay on the screen
        // with the invalid-cost error.
        Host.run("config", "click 4", "type 0 brute");
        set(4, "0");
        String out = Host.run("click 34", "screen");
        assertTrue(out.contains("[screen] UnitEconomyConfigScreen") && out.contains("spore_ai.unit_economy.invalid_cost"), out);
        // Bad text left in the box is put back to the stored cost when the rows are shown again (here by the role
        // button), and no longer holds up Save.
        set(4, "7");
        set(4, "x");
        Host.run("click 3", "click 5", "click 34");
        // After saving, spore:brute costs 7, has a tactical-role override and is not among the
        // proto pursuit units.
        assertTrue(HiveConfig.UNIT_BASE_COSTS.get().contains("spore:brute=7"));
        assertTrue(HiveConfig.UNIT_TACTICAL_ROLE_OVERRIDES.get().stream().anyMatch(s -> s.startsWith("spore:brute=")));
        assertFalse(HiveConfig.PROTO_PURSUIT_UNITS.get().contains("spore:brute"));
        // The war section must list coreRaid with its enable flag true; two escapes lead back to
        // where click 8 opens the personality screen.
        out = Host.run("click 10", "screen", "click 3", "screen");
        assertTrue(out.contains("[screen] WarConfigurationSectionScreen: War") && out.contains("\"coreRaid  >\""), out);
        assertTrue(out.contains("coreRaid.enableCoreRaids : true"), out);
        out = Host.run("esc", "esc", "click 8", "screen");
        assertTrue(out.contains("[screen] MindPersonalityScreen"), out);
    }

    @Test
    void tokenUsageForOpsOnlyWithWebExport() throws Exception {
        // A chat line sent to the model records token use, so an op's snapshot comes back
        // authorized with entries.
        Host.run("say count my tokens", "tick 120", "config", "click 3", "click 12", "tick 2");
        TokenUsagePayloads.Snapshot snapshot = TokenUsagePayloads.clientSnapshot();
        assertTrue(snapshot.authorized() && !snapshot.entries().isEmpty());
        String out = Host.run("click 3", "screen", "click 1");
        // Entries are labelled with # and the first 8 characters of the mind's UUID, and the
        // export writes an HTML table with a DIALOGUE row.
        assertTrue(out.contains("#" + mind().toString().substring(0, 8)), out);
        assertTrue(file("spore_ai/token_usage.html").contains("<td>DIALOGUE</td>"));
        // At permission 0 the next refresh comes back unauthorized and the screen shows the denied
        // text.
        Host.get().player.setPermissionLevel(0);
        out = Host.run("tick 40", "click 0", "tick 1", "screen");
        assertFalse(TokenUsagePayloads.clientSnapshot().authorized());
        assertTrue(out.contains("spore_ai.tokens.denied"), out);
    }

    @Test
    void mindProfileEditorAndSelection() throws Exception {
        UUID mind = mind();
        Host.run("key I", "tick 2", "click 4", "tick 2", "click 2", "tick 2");
        set(1, "p1");
        set(2, "One");
        Host.run("click 8", "tick 2");
        // Saving a profile without a key must not create it; with a URL and key it is saved under
        // its id in the profile file.
        assertNull(MindAIRoutingProfileConfig.get().provider("p1"), "a new profile needs a key");
        set(5, HiveConfig.API_URL.get());
        set(7, "sk-1");
        Host.run("click 8", "tick 2");
        assertNotNull(MindAIRoutingProfileConfig.get().provider("p1"));
        assertTrue(file("config/" + MindAIRoutingProfileConfig.FILE_NAME).contains("\"p1\""));
        // Back, reload, pick the new profile and save it for the mind.
        Host.run("click 10", "click 5", "tick 2", "click 0", "click 4", "tick 2");
        HiveWorldData hive = HiveWorldData.get(Host.get().server.m_129783_());
        // The selection saved through the screens is kept in the world data under the mind.
        assertEquals("p1", hive.getMindAIRoutingSelection(mind).providerProfileId());
        // The mind now talks through its profile's endpoint, not the global one.
        String url = HiveConfig.API_URL.get();
        // The global URL points at port 1 for just this chat line, so the reply has to come
        // through the profile; the URL is restored right after.
        HiveConfig.API_URL.set("http://127.0.0.1:1/v1/chat/completions");
        assertTrue(Host.run("esc", "say via my profile", "tick 120").contains("“via my profile”"));
        HiveConfig.API_URL.set(url);
        // Each call differs from a valid request in one way: a revision one behind, an unknown
        // profile id, then permission level 0. The final call, with empty ids at the current
        // revision as an op, succeeds.
        long revision = hive.getMindAIRoutingRevision(mind);
        var player = Host.get().player;
        assertEquals(MindAIProfileMutationResult.Reason.STALE_REVISION,
                MindAIProfileSelectionService.mutateSelection(player, mind, "", "", revision - 1).reason());
        assertEquals(MindAIProfileMutationResult.Reason.PROFILE_NOT_FOUND,
                MindAIProfileSelectionService.mutateSelection(player, mind, "nope", "", revision).reason());
        player.setPermissionLevel(0);
        assertEquals(MindAIProfileMutationResult.Reason.NO_PERMISSION,
                MindAIProfileSelectionService.mutateSelection(player, mind, "", "", revision).reason());
        player.setPermissionLevel(2);
        assertTrue(MindAIProfileSelectionService.mutateSelection(player, mind, "", "", revision).success());
        // The per-mind token view, then delete the profile.
        String out = Host.run("click 4", "tick 2", "click 3", "tick 2", "screen");
        assertTrue(out.contains("[screen] TokenUsageScreen") && out.contains("#" + mind.toString().substring(0, 8)), out);
        Host.run("esc", "click 2", "tick 2", "click 0", "click 9", "tick 2");
        assertNull(MindAIRoutingProfileConfig.get().provider("p1"));
    }
}
