/*
 * Draws a translucent ring of randomly flickering arc sprites around the screen. start() fills the
 * shared static ARCS list with arcs that never expire and begins a fade-in. end() records the
 * opacity reached, starts the fade-out clock, and after a performed first-person release swaps in
 * 10 to 14 larger arcs that each live 25 ticks. The client tick ages and removes arcs and calls
 * reset() once DESTROY_MS has passed after end. The GUI layer reads this same state every frame.
 */
package com.bribevan.client.hud;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.Util;
import net.minecraft.client.CameraType;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;

/**
 * The Intensify screen overlay: small 2D lightning arc sprites scattered near the screen edges
 * while charging. On a performed release in first person, a short-lived burst of larger arcs
 * replaces them.
 */
@EventBusSubscriber(modid = "bribevan", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class IntensifyOverlayHud {
    private IntensifyOverlayHud() {
    }

    /**
     * Position and size are fixed at construction; only frame, visibility and life change as the
     * arc ticks.
     */
    private static final class Arc2D {
        /** Offset from screen center, as a fraction of half the screen size. */
        final float nx;
        final float ny;
        final float size;

        int life;
        /**
         * Indexes both ARC_TEXTURES and ARC_DIMS, which have the same length.
         */
        int frame = RANDOM.nextInt(ARC_TEXTURES.length);
        boolean visible = true;
        final double frameRate;
        final double switchRate;

        Arc2D(float minPhi, float maxPhi, float size, int life, double frameRate, double switchRate) {
            final double theta = RANDOM.nextDouble() * 3.14159265358979323846d * 2.0d;
            // phi is the radial distance as a fraction of half the screen. With theta 0 and phi
            // 0.9, nx is 0 and ny is 0.9, which places the arc 90% of the way from the center
            // toward the bottom edge.
            final double phi = minPhi + RANDOM.nextDouble() * (maxPhi - minPhi);
            nx = (float) (Math.sin(theta) * phi);
            ny = (float) (Math.cos(theta) * phi);
            this.size = size;
            this.life = life;
            this.frameRate = frameRate;
            this.switchRate = switchRate;
        }

        /** Randomly swaps the frame and toggles visibility; returns false once the life ran out (negative life never ends). */
        boolean tick() {
            // With frameRate 0.3 there is a 15% chance per tick to pick a new frame, which may be
            // the same one.
            if (RANDOM.nextDouble() < 0.5d * frameRate) {
                frame = RANDOM.nextInt(ARC_TEXTURES.length);
            }
            // A switchRate of 0 never toggles visibility; 0.2 gives an 8% chance per tick.
            if (switchRate > 0 && RANDOM.nextDouble() < 0.4d * switchRate) {
                visible = !visible;
            }
            // A life of -1 keeps the arc forever. A life of 25 returns true 24 times, and the arc
            // is removed on the 25th call.
            return life < 0 || --life > 0;
        }
    }

    /** Registers the overlay layer below the hotbar. */
    static void register(RegisterGuiLayersEvent event) {
        event.registerBelow(VanillaGuiLayers.HOTBAR, LAYER_ID, IntensifyOverlayHud::render);
    }

    @SubscribeEvent
    public static void registerLayer(RegisterGuiLayersEvent event) {
        register(event);
    }

    public static void start() {
        ARCS.clear();
        shown = true;
        startMs = Util.getMillis();
        endMs = 0;
        // Five or six charging arcs, each with life -1.
        final int count = 5 + RANDOM.nextInt(2);
        for (int i = 0; i < count; i++) {
            ARCS.add(new Arc2D(.84F, .96F, 25.0F + RANDOM.nextFloat() * 5, -1, 0.3d, 0));
        }
    }

    public static void end(boolean performed) {
        // A repeated end() is ignored, so the fade-out clock and alphaAtEnd are not restarted.
        if (!shown || endMs != 0) {
            return;
        }
        // Must run before endMs is set, because alpha() takes the fade-in branch only while endMs
        // is 0. Ending 250 ms after start captures 0.5.
        alphaAtEnd = alpha(Util.getMillis());
        endMs = Util.getMillis();
        // Without a performed first-person release the list stays empty, and render then uses an
        // opacity multiplier of 0.
        ARCS.clear();
        if (performed && Minecraft.getInstance().options.getCameraType() == CameraType.FIRST_PERSON) {
            final int count = 10 + RANDOM.nextInt(5);
            for (int i = 0; i < count; i++) {
                ARCS.add(new Arc2D(.6f, 1f, 35 + RANDOM.nextFloat() * 5, 25, 0.3d, 0.2d));
            }
        }
    }

    public static void reset() {
        shown = false;
        ARCS.clear();
    }

    @EventBusSubscriber(modid = "bribevan", value = Dist.CLIENT)
    public static final class GameEvents {
        private GameEvents() {
        }

        @SubscribeEvent
        public static void onClientTick(ClientTickEvent.Post event) {
            IntensifyOverlayHud.onClientTick(event);
        }
    }

    /** Ages the arcs and drops expired ones; clears the overlay a second after end. */
    static void onClientTick(ClientTickEvent.Post event) {
        if (!shown || Minecraft.getInstance().isPaused()) {
            return;
        }
        var it = ARCS.iterator();
        while (it.hasNext()) {
            if (!it.next().tick()) {
                it.remove();
            }
        }
        // reset() also drops any burst arcs still alive at that point.
        if (endMs != 0 && Util.getMillis() - endMs > DESTROY_MS) {
            reset();
        }
    }

    /** Linear fade-in after start; after end, fades out from the level reached at end. */
    private static float alpha(long now) {
        if (endMs == 0) {
            // For example, 250 ms after start gives 0.5, and full opacity is reached at 500 ms.
            return Math.min(1f, (now - startMs) / (float) RISE_MS);
        }
        // Falls linearly from alphaAtEnd to 0 over 200 ms.
        return Math.max(0f, alphaAtEnd * (1f - (now - endMs) / (float) FADE_MS));
    }

    /**
     * Row i holds the width and height of texture i.png.
     */
    private static final int[][] ARC_DIMS = {
            // pixel size of each arc texture
            {119, 109}, {103, 128}, {115, 94}, {128, 101}, {114, 128},
            {112, 96}, {128, 128}, {128, 114}, {128, 122}, {128, 128},
    };

    private static final ResourceLocation[] ARC_TEXTURES = new ResourceLocation[ARC_DIMS.length];

    static {
        for (int i = 0; i < ARC_TEXTURES.length; i++) {
            ARC_TEXTURES[i] = ResourceLocation.fromNamespaceAndPath("bribevan", "textures/gui/intensify_arc/" + i + ".png");
        }
    }

    public static final ResourceLocation LAYER_ID = ResourceLocation.fromNamespaceAndPath("bribevan", "intensify_overlay");

    private static final long RISE_MS = 500;
    private static final long FADE_MS = 200;
    private static final long DESTROY_MS = 1000;
    private static final Random RANDOM = new Random();
    private static final List<Arc2D> ARCS = new ArrayList<>();

    private static boolean shown;
    private static long startMs, endMs;
    private static float alphaAtEnd;

    private static void render(GuiGraphics g, DeltaTracker delta) {
        var mc = Minecraft.getInstance();
        if (!shown || mc.player == null || mc.options.hideGui) {
            return;
        }
        int w = g.guiWidth(), h = g.guiHeight();

        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        // Zero after end with no arcs left, 0.4 for the burst, 0.3 while charging, scaled by the fade.
        g.setColor(1f, 1f, 1f, alpha(Util.getMillis()) * (endMs != 0 && ARCS.isEmpty() ? 0 : endMs != 0 ? 0.4f : 0.3f));
        for (Arc2D arc : ARCS) {
            if (!arc.visible) {
                continue;
            }
            int[] dim = ARC_DIMS[arc.frame];
            // Scales the longer side to the arc's size: for {119, 109} at size 30 the scale is
            // about 0.252, giving 30×27.
            float scale = arc.size / Math.max(dim[0], dim[1]);
            int dw = Math.round(dim[0] * scale), dh = Math.round(dim[1] * scale);
            // Centers the sprite on the arc's point relative to the screen center.
            int x = Math.round(w / 2.0f + arc.nx * w / 2.0f - dw / 2.0f);
            int y = Math.round(h / 2.0f + arc.ny * h / 2.0f - dh / 2.0f);
            // Samples the whole texture at its native size and stretches it onto dw×dh.
            g.blit(ARC_TEXTURES[arc.frame], x, y, dw, dh, 0.0F, 0.0F, dim[0], dim[1], dim[0], dim[1]);
        }
        // Restores the color so that later GUI layers are not tinted by the overlay alpha.
        g.setColor(1f, 1f, 1f, 1f);
        RenderSystem.disableBlend();
    }
}
