// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.Mob (host, not served here): a living entity with a target, goals (run each server tick), navigation and look control.
package net.minecraft.world.entity;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.LookControl;
import net.minecraft.world.entity.ai.goal.GoalSelector;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.ai.sensing.Sensing;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class Mob extends LivingEntity {
    /** goalSelector */
    protected final GoalSelector f_21345_ = new GoalSelector();
    /** targetSelector */
    protected final GoalSelector f_21346_ = new GoalSelector();
    private final PathNavigation navigation = new PathNavigation(this);
    private final LookControl lookControl = new LookControl(this);
    private final Sensing sensing = new Sensing(this);
    private LivingEntity target;
    private boolean noAi;

    public Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
        if (level != null && !level.f_46443_) {
            m_8099_();
        }
    }

    /** createMobAttributes */
    public static AttributeSupplier.Builder m_21552_() {
        return LivingEntity.m_21183_().m_22268_(Attributes.f_22277_, 16.0);
    }

    /** registerGoals */
    protected void m_8099_() {
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (!noAi) {
            if (!m_9236_().f_46443_) {
                f_21346_.tick();
                f_21345_.tick();
            }
            // Navigation ticks here on client and server alike, while in the game it runs, along
            // with sensing and the move, look and jump controls, only in the server AI step.
            navigation.tick();
        }
    }

    /** setTarget */
    public void m_6710_(LivingEntity target) {
        if (!eventHooks.onChangeTarget(this, target)) this.target = target;
    }

    /** getTarget */
    public LivingEntity m_5448_() { return target; }

    /** getNavigation */
    public PathNavigation m_21573_() { return navigation; }

    public PathNavigation getNavigation() { return navigation; }

    /** getLookControl */
    public LookControl m_21563_() { return lookControl; }

    /** getSensing */
    public Sensing m_21574_() { return sensing; }

    /** getMaxHeadXRot */
    public int m_8132_() { return 40; }

    /** setNoAi */
    public void m_21557_(boolean noAi) { this.noAi = noAi; }

    /** doHurtTarget: hits with the attack damage attribute. */
    public boolean m_7327_(Entity target) {
        AttributeInstance attack = m_21051_(Attributes.f_22281_);
        float damage = attack == null ? 0.0F : (float) attack.m_22135_();
        // Only the attribute value is dealt here, while the game also adds enchantment damage,
        // knockback and fire aspect to a mob attack.
        boolean hurt = target.m_6469_(new DamageSource("mob", this), damage);
        if (hurt) {
            m_21335_(target);
        }
        return hurt;
    }

    @Override
    public InteractionResult m_6096_(Player player, InteractionHand hand) {
        return m_6071_(player, hand);
    }

    /** mobInteract */
    protected InteractionResult m_6071_(Player player, InteractionHand hand) {
        return InteractionResult.PASS;
    }
}
