/*
 * Handles the chat command "!spore totem", with or without a selector, by giving the player a Hive
 * totem bound to a dormant mind. The selector is turned into a mind id, the mind is checked for
 * dormancy, and the inventory is checked for an existing totem of that mind. The totem is then
 * tagged with the mind id, named through DormantMindTotemDisplayService and placed in the
 * inventory.
 */
package com.sx.sporeaimod;

import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

final class DormantMindTotemDeveloperCommandService {
    private static final String COMMAND = "!spore totem";

    private DormantMindTotemDeveloperCommandService() {
    }

    /**
     * Returns false only when the message is not this command, so the caller can go on handling
     * it. Once the command is recognised it returns true, even when it fails and only sends an
     * error message.
     */
    static boolean handle(ServerPlayer player, String message) {
        if (player == null || message == null) return false;
        String trimmed = message.trim();
        String normalized = trimmed.toLowerCase(Locale.ROOT);
        // Matching ignores case, and the command must stand alone or be followed by a space, so
        // "!spore totemx" is not treated as the command.
        if (!normalized.equals(COMMAND) && !normalized.startsWith(COMMAND + " ")) return false;

        // The selector is cut from the trimmed original text rather than the lowercased copy, so
        // the case of names is kept.
        String selector = trimmed.length() == COMMAND.length()
                ? ""
                : trimmed.substring(COMMAND.length()).trim();
        // Mind data is always read from one fixed server level, whichever dimension the player is
        // in.
        HiveWorldData data = HiveWorldData.get(player.m_284548_().m_7654_().m_129783_());
        // A blank selector means the player's active mind, and any other selector is searched
        // among the saved minds.
        UUID mindId = selector.isBlank() ? MindIdentityManager.resolveActiveMind(player) : resolvePersistedMind(data, selector);
        if (mindId == null) {
            player.m_213846_(Component.m_237113_(selector.isBlank()
                    ? "\u00a7c[系统] 当前没有可绑定的 ActiveMind。"
                    : "\u00a7c[系统] 找不到唯一对应的心智：" + selector));
            return true;
        }
        if (!data.isMindGirlDormant(mindId)) {
            player.m_213846_(Component.m_237115_("spore_ai.text.9b6358f7862b"));
            return true;
        }
        // Refuses to give a second totem for a mind the player already carries one for.
        if (hasExactDormantTotem(player, mindId)) {
            player.m_213846_(Component.m_237115_("spore_ai.text.d1bb3e9e2859"));
            return true;
        }

        ItemStack totem = new ItemStack(Sporeai.HIVE_TOTEM.get());
        CompoundTag tag = new CompoundTag();
        tag.m_128379_("mind_girl_dormant", true);
        tag.m_128359_("mind_id", mindId.toString());
        totem.m_41751_(tag);
        // Sets the name and lore before the totem is handed over, instead of waiting for the
        // periodic refresh.
        DormantMindTotemDisplayService.refresh(player.m_284548_().m_7654_(), totem);
        // If the inventory has no room, the totem is not given and the player gets a message
        // instead.
        if (!player.m_150109_().m_36054_(totem)) {
            player.m_213846_(Component.m_237115_("spore_ai.text.d3b1ecd8190a"));
            return true;
        }
        String mindName = data.getMindName(mindId);
        player.m_213846_(Component.m_237110_(
                "spore_ai.text.060853e8e802",
                mindName, MindIdentityManager.shortId(mindId)));
        return true;
    }

    /**
     * A selector that parses as a full UUID must belong to a known mind. Any other selector is
     * compared, ignoring case, with each mind's short id and name, and an ambiguous match returns
     * null: two minds both named "Aria" give null.
     */
    private static UUID resolvePersistedMind(HiveWorldData data, String selector) {
        if (data == null || selector == null || selector.isBlank()) return null;
        String wanted = selector.trim();
        Set<UUID> knownMindIds = data.getKnownMindIds();
        try {
            UUID exact = UUID.fromString(wanted);
            return knownMindIds.contains(exact) ? exact : null;
        } catch (IllegalArgumentException ignored) {
            // Name or short id selector.
        }

        UUID match = null;
        for (UUID candidate : knownMindIds) {
            boolean matches = MindIdentityManager.shortId(candidate).equalsIgnoreCase(wanted)
                    || data.getMindName(candidate).equalsIgnoreCase(wanted);
            if (!matches) continue;
            if (match != null && !match.equals(candidate)) return null;
            match = candidate;
        }
        return match;
    }

    /**
     * Scans every inventory slot for a Hive totem marked dormant whose stored mind id equals the
     * given one.
     */
    private static boolean hasExactDormantTotem(ServerPlayer player, UUID mindId) {
        for (int i = 0; i < player.m_150109_().m_6643_(); i++) {
            ItemStack stack = player.m_150109_().m_8020_(i);
            if (stack.m_41619_() || !stack.m_150930_(Sporeai.HIVE_TOTEM.get())) continue;
            CompoundTag tag = stack.m_41784_();
            if (!tag.m_128471_("mind_girl_dormant")) continue;
            try {
                // A missing mind_id reads as an empty string, which makes fromString throw, so the
                // stack is skipped.
                if (mindId.equals(UUID.fromString(tag.m_128461_("mind_id")))) {
                    return true;
                }
            } catch (IllegalArgumentException ignored) {
                // A malformed id never counts as a match.
            }
        }
        return false;
    }
}
