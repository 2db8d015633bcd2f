package com.bribevan.client.hud;

import com.mojang.blaze3d.vertex.PoseStack;
import com.bribevan.ability.AbilityRegistries;
import com.bribevan.ability.data.AbilityData;
import com.bribevan.ability.data.CPData;
import com.bribevan.ability.data.PresetData;

import net.minecraft.Util;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;

/**
 * Preset-switch notice: four 52px boxes (62px pitch), one bold number each
 * (rendered at {@value #TEXT_SCALE}×), the active one surrounded by a glow.
 * Laid out in full-res px and drawn at {@value #SCALE} scale, anchored to the
 * top-right corner of the screen. Shown as one {@value #DURATION_MS}ms blink
 * per switch, driven by a timestamp rather than frame timers.
 *
 * <p><b>Trigger detection.</b> {@link ClientTickEvent.Post} compares
 * {@link PresetData#getActive()} with the previously seen value and calls
 * {@link #trigger} on change. While no player exists the seen value is reset to
 * {@code -1}, so the first value after login seeds it instead of triggering.
 * If the previous switch was more than {@value #FADE_IN_MIN_GAP_MS}ms ago the new
 * blink fades in; otherwise it starts bright to avoid a flicker.
 */
@EventBusSubscriber(modid = "bribevan", value = Dist.CLIENT)
public final class PresetIndicatorHud {
    public static final ResourceLocation LAYER_ID =
            ResourceLocation.fromNamespaceAndPath("bribevan", "preset_indicator");

    /** Widget scale applied to the full-res layout below. */
    private static final float SCALE = 0.2f;
    /** Gap between the widget and the screen's right edge (screen px). */
    private static final float MARGIN_RIGHT = 12;
    /** Gap between the widget and the screen's top edge (screen px). */
    private static final float MARGIN_TOP = 12;
    /** Box layout in widget px: first box left at {@code BOX_X}, pitch
     *  {@code BOX_STEP}, top at {@code BOX_Y}. */
    private static final int BOX_X = 580;
    private static final int BOX_Y = 136;
    private static final int BOX_SIZE = 52;
    private static final int BOX_STEP = 62;
    /** Glow thickness (widget px) around the active box. */
    private static final int GLOW = 5;
    /** Digit scale inside a box (widget px). */
    private static final float TEXT_SCALE = 5.75F;

    /** Active preset seen on the previous tick — the trigger compares against it. */
    private static int lastSeenPreset = -1;
    /**
     * Half of Long.MIN_VALUE keeps now - changeTime from overflowing. Before any switch, elapsed
     * is huge, so fadeAlpha returns 0 and the first switch fades in.
     */
    private static long changeTime = Long.MIN_VALUE / 2;
    /** Whether the current blink fades in ({@code true}) or starts bright ({@code false}). */
    private static boolean fadeIn;

    private PresetIndicatorHud() {}

    static void register(RegisterGuiLayersEvent event) {
        // Drawn above the CP bar layer; the key hint layer stacks above this one.
        event.registerAbove(CPBarHud.LAYER_ID, LAYER_ID, PresetIndicatorHud::render);
    }

    /** Preset monitor — triggers the blink when the active preset changes. */
    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        LocalPlayer player = Minecraft.getInstance().player;
        if (player == null) {
            // Resetting to -1 lets the first preset seen after rejoining seed the value instead of
            // triggering a blink.
            lastSeenPreset = -1;
            return;
        }
        int preset = PresetData.get(player).getActive();
        // Changes are only noticed once per client tick, and only relative to the previous tick's
        // value.
        if (lastSeenPreset != -1 && preset != lastSeenPreset) trigger(Util.getMillis());
        lastSeenPreset = preset;
    }

    private static void trigger(long timeMs) {
        // Worked example: a switch 1000ms after the previous one starts bright; one 4000ms later
        // fades in.
        fadeIn = timeMs - changeTime > FADE_IN_MIN_GAP_MS;  // gap since the previous switch
        changeTime = timeMs;
    }

    /** Blink opacity {@code elapsed} ms after a switch: 0 outside the window. A blink
     *  with {@code risen} ramps 0→1 over the first 20%; otherwise it starts at full.
     *  Both fade out over the last 20%. The result is scaled by 0.75. */
    static float fadeAlpha(long elapsed, boolean risen) {
        // Worked example: at 200ms with risen, t = 0.1 gives 0.5 * 0.75 = 0.375. At 1900ms, t =
        // 0.95 gives 0.25 * 0.75 = 0.1875.
        if (elapsed < 0 || elapsed >= DURATION_MS) return 0f;
        float t = elapsed / (float) DURATION_MS;
        float v = 1f;
        if (risen && t < 0.2f) v = t / 0.2f;
        else if (t > 0.8f) v = (1f - t) / 0.2f;
        return v * 0.75f;
    }

    /** Blink duration (ms). */
    private static final long DURATION_MS = 2000;
    /** Minimum gap (ms) since the previous switch for the blink to fade in. */
    private static final long FADE_IN_MIN_GAP_MS = 3000;

    private static void render(GuiGraphics g, DeltaTracker deltaTracker) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        if (player == null || mc.options.hideGui || player.isSpectator()) return;
        // Hidden until abilities are activated …
        if (!CPData.get(player).isActivated()) return;
        // … and while the player's category has no abilities.
        if (AbilityRegistries.category(AbilityData.get(player).getCategory().orElse(null)).isEmpty()) return;

        // Hidden for the rest of the time. fadeAlpha is 0 outside the 2000ms window.
        float alpha = fadeAlpha(Util.getMillis() - changeTime, fadeIn);
        if (alpha <= 0f) return;
        int active = PresetData.get(player).getActive();

        // Anchor at the screen's top-right corner, inset by the margins.
        PoseStack pose = g.pose();
        pose.pushPose();
        pose.translate(g.guiWidth() - MARGIN_RIGHT - 192.8f, MARGIN_TOP, 0);
        pose.scale(SCALE, SCALE, 1f);

        // alpha is at most 0.75, so box alpha tops out at 191.
        int boxFill = (int) (alpha * 0xFF) << 24 | 0x303030;    // dark boxes fading with the blink
        // Numbers slightly more transparent than the boxes, never fully invisible.
        int numAlpha = (int) (Math.max(0.05f, alpha * 0.8f) * 255f);
        int numWhite = numAlpha << 24 | 0xFFFFFF;
        for (int i = 0; i < 4; i++) {
            int x = BOX_X + i * BOX_STEP;
            // Glow around the active box.
            if (i == active) {
                HudGlow.glow(g, x, BOX_Y, BOX_SIZE, BOX_SIZE, GLOW, 0xC8FFFFFF);
            }
            g.fill(x, BOX_Y, x + BOX_SIZE, BOX_Y + BOX_SIZE, boxFill);
            // Number centered horizontally in the box.
            Component num = Component.literal(String.valueOf(i + 1))
                    .setStyle(Style.EMPTY.withBold(true));
            int w = mc.font.width(num);
            pose.pushPose();
            // y 141 is BOX_Y + 5, placing the digit inside the box.
            pose.translate(x + (BOX_SIZE - w * TEXT_SCALE) / 2f, 141f, 0);
            pose.scale(TEXT_SCALE, TEXT_SCALE, 1f);
            g.drawString(mc.font, num, 0, 0, numWhite, false);
            pose.popPose();
        }
        pose.popPose();
    }
}
