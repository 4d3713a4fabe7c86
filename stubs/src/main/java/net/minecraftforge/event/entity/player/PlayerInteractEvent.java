// Stand-in for Forge 47's net.minecraftforge.event.entity.player.PlayerInteractEvent (host, not served here): clicks on entities,
// items and blocks; a cancelled one stops the vanilla action and the host uses the cancellation result.
package net.minecraftforge.event.entity.player;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.eventbus.api.Cancelable;

public class PlayerInteractEvent extends PlayerEvent {
    private final InteractionHand hand;
    private final BlockPos pos;
    private final ItemStack stack;
    private InteractionResult cancellationResult = InteractionResult.PASS;

    /** stack is what the player holds in hand. */
    public PlayerInteractEvent(Player player, InteractionHand hand, BlockPos pos, ItemStack stack) {
        super(player);
        this.hand = hand;
        this.pos = pos;
        this.stack = stack;
    }

    public InteractionHand getHand() {
        return hand;
    }

    /**
     * This returns the stack given to the constructor, whereas Forge reads the player's item in
     * this hand on each call, so a hand change after posting shows only in Forge.
     */
    public ItemStack getItemStack() {
        return stack;
    }

    public BlockPos getPos() {
        return pos;
    }

    public Level getLevel() {
        return getEntity().m_9236_();
    }

    public void setCancellationResult(InteractionResult result) {
        this.cancellationResult = result;
    }

    @Cancelable
    public static class EntityInteract extends PlayerInteractEvent {
        private final Entity target;

        public EntityInteract(Player player, InteractionHand hand, Entity target, ItemStack stack) {
            super(player, hand, target.m_20183_(), stack);
            this.target = target;
        }

        public Entity getTarget() {
            return target;
        }
    }

    @Cancelable
    public static class RightClickItem extends PlayerInteractEvent {
        public RightClickItem(Player player, InteractionHand hand, ItemStack stack) {
            super(player, hand, player.m_20183_(), stack);
        }
    }

    @Cancelable
    public static class RightClickBlock extends PlayerInteractEvent {
        public RightClickBlock(Player player, InteractionHand hand, BlockPos pos, ItemStack stack) {
            super(player, hand, pos, stack);
        }
    }

    @Cancelable
    public static class LeftClickBlock extends PlayerInteractEvent {
        public LeftClickBlock(Player player, BlockPos pos, ItemStack stack) {
            super(player, InteractionHand.MAIN_HAND, pos, stack);
        }
    }
}
