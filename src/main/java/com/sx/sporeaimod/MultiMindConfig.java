package com.sx.sporeaimod;

import com.sx.sporeaimod.ai.MindAIProfilePermissionMode;

import net.minecraftforge.common.ForgeConfigSpec;

/**
 * The multi-mind settings under their own names. They are the HiveConfig entries themselves
 * (one config spec, one file), so saving or reloading HiveConfig is seen here as well.
 */
public final class MultiMindConfig {
    public static final ForgeConfigSpec.DoubleValue MIND_GIRL_SPORE_DAMAGE_MULTIPLIER = HiveConfig.MIND_GIRL_SPORE_DAMAGE_MULTIPLIER;
    public static final ForgeConfigSpec.EnumValue<MindAIProfilePermissionMode> AI_PROFILE_PERMISSION_MODE = HiveConfig.AI_PROFILE_PERMISSION_MODE;
    public static final ForgeConfigSpec.BooleanValue ENABLE_WORLD_MIND_REBIRTH = HiveConfig.ENABLE_WORLD_MIND_REBIRTH;
    public static final ForgeConfigSpec.EnumValue<MindLifecycleRules.WorldRebirthMode> WORLD_MIND_REBIRTH_MODE = HiveConfig.WORLD_MIND_REBIRTH_MODE;
    public static final ForgeConfigSpec.DoubleValue WORLD_MIND_REBIRTH_MINUTES = HiveConfig.WORLD_MIND_REBIRTH_MINUTES;

    private MultiMindConfig() {
    }
}
