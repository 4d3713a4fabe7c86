/*
 * Declares the deferred registers for blocks and block entity types under the "spore_ai" namespace
 * and adds one node block and its block entity type to them. register() attaches both registers to
 * the mod event bus. The block entity type is built lazily from WAR_NODE.get(), so it relies on
 * the block registry being filled before the block entity types are.
 */
package com.sx.sporeaimod;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/** Registers the war node block and its block entity on the mod bus. */
public final class WarTheaterRegistration {
    public static final DeferredRegister<Block> BLOCKS = DeferredRegister.create(ForgeRegistries.BLOCKS, "spore_ai");
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITY_TYPES =
            DeferredRegister.create(ForgeRegistries.BLOCK_ENTITY_TYPES, "spore_ai");
    /**
     * The block and its block entity type share the id "mind_war_node", each in its own registry.
     */
    public static final RegistryObject<Block> WAR_NODE = BLOCKS.register("mind_war_node", WarNodeBlock::new);
    /**
     * The supplier runs only during registration, which is why WAR_NODE.get() can be called inside
     * it but not when this field is initialised.
     */
    public static final RegistryObject<BlockEntityType<MindWarNodeBlockEntity>> WAR_NODE_BLOCK_ENTITY =
            BLOCK_ENTITY_TYPES.register("mind_war_node",
                    () -> BlockEntityType.Builder.m_155273_(MindWarNodeBlockEntity::new, WAR_NODE.get()).m_58966_(null));

    private WarTheaterRegistration() {}

    /**
     * Both registers must be attached here, otherwise none of their entries reach the game
     * registries.
     */
    public static void register(IEventBus modEventBus) {
        BLOCKS.register(modEventBus);
        BLOCK_ENTITY_TYPES.register(modEventBus);
    }

    /** A hard fungal growth that anchors an outpost node. */
    private static final class WarNodeBlock extends Block implements EntityBlock {
        WarNodeBlock() {
            super(BlockBehaviour.Properties.m_284310_().m_60913_(25.0F, 600.0F));
        }

        @Override
        public BlockEntity m_142194_(BlockPos pos, BlockState state) {
            // Each placed node gets its own block entity at that position and state.
            return new MindWarNodeBlockEntity(pos, state);
        }
    }
}
