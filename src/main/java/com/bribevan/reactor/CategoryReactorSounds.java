/*
 * Plays the three activation sound layers together at one position, each at its own fixed volume
 * and at pitch 1.0.
 */
package com.bribevan.reactor;

import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.Level;

/** The activation sound layers and their volumes. */
public final class CategoryReactorSounds {
    /**
     * The sounds are variable-range events, so these volumes also set how far each layer carries.
     */
    public static final float ACTIVATE_VOLUME = 0.75F;
    public static final float BOOM_VOLUME = 0.55F;
    public static final float RUMBLE_VOLUME = 0.6F;
    public static final float HUM_VOLUME = 0.2F;

    private CategoryReactorSounds() {
    }

    /** Plays all three activation layers at the given position. */
    public static void playActivation(Level level, BlockPos pos) {
        // A null player makes the server send the sound to every player in hearing range,
        // including the one who triggered activation.
        level.playSound(null, pos, CategoryReactorRegistry.SOUND_ACTIVATE.get(),
                SoundSource.BLOCKS, ACTIVATE_VOLUME, 1.0F);
        level.playSound(null, pos, CategoryReactorRegistry.SOUND_ACTIVATE_BOOM.get(),
                SoundSource.BLOCKS, BOOM_VOLUME, 1.0F);
        level.playSound(null, pos, CategoryReactorRegistry.SOUND_ACTIVATE_RUMBLE.get(),
                SoundSource.BLOCKS, RUMBLE_VOLUME, 1.0F);
    }
}
