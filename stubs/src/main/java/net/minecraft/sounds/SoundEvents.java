// Stand-in for Minecraft 1.20.1's net.minecraft.sounds.SoundEvents (host, not served here): the sounds the mod plays, named by their SRG field ids.
package net.minecraft.sounds;

import net.minecraft.resources.ResourceLocation;

public final class SoundEvents {
    public static final SoundEvent f_11675_ = sound("f_11675_");
    public static final SoundEvent f_11860_ = sound("f_11860_");
    public static final SoundEvent f_11862_ = sound("f_11862_");
    public static final SoundEvent f_11887_ = sound("f_11887_");
    public static final SoundEvent f_11894_ = sound("f_11894_");
    public static final SoundEvent f_11912_ = sound("f_11912_");
    public static final SoundEvent f_11913_ = sound("f_11913_");
    public static final SoundEvent f_11970_ = sound("f_11970_");
    public static final SoundEvent f_11983_ = sound("f_11983_");
    public static final SoundEvent f_12090_ = sound("f_12090_");
    public static final SoundEvent f_12275_ = sound("f_12275_");
    public static final SoundEvent f_12323_ = sound("f_12323_");
    public static final SoundEvent f_12388_ = sound("f_12388_");
    public static final SoundEvent f_12436_ = sound("f_12436_");
    public static final SoundEvent f_12507_ = sound("f_12507_");
    public static final SoundEvent f_12513_ = sound("f_12513_");
    public static final SoundEvent f_12553_ = sound("f_12553_");
    public static final SoundEvent f_12555_ = sound("f_12555_");
    public static final SoundEvent f_12556_ = sound("f_12556_");
    public static final SoundEvent f_12563_ = sound("f_12563_");
    public static final SoundEvent f_144206_ = sound("f_144206_");
    public static final SoundEvent f_215735_ = sound("f_215735_");
    public static final SoundEvent f_215740_ = sound("f_215740_");
    public static final SoundEvent f_215750_ = sound("f_215750_");
    public static final SoundEvent f_215762_ = sound("f_215762_");
    public static final SoundEvent f_215771_ = sound("f_215771_");

    private SoundEvents() {
    }

    /**
     * The location is minecraft: plus the field id, e.g. minecraft:f_11675_, not Minecraft's
     * dotted sound name, and no sound enters a registry as Minecraft's do.
     */
    private static SoundEvent sound(String name) {
        return new SoundEvent(new ResourceLocation("minecraft", name));
    }
}
