/*
 * Keeps each mind's humanization progress and carries out the screen actions. Progress lives in a
 * map keyed by mind id inside a SavedData of the overworld. progress() creates entries lazily, and
 * changed() marks the data dirty after each mutation. Talking and walking together raise the
 * counters only in the first-growth stages. The controller turns met conditions and elapsed waits
 * into stage steps, while act handles talk, begin or switch, and keep, and status builds the view
 * the screen shows.
 */
package com.sx.sporeaimod;

import com.sx.sporeaimod.behavior.MindPrimaryBehaviorService;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * 拟人化进度：破茧成为心智娘后从 INITIAL_FORM 开始，累计交流次数、同行距离与一次危机；
 * 三项齐备后进入适应期，适应期结束即可付费开始仪式，仪式结束成为 HUMANOID，之后可在人形与原始形态之间切换。
 * 进度按心智 ID 存在主世界的 SavedData 里。
 */
public final class MindHumanizationService {
    public enum Stage {
        /**
         * Saved data stores these by name, not ordinal, so reordering is harmless. Renaming or
         * removing a constant makes saved entries load as INITIAL_FORM.
         */
        LOCKED, INITIAL_FORM, ADAPTING, HUMANIZATION_READY, HUMANIZING, HUMANOID, PRIMAL_FORM;

        /** The stages in which talking and walking together still count. */
        boolean firstGrowth() {
            // Once HUMANIZING begins, the counters freeze and the controller stops recording a
            // crisis.
            return this == INITIAL_FORM || this == ADAPTING || this == HUMANIZATION_READY;
        }
    }

    /** Screen actions: 0 refresh, 1 talk, 2 begin / switch form, 3 keep (cancels a running ritual). */
    public static final int ACTION_REFRESH = 0, ACTION_TALK = 1, ACTION_BEGIN = 2, ACTION_KEEP = 3;

    /** What the humanization screen shows; message is a key under spore_ai.humanization. */
    public record Status(boolean allowed, String stage, boolean communication, int conversations,
                         int requiredConversations, boolean companionship, double travel, double requiredTravel,
                         boolean crisis, int cost, int seconds, String message, long waitTicks, long remainingTicks) {
    }

    /**
     * One mutable instance per mind, shared by the controller, act, onConversation and onWalk
     * through the map. Whoever mutates it must call changed(), or the change may not be saved.
     */
    static final class Progress {
        Stage stage = Stage.INITIAL_FORM;
        int conversations;
        double travel;
        boolean crisis;
        /**
         * Absolute game tick at which ADAPTING ends. It is read only in that stage.
         */
        long waitUntil;
        /**
         * Absolute game tick at which the current ritual or form switch ends. It is reset to 0 on
         * cancel, and otherwise stays in the past after the ritual finishes.
         */
        long ritualEnd;
    }

    private MindHumanizationService() {
    }

    public static void onConversation(ServerPlayer player, UUID mindId) {
        // No body entity is at hand here, so the body stage is taken from HiveWorldData by mind
        // id.
        Progress progress = progress(player.f_8924_, mindId, HiveWorldData.get(player.f_8924_.m_129783_()).getBodyStage(mindId));
        if (progress != null && progress.stage.firstGrowth()) {
            // Not capped. The count can pass the requirement, and the screen shows the raw number.
            progress.conversations++;
            changed(player.f_8924_);
        }
    }

    /** Distance walked while she follows her owner, credited by the follow goal. */
    public static void onWalk(HumanoidMindEntity body, ServerPlayer owner, double distance) {
        Progress progress = progress(owner.f_8924_, MindIdentityManager.peekMindId(body), body.getBodyStage());
        // Zero and negative distances are ignored, so the total only grows.
        if (progress != null && progress.stage.firstGrowth() && distance > 0.0D) {
            progress.travel += distance;
            changed(owner.f_8924_);
        }
    }

    public static Status status(ServerPlayer player, HumanoidMindEntity body, String message) {
        // Allowed only when authorizedBody resolves this player's access to this very entity.
        boolean allowed = MindPrimaryBehaviorService.authorizedBody(player, body.m_19879_()) == body;
        Progress progress = progress(player.f_8924_, MindIdentityManager.peekMindId(body), body.getBodyStage());
        // With no progress, a fresh Progress supplies zero counters so the status still has
        // numbers to show. Stage then reads LOCKED and allowed is false.
        Progress shown = progress == null ? new Progress() : progress;
        long now = player.f_8924_.m_129783_().m_46467_();
        // waitTicks counts only in ADAPTING; for example, waitUntil 30000 at now 29000 gives 1000.
        // remainingTicks is clamped at 0, so a finished or cancelled ritual shows 0.
        return new Status(allowed && progress != null, progress == null ? Stage.LOCKED.name() : shown.stage.name(),
                shown.conversations >= MindHumanizationConfig.REQUIRED_CONVERSATIONS.get(), shown.conversations,
                MindHumanizationConfig.REQUIRED_CONVERSATIONS.get(),
                shown.travel >= MindHumanizationConfig.REQUIRED_TRAVEL.get(), shown.travel,
                MindHumanizationConfig.REQUIRED_TRAVEL.get(), shown.crisis, MindHumanizationConfig.COST.get(),
                MindHumanizationConfig.RITUAL_SECONDS.get(), message,
                shown.stage == Stage.ADAPTING ? Math.max(0L, shown.waitUntil - now) : 0L,
                Math.max(0L, shown.ritualEnd - now));
    }

    /** Runs one screen action for the player and returns the message key to show. */
    public static String act(ServerPlayer player, HumanoidMindEntity body, int action) {
        // Refresh returns before any permission check. The status built afterwards still reports
        // whether the player is allowed.
        if (action == ACTION_REFRESH) return "status";
        UUID mindId = MindIdentityManager.peekMindId(body);
        Progress progress = progress(player.f_8924_, mindId, body.getBodyStage());
        if (progress == null || MindPrimaryBehaviorService.authorizedBody(player, body.m_19879_()) != body) return "denied";
        long now = player.f_8924_.m_129783_().m_46467_();
        // Also true while a form switch's ritualEnd lies ahead, so neither talk nor another switch
        // can start until it ends.
        boolean ritualActive = progress.stage == Stage.HUMANIZING || progress.ritualEnd > now;
        switch (action) {
            case ACTION_TALK:
                // Talking here only returns a hint. Conversations are counted through
                // onConversation, not by this action.
                return progress.stage.firstGrowth() && !ritualActive ? "talk_hint" : "not_available";
            case ACTION_BEGIN:
                // READY leads to HUMANIZING, HUMANOID to PRIMAL_FORM, and PRIMAL_FORM back to
                // HUMANOID. Every other stage maps to null and is refused.
                Stage next = progress.stage == Stage.HUMANIZATION_READY ? Stage.HUMANIZING
                        : progress.stage == Stage.HUMANOID ? Stage.PRIMAL_FORM
                        : progress.stage == Stage.PRIMAL_FORM ? Stage.HUMANOID : null;
                if (next == null || ritualActive) return "not_available";
                int cost = MindHumanizationConfig.COST.get();
                // Points are taken before anything changes, so a failed deduction leaves the
                // progress untouched.
                if (cost > 0 && !HivemindAIController.tryDeductPoints(player, mindId, cost, false)) return "insufficient_points";
                // A form switch takes effect at once, and its ritualEnd only blocks further
                // actions and holds the body still. HUMANIZING is finished to HUMANOID by the
                // controller once ritualEnd passes.
                progress.stage = next;
                // Seconds times 20 in long arithmetic. With now at 1000 and 30 seconds, the ritual
                // ends at tick 1600.
                progress.ritualEnd = now + MindHumanizationConfig.RITUAL_SECONDS.get() * 20L;
                changed(player.f_8924_);
                return next == Stage.HUMANIZING ? "started" : "switching";
            case ACTION_KEEP:
                // Keep during a form switch changes nothing, because that stage has already been
                // applied.
                if (progress.stage != Stage.HUMANIZING) return "kept";
                // 中止仪式：回到可开始的状态，已付的点数不退。
                progress.stage = Stage.HUMANIZATION_READY;
                // Clearing ritualEnd ends the controller's hold on her movement right away.
                progress.ritualEnd = 0L;
                changed(player.f_8924_);
                return "cancelled";
            default:
                return "status";
        }
    }

    /**
     * All three must hold: enough conversations, enough distance walked, and a recorded crisis.
     */
    static boolean conditionsMet(Progress progress) {
        return progress.conversations >= MindHumanizationConfig.REQUIRED_CONVERSATIONS.get()
                && progress.travel >= MindHumanizationConfig.REQUIRED_TRAVEL.get()
                && progress.crisis;
    }

    /**
     * The mind's progress, created at INITIAL_FORM once it has the mind-girl body; null while it has
     * only a core or cocoon, for an unknown mind, or when humanization is switched off.
     */
    static Progress progress(MinecraftServer server, UUID mindId, MindBodyStage bodyStage) {
        // This HUMANOID is the MindBodyStage of the body, which is separate from Stage.HUMANOID of
        // the humanization progress.
        if (server == null || mindId == null || bodyStage != MindBodyStage.HUMANOID
                || !MindHumanizationConfig.ENABLED.get()) {
            return null;
        }
        // A new entry starts at INITIAL_FORM with zero counters and is marked dirty so that it
        // gets saved.
        return data(server).minds.computeIfAbsent(mindId, id -> {
            changed(server);
            return new Progress();
        });
    }

    static void changed(MinecraftServer server) {
        data(server).m_77762_();
    }

    private static Data data(MinecraftServer server) {
        // Loads the data from the overworld's data storage under this name, or creates it empty.
        // Every call is served from the same storage.
        return server.m_129783_().m_8895_().m_164861_(Data::load, Data::new, "spore_ai_mind_humanization");
    }

    static final class Data extends SavedData {
        final Map<UUID, Progress> minds = new HashMap<>();

        /**
         * Missing keys read as zero or false, and an unknown stage name falls back to
         * INITIAL_FORM. The 10 selects compound entries in the list.
         */
        static Data load(CompoundTag tag) {
            Data data = new Data();
            ListTag list = tag.m_128437_("Minds", 10);
            for (int index = 0; index < list.size(); index++) {
                CompoundTag entry = list.m_128728_(index);
                Progress progress = new Progress();
                try {
                    progress.stage = Stage.valueOf(entry.m_128461_("Stage"));
                } catch (IllegalArgumentException unknown) {
                    progress.stage = Stage.INITIAL_FORM;
                }
                progress.conversations = entry.m_128451_("Conversations");
                progress.travel = entry.m_128459_("Travel");
                progress.crisis = entry.m_128471_("Crisis");
                progress.waitUntil = entry.m_128454_("WaitUntil");
                progress.ritualEnd = entry.m_128454_("RitualEnd");
                // If the same mind appears twice, the later entry replaces the earlier one.
                data.minds.put(entry.m_128342_("Mind"), progress);
            }
            return data;
        }

        @Override
        public CompoundTag m_7176_(CompoundTag tag) {
            ListTag list = new ListTag();
            minds.forEach((mindId, progress) -> {
                CompoundTag entry = new CompoundTag();
                entry.m_128362_("Mind", mindId);
                entry.m_128359_("Stage", progress.stage.name());
                entry.m_128405_("Conversations", progress.conversations);
                entry.m_128347_("Travel", progress.travel);
                entry.m_128379_("Crisis", progress.crisis);
                entry.m_128356_("WaitUntil", progress.waitUntil);
                entry.m_128356_("RitualEnd", progress.ritualEnd);
                list.add(entry);
            });
            tag.m_128365_("Minds", list);
            return tag;
        }
    }
}
