// Stand-in for Minecraft 1.20.1's net.minecraft.client.gui.components.EditBox (host, not served here): a one-line text field; typed characters append, Backspace deletes.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private boolean editable = true;
    private Component hint;
    private Consumer<String> responder;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    /** Cut to the maximum length; the responder hears every change. */
    public void m_94144_(String text) {
        String next = text.length() > maxLength ? text.substring(0, maxLength) : text;
        // Unlike Minecraft, which calls the responder on every set, an unchanged value is not
        // reported here.
        if (next.equals(value)) return;
        value = next;
        if (responder != null) responder.accept(value);
    }

    public String m_94155_() {
        return value;
    }

    public void m_94199_(int maxLength) {
        this.maxLength = maxLength;
        if (value.length() > maxLength) m_94144_(value);
    }

    public void m_94151_(Consumer<String> responder) {
        this.responder = responder;
    }

    public void m_257771_(Component hint) {
        this.hint = hint;
    }

    public void m_94186_(boolean editable) {
        this.editable = editable;
    }

    public void m_94194_(boolean visible) {
        this.f_93624_ = visible;
    }

    public void m_94120_() {
    }

    @Override
    public boolean m_5534_(char codePoint, int modifiers) {
        // Focus is not needed here, unlike Minecraft; characters always append, as there is no
        // cursor.
        if (!f_93624_ || !editable || Character.isISOControl(codePoint)) return false;
        if (value.length() < maxLength) m_94144_(value + codePoint);
        return true;
    }

    /** Backspace (259) removes the last character. */
    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // Needs no focus here and ignores every key but Backspace, unlike Minecraft.
        if (!f_93624_ || !editable || keyCode != 259) return false;
        if (!value.isEmpty()) m_94144_(value.substring(0, value.length() - 1));
        return true;
    }

    /** The value, or the hint while empty and unfocused, cut to the inner width. */
    @Override
    protected void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        String shown = value.isEmpty() && !m_93696_() && hint != null ? hint.getString() : value;
        if (shown.isEmpty()) return;
        graphics.m_280056_(font, font.m_92834_(shown, f_93618_ - 8), m_252754_() + 4,
                m_252907_() + (f_93619_ - 8) / 2, editable ? 0xE0E0E0 : 0x707070, true);
    }

    @Override
    protected void m_168797_(NarrationElementOutput output) {
        m_168802_(output);
    }
}
