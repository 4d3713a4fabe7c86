/*
 * Finds the MindNutrientPower.Factory compiled against Create by looking it up through
 * ServiceLoader, but only when the caller reports Create as loaded, and lets client setup register
 * through that same lookup.
 */
package com.sx.sporeaimod.compat;

import com.mojang.logging.LogUtils;
import com.sx.sporeaimod.kinetics.MindNutrientPower;

import java.util.Optional;
import java.util.ServiceLoader;

import net.minecraftforge.eventbus.api.IEventBus;

import org.slf4j.Logger;

/**
 * Create 是可选依赖。没有 Create 时 load 返回空、什么也不注册；有 Create 时通过 ServiceLoader 取得
 * 针对 Create 编译的 MindNutrientPower.Factory，找不到实现时记一条警告并同样返回空。
 */
public final class CreateCompatLoader {
    private static final Logger LOGGER = LogUtils.getLogger();

    private CreateCompatLoader() {
    }

    public static Optional<MindNutrientPower.Factory> load(boolean createLoaded) {
        if (!createLoaded) return Optional.empty();
        // findFirst takes the first provider listed in the service files visible to this class's
        // loader; each call to load builds a fresh ServiceLoader, so registerClient works with a
        // factory instance of its own.
        Optional<MindNutrientPower.Factory> factory = ServiceLoader.load(MindNutrientPower.Factory.class,
                CreateCompatLoader.class.getClassLoader()).findFirst();
        if (factory.isEmpty()) LOGGER.warn("Create is loaded, but no mind kinetics integration is present; the resonance drive stays off");
        return factory;
    }

    public static void registerClient(boolean createLoaded, IEventBus modEventBus) {
        load(createLoaded).ifPresent(factory -> factory.registerClient(modEventBus));
    }
}
