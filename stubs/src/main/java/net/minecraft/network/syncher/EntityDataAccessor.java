// Stand-in for Minecraft 1.20.1's net.minecraft.network.syncher.EntityDataAccessor (host, not served here): a data slot's id and serializer.
package net.minecraft.network.syncher;

public record EntityDataAccessor<T>(int id, EntityDataSerializer<T> serializer) {
}
