package com.bribevan.client.electromaster;

import com.bribevan.client.effect.ArcEffects;
import com.bribevan.client.effect.SurroundArcEffect;
import com.bribevan.client.hud.IntensifyChargeState;
import com.bribevan.client.hud.IntensifyOverlayHud;
import com.bribevan.client.sound.EntityLoopSound;
import com.bribevan.registry.ModSounds;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;

/**
 * Client side of Body Intensification charge-up: a looping charge sound and the overlay HUD for
 * the local caster, and the activation sound and arc sweep once the charge is performed.
 *
 * <p>Channel "start" begins the charge, "end" stops it ("performed" in the payload decides
 * between the activation effects and a quiet cancel).
 */
@EventBusSubscriber(modid = "bribevan", value = Dist.CLIENT)
public final class BodyIntensifyClient {
    private static final float ACTIVATE_VOLUME = 0.5F;
    private static final Map<Integer, EntityLoopSound> LOOPS = new HashMap<>(); // by caster id

    private BodyIntensifyClient() {}

    /**
     * Only the local caster gets the loop and HUD. Other casters see only the activation effects
     * on "end", and any other channel does nothing.
     */
    static void handle(Player caster, int contextId, String channel, CompoundTag data) {
        boolean local = caster == Minecraft.getInstance().player;
        if ("start".equals(channel)) {
            if (local) {
                // Finishes any loop left from an earlier start for this caster, so a repeated
                // "start" never leaves two loops playing.
                stopLoop(caster);
                EntityLoopSound loop = new EntityLoopSound(ModSounds.INTENSIFY_LOOP.get(),
                        SoundSource.PLAYERS, caster, 1.0F);
                LOOPS.put(caster.getId(), loop);
                Minecraft.getInstance().getSoundManager().play(loop);
                IntensifyOverlayHud.start();
                IntensifyChargeState.start();
            }
        } else if ("end".equals(channel)) {
            // A missing "performed" key reads as false, so the message takes the quiet cancel
            // path.
            boolean performed = data.getBoolean("performed");
            if (local) {
                stopLoop(caster);
                IntensifyOverlayHud.end(performed);
                IntensifyChargeState.end();
            }
            if (performed) {
                // Activation sound and arc sweep, shown for every caster.
                caster.level().playLocalSound(caster.getX(), caster.getY(), caster.getZ(),
                        ModSounds.INTENSIFY_ACTIVATE.get(), SoundSource.PLAYERS, ACTIVATE_VOLUME, 1.0F, false);
                ArcEffects.spawn(SurroundArcEffect.sweepAround(caster));
            }
        }
    }

    private static void stopLoop(Player caster) {
        // Removing before finishing means a second stop for the same caster finds nothing and does
        // nothing.
        EntityLoopSound loop = LOOPS.remove(caster.getId());
        if (loop != null) loop.finish();
    }

    /** Clears the loops and the HUD state on logout. */
    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // Each loop is finished before the map is cleared. Otherwise it would keep playing with no
        // entry left to stop it.
        LOOPS.values().forEach(EntityLoopSound::finish);
        LOOPS.clear();
        IntensifyOverlayHud.reset();
        IntensifyChargeState.reset();
    }
}
