// Stand-in for Minecraft 1.20.1's net.minecraft.client.gui.Font (host, not served here): fixed-advance metrics (6 px per code point, 9 px lines) and word wrapping.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

public class Font {
    /** Horizontal advance of every code point. */
    public static final int ADVANCE = 6;

    public final int f_92710_ = 9;

    public int m_92895_(String text) {
        return text.codePointCount(0, text.length()) * ADVANCE;
    }

    public int m_92852_(Component text) {
        return m_92895_(text.getString());
    }

    public int m_92724_(FormattedCharSequence text) {
        int[] count = {0};
        text.m_13731_((index, style, codePoint) -> {
            count[0]++;
            return true;
        });
        return count[0] * ADVANCE;
    }

    /** The longest prefix no wider than width. */
    public String m_92834_(String text, int width) {
        int fit = Math.max(0, width / ADVANCE);
        int length = text.codePointCount(0, text.length());
        return fit >= length ? text : text.substring(0, text.offsetByCodePoints(0, fit));
    }

    /**
     * Wraps into lines no wider than width, keeping styles. Breaks at '\n', else at the last space
     * (which is dropped), else mid-word; a line always takes at least one code point.
     */
    public List<FormattedCharSequence> m_92923_(Component text, int width) {
        List<Integer> codePoints = new ArrayList<>();
        List<Style> styles = new ArrayList<>();
        text.m_7532_().m_13731_((index, style, codePoint) -> {
            codePoints.add(codePoint);
            styles.add(style);
            return true;
        });
        int perLine = Math.max(1, width / ADVANCE);
        List<FormattedCharSequence> lines = new ArrayList<>();
        int start = 0;
        int lastSpace = -1;
        for (int i = 0; i < codePoints.size(); i++) {
            int cp = codePoints.get(i);
            if (cp == '\n') {
                lines.add(line(codePoints, styles, start, i));
                start = i + 1;
                lastSpace = -1;
                continue;
            }
            if (i - start + 1 > perLine && i > start) {
                if (cp == ' ') {
                    lines.add(line(codePoints, styles, start, i));
                    start = i + 1;
                    lastSpace = -1;
                    continue;
                }
                if (lastSpace > start) {
                    lines.add(line(codePoints, styles, start, lastSpace));
                    start = lastSpace + 1;
                } else {
                    lines.add(line(codePoints, styles, start, i));
                    start = i;
                }
                lastSpace = -1;
            }
            if (cp == ' ') lastSpace = i;
        }
        lines.add(line(codePoints, styles, start, codePoints.size()));
        return lines;
    }

    private static FormattedCharSequence line(List<Integer> codePoints, List<Style> styles, int from, int to) {
        List<Integer> cps = List.copyOf(codePoints.subList(from, to));
        List<Style> st = new ArrayList<>(styles.subList(from, to));
        return sink -> {
            for (int i = 0; i < cps.size(); i++) {
                if (!sink.m_6411_(i, st.get(i), cps.get(i))) return false;
            }
            return true;
        };
    }
}
