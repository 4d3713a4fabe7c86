/*
 * Confirmation panel shown before a memory import, naming the target mind and describing the
 * chosen consent mode. Proceed returns to the parent screen and then runs the supplied action.
 * Cancel, whether from the button or the overridden close method, first cancels the consent and
 * then returns to the parent. The description sits in a scrollable panel. Rendering records the
 * panel's content height, and the scroll handler uses that height to limit the offset.
 */
package com.sx.sporeaimod;

import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** Confirmation before a memory import, labeled with the chosen mode. */
public final class MindMemoryImportConfirmScreen extends MindResponsiveFormScreen {
    private final Screen parent;
    private final Component target;
    private final MindMemoryImportConsent consent;
    private final Runnable confirmAction;
    private int scroll;
    /**
     * Set on each render from the panel's measured height; it is 0 until the first render.
     */
    private int contentHeight;

    public MindMemoryImportConfirmScreen(Screen parent, String name, UUID mind,
                                         MindMemoryImportConsent consent, Runnable confirmAction) {
        super(tr("confirm_title"));
        this.parent = parent;
        this.consent = consent;
        this.confirmAction = confirmAction;
        // Shows only the first 8 characters of the UUID string next to the name.
        this.target = tr("target", name, mind.toString().substring(0, 8));
    }

    private static Component tr(String key, Object... args) {
        return Component.m_237110_("spore_ai.memory." + key, args);
    }

    @Override protected int formWidth() { return 500; }
    @Override protected int formHeight() { return 330; }

    @Override protected void initForm() {
        m_142416_(new MindFormButton(24, 280, 216, 32, tr("confirm_cancel"), this::m_7379_, false));
        // The parent screen is restored before the action runs, and this path does not cancel the
        // consent.
        m_142416_(new MindFormButton(260, 280, 216, 32, tr("confirm_proceed"), () -> {
            Minecraft.m_91087_().m_91152_(parent);
            confirmAction.run();
        }, true));
    }

    @Override protected void renderForm(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        g.m_280509_(12, 8, 488, 322, -233564398);
        g.m_280509_(12, 8, 488, 11, -7586514);
        g.m_280509_(12, 319, 488, 322, -11774930);
        MindFormText.wrapped(g, f_96547_, f_96539_, 24, 22, 452, 26, -1516350,
                true, mouseX, mouseY);
        MindFormText.wrapped(g, f_96547_, target, 24, 54, 452, 30, -2520205,
                true, mouseX, mouseY);
        // Any mode other than REPLACE gets the merge wording.
        boolean replace = consent.mode() == MindMemoryImportRules.Mode.REPLACE;
        List<MindFormText.Block> blocks = List.of(
                new MindFormText.Block(tr(replace ? "mode_replace" : "mode_merge"), -4209265),
                new MindFormText.Block(tr(replace ? "experimental_replace"
                        : "experimental_merge"), -1516350));
        contentHeight = MindFormText.panel(g, f_96547_, blocks, 24, 94, 452, 166, scroll);
        renderFormWidgets(g, mouseX, mouseY, partialTick);
    }

    @Override protected boolean onFormScroll(double mouseX, double mouseY,
                                             double horizontal, double vertical) {
        // Scrolling is taken only inside the 452 by 166 panel area; outside it, the method returns
        // false.
        if (mouseX < 24 || mouseX >= 476 || mouseY < 94 || mouseY >= 260) return false;
        // Each wheel unit moves 22 pixels, and positive vertical input lowers the offset; from 0,
        // an input of -1 asks for 22 before the viewport limits it.
        scroll = MindTextViewport.scroll(scroll - (int) (vertical * 22), contentHeight, 166);
        return true;
    }

    /**
     * The cancel button also routes here, so every way of backing out cancels the consent.
     */
    @Override public void m_7379_() {
        consent.cancel();
        Minecraft.m_91087_().m_91152_(parent);
    }

    @Override public boolean m_7043_() { return false; }
}
