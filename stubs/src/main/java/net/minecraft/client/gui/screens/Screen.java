// Stand-in for Minecraft 1.20.1's net.minecraft.client.gui.screens.Screen (host, not served here): holds its widgets, routes mouse and keys to them and keeps the tooltip set for the frame.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipPositioner;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

import org.joml.Vector2i;

public abstract class Screen {
    /** Right of and above the mouse, pushed back inside the screen. */
    private static final ClientTooltipPositioner DEFAULT_POSITIONER = (sw, sh, mx, my, tw, th) -> {
        int x = mx + 12 + tw > sw ? Math.max(0, mx - 16 - tw) : mx + 12;
        return new Vector2i(x, Math.max(0, Math.min(sh - th, my - 12)));
    };

    public final Component f_96539_;
    public Minecraft f_96541_;
    public Font f_96547_;
    public int f_96543_;
    public int f_96544_;
    /** The widgets in the order they were added; the host lists and clicks them. */
    public final List<AbstractWidget> children = new ArrayList<>();
    public AbstractWidget focused;
    /** Tooltip lines set during the last frame, or null. */
    public List<FormattedCharSequence> tooltip;
    private ClientTooltipPositioner tooltipPositioner = DEFAULT_POSITIONER;
    private boolean initialized;

    protected Screen(Component title) {
        this.f_96539_ = title;
    }

    /** Called when the screen is shown: the first time it builds its widgets, later it repositions them. */
    public void m_6575_(Minecraft minecraft, int width, int height) {
        this.f_96541_ = minecraft;
        this.f_96547_ = minecraft.f_91062_;
        this.f_96543_ = width;
        this.f_96544_ = height;
        if (initialized) {
            m_267719_();
        } else {
            m_7856_();
            initialized = true;
        }
    }

    protected void m_7856_() {
    }

    public void m_6574_(Minecraft minecraft, int width, int height) {
        this.f_96543_ = width;
        this.f_96544_ = height;
        m_267719_();
    }

    protected void m_267719_() {
        m_232761_();
    }

    protected void m_232761_() {
        children.clear();
        focused = null;
        m_7856_();
    }

    public <T extends AbstractWidget> T m_142416_(T widget) {
        children.add(widget);
        return widget;
    }

    public void m_264313_(AbstractWidget widget) {
        setFocused(widget);
    }

    private void setFocused(AbstractWidget widget) {
        if (focused != null) focused.setFocused(false);
        focused = widget;
        if (widget != null) widget.setFocused(true);
    }

    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        for (AbstractWidget widget : List.copyOf(children)) widget.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    /** A host frame: render, then draw the tooltip the frame set where its positioner puts it. */
    public void renderWithTooltip(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        tooltip = null;
        m_88315_(graphics, mouseX, mouseY, partialTick);
        if (tooltip == null || tooltip.isEmpty()) return;
        int width = 0;
        for (FormattedCharSequence line : tooltip) width = Math.max(width, f_96547_.m_92724_(line));
        int height = tooltip.size() * (f_96547_.f_92710_ + 1);
        var at = tooltipPositioner.m_262814_(f_96543_, f_96544_, mouseX, mouseY, width, height);
        for (int i = 0; i < tooltip.size(); i++) {
            graphics.m_280649_(f_96547_, tooltip.get(i), at.x(), at.y() + i * (f_96547_.f_92710_ + 1), -1, true);
        }
    }

    public void m_280273_(GuiGraphics graphics) {
    }

    public void m_257404_(Component text) {
        m_257959_(f_96547_.m_92923_(text, Math.max(f_96543_ / 2, 200)));
    }

    public void m_257959_(List<FormattedCharSequence> lines) {
        m_262861_(lines, DEFAULT_POSITIONER, true);
    }

    public void m_262861_(List<FormattedCharSequence> lines, ClientTooltipPositioner positioner, boolean background) {
        this.tooltip = lines;
        this.tooltipPositioner = positioner;
    }

    public void m_86600_() {
    }

    public void m_7379_() {
        f_96541_.m_91152_(null);
    }

    public void m_7861_() {
    }

    public boolean m_7043_() {
        return true;
    }

    /** The first widget that takes the click gets the focus. */
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        for (AbstractWidget widget : List.copyOf(children)) {
            if (widget.m_6375_(mouseX, mouseY, button)) {
                setFocused(widget);
                return true;
            }
        }
        return false;
    }

    public boolean m_6348_(double mouseX, double mouseY, int button) {
        return false;
    }

    public void m_94757_(double mouseX, double mouseY) {
    }

    public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        return focused != null && focused.m_7979_(mouseX, mouseY, button, dragX, dragY);
    }

    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        return false;
    }

    /** Escape (256) closes; other keys go to the focused widget. */
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (keyCode == 256) {
            m_7379_();
            return true;
        }
        return focused != null && focused.m_7933_(keyCode, scanCode, modifiers);
    }

    public boolean m_5534_(char codePoint, int modifiers) {
        return focused != null && focused.m_5534_(codePoint, modifiers);
    }
}
