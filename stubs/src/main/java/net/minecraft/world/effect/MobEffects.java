// Stand-in for Minecraft 1.20.1's net.minecraft.world.effect.MobEffects (host, not served here): the vanilla effects the mod names, registered under their minecraft: ids.
package net.minecraft.world.effect;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public final class MobEffects {
    public static final MobEffect f_19596_ = register("speed");
    public static final MobEffect f_19597_ = register("slowness");
    public static final MobEffect f_19598_ = register("haste");
    public static final MobEffect f_19599_ = register("mining_fatigue");
    public static final MobEffect f_19600_ = register("strength");
    public static final MobEffect f_19604_ = register("nausea");
    public static final MobEffect f_19605_ = register("regeneration");
    public static final MobEffect f_19606_ = register("resistance");
    public static final MobEffect f_19607_ = register("fire_resistance");
    public static final MobEffect f_19608_ = register("water_breathing");
    public static final MobEffect f_19609_ = register("invisibility");
    public static final MobEffect f_19610_ = register("blindness");
    public static final MobEffect f_19611_ = register("night_vision");
    public static final MobEffect f_19613_ = register("weakness");
    public static final MobEffect f_19617_ = register("absorption");
    public static final MobEffect f_19619_ = register("glowing");
    public static final MobEffect f_216964_ = register("darkness");

    private MobEffects() {
    }

    /**
     * Each entry is a bare MobEffect: unlike Minecraft's, none has a category, colour, attribute
     * modifiers or per-tick action.
     */
    private static MobEffect register(String path) {
        return BuiltInRegistries.f_256974_.register(new ResourceLocation("minecraft", path), new MobEffect());
    }
}
