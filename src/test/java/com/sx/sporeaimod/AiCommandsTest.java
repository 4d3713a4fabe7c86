/*
 * Drives the mind AI routing and permission commands through the shared Host server as its one
 * player. Results are read back from the world data, the common config file, the token ledger and
 * the command output. The first test writes a profile file that points at a local HTTP server
 * answering as the model provider. The second grants, revokes, lists and checks global and
 * per-mind editors. The third calls the permission and selection services directly across the
 * modes. After each test the player goes back to level 2, because two of the tests lower it to 0.
 */
package com.sx.sporeaimod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sx.sporeaimod.ai.MindAIProfilePermissionMode;
import com.sx.sporeaimod.ai.MindAIRoutingProfileConfig;
import com.sx.sporeaimod.ai.MindAIRoutingSelection;
import com.sx.sporeaimod.ai.TokenUsageLedger;

import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.fml.loading.FMLPaths;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** J10 /sporemind ai current|profiles|set|clear|reload and J11 /sporemind ai permission (op). */
class AiCommandsTest {
    private static ServerPlayer steve() {
        return Host.get().player;
    }

    /**
     * Resolved anew on every call rather than cached, so each assertion sees the current active
     * mind.
     */
    private static UUID mind() {
        return MindIdentityManager.resolveActiveMind(steve());
    }

    private static MindAIRoutingSelection selection() {
        return HiveWorldData.get(Host.get().server.m_129783_()).getMindAIRoutingSelection(mind());
    }

    /**
     * Runs after every test, including failed ones, so a test that dropped the player to level 0
     * leaves later tests able to run op commands.
     */
    @AfterEach
    void op() {
        steve().setPermissionLevel(2);
    }

    @Test
    void reloadedProfilesAreSelectedAndRouteTheMindsRequests() throws Exception {
        Host.get();
        // The provider records each request's max_tokens and answers with a plain line.
        List<Integer> maxTokens = new CopyOnWriteArrayList<>();
        // Port 0 lets the system pick a free loopback port, which is read back below to build the
        // provider URL.
        HttpServer model = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        model.createContext("/", ex -> {
            // The handler runs on the HTTP server's own thread while the test thread reads the
            // list, which is why a concurrent list is used.
            maxTokens.add(JsonParser.parseString(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))
                    .getAsJsonObject().get("max_tokens").getAsInt());
            // A chat-completions style reply whose message content is itself a JSON decision:
            // respond true, with response "hi".
            byte[] reply = "{\"choices\":[{\"message\":{\"content\":\"{\\\"respond\\\":true,\\\"response\\\":\\\"hi\\\"}\"}}]}"
                    .getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, reply.length);
            ex.getResponseBody().write(reply);
            ex.close();
        });
        model.start();
        String provider = "{\"displayName\":\"P\",\"apiUrl\":\"http://127.0.0.1:" + model.getAddress().getPort()
                + "/v1/chat/completions\",\"model\":";
        // Both providers share the URL. p1 has a key and the model m-p1, while nokey has none.
        // Request profile r1 caps output at 50 tokens.
        Files.writeString(MindAIRoutingProfileConfig.file(), "{\"providerProfiles\":{\"p1\":" + provider + "\"m-p1\",\"apiKey\":\"k\"},"
                + "\"nokey\":" + provider + "\"m-n\"}},\"requestProfiles\":{\"r1\":{\"displayName\":\"R\",\"maxOutputTokensCap\":50}}}");
        // tick 120 advances the server so the chat is answered before the assertions run.
        String out = Host.run("/sporemind ai reload", "/sporemind ai profiles", "/sporemind ai set p1 r1",
                "/sporemind ai current", "say hello", "tick 120");
        assertTrue(out.contains("[chat] spore_ai.text.7143020c3ea3\n[chat] spore_ai.text.1463f9fe380f")
                && out.contains("[chat] spore_ai.text.f95d0f7889ea\n[chat] spore_ai.text.aecbacc8f152"), out);
        assertEquals(new MindAIRoutingSelection("p1", "r1"), selection());
        // The newest ledger entry names m-p1, which shows the request went through the selected
        // provider.
        int asked = TokenUsageLedger.entries().size();
        assertEquals("m-p1", TokenUsageLedger.entries().get(asked - 1).model());
        // Exactly one request reached the model, and it carried the r1 cap of 50, so the request
        // profile was applied.
        assertEquals(List.of(50), maxTokens);

        // A provider without a key sends nothing and the mind stays silent.
        out = Host.run("/sporemind ai set nokey global", "tick 120", "say anyone there", "tick 120");
        assertFalse(out.contains("[chat] [心智"), out);
        // The unchanged ledger size shows that no request was made at all, not merely one that
        // went unanswered.
        assertEquals(asked, TokenUsageLedger.entries().size());

        // The first set fails on the missing request profile nope. The second fails validation,
        // because an id of 65 characters is rejected.
        out = Host.run("/sporemind ai set p1 nope", "/sporemind ai set " + "x".repeat(65) + " r1");
        assertTrue(out.contains("§c[AI 路由] Profile 不存在") && out.contains("§c[AI 路由] Profile ID 无效"), out);
        // Both failed sets leave the earlier nokey selection in place.
        assertEquals("nokey", selection().providerProfileId());

        // An unreadable file keeps the catalogue already loaded.
        Files.writeString(MindAIRoutingProfileConfig.file(), "{not json");
        // The file is unreadable now, yet r1 still resolves, so the reload kept the catalogue it
        // had. GLOBAL is stored as an empty provider id.
        Host.run("/sporemind ai reload", "/sporemind ai set GLOBAL r1");
        assertEquals(new MindAIRoutingSelection("", "r1"), selection());
        Host.run("/sporemind ai clear");
        // clear returns to INHERIT rather than to a pair of empty ids.
        assertEquals(MindAIRoutingSelection.INHERIT, selection());

        steve().setPermissionLevel(0);
        out = Host.run("/sporemind ai set p1 r1");
        // At level 0 the op-only command is not available to the player, so Brigadier reports an
        // unknown command and the selection stays INHERIT.
        assertTrue(out.contains("Unknown or incomplete command"), out);
        assertEquals(MindAIRoutingSelection.INHERIT, selection());
    }

    @Test
    void permissionCommandsSetModeAndGrantRevokeListCheckEditors() throws Exception {
        MindAIAccessWorldData access = MindAIAccessWorldData.get(Host.get().server.m_129783_());
        String id = MindIdentityManager.shortId(mind());
        // The grant is sent twice on purpose; the two output lines asserted below must follow each
        // other.
        String out = Host.run("/sporemind ai permission mode hybrid", "/sporemind ai permission global grant Steve",
                "/sporemind ai permission global grant Steve");
        // Setting the mode is written through to the common TOML file, so it is checked by reading
        // the file itself.
        assertTrue(Files.readString(FMLPaths.CONFIGDIR.get().resolve("spore_ai-common.toml"))
                .contains("aiProfilePermissionMode = \"HYBRID\""));
        assertTrue(out.contains("[chat] spore_ai.text.96a384aef543\n[chat] spore_ai.text.ebc7dc1872d1"), out);
        assertTrue(access.isGlobalEditor(steve().m_20148_()));

        out = Host.run("/sporemind ai permission global revoke Steve", "/sporemind ai permission mind grant Steve " + id,
                "/sporemind ai permission mind list", "/sporemind ai permission mind check Steve " + id);
        assertFalse(access.isGlobalEditor(steve().m_20148_()));
        // The mind list shows the player's UUID. check prints each input to its decision, and with
        // the global grant revoked perMind is still true.
        assertTrue(out.contains(" §7=> §f[" + steve().m_20148_() + "]") && out.contains("§d[AI 权限] Steve -> #" + id
                + "：mode=HYBRID, OP=true, global=false, perMind=true, final=true"), out);

        out = Host.run("/sporemind ai permission mind revoke Steve " + id, "/sporemind ai permission mind list",
                "/sporemind ai permission mind grant Steve nobody", "/sporemind ai permission mind check Steve nobody");
        assertFalse(access.isMindEditor(mind(), steve().m_20148_()));
        assertTrue(out.contains("spore_ai.text.e00382962b24") && out.contains("spore_ai.text.d74a6114ad0d")
                && out.contains("spore_ai.text.3ad6c6d8542c"), out);
    }

    @Test
    void modesDecideWhichNonOpsMayChangeAMindAndChangesNeedTheCurrentRevision() {
        UUID mind = mind();
        UUID other = UUID.randomUUID();
        MindAIAccessWorldData access = MindAIAccessWorldData.get(Host.get().server.m_129783_());
        steve().setPermissionLevel(0);
        // A grant on a different mind must not carry over. With only that grant, the level-0
        // player is refused in every mode for their own mind.
        access.grantMindEditor(other, steve().m_20148_());
        for (MindAIProfilePermissionMode mode : MindAIProfilePermissionMode.values()) {
            MultiMindConfig.AI_PROFILE_PERMISSION_MODE.set(mode);
            assertFalse(MindAIProfilePermissionService.canEdit(steve(), mind), mode.name());
        }
        access.grantMindEditor(mind, steve().m_20148_());
        // With a per-mind grant, the mode left by the loop allows the edit. GLOBAL_ALLOWLIST then
        // refuses it, so a per-mind grant alone is not enough there.
        assertTrue(MindAIProfilePermissionService.canEdit(steve(), mind));
        MultiMindConfig.AI_PROFILE_PERMISSION_MODE.set(MindAIProfilePermissionMode.GLOBAL_ALLOWLIST);
        assertFalse(MindAIProfilePermissionService.canEdit(steve(), mind));
        // A non-op cannot grant global editor rights, not even to themselves.
        assertFalse(MindAIProfilePermissionService.grantGlobalEditor(steve(), steve().m_20148_()));

        MultiMindConfig.AI_PROFILE_PERMISSION_MODE.set(MindAIProfilePermissionMode.PER_MIND_ALLOWLIST);
        long revision = HiveWorldData.get(Host.get().server.m_129783_()).getMindAIRoutingRevision(mind);
        // A change must carry the mind's current routing revision: revision + 1 is reported stale,
        // while the current value succeeds.
        assertEquals(MindAIProfileMutationResult.Reason.STALE_REVISION,
                MindAIProfileSelectionService.mutateSelection(steve(), mind, "", "", revision + 1).reason());
        assertTrue(MindAIProfileSelectionService.mutateSelection(steve(), mind, "", "", revision).success());
        assertEquals(MindAIProfileMutationResult.Reason.MIND_NOT_FOUND,
                MindAIProfileSelectionService.mutateSelection(steve(), other, "", "", 0).reason());
        MultiMindConfig.AI_PROFILE_PERMISSION_MODE.set(MindAIProfilePermissionMode.OP_ONLY);
        assertEquals(MindAIProfileMutationResult.Reason.NO_PERMISSION,
                MindAIProfileSelectionService.mutateSelection(steve(), mind, "", "", revision).reason());
        MultiMindWorldData multi = MultiMindWorldData.get(Host.get().server.m_129783_());
        multi.archiveMind(mind);
        // The mode is still OP_ONLY and the player is not an op, yet ARCHIVED_MIND is reported, so
        // the archive check comes before the permission check.
        assertEquals(MindAIProfileMutationResult.Reason.ARCHIVED_MIND,
                MindAIProfileSelectionService.mutateSelection(steve(), mind, "", "", revision).reason());
        // Forgets the archive and removes the grant, so later tests find the active mind and its
        // editors as they were.
        multi.forgetArchivedMind(mind);
        access.revokeMindEditor(mind, steve().m_20148_());
    }
}
