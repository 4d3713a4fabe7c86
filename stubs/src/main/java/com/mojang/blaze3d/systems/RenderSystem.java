// Stand-in for Minecraft 1.20.1's com.mojang.blaze3d.systems.RenderSystem (host, not served here): nothing renders, lighting calls are no-ops.
package com.mojang.blaze3d.systems;

import org.joml.Vector3f;

public final class RenderSystem {
    private RenderSystem() {
    }

    public static void setShaderLights(Vector3f light0, Vector3f light1) {
    }

    public static void setupGui3DDiffuseLighting(Vector3f light0, Vector3f light1) {
    }
}
