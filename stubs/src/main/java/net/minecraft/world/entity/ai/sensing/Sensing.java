// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.ai.sensing.Sensing (host, not served here): line of sight, which here is "alive in the same level" (no block ray cast).
package net.minecraft.world.entity.ai.sensing;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;

public class Sensing {
    private final Mob mob;

    public Sensing(Mob mob) {
        this.mob = mob;
    }

    /** hasLineOfSight */
    public boolean m_148306_(Entity entity) {
        return entity.m_6084_() && entity.m_9236_() == mob.m_9236_();
    }
}
