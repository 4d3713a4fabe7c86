// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.ai.goal.RandomLookAroundGoal (host, not served here): now and then turns to a random direction.
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;
import java.util.concurrent.ThreadLocalRandom;
import net.minecraft.world.entity.Mob;

public class RandomLookAroundGoal extends Goal {
    private final Mob mob;

    public RandomLookAroundGoal(Mob mob) {
        this.mob = mob;
        m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean m_8036_() { return ThreadLocalRandom.current().nextFloat() < 0.02F; }

    @Override
    public void m_8056_() {
        float yRot = ThreadLocalRandom.current().nextFloat() * 360.0F;
        mob.m_146922_(yRot);
        mob.m_5616_(yRot);
    }
}
