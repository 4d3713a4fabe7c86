/*
 * Drives humanization forward for one mind-girl body on each server tick, reading and changing the
 * shared Progress held by MindHumanizationService. While a ritual's end lies in the future, the
 * body's navigation is stopped every tick. The rest of the work runs once every 20 ticks: it
 * records a crisis, then steps INITIAL_FORM to ADAPTING, ADAPTING to HUMANIZATION_READY and
 * HUMANIZING to HUMANOID. Each step marks the saved data dirty and sends a translated notice to
 * the favored player.
 */
package com.sx.sporeaimod;

import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * 拟人化的服务端逐 tick 推进：记录危机、条件满足后进入适应期、适应期结束发出邀请、仪式期间定身并显示魔法阵。
 */
public final class MindHumanizationController {
    /** Health at or below this share of max health counts as a crisis she lived through. */
    private static final float CRISIS_HEALTH_RATIO = 0.3F;

    private MindHumanizationController() {
    }

    public static void tickBody(HumanoidMindEntity body) {
        // Client-side and dead bodies are skipped. The next call also returns null when the body
        // is not at the humanoid body stage, the mind id is unknown, or humanization is disabled.
        if (!(body.m_9236_() instanceof ServerLevel level) || !body.m_6084_()) return;
        UUID mindId = MindIdentityManager.peekMindId(body);
        MindHumanizationService.Progress progress = MindHumanizationService.progress(level.m_7654_(), mindId, body.getBodyStage());
        if (progress == null) return;
        long now = level.m_46467_();
        // Form switches between HUMANOID and PRIMAL_FORM also set ritualEnd. Because this test
        // uses ritualEnd rather than the stage, she is held in place during a switch as well as
        // during HUMANIZING.
        if (progress.ritualEnd > now) {
            // 仪式中原地不动，脚下每 10 tick 一个魔法阵。
            body.m_21573_().m_26573_();
            if (body.f_19797_ % 10 == 0) {
                level.m_8767_(Sporeai.MAGIC_CIRCLE.get(), body.m_20185_(), body.m_20186_() + 0.05D, body.m_20189_(), 1, 0.0D, 0.0D, 0.0D, 0.0D);
            }
        }
        // Everything below runs once a second, on ticks where the body's tick count is a multiple
        // of 20.
        if (body.f_19797_ % 20 != 0) return;
        // A crisis only counts during the first-growth stages and is recorded once. For example,
        // with 20 max health, 6 or less counts.
        if (!progress.crisis && progress.stage.firstGrowth() && body.m_21223_() <= body.m_21233_() * CRISIS_HEALTH_RATIO) {
            progress.crisis = true;
            MindHumanizationService.changed(level.m_7654_());
        }
        String notice = null;
        switch (progress.stage) {
            case INITIAL_FORM -> {
                if (MindHumanizationService.conditionsMet(progress)) {
                    progress.stage = MindHumanizationService.Stage.ADAPTING;
                    // Game time plus minutes times 1200 ticks. With now at 24000 and 5.0 minutes,
                    // waitUntil becomes 30000.
                    progress.waitUntil = now + (long) (MindHumanizationConfig.ADAPTATION_MINUTES.get() * 1200.0D);
                    notice = "adapting";
                }
            }
            case ADAPTING -> {
                if (now >= progress.waitUntil) {
                    progress.stage = MindHumanizationService.Stage.HUMANIZATION_READY;
                    notice = "ready";
                }
            }
            case HUMANIZING -> {
                if (now >= progress.ritualEnd) {
                    progress.stage = MindHumanizationService.Stage.HUMANOID;
                    notice = "complete";
                }
            }
            // HUMANIZATION_READY waits for the player's begin action. HUMANOID and PRIMAL_FORM
            // change stage directly in act, so no timed step remains for them here.
            default -> {
            }
        }
        if (notice == null) return;
        MindHumanizationService.changed(level.m_7654_());
        // Only the favored player is told. Without one, the stage still changes and is saved, but
        // no message is sent.
        ServerPlayer favored = HivemindAIController.getFavoredPlayer(level, mindId);
        if (favored != null) {
            favored.m_5661_(Component.m_237110_("spore_ai.humanization.notice." + notice,
                    MindIdentityManager.getContextualDisplayName(level.m_7654_(), mindId, true)), false);
        }
    }
}
