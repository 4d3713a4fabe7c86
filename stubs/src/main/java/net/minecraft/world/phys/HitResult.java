// Stand-in for Minecraft 1.20.1's net.minecraft.world.phys.HitResult (host, not served here): what a look ray hit.
package net.minecraft.world.phys;

public abstract class HitResult {
    protected final Vec3 location;

    protected HitResult(Vec3 location) {
        this.location = location;
    }
}
