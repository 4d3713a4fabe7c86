// Stand-in for Minecraft 1.20.1's net.minecraft.world.inventory.AbstractContainerMenu (host, not served here): an open menu: its slots, id, state id and carried stack, a left click on a slot, its sync to the client and its removal.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public abstract class AbstractContainerMenu {
    public final List<Slot> f_38839_ = new ArrayList<>();
    public final int f_38840_;
    private final MenuType<?> menuType;
    private ItemStack carried = ItemStack.f_41583_;
    private int stateId;
    private Runnable synchronizer = () -> {
    };

    protected AbstractContainerMenu(MenuType<?> menuType, int containerId) {
        this.menuType = menuType;
        this.f_38840_ = containerId;
    }

    /** getType */
    public MenuType<?> m_6772_() {
        return menuType;
    }

    /** addSlot */
    protected Slot m_38897_(Slot slot) {
        f_38839_.add(slot);
        return slot;
    }

    /** getCarried */
    public ItemStack m_142621_() {
        return carried;
    }

    /** setCarried */
    public void m_142503_(ItemStack stack) {
        this.carried = stack;
    }

    /**
     * clicked(slotId, 0, ClickType.PICKUP, player), a left click: with an empty cursor it takes the slot's stack; a
     * carried stack the slot may take goes onto the same item as far as it stacks, else is swapped with what lies there.
     */
    public void leftClick(int slotId) {
        Slot slot = f_38839_.get(slotId);
        ItemStack here = slot.m_7993_();
        if (carried.m_41619_()) {
            carried = slot.m_6201_(here.m_41613_());
        } else if (slot.m_5857_(carried)) {
            if (!here.m_41619_() && ItemStack.m_150942_(here, carried)) {
                int moved = Math.min(carried.m_41613_(), here.m_41741_() - here.m_41613_());
                here.m_41764_(here.m_41613_() + moved);
                carried.m_41774_(moved);
                slot.m_5852_(here);
            } else {
                slot.m_5852_(carried);
                carried = here;
            }
        }
    }

    /** incrementStateId */
    public int m_182425_() {
        stateId = stateId + 1 & 32767;
        return stateId;
    }

    /** quickMoveStack (shift-click): what moved, or empty when nothing did */
    public ItemStack m_7648_(Player player, int index) {
        return ItemStack.f_41583_;
    }

    /** stillValid: the host closes the menu once this turns false */
    public boolean m_6875_(Player player) {
        return true;
    }

    /** setSynchronizer, the host's part: what sends this menu's slots and carried stack to its client */
    public void setSynchronizer(Runnable synchronizer) {
        this.synchronizer = synchronizer;
    }

    /** broadcastChanges: the server sends the slots and the carried stack to the client (each tick and after a click) */
    public void m_38946_() {
        synchronizer.run();
    }

    /** removed: on the server, what is on the cursor goes back to the player's inventory, or drops where it doesn't fit */
    public void m_6877_(Player player) {
        if (player.m_9236_().f_46443_ || carried.m_41619_()) return;
        if (!player.m_150109_().m_36054_(carried)) player.m_36176_(carried, false);
        carried = ItemStack.f_41583_;
    }
}
