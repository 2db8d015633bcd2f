// Stand-in for the host (Minecraft): a sound played once (or looped) at a place.
package net.minecraft.client.resources.sounds;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

public class SimpleSoundInstance extends AbstractSoundInstance {
    public SimpleSoundInstance(ResourceLocation location, SoundSource source, float volume, float pitch, RandomSource random,
            boolean looping, int delay, Attenuation attenuation, double x, double y, double z, boolean relative) {
        // Attenuation and the relative flag are dropped here; Minecraft keeps both.
        super(location, source, random);
        this.volume = volume;
        this.pitch = pitch;
        this.looping = looping;
        this.delay = delay;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public static SimpleSoundInstance forUI(Holder<SoundEvent> sound, float pitch) { return forUI(sound.value(), pitch); }
    public static SimpleSoundInstance forUI(SoundEvent sound, float pitch) {
        return new SimpleSoundInstance(sound.getLocation(), SoundSource.MASTER, 0.25F, pitch, SoundInstance.createUnseededRandom(),
                false, 0, Attenuation.NONE, 0, 0, 0, true);
    }
}
