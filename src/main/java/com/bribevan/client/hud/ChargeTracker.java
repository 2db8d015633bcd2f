package com.bribevan.client.hud;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/**
 * Client-side charge counter with a fade-out after release. Every instance registers itself on a
 * global list that is ticked on the client tick and reset on log-out.
 */
@EventBusSubscriber(modid = "bribevan", value = Dist.CLIENT)
public final class ChargeTracker {

    /** Release fade time, in milliseconds. */
    private static final long FADE_MS = 300L;

    /** Every live tracker, so {@link #onClientTick} can tick them all. */
    private static final List<ChargeTracker> ALL = new CopyOnWriteArrayList<>();

    private final int maxTicks;
    private boolean active;
    private boolean ended;
    private long endMs;
    private int ticks;

    public ChargeTracker(int maxTicks) {
        this.maxTicks = maxTicks;
        ALL.add(this);
    }

    /** Begin a fresh charge at zero. */
    public void start() {
        // Clearing ended means restarting during a fade cancels that fade.
        active = true;
        ended = false;
        ticks = 0;
    }

    /** Trigger the release fade from whatever level was reached. */
    public void end() {
        // The guard ignores end() with no charge, and stops a repeat call from restarting the fade
        // clock.
        if (active && !ended) {
            ended = true;
            endMs = Util.getMillis();
        }
    }

    /** Drop any in-flight charge with no fade. */
    public void reset() {
        active = false;
        ended = false;
        ticks = 0;
    }

    /** Whether the bar is currently visible: charging, or still fading after release. */
    public boolean isShown() {
        // Once the fade reaches zero, the bar hides even before tick() resets the tracker.
        return active && alpha() > 0.0F;
    }

    /** Whether the charge has been released and is fading out. */
    public boolean hasEnded() {
        return ended;
    }

    public int ticks() {
        return ticks;
    }

    /** Smooth (partial-tick) charge level for interpolating the bar fill. */
    public float smoothTicks(float partialTick) {
        // Once released, the level stays frozen. The min stops the fill overshooting at max: ticks
        // 39 with partial 0.5 gives 39.5, and ticks 40 stays at 40.
        return ended ? (float) ticks : Math.min(maxTicks, ticks + partialTick);
    }

    /** Opacity: 1 while charging, drains to 0 over the release fade. */
    public float alpha() {
        // Wall-clock based, so 150 ms after release gives 0.5. The fade keeps draining while the
        // game is paused.
        return ended ? Math.max(0.0F, 1.0F - (Util.getMillis() - endMs) / (float) FADE_MS) : 1.0F;
    }

    // --- Ticking & lifecycle ---------------------------------------------------------------------------------------

    private void tick() {
        if (!active) {
            return;
        }
        if (ended) {
            // The reset waits until more than FADE_MS has passed.
            if (Util.getMillis() - endMs > FADE_MS) {
                reset();
            }
        } else if (ticks < maxTicks) {
            ticks++;
        } else {
            // Reaching maxTicks triggers the release fade by itself, one tick after the maximum.
            end();
        }
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        // Charges do not advance while the game is paused.
        if (Minecraft.getInstance().isPaused()) return;
        // Iterates a snapshot, so trackers created during ticking do not break the loop.
        for (ChargeTracker tracker : ALL) {
            tracker.tick();
        }
    }

    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // Stops a charge from carrying over into the next session.
        for (ChargeTracker tracker : ALL) {
            tracker.reset();
        }
    }
}
