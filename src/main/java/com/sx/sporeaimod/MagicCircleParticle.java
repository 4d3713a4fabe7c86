/*
 * A client-side particle that shows a sprite from a sprite set. Provider is the factory for a
 * particle type: it holds the sprite set handed to it and builds one particle at the requested
 * position for each spawn request. The speeds the Provider receives are dropped, so motion comes
 * only from the superclass defaults.
 */
package com.sx.sporeaimod;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.core.particles.SimpleParticleType;

/**
 * 拟人化仪式脚下的魔法阵粒子：取自 particles/magic_circle.json 的贴图，画在半透明粒子图集上。
 */
public class MagicCircleParticle extends TextureSheetParticle {
    protected MagicCircleParticle(ClientLevel level, double x, double y, double z, SpriteSet sprites) {
        super(level, x, y, z);
        // The sprite set is bound at construction, before the particle is ever drawn.
        m_108335_(sprites);
    }

    @Override
    public ParticleRenderType m_7556_() {
        return ParticleRenderType.f_107431_;
    }

    public static class Provider implements ParticleProvider<SimpleParticleType> {
        private final SpriteSet sprites;

        public Provider(SpriteSet sprites) {
            this.sprites = sprites;
        }

        @Override
        public Particle m_6966_(SimpleParticleType type, ClientLevel level, double x, double y, double z,
                                double xSpeed, double ySpeed, double zSpeed) {
            // The three speed arguments are not passed on, so every particle starts with the
            // superclass's default motion.
            return new MagicCircleParticle(level, x, y, z, sprites);
        }
    }
}
