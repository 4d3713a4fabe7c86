package com.sx.sporeaimod;
import com.sx.sporeaimod.ai.AIActionCapability;
import com.sx.sporeaimod.ai.LongTermMemorySelector;
import com.sx.sporeaimod.ai.PendingActionRoutingCoordinator;
import com.sx.sporeaimod.ai.PromptRouteDecision;
import com.sx.sporeaimod.ai.PromptRouter;
import com.sx.sporeaimod.ai.ReplyLanguagePolicy;
import com.sx.sporeaimod.ai.TokenRoutingIntegrationRules;
import com.sx.sporeaimod.network.PacketDistributor;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "spore_ai")
public final class HivemindAIController {
    private enum AIConversationOrigin {
        PLAYER_CHAT,
        EVENT_DRIVEN,
        PROACTIVE_AMBIENT
    }

    /**
     * Keyed by mind and player together, so each player holds a separate PlayerMind for every
     * mind.
     */
    private static final Map<MindPlayerKey, PlayerMind> MINDS = new HashMap<>();

    private record MindPlayerKey(UUID mindId, UUID playerId) {}

    private static String renderMindPersonalityContext(ServerPlayer player, PlayerMind mind, HiveWorldData worldData,
                                                       int metaState, boolean isDormant) {
        MindPersonalitySavedData store = MindPersonalitySavedData
                .get(player.f_8924_.m_129783_());
        MindPersonalityProfile profile = store.profile(mind.mindId);
        List<MindPersonalityStyleTrait> traits = store.styleTraits(mind.mindId);
        String reviewedScript = store.advancedScript(mind.mindId);
        MindPersonalityPromptPolicy.FormContext form;
        // Dormancy, native tumor recovery and meta state 3 all take precedence over meta state 4
        // when choosing the form.
        if (isDormant || worldData.isNativeTumorRecovery(mind.mindId) || metaState == 3) {
            form = MindPersonalityPromptPolicy.FormContext.BODY_UNAVAILABLE;
        } else if (metaState == 4) {
            form = MindPersonalityPromptPolicy.FormContext.MIND_GIRL;
        } else {
            form = MindPersonalityPromptPolicy.FormContext.PROTO;
        }
        // The reply-language directive always follows the personality text on its own line.
        return MindPersonalityPromptPolicy.render(profile, traits, reviewedScript,
                mind.affection.stage(), form) + "\n"
                + ReplyLanguagePolicy.directive(HiveConfig.REPLY_LANGUAGE.get(),
                player.getLanguage());
    }

    private static void think(ServerPlayer player, PlayerMind mind) {
        think(player, mind, MindDialogueRules.capabilityFor(
                MindIdentityManager.resolveActiveMind(player), mind.mindId));
    }

    /**
     * A null origin is stored as EVENT_DRIVEN.
     */
    private static void think(ServerPlayer player, PlayerMind mind, AIConversationOrigin origin) {
        if (mind == null)
            return;
        mind.nextConversationOrigin = origin == null
                ? AIConversationOrigin.EVENT_DRIVEN
                : origin;
        think(player, mind);
    }

    private static void think(ServerPlayer p, PlayerMind m, MindDialogueRules.Capability capability) {
        if (!canUseOrdinaryChat(p, m.mindId)) {
            return;
        }
        // At most one request per mind is in flight. The flag is cleared in the callback, in the
        // exceptional path, or right here if the brain state cannot be read.
        if (m.aiRequestInFlight)
            return;
        // The origin applies to one request only. It is reset before the in-flight flag is set, so
        // a later call without an origin defaults to EVENT_DRIVEN.
        AIConversationOrigin origin = m.nextConversationOrigin;
        m.nextConversationOrigin = AIConversationOrigin.EVENT_DRIVEN;
        m.aiRequestInFlight = true;

        // Only this snapshot is consumed on success. Events that arrive while the request is in
        // flight stay pending for the next call.
        final List<HiveEvent> requestEvents = PendingEventBatchRules.snapshot(m.pendingEvents);
        HiveBrain.BrainState brain;
        try {
            brain = HiveBrain.INSTANCE.state(p, m.mindId);
        } catch (Exception e) {
            m.aiRequestInFlight = false;
            return;
        }

        HiveWorldData worldData = HiveWorldData.get(p.f_8924_.m_129783_());
        boolean requestWorldActionsAllowed = capability.executeActions()
                && MindActionAuthority.canExecuteWorldActions(p, m.mindId);
        int metaState = worldData.getMetaState(m.mindId);
        // Meta states 1, 2 and 3 force the strong route whatever the event content.
        boolean requireStrongRoute = metaState == 1 || metaState == 2 || metaState == 3;
        List<String> requestEventDescriptions = requestEvents.stream()
                .map(HiveEvent::description)
                .toList();
        boolean hasCurrentPlayerChat = requestEvents.stream()
                .anyMatch(event -> event.type() == HiveEvent.Type.PLAYER_CHAT);
        // Player chat anywhere in the batch overrides the stored origin.
        AIConversationOrigin conversationOrigin = hasCurrentPlayerChat
                ? AIConversationOrigin.PLAYER_CHAT
                : (origin == null ? AIConversationOrigin.EVENT_DRIVEN : origin);
        String currentPlayerText = hasCurrentPlayerChat
                ? latestPlayerText(m.conversation)
                : "";
        boolean protectionEvent = requestWorldActionsAllowed
                && HiveConfig.ENABLE_AUTO_PROTECT_SUMMON != null
                && HiveConfig.ENABLE_AUTO_PROTECT_SUMMON.get()
                && requestEventDescriptions.stream()
                .anyMatch(description -> description.contains("【护主紧急事件】"));
        PromptRouter.RouteInput routeInput = new PromptRouter.RouteInput(
                requireStrongRoute,
                requestWorldActionsAllowed,
                protectionEvent,
                currentPlayerText,
                requestEventDescriptions);
        PromptRouteDecision rawRoutingDecision = PromptRouter.route(routeInput);
        String botName = metaState == 4 ? "心智娘" : "心智";
        String promptConversation = m.conversation.toPrompt(botName);
        long routingNow = p.m_284548_().m_46467_();
        PendingActionRoutingCoordinator.Result routingResult =
                PendingActionRoutingCoordinator.resolve(
                        rawRoutingDecision,
                        m.pendingAction,
                        requestWorldActionsAllowed,
                        hasCurrentPlayerChat,
                        routingNow,
                        currentPlayerText,
                        promptConversation);
        // The pending-action transaction is replaced before the request is sent, even if the reply
        // is later discarded.
        m.pendingAction = routingResult.nextTransaction();
        PromptRouteDecision effectiveRouteDecision = routingResult.decision();
        List<String> availableMemories = List.copyOf(m.longTermMemories);
        List<String> memorySnapshot = LongTermMemorySelector.select(
                availableMemories,
                currentPlayerText,
                requestEventDescriptions,
                promptConversation,
                effectiveRouteDecision.route(),
                4);
        // The last summoned unit is added to the catalog query only when the route can summon and
        // the player is plausibly asking for more of it.
        boolean recentSummonSlotFollowUp =
                effectiveRouteDecision.capabilities().contains(AIActionCapability.SUMMON)
                        && hasRecentSummonContext(m, routingNow, currentPlayerText);
        boolean availableCatalogAsset = requestWorldActionsAllowed
                && TokenRoutingIntegrationRules.requiresCatalog(
                effectiveRouteDecision,
                currentPlayerText,
                protectionEvent);
        String catalogQuery = String.join(" ",
                currentPlayerText,
                recentSummonSlotFollowUp ? m.lastSummonUnit : "",
                String.join(" ", requestEventDescriptions));
        int catalogLimit = 6;
        SporeEntityCatalog.AiCatalogSelection selectedCatalog = availableCatalogAsset
                ? SporeEntityCatalog.selectAiCatalog(
                catalogQuery,
                catalogLimit,
                effectiveRouteDecision.capabilities())
                : new SporeEntityCatalog.AiCatalogSelection("", 0);
        TokenRoutingIntegrationRules.RequestPlan requestPlan =
                TokenRoutingIntegrationRules.composeResolved(
                        routeInput,
                        effectiveRouteDecision,
                        selectedCatalog.count(),
                        availableMemories.size(),
                        memorySnapshot.size(),
                        Integer.MAX_VALUE);

        String prompt = buildPrompt(p, m, brain, capability, requestPlan,
                requestEvents, memorySnapshot, selectedCatalog.text());
        // These revisions are captured now so the callback can tell whether personality or memory
        // changed while the request was out.
        long personalityRequestRevision = MindPersonalitySavedData
                .get(p.f_8924_.m_129783_())
                .revision(m.mindId);
        long requestMemoryRevision = m.memoryRevision.value();
        // Each online player whose active mind is this one gets their memory revision recorded. A
        // player with no PlayerMind for it is left out.
        Map<UUID, Long> audienceMemoryRevisions = new HashMap<>();
        for (ServerPlayer candidate : p.f_8924_.m_6846_().m_11314_()) {
            if (!m.mindId.equals(MindIdentityManager.resolveActiveMind(candidate))) {
                continue;
            }
            PlayerMind audienceMind = getMind(candidate, m.mindId);
            if (audienceMind != null) {
                audienceMemoryRevisions.put(
                        candidate.m_20148_(), audienceMind.memoryRevision.value());
            }
        }

        // The request runs off the server thread, but the callback hands all work back to the
        // server via execute, so PlayerMind is only changed on the server thread.
        CompletableFuture.supplyAsync(() -> DeepSeekClient.ask(m.mindId, prompt,
                requestPlan.options())).thenAccept(resp -> p.f_8924_.execute(() -> {
            try {
                // The reply is dropped without a failure record if, during the request, any of
                // these changed: the mind was invalidated, its memory revision moved on, MINDS now
                // maps the key to a different PlayerMind, ordinary chat stopped being allowed, or
                // the personality revision changed. An action-capable request also requires this
                // mind to still be the player's active mind.
                boolean requestStillValid = !m.invalidated
                        && m.memoryRevision.accepts(requestMemoryRevision, m.invalidated)
                        && MINDS.get(new MindPlayerKey(m.mindId, p.m_20148_())) == m
                        && canUseOrdinaryChat(p, m.mindId)
                        && MindPersonalitySavedData.get(p.f_8924_.m_129783_())
                        .revision(m.mindId) == personalityRequestRevision
                        && (!capability.executeActions()
                        || m.mindId.equals(MindIdentityManager.resolveActiveMind(p)));
                // World-action permission is checked again at reply time, so permission lost
                // during the request blocks actions even if the prompt allowed them.
                boolean responseWorldActionsAllowed = requestWorldActionsAllowed
                        && MindActionAuthority.canExecuteWorldActions(p, m.mindId);
                if (requestStillValid) {
                    // Only a successful decision consumes the batch. On failure the events stay
                    // pending and the backoff grows.
                    if (executeDecision(p, m, brain, resp, capability,
                            effectiveRouteDecision,
                            responseWorldActionsAllowed,
                            hasCurrentPlayerChat,
                            conversationOrigin,
                            selectedCatalog.explicitUnitId(),
                            audienceMemoryRevisions)) {
                        PendingEventBatchRules.consume(m.pendingEvents, requestEvents);
                        resetAiFailureBackoff(m);
                    } else {
                        recordAiFailure(p, m, "空响应或无效JSON");
                    }
                }
            } finally {
                // Clearing the flag in finally means an exception in executeDecision cannot leave
                // the mind locked out of further requests.
                m.aiRequestInFlight = false;
            }
        })).exceptionally(e -> {
            p.f_8924_.execute(() -> {
                m.aiRequestInFlight = false;
                if (m.memoryRevision.accepts(requestMemoryRevision, m.invalidated)) {
                    recordAiFailure(p, m, "请求异常");
                }
            });
            System.err.println("[Spore AI] AI请求失败：" + e.getMessage());
            // The stage is Void, so null is the only value to return.
            return null;
        });
    }

    /**
     * Turns are scanned newest first. The result is "" when there is no PLAYER turn.
     */
    private static String latestPlayerText(ConversationMemory conversation) {
        if (conversation == null) {
            return "";
        }
        Iterator<ConversationMemory.Turn> iterator =
                conversation.getTurns().descendingIterator();
        while (iterator.hasNext()) {
            ConversationMemory.Turn turn = iterator.next();
            if ("PLAYER".equals(turn.speaker())) {
                return turn.message();
            }
        }
        return "";
    }

    public static String recentConversationPrompt(ServerPlayer player, UUID mindId) {
        if (player == null || mindId == null)
            return "";
        PlayerMind mind = getMind(player, mindId);
        if (mind == null)
            return "";
        HiveWorldData worldData = HiveWorldData.get(player.f_8924_.m_129783_());
        int metaState = worldData.getMetaState(mindId);
        String targetBotName = metaState == 4 ? "心智娘" : "心智";
        return mind.conversation.toPrompt(targetBotName);
    }

    /** Exposes the same personality context used by ordinary replies. */
    public static String speechPersonalityContext(ServerPlayer player, UUID mindId) {
        if (player == null || mindId == null) {
            return "";
        }
        PlayerMind mind = getMind(player, mindId);
        if (mind == null) {
            return "";
        }
        HiveWorldData worldData = HiveWorldData.get(player.f_8924_.m_129783_());
        int metaState = worldData.getMetaState(mindId);
        return renderMindPersonalityContext(
                player, mind, worldData, metaState,
                worldData.isMindGirlDormant(mindId));
    }

    /** Records speech delivered by the mind into its conversation history. */
    public static void recordDeliveredSpeech(
            ServerPlayer player, UUID mindId, String speech) {
        if (player == null || mindId == null
                || speech == null || speech.isBlank()) {
            return;
        }
        PlayerMind mind = getMind(player, mindId);
        if (mind == null) {
            return;
        }
        // Speech is trimmed before it is stored. Only the newest 6 delivered messages are kept in
        // recentHiveMessages.
        String deliveredSpeech = speech.trim();
        mind.conversation.addHive(deliveredSpeech);
        mind.lastHiveMessage = deliveredSpeech;
        mind.recentHiveMessages.addLast(deliveredSpeech);
        while (mind.recentHiveMessages.size() > 6) {
            mind.recentHiveMessages.removeFirst();
        }
        saveMindToData(player, mind);
    }

    private static boolean hasRecentSummonContext(PlayerMind mind, long now, String playerText) {
        if (mind == null || mind.lastSummonUnit == null || mind.lastSummonUnit.isBlank())
            return false;
        // Only a summon from the last 1200 ticks counts. A last tick later than now is rejected,
        // not treated as recent.
        if (now < mind.lastSummonTick || now - mind.lastSummonTick > 1200L)
            return false;
        String text = normalizeText(playerText);
        // Long messages are not treated as quantity follow-ups.
        if (text.isBlank() || text.length() > 80)
            return false;
        return text.matches(".*([0-9]+|[零一二两三四五六七八九十百]+)(只|个).*")
                || text.contains("几只") || text.contains("多少只") || text.contains("再来点") || text.contains("多来点");
    }

    public static void syncMindStats(ServerPlayer player, UUID mindId) {
        if (player == null || mindId == null) {
            return;
        }
        MindIdentityManager.repairLoadedMindGirlIdentities(player.f_8924_);
        HiveWorldData w = HiveWorldData.get(player.m_284548_().m_7654_().m_129783_());
        PlayerMind m = getMind(player, mindId);

        Entity foundMind = MindIdentityManager.findMindEntity(player.f_8924_, mindId);
        boolean isMindGirl = foundMind instanceof HumanoidMindEntity || w.getMetaState(mindId) == 4;

        String posStr = isMindGirl ? "未找到 (可能已化为图腾)" : "未找到 (可能已战死或休眠)";
        if (foundMind != null) {
            w.rememberMindLocation(mindId, foundMind);
            posStr = String.format("[%s] X:%d Y:%d Z:%d",
                    foundMind.m_9236_().m_46472_().m_135782_().m_135815_(), (int) foundMind.m_20185_(),
                    (int) foundMind.m_20186_(), (int) foundMind.m_20189_());
        } else {
            String lastPos = w.getLastKnownMindPosition(mindId);
            if (lastPos != null) {
                posStr = lastPos;
            }
        }

        boolean showDebug = MindIdentityManager.shouldShowIdentityDetails(player.f_8924_);
        String visibleName = showDebug ? w.getMindName(mindId) : (isMindGirl ? "心智娘" : "心智");
        PacketDistributor.sendToPlayer(player, new Sporeai.SyncStatsPayload(
                m.affection.get(),
                w.getMindInfectionPoints(mindId),
                w.getPlayerPoints(player.m_20148_()),
                visibleName,
                MindIdentityManager.shortId(mindId),
                mindId.toString(),
                Math.max(1, w.getKnownMindIds().size()),
                showDebug,
                isMindGirl, posStr));
    }

    private static void resetAiFailureBackoff(PlayerMind mind) {
        mind.consecutiveAiFailures = 0;
        mind.aiRetryNotBeforeTick = 0L;
    }

    private static void recordAiFailure(ServerPlayer player, PlayerMind mind, String reason) {
        // An invalidated mind gets no backoff.
        if (player == null || mind == null || mind.invalidated) {
            return;
        }
        // Failures are capped at 8 and the shift at 5, so the delay goes 15, 30, 60, 120, 240, 480
        // seconds and then stays at 480. For example, a third failure gives 60 s, which is 1200
        // ticks.
        mind.consecutiveAiFailures = Math.min(8, mind.consecutiveAiFailures + 1);
        long baseDelaySeconds = 15L << Math.min(5, mind.consecutiveAiFailures - 1);
        long delaySeconds = Math.min(600L, baseDelaySeconds);
        mind.aiRetryNotBeforeTick = player.m_284548_().m_46467_() + delaySeconds * 20L;
        System.err.println("[Spore AI] " + reason + "，连续失败 " + mind.consecutiveAiFailures
                + " 次；暂停重试 " + delaySeconds + " 秒，防止重复消耗 API 额度。");
    }

    private static void executeSummonUnit(ServerPlayer p, String unitId, int count,
                                          boolean allowOverdraft, boolean playerChatOrigin) {
        // Ids are lowercased, and a bare id gets the "spore" namespace, so "Foo" becomes
        // "spore:foo".
        String cleanId = unitId.trim().toLowerCase(Locale.ROOT);
        if (!cleanId.contains(":")) {
            cleanId = "spore:" + cleanId;
        }

        // The deployable check runs before the registry lookup, and each failure sends its own
        // message.
        if (!SporeUnitCatalog.isDeployableUnit(cleanId)) {
            sendSystemFailure(p, Component.m_237110_("spore_ai.text.daf1e35ee905", cleanId));
            return;
        }

        ResourceLocation loc = ResourceLocation.m_135820_(cleanId);
        if (loc != null && BuiltInRegistries.f_256780_.m_7804_(loc)) {
            int baseCost = HiveBrain.INSTANCE.getDeploymentCost(cleanId);
            // A non-positive cost falls back to 10 per unit.
            if (baseCost <= 0)
                baseCost = 10;

            // The count is clamped to 1..8. For example, a base cost of 12 with 20 requested
            // charges 12 × 8 = 96.
            int actualCount = Math.max(1, Math.min(count, 8));
            int totalCost = baseCost * actualCount;

            // Points for the whole clamped batch are deducted before any spawn is attempted.
            if (!tryDeductPoints(p, totalCost, allowOverdraft)) {
                sendSystemFailure(p, Component.m_237110_("spore_ai.text.400b5e740659", totalCost, SporeEntityCatalog.displayName(cleanId)));
                return;
            }

            ServerLevel level = p.m_284548_();
            EntityType<?> type = BuiltInRegistries.f_256780_.m_7745_(loc);
            if (type == null)
                return;

            int spawnedCount = 0;
            for (int i = 0; i < actualCount; i++) {
                // The spawn distance is between 2.5 and 5.5 blocks.
                double dist = 2.5 + Math.random() * 3.0;
                Vec3 spawnPos = getSafeSpawnPosNear(level, p, dist);

                Entity entity = type.m_20615_(level);
                if (entity instanceof Mob mob) {
                    mob.m_7678_(spawnPos.f_82479_, spawnPos.f_82480_, spawnPos.f_82481_, p.m_146908_() + 180f, 0f);
                    MindIdentityManager.markHelper(mob, p);

                    LivingEntity attacker = p.m_21188_();
                    // The first target candidate wins only if it is alive and within 32 blocks of
                    // the player. Otherwise the second is used if it is alive.
                    boolean attackerValid = attacker != null && attacker.m_6084_() && attacker.m_20270_(p) < 32.0;
                    if (attackerValid) {
                        mob.m_6710_(attacker);
                    } else if (p.m_21214_() != null && p.m_21214_().m_6084_()) {
                        mob.m_6710_(p.m_21214_());
                    }

                    if (level.m_7967_(mob)) {
                        spawnEmergeEffect(level, spawnPos, mob);
                        spawnedCount++;
                        // Each unit that spawns is reported separately with a count of 1, and only
                        // for player-chat requests.
                        if (playerChatOrigin) {
                            UUID deployedMindId =
                                    MindIdentityManager.getHelperMindId(mob);
                            MindWarAchievementManager
                                    .onPersonalCombatSupportDeployed(
                                            level, deployedMindId, cleanId, 1,
                                            level.m_46467_());
                        }
                    } else {
                        mob.m_146870_();
                    }
                }
            }

            if (spawnedCount > 0) {
                // The last summon is recorded only when at least one unit spawned.
                // hasRecentSummonContext reads it for follow-ups.
                PlayerMind summonMind = getMind(p);
                if (summonMind != null) {
                    summonMind.lastSummonUnit = cleanId;
                    summonMind.lastSummonTick = level.m_46467_();
                }
                p.m_5661_(Component.m_237110_("spore_ai.text.4c58aba48333", spawnedCount,
                        SporeEntityCatalog.displayName(cleanId)).m_130940_(ChatFormatting.ITALIC), true);
            } else {
                sendSystemFailure(p, Component.m_237115_("spore_ai.text.78856663ed30"));
            }
        } else {
            sendSystemFailure(p, Component.m_237110_("spore_ai.text.97f9633b98cc", cleanId));
        }
    }
}
