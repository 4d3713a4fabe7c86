/*
 * Backs a mind girl's bag screen. Slots are added in a fixed order: bag, the six equipment slots,
 * 27 player-inventory slots and 9 hotbar slots, and quick-move depends on that order through
 * PLAYER_START. All bag slots exist at once but share one row of nine positions; currentPage and
 * the unlocked page count decide which ones are active, so paging changes only those values. The
 * client rebuilds the menu from an entity id and UUID and gets its page counts later through
 * applyPages, while upgrade raises the mind's stored page count.
 */
package com.sx.sporeaimod;

import com.sx.sporeaimod.inventory.MindGirlExpandableInventory;
import com.sx.sporeaimod.inventory.MindGirlInventoryCapacity;
import com.sx.sporeaimod.inventory.MindStorageModuleItem;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ItemStack;

/**
 * 心智娘背包菜单：54 个背包格（每页 9 格，只有当前页且已解锁的格子可用）、4 个盔甲格、主副手格和玩家背包。
 * 坐标对应 MindGirlScreen 的 176 x 216 面板。
 */
public class MindGirlMenu extends AbstractContainerMenu {
    private static final EquipmentSlot[] EQUIPMENT = {
            EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET,
            EquipmentSlot.MAINHAND, EquipmentSlot.OFFHAND};
    private static final int BAG_SLOTS = MindGirlInventoryCapacity.MAX_SLOTS;
    /**
     * Index of the first player-inventory slot; every index below it is a bag or equipment slot.
     */
    private static final int PLAYER_START = BAG_SLOTS + EQUIPMENT.length;

    private final HumanoidMindEntity entity;
    private final MindGirlExpandableInventory inventory;
    /**
     * Index of the page whose bag slots are active; showPage and upgrade set it on the server, and
     * applyPages sets it on the client.
     */
    private int currentPage;
    /** Client copy of the page counts, filled from the server's inventory snapshot; 0 = not known yet. */
    private int syncedUnlockedPages;
    private int syncedMaximumPages;

    /** Server side, opened from HumanoidMindEntity's interaction. */
    public MindGirlMenu(int containerId, Inventory playerInventory, HumanoidMindEntity entity,
                        MindGirlExpandableInventory inventory) {
        super(Sporeai.MIND_GIRL_MENU.get(), containerId);
        this.entity = entity;
        this.inventory = inventory;
        for (int index = 0; index < BAG_SLOTS; index++) {
            // index % 9 puts every page's slots on the same row at y 109, so only the active slots
            // of currentPage can be used there.
            m_38897_(new PageSlot(index, 8 + index % 9 * 18, 109));
        }
        // Without a body, the equipment slots are backed by an inventory built with () -> 0, so
        // the menu can still be built.
        Container equipment = entity == null ? new MindGirlExpandableInventory(() -> 0) : new Equipment(entity);
        for (int index = 0; index < EQUIPMENT.length; index++) {
            // 盔甲在左栏，主副手在右栏。
            m_38897_(new EquipmentSlotView(equipment, index, index < 4 ? 8 : 152, index < 4 ? 18 + index * 18 : 36 + (index - 4) * 18));
        }
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                // Player-inventory indices 9 to 35 fill three rows from y 140, and hotbar indices
                // 0 to 8 follow at y 198.
                m_38897_(new Slot(playerInventory, 9 + row * 9 + column, 8 + column * 18, 140 + row * 18));
            }
        }
        for (int column = 0; column < 9; column++) {
            m_38897_(new Slot(playerInventory, column, 8 + column * 18, 198));
        }
    }

    /** Client side, built from the extra data: entity id and UUID. */
    public MindGirlMenu(int containerId, Inventory playerInventory, int entityId, UUID entityUuid) {
        // A missing entity, or one whose UUID differs from the one sent, gives a null body rather
        // than the wrong one.
        this(containerId, playerInventory, find(playerInventory.f_35978_, entityId, entityUuid));
    }

    private MindGirlMenu(int containerId, Inventory playerInventory, HumanoidMindEntity entity) {
        // With no body, the bag falls back to an inventory built with SLOTS_PER_PAGE, so the
        // client screen still opens.
        this(containerId, playerInventory, entity,
                entity != null ? entity.getMindInventory() : new MindGirlExpandableInventory(() -> MindGirlInventoryCapacity.SLOTS_PER_PAGE));
    }

    private static HumanoidMindEntity find(Player player, int entityId, UUID entityUuid) {
        return player.m_9236_().m_6815_(entityId) instanceof HumanoidMindEntity mind
                && mind.m_20148_().equals(entityUuid) ? mind : null;
    }

    public HumanoidMindEntity getEntity() {
        return entity;
    }

    public int currentPage() {
        return currentPage;
    }

    public int unlockedPages() {
        // Until the server reports a count, the count is derived from the bag: unlocked slots
        // divided by SLOTS_PER_PAGE, rounded down, but never below BASE_PAGES.
        return syncedUnlockedPages > 0 ? syncedUnlockedPages
                : Math.max(MindGirlInventoryCapacity.BASE_PAGES, inventory.unlockedSlots() / MindGirlInventoryCapacity.SLOTS_PER_PAGE);
    }

    public int configuredMaximumPages() {
        return syncedMaximumPages > 0 ? syncedMaximumPages : MindGirlInventoryCapacity.configuredMaximumPages();
    }

    /** True when a request names this open menu and its body. */
    public boolean matches(int containerId, int entityId, UUID entityUuid) {
        // Container id, entity id and UUID must all match, so a request aimed at an older menu or
        // at a reused entity id does not match.
        return f_38840_ == containerId && entity != null && entity.m_19879_() == entityId
                && entity.m_20148_().equals(entityUuid);
    }

    /** Client: takes the page state the server reported. */
    public void applyPages(int page, int unlockedPages, int maximumPages) {
        // Counts below 1 are raised to 1, and the page is clamped into the unlocked range: page 5
        // with 3 pages unlocked shows page 2.
        this.syncedUnlockedPages = Math.max(1, unlockedPages);
        this.syncedMaximumPages = Math.max(1, maximumPages);
        this.currentPage = Math.max(0, Math.min(page, this.syncedUnlockedPages - 1));
    }

    /** Server: shows another unlocked page; returns the result key. */
    public String showPage(int page) {
        // Only unlocked pages can be shown; page 3 with 3 pages unlocked returns invalid_page and
        // leaves currentPage unchanged.
        if (page < 0 || page >= unlockedPages()) return "invalid_page";
        currentPage = page;
        return "page";
    }

    /**
     * Server: one storage module from the carried stack unlocks the next page, up to the configured
     * maximum. The client sends the page count it saw, so a stale double click cannot buy two pages.
     */
    public String upgrade(ServerPlayer player, int seenPages) {
        // The checks run in this order and return the first failing key, so nothing is stored or
        // charged unless all of them pass.
        if (entity == null || !entity.m_6084_() || !(entity.m_9236_() instanceof ServerLevel level)) return "unavailable";
        UUID mindId = MindIdentityManager.peekMindId(entity);
        if (mindId == null) return "unavailable";
        int pages = unlockedPages();
        // A mismatch means the client acted on an older count, such as a second click sent before
        // the first upgrade was reported back.
        if (seenPages != pages) return "stale";
        if (pages >= MindGirlInventoryCapacity.configuredMaximumPages()) return "maximum";
        ItemStack carried = m_142621_();
        if (!(carried.m_41720_() instanceof MindStorageModuleItem)) return "no_module";
        // The new count is stored per mind in the overworld's HiveWorldData, not in the menu.
        HiveWorldData.get(level.m_7654_().m_129783_()).setMindGirlInventoryPages(mindId, pages + 1);
        if (!player.m_7500_()) {
            carried.m_41774_(1);
            if (carried.m_41619_()) m_142503_(ItemStack.f_41583_);
        }
        inventory.retryPendingRecovery();
        // 升级后直接翻到新解锁的那一页。
        currentPage = pages;
        return "success";
    }

    @Override
    public ItemStack m_7648_(Player player, int index) {
        // Out-of-range indices and empty or inactive slots move nothing, so items on hidden or
        // locked bag pages cannot be shifted.
        if (index < 0 || index >= f_38839_.size()) return ItemStack.f_41583_;
        Slot slot = f_38839_.get(index);
        ItemStack stack = slot.m_7993_();
        if (stack.m_41619_() || !slot.m_6659_()) return ItemStack.f_41583_;
        ItemStack original = stack.m_41777_();
        ItemStack rest;
        // Bag and equipment stacks are offered to the player's inventory as a copy, while
        // player-inventory stacks go only into unlocked bag slots; either way, whatever is left in
        // rest replaces the slot's stack.
        if (index < PLAYER_START) {
            rest = stack.m_41777_();
            player.m_150109_().m_36054_(rest);
        } else {
            rest = inventory.insertUnlocked(stack);
        }
        slot.m_5852_(rest);
        // Returns the empty stack when the count did not change, otherwise a copy of the stack as
        // it was before the move.
        return rest.m_41613_() == original.m_41613_() ? ItemStack.f_41583_ : original;
    }

    @Override
    public boolean m_6875_(Player player) {
        // The menu stays open while the body exists, m_6084_ holds and player.m_20280_ to the body
        // is at most 64.
        return entity != null && entity.m_6084_() && player.m_20280_(entity) <= 64.0D;
    }

    /** A bag slot: usable only on the page shown and when its page is unlocked. */
    private final class PageSlot extends Slot {
        private final int index;

        PageSlot(int index, int x, int y) {
            super(inventory, index, x, y);
            this.index = index;
        }

        @Override
        public boolean m_6659_() {
            // Both conditions must hold; m_5857_ below reuses this check, so a hidden or locked
            // slot accepts no item either.
            return index / MindGirlInventoryCapacity.SLOTS_PER_PAGE == currentPage
                    && index < unlockedPages() * MindGirlInventoryCapacity.SLOTS_PER_PAGE;
        }

        @Override
        public boolean m_5857_(ItemStack stack) {
            return m_6659_();
        }
    }

    /** Armour slots take only armour for that slot; the hands take anything. */
    private static final class EquipmentSlotView extends Slot {
        private final EquipmentSlot slot;

        EquipmentSlotView(Container container, int index, int x, int y) {
            super(container, index, x, y);
            this.slot = EQUIPMENT[index];
        }

        @Override
        public boolean m_5857_(ItemStack stack) {
            // The hand slots, whose type is not ARMOR, accept anything; an armour slot takes only
            // an ArmorItem whose m_266204_().m_266308_() is that same slot.
            return slot.m_20743_() != EquipmentSlot.Type.ARMOR
                    || stack.m_41720_() instanceof ArmorItem armor && armor.m_266204_().m_266308_() == slot;
        }
    }

    /** The body's worn equipment seen as a six-slot container. */
    private record Equipment(HumanoidMindEntity body) implements Container {
        @Override
        public int m_6643_() {
            return EQUIPMENT.length;
        }

        @Override
        public boolean m_7983_() {
            for (EquipmentSlot slot : EQUIPMENT) if (!body.m_6844_(slot).m_41619_()) return false;
            return true;
        }

        @Override
        public ItemStack m_8020_(int slot) {
            return body.m_6844_(EQUIPMENT[slot]);
        }

        @Override
        public ItemStack m_7407_(int slot, int amount) {
            ItemStack stack = m_8020_(slot);
            if (stack.m_41619_() || amount <= 0) return ItemStack.f_41583_;
            ItemStack taken = stack.m_41620_(amount);
            // The remainder is written back to the body through m_6836_, or the empty stack once
            // nothing is left.
            m_6836_(slot, stack.m_41619_() ? ItemStack.f_41583_ : stack);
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
            // Every write goes straight to the body's equipment slot, so this container holds no
            // items of its own.
            body.m_8061_(EQUIPMENT[slot], stack);
        }

        @Override
        public void m_6596_() {
        }

        @Override
        public boolean m_6542_(Player player) {
            return body.m_6084_() && player.m_20280_(body) <= 64.0D;
        }

        @Override
        public void m_6211_() {
            for (EquipmentSlot slot : EQUIPMENT) body.m_8061_(slot, ItemStack.f_41583_);
        }
    }
}
