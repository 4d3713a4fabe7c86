/*
 * Turns one model reply into game effects for a player's mind. executeDecision parses the reply
 * JSON, unwrapping a chat-completion "choices" envelope if present, and reads the action and wish
 * fields. It then clears or redirects those fields by metamorphosis state, world-action permission
 * and affection thresholds, runs the wishes, sends the reply text to the mind's listeners and
 * hands what remains to HiveBrain.executeAction. The private helpers spawn scouts, sacrificer and
 * enchanter variants and item couriers, and record them in the mind's activeScouts or tempMinions
 * lists with a trigger or despawn tick; recallOwnedHelpers removes helpers again. Paid spawns call
 * tryDeductPoints first, and a refused deduction stops that spawn with a failure message.
 */
package com.sx.sporeaimod;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sx.sporeaimod.ai.AIActionCapability;
import com.sx.sporeaimod.ai.ExplicitSummonActionResolver;
import com.sx.sporeaimod.ai.PendingActionTransactionRules;
import com.sx.sporeaimod.ai.PromptRouteDecision;
import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import static com.sx.sporeaimod.HivemindAIController.*;
import static com.sx.sporeaimod.HivemindPlayerEvents.*;
import static com.sx.sporeaimod.HivemindSpawning.*;
import static com.sx.sporeaimod.HivemindThinking.*;

/**
 * The hive mind controller's decisions: a reply's actions carried out, scouts and assault
 * waves, sacrificers, enchanters, helpers recalled and wished items.
 */
public final class HivemindDecisions {

    /**
     * Only static methods live here, so the class is never instantiated.
     */
    private HivemindDecisions() {
    }

    /**
     * Returns false for a null or blank reply, a reply containing the fixed marker text, or any
     * exception while processing; otherwise it returns true, including for the duplicate shortcut
     * below. The short overload passes "" for explicitCatalogUnitId and null for
     * audienceMemoryRevisions.
     */
    static boolean executeDecision(ServerPlayer player, PlayerMind mind, HiveBrain.BrainState brain,
            String rawResponse, MindDialogueRules.Capability capability, PromptRouteDecision decision,
            boolean worldActionsAllowed, boolean explicitPlayerSpeech, AIConversationOrigin conversationOrigin,
            String explicitCatalogUnitId, Map<UUID, Long> audienceMemoryRevisions) {
        // This is a plain copy of explicitPlayerSpeech, later passed to the summon and calamity
        // helpers as their chat-origin flag.
        boolean playerChatOrigin = explicitPlayerSpeech;
        // The marker is matched as a substring of the raw text, so such a reply is rejected before
        // lastRawResponse is recorded.
        if (rawResponse == null || rawResponse.trim().isEmpty()
                || rawResponse.contains("API KEY\u6ca1\u6709\u8bbe\u7f6e")) {
            return false;
        }
        // Ignore an identical reply that arrives again within 60 ticks
        if (rawResponse.equals(mind.lastRawResponse)
                && (player.m_284548_().m_46467_() - mind.lastResponseTime) < 60L) {
            // The time is not refreshed on a duplicate. A first reply at tick 100 followed by the
            // same text at 150 gives 50 < 60 and is skipped; at 165 it gives 65 and is processed
            // again.
            return true;
        }
        // The reply and its tick are stored before parsing, so a reply that later fails to parse
        // still blocks an identical retry inside the window.
        mind.lastRawResponse = rawResponse;
        mind.lastResponseTime = player.m_284548_().m_46467_();
        try {
            // A chat-completion envelope is detected by its "choices" key, and only the first
            // choice's message content is used.
            JsonObject json = JsonParser.parseString(rawResponse).getAsJsonObject();
            if (json.has("choices")) {
                String content = json.getAsJsonArray("choices").get(0).getAsJsonObject().getAsJsonObject("message")
                        .get("content").getAsString();
                // The inner object is cut from the first '{' to the last '}', which drops prose
                // around it: "Sure: {\"respond\":true}" becomes {"respond":true}. Without braces
                // the whole content is parsed, and a non-object throws into the catch.
                int start = content.indexOf('{');
                int end = content.lastIndexOf('}');
                if (start != -1 && end != -1 && start <= end) {
                    content = content.substring(start, end + 1);
                }
                json = JsonParser.parseString(content).getAsJsonObject();
            }

            // The reply text is read only when respond is true; otherwise nothing is spoken,
            // though actions still run.
            boolean respond = getBoolean(json, "respond", false);
            String response = respond ? getString(json, "response", "") : "";
            mind.lastMood = getString(json, "mood", "CALM");
            // The action is upper-cased with Locale.ROOT, so the later equals checks against
            // "SCOUT", "OBSERVE" and similar names ignore the model's case on any server locale.
            String action = getString(json, "action", "OBSERVE").toUpperCase(Locale.ROOT);
            String role = getString(json, "role", "scout");
            String unit = getString(json, "unit", "");
            // The model's unit name is normalised through fuzzyMatchId; wishCalamity gets the same
            // treatment below.
            unit = SporeEntityCatalog.fuzzyMatchId(unit);

            // A zero or negative count becomes 1, so a summon asks for at least one unit.
            int count = getInt(json, "count", 1);
            if (count <= 0)
                count = 1;
            int distance = getInt(json, "distance", 0);
            String memory = getString(json, "memory", "");

            String wishItem = getString(json, "wish_item", "");
            int wishItemCount = getInt(json, "wish_item_count", 1);

            String wishBuff = getString(json, "wish_buff", "");
            int wishBuffLevel = getInt(json, "wish_buff_level", 0);

            boolean wishSummonEnchanter = getBoolean(json, "wish_summon_enchanter", false);
            boolean wishSummonSacrificer = getBoolean(json, "wish_summon_sacrificer", false);
            String wishEnchantId = getString(json, "wish_enchant_id", "");
            int wishEnchantLevel = getInt(json, "wish_enchant_level", 0);

            String wishCalamity = getString(json, "wish_calamity", "");
            wishCalamity = SporeEntityCatalog.fuzzyMatchId(wishCalamity);
            // The reply text is searched for a unit mention only when neither unit nor calamity
            // was given, so explicit fields take precedence.
            String catalogGroundedResponseUnitId = (unit.isBlank() && wishCalamity.isBlank())
                    ? SporeEntityCatalog.resolveAllowedUnitMention(response)
                    : "";
            // The resolver weighs the route decision, the caller's catalog id, the mention found
            // in the text and the model fields, and its result replaces both unit and
            // wishCalamity.
            var explicitSummon = ExplicitSummonActionResolver.resolve(decision, explicitCatalogUnitId,
                    catalogGroundedResponseUnitId, unit, wishCalamity);
            unit = explicitSummon.unit();
            wishCalamity = explicitSummon.calamity();
            String wishAssassinate = getString(json, "wish_assassinate", "");
            String wishCatchAnimal = getString(json, "wish_catch_animal", "");
            boolean recallHelpers = getBoolean(json, "recall_helpers", false);
            // A route carrying RECALL forces a recall even when the model left recall_helpers out,
            // but only while world actions are allowed.
            if (worldActionsAllowed && decision != null && decision.capabilities().contains(AIActionCapability.RECALL)) {
                recallHelpers = true;
            }

            // Ask back for the enchantment and level when the request lacks them
            boolean incompleteEnchant = decision != null
                    && decision.capabilities().contains(AIActionCapability.ENCHANT)
                    && (wishEnchantId.isBlank() || wishEnchantLevel <= 0);
            // The follow-up text is added only when none of the four marker substrings already
            // appears in the reply, so the question is never asked twice in one line.
            if (incompleteEnchant && !response.contains("\u4ec0\u4e48")
                    && !response.contains("\u54ea\u79cd")
                    && !response.contains("\u51e0\u7ea7")
                    && !response.contains("\u591a\u5c11\u7ea7")) {
                // A blank reply is replaced by the fixed follow-up text; a non-blank one gets it
                // appended after a space.
                response = response.isBlank()
                        ? "\u53ef\u4ee5\u3002\u4f60\u60f3\u8981\u4ec0\u4e48\u9644\u9b54\u3001\u51e0\u7ea7\uff1f"
                        : response + " \u4f60\u60f3\u8981\u4ec0\u4e48\u9644\u9b54\u3001\u51e0\u7ea7\uff1f";
            }

            // An enchant request counts only when both an id and a positive level are present.
            boolean actionPayloadPresent = !unit.isBlank()
                    || !wishItem.isBlank()
                    || !wishBuff.isBlank()
                    || wishSummonEnchanter
                    || wishSummonSacrificer
                    || (!wishEnchantId.isBlank() && wishEnchantLevel > 0)
                    || !wishCalamity.isBlank()
                    || !wishAssassinate.isBlank()
                    || !wishCatchAnimal.isBlank()
                    || recallHelpers;
            // When world actions are not allowed, the pending action is set to null rather than
            // kept from an earlier turn.
            mind.pendingAction = worldActionsAllowed
                    ? PendingActionTransactionRules.afterModelResponse(decision, actionPayloadPresent, response,
                            player.m_284548_().m_46467_())
                    : null;

            // World data is looked up through the server, not through the player's current level.
            HiveWorldData data = HiveWorldData.get(player.f_8924_.m_129783_());
            int metaState = data.getMetaState(mind.mindId);
            String metaDecision = getString(json, "meta_decision", "").trim().toUpperCase(Locale.ROOT);

            // The check uses contains, so any meta decision text that includes CIALLO grants the
            // advancement, whatever the metamorphosis state.
            if (worldActionsAllowed && metaDecision.contains("CIALLO")) {
                grantAdvancement(player, "ciallo_greeting");
            }

            // The meta decision and action are joined with "_", so a keyword in either field
            // matches. The first matching branch wins, in the order COWARD, BETRAYAL, NEUTRAL,
            // reject words, accept words; "DENY_ASSAULT" takes the reject branch and forwards
            // "DENY".
            if (worldActionsAllowed && metaState == MetamorphosisManager.STATE_AWAITING) {
                String combinedDecision = metaDecision + "_" + action;
                if (combinedDecision.contains("COWARD")) {
                    // Cowardice costs 50 affection. Each affection change is followed by
                    // syncAffection.
                    mind.affection.remove(50.0);
                    syncAffection(player, mind);
                } else if (combinedDecision.contains("BETRAYAL")) {
                    // Betrayal sets affection to -100 outright, whatever its previous value.
                    mind.affection.set(-100.0);
                    syncAffection(player, mind);
                    // Sieger calamity execution
                    executeWishCalamity(player, "spore:sieger", true, false);
                } else if (combinedDecision.contains("NEUTRAL")) {
                    grantAdvancement(player, "metamorphosis_neutral");
                    // Neutral grants its own advancement, shows a status line, and is then
                    // forwarded to processMetaDecision as ACCEPT.
                    metaDecision = "ACCEPT";
                    player.m_5661_(Component.m_237115_("spore_ai.text.1c5687b8e020").m_130940_(ChatFormatting.ITALIC), true);
                } else if (combinedDecision.contains("REJECT") || combinedDecision.contains("DENY")
                        || combinedDecision.contains("REFUSE") || combinedDecision.contains("DECLINE")) {
                    grantAdvancement(player, "metamorphosis_reject");
                    metaDecision = "DENY";
                } else if (combinedDecision.contains("ACCEPT") || combinedDecision.contains("AGREE") || combinedDecision.contains("YES")) {
                    metaDecision = "ACCEPT";
                }

                // Without an explicit meta decision, fall back to the action
                if (metaDecision.isBlank() && !action.equals("OBSERVE")) {
                    // With an empty meta decision and action "ASSAULT", "ASSAULT" is forwarded.
                    // The COWARD and BETRAYAL branches leave metaDecision unchanged, so this
                    // fallback also applies after them.
                    metaDecision = action;
                }

                // Exceptions from processMetaDecision are swallowed, so the chat reply and memory
                // still go through.
                try {
                    MetamorphosisManager.processMetaDecision(metaDecision, player, data);
                } catch (Exception ignored) {
                }
            }

            // A summoner-type unit together with one of the listed characters in the reply is
            // treated as a sacrificer request.
            if (worldActionsAllowed && !wishSummonSacrificer
                    && (unit.contains("evoker") || unit.contains("delusioner") || unit.contains("illusioner"))
                    && (response.contains("\u796d") || response.contains("\u732e") || response.contains("\u8d21"))) {
                wishSummonSacrificer = true;
            }
            // The same inference for the enchanter uses the evoker, delusioner and witch ids and
            // two marker substrings.
            if (worldActionsAllowed && !wishSummonEnchanter
                    && (unit.contains("evoker") || unit.contains("delusioner") || unit.contains("witch"))
                    && (response.contains("\u9644\u9b54") || response.contains("\u5f3a\u5316"))) {
                wishSummonEnchanter = true;
            }

            // Once a sacrificer or enchanter is wished, the matching unit id is cleared, so
            // executeSummonUnit below does not also spawn that creature.
            if ((wishSummonEnchanter || wishSummonSacrificer)
                    && (unit.contains("delusioner") || unit.contains("evoker") || unit.contains("witch"))) {
                unit = "";
            }

            // An item wish already spawns a vigil courier, so a vigil unit id is dropped. The next
            // two checks do the same for braurei and spitter under a buff wish, and for vigil or
            // scout ids under SCOUT, which spawns its own vigil.
            if (!wishItem.isBlank() && unit.contains("vigil")) {
                unit = "";
            }

            if (!wishBuff.isBlank() && (unit.contains("braurei") || unit.contains("spitter"))) {
                unit = "";
            }

            if (action.equals("SCOUT")
                    && (unit.contains("vigil") || unit.contains("scamper") || unit.contains("scout"))) {
                unit = "";
            }

            // During the awaiting, ready and hatching metamorphosis states, every action and wish
            // is cleared; only the meta decision above, memory and the chat reply take effect.
            if (metaState == MetamorphosisManager.STATE_AWAITING || metaState == MetamorphosisManager.STATE_READY
                    || metaState == MetamorphosisManager.STATE_HATCHING) {
                action = "OBSERVE";
                unit = "";
                wishItem = "";
                wishBuff = "";
                wishSummonEnchanter = false;
                wishSummonSacrificer = false;
                wishEnchantId = "";
                wishCalamity = "";
                wishAssassinate = "";
                wishCatchAnimal = "";
                recallHelpers = false;
            }

            // The same clearing applies when world actions are not allowed, which lets a reply be
            // spoken without touching the world.
            if (!worldActionsAllowed) {
                action = "OBSERVE";
                unit = "";
                wishItem = "";
                wishBuff = "";
                wishSummonEnchanter = false;
                wishSummonSacrificer = false;
                wishEnchantId = "";
                wishCalamity = "";
                wishAssassinate = "";
                wishCatchAnimal = "";
                recallHelpers = false;
            }

            if (!capability.executeActions()) {
                metaDecision = "NONE";
            }

            // A missing axis defaults to the player's coordinate: {"x":10} gives (10, player y,
            // player z). A non-object target_pos leaves null, and scout dispatch is skipped.
            Vec3 targetPos = null;
            if (json.has("target_pos") && json.get("target_pos").isJsonObject()) {
                JsonObject posObj = json.getAsJsonObject("target_pos");
                double px = posObj.has("x") ? posObj.get("x").getAsDouble() : player.m_20185_();
                double py = posObj.has("y") ? posObj.get("y").getAsDouble() : player.m_20186_();
                double pz = posObj.has("z") ? posObj.get("z").getAsDouble() : player.m_20189_();
                targetPos = new Vec3(px, py, pz);
            }

            // Recall runs before any wish, so units summoned by this same reply are not recalled.
            if (worldActionsAllowed && recallHelpers) {
                recallOwnedHelpers(player, mind);
                recallHelpers = false; // Prevent re-executing recall
            }

            // Wishes need affection at or above the yandere threshold and a mind in the none or
            // human metamorphosis state; otherwise the else branch only reports the threshold.
            if (worldActionsAllowed && mind.affection.get() >= HiveConfig.YANDERE_AFFECTION_THRESHOLD.get()
                    && (metaState == MetamorphosisManager.STATE_NONE || metaState == MetamorphosisManager.STATE_HUMAN)) {
                boolean didWish = false;
                if (!unit.isBlank()) {
                    // The unit is cleared after summoning, so HiveBrain.executeAction later
                    // receives an empty unit.
                    executeSummonUnit(player, unit, count, true, playerChatOrigin);
                    unit = "";
                    didWish = true;
                }
                if (!wishItem.isBlank()) {
                    executeWishItem(player, wishItem, wishItemCount, true);
                    didWish = true;
                }
                if (!wishBuff.isBlank()) {
                    executeWishBuff(player, wishBuff, wishBuffLevel, true);
                    didWish = true;
                }
                if (wishSummonEnchanter) {
                    // The boolean result is ignored here. The call renews an owned enchanter
                    // within 64 blocks or summons a new one.
                    ensureEnchanterAvailable(player, mind, true);
                    didWish = true;
                }
                if (wishSummonSacrificer) {
                    executeSummonSacrificer(player, mind);
                    didWish = true;
                }
                if (!wishCatchAnimal.isBlank()) {
                    executeWishCatchAnimal(player, wishCatchAnimal, true, mind);
                    didWish = true;
                }
                // Scout dispatch does not set didWish, so SCOUT stays the action for HiveBrain
                // unless another wish ran.
                if (action.equals("SCOUT") && targetPos != null) {
                    executeDispatchScout(player, targetPos, mind);
                }

                // The enchant is not applied here. Id, level and cost are parked on the mind as
                // pending fields after points are taken; level 3 with a per-level cost of 10
                // charges 30.
                if (!wishEnchantId.isBlank() && wishEnchantLevel > 0) {
                    int lvl = Math.max(1, wishEnchantLevel);
                    int cost = lvl * HiveConfig.COST_ENCHANT_PER_LEVEL.get();
                    // This call may itself pay for a new enchanter before the enchant cost is
                    // deducted; if wishSummonEnchanter already spawned one above, this only renews
                    // it.
                    if (!ensureEnchanterAvailable(player, mind, true)) {
                        sendSystemFailure(player, Component.m_237115_("spore_ai.text.b8b51f4ffde8"));
                    } else if (tryDeductPoints(player, cost, true)) {
                        mind.pendingEnchantId = wishEnchantId;
                        mind.pendingEnchantLevel = lvl;
                        mind.pendingEnchantCost = cost;
                        player.m_5661_(Component.m_237115_("spore_ai.text.4bd76b99358a").m_130940_(ChatFormatting.ITALIC),
                                true);
                    } else {
                        sendSystemFailure(player,
                                Component.m_237110_("spore_ai.text.2aae0fe99d80", new Object[] { Integer.valueOf(cost) }));
                    }
                    didWish = true;
                }

                // The target is found by a case-insensitive match on the trimmed name among online
                // players, and the requester cannot name themselves.
                if (!wishAssassinate.isBlank()) {
                    // Find the named online player
                    ServerPlayer targetPlayer = null;
                    for (ServerPlayer p : player.f_8924_.m_6846_().m_11314_()) {
                        if (p.m_7755_().getString().equalsIgnoreCase(wishAssassinate.trim())) {
                            targetPlayer = p;
                            break;
                        }
                    }

                    if (targetPlayer != null && !targetPlayer.m_20148_().equals(player.m_20148_())) {
                        // The price is a fixed 500 points, not a configured value.
                        int cost = 500;
                        if (tryDeductPoints(player, cost, true)) {
                            player.m_5661_(Component.m_237115_("spore_ai.text.100f3e0c2a46").m_130940_(ChatFormatting.ITALIC),
                                    false);

                            // Spawn 5 hostile units around the target player
                            ServerLevel targetLevel = targetPlayer.m_284548_();
                            String[] pkUnits = { "spore:knight", "spore:wendigo", "spore:vanguard" };

                            for (int i = 0; i < 5; i++) {
                                // Each of the five spawns picks one of the three ids at random.
                                String pkUnit = pkUnits[ThreadLocalRandom.current().nextInt(pkUnits.length)];
                                EntityType<?> type = BuiltInRegistries.f_256780_
                                        .m_7745_(new ResourceLocation(pkUnit));
                                if (type != null) {
                                    Entity spawned = type.m_20615_(targetLevel);
                                    if (spawned instanceof Mob mob) {
                                        // (random - 0.5) * 16 places each mob up to 8 blocks off
                                        // the target on x and z, one block above the heightmap
                                        // surface. Each mob is given the target and marked as the
                                        // requester's helper.
                                        double rx = targetPlayer.m_20185_()
                                                + (ThreadLocalRandom.current().nextDouble() - 0.5) * 16;
                                        double rz = targetPlayer.m_20189_()
                                                + (ThreadLocalRandom.current().nextDouble() - 0.5) * 16;
                                        double ry = targetLevel.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                                                (int) rx, (int) rz) + 1;
                                        mob.m_7678_(rx, ry, rz, 0, 0);
                                        mob.m_6710_(targetPlayer);
                                        MindIdentityManager.markHelper(mob, player);
                                        targetLevel.m_7967_(mob);
                                        targetLevel.m_8767_(ParticleTypes.f_123812_, rx, ry,
                                                rz, 2, 0, 0, 0, 0);
                                    }
                                }
                            }
                            didWish = true;
                        } else {
                            sendSystemFailure(player,
                                    Component.m_237110_("spore_ai.text.76e609726e1a", new Object[] { Integer.valueOf(cost) }));
                        }
                    } else {
                        sendSystemFailure(player, Component.m_237115_("spore_ai.text.939043884a0b"));
                    }
                }

                // When any wish ran, a movement action is downgraded to OBSERVE, so it is not also
                // handed to HiveBrain.
                if (didWish && (action.equals("SCOUT") || action.equals("STALK")
                        || action.equals("REINFORCE") || action.equals("ASSAULT"))) {
                    action = "OBSERVE";
                }
            } else if (worldActionsAllowed && (!wishAssassinate.isBlank() || !wishCalamity.isBlank() || !wishItem.isBlank()
                    || !wishBuff.isBlank() || wishSummonEnchanter || wishSummonSacrificer
                    || !wishCatchAnimal.isBlank() || !unit.isBlank() || recallHelpers)) {
                sendSystemFailure(player, Component.m_237110_("spore_ai.text.5f1f0ead8804",
                        new Object[] { HiveConfig.YANDERE_AFFECTION_THRESHOLD.get() }));
                unit = "";
            }
            // Calamities have their own affection threshold and the same metamorphosis gate. The
            // last argument is true only for player speech whose route carries CALAMITY or SUMMON.
            if (worldActionsAllowed && !wishCalamity.isBlank()
                    && mind.affection.get() >= HiveConfig.CALAMITY_AFFECTION_THRESHOLD.get()
                    && (metaState == MetamorphosisManager.STATE_NONE || metaState == MetamorphosisManager.STATE_HUMAN)) {
                executeWishCalamity(player, wishCalamity, true, playerChatOrigin
                        && decision != null && (decision.capabilities().contains(AIActionCapability.CALAMITY)
                                || decision.capabilities().contains(AIActionCapability.SUMMON)));
            } else if (worldActionsAllowed && !wishCalamity.isBlank()
                    && mind.affection.get() < HiveConfig.CALAMITY_AFFECTION_THRESHOLD.get()) {
                sendSystemFailure(player,
                        Component.m_237110_("spore_ai.text.a9a4c8e4ddeb", new Object[] { HiveConfig.CALAMITY_AFFECTION_THRESHOLD.get() }));
            }

            // Long-term memory is stored even when world actions were cleared.
            if (!memory.isBlank()) {
                rememberLongTerm(mind, memory);
            }

            // This flag only selects the reply style. wishCalamity is empty here whenever actions
            // were cleared above.
            boolean isCalamityText = mind.affection.get() >= HiveConfig.CALAMITY_AFFECTION_THRESHOLD.get()
                    && !wishCalamity.isBlank();
            // Nothing is shown when sanitizeChat leaves the text blank or chat is disabled in
            // config.
            String cleanResponse = sanitizeChat(response, mind);
            if (!cleanResponse.isBlank() && HiveConfig.ENABLE_CHAT.get()) {
                ChatFormatting[] formats = MindReplyStyle.formats(player.f_8924_, mind.mindId, isCalamityText);
                String botName = MindIdentityManager.getContextualDisplayName(player.f_8924_, mind.mindId,
                        metaState == MetamorphosisManager.STATE_HUMAN);
                Component msg;
                // In multiplayer mode the header names both the mind and the addressed player, as
                // in "[Bot -> Alex] hello".
                if (HiveConfig.ENABLE_MULTIPLAYER.get()) {
                    msg = Component
                            .m_237113_("[" + botName + " -> " + player.m_7755_().getString() + "] " + cleanResponse)
                            .m_130944_(formats);
                } else {
                    msg = Component.m_237113_("[" + botName + "] " + cleanResponse)
                            .m_130944_(formats);
                }
                // Without action execution, the reply goes only to the requesting player, and the
                // history is updated on this mind alone.
                if (!capability.executeActions()) {
                    player.m_213846_(msg);
                    recordProactiveChatSuccess(player, mind, conversationOrigin);
                    mind.conversation.addHive(cleanResponse);
                    mind.lastHiveMessage = cleanResponse;
                    mind.recentHiveMessages.addLast(cleanResponse);
                    // At most five recent messages are kept, dropping the oldest first.
                    while (mind.recentHiveMessages.size() > 5)
                        mind.recentHiveMessages.removeFirst();
                    mind.tracking.onHiveSpeech(player.m_284548_().m_46467_());
                } else {
                    // Deliver to every player whose active mind is this one
                    for (ServerPlayer p : player.m_284548_().m_7654_().m_6846_().m_11314_()) {
                        UUID playerMindId = MindIdentityManager.resolveActiveMind(p);
                        if (!mind.mindId.equals(playerMindId)) {
                            continue;
                        }
                        PlayerMind pMind = getMind(p);
                        if (pMind == null) {
                            continue;
                        }
                        // With revisions supplied, a listener is skipped when none was captured
                        // for them or their mind no longer accepts it; with null, every listener
                        // of this mind receives the line.
                        if (audienceMemoryRevisions != null) {
                            Long expectedMemory = audienceMemoryRevisions.get(p.m_20148_());
                            if (expectedMemory == null || !pMind.memoryRevision.accepts(expectedMemory, pMind.invalidated)) {
                                continue;
                            }
                        }
                        p.m_213846_(msg);
                        // Humanization and the proactive-chat streak run only for the requesting
                        // player; other listeners only get the line added to their conversation.
                        if (p.m_20148_().equals(player.m_20148_())) {
                            if (worldActionsAllowed && explicitPlayerSpeech) {
                                MindHumanizationService.onConversation(player, mind.mindId);
                            }
                            recordProactiveChatSuccess(player, mind, conversationOrigin);
                        }
                        pMind.conversation.addHive(cleanResponse);
                        if (p.m_20148_().equals(player.m_20148_())) {
                            pMind.lastHiveMessage = cleanResponse;
                            pMind.recentHiveMessages.addLast(cleanResponse);
                            while (pMind.recentHiveMessages.size() > 5)
                                pMind.recentHiveMessages.removeFirst();
                            pMind.tracking.onHiveSpeech(player.m_284548_().m_46467_());
                        }

                    }
                }
            }
            // The mind is saved after the chat history changes and before the action is executed.
            saveMindToData(player, mind);

            // An action that isAllowedAction rejects becomes OBSERVE.
            if (!isAllowedAction(action))
                action = "OBSERVE";

            // Outside the overworld only passive actions are allowed
            if (player.m_9236_().m_46472_() != Level.f_46428_ && !action.equals("OBSERVE")
                    && !action.equals("TAUNT") && !action.equals("RETREAT")) {
                action = "OBSERVE";
            }

            // A permanently dead mind still speaks, but its action becomes OBSERVE with no unit
            // and a count of 0.
            if (data.isPermanentlyDead(mind.mindId)) {
                action = "OBSERVE";
                unit = "";
                count = 0;
            }

            // Role, distance and targetPos reach HiveBrain exactly as the reply gave them.
            if (worldActionsAllowed) {
                HiveBrain.INSTANCE.executeAction(player, action, role, unit, count, distance, mind.relationship,
                        brain, mind.tracking, mind.affection, targetPos);
            }

            // The proto-attack flag is cleared once its end tick has passed. This happens on every
            // processed reply, whatever the world-action permission.
            if (mind.protoUnderAttack && player.m_284548_().m_46467_() >= mind.protoAttackUntil) {
                mind.protoUnderAttack = false;
            }
            return true;
        } catch (Exception e) {
            System.err.println("[Spore AI] AI JSON\u5904\u7406\u5931\u8d25\uff1a" + e.getMessage());
            return false;
        }
    }

    /**
     * Only ambient, unprompted chats at or above the yandere affection threshold count toward the
     * streak. The advancement is granted when recordProactiveChat returns true.
     */
    private static void recordProactiveChatSuccess(ServerPlayer player, PlayerMind mind, AIConversationOrigin origin) {
        if (player == null || mind == null || origin != AIConversationOrigin.PROACTIVE_AMBIENT) {
            return;
        }
        if (mind.affection.get() < HiveConfig.YANDERE_AFFECTION_THRESHOLD.get()) {
            return;
        }
        MindAchievementWorldData achievementData =
                MindAchievementWorldData.get(
                        player.m_284548_().m_7654_().m_129783_());
        if (achievementData.recordProactiveChat(
                mind.mindId,
                player.m_20148_(),
                player.m_284548_().m_46467_())) {
            MindAchievementService.grantToPlayer(
                    player,
                    "proactive_chat_streak");
        }
    }

    /**
     * Event-driven overload: no explicit speech, origin EVENT_DRIVEN, no catalog id and null
     * revisions, so every listener of the mind receives the reply.
     */
    static boolean executeDecision(ServerPlayer player,
                                           PlayerMind mind,
                                           HiveBrain.BrainState state,
                                           String aiResponse,
                                           MindDialogueRules.Capability capability,
                                           PromptRouteDecision routeDecision,
                                           boolean worldActionsAllowed) {
        return executeDecision(player, mind, state, aiResponse, capability, routeDecision,
                worldActionsAllowed, false, AIConversationOrigin.EVENT_DRIVEN, "", null);
    }

    /**
     * Places one vigil scout on the ground at the target column and registers it so the assault
     * wave fires later; no points are charged.
     */
    private static void executeDispatchScout(ServerPlayer player, Vec3 target, PlayerMind mind) {
        ServerLevel level = player.m_284548_();

        // 从目标上方向下找到地面，直接在此生成侦察兵
        BlockPos.MutableBlockPos mpos = new BlockPos.MutableBlockPos(target.f_82479_, target.f_82480_ + 2.0, target.f_82481_);
        // The search descends one block at a time from two above the target while the block's
        // collision shape is empty. Over ground at y 62 with a target at 64, it checks 66 down to
        // 63 and stops at 62, giving sy 63.
        while (mpos.m_123342_() > level.m_141937_()
                && level.m_8055_(mpos).m_60812_(level, mpos).m_83281_()) {
            mpos.m_122173_(Direction.DOWN);
        }
        double sy = mpos.m_123342_() + 1.0;

        EntityType<?> vigilType = BuiltInRegistries.f_256780_.m_7745_(new ResourceLocation("spore:vigil"));
        // A missing registry type or a non-Mob entity aborts without spawning or registering
        // anything.
        if (vigilType == null) return;
        Entity spawned = vigilType.m_20615_(level);
        if (!(spawned instanceof Mob scout)) return;

        // The variant is set by saving the entity's NBT, overwriting the Variant int and loading
        // it back. Scout and sacrificer use 0, enchanter 1, courier 2; the delusioner type serves
        // both sacrificer and enchanter, told apart by variant and tag.
        CompoundTag tag = new CompoundTag();
        scout.m_20240_(tag);
        tag.m_128405_("Variant", 0);
        scout.m_20258_(tag);

        // Only y comes from the ground search; x and z are the target's exact values.
        scout.m_7678_(target.f_82479_, sy, target.f_82481_, 0.0F, 0.0F);
        MindIdentityManager.markHelper(scout, player);
        scout.m_20049_("spore_scout");
        level.m_7967_(scout);

        // 播放出现效果
        spawnEmergeEffect(level, new Vec3(target.f_82479_, sy, target.f_82481_), scout);

        // 登记倒计时，60 游戏刻后触发
        long triggerTick = level.m_46467_() + 60L;
        mind.activeScouts.add(new ActiveScout(scout.m_20148_(), level, target, triggerTick));
    }

    /**
     * The wave spawns around the target, not the player. Each of four units is chosen at random,
     * placed up to 3 blocks off on x and z, and grounded like the scout; the player owns them and
     * gets one notice after the loop.
     */
    static void triggerAssaultWave(ServerLevel level, Vec3 target, ServerPlayer player) {
        level.m_5594_(null, BlockPos.m_274446_(target), SoundEvents.f_12563_, SoundSource.HOSTILE, 1.5F, 0.4F);
        String[] waveUnits = {"spore:knight", "spore:vanguard", "spore:leaper"};
        for (int i = 0; i < 4; i++) {
            String unit = waveUnits[ThreadLocalRandom.current().nextInt(waveUnits.length)];
            double rx = target.f_82479_ + (ThreadLocalRandom.current().nextDouble() - 0.5) * 6.0;
            double rz = target.f_82481_ + (ThreadLocalRandom.current().nextDouble() - 0.5) * 6.0;

            // Each column's ground search starts two blocks above the target's y.
            BlockPos rPos = BlockPos.m_274561_(rx, target.f_82480_ + 2.0, rz);
            BlockPos.MutableBlockPos mpos = new BlockPos.MutableBlockPos(rPos.m_123341_(), rPos.m_123342_(), rPos.m_123343_());
            while (mpos.m_123342_() > level.m_141937_() && level.m_8055_(mpos).m_60812_(level, mpos).m_83281_()) {
                mpos.m_122173_(Direction.DOWN);
            }
            double sy = mpos.m_123342_() + 1.0;

            EntityType<?> type = BuiltInRegistries.f_256780_.m_7745_(new ResourceLocation(unit));
            if (type != null) {
                Entity spawned = type.m_20615_(level);
                if (spawned instanceof Mob mob) {
                    mob.m_7678_(rx, sy, rz, ThreadLocalRandom.current().nextFloat() * 360.0F, 0.0F);
                    MindIdentityManager.markHelper(mob, player);
                    level.m_7967_(mob);
                    spawnEmergeEffect(level, new Vec3(rx, sy, rz), mob);
                }
            }
        }
        player.m_213846_(Component.m_237115_("spore_ai.text.448760f72ab8").m_130940_(ChatFormatting.ITALIC));
    }

    /**
     * Turns a mob into a still prop. It clears its target, tags it spore_peaceful_helper, sets the
     * damage and speed attribute bases to 0 and the knockback one to 1, and skips any attribute
     * the mob lacks.
     */
    static void makeDeliveryProp(Mob mob) {
        mob.m_6710_(null);
        mob.m_20049_("spore_peaceful_helper");
        var damage = mob.m_21051_(Attributes.f_22281_);
        if (damage != null) damage.m_22100_(0.0D);

        var speed = mob.m_21051_(Attributes.f_22279_);
        if (speed != null) speed.m_22100_(0.0D);

        var knockback = mob.m_21051_(Attributes.f_22278_);
        if (knockback != null) knockback.m_22100_(1.0D);
    }

    /**
     * 获取物品的点数消耗
     */
    private static int getItemCost(Item item) {
        // Tiers are chosen by substring of the registry path, and the first match wins.
        // "enchanted_golden_apple" costs 8 because it is checked before "gold"; "golden_apple"
        // costs 2 and "diamond_sword" 4. The tier is multiplied by the configured item multiplier.
        String path = BuiltInRegistries.f_257033_.m_7981_(item).m_135815_().toLowerCase(Locale.ROOT);
        int baseCost = 1;
        if (path.contains("netherite") || path.contains("enchanted_golden_apple")) {
            baseCost = 8;
        } else if (path.contains("diamond") || path.contains("emerald") || path.contains("ender_pearl") || path.contains("blaze_rod")) {
            baseCost = 4;
        } else if (path.contains("gold") || path.contains("redstone") || path.contains("lapis") || path.contains("slime_ball")) {
            baseCost = 2;
        }
        return baseCost * HiveConfig.COST_ITEM_MULTIPLIER.get();
    }

    private static void executeSummonSacrificer(ServerPlayer player, PlayerMind mind) {
        HiveWorldData data = HiveWorldData.get(player.m_284548_().m_7654_().m_129783_());
        // A sacrificer costs 1 point while the mind hibernates; otherwise it costs the configured
        // enchanter summon price. Overdraft is never allowed.
        boolean isHibernating = player.m_284548_().m_46467_() < data.getHibernationUntil(mind.mindId);
        int cost = isHibernating ? 1 : HiveConfig.COST_SUMMON_ENCHANTER.get();
        if (!tryDeductPoints(player, cost, false)) {
            sendSystemFailure(player, Component.m_237110_("spore_ai.text.f09af025158f", cost));
            return;
        }
        ServerLevel level = player.m_284548_();
        Vec3 spawnPos = getSafeSpawnPosNear(level, player, 2.5);

        EntityType<?> type = BuiltInRegistries.f_256780_.m_7745_(new ResourceLocation("spore:delusioner"));
        if (type == null) return;

        Entity spawned = type.m_20615_(level);
        if (!(spawned instanceof Mob sacrificer)) return;

        // 设置外观变体
        CompoundTag tag = new CompoundTag();
        sacrificer.m_20240_(tag);
        tag.m_128405_("Variant", 0);
        sacrificer.m_20258_(tag);

        // Adding 180 to the player's yaw turns the sacrificer to face the player.
        sacrificer.m_7678_(spawnPos.f_82479_, spawnPos.f_82480_, spawnPos.f_82481_, player.m_146908_() + 180f, 0f);
        MindIdentityManager.markHelper(sacrificer, player);
        sacrificer.m_20049_("spore_sacrificer");
        makeDeliveryProp(sacrificer);
        sacrificer.m_21563_().m_24960_(player, 360f, 360f);
        level.m_7967_(sacrificer);

        // 登记为临时随从，1200 游戏刻后消失
        mind.tempMinions.removeIf(m -> m.entityId.equals(sacrificer.m_20148_()));
        mind.tempMinions.add(new TempMinion(sacrificer.m_20148_(), level.m_46467_() + 1200L));

        // 播放出现效果
        spawnEmergeEffect(level, spawnPos, sacrificer);
    }

    /**
     * 确保附魔者可用：已存在则续期，否则召唤新的。
     */
    private static boolean ensureEnchanterAvailable(ServerPlayer player, PlayerMind mind, boolean allowOverdraft) {
        // Null player or mind yields false without spending anything.
        if (player == null || mind == null) return false;
        long now = player.m_284548_().m_46467_();

        // 查询附近已有的附魔者
        AABB encBox = player.m_20191_().m_82400_(64.0);
        List<Mob> existingEnchanters = player.m_284548_().m_6443_(Mob.class, encBox,
                mob -> mob.m_19880_().contains("spore_enchanter") && MindIdentityManager.isOwnedHelper(mob, player));

        // Every owned enchanter found gets a fresh 1200-tick despawn entry, replacing any older
        // one, and its idle counter reset to 0; enchanterActiveUntil moves to the same tick.
        if (!existingEnchanters.isEmpty()) {
            // 已存在则续期 60 秒
            long despawnAt = now + 1200L;
            mind.enchanterActiveUntil = despawnAt;

            for (Mob enc : existingEnchanters) {
                mind.tempMinions.removeIf(m -> m.entityId.equals(enc.m_20148_()));
                mind.tempMinions.add(new TempMinion(enc.m_20148_(), despawnAt));
                mind.helperIdleTicks.put(enc.m_20148_(), 0);
            }
            return true;
        }

        // 若还没有，唤醒新的
        executeSummonEnchanter(player, allowOverdraft, mind);
        // 验证是否成功生成
        List<Mob> spawnedEnchanters = player.m_284548_().m_6443_(Mob.class, encBox,
                mob -> mob.m_19880_().contains("spore_enchanter") && MindIdentityManager.isOwnedHelper(mob, player));

        // Success is judged by searching the same box again, so a refused payment or a failed
        // spawn yields false.
        return !spawnedEnchanters.isEmpty();
    }

    /**
     * 召回玩家周围 128 格内可召回的单位
     */
    private static void recallOwnedHelpers(ServerPlayer player, PlayerMind mind) {
        AABB searchBox = player.m_20191_().m_82400_(128.0);

        UUID activeMind = MindIdentityManager.resolveActiveMind(player);
        // Recall proceeds only when the passed mind is the player's active mind and may act in the
        // world; otherwise it returns without any message.
        if (!mind.mindId.equals(activeMind) || !MindActionAuthority.canExecuteWorldActions(player, activeMind)) return;
        // Favored compares player references, so it holds only when getFavoredPlayer returns this
        // exact player object.
        boolean favored = getFavoredPlayer(player.m_284548_(), activeMind) == player;
        List<Mob> helpers = player.m_284548_().m_6443_(Mob.class, searchBox,
                mob -> {
                    String id = BuiltInRegistries.f_256780_.m_7981_(mob.m_6095_()).toString();
                    // Mobs on a war detachment never count as ordinary units; deployable catalog
                    // units and spore:scent do. MindRecallRules.canRecall decides for each living
                    // mob.
                    boolean ordinaryUnit = !mob.getPersistentData().m_128403_("spore_ai_war_detachment")
                            && (SporeUnitCatalog.isDeployableUnit(id)
                            || "spore:scent".equals(id));
                    return mob.m_6084_() && MindRecallRules.canRecall(
                            activeMind,
                            MindAffiliationManager.getAffiliatedMindId(mob),
                            MindIdentityManager.isOwnedHelper(mob, player),
                            favored,
                            ordinaryUnit,
                            MindIdentityManager.isMindEntity(mob));
                });

        int countDismissed = 0;
        for (Mob helper : helpers) {
            // Each mob takes one of three paths. A core-raid scout has its task cancelled as
            // player-cancelled and is retired; an owned helper goes through dismissHelper; any
            // other recallable mob loses its target and is removed with m_146870_. Every path
            // counts toward countDismissed.
            if (helper.getPersistentData().m_128403_("spore_ai_core_raid_task")) {
                MultiMindWorldData.get(player.f_8924_.m_129783_())
                        .cancelWarCoreRaidTask(
                                helper.getPersistentData().m_128342_("spore_ai_core_raid_task"),
                                WarCoreRaidEndReason.PLAYER_CANCELLED);
                WarCoreRaidScoutLifecycle.retire(
                        helper,
                        player.m_284548_().m_46467_(),
                        false);
            } else if (MindIdentityManager.isOwnedHelper(helper, player)) {
                dismissHelper(player, helper, mind);
            } else {
                helper.m_6710_(null);
                helper.m_146870_();
            }
            countDismissed++;
        }

        // 重置附魔者在线状态与最近召唤记录
        mind.enchanterActiveUntil = 0L;
        mind.lastSummonUnit = "";
        mind.lastSummonTick = -1000000L;

        // The status line reports the count, or a separate "none" text when nothing was found.
        if (countDismissed > 0) {
            player.m_5661_(Component.m_237110_("spore_ai.system.recall.done", countDismissed)
                    .m_130940_(ChatFormatting.ITALIC), true);
        } else {
            player.m_5661_(Component.m_237115_("spore_ai.system.recall.none")
                    .m_130940_(ChatFormatting.ITALIC), true);
        }
    }

    /**
     * Charges the configured price, with overdraft as the caller chooses, and spawns a variant-1
     * delusioner 3 blocks from the player. It sets both a 1200-tick temp-minion entry and
     * enchanterActiveUntil to the same tick.
     */
    private static void executeSummonEnchanter(ServerPlayer player, boolean allowOverdraft, PlayerMind mind) {
        int cost = HiveConfig.COST_SUMMON_ENCHANTER.get();
        if (!tryDeductPoints(player, cost, allowOverdraft)) {
            sendSystemFailure(player, Component.m_237110_("spore_ai.text.59886c4ab012", cost));
            return;
        }
        ServerLevel level = player.m_284548_();
        Vec3 spawnPos = getSafeSpawnPosNear(level, player, 3.0);

        EntityType<?> type = BuiltInRegistries.f_256780_.m_7745_(new ResourceLocation("spore:delusioner"));
        if (type == null) return;

        Entity spawned = type.m_20615_(level);
        if (!(spawned instanceof Mob enchanter)) return;

        // 设置外观变体
        CompoundTag tag = new CompoundTag();
        enchanter.m_20240_(tag);
        tag.m_128405_("Variant", 1);
        enchanter.m_20258_(tag);

        enchanter.m_7678_(spawnPos.f_82479_, spawnPos.f_82480_, spawnPos.f_82481_, player.m_146908_() + 180f, 0f);
        MindIdentityManager.markHelper(enchanter, player);
        enchanter.m_20049_("spore_enchanter");
        makeDeliveryProp(enchanter);
        enchanter.m_21563_().m_24960_(player, 360f, 360f);
        level.m_7967_(enchanter);

        // 附魔者存在 60 秒
        mind.tempMinions.removeIf(m -> m.entityId.equals(enchanter.m_20148_()));
        mind.tempMinions.add(new TempMinion(enchanter.m_20148_(), level.m_46467_() + 1200L));
        mind.enchanterActiveUntil = level.m_46467_() + 1200L;

        // 播放出现效果
        spawnEmergeEffect(level, spawnPos, enchanter);
    }

    private static void executeWishItem(ServerPlayer player, String itemStr, int count, boolean allowOverdraft) {
        String cleanItem = itemStr.trim();
        // A bare name gets the minecraft namespace: "diamond" becomes "minecraft:diamond". An
        // unparsable id or one missing from the item registry fails before any points are taken.
        if (!cleanItem.contains(":")) cleanItem = "minecraft:" + cleanItem;
        ResourceLocation itemLoc = ResourceLocation.m_135820_(cleanItem);
        if (itemLoc == null || !BuiltInRegistries.f_257033_.m_7804_(itemLoc)) {
            sendSystemFailure(player, Component.m_237115_("spore_ai.text.3c4ba1715fd8"));
            return;
        }

        Item itemObj = BuiltInRegistries.f_257033_.m_7745_(itemLoc);
        // The count is clamped to the range 1 to the item's maximum stack size: 100 of a 64-stack
        // item gives 64, and 0 gives 1. The total cost is the per-item cost times that count.
        int finalCount = Math.max(1, Math.min(count, itemObj.m_7968_().m_41741_()));
        int totalCost = getItemCost(itemObj) * finalCount;

        if (!tryDeductPoints(player, totalCost, allowOverdraft)) {
            sendSystemFailure(player, Component.m_237110_("spore_ai.text.5f4be2f05249", totalCost));
            return;
        }

        ServerLevel level = player.m_284548_();
        Vec3 spawnPos = getSafeSpawnPosNear(level, player, 2.5);

        // 生成送货的信使
        EntityType<?> vigilType = BuiltInRegistries.f_256780_.m_7745_(new ResourceLocation("spore:vigil"));
        if (vigilType == null) return;

        Entity spawned = vigilType.m_20615_(level);
        if (!(spawned instanceof Mob courier)) return;

        // 设置外观变体
        CompoundTag tag = new CompoundTag();
        courier.m_20240_(tag);
        tag.m_128405_("Variant", 2);
        courier.m_20258_(tag);

        courier.m_7678_(spawnPos.f_82479_, spawnPos.f_82480_, spawnPos.f_82481_, player.m_146908_() + 180f, 0f);
        MindIdentityManager.markHelper(courier, player);
        courier.m_20049_("spore_courier");
        makeDeliveryProp(courier);
        courier.m_21563_().m_24960_(player, 360f, 360f);
        level.m_7967_(courier);

        // 生成所需物品
        ItemStack stack = new ItemStack(itemObj, finalCount);
        // The stack appears 1.5 blocks above the courier's spot, the same point the throw
        // direction is measured from.
        ItemEntity itemEntity = new ItemEntity(level, spawnPos.f_82479_, spawnPos.f_82480_ + 1.5, spawnPos.f_82481_, stack);

        // 朝玩家眼睛的方向抛出
        Vec3 throwDir = player.m_146892_().m_82492_(spawnPos.f_82479_, spawnPos.f_82480_ + 1.5, spawnPos.f_82481_).m_82541_().m_82490_(0.35);
        // The throw is 0.35 blocks per tick toward the player's eyes, plus 0.3 upward.
        itemEntity.m_20334_(throwDir.f_82479_, throwDir.f_82480_ + 0.3, throwDir.f_82481_);
        itemEntity.m_32010_(10);
        level.m_7967_(itemEntity);

        // 播放出现效果，并有一定概率立一块写着抱怨的告示牌
        spawnEmergeEffect(level, spawnPos, courier);
        // Roughly one delivery in five also places a sign at the courier's block position.
        if (ThreadLocalRandom.current().nextDouble() < 0.20) {
            BlockPos signPos = BlockPos.m_274446_(spawnPos);
            level.m_7731_(signPos, Blocks.f_50095_.m_49966_(), 3);

            // 随机选取一组告示牌文字
            String[][] complaints = {
                    {"spore_ai.text.f7fa18ddd3d0", "spore_ai.text.48e90bc739e5", "spore_ai.text.99ca46b4c417", "spore_ai.text.f96b7a0e0b23"},
                    {"spore_ai.text.570de3cc3f37", "spore_ai.text.9e5403f2cbf0", "spore_ai.text.22be6114fdc4", "spore_ai.text.5c0e16362133"},
                    {"spore_ai.text.6d066dbf2007", "spore_ai.text.1897f2555621", "spore_ai.text.55a29643f810", "spore_ai.text.d4694b4b1d62"},
                    {"spore_ai.text.05c72a0395e5", "spore_ai.text.e1afe420c7d6", "spore_ai.text.f34f5fc63665", "spore_ai.text.944bd38f43f4"}
            };
            String[] selectedComplaint = complaints[ThreadLocalRandom.current().nextInt(complaints.length)];

            try {
                // The sign text is written through commands run from the server's source for this
                // level at permission level 4. Each of the four lines is set as a translate
                // component in front_text.messages[0..3].
                CommandSourceStack source = player.f_8924_.m_129893_().m_81327_(level).m_81325_(4).m_81324_();
                for (int i = 0; i < selectedComplaint.length; i++) {
                    String signCmd = String.format(Locale.ROOT,
                            "data modify block %d %d %d front_text.messages[%d] set value '{\"translate\":\"%s\"}'",
                            signPos.m_123341_(), signPos.m_123342_(), signPos.m_123343_(), i, selectedComplaint[i]);
                    // Any command failure is swallowed, which leaves the sign with whatever text
                    // the failed commands did not set.
                    player.f_8924_.m_129892_().m_230957_(source, signCmd);
                }
            } catch (Exception ignored) {
            }
        }

        // 信使 400 游戏刻后消失
        UUID courierMindId = MindIdentityManager.getHelperMindId(courier);
        // The despawn entry goes on the mind the courier was marked with, falling back to the
        // player's own mind; with no mind found, no entry is registered.
        PlayerMind courierMind = courierMindId == null ? getMind(player) : getMind(player, courierMindId);
        if (courierMind == null) {
            return;
        }
        courierMind.tempMinions.removeIf(m -> m.entityId.equals(courier.m_20148_()));
        courierMind.tempMinions.add(new TempMinion(courier.m_20148_(), level.m_46467_() + 400L));
    }
}
