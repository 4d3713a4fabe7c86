// Stand-in for Minecraft 1.20.1's net.minecraft.world.InteractionResult (host, not served here): how an interaction ended.
package net.minecraft.world;

public enum InteractionResult {
    SUCCESS,
    CONSUME,
    PASS,
    FAIL
}
