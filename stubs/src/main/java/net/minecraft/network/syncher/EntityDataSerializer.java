// Stand-in for Minecraft 1.20.1's net.minecraft.network.syncher.EntityDataSerializer (host, not served here): names a synced value's type.
package net.minecraft.network.syncher;

public interface EntityDataSerializer<T> {
    Class<T> type();
}
