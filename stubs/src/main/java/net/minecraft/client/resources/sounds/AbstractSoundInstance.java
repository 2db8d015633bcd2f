// Stand-in for the host (Minecraft): a sound's settings.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

public abstract class AbstractSoundInstance implements SoundInstance {
    protected float volume = 1.0F, pitch = 1.0F;
    protected double x, y, z;
    protected boolean looping;
    protected int delay;
    protected final SoundSource source;

    protected AbstractSoundInstance(SoundEvent sound, SoundSource source, RandomSource random) { this(sound.getLocation(), source, random); }
    /**
     * The location and random are dropped; Minecraft keeps the location to look up the sound.
     */
    protected AbstractSoundInstance(ResourceLocation location, SoundSource source, RandomSource random) { this.source = source; }

    @Override public boolean isLooping() { return looping; }
    @Override public SoundSource getSource() { return source; }
}
