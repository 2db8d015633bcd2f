package com.bribevan.client.hud;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.bribevan.ability.AbilityRegistries;
import com.bribevan.ability.Category;
import com.bribevan.ability.data.AbilityData;
import com.bribevan.ability.data.CPData;

import java.util.Optional;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;

/**
 * The CP bar in the top-right corner: CP and overload fills over the bar backdrop, the category
 * icon in the plate's icon square, and the numbers while the activate key is held. Laid out in
 * the artwork's pixels ({@link CPBarTextures#WIDTH} × {@link CPBarTextures#HEIGHT}) and drawn at
 * {@value #SCALE} scale.
 */
@EventBusSubscriber(modid = "bribevan", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class CPBarHud {
    public static final ResourceLocation LAYER_ID =
            ResourceLocation.fromNamespaceAndPath("bribevan", "cp_bar");

    /** Widget scale applied to the artwork layout. */
    private static final float SCALE = 0.2f;
    /** Same margins as the preset indicator, which shares this anchor. */
    private static final float MARGIN_RIGHT = 12;
    private static final float MARGIN_TOP = 12;
    /** Icon square of the plate, in artwork px. */
    private static final int ICON_X = 857;
    private static final int ICON_Y = 43;
    private static final int ICON_SIZE = 65;
    /** Numbers scale in artwork px (5 gives one screen px per font px). */
    private static final float TEXT_SCALE = 5f;

    /** Whether the numbers are shown (activate key held). */
    private static boolean showNumbers;

    private CPBarHud() {}

    public static void startDisplayNumbers() {
        showNumbers = true;
    }

    public static void stopDisplayNumbers() {
        showNumbers = false;
    }

    /** The CP bar, then the layers stacked above it. */
    @SubscribeEvent
    public static void registerLayers(RegisterGuiLayersEvent event) {
        event.registerAboveAll(LAYER_ID, CPBarHud::render);
        PresetIndicatorHud.register(event);
        KeyHintHud.register(event);
    }

    /** Baked bar textures are copies of the old resources, so a reload drops them. */
    @SubscribeEvent
    public static void registerReloadListener(RegisterClientReloadListenersEvent event) {
        event.registerReloadListener((ResourceManagerReloadListener) manager -> CPBarTextures.invalidate());
    }

    private static void render(GuiGraphics g, DeltaTracker deltaTracker) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        if (player == null || mc.options.hideGui || player.isSpectator()) return;
        Optional<Category> category = AbilityRegistries.category(AbilityData.get(player).getCategory().orElse(null));
        if (category.isEmpty()) return;
        CPData cp = CPData.get(player);
        // Holding the activate key shows the bar even while the mode is off.
        if (!cp.isActivated() && !showNumbers) return;

        int w = CPBarTextures.WIDTH, h = CPBarTextures.HEIGHT;
        PoseStack pose = g.pose();
        pose.pushPose();
        pose.translate(g.guiWidth() - MARGIN_RIGHT - w * SCALE, MARGIN_TOP, 0);
        pose.scale(SCALE, SCALE, 1f);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();

        g.blit(CPBarTextures.plain("back"), 0, 0, w, h, 0, 0, w, h, w, h);
        // Both fills grow from the left edge; a zero maximum draws an empty fill.
        fill(g, CPBarTextures.plain("front_cp"), fraction(cp.getCP(), cp.getMaxCP()));
        fill(g, CPBarTextures.frontOverloadMasked(), fraction(cp.getOverload(), cp.getMaxOverload()));
        // The icon shows through the plate's hole cut in the overlay's shape.
        g.blit(category.get().getIcon(), ICON_X, ICON_Y, ICON_SIZE, ICON_SIZE, 0, 0, 1, 1, 1, 1);
        g.blit(CPBarTextures.cpWithHole(category.get().getIconOverlay()), 0, 0, w, h, 0, 0, w, h, w, h);

        if (showNumbers) {
            pose.pushPose();
            pose.translate(0, h + 4, 0);
            pose.scale(TEXT_SCALE, TEXT_SCALE, 1f);
            String text = Math.round(cp.getCP()) + "/" + Math.round(cp.getMaxCP())
                    + "  " + Math.round(cp.getOverload()) + "/" + Math.round(cp.getMaxOverload());
            g.drawString(mc.font, text, 0, 0, 0xFFFFFFFF, true);
            pose.popPose();
        }
        RenderSystem.disableBlend();
        pose.popPose();
    }

    private static void fill(GuiGraphics g, ResourceLocation texture, float fraction) {
        int w = Math.round(CPBarTextures.WIDTH * fraction), h = CPBarTextures.HEIGHT;
        if (w > 0) g.blit(texture, 0, 0, w, h, 0, 0, w, h, CPBarTextures.WIDTH, h);
    }

    private static float fraction(float value, float max) {
        return max <= 0 ? 0f : Math.clamp(value / max, 0f, 1f);
    }
}
