/*
 * Provides a custom-drawn button that runs its action only while active. It paints its own
 * background and one-pixel border, choosing colours by active, hovered and primary state. It draws
 * the label through MindFormText.wrapped, limited to two lines, and keeps a tooltip with the full
 * label for when the text is clipped.
 */
package com.sx.sporeaimod;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

/** Button whose label wraps to at most two lines inside its bounds. */
public class MindFormButton extends AbstractButton {
    private final Runnable action;
    /**
     * Primary buttons use the warmer background and border colours in both idle and hovered
     * states.
     */
    private final boolean primary;

    public MindFormButton(int x, int y, int width, int height, Component message,
            Runnable action, boolean primary) {
        super(x, y, width, height, message);
        this.action = action;
        this.primary = primary;
        // The tooltip starts as the full label, since the drawn label may be shortened.
        this.m_257544_(Tooltip.m_257550_(message));
    }

    // Rebuild the tooltip only when the displayed text actually changes.
    @Override
    public void m_93666_(Component message) {
        // The strings are compared before super replaces the message; afterwards the old text
        // would be gone. This comparison is why the tooltip is rebuilt only on a real change.
        boolean changed = !this.m_6035_().getString().equals(message.getString());
        super.m_93666_(message);
        if (changed) {
            this.m_257544_(Tooltip.m_257550_(message));
        }
    }

    @Override
    public void m_5691_() {
        // The same f_93623_ flag that gates the action also selects the inactive colours, so a
        // greyed-out button never fires.
        if (this.f_93623_) {
            action.run();
        }
    }

    @Override
    protected void m_87963_(GuiGraphics graphics, int mouseX, int mouseY,
            float partialTick) {
        // Hover styling applies only to an active button.
        boolean hovered = this.m_198029_() && this.f_93623_;
        int background;
        if (!this.f_93623_) {
            background = 0xAA24251F;
        } else if (hovered) {
            background = primary ? 0xEE6E352A : 0xDD555E35;
        } else {
            background = primary ? 0xDD4D2922 : 0xCC343923;
        }
        int border = !this.f_93623_ ? 0xFF56564B
                : hovered ? 0xFFE0A174 : primary ? 0xFF9B4E3B : 0xFF747F49;
        graphics.m_280509_(this.m_252754_(), this.m_252907_(), this.m_252754_() + this.f_93618_,
                this.m_252907_() + this.f_93619_, background);
        // After the background fill, four one-pixel strips draw the top, bottom, left and right
        // edges.
        graphics.m_280509_(this.m_252754_(), this.m_252907_(), this.m_252754_() + this.f_93618_,
                this.m_252907_() + 1, border);
        graphics.m_280509_(this.m_252754_(), this.m_252907_() + this.f_93619_ - 1,
                this.m_252754_() + this.f_93618_, this.m_252907_() + this.f_93619_, border);
        graphics.m_280509_(this.m_252754_(), this.m_252907_(), this.m_252754_() + 1,
                this.m_252907_() + this.f_93619_, border);
        graphics.m_280509_(this.m_252754_() + this.f_93618_ - 1, this.m_252907_(),
                this.m_252754_() + this.f_93618_, this.m_252907_() + this.f_93619_, border);
        Font font = Minecraft.m_91087_().f_91062_;
        // The label gets 2 pixels of padding top and bottom and 4 on each side. The line count is
        // capped at two and never below one.
        int available = this.f_93619_ - 4;
        int lines = Math.min(2, font.m_92923_(this.m_6035_(),
                Math.max(1, this.f_93618_ - 8)).size());
        // The height is clamped to the space available. With height 20 and line height 9, two
        // lines need 18 but only 16 fit, so wrapped shows one ellipsized row.
        int textHeight = Math.min(available,
                Math.max(1, lines) * font.f_92710_);
        // Passing -1 for the mouse keeps wrapped from opening its own hover tooltip, because the
        // button already has one.
        MindFormText.wrapped(graphics, font, this.m_6035_(),
                this.m_252754_() + 4, this.m_252907_() + (this.f_93619_ - textHeight) / 2,
                this.f_93618_ - 8, textHeight, this.f_93623_ ? 0xFFE8DCC2 : 0xFF858578,
                true, -1, -1);
    }

    @Override
    protected void m_168797_(NarrationElementOutput output) {
        this.m_168802_(output);
    }
}
