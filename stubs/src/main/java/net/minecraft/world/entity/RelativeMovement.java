// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.RelativeMovement (host, not served here): which teleport coordinates are relative.
package net.minecraft.world.entity;

public enum RelativeMovement {
    X, Y, Z, Y_ROT, X_ROT
}
