/*
 * Draws the Solar Generator container screen from values the menu reports each frame. renderBg
 * paints the panel, an energy bar filled against a 1000 scale, the battery slot, the inventory
 * grids, and centred status and energy lines. render lets the base class draw and shows item
 * tooltips, then adds a tooltip over the bar or a hint over the empty battery slot.
 */
package com.bribevan.client.screen;

import com.bribevan.block.SolarGenMenu;
import com.bribevan.energy.EnergyFormat;

import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;

/** The Solar Generator GUI: battery-energy bar, status and the three inventories. */
public class SolarGenScreen extends AbstractContainerScreen<SolarGenMenu> {

    private static final ResourceLocation BACKGROUND = ResourceLocation.fromNamespaceAndPath(
            "bribevan", "textures/gui/imag_fusor/background.png");

    /**
     * The bar rectangle is relative to the chassis corner. renderBg fills and frames it here and
     * render hit-tests the same values, so the tooltip area matches the drawn bar.
     */
    private static final int BAR_X = 18;
    private static final int BAR_Y = 34;
    private static final int BAR_W = 140;
    private static final int BAR_H = 12;

    public SolarGenScreen(SolarGenMenu menu, Inventory playerInventory, Component title) {
        super(menu, playerInventory, title);
        // These are set in the constructor so the base class centres the chassis with this size
        // when it computes leftPos and topPos.
        this.imageWidth = 176;
        this.imageHeight = 187;
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        this.renderTooltip(graphics, mouseX, mouseY);

        int mx = mouseX - leftPos;
        int my = mouseY - topPos;
        // The bounds are half-open: the bar answers for x 18 to 157 and y 34 to 45. The else
        // branch covers the 16 by 16 battery slot that renderBg draws at 80, 66.
        if (mx >= BAR_X && mx < BAR_X + BAR_W && my >= BAR_Y && my < BAR_Y + BAR_H) {
            graphics.renderTooltip(font, Component.literal(
                    EnergyFormat.fraction(menu.getEnergy(), 1000L)), mouseX, mouseY);
        } else if (mx >= 80 && mx < 96
                && my >= 66 && my < 82
                && menu.getCarried().isEmpty() && !menu.slots.get(0).hasItem()) {
            // Hint only for the empty battery slot while nothing is carried.
            graphics.renderTooltip(font,
                    Component.translatable("gui.bribevan.solar_gen.battery"), mouseX, mouseY);
        }
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        int x = leftPos;
        int y = topPos;
        AcStyle.begin();
        AcStyle.panel(graphics, BACKGROUND, x, y, imageWidth, imageHeight);

        // Fill level of the battery energy bar.
        float fill = Math.min(1f, menu.getEnergy() / 1000.0F);
        // The fill is energy over 1000, capped at 1. For example, 500 gives 0.5 and 70 pixels,
        // 1500 caps at the full 140, 3 rounds to 0 and draws nothing, and 4 gives 1 pixel.
        int fillW = Math.round(BAR_W * fill);
        if (fillW > 0) {
            graphics.fill(x + BAR_X, y + BAR_Y, x + BAR_X + fillW, y + BAR_Y + BAR_H, -1606644526);
        }
        AcStyle.frame(graphics, x + BAR_X, y + BAR_Y, BAR_W, BAR_H);

        AcStyle.slotGrid(graphics, x + 80, y + 66, 1, 1);
        AcStyle.slotGrid(graphics, x + 8, y + 105, 9, 3);
        AcStyle.slotGrid(graphics, x + 8, y + 163, 9, 1);

        // Lowercasing with Locale.ROOT keeps the translation key the same under any system locale.
        Component status = Component.translatable(
                "gui.bribevan.solar_gen.status." + menu.getStatus().name().toLowerCase(Locale.ROOT));
        graphics.drawString(font, status, x + imageWidth / 2 - font.width(status) / 2, y + 16,
                -419430401, false);
        Component e = Component.literal(EnergyFormat.fraction(menu.getEnergy(), 1000L));
        graphics.drawString(font, e, x + imageWidth / 2 - font.width(e) / 2, y + BAR_Y + BAR_H + 6,
                -419430401, false);
        AcStyle.end();
    }

    @Override
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
        // No auto-drawn titles on an AcStyle screen.
    }
}
