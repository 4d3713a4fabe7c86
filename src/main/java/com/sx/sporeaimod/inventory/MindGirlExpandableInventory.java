/*
 * Keeps a fixed array of 54 stacks and treats only a prefix of it as usable. The prefix length is
 * read from a supplier on each call, so page upgrades or downgrades take effect at once. The
 * Container methods reach every slot, while findUnlocked, consumeOneUnlocked and insertUnlocked
 * stay inside the prefix. Items past the prefix are still saved and dropped, and
 * retryPendingRecovery moves them forward when space appears. No slot ever holds null.
 */
package com.sx.sporeaimod.inventory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.IntSupplier;
import java.util.function.Predicate;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * 分页扩展背包：固定 54 格存储，只有前 unlockedSlots 格（已解锁的页）可用。
 * 未解锁格里的物品（页数变少、或读档时还不知道页数）不会丢失，而是等待 retryPendingRecovery 挪回可用格。
 */
public class MindGirlExpandableInventory implements Container {
    private static final String TAG = "MindInventory";

    private final ItemStack[] items = new ItemStack[MindGirlInventoryCapacity.MAX_SLOTS];
    /**
     * May return any int; unlockedSlots() clamps it before use.
     */
    private final IntSupplier unlockedSlots;

    public MindGirlExpandableInventory(IntSupplier unlockedSlots) {
        this.unlockedSlots = unlockedSlots;
        Arrays.fill(items, ItemStack.f_41583_);
    }

    public int unlockedSlots() {
        // Example: a supplier giving 27 makes slots 0..26 usable; 60 is cut to 54 and -9 to 0.
        return Math.max(0, Math.min(items.length, unlockedSlots.getAsInt()));
    }

    public boolean isUnlocked(int slot) {
        return slot >= 0 && slot < unlockedSlots();
    }

    @Override
    public int m_6643_() {
        return items.length;
    }

    @Override
    public boolean m_7983_() {
        // Locked slots are scanned too, so a bag with items only on locked pages is not empty.
        return Arrays.stream(items).allMatch(ItemStack::m_41619_);
    }

    @Override
    public ItemStack m_8020_(int slot) {
        // Out-of-range indices read as the empty stack instead of throwing.
        return slot >= 0 && slot < items.length ? items[slot] : ItemStack.f_41583_;
    }

    @Override
    public ItemStack m_7407_(int slot, int amount) {
        ItemStack stack = m_8020_(slot);
        // A non-positive amount or an empty slot takes nothing.
        if (stack.m_41619_() || amount <= 0) return ItemStack.f_41583_;
        ItemStack taken = stack.m_41620_(amount);
        // The live stack is written back after the split, so a stack that ran out leaves the slot
        // holding the empty stack rather than a zero-count one.
        m_6836_(slot, stack);
        return taken;
    }

    @Override
    public ItemStack m_8016_(int slot) {
        ItemStack stack = m_8020_(slot);
        m_6836_(slot, ItemStack.f_41583_);
        return stack;
    }

    @Override
    public void m_6836_(int slot, ItemStack stack) {
        // Null or empty input clears the slot; indices outside 0..53 are ignored without error.
        if (slot >= 0 && slot < items.length) items[slot] = stack == null || stack.m_41619_() ? ItemStack.f_41583_ : stack;
    }

    @Override
    public void m_6596_() {
    }

    /** 是否还能打开由 MindGirlMenu 判断（她活着且在 8 格内），背包本身总是有效。 */
    @Override
    public boolean m_6542_(Player player) {
        return true;
    }

    @Override
    public void m_6211_() {
        Arrays.fill(items, ItemStack.f_41583_);
    }

    /** First unlocked slot whose stack matches, or -1. */
    public int findUnlocked(Predicate<ItemStack> filter) {
        // The supplier is read once, so the loop bound stays fixed for the whole scan.
        int unlocked = unlockedSlots();
        for (int slot = 0; slot < unlocked; slot++) {
            if (filter.test(items[slot])) return slot;
        }
        return -1;
    }

    /**
     * Returns false for a locked, out-of-range or empty slot; taking the last item empties the
     * slot and still returns true.
     */
    public boolean consumeOneUnlocked(int slot) {
        if (!isUnlocked(slot) || items[slot].m_41619_()) return false;
        items[slot].m_41774_(1);
        if (items[slot].m_41619_()) items[slot] = ItemStack.f_41583_;
        return true;
    }

    /** Merges into matching unlocked stacks first, then empty unlocked slots; returns what did not fit. */
    public ItemStack insertUnlocked(ItemStack stack) {
        return insert(stack, 0, unlockedSlots());
    }

    /**
     * Works on a copy, so the caller's stack is left unchanged. Pass 0 tops up non-empty stacks
     * that ItemStack.m_150942_ accepts, up to each stack's own maximum; pass 1 puts at most one
     * full stack into each empty slot. Example: inserting 70 with one matching stack of 60 (max
     * 64) and two empty slots moves 4, then 64, then 2. Callers must keep 0 <= from and to <= 54,
     * or the array access throws.
     */
    ItemStack insert(ItemStack stack, int from, int to) {
        if (stack.m_41619_()) return ItemStack.f_41583_;
        ItemStack rest = stack.m_41777_();
        for (int pass = 0; pass < 2 && !rest.m_41619_(); pass++) {
            for (int slot = from; slot < to && !rest.m_41619_(); slot++) {
                ItemStack present = items[slot];
                if (pass == 0 && !present.m_41619_() && ItemStack.m_150942_(present, rest)) {
                    int moved = Math.min(rest.m_41613_(), present.m_41741_() - present.m_41613_());
                    if (moved > 0) {
                        present.m_41764_(present.m_41613_() + moved);
                        rest.m_41774_(moved);
                    }
                } else if (pass == 1 && present.m_41619_()) {
                    int moved = Math.min(rest.m_41613_(), rest.m_41741_());
                    items[slot] = rest.m_255036_(moved);
                    rest.m_41774_(moved);
                }
            }
        }
        // Returns the empty stack when everything fit, otherwise the leftover copy.
        return rest.m_41619_() ? ItemStack.f_41583_ : rest;
    }

    /** Moves what sits in locked slots into free unlocked space; what still does not fit stays put. */
    public void retryPendingRecovery() {
        // Starts at the first locked slot, and each slot keeps whatever insertUnlocked could not
        // place. With zero unlocked slots nothing moves.
        for (int slot = unlockedSlots(); slot < items.length; slot++) {
            if (!items[slot].m_41619_()) items[slot] = insertUnlocked(items[slot]);
        }
    }

    /** Every stack, locked slots included; the bag is emptied so nothing drops twice. */
    public List<ItemStack> allContentsForDrop() {
        // The returned stacks are the objects taken out of the array, not copies, and the bag no
        // longer holds any of them.
        List<ItemStack> contents = new ArrayList<>();
        for (int slot = 0; slot < items.length; slot++) {
            if (!items[slot].m_41619_()) contents.add(items[slot]);
            items[slot] = ItemStack.f_41583_;
        }
        return contents;
    }

    public void saveInventory(CompoundTag compound) {
        ListTag list = new ListTag();
        for (int slot = 0; slot < items.length; slot++) {
            if (items[slot].m_41619_()) continue;
            CompoundTag entry = new CompoundTag();
            // The slot index is stored with each stack, so gaps and locked slots keep their
            // positions on reload.
            entry.m_128405_("Slot", slot);
            list.add(items[slot].m_41739_(entry));
        }
        compound.m_128365_(TAG, list);
    }

    public void loadInventory(CompoundTag compound) {
        // Clearing first means slots missing from the tag end up empty instead of keeping earlier
        // contents.
        Arrays.fill(items, ItemStack.f_41583_);
        // Type 10 keeps only compound entries; a missing key yields an empty list and an empty
        // bag.
        ListTag list = compound.m_128437_(TAG, 10);
        for (int index = 0; index < list.size(); index++) {
            CompoundTag entry = list.m_128728_(index);
            int slot = entry.m_128451_("Slot");
            // Indices outside 0..53 are dropped. Items in slots past the current unlocked count
            // are kept there until retryPendingRecovery moves them.
            if (slot >= 0 && slot < items.length) items[slot] = ItemStack.m_41712_(entry);
        }
    }
}
