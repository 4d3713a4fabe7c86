// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.ai.navigation.PathNavigation (host, not served here): walks the mob straight at its destination (no path finding).
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.Vec3;

public class PathNavigation {
    private final Mob mob;
    private Vec3 destination;
    private Entity followed;
    private double speed;

    public PathNavigation(Mob mob) {
        this.mob = mob;
    }

    /** moveTo(x, y, z, speed) */
    public boolean m_26519_(double x, double y, double z, double speed) {
        this.destination = new Vec3(x, y, z);
        this.followed = null;
        this.speed = speed;
        // This is always true here, while Minecraft returns false when no path is found.
        return true;
    }

    /** moveTo(entity, speed) */
    public boolean m_5624_(Entity entity, double speed) {
        this.destination = null;
        this.followed = entity;
        this.speed = speed;
        return true;
    }

    /** stop */
    public void m_26573_() {
        destination = null;
        followed = null;
    }

    public void stop() { m_26573_(); }

    /** isDone */
    public boolean m_26571_() {
        return destination == null && followed == null;
    }

    /** One tick: steps speed x movement speed blocks toward the destination. */
    public void tick() {
        if (followed != null && (followed.m_213877_() || followed.m_9236_() != mob.m_9236_())) {
            m_26573_();
        }
        Vec3 target = followed != null ? followed.m_20182_() : destination;
        if (target == null) {
            return;
        }
        AttributeInstance movement = mob.m_21051_(Attributes.f_22279_);
        double step = speed * (movement == null ? 0.7 : movement.m_22135_());
        Vec3 from = mob.m_20182_();
        double distance = from.m_82554_(target);
        if (distance <= step) {
            // The stub moves the mob by setting its position, so blocks and gravity don't stop it,
            // unlike Minecraft's move control.
            mob.m_6034_(target.f_82479_, target.f_82480_, target.f_82481_);
            m_26573_();
        } else {
            Vec3 next = from.m_82549_(target.m_82546_(from).m_82490_(step / distance));
            mob.m_6034_(next.f_82479_, next.f_82480_, next.f_82481_);
        }
    }
}
