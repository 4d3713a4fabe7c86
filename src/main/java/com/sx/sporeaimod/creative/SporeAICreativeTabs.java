/*
 * Registers one creative tab under the spore_ai namespace, with the hive totem as its icon and the
 * hive totem followed by the mind storage module as its contents.
 */
package com.sx.sporeaimod.creative;

import com.sx.sporeaimod.Sporeai;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.RegistryObject;

/**
 * 本模组的创造模式物品栏：蜂巢图腾与心智存储模块。
 */
public final class SporeAICreativeTabs {
    /**
     * Nothing declared on TABS exists in the game until register attaches it to the mod event bus.
     */
    private static final DeferredRegister<CreativeModeTab> TABS = DeferredRegister.create(Registries.f_279569_, "spore_ai");

    /**
     * The icon and contents are given as lambdas, so Sporeai.HIVE_TOTEM and MIND_STORAGE_MODULE
     * are read when the tab is built or shown, not when this class loads.
     */
    public static final RegistryObject<CreativeModeTab> SPORE_AI = TABS.register("spore_ai", () -> CreativeModeTab.builder()
            .m_257941_(Component.m_237115_("itemGroup.spore_ai"))
            .m_257737_(() -> new ItemStack(Sporeai.HIVE_TOTEM.get()))
            .m_257501_((parameters, output) -> {
                output.m_246342_(new ItemStack(Sporeai.HIVE_TOTEM.get()));
                output.m_246342_(new ItemStack(Sporeai.MIND_STORAGE_MODULE.get()));
            })
            .m_257652_());

    private SporeAICreativeTabs() {
    }

    /**
     * Must be given the mod event bus during mod construction; without this call SPORE_AI has no
     * registered value behind it.
     */
    public static void register(IEventBus modEventBus) {
        TABS.register(modEventBus);
    }
}
