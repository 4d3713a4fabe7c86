/*
 * Keeps the name and lore of dormant-mind Hive totems in line with the current name of the bound
 * mind. Once every 20 game ticks, at the end of a server player's tick, each inventory slot is
 * passed to refresh. The command service also calls refresh on each new totem before giving it.
 */
package com.sx.sporeaimod;

import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "spore_ai")
public final class DormantMindTotemDisplayService {
    private DormantMindTotemDisplayService() {
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Runs only in the end phase and only for server players.
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) return;
        // Runs only on the server side, and only on game times that are multiples of 20, which
        // spreads the work to one pass per 20 ticks.
        if (player.m_9236_().m_5776_() || player.m_284548_().m_46467_() % 20L != 0L) return;

        MinecraftServer server = player.m_284548_().m_7654_();
        for (int i = 0; i < player.m_150109_().m_6643_(); i++) refresh(server, player.m_150109_().m_8020_(i));
    }

    /**
     * Ignores anything that is not a Hive totem carrying the mind_girl_dormant flag and a
     * parseable mind_id.
     */
    static void refresh(MinecraftServer server, ItemStack stack) {
        if (server == null || stack == null || stack.m_41619_() || !stack.m_150930_(Sporeai.HIVE_TOTEM.get())) return;
        CompoundTag tag = stack.m_41783_();
        if (tag == null || !tag.m_128471_("mind_girl_dormant")) return;

        UUID mindId;
        try {
            mindId = UUID.fromString(tag.m_128461_("mind_id"));
        } catch (IllegalArgumentException ignored) {
            return;
        }

        String mindName = MindIdentityManager.getDisplayName(server, mindId);
        String shortId = MindIdentityManager.shortId(mindId);
        // The name is shown in red italic with the mind's current display name.
        Component desiredName = Component.m_237110_("spore_ai.text.2cb653ea008d", mindName)
                .m_130944_(ChatFormatting.RED, ChatFormatting.ITALIC);
        ListTag desiredLore = new ListTag();
        // Lore lines are stored as serialized JSON text in string tags.
        desiredLore.add(StringTag.m_129297_(Component.Serializer.m_130703_(
                Component.m_237110_("spore_ai.text.f293422a534f", mindName, shortId)
                        .m_130940_(ChatFormatting.DARK_GRAY))));

        // The name and lore are written only when they differ, so unchanged stacks are not
        // modified on every pass.
        if (!desiredName.equals(stack.m_41786_())) stack.m_41714_(desiredName);
        CompoundTag display = stack.m_41698_("display");
        // Tag type 8 reads the Lore list as strings, which is how it is compared with the desired
        // lore.
        if (!desiredLore.equals(display.m_128437_("Lore", 8))) display.m_128365_("Lore", desiredLore);
    }
}
