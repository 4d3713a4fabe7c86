/*
 * Lays out a form at a fixed designed size and maps it onto the real window through a
 * MindFormViewport. Each viewport update recomputes the fit and then overwrites the screen's width
 * and height fields with the form size, so subclass layout and vanilla widgets work in form units.
 * Rendering runs through a FormGraphics wrapper that translates and scales the pose and maps
 * scissor rectangles to window units. Mouse, drag, scroll and tooltip coordinates are converted
 * with the viewport's inverse mapping before they reach the default Screen handling.
 */
package com.sx.sporeaimod;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipPositioner;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

import org.joml.Vector2i;
import org.joml.Vector2ic;

/**
 * Shared GUI-scale compensation for Mind-owned forms. The form keeps its designed
 * size; rendering and input are mapped between it and the real viewport.
 */
public abstract class MindResponsiveFormScreen extends Screen {
    /**
     * Set by updateViewport. The render and input overrides read it, so one of the updating
     * overrides has to run before them.
     */
    private MindFormViewport viewport;

    protected MindResponsiveFormScreen(Component title) {
        super(title);
    }

    protected abstract int formWidth();
    protected abstract int formHeight();
    protected abstract void initForm();
    protected abstract void renderForm(GuiGraphics g, int mouseX, int mouseY, float partialTick);

    @Override protected final void m_7856_() { updateViewport(f_96543_, f_96544_); initForm(); }
    /**
     * Does not call the superclass, so a size change only refits the viewport and resets the size
     * fields. initForm is not run again and widgets are not rebuilt.
     */
    @Override public final void m_6574_(Minecraft mc, int width, int height) {
        updateViewport(width, height);
    }
    @Override protected final void m_267719_() { updateViewport(f_96543_, f_96544_); }

    private void updateViewport(int physicalWidth, int physicalHeight) {
        // The fit uses the physical size passed in. The fields are overwritten afterwards, so the
        // order of these lines matters.
        viewport = MindFormViewport.fit(physicalWidth, physicalHeight, formWidth(), formHeight());
        f_96543_ = formWidth();
        f_96544_ = formHeight();
    }

    @Override
    public final void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        g.m_280262_();
        FormGraphics scaled = new FormGraphics(g, viewport);
        try {
            // Mouse positions are mapped back into form space and floored, so renderForm sees the
            // same integer coordinates as the layout.
            renderForm(scaled,
                    (int) Math.floor(viewport.inverseX(mouseX)),
                    (int) Math.floor(viewport.inverseY(mouseY)),
                    partialTick);
        } finally {
            // The finally block ends any scissor regions renderForm left open, even if it throws,
            // so they cannot leak into later drawing on the shared graphics.
            scaled.closeScissors();
            scaled.m_280262_();
        }
    }
    @Override public void m_280273_(GuiGraphics g) { /* no default background */ }

    /** Renders the screen's widgets through the vanilla Screen render path. */
    protected final void renderFormWidgets(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.m_88315_(g, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean m_6375_(double x, double y, int button) {
        return super.m_6375_(viewport.inverseX(x), viewport.inverseY(y), button);
    }

    @Override
    public boolean m_6348_(double x, double y, int button) {
        return super.m_6348_(viewport.inverseX(x), viewport.inverseY(y), button);
    }

    @Override
    public void m_94757_(double x, double y) {
        super.m_94757_(viewport.inverseX(x), viewport.inverseY(y));
    }

    @Override
    public boolean m_7979_(double x, double y, int button, double dx, double dy) {
        // Drag deltas are converted with inverseDelta instead of inverseX/inverseY, so only the
        // scale applies and not the offset.
        return super.m_7979_(viewport.inverseX(x), viewport.inverseY(y), button,
                viewport.inverseDelta(dx), viewport.inverseDelta(dy));
    }

    @Override
    public boolean m_6050_(double x, double y, double vertical) {
        // The hook receives form-space coordinates with a horizontal amount of 0. If it returns
        // true, the default scroll handling is skipped.
        if (onFormScroll(viewport.inverseX(x), viewport.inverseY(y), 0.0D, vertical)) return true;
        return super.m_6050_(viewport.inverseX(x), viewport.inverseY(y), vertical);
    }

    /** Returning true consumes the scroll before the default Screen handling. */
    protected boolean onFormScroll(double x, double y, double horizontal, double vertical) {
        return false;
    }

    @Override
    public void m_262861_(List<FormattedCharSequence> lines, ClientTooltipPositioner positioner, boolean background) {
        // The original positioner works in form space, with the tooltip size divided by the scale
        // and rounded up (width 101 at scale 2 becomes 51). Its result is mapped back to window
        // units and clamped to between 0 and the screen size minus the tooltip size.
        super.m_262861_(lines, (sw, sh, mx, my, tw, th) -> {
            Vector2ic compensated = positioner.m_262814_(f_96543_, f_96544_,
                    (int) viewport.inverseX(mx), (int) viewport.inverseY(my),
                    (int) Math.ceil(tw / viewport.scale()),
                    (int) Math.ceil(th / viewport.scale()));
            return new Vector2i(Math.max(0, Math.min(sw - tw, (int) viewport.x(compensated.x()))),
                    Math.max(0, Math.min(sh - th, (int) viewport.y(compensated.y()))));
        }, background);
    }

    /**
     * Copies the parent's pose matrix, then adds the viewport offset and scale, so every draw call
     * made in form coordinates lands in the fitted area. It also counts open scissor regions so
     * they can be closed later.
     */
    private static final class FormGraphics extends GuiGraphics {
        private final MindFormViewport viewport;
        private int scissorDepth;

        FormGraphics(GuiGraphics parent, MindFormViewport viewport) {
            super(Minecraft.m_91087_(), parent.m_280091_());
            this.viewport = viewport;
            this.m_280168_().m_85850_().m_252922_().set(parent.m_280168_().m_85850_().m_252922_());
            this.m_280168_().m_85837_(viewport.offsetX(), viewport.offsetY(), 0.0D);
            this.m_280168_().m_85841_((float) viewport.scale(), (float) viewport.scale(), 1.0F);
        }

        @Override public int m_280182_() { return viewport.logicalWidth(); }
        @Override public int m_280206_() { return viewport.logicalHeight(); }

        @Override
        public void m_280588_(int minX, int minY, int maxX, int maxY) {
            scissorDepth++;
            // The scissor rectangle is converted to window units with the minimum floored and the
            // maximum ceiled, so rounding never cuts off form pixels at the edges.
            super.m_280588_((int) Math.floor(viewport.x(minX)),
                    (int) Math.floor(viewport.y(minY)),
                    (int) Math.ceil(viewport.x(maxX)),
                    (int) Math.ceil(viewport.y(maxY)));
        }

        @Override
        public void m_280618_() {
            super.m_280618_();
            scissorDepth--;
        }

        void closeScissors() {
            while (scissorDepth > 0) m_280618_();
        }
    }
}
