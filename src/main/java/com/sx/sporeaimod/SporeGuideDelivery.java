package com.sx.sporeaimod;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * Hands out the Patchouli guide book of this mod. The book item belongs to Patchouli, so it is
 * looked up by id; the tag names which book it opens.
 */
public final class SporeGuideDelivery {
    private static final ResourceLocation BOOK_ITEM = new ResourceLocation("patchouli", "guide_book");
    private static final String BOOK_TAG = "patchouli:book";
    private static final String BOOK_ID = "spore_ai:spore_guide";

    private SporeGuideDelivery() {
    }

    /** @return false when no book item is registered (Patchouli absent) or there is no player */
    public static boolean give(ServerPlayer player) {
        if (player == null || !BuiltInRegistries.f_257033_.m_7804_(BOOK_ITEM)) return false;
        Item item = BuiltInRegistries.f_257033_.m_7745_(BOOK_ITEM);
        if (item == null) return false;
        ItemStack book = new ItemStack(item);
        book.m_41784_().m_128359_(BOOK_TAG, BOOK_ID);
        // A full inventory gets the book dropped at the player's feet.
        if (!player.m_150109_().m_36054_(book)) {
            player.m_36176_(book, false);
        }
        return true;
    }
}
