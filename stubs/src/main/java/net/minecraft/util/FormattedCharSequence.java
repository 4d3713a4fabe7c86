// Stand-in for Minecraft 1.20.1's net.minecraft.util.FormattedCharSequence (host, not served here): a styled line fed to a sink.
package net.minecraft.util;

import net.minecraft.network.chat.Style;

@FunctionalInterface
public interface FormattedCharSequence {
    /** Feeds every code point to the sink; stops and returns false when the sink does. */
    boolean m_13731_(FormattedCharSink sink);

    static FormattedCharSequence of(String text, Style style) {
        return sink -> {
            for (int i = 0; i < text.length(); ) {
                int cp = text.codePointAt(i);
                if (!sink.m_6411_(i, style, cp)) return false;
                i += Character.charCount(cp);
            }
            return true;
        };
    }
}
