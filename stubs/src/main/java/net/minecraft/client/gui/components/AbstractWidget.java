// Stand-in for Minecraft 1.20.1's net.minecraft.client.gui.components.AbstractWidget (host, not served here): a box with a label, active/visible flags, focus, hover and a tooltip.
package net.minecraft.client.gui.components;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public abstract class AbstractWidget {
    private int x;
    private int y;
    public int f_93618_;
    public int f_93619_;
    public boolean f_93623_ = true;
    public boolean f_93624_ = true;
    protected boolean isHovered;
    private boolean focused;
    private Component message;
    private Tooltip tooltip;

    public AbstractWidget(int x, int y, int width, int height, Component message) {
        this.x = x;
        this.y = y;
        this.f_93618_ = width;
        this.f_93619_ = height;
        this.message = message;
    }

    /** Draws when visible; while the mouse is over it, its tooltip goes to the open screen. */
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        if (!f_93624_) return;
        isHovered = isInside(mouseX, mouseY);
        m_87963_(graphics, mouseX, mouseY, partialTick);
        Screen screen = Minecraft.m_91087_().f_91080_;
        // Unlike Minecraft, keyboard focus never shows the tooltip here, only mouse hover.
        if (isHovered && tooltip != null && screen != null) {
            screen.m_257959_(Minecraft.m_91087_().f_91062_.m_92923_(tooltip.message(), 170));
        }
    }

    protected abstract void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick);

    protected abstract void m_168797_(NarrationElementOutput output);

    /** Nothing is narrated here. */
    protected void m_168802_(NarrationElementOutput output) {
    }

    public int m_252754_() {
        return x;
    }

    public int m_252907_() {
        return y;
    }

    public void m_253211_(int y) {
        this.y = y;
    }

    public void m_264152_(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public int m_5711_() {
        return f_93618_;
    }

    public void m_93674_(int width) {
        this.f_93618_ = width;
    }

    public Component m_6035_() {
        return message;
    }

    public void m_93666_(Component message) {
        this.message = message;
    }

    public void m_257544_(Tooltip tooltip) {
        this.tooltip = tooltip;
    }

    public Tooltip tooltip() {
        return tooltip;
    }

    public boolean m_198029_() {
        return isHovered || focused;
    }

    public boolean m_93696_() {
        return focused;
    }

    public void setFocused(boolean focused) {
        this.focused = focused;
    }

    protected boolean isInside(double mouseX, double mouseY) {
        return mouseX >= x && mouseY >= y && mouseX < x + f_93618_ && mouseY < y + f_93619_;
    }

    /** A left click inside an active, visible widget runs onClick and is consumed. */
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // No click sound is played, unlike Minecraft.
        if (!f_93623_ || !f_93624_ || button != 0 || !isInside(mouseX, mouseY)) return false;
        onClick(mouseX, mouseY);
        return true;
    }

    protected void onClick(double mouseX, double mouseY) {
    }

    /**
     * Always false here; Minecraft consumes a left-button drag and passes it to onDrag.
     */
    public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        return false;
    }

    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        return false;
    }

    public boolean m_5534_(char codePoint, int modifiers) {
        return false;
    }
}
