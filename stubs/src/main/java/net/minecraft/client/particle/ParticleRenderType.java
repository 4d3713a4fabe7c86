// Stand-in for Minecraft 1.20.1's net.minecraft.client.particle.ParticleRenderType (host, not served here): the sheet a
// particle is drawn from; only the one the mod names.
package net.minecraft.client.particle;

public interface ParticleRenderType {
    /** PARTICLE_SHEET_TRANSLUCENT */
    ParticleRenderType f_107431_ = new ParticleRenderType() {
        @Override
        public String toString() {
            return "PARTICLE_SHEET_TRANSLUCENT";
        }
    };
}
