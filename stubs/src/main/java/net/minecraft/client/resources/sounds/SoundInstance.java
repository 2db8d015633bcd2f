// Stand-in for the host (Minecraft): a sound to play.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

public interface SoundInstance {
    ResourceLocation getLocation();
    SoundSource getSource();
    boolean isLooping();
    float getVolume();
    float getPitch();
    double getX();
    double getY();
    double getZ();
    Attenuation getAttenuation();
    default boolean canStartSilent() { return false; }

    static RandomSource createUnseededRandom() { return RandomSource.create(); }

    enum Attenuation { NONE, LINEAR }
}
