// Stand-in for Minecraft 1.20.1's net.minecraft.client.particle.SpriteSet (host, not served here): a particle's sprites, as its
// texture list in assets/<namespace>/particles/<name>.json names them.
package net.minecraft.client.particle;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;

public interface SpriteSet {
    /** get(age, lifetime): the sprite for that point of a particle's life */
    TextureAtlasSprite m_5819_(int age, int lifetime);
}
