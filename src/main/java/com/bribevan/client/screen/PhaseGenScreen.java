/*
 * Draws a machine panel with a tank bar, an energy bar, three machine slots and the player
 * inventory, plus centred text for the menu's output, tank and energy values. renderBg paints
 * everything between AcStyle.begin and AcStyle.end. render then adds tooltips by testing the
 * cursor, taken relative to the panel, against the same bar and slot offsets. Both read live
 * values from the menu each frame.
 */
package com.bribevan.client.screen;

import com.bribevan.block.PhaseGenMenu;
import com.bribevan.block.TechUiLayout;
import com.bribevan.energy.EnergyFormat;
import com.bribevan.energy.EnergyMath;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;

/** Phase Generator screen: tank and energy bars, three machine slots and the player inventory. */
public class PhaseGenScreen extends AbstractContainerScreen<PhaseGenMenu> {

    private static final ResourceLocation BACKGROUND = ResourceLocation.fromNamespaceAndPath("bribevan", "textures/gui/imag_fusor/background.png");

    /**
     * Offsets from the panel's top-left, shared by drawing and tooltip hit-testing, so a bar moves
     * in both places at once.
     */
    private static final int BAR_X = 18;
    private static final int BAR_W = 140;
    private static final int BAR_H = 12;
    private static final int TANK_Y = 22;
    private static final int ENERGY_Y = 48;

    public PhaseGenScreen(PhaseGenMenu menu, Inventory inv, Component title) {
        super(menu, inv, title);
        // Background texture is 176x187 (same art as Magic Imagining Fusor).
        this.imageWidth = 176;
        this.imageHeight = 187;
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        this.renderTooltip(graphics, mouseX, mouseY);
        // Panel-relative coordinates let over() use the same offsets renderBg adds to leftPos and
        // topPos.
        int rx = mouseX - this.leftPos;
        int ry = mouseY - this.topPos;
        // Only one of these tooltips shows at a time. The empty-slot hints appear only while the
        // cursor carries no stack.
        if (over(rx, ry, BAR_X, TANK_Y, BAR_W, BAR_H)) {
            // The 8000 capacity is written here and twice in renderBg, so all three must change
            // together.
            graphics.renderTooltip(this.font, Component.translatable("gui.bribevan.phase_gen.tank", this.menu.getTankAmount(), 8000), mouseX, mouseY);
        } else if (over(rx, ry, BAR_X, ENERGY_Y, BAR_W, BAR_H)) {
            graphics.renderTooltip(this.font, Component.literal(EnergyFormat.fraction(this.menu.getEnergy(), 6000L)), mouseX, mouseY);
        } else if (this.menu.getCarried().isEmpty()) {
            // Slot indices follow menu order, not screen order: the battery slot, index 2, sits in
            // the middle at x 80.
            emptySlotTooltip(graphics, rx, ry, mouseX, mouseY, 44, 0, "unit_in");
            emptySlotTooltip(graphics, rx, ry, mouseX, mouseY, 116, 1, "unit_out");
            emptySlotTooltip(graphics, rx, ry, mouseX, mouseY, 80, 2, "battery");
        }
    }

    private void emptySlotTooltip(GuiGraphics graphics, int rx, int ry, int mouseX, int mouseY,
                                  int slotX, int slot, String key) {
        // All three machine slots are 16x16 at y 80, matching the grids drawn in renderBg.
        if (!over(rx, ry, slotX, 80, 16, 16)) {
            return;
        }
        if (this.menu.slots.get(slot).hasItem()) {
            return;
        }
        graphics.renderTooltip(this.font, Component.translatable("gui.bribevan.phase_gen." + key),
            mouseX, mouseY);
    }

    private static boolean over(int rx, int ry, int x, int y, int w, int h) {
        // Bounds are half-open: with BAR_X 18 and BAR_W 140, rx 18 through 157 hits and 158
        // misses.
        return rx >= x && rx < x + w && ry >= y && ry < y + h;
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        int x = this.leftPos;
        int y = this.topPos;
        AcStyle.begin();
        AcStyle.panel(graphics, BACKGROUND, x, y, this.imageWidth, this.imageHeight);

        // Tank
        int fill = Math.round(BAR_W * EnergyMath.fill(this.menu.getTankAmount(), 8000));
        // The width is round(140 × fill), so a fill of 0.5 gives 70 px. A width of zero draws
        // nothing.
        if (fill > 0) {
            graphics.fill(x + BAR_X, y + TANK_Y, x + BAR_X + fill, y + TANK_Y + BAR_H, 0xA03C8CD2);
        }
        // The frame is drawn after the fill so its border sits on top.
        AcStyle.frame(graphics, x + BAR_X, y + TANK_Y, BAR_W, BAR_H);

        // Power store
        TechUiLayout.Rect er = new TechUiLayout.Rect(x + BAR_X, y + ENERGY_Y, BAR_W, BAR_H);
        AcStyle.energyBar(graphics, er, EnergyMath.fill(this.menu.getEnergy(), 6000));

        // Machine slots at x 44, 80 and 116, then the 9x3 inventory and the 9-slot hotbar below.
        AcStyle.slotGrid(graphics, x + 44, y + 80, 1, 1);
        AcStyle.slotGrid(graphics, x + 80, y + 80, 1, 1);
        AcStyle.slotGrid(graphics, x + 116, y + 80, 1, 1);
        AcStyle.slotGrid(graphics, x + 8, y + 105, 9, 3);
        AcStyle.slotGrid(graphics, x + 8, y + 163, 9, 1);

        center(graphics, Component.translatable("gui.bribevan.phase_gen.output", this.menu.getOutput()), y + 8);
        center(graphics, Component.translatable("gui.bribevan.phase_gen.tank", this.menu.getTankAmount(), 8000), y + TANK_Y + BAR_H + 3);
        center(graphics, Component.literal(EnergyFormat.fraction(this.menu.getEnergy(), 6000L)), y + ENERGY_Y + BAR_H + 3);
        AcStyle.end();
    }

    private void center(GuiGraphics graphics, Component text, int y) {
        // Halves are taken with integer division, so odd widths shift the text left by up to one
        // pixel.
        graphics.drawString(this.font, text, this.leftPos + this.imageWidth / 2 - this.font.width(text) / 2, y, 0xE6FFFFFF, false);
    }

    /**
     * Left empty so the default title and inventory labels don't overlap the panel text.
     */
    @Override
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
        // drawn in renderBg
    }
}
