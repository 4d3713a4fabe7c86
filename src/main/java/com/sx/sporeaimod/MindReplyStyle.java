package com.sx.sporeaimod;

import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.server.MinecraftServer;

/** How a mind's chat lines look: its reply colour, or dark red and bold while it calls a calamity. */
public final class MindReplyStyle {
    private MindReplyStyle() {
    }

    public static ChatFormatting[] formats(MinecraftServer server, UUID mindId, boolean calamityText) {
        if (calamityText) return new ChatFormatting[] {ChatFormatting.DARK_RED, ChatFormatting.BOLD};
        HiveConfig.MindReplyColor override = server == null || mindId == null || server.m_129783_() == null
                ? null
                : MindPersonalitySavedData.get(server.m_129783_()).replyColor(mindId);
        return new ChatFormatting[] {MindReplyColorRules.effective(override)};
    }
}
