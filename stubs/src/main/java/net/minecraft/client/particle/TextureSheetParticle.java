// Stand-in for Minecraft 1.20.1's net.minecraft.client.particle.TextureSheetParticle (host, not served here): a particle drawn
// as one quad of a sprite from its set; here it keeps the sprite and draws nothing.
package net.minecraft.client.particle;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;

public abstract class TextureSheetParticle extends Particle {
    protected TextureAtlasSprite f_108321_;

    protected TextureSheetParticle(ClientLevel level, double x, double y, double z) {
        super(level, x, y, z);
    }

    /** pickSprite */
    public void m_108335_(SpriteSet sprites) {
        f_108321_ = sprites.m_5819_(0, 1);
    }

    @Override
    public void m_5744_(VertexConsumer buffer, Camera camera, float partialTick) {
    }
}
