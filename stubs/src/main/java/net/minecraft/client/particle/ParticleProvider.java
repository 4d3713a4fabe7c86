// Stand-in for Minecraft 1.20.1's net.minecraft.client.particle.ParticleProvider (host, not served here): makes a particle for given options.
package net.minecraft.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.ParticleOptions;

@FunctionalInterface
public interface ParticleProvider<T extends ParticleOptions> {
    /** createParticle */
    Particle m_6966_(T options, ClientLevel level, double x, double y, double z, double xSpeed,
            double ySpeed, double zSpeed);
}
