/*
 * Draws a small cloud of md particles around each player passed to start, every unpaused client
 * tick, until stop is called for that player. A cloud also ends when its caster is removed, when
 * the caster leaves the client's current level, when it outlives SAFETY_TICKS, or on logout.
 * Clouds are keyed by entity id, so each caster has at most one cloud at a time.
 */
package com.bribevan.client.meltdowner;

import com.bribevan.ability.meltdowner.ElectronMissileRules;
import com.bribevan.registry.ModParticles;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/**
 * Small "md" particles floating around the caster for the whole active period of Electron
 * Missile, ticked on the client and cleared on logout.
 */
@EventBusSubscriber(modid = "bribevan", value = Dist.CLIENT)
public final class ElectronMissileCloud {
    /** Long enough to outlive the longest possible charge window + a release margin. */
    private static final int SAFETY_TICKS = ElectronMissileRules.maxTicks(1f) + 40;

    /**
     * Per-caster state; age counts only the ticks that actually ran, because paused ticks return
     * before any cloud is ticked.
     */
    private static final class Cloud {
        final Player caster;
        int age;

        Cloud(Player caster) {
            this.caster = caster;
        }

        /** @return false once done (caster removed, or the safety ceiling). */
        boolean tick() {
            // The pre-increment ends the cloud on the tick where age reaches SAFETY_TICKS + 1, so
            // it spawns particles for at most SAFETY_TICKS ticks. A removed caster ends it at
            // once, with no particles.
            if (caster.isRemoved() || ++age > SAFETY_TICKS) {
                return false;
            }
            RandomSource r = caster.getRandom();
            // One or two particles per tick, each on a horizontal ring 0.5 to 1.0 blocks out, 0.4
            // to 1.6 blocks above the feet, with a slight sideways drift and a small upward drift.
            int count = 1 + r.nextInt(2);
            for (int i = 0; i < count; i++) {
                double radius = 0.5 + r.nextDouble() * 0.5;
                double angle = r.nextDouble() * Math.PI * 2;
                double y = 0.4 + r.nextDouble() * 1.2;
                caster.level().addParticle(ModParticles.MD.get(),
                        caster.getX() + Math.cos(angle) * radius,
                        caster.getY() + y,
                        caster.getZ() + Math.sin(angle) * radius,
                        (r.nextDouble() * 2 - 1) * 0.02,
                        0.01 + r.nextDouble() * 0.04,
                        (r.nextDouble() * 2 - 1) * 0.02);
            }
            return true;
        }
    }

    private static final Map<Integer, Cloud> CLOUDS = new HashMap<>();

    private ElectronMissileCloud() {}

    public static void start(Player caster) {
        // A repeated start for the same caster replaces the old cloud, which resets its age to
        // zero.
        CLOUDS.put(caster.getId(), new Cloud(caster));
    }

    public static void stop(Player caster) {
        CLOUDS.remove(caster.getId());
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.isPaused() || CLOUDS.isEmpty()) {
            return;
        }
        // Removal goes through the iterator so entries can be dropped while the map is being
        // walked.
        Iterator<Cloud> it = CLOUDS.values().iterator();
        while (it.hasNext()) {
            Cloud cloud = it.next();
            // The level check runs first, so a caster now in another level is dropped without
            // spawning particles.
            if (cloud.caster.level() != mc.level || !cloud.tick()) {
                it.remove();
            }
        }
    }

    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        CLOUDS.clear();
    }
}
