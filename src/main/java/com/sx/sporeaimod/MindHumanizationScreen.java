/*
 * Client screen that shows one entity's humanization progress for a given body UUID and lets the
 * player ask the server to talk, begin or switch form, or keep the current state. Opening the
 * screen builds the buttons and sends a status request, action 0. It sends that request again
 * every 20 ticks. Server snapshots come back through the static receive method, which stores them
 * in the open screen and re-evaluates which buttons are enabled. Rendering draws a loading line
 * until the first snapshot arrives, then the stage, progress checks, price, message and timers.
 */
package com.sx.sporeaimod;

import com.sx.sporeaimod.network.PacketDistributor;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** Humanization progress screen with conversation, form change and keep-current actions. */
public final class MindHumanizationScreen extends Screen {
    private final int entityId;
    private final UUID bodyUuid;
    /**
     * Latest server snapshot; null until the first reply, and both rendering and button state
     * treat null as "nothing known yet".
     */
    private MindHumanizationPayloads.Snapshot snapshot;
    private FungalButton talk;
    private FungalButton begin;
    private FungalButton keep;
    /**
     * Counts tick calls so status requests can be spaced 20 ticks apart.
     */
    private int ticks;

    public MindHumanizationScreen(int entityId, UUID bodyUuid) {
        super(Component.m_237115_("spore_ai.humanization.title"));
        this.entityId = entityId;
        this.bodyUuid = bodyUuid;
    }

    /**
     * A snapshot is applied only if the current screen is this screen type for the same entity id
     * and body UUID; any other snapshot is dropped silently.
     */
    public static void receive(MindHumanizationPayloads.Snapshot snapshot) {
        if (Minecraft.m_91087_().f_91080_ instanceof MindHumanizationScreen screen
                && screen.entityId == snapshot.entityId()
                && screen.bodyUuid.equals(snapshot.bodyUuid())) {
            screen.snapshot = snapshot;
            screen.updateButtons();
        }
    }

    /**
     * Action codes: 0 is the status request sent on open and periodically, and 1, 2 and 3 come
     * from the talk, begin and keep buttons.
     */
    private void send(int action) {
        PacketDistributor.sendToServer(new MindHumanizationPayloads.Request(entityId, bodyUuid, action));
    }

    @Override
    protected void m_7856_() {
        // A 300-pixel-wide panel is centred horizontally, and its top is kept at least 8 pixels
        // from the screen edge; with height 240 the top is 12, with height 200 it clamps to 8.
        int x = f_96543_ / 2 - 150;
        int y = Math.max(8, f_96544_ / 2 - 108);
        talk = m_142416_(new FungalButton(x, y + 142, 96, 20,
                Component.m_237115_("spore_ai.humanization.conversation"), () -> send(1), false));
        begin = m_142416_(new FungalButton(x + 102, y + 142, 96, 20,
                Component.m_237115_("spore_ai.humanization.begin"), () -> send(2), true));
        keep = m_142416_(new FungalButton(x, y + 166, 300, 20,
                Component.m_237115_("spore_ai.humanization.keep"), () -> send(3), false));
        m_142416_(new FungalButton(x + 204, y + 142, 96, 20, Component.m_237115_("gui.done"),
                this::m_7379_, false));
        // Running updateButtons first, while the snapshot is still null, leaves talk, begin and
        // keep disabled until the requested snapshot arrives.
        updateButtons();
        send(0);
    }

    /**
     * Uses the literal Chinese or English text when the selected language code starts with zh_ or
     * en_, and the translation key for every other language.
     */
    private Component unlockedLabel(String key, String zh, String en) {
        String language = Minecraft.m_91087_().m_91102_().m_264236_();
        if (language.startsWith("zh_")) return Component.m_237113_(zh);
        if (language.startsWith("en_")) return Component.m_237113_(en);
        return Component.m_237115_(key);
    }

    private void updateButtons() {
        // A snapshot can arrive before the buttons exist; in that case there is nothing to update
        // yet.
        if (talk == null) return;
        boolean allowed = snapshot != null && snapshot.allowed();
        // A missing snapshot counts as LOCKED, which matches none of the stage checks below, so
        // every action stays off.
        String stage = snapshot == null ? "LOCKED" : snapshot.stage();
        boolean firstGrowth = stage.equals("INITIAL_FORM")
                || stage.equals("ADAPTING") || stage.equals("HUMANIZATION_READY");
        boolean stableUnlocked = stage.equals("HUMANOID") || stage.equals("PRIMAL_FORM");
        // The && binds tighter than ||, so the ritual counts as active either in the HUMANIZING
        // stage or whenever a snapshot reports remaining ticks above zero.
        boolean ritualActive = stage.equals("HUMANIZING")
                || snapshot != null && snapshot.remainingTicks() > 0L;
        // This flag gates both the click handler and the colours in FungalButton, so a cleared
        // flag makes the button inert and greyed.
        talk.f_93623_ = allowed && firstGrowth && !ritualActive;
        begin.f_93623_ = allowed && !ritualActive
                && (stage.equals("HUMANIZATION_READY") || stableUnlocked);
        // Keep depends only on the server's allowed flag and stays available even during a ritual.
        keep.f_93623_ = allowed;
        // The begin button is relabelled to the opposite form once a stable form is unlocked, and
        // otherwise shows the default begin text.
        if (stage.equals("HUMANOID")) {
            begin.m_93666_(unlockedLabel("spore_ai.humanization.return_to_primal",
                    Component.m_237115_("spore_ai.text.fac6e47e7aff").getString(),
                    "Return to primal form"));
        } else if (stage.equals("PRIMAL_FORM")) {
            begin.m_93666_(unlockedLabel("spore_ai.humanization.restore_humanoid",
                    Component.m_237115_("spore_ai.text.c4ce40374e98").getString(),
                    "Restore humanoid form"));
        } else {
            begin.m_93666_(Component.m_237115_("spore_ai.humanization.begin"));
        }
    }

    @Override
    public boolean m_7043_() { return false; }

    @Override
    public void m_86600_() {
        // Pre-increment means the first periodic request goes out on the 20th call, not the first.
        if (++ticks % 20 == 0) send(0);
    }

    private Component line(String key, Object... args) {
        return Component.m_237110_("spore_ai.humanization." + key, args);
    }

    private Component stageLine(String stage) {
        // Only PRIMAL_FORM gets a language-specific label; every other stage uses its translation
        // key under stage.
        if (stage.equals("PRIMAL_FORM")) {
            return unlockedLabel("spore_ai.humanization.stage.PRIMAL_FORM",
                    Component.m_237115_("spore_ai.text.ce6c11214e92").getString(), "Unlocked primal form");
        }
        return line("stage." + stage);
    }

    @Override
    public void m_280273_(GuiGraphics graphics) {}

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        int x = f_96543_ / 2 - 150;
        int y = Math.max(8, f_96544_ / 2 - 108);
        // Panel background plus thin top and bottom accent strips, drawn before the text so the
        // text sits on top.
        g.m_280509_(x - 8, y - 6, x + 308, y + 212, -535554286);
        g.m_280509_(x - 8, y - 6, x + 308, y - 3, -7586514);
        g.m_280509_(x - 8, y + 209, x + 308, y + 212, -11774930);
        g.m_280653_(f_96547_, f_96539_, f_96543_ / 2, y, 16768168);
        if (snapshot == null) {
            g.m_280430_(f_96547_, line("loading"), x, y + 22, 16777215);
        } else {
            MindHumanizationPayloads.Snapshot s = snapshot;
            g.m_280430_(f_96547_, stageLine(s.stage()), x, y + 20, 16777215);
            g.m_280430_(f_96547_, line("communication", s.communication() ? "✓" : "□",
                    s.conversations(), s.requiredConversations()), x, y + 38, 16777215);
            g.m_280430_(f_96547_, line("companionship", s.companionship() ? "✓" : "□",
                    (int) s.travel(), (int) s.requiredTravel()), x, y + 54, 16777215);
            g.m_280430_(f_96547_, line("crisis", s.crisis() ? "✓" : "□"), x, y + 70, 16777215);
            g.m_280430_(f_96547_, line("price", s.cost(), s.seconds()), x, y + 86, 16768168);
            // In HUMANIZATION_READY, a plain status message is replaced by the invitation text.
            String info = s.stage().equals("HUMANIZATION_READY") && s.message().equals("status")
                    ? "invitation" : s.message();
            g.m_280554_(f_96547_, line(info), x, y + 102, 300, 13417437);
            // Tick counts are converted to whole seconds, rounding up: 21 ticks gives 2, 20 gives
            // 1, and 0 gives 0.
            g.m_280430_(f_96547_, line("timers",
                    (s.waitTicks() + 19L) / 20L, (s.remainingTicks() + 19L) / 20L),
                    x, y + 190, 11184810);
        }
        // The superclass call comes last, so the buttons are drawn over the panel.
        super.m_88315_(g, mouseX, mouseY, partialTick);
    }

    /**
     * Compact fungal-themed button.
     */
    private static final class FungalButton extends AbstractButton {
        private final Runnable action;
        /**
         * Selects the stronger colour set for the main action button.
         */
        private final boolean primary;

        private FungalButton(int x, int y, int width, int height, Component label, Runnable action,
                             boolean primary) {
            super(x, y, width, height, label);
            this.action = action;
            this.primary = primary;
        }

        @Override
        public void m_5691_() {
            // Clicks on a disabled button are ignored, even if the click still reaches it.
            if (f_93623_) action.run();
        }

        @Override
        protected void m_87963_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
            // Hover styling applies only to enabled buttons.
            boolean hover = m_198029_() && f_93623_;
            int background;
            if (!f_93623_) background = -1440471777;
            else if (hover) background = primary ? -294767318 : -581607883;
            else background = primary ? -582145758 : -868992733;
            int border = !f_93623_ ? -11119029 : hover ? -2055820 : primary ? -6599109 : -9142455;
            // Fills the button, then draws four 1-pixel edges: top, bottom, left and right.
            g.m_280509_(m_252754_(), m_252907_(), m_252754_() + f_93618_, m_252907_() + f_93619_, background);
            g.m_280509_(m_252754_(), m_252907_(), m_252754_() + f_93618_, m_252907_() + 1, border);
            g.m_280509_(m_252754_(), m_252907_() + f_93619_ - 1, m_252754_() + f_93618_, m_252907_() + f_93619_, border);
            g.m_280509_(m_252754_(), m_252907_(), m_252754_() + 1, m_252907_() + f_93619_, border);
            g.m_280509_(m_252754_() + f_93618_ - 1, m_252907_(), m_252754_() + f_93618_, m_252907_() + f_93619_, border);
            m_280372_(g, Minecraft.m_91087_().f_91062_, 4,
                    f_93623_ ? -1516350 : -8026760);
        }

        @Override
        protected void m_168797_(NarrationElementOutput output) {
            m_168802_(output);
        }
    }
}
