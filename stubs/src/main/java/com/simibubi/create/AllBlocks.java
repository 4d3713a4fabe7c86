// Stand-in for Create 0.5.1's registrations (com.simibubi.create.AllBlocks, AllBlockEntityTypes; host mod, not served
// here): the hand crank create:hand_crank, its item and its block entity type, registered by the host before the mods load.
package com.simibubi.create;

import com.simibubi.create.content.kinetics.crank.HandCrankBlock;
import com.simibubi.create.content.kinetics.crank.HandCrankBlockEntity;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.entity.BlockEntityType;

public final class AllBlocks {
    public static final HandCrankBlock HAND_CRANK = new HandCrankBlock();
    public static final BlockEntityType<HandCrankBlockEntity> HAND_CRANK_BLOCK_ENTITY = BlockEntityType.Builder
            .<HandCrankBlockEntity>m_155273_(HAND_CRANK::m_142194_, HAND_CRANK).m_58966_(null);

    private AllBlocks() {
    }

    public static void register() {
        ResourceLocation id = new ResourceLocation("create", "hand_crank");
        BuiltInRegistries.f_256975_.register(id, HAND_CRANK);
        BuiltInRegistries.f_257033_.register(id, new BlockItem(HAND_CRANK, new Item.Properties()));
    }
}
