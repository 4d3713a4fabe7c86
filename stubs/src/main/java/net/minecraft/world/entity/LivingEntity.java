// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.LivingEntity (host, not served here): health, attributes, effects, equipment, hurt and death.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class LivingEntity extends Entity {
    /**
     * The one hook for the host's Forge stand-in: it posts LivingHurtEvent/LivingDeathEvent here.
     * The default changes nothing.
     */
    public static EventHooks eventHooks = new EventHooks() {
    };

    private final Map<Attribute, AttributeInstance> attributes;
    private final Map<MobEffect, MobEffectInstance> effects = new LinkedHashMap<>();
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private float health;
    private boolean dead;
    private LivingEntity lastHurtByMob;
    private LivingEntity lastHurtMob;
    private InteractionHand usedHand;
    /** swingingArm: the hand of the latest swing. */
    public InteractionHand f_20912_;
    /** yBodyRot */
    public float f_20883_;
    /** yHeadRot */
    public float f_20885_;
    /** yHeadRotO */
    public float f_20886_;

    public LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        AttributeSupplier supplier = DefaultAttributes.m_22297_(type);
        this.attributes = (supplier != null ? supplier : m_21183_().m_22265_()).createInstances();
        this.health = m_21233_();
    }

    /** createLivingAttributes */
    public static AttributeSupplier.Builder m_21183_() {
        return new AttributeSupplier.Builder()
                .m_22268_(Attributes.f_22276_, 20.0)
                .m_22268_(Attributes.f_22278_, 0.0)
                .m_22268_(Attributes.f_22279_, 0.7)
                .m_22268_(Attributes.f_22284_, 0.0)
                .m_22268_(Attributes.f_22285_, 0.0);
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        f_20886_ = f_20885_;
        Iterator<MobEffectInstance> it = effects.values().iterator();
        while (it.hasNext()) {
            if (!it.next().tickDown()) {
                it.remove();
            }
        }
    }

    // ---- health ----
    public float m_21223_() { return health; }

    public void m_21153_(float health) { this.health = Math.max(0.0F, Math.min(health, m_21233_())); }

    public float m_21233_() {
        AttributeInstance max = m_21051_(Attributes.f_22276_);
        return max == null ? 20.0F : (float) max.m_22135_();
    }

    /** heal */
    public void m_5634_(float amount) {
        if (health > 0.0F) {
            m_21153_(health + amount);
        }
    }

    @Override
    public boolean m_6084_() { return !m_213877_() && health > 0.0F; }

    /** hurt: lowers health (after the host's hurt hook); at 0 the entity dies. */
    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        if (m_213877_() || dead || health <= 0.0F) {
            return false;
        }
        amount = eventHooks.onHurt(this, source, amount);
        if (amount <= 0.0F) {
            return false;
        }
        if (source.m_7639_() instanceof LivingEntity attacker) {
            lastHurtByMob = attacker;
            attacker.lastHurtMob = this;
        }
        // The full amount comes off health here, with no armour, toughness, resistance or
        // absorption reduction and no invulnerability frames, all of which the game applies first.
        m_21153_(health - amount);
        if (health <= 0.0F) {
            m_6667_(source);
        }
        return true;
    }

    /** die: unless the death hook cancels it, drops the death loot; non-players then leave the level. */
    public void m_6667_(DamageSource source) {
        if (dead || m_213877_()) {
            return;
        }
        if (eventHooks.onDeath(this, source)) {
            return;
        }
        dead = true;
        // Looting is always 0 here, while the game works out a looting level from the killer
        // before dropping the death loot.
        m_7472_(source, 0, source.m_7639_() instanceof Player);
        if (!(this instanceof Player)) {
            // Non-players are discarded at once here, while in the game a dead mob stays for about
            // twenty ticks of death animation before it is removed.
            m_146870_();
        }
    }

    /** dropCustomDeathLoot */
    protected void m_7472_(DamageSource source, int looting, boolean recentlyHit) {
    }

    public LivingEntity m_21188_() { return lastHurtByMob; }

    public LivingEntity m_21214_() { return lastHurtMob; }

    /** setLastHurtMob */
    public void m_21335_(Entity target) {
        lastHurtMob = target instanceof LivingEntity living ? living : null;
    }

    // ---- attributes ----
    public AttributeInstance m_21051_(Attribute attribute) { return attributes.get(attribute); }

    /** getArmorValue */
    public int m_21230_() {
        AttributeInstance armor = m_21051_(Attributes.f_22284_);
        return armor == null ? 0 : (int) Math.floor(armor.m_22135_());
    }

    // ---- effects ----
    /** addEffect: replaces any instance of the same effect. */
    public boolean m_7292_(MobEffectInstance instance) {
        if (!m_7301_(instance)) {
            return false;
        }
        // The new instance simply overwrites the old one here, while the game merges it into an
        // existing instance of the same effect and keeps the stronger or longer values.
        effects.put(instance.m_19544_(), instance);
        return true;
    }

    /** canBeAffected */
    public boolean m_7301_(MobEffectInstance instance) { return true; }

    /** removeEffect */
    public boolean m_21195_(MobEffect effect) { return effects.remove(effect) != null; }

    /** removeAllEffects */
    public boolean m_21219_() {
        boolean any = !effects.isEmpty();
        effects.clear();
        return any;
    }

    /** getActiveEffects */
    public Collection<MobEffectInstance> m_21220_() { return Collections.unmodifiableCollection(effects.values()); }

    // ---- equipment ----
    /** getItemBySlot */
    public ItemStack m_6844_(EquipmentSlot slot) { return equipment.getOrDefault(slot, ItemStack.f_41583_); }

    /** setItemSlot */
    public void m_8061_(EquipmentSlot slot, ItemStack stack) { equipment.put(slot, stack); }

    /** getMainHandItem */
    public ItemStack m_21205_() { return m_6844_(EquipmentSlot.MAINHAND); }

    /** setItemInHand */
    public void m_21008_(InteractionHand hand, ItemStack stack) {
        m_8061_(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND, stack);
    }

    /** getArmorSlots: feet, legs, chest, head. */
    public Iterable<ItemStack> m_6168_() {
        List<ItemStack> out = new ArrayList<>();
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            if (slot.m_20743_() == EquipmentSlot.Type.ARMOR) {
                out.add(m_6844_(slot));
            }
        }
        return out;
    }

    /** startUsingItem */
    public void m_6672_(InteractionHand hand) { usedHand = hand; }

    /** stopUsingItem */
    public void m_5810_() { usedHand = null; }

    /** swing */
    public void m_6674_(InteractionHand hand) { f_20912_ = hand; }

    /** setYHeadRot */
    public void m_5616_(float yHeadRot) { f_20885_ = yHeadRot; }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128350_("Health", health);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        if (tag.m_128441_("Health")) {
            m_21153_(tag.m_128457_("Health"));
        }
    }

    /** Where the host's Forge stand-in posts LivingHurtEvent, LivingDeathEvent and LivingChangeTargetEvent. */
    public interface EventHooks {
        /** The amount to apply; 0 or less cancels the hurt. */
        default float onHurt(LivingEntity entity, DamageSource source, float amount) {
            return amount;
        }

        /** True cancels the death. */
        default boolean onDeath(LivingEntity entity, DamageSource source) {
            return false;
        }

        /** True cancels a mob's change of target. */
        default boolean onChangeTarget(LivingEntity entity, LivingEntity newTarget) {
            return false;
        }
    }
}
