package com.bribevan.client.electromaster;

import com.bribevan.ability.electromaster.Electromaster;
import com.bribevan.client.context.SkillEffects;
import com.bribevan.client.effect.ArcEffects;
import com.bribevan.client.effect.SurroundArcEffect;
import com.bribevan.entity.MagneticBlockEntity;
import com.bribevan.registry.ModSounds;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.EntityBoundSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;

/**
 * Client side of Mag Manip: a surround arc and a looping sound on each {@link MagneticBlockEntity}
 * that joins the client level, and the throw sound sent on the skill's "throw" channel.
 *
 * <p>The arc and looping sound are started locally when the entity joins the client level, so no
 * extra networking is needed for them.
 */
@EventBusSubscriber(modid = "bribevan", value = Dist.CLIENT)
public final class MagManipClient {
    private static final float LOOP_VOLUME = 1.0F;

    private MagManipClient() {}

    static void setup() {
        SkillEffects.register(Electromaster.MAG_MANIP.getId(), MagManipClient::handleEffect);
    }

    /** The skill's only message is the throw cue. */
    private static void handleEffect(Player caster, int contextId, String channel, CompoundTag data) {
        if (!"throw".equals(channel)) return;
        Minecraft.getInstance().getSoundManager().play(new EntityBoundSoundInstance(ModSounds.MAG_MANIP.get(),
                SoundSource.PLAYERS, LOOP_VOLUME, 1.0F, caster, caster.getRandom().nextLong()));
    }

    @SubscribeEvent
    public static void onEntityJoin(EntityJoinLevelEvent event) {
        // The join event fires on both sides, so only client-level joins spawn visuals. Every
        // joining MagneticBlockEntity gets them, including one that comes back into view.
        if (!event.getLevel().isClientSide() || !(event.getEntity() instanceof MagneticBlockEntity block)) return;
        ArcEffects.spawn(SurroundArcEffect.centeredOn(block));
        Minecraft.getInstance().getSoundManager().play(new HeldLoopSound(block));
    }

    /** Loop that follows the block; the held check is skipped on the first tick. */
    private static final class HeldLoopSound extends AbstractTickableSoundInstance {
        private final MagneticBlockEntity block;
        private int age;

        HeldLoopSound(MagneticBlockEntity block) {
            super(ModSounds.LF_LOOP.get(), SoundSource.PLAYERS, SoundInstance.createUnseededRandom());
            this.block = block;
            this.looping = true;
            // Looping with no delay, so the loop restarts without a gap.
            this.delay = 0;
            this.volume = LOOP_VOLUME;
            this.x = block.getX();
            // The sound sits half a block above the entity's position, and tick keeps that same
            // offset.
            this.y = block.getY() + 0.5;
            this.z = block.getZ();
        }

        @Override
        public boolean canStartSilent() {
            return true;
        }

        @Override
        public void tick() {
            age++;
            // The held check only applies from age 2, so a block that joins not yet held still
            // keeps its loop through its first tick. A removed block stops the loop at any age.
            if (block.isRemoved() || (age > 1 && !block.isHeld())) {
                stop(); // no longer held, or gone
                return;
            }
            x = block.getX();
            y = block.getY() + 0.5;
            z = block.getZ();
        }
    }
}
