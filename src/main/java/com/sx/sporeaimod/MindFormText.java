/*
 * Draws text inside fixed rectangles without overflow. Single strings are shortened with a
 * trailing ellipsis, and wrapped text is clipped to a rectangle with a hover tooltip when rows are
 * hidden. Lists of coloured blocks are drawn as a scrollable panel, with MindTextViewport
 * supplying row positions, clamped scroll and the scrollbar thumb. Every clipped draw enables a
 * scissor region and disables it in a finally block.
 */
package com.sx.sporeaimod;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/** Clipped text drawing helpers for mind-form screens. */
public final class MindFormText {
    /**
     * One paragraph for panel: its text and the colour used for all of its wrapped rows.
     */
    public record Block(Component text, int color) {
    }

    private MindFormText() {
    }

    /** Fit inactive placeholder text and keep the complete prompt available on hover. */
    public static void hint(EditBox box, Font font, Component full) {
        // The placeholder is shortened to the box width minus 8, but never below 1, and the
        // tooltip keeps the full prompt.
        String text = full.getString();
        box.m_257771_(Component.m_237113_(ellipsis(font, text,
                Math.max(1, box.m_5711_() - 8))));
        box.m_257544_(Tooltip.m_257550_(full));
    }

    /**
     * Flattens a styled line to its code points and drops all formatting.
     */
    private static String plain(FormattedCharSequence line) {
        StringBuilder text = new StringBuilder();
        line.m_13731_((index, style, codePoint) -> {
            text.appendCodePoint(codePoint);
            return true;
        });
        return text.toString();
    }

    public static String fit(Font font, String text, int width) {
        return ellipsis(font, text, width);
    }

    /**
     * Text that fits is returned unchanged. Otherwise it is cut to the width left after the
     * ellipsis glyph, floored at 0, and the glyph is appended, so a very narrow width can still
     * exceed the limit.
     */
    private static String ellipsis(Font font, String text, int width) {
        if (font.m_92895_(text) <= width) {
            return text;
        }
        return font.m_92834_(text, Math.max(0, width
                - font.m_92895_("\u2026"))) + "\u2026";
    }

    /** Wraps into the caller's rectangle and clips instead of overlapping. */
    public static void wrapped(GuiGraphics graphics, Font font, Component text,
            int x, int y, int width, int height, int color, boolean centered,
            int mouseX, int mouseY) {
        List<FormattedCharSequence> lines =
                font.m_92923_(text, Math.max(1, width));
        // Shows only whole rows: height 20 with line height 9 gives 2 rows, capped at the number
        // of wrapped lines, and a negative height gives 0.
        int visible = Math.min(lines.size(), Math.max(0, height / font.f_92710_));
        // The scissor is popped in finally so a failed draw cannot leave later rendering clipped.
        graphics.m_280588_(x, y, x + width, y + height);
        try {
            for (int i = 0; i < visible; i++) {
                FormattedCharSequence line = lines.get(i);
                // Appending the ellipsis before fitting guarantees the last row ends with one even
                // when its text alone fits; the row loses its styling.
                if (i == visible - 1 && visible < lines.size()) {
                    // Replace the last visible row with an ellipsized plain copy.
                    line = Component.m_237113_(ellipsis(font, plain(line)
                            + "\u2026", width)).m_7532_();
                }
                // Centring uses each row's own width, so rows of different widths are centred
                // separately.
                int drawX = centered ? x + (width - font.m_92724_(line)) / 2 : x;
                graphics.m_280649_(font, line, drawX,
                        y + i * font.f_92710_, color, false);
            }
        } finally {
            graphics.m_280618_();
        }
        // The tooltip appears only when rows were hidden and the mouse is inside the rectangle; it
        // rewraps the full text at 240 pixels.
        if (lines.size() > visible && mouseX >= x && mouseX < x + width
                && mouseY >= y && mouseY < y + height) {
            Screen screen = Minecraft.m_91087_().f_91080_;
            if (screen != null) {
                screen.m_257959_(
                        font.m_92923_(text, 240));
            }
        }
    }

    /** Draws and clips many complete lines, returning the full scrollable height. */
    public static int panel(GuiGraphics graphics, Font font, List<Block> blocks,
            int x, int y, int width, int height, int requestedScroll) {
        List<List<FormattedCharSequence>> split =
                new ArrayList<>();
        for (Block block : blocks) {
            // Each block is wrapped 8 pixels narrower than the panel, which leaves room for the
            // scrollbar on the right.
            split.add(font.m_92923_(block.text(), Math.max(1, width - 8)));
        }
        MindTextViewport.Layout layout = MindTextViewport.layout(
                split.stream().map(List::size).toList(),
                font.f_92710_, 3);
        // The offset actually used comes from the requested scroll, the content height and the
        // visible height, so callers may pass an out-of-range value.
        int scroll = MindTextViewport.scroll(
                requestedScroll, layout.height(), height);
        graphics.m_280588_(x, y, x + width, y + height);
        try {
            for (MindTextViewport.Row row : layout.rows()) {
                int drawY = y + row.y() - scroll;
                // Rows wholly above or below the visible area are skipped; rows that are partly
                // visible are drawn and cut off by the scissor.
                if (drawY + font.f_92710_ <= y || drawY >= y + height) {
                    continue;
                }
                graphics.m_280649_(font, split.get(row.block())
                        .get(row.line()), x, drawY,
                        blocks.get(row.block()).color(), false);
            }
            // The scrollbar appears only when the content is taller than the panel. It is a
            // 2-pixel track inside the right edge, with the thumb from MindTextViewport.thumb
            // drawn over it.
            if (layout.height() > height) {
                MindTextViewport.Thumb thumb = MindTextViewport.thumb(
                        layout.height(), height, scroll);
                graphics.m_280509_(x + width - 3, y, x + width - 1,
                        y + height, 0xAA303529);
                graphics.m_280509_(x + width - 3, y + thumb.top(),
                        x + width - 1, y + thumb.top() + thumb.height(),
                        0xFF9DA57A);
            }
        } finally {
            graphics.m_280618_();
        }
        // Returns the full content height, not the visible height, so callers can bound their
        // stored scroll.
        return layout.height();
    }
}
