// Stand-in for the host (Minecraft): an active status effect with duration and amplifier.
package net.minecraft.world.effect;

import net.minecraft.core.Holder;
import net.minecraft.world.entity.LivingEntity;

public class MobEffectInstance implements Comparable<MobEffectInstance> {
    public static final int INFINITE_DURATION = -1;

    private final Holder<MobEffect> effect;
    private int duration;
    private int amplifier;
    private boolean ambient;
    private boolean visible;
    private boolean showIcon;

    public MobEffectInstance(Holder<MobEffect> effect, int duration) { this(effect, duration, 0); }
    public MobEffectInstance(Holder<MobEffect> effect, int duration, int amplifier) { this(effect, duration, amplifier, false, true); }
    public MobEffectInstance(Holder<MobEffect> effect, int duration, int amplifier, boolean ambient, boolean visible) { this(effect, duration, amplifier, ambient, visible, visible); }
    public MobEffectInstance(Holder<MobEffect> effect, int duration, int amplifier, boolean ambient, boolean visible, boolean showIcon) {
        this.effect = effect;
        this.duration = duration;
        this.amplifier = amplifier;
        this.ambient = ambient;
        this.visible = visible;
        this.showIcon = showIcon;
    }
    public MobEffectInstance(MobEffectInstance other) { this(other.effect, other.duration, other.amplifier, other.ambient, other.visible, other.showIcon); }

    public Holder<MobEffect> getEffect() { return effect; }
    public int getDuration() { return duration; }
    public int getAmplifier() { return amplifier; }
    public boolean isInfiniteDuration() { return duration == INFINITE_DURATION; }
    public String getDescriptionId() { return effect.value().getDescriptionId(); }

    // Takes over a stronger or longer instance of the same effect; true when something changed.
    public boolean update(MobEffectInstance other) {
        boolean changed = false;
        // No hidden effect is kept: a weaker but longer instance is simply dropped, whereas
        // Minecraft stores it to resume once the stronger one ends.
        if (other.amplifier > amplifier) {
            amplifier = other.amplifier;
            duration = other.duration;
            changed = true;
        } else if (other.amplifier == amplifier && (other.isInfiniteDuration() || !isInfiniteDuration() && other.duration > duration)) {
            duration = other.duration;
            changed = true;
        }
        if (other.ambient != ambient || other.visible != visible || other.showIcon != showIcon) {
            ambient = other.ambient;
            visible = other.visible;
            showIcon = other.showIcon;
            changed = true;
        }
        return changed;
    }

    /**
     * Only counts down: the entity and onUpdate are ignored, so the effect never acts, unlike
     * Minecraft, which calls applyEffectTick.
     */
    public boolean tick(LivingEntity entity, Runnable onUpdate) {
        if (isInfiniteDuration()) return true;
        if (duration > 0) duration--;
        return duration > 0;
    }

    @Override
    public int compareTo(MobEffectInstance o) { return Integer.compare(o.amplifier, amplifier); }
    @Override
    public boolean equals(Object o) {
        return o instanceof MobEffectInstance m && duration == m.duration && amplifier == m.amplifier && ambient == m.ambient && effect.equals(m.effect);
    }
    @Override
    public int hashCode() { return effect.hashCode() * 31 + duration * 7 + amplifier; }
    @Override
    public String toString() { return getDescriptionId() + " x " + (amplifier + 1) + ", Duration: " + duration; }
}
