// Stand-in for Minecraft 1.20.1's net.minecraft.network.chat.Style (host, not served here): the formats applied to a text.
package net.minecraft.network.chat;

import com.google.gson.JsonObject;

import java.util.EnumSet;
import java.util.Locale;
import java.util.Set;

import net.minecraft.ChatFormatting;

/**
 * Keeps only a colour and a set of formats, without the click, hover, insertion or font parts of
 * Minecraft's Style; a new colour replaces the old one.
 */
public final class Style {
    static final Style EMPTY = new Style(null, EnumSet.noneOf(ChatFormatting.class));

    private final ChatFormatting color;
    private final Set<ChatFormatting> formats;

    private Style(ChatFormatting color, Set<ChatFormatting> formats) {
        this.color = color;
        this.formats = formats;
    }

    /** Adds a colour or format; RESET clears everything. */
    Style with(ChatFormatting format) {
        if (format == ChatFormatting.RESET) return EMPTY;
        if (format.color != null) return new Style(format, formats);
        EnumSet<ChatFormatting> next = formats.isEmpty() ? EnumSet.noneOf(ChatFormatting.class) : EnumSet.copyOf(formats);
        next.add(format);
        return new Style(color, next);
    }

    void writeJson(JsonObject o) {
        if (color != null) o.addProperty("color", color.name().toLowerCase(Locale.ROOT));
        for (ChatFormatting f : formats) o.addProperty(f.name().toLowerCase(Locale.ROOT), true);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Style s && s.color == color && s.formats.equals(formats);
    }

    @Override
    public int hashCode() {
        return (color == null ? 0 : color.hashCode()) * 31 + formats.hashCode();
    }
}
