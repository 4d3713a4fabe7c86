package com.sx.sporeaimod;

import java.util.Locale;

import net.minecraft.ChatFormatting;

/**
 * A mind may override the global reply colour (HiveConfig mindReplyColor). The override travels as
 * the colour's name; a blank or unknown name means no override.
 */
public final class MindReplyColorRules {
    private MindReplyColorRules() {
    }

    /** The named colour, or null for no override. */
    public static HiveConfig.MindReplyColor parseOverride(String raw) {
        if (raw == null || raw.isBlank()) return null;
        try {
            return HiveConfig.MindReplyColor.valueOf(raw.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException unknown) {
            return null;
        }
    }

    /** The override, else the global colour. */
    public static ChatFormatting effective(HiveConfig.MindReplyColor override) {
        HiveConfig.MindReplyColor color = override != null ? override : HiveConfig.MIND_REPLY_COLOR.get();
        return ChatFormatting.valueOf(color.name());
    }
}
