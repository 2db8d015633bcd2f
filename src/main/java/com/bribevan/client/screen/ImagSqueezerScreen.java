/*
 * Shows the squeezer machine's panel entirely in screen pixels: tank and progress bars with
 * frames, single-slot outlines, 9×3 and 9×1 grids, the energy bar and two centred text lines. Bars
 * and hover boxes come from panel-relative TechUiLayout rects; they are offset by leftPos/topPos
 * when drawn and compared with the mouse minus the same offset. render draws the parent screen and
 * item tooltips first, then one machine tooltip from the first hovered area. The tank scales
 * against 4000 mB, progress against 40 and energy against 2000.
 */
package com.bribevan.client.screen;

import com.bribevan.block.ImagSqueezerMenu;
import com.bribevan.block.TechUiLayout;
import com.bribevan.energy.EnergyFormat;
import com.bribevan.energy.EnergyMath;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;

public class ImagSqueezerScreen extends AbstractContainerScreen<ImagSqueezerMenu> {
    /**
     * Reuses the fusor's background art, which panel stretches onto this 176×187 panel.
     */
    private static final ResourceLocation BG = ResourceLocation.fromNamespaceAndPath(
        "bribevan", "textures/gui/imag_fusor/background.png");
    private static final TechUiLayout.Rect TANK_BAR = TechUiLayout.SQUEEZER_TANK_BAR;
    private static final TechUiLayout.Rect PROGRESS_BAR = TechUiLayout.SQUEEZER_PROGRESS_BAR;
    private static final TechUiLayout.Rect ENERGY_BAR = TechUiLayout.SQUEEZER_ENERGY_BAR;

    public ImagSqueezerScreen(ImagSqueezerMenu menu, Inventory inv, Component title) {
        super(menu, inv, title);
        this.imageWidth = 176;
        this.imageHeight = 187;
    }

    private static boolean over(int rx, int ry, TechUiLayout.Rect r) {
        // Half-open test: a 16-wide rect at x 18 covers rx 18–33.
        return rx >= r.x() && rx < r.x() + r.w() && ry >= r.y() && ry < r.y() + r.h();
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float pt) {
        super.render(g, mx, my, pt);
        renderTooltip(g, mx, my);
        int rx = mx - leftPos, ry = my - topPos;
        if (over(rx, ry, TANK_BAR)) g.renderTooltip(font, Component.translatable(
            "gui.bribevan.imag_squeezer.tank", menu.getTankAmount(), 4000), mx, my);
        else if (over(rx, ry, PROGRESS_BAR)) g.renderTooltip(font, Component.translatable(
            "gui.bribevan.imag_squeezer.progress", menu.getProgress() * 100 / 40), mx, my);
        else if (over(rx, ry, ENERGY_BAR)) g.renderTooltip(font, Component.literal(
            EnergyFormat.fraction(menu.getEnergy(), 2000L)), mx, my);
        else if (menu.getCarried().isEmpty()) {
            emptySlotTooltip(g, rx, ry, mx, my, 18, 50, 0, "pear");
            emptySlotTooltip(g, rx, ry, mx, my, 90, 50, 1, "unit_in");
            emptySlotTooltip(g, rx, ry, mx, my, 126, 50, 2, "unit_out");
            emptySlotTooltip(g, rx, ry, mx, my, 18, 80, 3, "battery");
        }
    }

    private void emptySlotTooltip(GuiGraphics g, int rx, int ry, int mx, int my,
                                   int sx, int sy, int slot, String key) {
        // The hint hides once the slot holds an item; box and index must match the slotGrid
        // outline and the menu's slot order.
        if (over(rx, ry, new TechUiLayout.Rect(sx, sy, 16, 16))
            && !((Slot) menu.slots.get(slot)).hasItem()) {
            g.renderTooltip(font, Component.translatable("gui.bribevan.imag_squeezer." + key), mx, my);
        }
    }

    @Override
    protected void renderBg(GuiGraphics g, float pt, int mx, int my) {
        int x = leftPos, y = topPos;
        AcStyle.begin();
        AcStyle.panel(g, BG, x, y, imageWidth, imageHeight);

        int tank = menu.getTankAmount();
        // Each bar is filled before its frame so the outline draws on top.
        fillBar(g, TANK_BAR, EnergyMath.fill(tank, 4000), 0xA03C8CD2);
        AcStyle.frame(g, x + TANK_BAR.x(), y + TANK_BAR.y(), TANK_BAR.w(), TANK_BAR.h());
        Component tankLabel = Component.literal(tank + " mB");
        // The label is centred on the tank bar, 2 px below its top edge.
        g.drawString(font, tankLabel, x + TANK_BAR.x() + TANK_BAR.w() / 2
            - font.width(tankLabel) / 2, y + TANK_BAR.y() + 2, 0xE6FFFFFF, false);

        fillBar(g, PROGRESS_BAR, EnergyMath.fill(menu.getProgress(), 40), 0xFFFFD27F);
        AcStyle.frame(g, x + PROGRESS_BAR.x(), y + PROGRESS_BAR.y(), PROGRESS_BAR.w(), PROGRESS_BAR.h());

        // These outline positions equal the hover boxes in render, so moving one means moving the
        // other.
        AcStyle.slotGrid(g, x + 18, y + 50, 1, 1); // pear
        AcStyle.slotGrid(g, x + 90, y + 50, 1, 1); // unit input
        AcStyle.slotGrid(g, x + 126, y + 50, 1, 1); // unit output
        AcStyle.slotGrid(g, x + 18, y + 80, 1, 1); // battery
        AcStyle.slotGrid(g, x + 8, y + 105, 9, 3);
        AcStyle.slotGrid(g, x + 8, y + 163, 9, 1);
        // energyBar needs screen coordinates, so the layout rect is offset here.
        AcStyle.energyBar(g, new TechUiLayout.Rect(x + ENERGY_BAR.x(), y + ENERGY_BAR.y(),
            ENERGY_BAR.w(), ENERGY_BAR.h()),
            EnergyMath.fill(menu.getEnergy(), 2000));
        Component title = Component.translatable("gui.bribevan.imag_squeezer.title");
        g.drawString(font, title, x + imageWidth / 2 - font.width(title) / 2, y + 8, 0xE6FFFFFF, false);
        Component rate = Component.translatable("gui.bribevan.imag_squeezer.rate");
        g.drawString(font, rate, x + imageWidth / 2 - font.width(rate) / 2, y + 69, 0xE6FFFFFF, false);
        AcStyle.end();
    }

    private void fillBar(GuiGraphics g, TechUiLayout.Rect bar, float fill, int color) {
        // Draws only the filled part, offset to screen pixels: a 100 px bar at 0.25 fills 25 px,
        // and nothing is drawn at zero.
        int w = Math.round(bar.w() * fill);
        if (w > 0) g.fill(leftPos + bar.x(), topPos + bar.y(),
            leftPos + bar.x() + w, topPos + bar.y() + bar.h(), color);
    }

    /**
     * Left empty so the default title and inventory labels are not drawn; renderBg draws its own
     * centred title instead.
     */
    @Override
    protected void renderLabels(GuiGraphics g, int mx, int my) {}
}
