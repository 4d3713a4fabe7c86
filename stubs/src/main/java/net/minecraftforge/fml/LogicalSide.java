// Stand-in for Forge 47's net.minecraftforge.fml.LogicalSide (host, not served here): the logical side of a tick.
package net.minecraftforge.fml;

public enum LogicalSide {
    CLIENT,
    SERVER
}
