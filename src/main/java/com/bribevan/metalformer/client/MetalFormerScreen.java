/*
 * Draws the Metal Former's container screen and turns clicks on its two arrows into menu button
 * presses sent to the server. renderBg paints the panel, machine art, progress strip, current mode
 * icon and arrows, then the slot grids and energy bar, all from values the menu holds. render adds
 * tooltips on top, and mouseClicked sends the mode change. All three hit-test mouse positions made
 * relative to leftPos and topPos against TechUiLayout rectangles through inside.
 */
package com.bribevan.metalformer.client;

import com.bribevan.block.TechUiLayout;
import com.bribevan.client.screen.AcStyle;
import com.bribevan.energy.EnergyFormat;
import com.bribevan.energy.EnergyMath;
import com.bribevan.metalformer.MetalFormerMenu;
import com.bribevan.metalformer.MetalFormerMode;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.player.Inventory;

public class MetalFormerScreen extends AbstractContainerScreen<MetalFormerMenu> {

    private static final ResourceLocation BACKGROUND = tex("parent_background");
    private static final ResourceLocation INVENTORY = tex("ui_inventory");
    private static final ResourceLocation MACHINE = tex("ui_metalformer");
    private static final ResourceLocation PROGRESS = tex("progress_metalformer");
    private static final ResourceLocation ARROW_LEFT = tex("button_arrowlefta");
    private static final ResourceLocation ARROW_RIGHT = tex("button_arrowrighta");

    public MetalFormerScreen(MetalFormerMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        // The size is set in the constructor so it is in place before the screen's init centres
        // the panel, because leftPos and topPos are derived from imageWidth and imageHeight.
        this.imageWidth = 176;
        this.imageHeight = 187;
    }

    private static ResourceLocation tex(String name) {
        return ResourceLocation.fromNamespaceAndPath("bribevan", "textures/gui/metal_former/" + name + ".png");
    }

    private static ResourceLocation iconOf(MetalFormerMode mode) {
        return tex("icon_former_" + mode.getSerializedName());
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        // Item tooltips for hovered slots come first. The checks below add this screen's own
        // tooltips as an else-if chain, so the icon area wins wherever rectangles overlap.
        this.renderTooltip(graphics, mouseX, mouseY);
        int rx = mouseX - this.leftPos;
        int ry = mouseY - this.topPos;
        if (inside(TechUiLayout.ICON_AREA, rx, ry)) {
            graphics.renderTooltip(this.font, Component.translatable(this.menu.getMode().translationKey()), mouseX, mouseY);
        } else if (inside(TechUiLayout.ENERGY_BAR, rx, ry)) {
            // 3000 is the same capacity passed to EnergyMath.fill in renderBg, so the tooltip and
            // the bar agree.
            graphics.renderTooltip(this.font,
                    Component.literal(EnergyFormat.fraction(this.menu.getEnergy(), 3000L)), mouseX, mouseY);
        } else if (inside(TechUiLayout.LEFT_ARROW_AREA, rx, ry) || inside(TechUiLayout.RIGHT_ARROW_AREA, rx, ry)) {
            graphics.renderTooltip(this.font, Component.translatable("gui.bribevan.metal_former.switch_mode"),
                    mouseX, mouseY);
        }
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        int x = this.leftPos;
        int y = this.topPos;

        AcStyle.begin();
        AcStyle.panel(graphics, BACKGROUND, x, y, this.imageWidth, this.imageHeight);
        AcStyle.pushArtSpace(graphics, x, y);

        AcStyle.tint(graphics, 1.0F);
        AcStyle.layer(graphics, MACHINE);
        AcStyle.blit(graphics, INVENTORY, 210, 164, 210, 164, 132, 40, 352, 374);

        int max = this.menu.getMaxProgress();
        // The ratio is clamped to 1 and is 0 when max is 0, which avoids dividing by zero. For
        // progress 50 of 200 the ratio is 0.25, so w = round(28.5) = 29 of the 114-pixel strip.
        float ratio = max > 0 ? Math.min(1.0F, (float) this.menu.getProgress() / max) : 0.0F;
        int w = Math.round(114 * ratio);
        // At zero width the progress blit is skipped.
        if (w > 0) {
            AcStyle.blit(graphics, PROGRESS, 119, 93, 0, 0, w, 30, 114, 30);
        }

        int icon = 48;
        // The icon is drawn while the tint is still 1.0, before drawArrow changes it.
        AcStyle.blit(graphics, iconOf(this.menu.getMode()), 152, 9, 0, 0, icon, icon, icon, icon);

        int rx = mouseX - x;
        int ry = mouseY - y;
        // The arrow highlight uses the same rectangles that mouseClicked tests, so a lit arrow is
        // one a click would hit.
        drawArrow(graphics, ARROW_LEFT, 120, inside(TechUiLayout.LEFT_ARROW_AREA, rx, ry));
        drawArrow(graphics, ARROW_RIGHT, 200, inside(TechUiLayout.RIGHT_ARROW_AREA, rx, ry));

        // This clears the tint left by the last drawArrow before the grids and energy bar are
        // drawn.
        AcStyle.untint(graphics);
        AcStyle.popSpace(graphics);

        // These are drawn after popSpace, so they take screen coordinates offset directly by
        // leftPos and topPos.
        AcStyle.slotGrid(graphics, x + 8, y + 105, 9, 3);
        AcStyle.slotGrid(graphics, x + 8, y + 163, 9, 1);

        TechUiLayout.Rect bar = TechUiLayout.ENERGY_BAR;
        AcStyle.energyBar(graphics, new TechUiLayout.Rect(x + bar.x(), y + bar.y(), bar.w(), bar.h()),
                EnergyMath.fill(this.menu.getEnergy(), 3000));
        AcStyle.end();
    }

    private static void drawArrow(GuiGraphics graphics, ResourceLocation texture, int u, boolean hovered) {
        // The tint is not reset here. The caller's untint clears it after both arrows are drawn.
        AcStyle.tint(graphics, hovered ? 1.0F : 0.7F);
        AcStyle.blit(graphics, texture, u, 17, 0, 0, 32, 32, 32, 32);
    }

    /**
     * The method is left empty so the default title and inventory labels are not drawn over the
     * art.
     */
    @Override
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (button == 0) {
            int rx = (int) mouseX - this.leftPos;
            int ry = (int) mouseY - this.topPos;
            // Button id 0 selects the previous mode, 1 the next one
            int id = inside(TechUiLayout.LEFT_ARROW_AREA, rx, ry) ? 0
                    : inside(TechUiLayout.RIGHT_ARROW_AREA, rx, ry) ? 1 : -1;
            // A click that hits an arrow is sent and returns true, so super never sees it. Every
            // other click falls through to normal slot handling.
            if (id >= 0 && this.minecraft != null && this.minecraft.gameMode != null) {
                this.minecraft.gameMode.handleInventoryButtonClick(this.menu.containerId, id);
                this.minecraft.getSoundManager()
                        .play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.0F));
                return true;
            }
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    private static boolean inside(TechUiLayout.Rect area, int x, int y) {
        // Bounds are half-open: a rect at x 10 with width 5 contains 10 through 14 but not 15.
        return x >= area.x() && x < area.x() + area.w() && y >= area.y() && y < area.y() + area.h();
    }
}
