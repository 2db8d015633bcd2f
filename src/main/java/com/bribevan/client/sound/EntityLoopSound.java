/*
 * Plays a sound that follows an entity: every tick copies the entity's position into the sound,
 * and the sound stops once the entity is removed. The sound starts at the entity's position with
 * no delay, and the four-argument constructor makes it loop.
 */
package com.bribevan.client.sound;

import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;

public final class EntityLoopSound extends AbstractTickableSoundInstance {
    private final Entity entity;

    public EntityLoopSound(SoundEvent sound, SoundSource source, Entity entity, float volume) {
        this(sound, source, entity, volume, true);
    }

    public EntityLoopSound(SoundEvent sound, SoundSource source, Entity entity, float volume, boolean looping) {
        super(sound, source, SoundInstance.createUnseededRandom());
        this.entity = entity;
        this.looping = looping;
        this.delay = 0;
        this.volume = volume;
        this.x = entity.getX();
        this.y = entity.getY();
        this.z = entity.getZ();
    }

    /**
     * Lets callers stop the sound before the entity is removed.
     */
    public void finish() {
        this.stop();
    }

    public void tick() {
        if (this.entity.isRemoved()) {
            this.stop();
        } else {
            this.x = this.entity.getX();
            this.y = this.entity.getY();
            this.z = this.entity.getZ();
        }
    }
}
