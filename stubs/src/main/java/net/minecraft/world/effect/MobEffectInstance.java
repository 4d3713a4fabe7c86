// Stand-in for Minecraft 1.20.1's net.minecraft.world.effect.MobEffectInstance (host, not served here): an effect with duration and amplifier.
package net.minecraft.world.effect;

public class MobEffectInstance {
    private final MobEffect effect;
    private int duration;
    private final int amplifier;
    private final boolean ambient;
    private final boolean visible;
    private final boolean showIcon;

    public MobEffectInstance(MobEffect effect, int duration) {
        this(effect, duration, 0);
    }

    public MobEffectInstance(MobEffect effect, int duration, int amplifier) {
        this(effect, duration, amplifier, false, true);
    }

    public MobEffectInstance(MobEffect effect, int duration, int amplifier, boolean ambient, boolean visible) {
        this(effect, duration, amplifier, ambient, visible, visible);
    }

    public MobEffectInstance(MobEffect effect, int duration, int amplifier, boolean ambient, boolean visible, boolean showIcon) {
        this.effect = effect;
        this.duration = duration;
        this.amplifier = amplifier;
        this.ambient = ambient;
        this.visible = visible;
        this.showIcon = showIcon;
    }

    public MobEffect m_19544_() { return effect; }
    public int m_19557_() { return duration; }
    public int m_19564_() { return amplifier; }
    public boolean m_19571_() { return ambient; }
    public boolean m_19572_() { return visible; }
    public boolean m_19575_() { return showIcon; }

    /** Counts one tick down (-1 lasts forever); false once the effect has run out. */
    public boolean tickDown() {
        // Only the duration counts down here; Minecraft's tick also applies the effect to the
        // entity.
        if (duration == -1) {
            return true;
        }
        if (duration > 0) {
            duration--;
        }
        return duration > 0;
    }

    /**
     * Unlike Minecraft, prints " x 1" at amplifier 0, shows raw ticks and leaves out the particle
     * and icon flags.
     */
    @Override
    public String toString() {
        return effect + " x " + (amplifier + 1) + ", Duration: " + duration;
    }
}
