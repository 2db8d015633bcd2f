/*
 * Shows the fusor machine's panel: a tank gauge with a target marker, a progress arrow, an energy
 * bar and slot outlines, plus hover tooltips. renderBg draws the art layers in art space between
 * pushArtSpace and popSpace, then draws slot grids, the energy bar and the tank text in screen
 * pixels. render lets the parent draw background and slots, then item tooltips, then
 * renderMachineTooltips, which picks at most one machine tooltip from the panel-relative mouse
 * position. All figures come from the menu's getters, with 8000 mB and 2000 energy as full scale.
 */
package com.bribevan.client.screen;

import com.bribevan.block.ImagFusorMenu;
import com.bribevan.block.TechUiLayout;
import com.bribevan.energy.EnergyFormat;
import com.bribevan.energy.EnergyMath;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;

public class ImagFusorScreen extends AbstractContainerScreen<ImagFusorMenu> {
    private static ResourceLocation tex(String name) {
        return ResourceLocation.fromNamespaceAndPath("bribevan", "textures/gui/imag_fusor/" + name + ".png");
    }

    private static final ResourceLocation BACKGROUND = tex("background");
    private static final ResourceLocation INVENTORY = tex("inventory");
    private static final ResourceLocation OVERLAY = tex("overlay");
    private static final ResourceLocation PROGRESS = tex("progress");

    public ImagFusorScreen(ImagFusorMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        // 176×187 is half of the 352×374 art, so the panel art maps 1:1 in art space.
        this.imageWidth = 176;
        this.imageHeight = 187;
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        renderTooltip(graphics, mouseX, mouseY);
        renderMachineTooltips(graphics, mouseX, mouseY);
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        int x = leftPos;
        int y = topPos;
        AcStyle.begin();
        AcStyle.panel(graphics, BACKGROUND, x, y, imageWidth, imageHeight);

        AcStyle.pushArtSpace(graphics, x, y);
        // Tank fill and target marker use art-space coordinates.
        int tank = menu.getTankAmount();
        // The tank scales 0–8000 mB onto 123 art pixels and caps above 8000; 4000 mB gives
        // round(61.5) = 62. Zero or negative amounts draw nothing.
        int fill = Math.round(123F * Math.min(1F, tank / 8000F));
        if (fill > 0) graphics.fill(114, 22, 114 + fill, 52, 0xA03C8CD2);
        int needed = menu.getNeeded();
        if (needed > 0) {
            // The 2-unit marker is shifted left by 2 so its right edge lands on the needed level;
            // 8000 mB or more puts it at 235–237, the tank's right end.
            int marker = 114 + Math.round(123F * Math.min(1F, needed / 8000F)) - 2;
            graphics.fill(marker, 22, marker + 2, 52, 0xFFFFD27F);
        }

        // The tint covers the overlay, the inventory region and the progress arrow.
        AcStyle.tint(graphics, 1F);
        AcStyle.layer(graphics, OVERLAY);
        // Inventory layer region, drawn at the same position as its source area.
        AcStyle.blit(graphics, INVENTORY, 210, 164, 210F, 164F, 132, 40, 352, 374);

        int maxProgress = menu.getMaxProgress();
        int progress = menu.getProgress();
        if (maxProgress > 0 && progress > 0) {
            // Arrow width is the progress share of 126 art pixels, cropped from the 126×30
            // texture's left; 20 of 40 gives 63. The guard skips zero values and so avoids
            // dividing by zero.
            int arrow = Math.round(126F * Math.min(1F, (float) progress / maxProgress));
            AcStyle.blit(graphics, PROGRESS, 113, 93, 0F, 0F, arrow, 30, 126, 30);
        }
        // Untint, then pop, so the slot grids below use plain colour and screen coordinates.
        AcStyle.untint(graphics);
        AcStyle.popSpace(graphics);

        AcStyle.slotGrid(graphics, x + 8, y + 105, 9, 3);
        AcStyle.slotGrid(graphics, x + 8, y + 163, 9, 1);
        // energyBar takes screen coordinates, hence bar() instead of the panel-relative layout
        // rect.
        AcStyle.energyBar(graphics, bar(),
            EnergyMath.fill(menu.getEnergy(), 2000));
        Component tankLabel = Component.literal(tank + " mB");
        // Centred at panel x 90, near the middle of the tank gauge.
        graphics.drawString(font, tankLabel, x + 90 - font.width(tankLabel) / 2, y + 14, 0xE6FFFFFF, false);
        AcStyle.end();
    }

    @Override
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
        // Titles are not drawn; the only text is the tank total in renderBg.
    }

    /**
     * Offsets the panel-relative ENERGY_BAR by leftPos and topPos to get screen coordinates.
     */
    private TechUiLayout.Rect bar() {
        TechUiLayout.Rect b = TechUiLayout.ENERGY_BAR;
        return new TechUiLayout.Rect(leftPos + b.x(), topPos + b.y(), b.w(), b.h());
    }

    private void renderMachineTooltips(GuiGraphics graphics, int mouseX, int mouseY) {
        // Panel-relative mouse position; the tank box 57–119 × 10–26 is roughly the art-space tank
        // (114–237, 22–52) halved.
        int rx = mouseX - leftPos;
        int ry = mouseY - topPos;
        if (rx >= 57 && rx < 119 && ry >= 10 && ry < 26) {
            List<Component> lines = new ArrayList<>();
            lines.add(Component.translatable("gui.bribevan.imag_fusor.tank",
                menu.getTankAmount(), 8000));
            if (menu.getNeeded() > 0) {
                lines.add(Component.translatable("gui.bribevan.imag_fusor.needed", menu.getNeeded()));
            }
            graphics.renderComponentTooltip(font, lines, mouseX, mouseY);
        } else if (TechUiLayout.ENERGY_BAR.contains(
                new TechUiLayout.Rect(rx, ry, 1, 1))) {
            graphics.renderTooltip(font, Component.literal(EnergyFormat.fraction(
                menu.getEnergy(), 2000L)), mouseX, mouseY);
        } else if (rx >= 44 && rx < 60 && ry >= 80 && ry < 96
                && menu.getCarried().isEmpty()
                && !((Slot) menu.slots.get(3)).hasItem()) {
            graphics.renderTooltip(font,
                Component.translatable("gui.bribevan.imag_fusor.battery"), mouseX, mouseY);
        }
    }
}
