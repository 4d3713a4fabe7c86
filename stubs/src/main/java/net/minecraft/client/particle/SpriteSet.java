// Stand-in for Minecraft 1.20.1's net.minecraft.client.particle.SpriteSet (host, not served here): a particle's sprites; none are loaded here.
package net.minecraft.client.particle;

public interface SpriteSet {
}
