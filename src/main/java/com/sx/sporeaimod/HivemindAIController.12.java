package com.sx.sporeaimod;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sx.sporeaimod.ai.AIActionCapability;
import com.sx.sporeaimod.ai.ExplicitSummonActionResolver;
import com.sx.sporeaimod.ai.PendingActionTransactionRules;
import com.sx.sporeaimod.ai.PromptRouteDecision;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.common.Mod;

/**
 * Subscribes to the Forge event bus for the "spore_ai" mod id. executeDecision turns one model
 * reply into chat lines and world effects for a player and that player's mind.
 */
@Mod.EventBusSubscriber(modid = "spore_ai")
public final class HivemindAIController {

    /**
     * Tags why a conversation turn started. It is passed through to recordProactiveChatSuccess.
     */
    private enum AIConversationOrigin {
        PLAYER_CHAT,
        EVENT_DRIVEN,
        PROACTIVE_AMBIENT
    }

    /**
     * Returns false for a null or blank reply, for a reply carrying the marker text below, and for
     * any exception during processing. Returns true otherwise, including when a duplicate reply is
     * skipped. worldActionsAllowed gates every world effect below. A null audienceMemoryRevisions
     * turns off revision filtering of chat recipients.
     */
    private static boolean executeDecision(ServerPlayer player, PlayerMind mind, HiveBrain.BrainState brain,
            String rawResponse, MindDialogueRules.Capability capability, PromptRouteDecision decision,
            boolean worldActionsAllowed, boolean explicitPlayerSpeech, AIConversationOrigin conversationOrigin,
            String explicitCatalogUnitId, Map<UUID, Long> audienceMemoryRevisions) {
        boolean playerChatOrigin = explicitPlayerSpeech;
        // A reply containing this marker text counts as no reply. It returns before the
        // duplicate-tracking fields are touched.
        if (rawResponse == null || rawResponse.trim().isEmpty()
                || rawResponse.contains("API KEY\u6ca1\u6709\u8bbe\u7f6e")) {
            return false;
        }
        // Ignore an identical reply that arrives again within 60 ticks
        if (rawResponse.equals(mind.lastRawResponse)
                && (player.m_284548_().m_46467_() - mind.lastResponseTime) < 60L) {
            // Returning true makes the duplicate count as handled without re-running any action.
            // The stored time is not refreshed, so the window is measured from the first arrival.
            return true;
        }
        // This is stored before parsing, so a reply that fails to parse still suppresses the same
        // text for the rest of the window.
        mind.lastRawResponse = rawResponse;
        mind.lastResponseTime = player.m_284548_().m_46467_();
        try {
            JsonObject json = JsonParser.parseString(rawResponse).getAsJsonObject();
            if (json.has("choices")) {
                // Only the first choice is read. A missing choices entry, message or content
                // throws and ends in the catch, which returns false.
                String content = json.getAsJsonArray("choices").get(0).getAsJsonObject().getAsJsonObject("message")
                        .get("content").getAsString();
                // Keeps the text from the first '{' to the last '}', which drops prose or code
                // fences around the object. Example: "```json\n{\"respond\":true}\n```" becomes
                // "{\"respond\":true}". Text with no braces is parsed as it is.
                int start = content.indexOf('{');
                int end = content.lastIndexOf('}');
                if (start != -1 && end != -1 && start <= end) {
                    content = content.substring(start, end + 1);
                }
                json = JsonParser.parseString(content).getAsJsonObject();
            }

            boolean respond = getBoolean(json, "respond", false);
            // When respond is false the text is empty, so every later keyword check on response
            // fails.
            String response = respond ? getString(json, "response", "") : "";
            mind.lastMood = getString(json, "mood", "CALM");
            // Locale.ROOT keeps the upper-casing independent of the server locale, so the fixed
            // comparisons below stay stable.
            String action = getString(json, "action", "OBSERVE").toUpperCase(Locale.ROOT);
            String role = getString(json, "role", "scout");
            String unit = getString(json, "unit", "");
            unit = SporeEntityCatalog.fuzzyMatchId(unit);

            // A zero or negative count becomes 1. Only a permanently dead mind later sets it to 0.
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
            // Only when the model named neither a unit nor a calamity is the reply text searched
            // for an allowed unit name. The resolver then settles the final unit and calamity.
            String catalogGroundedResponseUnitId = (unit.isBlank() && wishCalamity.isBlank())
                    ? SporeEntityCatalog.resolveAllowedUnitMention(response)
                    : "";
            var explicitSummon = ExplicitSummonActionResolver.resolve(decision, explicitCatalogUnitId,
                    catalogGroundedResponseUnitId, unit, wishCalamity);
            unit = explicitSummon.unit();
            wishCalamity = explicitSummon.calamity();
            String wishAssassinate = getString(json, "wish_assassinate", "");
            String wishCatchAnimal = getString(json, "wish_catch_animal", "");
            boolean recallHelpers = getBoolean(json, "recall_helpers", false);
            // A route decision carrying RECALL forces a recall even when the model did not ask for
            // one.
            if (worldActionsAllowed && decision != null && decision.capabilities().contains(AIActionCapability.RECALL)) {
                recallHelpers = true;
            }

            // Ask back for the enchantment and level when the request lacks them
            boolean incompleteEnchant = decision != null
                    && decision.capabilities().contains(AIActionCapability.ENCHANT)
                    && (wishEnchantId.isBlank() || wishEnchantLevel <= 0);
            // The follow-up question is appended only when the reply contains none of these
            // phrases, so the player is not asked twice.
            if (incompleteEnchant && !response.contains("\u4ec0\u4e48")
                    && !response.contains("\u54ea\u79cd")
                    && !response.contains("\u51e0\u7ea7")
                    && !response.contains("\u591a\u5c11\u7ea7")) {
                response = response.isBlank()
                        ? "\u53ef\u4ee5\u3002\u4f60\u60f3\u8981\u4ec0\u4e48\u9644\u9b54\u3001\u51e0\u7ea7\uff1f"
                        : response + " \u4f60\u60f3\u8981\u4ec0\u4e48\u9644\u9b54\u3001\u51e0\u7ea7\uff1f";
            }

            // Computed before the keyword promotion, meta-state clearing and world-action clearing
            // below, so the pending-action rules see the model's raw request. An enchant counts
            // only when both its id and a positive level are present.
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
            // Replaced on every reply. It becomes null when world actions are not allowed, which
            // drops any earlier pending action.
            mind.pendingAction = worldActionsAllowed
                    ? PendingActionTransactionRules.afterModelResponse(decision, actionPayloadPresent, response,
                            player.m_284548_().m_46467_())
                    : null;

            HiveWorldData data = HiveWorldData.get(player.f_8924_.m_129783_());
            int metaState = data.getMetaState(mind.mindId);
            String metaDecision = getString(json, "meta_decision", "").trim().toUpperCase(Locale.ROOT);

            if (worldActionsAllowed && metaDecision.contains("CIALLO")) {
                grantAdvancement(player, "ciallo_greeting");
            }

            // Meta state 1 resolves the metamorphosis choice. Joining the decision and the action
            // lets a keyword in either one match. The first matching branch wins, so
            // "NEUTRAL_ACCEPT" is treated as neutral.
            if (capability.executeActions() && metaState == 1) {
                String combinedDecision = metaDecision + "_" + action;
                if (combinedDecision.contains("COWARD")) {
                    mind.affection.remove(50.0);
                    syncAffection(player, mind);
                } else if (combinedDecision.contains("BETRAYAL")) {
                    mind.affection.set(-100.0);
                    syncAffection(player, mind);
                    // Sieger calamity execution
                    executeWishCalamity(player, "spore:sieger", true, false);
                } else if (combinedDecision.contains("NEUTRAL")) {
                    grantAdvancement(player, "metamorphosis_neutral");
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
                    metaDecision = action;
                }

                // A failure here is swallowed so that chat delivery and saving still run.
                try {
                    MetamorphosisManager.processMetaDecision(metaDecision, player, data);
                } catch (Exception ignored) {
                }
            }

            // Unit ids containing these fragments are turned into helper requests when the reply
            // contains one of the listed characters. This is checked before the flags are cleared
            // below.
            if (worldActionsAllowed && !wishSummonSacrificer
                    && (unit.contains("evoker") || unit.contains("delusioner") || unit.contains("illusioner"))
                    && (response.contains("\u796d") || response.contains("\u732e") || response.contains("\u8d21"))) {
                wishSummonSacrificer = true;
            }
            if (worldActionsAllowed && !wishSummonEnchanter
                    && (unit.contains("evoker") || unit.contains("delusioner") || unit.contains("witch"))
                    && (response.contains("\u9644\u9b54") || response.contains("\u5f3a\u5316"))) {
                wishSummonEnchanter = true;
            }

            // Once the helper flag is set, the matching unit is dropped so only the helper path
            // runs.
            if ((wishSummonEnchanter || wishSummonSacrificer)
                    && (unit.contains("delusioner") || unit.contains("evoker") || unit.contains("witch"))) {
                unit = "";
            }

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

            // Meta states 1 to 3 strip every action and wish. Leftover levels and counts are
            // harmless because each one is gated on a cleared id or flag.
            if (metaState == 1 || metaState == 2 || metaState == 3) {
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

            // Both clearing blocks must stay ahead of the execution code below.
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

            Vec3 targetPos = null;
            // A target_pos that is not an object is ignored and stays null. Each missing axis
            // takes the player value read on its line. A non-numeric axis throws and ends in the
            // catch.
            if (json.has("target_pos") && json.get("target_pos").isJsonObject()) {
                JsonObject posObj = json.getAsJsonObject("target_pos");
                double px = posObj.has("x") ? posObj.get("x").getAsDouble() : player.m_20185_();
                double py = posObj.has("y") ? posObj.get("y").getAsDouble() : player.m_20186_();
                double pz = posObj.has("z") ? posObj.get("z").getAsDouble() : player.m_20189_();
                targetPos = new Vec3(px, py, pz);
            }

            // Recall is not gated by affection. Clearing the flag here also keeps the failure
            // branch below from reporting a recall that already ran.
            if (worldActionsAllowed && recallHelpers) {
                recallOwnedHelpers(player, mind);
                recallHelpers = false; // Prevent re-executing recall
            }

            // Wishes need affection at or above the yandere threshold and meta state 0 or 4. A
            // calamity has its own, separate check further down.
            if (worldActionsAllowed && mind.affection.get() >= (double) HiveConfig.YANDERE_AFFECTION_THRESHOLD.get()
                    && (metaState == 0 || metaState == 4)) {
                boolean didWish = false;
                if (!unit.isBlank()) {
                    executeSummonUnit(player, unit, count, true, playerChatOrigin);
                    // Cleared so HiveBrain.executeAction below does not receive the same unit
                    // again.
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
                if (action.equals("SCOUT") && targetPos != null) {
                    executeDispatchScout(player, targetPos, mind);
                }

                // Example: level 3 with a per-level cost of 100 deducts 300 now. The enchant
                // itself is only stored as pending. When wishSummonEnchanter is also set,
                // ensureEnchanterAvailable runs twice.
                if (!wishEnchantId.isBlank() && wishEnchantLevel > 0) {
                    int lvl = Math.max(1, wishEnchantLevel);
                    int cost = lvl * ((Integer) HiveConfig.COST_ENCHANT_PER_LEVEL.get()).intValue();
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

                if (!wishAssassinate.isBlank()) {
                    // Find the named online player
                    ServerPlayer targetPlayer = null;
                    // The first online player whose name matches the trimmed text, ignoring case,
                    // is chosen. The requester can never be the target.
                    for (ServerPlayer p : player.f_8924_.m_6846_().m_11314_()) {
                        if (p.m_7755_().getString().equalsIgnoreCase(wishAssassinate.trim())) {
                            targetPlayer = p;
                            break;
                        }
                    }

                    if (targetPlayer != null && !targetPlayer.m_20148_().equals(player.m_20148_())) {
                        // The fixed 500 points are deducted before any spawn. Ids that fail to
                        // resolve, or entities that are not a Mob, are skipped with no refund.
                        int cost = 500;
                        if (tryDeductPoints(player, cost, true)) {
                            player.m_5661_(Component.m_237115_("spore_ai.text.100f3e0c2a46").m_130940_(ChatFormatting.ITALIC),
                                    false);

                            // Spawn 5 hostile units around the target player
                            ServerLevel targetLevel = targetPlayer.m_284548_();
                            String[] pkUnits = { "spore:knight", "spore:wendigo", "spore:vanguard" };

                            for (int i = 0; i < 5; i++) {
                                String pkUnit = pkUnits[java.util.concurrent.ThreadLocalRandom.current().nextInt(pkUnits.length)];
                                net.minecraft.world.entity.EntityType<?> type = net.minecraft.core.registries.BuiltInRegistries.f_256780_
                                        .m_7745_(new net.minecraft.resources.ResourceLocation(pkUnit));
                                if (type != null) {
                                    net.minecraft.world.entity.Entity spawned = type.m_20615_(targetLevel);
                                    if (spawned instanceof net.minecraft.world.entity.Mob mob) {
                                        // The offsets fall in [-8, 8) blocks on each horizontal
                                        // axis. The (int) cast truncates toward zero, so rx = -3.4
                                        // reads the heightmap at column -3, not -4.
                                        double rx = targetPlayer.m_20185_()
                                                + (java.util.concurrent.ThreadLocalRandom.current().nextDouble() - 0.5) * 16;
                                        double rz = targetPlayer.m_20189_()
                                                + (java.util.concurrent.ThreadLocalRandom.current().nextDouble() - 0.5) * 16;
                                        double ry = targetLevel.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                                                (int) rx, (int) rz) + 1;
                                        mob.m_7678_(rx, ry, rz, 0, 0);
                                        mob.m_6710_(targetPlayer);
                                        // The spawned mobs are marked as helpers of the requesting
                                        // player, not of the target.
                                        MindIdentityManager.markHelper(mob, player);
                                        targetLevel.m_7967_(mob);
                                        targetLevel.m_8767_(net.minecraft.core.particles.ParticleTypes.f_123812_, rx, ry,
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

                // After a wish, movement-type actions fall back to OBSERVE.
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
            if (worldActionsAllowed && !wishCalamity.isBlank()
                    && mind.affection.get() >= (double) HiveConfig.CALAMITY_AFFECTION_THRESHOLD.get()
                    && (metaState == 0 || metaState == 4)) {
                // The last argument is true only for explicit player speech whose route carries
                // CALAMITY or SUMMON.
                executeWishCalamity(player, wishCalamity, true, playerChatOrigin
                        && decision != null && (decision.capabilities().contains(AIActionCapability.CALAMITY)
                                || decision.capabilities().contains(AIActionCapability.SUMMON)));
            } else if (worldActionsAllowed && !wishCalamity.isBlank()
                    && mind.affection.get() < (double) HiveConfig.CALAMITY_AFFECTION_THRESHOLD.get()) {
                sendSystemFailure(player,
                        Component.m_237110_("spore_ai.text.a9a4c8e4ddeb", new Object[] { HiveConfig.CALAMITY_AFFECTION_THRESHOLD.get() }));
            }

            if (!memory.isBlank()) {
                rememberLongTerm(mind, memory);
            }

            boolean isCalamityText = mind.affection.get() >= (double) HiveConfig.CALAMITY_AFFECTION_THRESHOLD.get()
                    && !wishCalamity.isBlank();
            String cleanResponse = sanitizeChat(response, mind);
            if (!cleanResponse.isBlank() && HiveConfig.ENABLE_CHAT.get()) {
                ChatFormatting[] formats = MindReplyStyle.formats(player.f_8924_, mind.mindId, isCalamityText);
                String botName = MindIdentityManager.getContextualDisplayName(player.f_8924_, mind.mindId, metaState == 4);
                Component msg;
                if (HiveConfig.ENABLE_MULTIPLAYER.get()) {
                    msg = Component
                            .m_237113_("[" + botName + " -> " + player.m_7755_().getString() + "] " + cleanResponse)
                            .m_130944_(formats);
                } else {
                    msg = Component.m_237113_("[" + botName + "] " + cleanResponse)
                            .m_130944_(formats);
                }
                // When actions are not executed, the reply goes only to the requesting player,
                // with no revision filter.
                if (!capability.executeActions()) {
                    player.m_213846_(msg);
                    recordProactiveChatSuccess(player, mind, conversationOrigin);
                    mind.conversation.addHive(cleanResponse);
                    mind.lastHiveMessage = cleanResponse;
                    mind.recentHiveMessages.addLast(cleanResponse);
                    // Keeps only the five most recent messages.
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
                        // A player missing from the map, or whose revision no longer accepts the
                        // stored one, is skipped. This includes the requesting player.
                        if (audienceMemoryRevisions != null) {
                            Long expectedMemory = audienceMemoryRevisions.get(p.m_20148_());
                            if (expectedMemory == null || !pMind.memoryRevision.accepts(expectedMemory, pMind.invalidated)) {
                                continue;
                            }
                        }
                        p.m_213846_(msg);
                        if (p.m_20148_().equals(player.m_20148_())) {
                            if (worldActionsAllowed && explicitPlayerSpeech) {
                                MindHumanizationService.onConversation(player, mind.mindId);
                            }
                            recordProactiveChatSuccess(player, mind, conversationOrigin);
                        }
                        // Every recipient logs the line. The last message, the recent list and
                        // tracking update only for the requester.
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
            // The mind is saved before the action is dispatched, whether or not a chat line was
            // sent.
            saveMindToData(player, mind);

            if (!isAllowedAction(action))
                action = "OBSERVE";

            // Outside the overworld only passive actions are allowed
            if (player.m_9236_().m_46472_() != Level.f_46428_ && !action.equals("OBSERVE")
                    && !action.equals("TAUNT") && !action.equals("RETREAT")) {
                action = "OBSERVE";
            }

            if (data.isPermanentlyDead(mind.mindId)) {
                action = "OBSERVE";
                unit = "";
                count = 0;
            }

            if (worldActionsAllowed) {
                // role and distance are passed on from the reply unchecked.
                HiveBrain.INSTANCE.executeAction(player, action, role, unit, count, distance, mind.relationship,
                        brain, mind.tracking, mind.affection, targetPos);
            }

            if (mind.protoUnderAttack && player.m_284548_().m_46467_() >= mind.protoAttackUntil) {
                mind.protoUnderAttack = false;
            }
            return true;
        } catch (Exception e) {
            System.err.println("[Spore AI] AI JSON\u5904\u7406\u5931\u8d25\uff1a" + e.getMessage());
            return false;
        }
    }
}
