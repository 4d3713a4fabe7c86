/*
 * Adapts the mind's expandable inventory to Forge's IItemHandler. Every method fetches the
 * inventory fresh through the entity and checks that the slot is unlocked. It then reads or
 * replaces that slot's stack, and each real write is followed by the inventory's change call.
 * Locked slots read as empty and refuse inserts.
 */
package com.sx.sporeaimod.tacz;

import com.sx.sporeaimod.HumanoidMindEntity;
import com.sx.sporeaimod.inventory.MindGirlExpandableInventory;

import net.minecraft.world.item.ItemStack;
import net.minecraftforge.items.IItemHandler;

/**
 * 通过 ITEM_HANDLER capability 暴露心智娘背包（例如供 TaCZ 的枪械从中取弹药）。
 * 只暴露已解锁的格子；格数每次现读，升级后立即生效。
 */
public class MindInventoryItemHandler implements IItemHandler {
    private final HumanoidMindEntity entity;

    public MindInventoryItemHandler(HumanoidMindEntity entity) {
        this.entity = entity;
    }

    private MindGirlExpandableInventory inventory() {
        return entity.getMindInventory();
    }

    @Override
    public int getSlots() {
        return inventory().unlockedSlots();
    }

    @Override
    public ItemStack getStackInSlot(int slot) {
        return inventory().isUnlocked(slot) ? inventory().m_8020_(slot) : ItemStack.f_41583_;
    }

    @Override
    public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
        // Returning the input unchanged means nothing was taken.
        if (stack.m_41619_() || !inventory().isUnlocked(slot)) return stack;
        ItemStack present = inventory().m_8020_(slot);
        if (!present.m_41619_() && !ItemStack.m_150942_(present, stack)) return stack;
        // Example: a slot holds 40 of an item, 30 are inserted, and the stack maximum is 64. moved
        // is min(30, 64 - 40) = 24, the slot becomes 64, and 6 are returned.
        int limit = Math.min(getSlotLimit(slot), stack.m_41741_());
        int moved = Math.min(stack.m_41613_(), limit - present.m_41613_());
        if (moved <= 0) return stack;
        // A simulated call computes the same remainder without touching the slot.
        if (!simulate) {
            inventory().m_6836_(slot, stack.m_255036_(present.m_41613_() + moved));
            inventory().m_6596_();
        }
        return moved == stack.m_41613_() ? ItemStack.f_41583_ : stack.m_255036_(stack.m_41613_() - moved);
    }

    @Override
    public ItemStack extractItem(int slot, int amount, boolean simulate) {
        // Reading through getStackInSlot makes a locked slot look empty, so extracting from it
        // returns nothing.
        ItemStack present = getStackInSlot(slot);
        if (amount <= 0 || present.m_41619_()) return ItemStack.f_41583_;
        int moved = Math.min(amount, present.m_41613_());
        ItemStack extracted = present.m_255036_(moved);
        if (!simulate) {
            inventory().m_6836_(slot, present.m_255036_(present.m_41613_() - moved));
            inventory().m_6596_();
        }
        return extracted;
    }

    @Override
    public int getSlotLimit(int slot) {
        return 64;
    }

    @Override
    public boolean isItemValid(int slot, ItemStack stack) {
        return inventory().isUnlocked(slot);
    }
}
