package com.sx.sporeaimod;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.core.particles.SimpleParticleType;

/**
 * 拟人化仪式脚下的魔法阵粒子。在这个宿主替身里不绘制，只保留位置。
 */
public class MagicCircleParticle extends Particle {
    protected MagicCircleParticle(ClientLevel level, double x, double y, double z) {
        super(level, x, y, z);
    }

    public static class Provider implements ParticleProvider<SimpleParticleType> {
        /** No sprites are drawn here, so the set is not kept. */
        public Provider(SpriteSet sprites) {
        }

        @Override
        public Particle createParticle(SimpleParticleType type, ClientLevel level, double x, double y, double z,
                                       double xSpeed, double ySpeed, double zSpeed) {
            return new MagicCircleParticle(level, x, y, z);
        }
    }
}
