// Stand-in for Minecraft 1.20.1's net.minecraft.world.effect.MobEffect (host, not served here): a plain effect entry; its id lives in BuiltInRegistries.f_256974_.
package net.minecraft.world.effect;

import net.minecraft.core.registries.BuiltInRegistries;

public class MobEffect {
    @Override
    public String toString() {
        return String.valueOf(BuiltInRegistries.f_256974_.m_7981_(this));
    }
}
