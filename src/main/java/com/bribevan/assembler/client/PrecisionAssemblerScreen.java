/*
 * Draws the precision assembler's container screen from values the menu syncs: progress, tank
 * amount, energy and slot contents. renderBg paints the panel, slot wells, the three bars, the
 * start button and the title. render then layers the vanilla item tooltip and one extra tooltip
 * for whichever bar or empty well is hovered. Every hit test turns the mouse position into
 * coordinates relative to leftPos/topPos and checks it against AssemblerLayout rectangles through
 * over(). The working state is inferred from a nonzero max progress. A left click on the start
 * button sends inventory button id 0 to the server.
 */
package com.bribevan.assembler.client;

import com.bribevan.assembler.AssemblerLayout;
import com.bribevan.assembler.PrecisionAssemblerMenu;
import com.bribevan.block.TechUiLayout;
import com.bribevan.client.screen.AcStyle;
import com.bribevan.energy.EnergyFormat;
import com.bribevan.energy.EnergyMath;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.player.Inventory;

/**
 * Screen for the precision assembler: the panel, slot wells, progress, tank and energy bars, and the
 * start button. The layout lives in {@link com.bribevan.assembler.AssemblerLayout}.
 */
public class PrecisionAssemblerScreen extends AbstractContainerScreen<PrecisionAssemblerMenu> {

    private static final ResourceLocation BACKGROUND = ResourceLocation.fromNamespaceAndPath(
            "bribevan", "textures/gui/imag_fusor/background.png");

    /**
     * Colors are ARGB: 0x80 alpha draws white text at about half opacity, against 0xE6 for normal
     * text.
     */
    private static final int TEXT_DIM = 0x80FFFFFF;
    /** Hover tint over the primary action. */
    private static final int BUTTON_HOVER = 0x405FD8FF;

    public PrecisionAssemblerScreen(PrecisionAssemblerMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        // The base class centers the panel using imageWidth/imageHeight to compute leftPos/topPos,
        // and the title is centered on imageWidth.
        this.imageWidth = 176;
        this.imageHeight = 187;
    }

    /**
     * The test is half-open: a rect at x=10 with w=5 covers columns 10 through 14, and 15 is
     * outside.
     */
    private static boolean over(int rx, int ry, TechUiLayout.Rect r) {
        return rx >= r.x() && rx < r.x() + r.w() && ry >= r.y() && ry < r.y() + r.h();
    }

    /**
     * A max progress of 0 means idle. The same check keeps the progress tooltip from dividing by
     * zero.
     */
    private boolean working() {
        return this.menu.getMaxProgress() > 0;
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        // The vanilla tooltip only appears over slots holding items, so the empty-well labels
        // below do not overlap it.
        this.renderTooltip(graphics, mouseX, mouseY);
        int rx = mouseX - this.leftPos;
        int ry = mouseY - this.topPos;
        if (over(rx, ry, AssemblerLayout.TANK_BAR)) {
            // The 8000 capacity must match the tank fill denominator in renderBg.
            graphics.renderTooltip(this.font, Component.translatable(
                    "gui.bribevan.precision_assembler.tank",
                    this.menu.getTankAmount(), 8000), mouseX, mouseY);
        } else if (over(rx, ry, AssemblerLayout.ENERGY_BAR)) {
            // The 50000 capacity must match the energy bar fill in renderBg.
            graphics.renderTooltip(this.font,
                    Component.literal(EnergyFormat.fraction(this.menu.getEnergy(), 50000L)),
                    mouseX, mouseY);
        } else if (over(rx, ry, AssemblerLayout.PROGRESS_BAR) && working()) {
            // Multiplying before dividing gives a whole percent: progress 37 of 120 gives 3700 /
            // 120 = 30, truncated.
            graphics.renderTooltip(this.font, Component.translatable(
                    "gui.bribevan.precision_assembler.progress",
                    this.menu.getProgress() * 100 / this.menu.getMaxProgress()), mouseX, mouseY);
        } else {
            // On an empty slot, label it; skip while a stack is carried.
            if (this.menu.getCarried().isEmpty()) {
                // Menu slot 10 has to be the item in the battery well drawn at column 8, row 82.
                emptySlotTooltip(graphics, rx, ry, mouseX, mouseY, 8, 10, "battery");
                // Menu slot 11 has to be the unit-in well drawn at column 80.
                emptySlotTooltip(graphics, rx, ry, mouseX, mouseY, 80, 11, "unit_in");
            }
        }
    }

    /** Shows a label for the well slot at column x, if it is empty and hovered. */
    private void emptySlotTooltip(
            GuiGraphics graphics, int rx, int ry, int mouseX, int mouseY, int sx, int slot, String key) {
        // The slot index and the well column are passed separately, so both must describe the same
        // well.
        if (over(rx, ry, TechUiLayout.item(sx, 82)) && !this.menu.slots.get(slot).hasItem()) {
            graphics.renderTooltip(this.font,
                    Component.translatable("gui.bribevan.precision_assembler." + key), mouseX, mouseY);
        }
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        int x = this.leftPos;
        int y = this.topPos;
        // Every draw call in this method sits between AcStyle.begin() and AcStyle.end().
        AcStyle.begin();
        AcStyle.panel(graphics, BACKGROUND, x, y, this.imageWidth, this.imageHeight);

        // Slot wells: 3x3 input, output, battery, unit-in, unit-out, player inventory and hotbar.
        AcStyle.slotGrid(graphics, x + 30, y + 20, 3, 3);
        AcStyle.slotGrid(graphics, x + 126, y + 38, 1, 1);
        AcStyle.slotGrid(graphics, x + 8, y + 82, 1, 1);
        AcStyle.slotGrid(graphics, x + 80, y + 82, 1, 1);
        AcStyle.slotGrid(graphics, x + 152, y + 82, 1, 1);
        AcStyle.slotGrid(graphics, x + 8, y + 105, 9, 3);
        AcStyle.slotGrid(graphics, x + 8, y + 163, 9, 1);

        // An idle machine shows an empty bar instead of calling fill with a zero maximum.
        int max = this.menu.getMaxProgress();
        bar(graphics, AssemblerLayout.PROGRESS_BAR, max > 0 ? EnergyMath.fill(this.menu.getProgress(), max) : 0F, 0xFFFFD27F);
        bar(graphics, AssemblerLayout.TANK_BAR,
                EnergyMath.fill(this.menu.getTankAmount(), 8000),
                0xA03C8CD2);
        // The layout rect is panel-relative, so it is shifted to screen space here; bar() does the
        // same shift itself.
        TechUiLayout.Rect e = AssemblerLayout.ENERGY_BAR;
        AcStyle.energyBar(graphics, new TechUiLayout.Rect(x + e.x(), y + e.y(), e.w(), e.h()),
                EnergyMath.fill(this.menu.getEnergy(), 50000));

        // Start button: dimmed while working, tinted on hover otherwise.
        TechUiLayout.Rect b = AssemblerLayout.START_BUTTON;
        // The hover tint is suppressed while working, matching the dimmed label.
        boolean hovered = over(mouseX - x, mouseY - y, b) && !working();
        if (hovered) {
            graphics.fill(x + b.x(), y + b.y(), x + b.x() + b.w(), y + b.y() + b.h(), BUTTON_HOVER);
        }
        AcStyle.frame(graphics, x + b.x(), y + b.y(), b.w(), b.h());
        Component start = Component.translatable("gui.bribevan.precision_assembler.start");
        // Centering example: a 40-pixel button and 22-pixel text give an x offset of 20 - 11 = 9.
        graphics.drawString(this.font, start,
                x + b.x() + b.w() / 2 - this.font.width(start) / 2, y + b.y() + 3,
                working() ? TEXT_DIM : 0xE6FFFFFF, false);

        // Centered title.
        Component title = Component.translatable("container.bribevan.precision_assembler");
        graphics.drawString(this.font, title, x + this.imageWidth / 2 - this.font.width(title) / 2,
                y + AssemblerLayout.TITLE.y(), 0xE6FFFFFF, false);
        AcStyle.end();
    }

    /** A framed bar filled left-to-right to {@code fill}, unlabeled. */
    private void bar(GuiGraphics graphics, TechUiLayout.Rect bar, float fill, int color) {
        int x0 = this.leftPos + bar.x();
        int y0 = this.topPos + bar.y();
        graphics.fill(x0, y0, x0 + bar.w(), y0 + bar.h(), 0x50000000);
        // The fill is clamped to 0..1 and rounded, so 0.33 of a 50-pixel bar gives 16.5, which
        // rounds to 17 pixels.
        int w = Math.round(bar.w() * Math.max(0F, Math.min(1F, fill)));
        if (w > 0) {
            graphics.fill(x0, y0, x0 + w, y0 + bar.h(), color);
        }
        // The frame sits one pixel outside the bar on every side.
        AcStyle.frame(graphics, x0 - 1, y0 - 1, bar.w() + 2, bar.h() + 2);
    }

    /**
     * Left empty so the base class does not draw its default title and inventory labels over the
     * panel.
     */
    @Override
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
        // Captions are drawn in renderBg alongside the frames.
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Only the left button inside the start rect counts, and it needs a live game mode to send
        // the packet.
        if (button == 0 && over((int) mouseX - this.leftPos, (int) mouseY - this.topPos, AssemblerLayout.START_BUTTON)
                && this.minecraft != null && this.minecraft.gameMode != null) {
            this.minecraft.gameMode.handleInventoryButtonClick(this.menu.containerId, 0);
            this.minecraft.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1F));
            // Returning true consumes the click, so the base class never treats it as a slot
            // click.
            return true;
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }
}
