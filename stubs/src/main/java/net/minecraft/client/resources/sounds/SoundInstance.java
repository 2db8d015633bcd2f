// Stand-in for the host (Minecraft): a sound to play.
package net.minecraft.client.resources.sounds;

import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

public interface SoundInstance {
    boolean isLooping();
    SoundSource getSource();
    default boolean canStartSilent() { return false; }

    static RandomSource createUnseededRandom() { return RandomSource.create(); }

    enum Attenuation { NONE }
}
