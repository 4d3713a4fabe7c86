// Stand-in for Minecraft 1.20.1's net.minecraft.client.gui.components.AbstractSliderButton (host, not served here): a 0..1 value set by click, drag or the arrow keys.
package net.minecraft.client.gui.components;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

public abstract class AbstractSliderButton extends AbstractWidget {
    protected double f_93577_;

    public AbstractSliderButton(int x, int y, int width, int height, Component message, double value) {
        super(x, y, width, height, message);
        this.f_93577_ = value;
    }

    protected abstract void m_5695_();

    protected abstract void m_5697_();

    @Override
    protected void onClick(double mouseX, double mouseY) {
        setFromMouse(mouseX);
    }

    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (!f_93623_ || !f_93624_ || button != 0) return false;
        setFromMouse(mouseX);
        return true;
    }

    /** Left (263) and right (262) move one pixel's worth of the track. */
    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // Arrows work at once here; in Minecraft, Enter or Space first toggles whether they may
        // change the value.
        if (!f_93623_ || !f_93624_ || (keyCode != 263 && keyCode != 262)) return false;
        setValue(f_93577_ + (keyCode == 263 ? -1.0D : 1.0D) / track());
        return true;
    }

    private int track() {
        return Math.max(1, f_93618_ - 8);
    }

    private void setFromMouse(double mouseX) {
        setValue((mouseX - (m_252754_() + 4)) / track());
    }

    /** Applies only a real change; the label is refreshed either way. */
    private void setValue(double value) {
        double old = f_93577_;
        f_93577_ = Math.max(0.0D, Math.min(1.0D, value));
        if (old != f_93577_) m_5697_();
        m_5695_();
    }

    @Override
    protected void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Only the label is drawn; Minecraft also draws the track and handle.
        graphics.m_280653_(Minecraft.m_91087_().f_91062_, m_6035_(), m_252754_() + f_93618_ / 2,
                m_252907_() + (f_93619_ - 8) / 2, f_93623_ ? 0xFFFFFF : 0xA0A0A0);
    }

    @Override
    protected void m_168797_(NarrationElementOutput output) {
        m_168802_(output);
    }
}
