/*
 * Turns server chat into home bookkeeping: onChat trims each message, checks it first against a
 * fixed set of forget-this-place phrases and otherwise against the home declarations, then uses
 * the PlayerHomeSavedData of the player's level to remove the nearest home or store one at the
 * player's position. The stored name comes from parseHomeName, and each outcome is answered with
 * an italic translated message.
 */
package com.sx.sporeaimod;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.ServerChatEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Listens for chat messages like "这里是我家" and records the player's current position as home.
 */
@Mod.EventBusSubscriber(modid = "spore_ai")
public final class PlayerHomeChatListener {

    /**
     * Captures up to 12 characters after a declaration prefix and an optional possessive; the
     * greedy group usually keeps any trailing base or home word, so 把这里记成仓库 yields 仓库 and 这是我的基地
     * yields 基地.
     */
    private static final Pattern NAMED_HOME = Pattern.compile(
            "(?:这里是|这是|把这里记成)(?:我的|我家的)?(.{1,12})(?:基地|家|家园|房子|住所)?$");

    private PlayerHomeChatListener() {}

    @SubscribeEvent
    public static void onChat(ServerChatEvent event) {
        ServerPlayer player = event.getPlayer();
        String raw = event.getMessage().getString();
        String text = raw.trim();
        String lower = text.toLowerCase(Locale.ROOT);
        // Deletion is checked first and returns, so no message is treated as both a deletion and a
        // declaration.
        if (isDeleteRequest(lower)) {
            PlayerHomeSavedData data = PlayerHomeSavedData.get(player.m_284548_());
            if (data.removeNearest(player)) {
                player.m_213846_(Component.m_237115_("spore_ai.text.812490c44c8b")
                        .m_130940_(ChatFormatting.ITALIC));
            } else {
                player.m_213846_(Component.m_237115_("spore_ai.text.19c3c3bbb411")
                        .m_130940_(ChatFormatting.ITALIC));
            }
            return;
        }
        if (!isHomeDeclaration(lower)) {
            return;
        }
        // The name is parsed from the trimmed text rather than the lowercased copy.
        String name = parseHomeName(text);
        PlayerHomeSavedData data = PlayerHomeSavedData.get(player.m_284548_());
        // The reply reports the name held by the returned Home, not the parsed string.
        PlayerHomeSavedData.Home home = data.setHome(player, name, player.m_20183_());
        player.m_213846_(Component.m_237110_("spore_ai.text.180151d93301", home.name())
                .m_130940_(ChatFormatting.ITALIC));
    }

    private static boolean isHomeDeclaration(String text) {
        return text.equals("这里是我家")
                || text.equals("这是我家")
                || text.equals("这里是我的家")
                || text.equals("这是我的家")
                || text.equals("这里就是我家")
                || text.equals("这里就是我的家")
                || text.equals("这里是我的基地")
                || text.equals("这是我的基地")
                || text.startsWith("这里是我的")
                || text.startsWith("这是我的")
                || text.startsWith("把这里记成");
    }

    /**
     * Plain my-home phrasings, including any text containing 我的家 such as 这里是我的家园, get the default
     * name before the regex is tried.
     */
    private static String parseHomeName(String text) {
        if (text.equals("这里是我家") || text.equals("这是我家")
                || text.contains("我的家") || text.contains("就是我家")) {
            return "主基地";
        }
        Matcher matcher = NAMED_HOME.matcher(text);
        if (matcher.find()) {
            String name = matcher.group(1).trim();
            // Strips a possessive the group kept when the optional one could not be consumed: 这是我的
            // leaves the group 我的, which strips to blank and falls through to the default.
            name = name.replaceAll("^(我的|我家的)", "").trim();
            if (!name.isBlank()) {
                return name;
            }
        }
        return "主基地";
    }

    /**
     * Only exact matches of the trimmed text count; extra words or punctuation make it ordinary
     * chat.
     */
    private static boolean isDeleteRequest(String text) {
        return text.equals("忘掉这里") || text.equals("忘记这里") || text.equals("删除这里")
                || text.equals("别保护这里") || text.equals("别再保护这里")
                || text.equals("这里不用保护了") || text.equals("这里不是我家了");
    }
}
