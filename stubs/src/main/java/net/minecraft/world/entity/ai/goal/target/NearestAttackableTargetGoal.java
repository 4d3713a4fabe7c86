// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal (host, not served here): picks the nearest matching entity in follow range as the target.
package net.minecraft.world.entity.ai.goal.target;

import java.util.Comparator;
import java.util.EnumSet;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Predicate;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;

public class NearestAttackableTargetGoal<T extends LivingEntity> extends Goal {
    protected final Mob mob;
    protected final Class<T> targetType;
    private final int randomInterval;
    private final boolean mustSee;
    private final Predicate<LivingEntity> selector;
    private LivingEntity target;

    /**
     * mustReach is ignored here, while in Minecraft it requires a path to the target.
     */
    public NearestAttackableTargetGoal(Mob mob, Class<T> targetType, int randomInterval, boolean mustSee, boolean mustReach,
                                       Predicate<LivingEntity> selector) {
        this.mob = mob;
        this.targetType = targetType;
        this.randomInterval = randomInterval;
        this.mustSee = mustSee;
        this.selector = selector;
        m_7021_(EnumSet.of(Flag.TARGET));
    }

    @Override
    public boolean m_8036_() {
        if (randomInterval > 0 && ThreadLocalRandom.current().nextInt(randomInterval) != 0) {
            return false;
        }
        AttributeInstance range = mob.m_21051_(Attributes.f_22277_);
        double distance = range == null ? 16.0 : range.m_22135_();
        // The box grows by the range on every axis, while Minecraft grows it only 4 blocks
        // vertically.
        target = mob.m_9236_().m_6443_(targetType, mob.m_20191_().m_82400_(distance), e -> e != mob && e.m_6084_()
                        && (!mustSee || mob.m_21574_().m_148306_(e)) && (selector == null || selector.test(e)))
                .stream().min(Comparator.comparingDouble(mob::m_20280_)).orElse(null);
        return target != null;
    }

    @Override
    public void m_8056_() { mob.m_6710_(target); }
}
