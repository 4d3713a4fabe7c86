// Stand-in for Forge 47's net.minecraftforge.eventbus.api.EventPriority (host, not served here): listener order, first to last.
package net.minecraftforge.eventbus.api;

public enum EventPriority {
    HIGHEST,
    HIGH,
    NORMAL,
    LOW,
    LOWEST
}
