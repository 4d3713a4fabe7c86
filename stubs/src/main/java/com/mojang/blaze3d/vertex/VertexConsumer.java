// Stand-in for Minecraft 1.20.1's com.mojang.blaze3d.vertex.VertexConsumer (host, not served here): where vertices are drawn;
// nothing draws here.
package com.mojang.blaze3d.vertex;

public interface VertexConsumer {
}
