// Stand-in for Minecraft 1.20.1's net.minecraft.client.particle.ParticleProvider (host, not served here): makes a particle for given options.
package net.minecraft.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.ParticleOptions;

@FunctionalInterface
public interface ParticleProvider<T extends ParticleOptions> {
    Particle createParticle(T options, ClientLevel level, double x, double y, double z, double xSpeed,
            double ySpeed, double zSpeed);
}
