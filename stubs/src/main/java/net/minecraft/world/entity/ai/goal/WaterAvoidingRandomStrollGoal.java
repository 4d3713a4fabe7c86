// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal (host, not served here): now and then walks to a random spot nearby.
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;
import java.util.concurrent.ThreadLocalRandom;
import net.minecraft.world.entity.PathfinderMob;

public class WaterAvoidingRandomStrollGoal extends Goal {
    private final PathfinderMob mob;
    private final double speedModifier;

    public WaterAvoidingRandomStrollGoal(PathfinderMob mob, double speedModifier) {
        this.mob = mob;
        this.speedModifier = speedModifier;
        m_7021_(EnumSet.of(Flag.MOVE));
    }

    /** canUse: about once in 120 ticks while not already walking. */
    @Override
    public boolean m_8036_() {
        return mob.m_21573_().m_26571_() && ThreadLocalRandom.current().nextInt(120) == 0;
    }

    @Override
    public boolean m_8045_() { return !mob.m_21573_().m_26571_(); }

    @Override
    public void m_8056_() {
        ThreadLocalRandom random = ThreadLocalRandom.current();
        mob.m_21573_().m_26519_(mob.m_20185_() + random.nextInt(-10, 11), mob.m_20186_(),
                mob.m_20189_() + random.nextInt(-10, 11), speedModifier);
    }

    @Override
    public void m_8041_() { mob.m_21573_().m_26573_(); }
}
