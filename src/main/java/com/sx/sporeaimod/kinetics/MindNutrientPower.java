package com.sx.sporeaimod.kinetics;

import com.sx.sporeaimod.HiveConfig;

import net.minecraftforge.eventbus.api.IEventBus;

/**
 * 心智养分换算成 Create 应力（SU）：每点养分 mindDriveStressPerNutrient，单个共鸣驱动器最多 mindDriveMaxStressSU。
 * 例如默认 4.0 SU/养分，2000 养分正好是上限 8000 SU。
 */
public final class MindNutrientPower {
    private MindNutrientPower() {
    }

    public static double capacitySU(int nutrients) {
        return Math.min(HiveConfig.MIND_DRIVE_MAX_STRESS_SU.get(),
                Math.max(0, nutrients) * HiveConfig.MIND_DRIVE_STRESS_PER_NUTRIENT.get());
    }

    /**
     * The Create side of mind kinetics (the resonance drive block, the crank work): CreateMindKinetics,
     * listed in META-INF/services; CreateCompatLoader loads it only when Create is loaded.
     */
    public interface Factory {
        /** Registers the drive's block, item and block entity on the mod bus, and the crank work. */
        void register(IEventBus modEventBus);

        /** Registers the drive's client renderers and screens on the mod bus. */
        void registerClient(IEventBus modEventBus);
    }
}
