// Stand-in for Minecraft 1.20.1's net.minecraft.network.syncher.EntityDataSerializers (host, not served here): the serializers the mod uses.
package net.minecraft.network.syncher;

public final class EntityDataSerializers {
    public static final EntityDataSerializer<Integer> f_135028_ = () -> Integer.class;
    public static final EntityDataSerializer<String> f_135030_ = () -> String.class;
    public static final EntityDataSerializer<Boolean> f_135035_ = () -> Boolean.class;

    private EntityDataSerializers() {
    }
}
