/*
 * Keeps one looping work sound per Metal Former position on the client. clientTick starts the
 * sound, and the sound's own tick stops it. PLAYING and SOUNDS are shared between the two and
 * keyed by block position. clientTick adds entries when it starts a sound, and WorkSound.tick
 * removes them when the client level changes or the block there is no longer working.
 */
package com.bribevan.metalformer.client;

import com.bribevan.metalformer.MetalFormerBlock;
import com.bribevan.metalformer.MetalFormerBlockEntity;
import com.bribevan.metalformer.MetalFormerRegistry;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Plays the Metal Former's client work loop while its working property is on. The loop
 * stops itself once the block stops working or the client level changes.
 */
public final class MetalFormerSoundHandler {
    private static final float VOLUME = 0.4F;
    private static final Set<BlockPos> PLAYING = new HashSet<>();
    /**
     * Last loop started for each position, so a loop the sound engine dropped without a tick can
     * be started again.
     */
    private static final Map<BlockPos, WorkSound> SOUNDS = new HashMap<>();

    private MetalFormerSoundHandler() {
    }

    public static void clientTick(MetalFormerBlockEntity be) {
        Level level = be.getLevel();
        if (level == null || !be.getBlockState().getValue(MetalFormerBlock.WORKING)) {
            return;
        }
        // The position is made immutable because it is kept as a key in both collections.
        BlockPos pos = be.getBlockPos().immutable();
        WorkSound current = SOUNDS.get(pos);
        // A new sound starts in three cases: the position was just added, no sound is stored for
        // it, or the sound manager no longer reports the stored one as active.
        if (PLAYING.add(pos) || current == null
                || !Minecraft.getInstance().getSoundManager().isActive(current)) {
            WorkSound sound = new WorkSound(level, pos);
            SOUNDS.put(pos, sound);
            Minecraft.getInstance().getSoundManager().play(sound);
        }
    }

    private static final class WorkSound extends AbstractTickableSoundInstance {
        private final Level level;
        private final BlockPos pos;

        WorkSound(Level level, BlockPos pos) {
            super(MetalFormerRegistry.MACHINE_WORK.get(), SoundSource.BLOCKS, SoundInstance.createUnseededRandom());
            this.level = level;
            this.pos = pos;
            // Looping with no delay keeps the sound playing from the start until tick stops it. x,
            // y and z place it at the block's centre.
            this.looping = true;
            this.delay = 0;
            this.volume = VOLUME;
            this.x = pos.getX() + 0.5D;
            this.y = pos.getY() + 0.5D;
            this.z = pos.getZ() + 0.5D;
        }

        @Override
        public void tick() {
            BlockState state = this.level.getBlockState(this.pos);
            // The level comparison stops the loop once the player's client world changes. The
            // property checks stop it when the block is replaced or stops working.
            if (Minecraft.getInstance().level != this.level
                    || !state.hasProperty(MetalFormerBlock.WORKING)
                    || !state.getValue(MetalFormerBlock.WORKING)) {
                PLAYING.remove(this.pos);
                // The two-argument remove drops the entry only while it still maps to this sound,
                // so a replacement already started for the same position is kept.
                SOUNDS.remove(this.pos, this);
                this.stop();
            }
        }
    }
}
