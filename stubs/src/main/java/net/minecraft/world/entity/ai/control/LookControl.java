// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.ai.control.LookControl (host, not served here): turns the mob's head and body toward a target at once.
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;

public class LookControl {
    private final Mob mob;

    public LookControl(Mob mob) {
        this.mob = mob;
    }

    /** setLookAt(entity, yMaxRotSpeed, xMaxRotAngle) */
    public void m_24960_(Entity entity, float yMaxRotSpeed, float xMaxRotAngle) {
        double dx = entity.m_20185_() - mob.m_20185_();
        double dy = entity.m_20188_() - mob.m_20188_();
        double dz = entity.m_20189_() - mob.m_20189_();
        float yRot = (float) (Math.atan2(dz, dx) * 180.0 / Math.PI) - 90.0F;
        float xRot = (float) -(Math.atan2(dy, Math.sqrt(dx * dx + dz * dz)) * 180.0 / Math.PI);
        mob.m_146922_(yRot);
        mob.m_146926_(Math.max(-xMaxRotAngle, Math.min(xMaxRotAngle, xRot)));
        mob.m_5616_(yRot);
    }
}
