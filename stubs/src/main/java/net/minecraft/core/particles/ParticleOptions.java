// Stand-in for Minecraft 1.20.1's net.minecraft.core.particles.ParticleOptions (host, not served here): a particle to emit.
package net.minecraft.core.particles;

public interface ParticleOptions {
}
