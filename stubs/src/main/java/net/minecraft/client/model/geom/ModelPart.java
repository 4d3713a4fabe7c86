// Stand-in for Minecraft 1.20.1's net.minecraft.client.model.geom.ModelPart (host, not served here): a baked model part; no
// cubes are kept, nothing draws.
package net.minecraft.client.model.geom;

public final class ModelPart {
}
