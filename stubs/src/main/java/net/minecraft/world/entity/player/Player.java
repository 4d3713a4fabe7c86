// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.player.Player (host, not served here): a player with profile and inventory; collects the chat and action-bar messages sent to it.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class Player extends LivingEntity {
    private final GameProfile gameProfile;
    private final Inventory inventory = new Inventory(this);
    /** inventoryMenu */
    public final InventoryMenu f_36095_;
    /** containerMenu: the open menu, the inventory menu when none is open */
    public AbstractContainerMenu f_36096_;
    private final List<Component> chatMessages = new CopyOnWriteArrayList<>();
    private final List<Component> actionBarMessages = new CopyOnWriteArrayList<>();
    private boolean creative;
    private boolean spectator;

    public Player(Level level, BlockPos pos, float yRot, GameProfile gameProfile) {
        super(EntityType.f_20532_, level);
        this.gameProfile = gameProfile;
        m_20084_(gameProfile.getId());
        m_7678_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5, yRot, 0.0F);
        this.f_36095_ = new InventoryMenu(inventory);
        this.f_36096_ = f_36095_;
    }

    /** getInventory */
    public Inventory m_150109_() { return inventory; }

    /** getGameProfile */
    public GameProfile m_36316_() { return gameProfile; }

    @Override
    public Component m_7755_() { return Component.m_237113_(gameProfile.getName()); }

    /** isCreative */
    public boolean m_7500_() { return creative; }

    @Override
    public boolean m_5833_() { return spectator; }

    /** displayClientMessage: action bar or chat. */
    public void m_5661_(Component message, boolean actionBar) {
        (actionBar ? actionBarMessages : chatMessages).add(message);
    }

    /** sendSystemMessage: to chat. */
    public void m_213846_(Component message) { chatMessages.add(message); }

    /** Chat lines received so far, oldest first. */
    public List<Component> chatMessages() { return List.copyOf(chatMessages); }

    /** Action-bar lines received so far, oldest first. */
    public List<Component> actionBarMessages() { return List.copyOf(actionBarMessages); }

    /** closeContainer */
    public void m_6915_() { f_36096_ = f_36095_; }

    /** drop: throws the stack from the eyes as an item entity. */
    public ItemEntity m_36176_(ItemStack stack, boolean includeThrowerName) {
        if (stack.m_41619_()) {
            return null;
        }
        ItemEntity item = new ItemEntity(m_9236_(), m_20185_(), m_20188_() - 0.3, m_20189_(), stack);
        item.m_32010_(40);
        m_9236_().m_7967_(item);
        return item;
    }

    @Override
    public ItemStack m_6844_(EquipmentSlot slot) {
        return switch (slot) {
            case MAINHAND -> inventory.m_36056_();
            case OFFHAND -> inventory.f_35976_.get(0);
            default -> inventory.f_35975_.get(slot.m_20749_());
        };
    }

    @Override
    public void m_8061_(EquipmentSlot slot, ItemStack stack) {
        switch (slot) {
            case MAINHAND -> inventory.f_35974_.set(inventory.f_35977_, stack);
            case OFFHAND -> inventory.f_35976_.set(0, stack);
            default -> inventory.f_35975_.set(slot.m_20749_(), stack);
        }
    }
}
