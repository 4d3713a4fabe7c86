/*
 * Registers and runs the "conflict" command tree, which reads and changes the relations between
 * pairs of minds kept in MultiMindWorldData. build wires each subcommand to a private handler; the
 * handlers turn text queries into mind UUIDs through resolveMind or resolvePair and stop with a
 * result of 0 on any failure. Handlers that change a relation then clear the context caches of
 * both minds, so later reads do not see stale relation data. A static set of debug player ids,
 * changed by the debug subcommand, decides which online players get the messages from sendDebug.
 */
package com.sx.sporeaimod;

import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Commands for inspecting and adjusting the relations between minds.
 */
public final class MindConflictCommands {
    /**
     * Player UUIDs that opted in with "conflict debug on"; it is static, so it outlives any one
     * command and stays until clearRuntimeDebug empties it. A concurrent key set allows reads from
     * sendDebug while other code adds or removes ids.
     */
    private static final Set<UUID> DEBUG_ADMINS = ConcurrentHashMap.newKeySet();

    private MindConflictCommands() {
    }

    /**
     * Builds the command tree only and keeps no state; every branch except status carries the same
     * requires check, and each handler returns 1 on success or 0 when it stopped early.
     */
    public static LiteralArgumentBuilder<CommandSourceStack> build() {
        LiteralArgumentBuilder<CommandSourceStack> root = Commands.m_82127_("conflict");

        // With no argument, status uses the calling player's active mind; with an argument it
        // resolves the text like any other mind query.
        root.then(Commands.m_82127_("status")
                .executes(context -> status(context.getSource(), null))
                .then(Commands.m_82129_("mind", StringArgumentType.string())
                        .executes(context -> status(context.getSource(), StringArgumentType.getString(context, "mind")))));

        root.then(Commands.m_82127_("inspect")
                .requires(source -> source.m_6761_(2))
                .then(Commands.m_82129_("mindA", StringArgumentType.string())
                        .then(Commands.m_82129_("mindB", StringArgumentType.string())
                                .executes(context -> inspect(context.getSource(),
                                        StringArgumentType.getString(context, "mindA"),
                                        StringArgumentType.getString(context, "mindB"))))));

        root.then(Commands.m_82127_("history")
                .requires(source -> source.m_6761_(2))
                .then(Commands.m_82129_("mindA", StringArgumentType.string())
                        .then(Commands.m_82129_("mindB", StringArgumentType.string())
                                .executes(context -> history(context.getSource(),
                                        StringArgumentType.getString(context, "mindA"),
                                        StringArgumentType.getString(context, "mindB"))))));

        // The brigadier argument types enforce the ranges before setValue runs: tension, territory
        // and jealousy accept 0 to 100, while attitude accepts -100 to 100, so a negative attitude
        // is valid and a negative tension is refused by the parser.
        root.then(Commands.m_82127_("set")
                .requires(source -> source.m_6761_(2))
                .then(Commands.m_82129_("mindA", StringArgumentType.string())
                        .then(Commands.m_82129_("mindB", StringArgumentType.string())
                                .then(Commands.m_82127_("tension")
                                        .then(Commands.m_82129_("value", DoubleArgumentType.doubleArg(0.0D, 100.0D))
                                                .executes(context -> setValue(context.getSource(),
                                                        StringArgumentType.getString(context, "mindA"),
                                                        StringArgumentType.getString(context, "mindB"),
                                                        RelationField.TENSION,
                                                        DoubleArgumentType.getDouble(context, "value")))))
                                .then(Commands.m_82127_("territory")
                                        .then(Commands.m_82129_("value", DoubleArgumentType.doubleArg(0.0D, 100.0D))
                                                .executes(context -> setValue(context.getSource(),
                                                        StringArgumentType.getString(context, "mindA"),
                                                        StringArgumentType.getString(context, "mindB"),
                                                        RelationField.TERRITORY,
                                                        DoubleArgumentType.getDouble(context, "value")))))
                                .then(Commands.m_82127_("attitude")
                                        .then(Commands.m_82129_("value", DoubleArgumentType.doubleArg(-100.0D, 100.0D))
                                                .executes(context -> setValue(context.getSource(),
                                                        StringArgumentType.getString(context, "mindA"),
                                                        StringArgumentType.getString(context, "mindB"),
                                                        RelationField.ATTITUDE,
                                                        DoubleArgumentType.getDouble(context, "value")))))
                                .then(Commands.m_82127_("jealousy")
                                        .then(Commands.m_82129_("value", DoubleArgumentType.doubleArg(0.0D, 100.0D))
                                                .executes(context -> setValue(context.getSource(),
                                                        StringArgumentType.getString(context, "mindA"),
                                                        StringArgumentType.getString(context, "mindB"),
                                                        RelationField.JEALOUSY,
                                                        DoubleArgumentType.getDouble(context, "value"))))))));

        // eventType is a single word, which parseEventType later matches against
        // MindRelationEvent.Type names ignoring case.
        root.then(Commands.m_82127_("event")
                .requires(source -> source.m_6761_(2))
                .then(Commands.m_82129_("mindA", StringArgumentType.string())
                        .then(Commands.m_82129_("mindB", StringArgumentType.string())
                                .then(Commands.m_82129_("eventType", StringArgumentType.word())
                                        .executes(context -> applyEvent(context.getSource(),
                                                StringArgumentType.getString(context, "mindA"),
                                                StringArgumentType.getString(context, "mindB"),
                                                StringArgumentType.getString(context, "eventType")))))));

        // war and truce share one handler and differ only in the target state they pass.
        root.then(Commands.m_82127_("war")
                .requires(source -> source.m_6761_(2))
                .then(Commands.m_82129_("mindA", StringArgumentType.string())
                        .then(Commands.m_82129_("mindB", StringArgumentType.string())
                                .executes(context -> adminStateOverride(context.getSource(),
                                        StringArgumentType.getString(context, "mindA"),
                                        StringArgumentType.getString(context, "mindB"),
                                        MindRelationState.CONFLICT)))));

        root.then(Commands.m_82127_("truce")
                .requires(source -> source.m_6761_(2))
                .then(Commands.m_82129_("mindA", StringArgumentType.string())
                        .then(Commands.m_82129_("mindB", StringArgumentType.string())
                                .executes(context -> adminStateOverride(context.getSource(),
                                        StringArgumentType.getString(context, "mindA"),
                                        StringArgumentType.getString(context, "mindB"),
                                        MindRelationState.TRUCE)))));

        // reset takes either the literal "all", which wipes every relation and related runtime
        // state, or a pair of minds, which clears just that relation.
        root.then(Commands.m_82127_("reset")
                .requires(source -> source.m_6761_(2))
                .then(Commands.m_82127_("all")
                        .executes(context -> resetAll(context.getSource())))
                .then(Commands.m_82129_("mindA", StringArgumentType.string())
                        .then(Commands.m_82129_("mindB", StringArgumentType.string())
                                .executes(context -> resetPair(context.getSource(),
                                        StringArgumentType.getString(context, "mindA"),
                                        StringArgumentType.getString(context, "mindB"))))));

        // Debug on and off only edits DEBUG_ADMINS, so the choice is lost when clearRuntimeDebug
        // runs.
        root.then(Commands.m_82127_("debug")
                .requires(source -> source.m_6761_(2))
                .then(Commands.m_82127_("on")
                        .executes(context -> setDebug(context.getSource(), true)))
                .then(Commands.m_82127_("off")
                        .executes(context -> setDebug(context.getSource(), false))));

        return root;
    }

    /**
     * Shows the single most relevant relation of one mind plus up to three reasons for it; returns
     * 0 only when the mind cannot be found, and 1 even when the mind has no relation.
     */
    private static int status(CommandSourceStack source, String mindQuery) {
        // A null query means the command was run without the mind argument, so the caller's own
        // active mind is used.
        UUID mindId = mindQuery == null ? activeMind(source) : resolveMind(source, mindQuery);
        if (mindId == null) {
            return 0;
        }
        MultiMindWorldData data = MultiMindWorldData.get(source.m_81377_().m_129783_());
        // Picks one relation among all those of this mind, using the ordering in
        // selectStatusRelation.
        var relation = selectStatusRelation(data, mindId);
        String subject = displayMind(source.m_81377_(), mindId);
        if (relation == null) {
            source.m_288197_(() -> Component.m_237110_(
                    "spore_ai.text.3f8971a87ead",
                    subject), false);
            return 1;
        }
        // The opponent is whichever side of the chosen record is not the subject.
        UUID opponent = otherMind(relation, mindId);
        String opponentName = displayMind(source.m_81377_(), opponent);
        String state = stateName(relation.state());
        // The archive flag is checked for the subject only and just adds a suffix; the relation is
        // still shown.
        boolean archived = data.isArchived(mindId);
        String suffix = archived ? " §8[已归档历史]" : "";
        source.m_288197_(() -> Component.m_237110_(
                "spore_ai.text.6c69d61b2d14",
                subject, opponentName, state, suffix), false);
        List<String> reasons = statusReasons(relation, mindId, opponent, opponentName);
        // Caps the printed reasons at three and numbers them from 1.
        for (int i = 0; i < Math.min(3, reasons.size()); i++) {
            String line = "§7  " + (i + 1) + ". " + reasons.get(i);
            source.m_288197_(() -> Component.m_237113_(line), false);
        }
        return 1;
    }

    /**
     * Prints the full numeric state of one relation in both directions; a missing relation is
     * reported as success with a notice rather than created.
     */
    private static int inspect(CommandSourceStack source, String mindAQuery, String mindBQuery) {
        Pair pair = resolvePair(source, mindAQuery, mindBQuery);
        if (pair == null) {
            return 0;
        }
        MultiMindWorldData data = MultiMindWorldData.get(source.m_81377_().m_129783_());
        MindRelationRecord relation = data.getRelation(pair.first(), pair.second());
        if (relation == null) {
            source.m_288197_(() -> Component.m_237115_("spore_ai.text.902f0a29b074"), false);
            return 1;
        }
        String a = displayMind(source.m_81377_(), pair.first());
        String b = displayMind(source.m_81377_(), pair.second());
        // Both timers are shown as remaining time, clamped at zero, so a deadline already in the
        // past prints "0s" instead of a negative value; for example warQualifiedUntil 1000 at tick
        // 1200 gives 0.
        long now = source.m_81372_().m_46467_();
        long qualification = Math.max(0L, relation.warQualifiedUntil() - now);
        long truce = Math.max(0L, relation.truceUntil() - now);
        source.m_288197_(() -> Component.m_237110_(
                "spore_ai.text.221f7c1f1b30",
                a, b, relation.state().name(), format(relation.tension()), format(relation.territorialPressure())), false);
        // Attitude and jealousy are directional, so they are queried once as first→second and once
        // as second→first.
        source.m_288197_(() -> Component.m_237113_("§7A→B attitude=" + format(relation.attitudeToward(pair.first(), pair.second()))
                + ", jealousy=" + format(relation.jealousyToward(pair.first(), pair.second()))), false);
        source.m_288197_(() -> Component.m_237113_("§7B→A attitude=" + format(relation.attitudeToward(pair.second(), pair.first()))
                + ", jealousy=" + format(relation.jealousyToward(pair.second(), pair.first()))), false);
        source.m_288197_(() -> Component.m_237113_("§7warQualification=" + ticksText(qualification)
                + ", truceRemaining=" + ticksText(truce)), false);
        // Only the newest major event is shown here; history lists more.
        MajorRelationEvent latest = latestEvent(relation);
        if (latest != null) {
            source.m_288197_(() -> Component.m_237113_("§7latest=" + latest.reason() + " @" + latest.gameTime()), false);
        }
        return 1;
    }

    /**
     * Lists the five newest major events of a pair, newest first, with source and target names;
     * "?" stands in where the event has no source or target mind.
     */
    private static int history(CommandSourceStack source, String mindAQuery, String mindBQuery) {
        Pair pair = resolvePair(source, mindAQuery, mindBQuery);
        if (pair == null) {
            return 0;
        }
        MindRelationRecord relation = MultiMindWorldData.get(source.m_81377_().m_129783_())
                .getRelation(pair.first(), pair.second());
        if (relation == null || relation.majorEvents().isEmpty()) {
            source.m_288197_(() -> Component.m_237115_("spore_ai.text.01a7f98a64aa"), false);
            return 1;
        }
        // Sorting a new ArrayList leaves the record's own event list in its stored order.
        List<MajorRelationEvent> events = new ArrayList<>(relation.majorEvents());
        events.sort(Comparator.comparingLong(MajorRelationEvent::gameTime).reversed());
        source.m_288197_(() -> Component.m_237115_("spore_ai.text.97e2e10c5949"), false);
        for (MajorRelationEvent event : events.stream().limit(5).toList()) {
            String from = event.sourceMindId() == null ? "?" : displayMind(source.m_81377_(), event.sourceMindId());
            String to = event.targetMindId() == null ? "?" : displayMind(source.m_81377_(), event.targetMindId());
            String line = "§7- " + event.reason() + " | " + from + " → " + to + " | tick=" + event.gameTime();
            source.m_288197_(() -> Component.m_237113_(line), false);
        }
        return 1;
    }

    /**
     * Writes one field of a relation, creating the relation if needed; refuses pairs in which
     * either mind is archived.
     */
    private static int setValue(CommandSourceStack source, String mindAQuery, String mindBQuery,
                                RelationField field, double value) {
        Pair pair = resolvePair(source, mindAQuery, mindBQuery);
        if (pair == null) {
            return 0;
        }
        MultiMindWorldData data = MultiMindWorldData.get(source.m_81377_().m_129783_());
        // The archive check comes before getOrCreateRelation so that a refused pair does not get a
        // new record.
        if (!writableDynamicPair(source, data, pair)) {
            return 0;
        }
        MindRelationRecord relation = data.getOrCreateRelation(pair.first(), pair.second());
        if (relation == null) {
            return 0;
        }
        // Tension and territory are shared by both minds, while attitude and jealousy are written
        // only in the first→second direction; setting the reverse direction needs the minds given
        // in the other order.
        switch (field) {
            case TENSION -> relation.setTension(value);
            case TERRITORY -> relation.setTerritorialPressure(value);
            case ATTITUDE -> relation.setAttitudeToward(pair.first(), pair.second(), value);
            case JEALOUSY -> relation.setJealousyToward(pair.first(), pair.second(), value);
        }
        data.m_77762_();
        // Clears both minds' cached relation context so later reads see the new value.
        invalidateContext(pair);
        source.m_288197_(() -> Component.m_237110_(
                "spore_ai.text.5c384d2fc7f1",
                field.name().toLowerCase(Locale.ROOT), format(value)), true);
        return 1;
    }

    /**
     * Feeds a synthetic relation event for the pair through the normal applyRelationEvent path, so
     * the configured tuning decides the effect instead of this command.
     */
    private static int applyEvent(CommandSourceStack source, String mindAQuery, String mindBQuery,
                                  String eventName) {
        Pair pair = resolvePair(source, mindAQuery, mindBQuery);
        if (pair == null) {
            return 0;
        }
        MultiMindWorldData data = MultiMindWorldData.get(source.m_81377_().m_129783_());
        if (!writableDynamicPair(source, data, pair)) {
            return 0;
        }
        MindRelationEvent.Type type = parseEventType(eventName);
        // MUTUAL_CEASEFIRE gets the same error as an unknown name, so it cannot be triggered from
        // this command.
        if (type == null || type == MindRelationEvent.Type.MUTUAL_CEASEFIRE) {
            source.m_81352_(Component.m_237115_("spore_ai.text.051835e9ae3c"));
            return 0;
        }
        // Tuning is read from config on each call; when conflict tuning is disabled nothing is
        // applied.
        MindConflictTuning tuning = MindConflictTuning.fromConfig();
        if (!tuning.enabled()) {
            source.m_81352_(Component.m_237115_("spore_ai.text.5a85c7f4557a"));
            return 0;
        }
        // The event is stamped with the current game time of the source's level.
        long now = source.m_81372_().m_46467_();
        data.applyRelationEvent(new MindRelationEvent(type, pair.first(), pair.second(), null, now), tuning);
        invalidateContext(pair);
        source.m_288197_(() -> Component.m_237110_("spore_ai.text.d32ca4d14baf", type.name()), true);
        return 1;
    }

    /**
     * Forces a pair into CONFLICT or TRUCE directly, bypassing event handling; unlike setValue it
     * does not check the archive flag, and it records an ADMIN_OVERRIDE major event.
     */
    private static int adminStateOverride(CommandSourceStack source, String mindAQuery, String mindBQuery,
                                          MindRelationState targetState) {
        Pair pair = resolvePair(source, mindAQuery, mindBQuery);
        if (pair == null) {
            return 0;
        }
        MultiMindWorldData data = MultiMindWorldData.get(source.m_81377_().m_129783_());
        MindRelationRecord relation = data.getOrCreateRelation(pair.first(), pair.second());
        if (relation == null) {
            return 0;
        }
        long now = source.m_81372_().m_46467_();
        MindConflictTuning tuning = MindConflictTuning.fromConfig();
        // Entering CONFLICT lifts tension to at least the war threshold but never lowers it: with
        // tension 20 and threshold 60 it becomes 60, while 80 stays 80. The war qualification
        // window is set 1800 ticks ahead, which inspect shows as 90.0s, and any running truce is
        // cancelled.
        if (targetState == MindRelationState.CONFLICT) {
            relation.setState(MindRelationState.CONFLICT);
            relation.setTension(Math.max(relation.tension(), tuning.warThreshold()));
            relation.setLastHostileTick(now);
            relation.setWarQualifiedUntil(now + 1_800L);
            relation.setTruceUntil(0L);
        } else {
            // Entering TRUCE ends war qualification and starts a truce lasting the configured
            // minimum number of ticks from now.
            relation.setState(MindRelationState.TRUCE);
            relation.setWarQualifiedUntil(0L);
            relation.setTruceUntil(now + tuning.truceMinimumTicks());
        }
        relation.setLastStateChangeTick(now);
        // The actor is the player's UUID, or null when the command did not come from a player.
        UUID actor = source.m_81373_() instanceof ServerPlayer player
                ? player.m_20148_() : null;
        relation.addMajorEvent(new MajorRelationEvent("ADMIN_OVERRIDE", pair.first(), pair.second(), actor, now));
        data.m_77762_();
        invalidateContext(pair);
        source.m_288197_(() -> Component.m_237110_("spore_ai.text.c088f91e719f", targetState.name()), true);
        // The debug notice goes only to players listed in DEBUG_ADMINS, using short ids rather
        // than display names.
        sendDebug(source.m_81377_(), Component.m_237110_(
                "spore_ai.text.56c8e20586ae",
                targetState.name(), MindIdentityManager.shortId(pair.first()), MindIdentityManager.shortId(pair.second())));
        return 1;
    }

    /**
     * Removes one relation and wipes the per-mind runtime state of both minds in the cache,
     * attention tracker and chat listener.
     */
    private static int resetPair(CommandSourceStack source, String mindAQuery, String mindBQuery) {
        Pair pair = resolvePair(source, mindAQuery, mindBQuery);
        if (pair == null) {
            return 0;
        }
        MultiMindWorldData data = MultiMindWorldData.get(source.m_81377_().m_129783_());
        data.clearRelation(pair.first(), pair.second());
        // These clears work per mind, not per pair, so they also drop cached state each mind holds
        // about other minds.
        MindRelationContextCache.clearMind(pair.first());
        MindRelationContextCache.clearMind(pair.second());
        MindAttentionTracker.global().clearMind(pair.first());
        MindAttentionTracker.global().clearMind(pair.second());
        MindRelationChatListener.clearMind(source.m_81377_(), pair.first());
        MindRelationChatListener.clearMind(source.m_81377_(), pair.second());
        source.m_288197_(() -> Component.m_237115_("spore_ai.text.fad01abc658e"), true);
        return 1;
    }

    /**
     * Wipes every relation together with the war progress in the achievement data, the pending war
     * declarations and all runtime relation caches for this server.
     */
    private static int resetAll(CommandSourceStack source) {
        MultiMindWorldData data = MultiMindWorldData.get(source.m_81377_().m_129783_());
        data.clearAllRelations();
        MindAchievementWorldData.get(source.m_81377_().m_129783_()).clearWarProgress();
        WarCommandServerChatBridge.clearPendingDeclarations();
        MindRelationContextCache.clearAll();
        MindAttentionTracker.global().clearAll();
        MindRelationChatListener.clearServer(source.m_81377_());
        source.m_288197_(() -> Component.m_237115_("spore_ai.text.48599e7f740d"), true);
        return 1;
    }

    /**
     * Only a player source can toggle debug, since the set is keyed by player UUID.
     */
    private static int setDebug(CommandSourceStack source, boolean enabled) {
        if (!(source.m_81373_() instanceof ServerPlayer player)) {
            source.m_81352_(Component.m_237115_("spore_ai.text.a316e0bc80f5"));
            return 0;
        }
        if (enabled) {
            DEBUG_ADMINS.add(player.m_20148_());
        } else {
            DEBUG_ADMINS.remove(player.m_20148_());
        }
        source.m_288197_(() -> Component.m_237113_(enabled
                ? "§a[心智关系] 运行时关系调试提示已开启。"
                : "§7[心智关系] 运行时关系调试提示已关闭。"), false);
        return 1;
    }

    /**
     * A null id is treated as not enabled.
     */
    public static boolean isDebugEnabled(UUID playerId) {
        return playerId != null && DEBUG_ADMINS.contains(playerId);
    }

    public static void sendDebug(MinecraftServer server, Component message) {
        // Returns early when nobody opted in, so the player list is not walked.
        if (server == null || message == null || DEBUG_ADMINS.isEmpty()) {
            return;
        }
        for (var player : server.m_6846_().m_11314_()) {
            if (DEBUG_ADMINS.contains(player.m_20148_())) {
                // The true flag passed with each message is the same for every recipient.
                player.m_5661_(message, true);
            }
        }
    }

    /**
     * Empties the whole opt-in set at once, for every player.
     */
    public static void clearRuntimeDebug() {
        DEBUG_ADMINS.clear();
    }

    /**
     * Returns the caller's active mind, or null after reporting an error when the source is not a
     * player or the player has no active mind.
     */
    private static UUID activeMind(CommandSourceStack source) {
        if (!(source.m_81373_() instanceof ServerPlayer player)) {
            source.m_81352_(Component.m_237115_("spore_ai.text.97ca81e67207"));
            return null;
        }
        UUID mindId = MindIdentityManager.resolveActiveMind(player);
        if (mindId == null) {
            source.m_81352_(Component.m_237115_("spore_ai.text.9cb57c5d700d"));
        }
        return mindId;
    }

    /**
     * Returns a mind UUID for a text query, or null after reporting why: either an ambiguous match
     * listing up to six candidates, or no match.
     */
    private static UUID resolveMind(CommandSourceStack source, String query) {
        MindCommandResolver.Resolution result = MindCommandResolver.resolve(source.m_81377_(), query);
        if (result.found()) {
            return result.mindId();
        }
        if (result.status() == MindCommandResolver.Status.AMBIGUOUS) {
            // The candidates are joined with ", "; if the list is empty the message gets an empty
            // string.
            String candidates = result.candidates().stream()
                    .limit(6)
                    .map(id -> displayMind(source.m_81377_(), id))
                    .reduce((a, b) -> a + ", " + b)
                    .orElse("");
            source.m_81352_(Component.m_237110_("spore_ai.text.58a24fb2ef97", query, candidates));
        } else {
            source.m_81352_(Component.m_237110_("spore_ai.text.d5e042460ab5", query));
        }
        return null;
    }

    /**
     * Resolves the first query before the second, so when the first fails the second is not tried
     * and only one error is shown.
     */
    private static Pair resolvePair(CommandSourceStack source, String firstQuery, String secondQuery) {
        UUID first = resolveMind(source, firstQuery);
        if (first == null) {
            return null;
        }
        UUID second = resolveMind(source, secondQuery);
        if (second == null) {
            return null;
        }
        // A pair made of one mind twice is refused, since a relation needs two distinct sides.
        if (first.equals(second)) {
            source.m_81352_(Component.m_237115_("spore_ai.text.8c3b17d476b5"));
            return null;
        }
        return new Pair(first, second);
    }

    /**
     * Returns false, after reporting an error, when either mind of the pair is archived.
     */
    private static boolean writableDynamicPair(CommandSourceStack source, MultiMindWorldData data, Pair pair) {
        if (data.isArchived(pair.first()) || data.isArchived(pair.second())) {
            source.m_81352_(Component.m_237115_("spore_ai.text.99a285890bb9"));
            return false;
        }
        return true;
    }

    // Most severe state first, then the most recent state change, then the other mind's id as a tie-break.
    private static MindRelationRecord selectStatusRelation(MultiMindWorldData data, UUID mindId) {
        // If the mind has no relations the stream is empty and null is returned, which status
        // reports as having no relation.
        return data.getRelationsFor(mindId).stream()
                .sorted(Comparator
                        .comparingInt((MindRelationRecord relation) -> stateSeverity(relation.state())).reversed()
                        .thenComparing(Comparator.comparingLong(MindRelationRecord::lastStateChangeTick).reversed())
                        .thenComparing(relation -> {
                            UUID other = otherMind(relation, mindId);
                            return other == null ? "" : other.toString();
                        }))
                .findFirst()
                .orElse(null);
    }

    /**
     * Builds up to three distinct reason lines: first from the newest major events, then from
     * threshold checks on the stored numbers. For example, with no events, jealousy 40, territory
     * 10, tension 50 and attitude 0, the result is the jealousy line then the tension line.
     */
    private static List<String> statusReasons(MindRelationRecord relation, UUID subject, UUID opponent,
                                              String opponentName) {
        // The LinkedHashSet drops repeated identical reasons, such as two recent intrusions, and
        // keeps the order they were added.
        LinkedHashSet<String> reasons = new LinkedHashSet<>();
        List<MajorRelationEvent> events = new ArrayList<>(relation.majorEvents());
        events.sort(Comparator.comparingLong(MajorRelationEvent::gameTime).reversed());
        for (MajorRelationEvent event : events) {
            // Stops reading events once three reasons exist, so older events are not translated.
            if (reasons.size() >= 3) {
                break;
            }
            String reason = humanEventReason(event, subject, opponent, opponentName);
            if (reason != null && !reason.isBlank()) {
                reasons.add(reason);
            }
        }
        // Jealousy and attitude are read in the subject→opponent direction only.
        if (reasons.size() < 3 && relation.jealousyToward(subject, opponent) >= 35.0D) {
            reasons.add("玩家关注分配正在引发争宠");
        }
        if (reasons.size() < 3 && relation.territorialPressure() >= 35.0D) {
            reasons.add("双方领地压力持续存在");
        }
        if (reasons.size() < 3 && relation.tension() >= 30.0D) {
            reasons.add("近期摩擦使双方持续处于紧张状态");
        }
        if (reasons.size() < 3 && relation.attitudeToward(subject, opponent) <= -20.0D) {
            reasons.add("你与对方的长期关系已经明显恶化");
        }
        // The truce line is used only as a fallback when no event or threshold gave a reason.
        if (reasons.isEmpty() && relation.state() == MindRelationState.TRUCE) {
            reasons.add("双方当前处于停战阶段");
        }
        // The limit guards the contract of three even if the checks above add more.
        return reasons.stream().limit(3).toList();
    }

    /**
     * Turns a stored event reason into a sentence from the subject's point of view; unknown reason
     * codes and events without a reason give null, which the caller skips.
     */
    private static String humanEventReason(MajorRelationEvent event, UUID subject, UUID opponent, String opponentName) {
        if (event == null || event.reason() == null) {
            return null;
        }
        // When the event's source is neither mind, both flags are false and the sentences that
        // depend on them use the opponent's wording, except INTRUSION, which then uses the
        // subject's wording.
        boolean subjectSource = subject.equals(event.sourceMindId());
        boolean opponentSource = opponent.equals(event.sourceMindId());
        // Matching is trimmed and case-insensitive, so " unit_attack " still matches UNIT_ATTACK.
        return switch (event.reason().trim().toUpperCase(Locale.ROOT)) {
            case "INTRUSION" -> opponentSource
                    ? opponentName + " 最近进入了你的活动范围"
                    : "你最近进入了对方活动范围";
            case "UNIT_ATTACK" -> subjectSource ? "你最近攻击了对方子体" : opponentName + " 最近攻击了你的子体";
            case "UNIT_KILL" -> subjectSource ? "你最近杀死了对方单位" : opponentName + " 最近杀死了你的单位";
            case "MIND_GIRL_ATTACK" -> subjectSource
                    ? "你最近袭击了对方心智本体"
                    : opponentName + " 最近袭击了你的心智本体";
            case "CORE_ATTACK" -> subjectSource ? "你最近攻击了对方核心" : opponentName + " 最近攻击了你的核心";
            case "CORE_DESTROYED" -> subjectSource ? "你最近摧毁了对方核心" : opponentName + " 最近摧毁了你的核心";
            case "PLAYER_SIDED" -> "玩家最近在双方矛盾中明确站队";
            case "BREAK_TRUCE" -> subjectSource ? "你最近打破了停战" : opponentName + " 最近打破了停战";
            case "MUTUAL_CEASEFIRE" -> "双方最近共同同意停手";
            case "NEGOTIATED_TRUCE" -> "双方最近通过协商停战";
            case "STALEMATE_TRUCE" -> "双方最近因战线僵持而停战";
            case "EXHAUSTION_SURRENDER" -> "双方最近因一方耗尽战力而停战";
            case "TERRITORIAL_SURRENDER" -> "双方最近因领地失守而停战";
            case "ADMIN_OVERRIDE" -> "这段关系最近被管理员明确调整";
            case "LEGACY_CONFLICT_MIGRATION" -> "旧世界的冲突历史仍在影响双方";
            default -> null;
        };
    }

    /**
     * Maps a name to an enum constant ignoring case and surrounding spaces; blank or unknown names
     * give null instead of an exception.
     */
    private static MindRelationEvent.Type parseEventType(String value) {
        if (value == null || value.isBlank()) {
            return null;
        }
        try {
            return MindRelationEvent.Type.valueOf(value.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /**
     * Returns null for a relation with no major events; ties in game time keep whichever event the
     * stream's max returns.
     */
    private static MajorRelationEvent latestEvent(MindRelationRecord relation) {
        return relation.majorEvents().stream()
                .max(Comparator.comparingLong(MajorRelationEvent::gameTime))
                .orElse(null);
    }

    /**
     * Returns null when the subject is null or is not one of the record's two minds.
     */
    private static UUID otherMind(MindRelationRecord relation, UUID subject) {
        if (relation == null || subject == null) {
            return null;
        }
        if (subject.equals(relation.firstMindId())) {
            return relation.secondMindId();
        }
        if (subject.equals(relation.secondMindId())) {
            return relation.firstMindId();
        }
        return null;
    }

    /**
     * Clears the context cache for both minds, the same pair of calls resetPair makes for this
     * cache.
     */
    private static void invalidateContext(Pair pair) {
        MindRelationContextCache.clearMind(pair.first());
        MindRelationContextCache.clearMind(pair.second());
    }

    /**
     * Adds the short id after the display name so that two minds sharing a name can be told apart.
     */
    private static String displayMind(MinecraftServer server, UUID mindId) {
        String name = MindIdentityManager.getDisplayName(server, mindId);
        return name + "（#" + MindIdentityManager.shortId(mindId) + "）";
    }

    private static String stateName(MindRelationState state) {
        return switch (state) {
            case NEUTRAL -> "中立";
            case UNEASY -> "戒备";
            case HOSTILE -> "敌对";
            case CONFLICT -> "交战";
            case TRUCE -> "停战";
        };
    }

    /**
     * Ranks states for selectStatusRelation; TRUCE ranks above UNEASY but below HOSTILE, so a
     * hostile relation is shown before one in truce.
     */
    private static int stateSeverity(MindRelationState state) {
        return switch (state) {
            case NEUTRAL -> 1;
            case UNEASY -> 2;
            case TRUCE -> 3;
            case HOSTILE -> 4;
            case CONFLICT -> 5;
        };
    }

    /**
     * Whole numbers print without a decimal point and others with one decimal: 12.0 prints "12",
     * 12.34 prints "12.3".
     */
    private static String format(double value) {
        if (Math.rint(value) == value) {
            return Long.toString(Math.round(value));
        }
        return String.format(Locale.ROOT, "%.1f", value);
    }

    /**
     * Converts ticks to seconds at 20 ticks per second with one decimal, so 30 ticks prints
     * "1.5s"; zero or negative prints "0s".
     */
    private static String ticksText(long ticks) {
        if (ticks <= 0L) {
            return "0s";
        }
        return String.format(Locale.ROOT, "%.1fs", ticks / 20.0D);
    }

    /**
     * Picks which number setValue writes; each constant matches one literal under "set".
     */
    private enum RelationField {
        TENSION,
        TERRITORY,
        ATTITUDE,
        JEALOUSY
    }

    /**
     * Two distinct resolved mind ids, kept in the order the user typed them; that order decides
     * the direction of attitude and jealousy writes.
     */
    private record Pair(UUID first, UUID second) {
    }
}
