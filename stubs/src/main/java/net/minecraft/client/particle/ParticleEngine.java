// Stand-in for Minecraft 1.20.1's net.minecraft.client.particle.ParticleEngine (host, not served here): only the sprite-set provider registration type.
package net.minecraft.client.particle;

import net.minecraft.core.particles.ParticleOptions;

public final class ParticleEngine {
    private ParticleEngine() {
    }

    @FunctionalInterface
    public interface SpriteParticleRegistration<T extends ParticleOptions> {
        ParticleProvider<T> create(SpriteSet sprites);
    }
}
