/*
 * Plays a looping block sound at the center of a block position, with no start delay.
 */
package com.bribevan.client.sound;

import java.util.function.BooleanSupplier;

import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;

/** A looping machine sound that stops itself as soon as its machine reports idle. */
public final class MachineLoopSound extends AbstractTickableSoundInstance {
    private final BooleanSupplier active;

    public MachineLoopSound(SoundEvent sound, BlockPos pos, float volume, BooleanSupplier active) {
        super(sound, SoundSource.BLOCKS, SoundInstance.createUnseededRandom());
        this.active = active;
        this.looping = true;
        this.delay = 0;
        this.volume = volume;
        // Adding 0.5 to each axis moves the sound from the block's corner to its center.
        this.x = pos.getX() + 0.5D;
        this.y = pos.getY() + 0.5D;
        this.z = pos.getZ() + 0.5D;
    }

    public void tick() {
        // The supplier is checked every tick; the sound stops on the first false and nothing here
        // restarts it.
        if (!this.active.getAsBoolean()) {
            this.stop();
        }
    }
}
