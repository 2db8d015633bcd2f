package com.bribevan.client.hud;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.bribevan.ability.AbilityRegistries;
import com.bribevan.ability.Skill;
import com.bribevan.ability.data.AbilityData;
import com.bribevan.ability.data.CPData;
import com.bribevan.ability.data.CooldownData;
import com.bribevan.ability.data.PresetData;
import com.bribevan.ability.electromaster.Electromaster;
import com.bribevan.ability.meltdowner.Meltdowner;
import com.bribevan.client.ModKeys;
import com.bribevan.client.context.ClientSkillContexts;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import net.minecraft.Util;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;

/**
 * Key-prompt widget at the right edge of the screen: one
 * {@value #ROW_HEIGHT}px-tall row per bound slot of the active preset — a key
 * cap showing the bound key followed by the skill icon.
 * The whole stack fades in (300ms) when it reappears after not being drawn.
 *
 * <p><b>Per-skill state cues.</b> Skills can report their state by calling
 * {@link #registerStateProvider} with a per-skillId {@link Function} from
 * {@link LocalPlayer} to {@link HintState}; CHARGE/ACTIVE make the icon pulse
 * with a glow. Body Intensify and Scatter Bomb draw their own charge outline
 * around the icon; other skills can register a segmented outline via
 * {@link #registerChargeOutline}.
 */
public final class KeyHintHud {
    /**
     * Layer id used both to register this layer and for layers that stack relative to it.
     */
    public static final ResourceLocation LAYER_ID =
            ResourceLocation.fromNamespaceAndPath("bribevan", "key_hint");

    /** Whole-widget scale applied to the full-res layout below. */
    private static final float SCALE = 0.23f;
    /** One row's size in full-res px; rows stack vertically by {@link #ROW_STEP}. */
    private static final int ROW_WIDTH = 185;
    /**
     * Also the height of the back texture, which is sampled at its full height when the panel is
     * drawn.
     */
    private static final int ROW_HEIGHT = 83;
    /** Vertical pitch between stacked rows (full-res px). */
    private static final int ROW_STEP = 92;
    /** Distance of the rows' left edge from the screen's right edge (screen px). */
    private static final float ROW_LEFT_FROM_RIGHT = 50;
    /** Downward shift of the vertically centered block (screen px). */
    private static final float OFFSET_Y = 30;
    /** Fade-in duration (ms) when the widget reappears. */
    private static final long FADE_MS = 300;
    /** Skill icon drawn size (full-res). */
    private static final int ICON_SIZE = 62;
    /** Icon source texture size (px) — skill icons are 32×32. */
    private static final int ICON_TEXTURE_SIZE = 32;
    /** Key-name text color (0xRRGGBB). */
    private static final int KEY_TEXT_COLOR = 0x194246;
    /** Glow color for an active skill's icon (0xRRGGBB). */
    private static final int ACTIVE_GLOW_RGB = 0x46B3FF;

    /** Outline ring geometry (full-res px, relative to row origin). */
    private static final int OUTLINE_X = 92, OUTLINE_Y = 3, OUTLINE_SIDE = 76, OUTLINE_THICKNESS = 6;
    /** Charge-pending glow color (0xRRGGBB). */
    private static final int CHARGE_GLOW_RGB = 0xFF9A30;

    // ---- active / charge state tracking ----

    public enum HintState { IDLE, CHARGE, ACTIVE }

    /** Per-skill state providers. */
    private static final Map<ResourceLocation, Function<LocalPlayer, HintState>> STATE_PROVIDERS = new ConcurrentHashMap<>();

    /** Register a per-skill state provider. */
    public static void registerStateProvider(ResourceLocation skillId,
                                             Function<LocalPlayer, HintState> provider) {
        // A later call for the same skillId replaces the earlier provider. ConcurrentHashMap
        // rejects null keys and values.
        STATE_PROVIDERS.put(skillId, provider);
    }

    /**
     * Panel texture is 256px wide at the source and is squeezed into ROW_WIDTH when drawn.
     */
    private static final ResourceLocation BACK = tex("back");
    /** Backdrop drawn behind the skill icon. */
    private static final ResourceLocation ICON_BACK = tex("icon_back");
    /**
     * The short cap is for key names of at most two code points. Longer names use the long cap.
     */
    private static final ResourceLocation KEY_SHORT = tex("key_short");
    private static final ResourceLocation KEY_LONG = tex("key_long");
    /** Key caps for the left and right mouse buttons. */
    private static final ResourceLocation MOUSE_LEFT = tex("mouse_left");
    private static final ResourceLocation MOUSE_RIGHT = tex("mouse_right");
    /** Fallback for every other mouse button — keeps the button number as label. */
    private static final ResourceLocation MOUSE_GENERIC = tex("mouse_generic");

    /** Reappear detection — a gap longer than {@link #FADE_MS} since the last draw restarts the fade-in. */
    private static long lastDrawTime;

    /**
     * Time the current fade-in started from. It is reset whenever a draw follows a gap longer than
     * FADE_MS.
     */
    private static long showStart;

    // ---- generic per-skill charge-outline ----

    private record OutlineEntry(ChargeTracker tracker, ChargeOutline outline) {}

    /** skillId → outline registry, populated via {@link #registerChargeOutline}. */
    private static final Map<ResourceLocation, OutlineEntry> CHARGE_OUTLINES = new ConcurrentHashMap<>();

    /** Register a per-skill segmented charge outline drawn around the skill icon. */
    public static void registerChargeOutline(ResourceLocation skillId, ChargeTracker tracker,
                                             ChargeOutline outline) {
        // A later registration for the same skillId replaces the earlier tracker/outline pair.
        CHARGE_OUTLINES.put(skillId, new OutlineEntry(tracker, outline));
    }

    private KeyHintHud() {}

    private static ResourceLocation tex(String name) {
        return ResourceLocation.fromNamespaceAndPath("bribevan", "textures/gui/key_hint/" + name + ".png");
    }

    /**
     * Drawn above the preset indicator layer.
     */
    static void register(RegisterGuiLayersEvent event) {
        event.registerAbove(PresetIndicatorHud.LAYER_ID, LAYER_ID, KeyHintHud::render);
    }

    private static void render(GuiGraphics g, DeltaTracker deltaTracker) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        if (player == null || mc.options.hideGui || player.isSpectator()) return;
        if (!CPData.get(player).isActivated()) return;
        // A missing category is looked up as null. The widget stays hidden while that lookup
        // yields no category.
        if (AbilityRegistries.category(AbilityData.get(player).getCategory().orElse(null)).isEmpty()) return;

        PresetData presets = PresetData.get(player);
        // Count the bound slots of the active preset.
        int rowCount = 0;
        // Always four slots. Slot i is paired with ModKeys.SLOTS[i] below.
        for (int i = 0; i < 4; i++) {
            if (presets.getSlot(presets.getActive(), i) != null) rowCount++;
        }
        long now = Util.getMillis();
        // Runs before the rowCount == 0 return, so frames with no bound slot still count as drawn.
        // Binding a slot afterwards does not restart the fade. The early returns above do skip
        // this, so the widget fades in again after being hidden for more than FADE_MS.
        if (now - lastDrawTime > FADE_MS) {
            showStart = now;
        }
        lastDrawTime = now;
        if (rowCount == 0) return;   // no bound slot — nothing to hint

        // Whole-widget fade-in — 300ms ramp 0→1 (see FADE_MS).
        float fade = Math.min(1f, (now - showStart) / (float) FADE_MS);

        // Ability usability (icons grey out when unusable) + per-skill cooldowns.
        boolean usable = CPData.get(player).canUseAbility();
        CooldownData cooldowns = CooldownData.get(player);

        // Worked example for 3 rows: 2 * 92 + 83 = 267 full-res px, which is 61.41 screen px at
        // SCALE 0.23.
        int blockHeight = (rowCount - 1) * ROW_STEP + ROW_HEIGHT;
        float scaledHeight = blockHeight * SCALE;
        float y0 = (g.guiHeight() - scaledHeight) / 2f + OFFSET_Y;

        PoseStack pose = g.pose();
        pose.pushPose();
        // Rows start 50 screen px left of the right edge. A scaled row is 185 * 0.23 ≈ 42.6 px
        // wide, so it fits inside that gap.
        pose.translate(g.guiWidth() - ROW_LEFT_FROM_RIGHT, y0, 0);
        pose.scale(SCALE, SCALE, 1f);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();

        // Only bound slots advance the row, so empty slots leave no gap. The key still comes from
        // the slot index i.
        int row = 0;
        for (int i = 0; i < 4; i++) {
            ResourceLocation skillId = presets.getSlot(presets.getActive(), i);
            if (skillId == null) continue;
            Optional<Skill> skill = AbilityRegistries.skill(skillId);
            pose.pushPose();
            pose.translate(0, row * ROW_STEP, 0);
            // A skill id missing from the registry gives a null skill. Its row still shows the key
            // and backdrop, but no icon or outline.
            drawRow(g, mc, ModKeys.SLOTS[i], skillId, skill.orElse(null), usable, cooldowns, now, fade, deltaTracker.getGameTimeDeltaPartialTick(true));
            pose.popPose();
            row++;
        }

        // Restores the shader color so later layers are not drawn with this widget's tint or
        // alpha.
        g.setColor(1f, 1f, 1f, 1f);
        pose.popPose();
    }

    /** One key row drawn at the row origin (0,0): back panel → key cap → icon;
     *  the pose transform is set up by the caller. */
    private static void drawRow(GuiGraphics g, Minecraft mc, KeyMapping key, ResourceLocation skillId,
                                Skill skill, boolean usable, CooldownData cooldowns, long now, float fade, float partialTick) {
        // A progress of 0 means no cooldown. Anything above 0 is treated as cooling and also sets
        // the cover height.
        float progress = cooldowns.getProgress(skillId, 0);
        boolean cooling = progress > 0f;
        boolean greyed = !usable || cooling;

        // ---- panel ----
        g.setColor(1f, 1f, 1f, fade);
        g.blit(BACK, 0, 0, ROW_WIDTH, ROW_HEIGHT, 0, 0, 256, ROW_HEIGHT, 256, ROW_HEIGHT);

        // ---- key name ----
        // Mouse bindings get mouse key caps (MOUSE_LEFT/RIGHT for buttons 0/1,
        // MOUSE_GENERIC otherwise); keyboard keys use the short/long key textures.
        float keyScale = greyed ? 0.7f : 1f;
        // The key cap darkens to 70% brightness while the row is greyed.
        g.setColor(keyScale, keyScale, keyScale, fade);
        int kodSize = 70;
        InputConstants.Key bound = key.getKey();
        boolean isMouse = bound.getType() == InputConstants.Type.MOUSE;
        String text = "";
        ResourceLocation keyTex;
        int ktw = 48, kth = 48;
        // Mouse values 0 and 1 get their own caps. Other buttons show value + 1, so value 2 is
        // labelled "3".
        if (isMouse && bound.getValue() == 0) {
            keyTex = MOUSE_LEFT;
        } else if (isMouse && bound.getValue() == 1) {
            keyTex = MOUSE_RIGHT;
        } else if (isMouse) {
            keyTex = MOUSE_GENERIC;
            text = String.valueOf(bound.getValue() + 1);
        } else {
            // translated display name of the bound key
            text = key.getTranslatedKeyMessage().getString();
            // Counts code points rather than chars, so a surrogate pair counts as one character.
            keyTex = text.codePointCount(0, text.length()) <= 2 ? KEY_SHORT : KEY_LONG;
            // Keyboard cap textures are 50×48 at the source; the mouse caps are 48×48.
            ktw = 50;
        }
        g.blit(keyTex, 24, 10, kodSize, kodSize, 0, 0, ktw, kth, ktw, kth);
        g.setColor(1f, 1f, 1f, 1f);
        if (!text.isEmpty()) {
            // Greys with the row when unusable or cooling so the key never reads "ready".
            int color = greyed ? 0x6A6A6A : KEY_TEXT_COLOR;
            // Minecraft's font treats a text alpha below 4 as fully opaque. The floor keeps a
            // label at the start of the fade from flashing at full strength.
            int keyArgb = Math.max(4, (int) (fade * 255f)) << 24 | color;
            // x 58 is roughly the center of the 70px key cap drawn from x 24.
            drawKeyLabel(g, mc, text, 58f, 27f, keyArgb);
        }

        // ---- icon + active glow ----
        RenderSystem.enableBlend();
        // Blend state is set again here so the icon and glow blend regardless of what the label
        // drawing left behind.
        RenderSystem.defaultBlendFunc();
        g.setColor(1f, 1f, 1f, fade);
        g.blit(ICON_BACK, 94, 5, 72, 72, 0, 0, 72, 72, 72, 72);
        // Active/charge — shown as a pulsing glow around the icon; the glow color
        // tells them apart. Everything derives from `now`, so no extra timer state.
        Function<LocalPlayer, HintState> provider = STATE_PROVIDERS.get(skillId);
        HintState hs = (provider != null && mc.player != null)
                ? provider.apply(mc.player)
                : HintState.IDLE;
        boolean charging = hs == HintState.CHARGE;
        // CHARGE takes precedence over ACTIVE. Without an ACTIVE report, a skill still counts as
        // active while any non-terminated client context runs it.
        boolean active = !charging && (hs == HintState.ACTIVE
                || ClientSkillContexts.getActive().stream()
                .anyMatch(ctx -> !ctx.isTerminated()
                        && ctx.getSkill().getId().equals(skillId)));
        // Pulse with a 1s period (0.6→1.0) shared by both cues; cooldown suppresses them.
        float pulse = 0.6f + 0.2f * (1f + (float) Math.sin(now * 0.006283185307179587));
        // Cooling gives 0.4. Active/charge ranges 0.76..1.0 with the pulse. Idle is 0.7.
        float iconAlpha = cooling ? 0.4f : (active || charging ? 0.4f + 0.6f * pulse : 0.7f);
        if (!cooling && (active || charging)) {
            // Glow alpha peaks at 255 at full pulse and fade.
            int glowA = (int) (255 * pulse * fade);
            int glowRgb = charging ? CHARGE_GLOW_RGB : ACTIVE_GLOW_RGB;
            HudGlow.glow(g, 99, 10, ICON_SIZE, ICON_SIZE, 6, glowA << 24 | glowRgb);
        }
        if (skill != null) {
            g.setColor(1f, 1f, 1f, iconAlpha * fade);
            g.blit(skill.getIcon(), 99, 10, ICON_SIZE, ICON_SIZE, 0, 0,
                    ICON_TEXTURE_SIZE, ICON_TEXTURE_SIZE, ICON_TEXTURE_SIZE, ICON_TEXTURE_SIZE);
            g.setColor(1f, 1f, 1f, 1f);
        }
        if (cooling) {
            // Cooldown overlay — bottom-up dim fill whose height is the remaining
            // progress, so the icon clears upward as the cooldown runs out.
            int coverH = Math.round(ICON_SIZE * progress);
            // 76.5 is 30% of 255, so the cover tops out at alpha 76 once the fade has finished.
            int coverArgb = (int) (76.5f * fade) << 24 | 0x999999;
            g.fill(99, 10 + ICON_SIZE - coverH, 99 + ICON_SIZE, 10 + ICON_SIZE, coverArgb);
        }

        // ---- charge outline ----
        // Dedicated outlines for Intensify/Scatter; every other skill with a registered
        // ChargeOutline gets a generic segmented outline around the icon.
        if (skill != null && Electromaster.BODY_INTENSIFY.getId().equals(skillId)
                && IntensifyChargeState.isShown()) {
            drawChargeOutline(g, fade, partialTick);
        } else if (skill != null && Meltdowner.SCATTER_BOMB.getId().equals(skillId)
                && ScatterChargeState.isShown()) {
            drawScatterOutline(g, fade, partialTick);
        } else if (skill != null) {
            var entry = CHARGE_OUTLINES.get(skillId);
            if (entry != null && entry.tracker().isShown()) {
                drawGenericOutline(g, fade, partialTick, entry.tracker(), entry.outline());
            }
        }
    }

    /** Generic segmented charge outline driven by a {@link ChargeOutline}. */
    private static void drawGenericOutline(GuiGraphics g, float fade, float partialTick,
                                           ChargeTracker tracker, ChargeOutline outline) {
        float alpha = fade * tracker.alpha();
        if (outline.warning(tracker.ticks()) && !tracker.hasEnded()) {
            // Warning blink: sin(ms / 60) repeats about every 377ms and scales alpha between 0.55
            // and 1.0.
            alpha *= 0.55f + 0.45f * (0.5f + 0.5f * (float) Math.sin(Util.getMillis() / 60.0));
        }
        float fill = outline.fill(tracker.smoothTicks(partialTick));

        g.pose().pushPose();
        g.pose().translate(OUTLINE_X, OUTLINE_Y, 0);
        // The full dim ring goes down first, and filled bands are drawn over it.
        drawStrips(g, IntensifyChargeBarLogic.outlineStrips(0f, 1f, OUTLINE_SIDE, OUTLINE_THICKNESS),
                withAlpha(0xA0161A20, alpha));
        for (ChargeOutline.Band band : outline.bands()) {
            float from = outline.fill(band.start());
            // Each band is clipped to the current fill. Bands not yet reached are skipped by the
            // check below.
            float to = Math.min(fill, outline.fill(band.end()));
            if (to <= from) continue;
            drawStrips(g, IntensifyChargeBarLogic.outlineStrips(from, to, OUTLINE_SIDE, OUTLINE_THICKNESS),
                    withAlpha(band.color(), alpha));
        }
        g.pose().popPose();
    }

    /** Body Intensify segmented outline, driven by {@link IntensifyChargeState}. */
    private static void drawChargeOutline(GuiGraphics g, float fade, float partialTick) {
        int ticks = IntensifyChargeState.ticks();
        float alpha = fade * IntensifyChargeState.alpha();
        if (IntensifyChargeBarLogic.warning(ticks) && !IntensifyChargeState.hasEnded()) {
            alpha *= 0.55f + 0.45f * (0.5f + 0.5f * (float) Math.sin(Util.getMillis() / 60.0));
        }
        // Partial-tick smoothing while charging, so the fill advances between client ticks.
        float smooth = IntensifyChargeState.smoothTicks(partialTick);
        float fill = IntensifyChargeBarLogic.fill(smooth);

        g.pose().pushPose();
        g.pose().translate(OUTLINE_X, OUTLINE_Y, 0);
        drawStrips(g, IntensifyChargeBarLogic.outlineStrips(0f, 1f, OUTLINE_SIDE, OUTLINE_THICKNESS),
                withAlpha(0xA0161A20, alpha));
        for (IntensifyChargeBarLogic.Segment seg : IntensifyChargeBarLogic.Segment.values()) {
            float from = IntensifyChargeBarLogic.markFraction(seg.start());
            // Band bounds are mapped with markFraction here, whereas the fill uses fill().
            float to = Math.min(fill, IntensifyChargeBarLogic.markFraction(seg.end()));
            if (to <= from) continue;
            drawStrips(g, IntensifyChargeBarLogic.outlineStrips(from, to, OUTLINE_SIDE, OUTLINE_THICKNESS),
                    withAlpha(seg.color(), alpha));
        }
        g.pose().popPose();
    }

    /** Scatter Bomb segmented outline — counterpart of {@link #drawChargeOutline},
     *  same geometry. */
    private static void drawScatterOutline(GuiGraphics g, float fade, float partialTick) {
        int ticks = ScatterChargeState.ticks();
        float alpha = fade * ScatterChargeState.alpha();
        if (ScatterChargeBarLogic.warning(ticks) && !ScatterChargeState.hasEnded()) {
            alpha *= 0.55f + 0.45f * (0.5f + 0.5f * (float) Math.sin(Util.getMillis() / 60.0));
        }
        float fill = ScatterChargeBarLogic.fill(ScatterChargeState.smoothTicks(partialTick));

        g.pose().pushPose();
        g.pose().translate(OUTLINE_X, OUTLINE_Y, 0);
        // Uses the Intensify strip geometry so both outlines share one ring shape.
        drawStrips(g, IntensifyChargeBarLogic.outlineStrips(0f, 1f, OUTLINE_SIDE, OUTLINE_THICKNESS),
                withAlpha(0xA0161A20, alpha));
        for (ScatterChargeBarLogic.Segment seg : ScatterChargeBarLogic.Segment.values()) {
            float from = ScatterChargeBarLogic.fill(seg.start());
            float to = Math.min(fill, ScatterChargeBarLogic.fill(seg.end()));
            if (to <= from) continue;
            drawStrips(g, IntensifyChargeBarLogic.outlineStrips(from, to, OUTLINE_SIDE, OUTLINE_THICKNESS),
                    withAlpha(seg.color(), alpha));
        }
        g.pose().popPose();
    }

    private static void drawStrips(GuiGraphics g, List<int[]> strips, int argb) {
        // Each strip is {x1, y1, x2, y2} in the translated outline space.
        for (int[] r : strips) g.fill(r[0], r[1], r[2], r[3], argb);
    }

    /** Multiply an ARGB color's alpha channel by {@code alpha} (0..1), clamped. */
    private static int withAlpha(int argb, float alpha) {
        // Worked example: 0xA0 (160) at alpha 0.5 gives 80. The clamp covers alpha values outside
        // 0..1.
        int a = Math.max(0, Math.min(255, (int) ((argb >>> 24) * alpha)));
        return (a << 24) | (argb & 0x00FFFFFF);
    }

    /** Key label drawn at 4× scale, shrunk to fit within 56px, centered on {@code cx}. */
    private static void drawKeyLabel(GuiGraphics g, Minecraft mc, String text,
                                     float cx, float cy, int argb) {
        // Worked example: text 20px wide at 4× is 80px, above 56, so s becomes 4 * 56 / 80 = 2.8.
        float s = 4f;
        float w = mc.font.width(text) * s;
        if (w > 56f) {
            s *= 56f / w;
            w = 56f;
        }
        PoseStack pose = g.pose();
        pose.pushPose();
        pose.translate(cx - w / 2f, cy, 0);
        pose.scale(s, s, 1f);
        g.drawString(mc.font, text, 0, 0, argb, false);
        pose.popPose();
    }
}
