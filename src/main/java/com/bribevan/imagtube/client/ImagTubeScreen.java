/*
 * Container screen for ImagTubeMenu. renderBg draws the panel, the slot sockets, the progress,
 * tank and energy bars, the recipe cost hint, the status line and the title, all from values the
 * menu reports. render adds hover tooltips for the bars and hint tooltips for three empty slots.
 * Layout rectangles are relative to the GUI origin and are shifted by leftPos/topPos before
 * drawing or hit-testing. The tank and energy bars use fixed maxima of 8000 and 40000.
 */
package com.bribevan.imagtube.client;

import com.bribevan.block.TechUiLayout;
import com.bribevan.client.screen.AcStyle;
import com.bribevan.energy.EnergyFormat;
import com.bribevan.energy.EnergyMath;
import com.bribevan.imagtube.ImagTransmutationRecipe;
import com.bribevan.imagtube.ImagTubeBlockEntity;
import com.bribevan.imagtube.ImagTubeLayout;
import com.bribevan.imagtube.ImagTubeMenu;

import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;

public class ImagTubeScreen extends AbstractContainerScreen<ImagTubeMenu> {

    private static final ResourceLocation BACKGROUND = ResourceLocation
            .fromNamespaceAndPath("bribevan", "textures/gui/imag_fusor/background.png");

    /**
     * Colours are ARGB ints; the high byte is alpha.
     */
    private static final int PROGRESS_FILL = 0xC06FE0FF;
    private static final int WARN = 0xFFFFB070;
    private static final int DIM = 0xFF9AA4AE;

    public ImagTubeScreen(ImagTubeMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        // These sizes are set in the constructor because AbstractContainerScreen centres the panel
        // from them when it computes leftPos and topPos during init.
        this.imageWidth = 176;
        this.imageHeight = 187;
    }

    /**
     * Half-open test: a rect with x 10 and w 4 covers x 10 to 13, so neighbouring rects never both
     * match.
     */
    private static boolean over(int rx, int ry, TechUiLayout.Rect r) {
        return rx >= r.x() && rx < r.x() + r.w() && ry >= r.y() && ry < r.y() + r.h();
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        // The vanilla tooltip for a hovered slot item is drawn first. The custom tooltips below
        // are drawn after it.
        renderTooltip(graphics, mouseX, mouseY);

        int rx = mouseX - this.leftPos;
        int ry = mouseY - this.topPos;
        // The else-if chain shows at most one custom tooltip per frame, in this priority: tank,
        // energy, progress, then empty-slot hints.
        if (over(rx, ry, ImagTubeLayout.TANK_BAR)) {
            graphics.renderTooltip(this.font, Component.translatable(
                    "gui.bribevan.imag_tube.tank", this.menu.getTankAmount(),
                    8000), mouseX, mouseY);
        } else if (over(rx, ry, ImagTubeLayout.ENERGY_BAR)) {
            graphics.renderTooltip(this.font, Component.literal(
                    EnergyFormat.fraction(this.menu.getEnergy(), 40000L)), mouseX, mouseY);
        } else if (over(rx, ry, ImagTubeLayout.PROGRESS_BAR) && this.menu.getMaxProgress() > 0) {
            graphics.renderTooltip(this.font, Component.translatable(
                    "gui.bribevan.imag_tube.progress", this.menu.getProgress(), this.menu.getMaxProgress()),
                    mouseX, mouseY);
        } else if (this.menu.getCarried().isEmpty()) {
            // The coordinates match the battery and unit-in sockets drawn in renderBg, with menu
            // slot indices 2 and 3. The output and unit-out sockets get no hint.
            emptySlotTooltip(graphics, rx, ry, mouseX, mouseY, 8, 82, 2, "battery");
            emptySlotTooltip(graphics, rx, ry, mouseX, mouseY, 80, 82, 3, "unit_in");
            emptySlotTooltip(graphics, rx, ry, mouseX, mouseY, 44, 34, 0, "input");
        }
    }

    private void emptySlotTooltip(GuiGraphics graphics, int rx, int ry, int mouseX, int mouseY,
                                  int sx, int sy, int slot, String key) {
        // The hint shows only over an empty slot. An occupied slot already gets the item tooltip
        // from renderTooltip.
        if (over(rx, ry, TechUiLayout.item(sx, sy)) && !this.menu.slots.get(slot).hasItem()) {
            graphics.renderTooltip(this.font, Component.translatable(
                    "gui.bribevan.imag_tube." + key), mouseX, mouseY);
        }
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        int x = this.leftPos;
        int y = this.topPos;
        // Every panel, socket and text draw below sits between AcStyle.begin and AcStyle.end.
        AcStyle.begin();
        AcStyle.panel(graphics, BACKGROUND, x, y, this.imageWidth, this.imageHeight);
        // Slot sockets: input, output, battery, unit in/out, player inventory and hotbar.
        AcStyle.slotGrid(graphics, x + 44, y + 34, 1, 1);
        AcStyle.slotGrid(graphics, x + 116, y + 34, 1, 1);
        AcStyle.slotGrid(graphics, x + 8, y + 82, 1, 1);
        AcStyle.slotGrid(graphics, x + 80, y + 82, 1, 1);
        AcStyle.slotGrid(graphics, x + 152, y + 82, 1, 1);
        AcStyle.slotGrid(graphics, x + 8, y + 105, 9, 3);
        AcStyle.slotGrid(graphics, x + 8, y + 163, 9, 1);

        // Progress (timed transmutation) + tank + energy fills.
        float progress = this.menu.getMaxProgress() > 0
                ? EnergyMath.fill(this.menu.getProgress(), this.menu.getMaxProgress()) : 0.0F;
        bar(graphics, ImagTubeLayout.PROGRESS_BAR, progress, PROGRESS_FILL);
        bar(graphics, ImagTubeLayout.TANK_BAR,
                EnergyMath.fill(this.menu.getTankAmount(), 8000), 0xA03C8CD2);
        TechUiLayout.Rect e = ImagTubeLayout.ENERGY_BAR;
        // AcStyle.energyBar takes screen coordinates, so the layout rect is rebuilt with the GUI
        // origin added.
        AcStyle.energyBar(graphics, new TechUiLayout.Rect(x + e.x(), y + e.y(), e.w(), e.h()),
                EnergyMath.fill(this.menu.getEnergy(), 40000));

        // Recipe-cost hint + status text.
        this.menu.currentRecipe().ifPresent(recipe -> centered(graphics, ImagTubeLayout.COST, cost(recipe), DIM));
        ImagTubeBlockEntity.State state = this.menu.getState();
        // The translation key comes from the state's enum name. Locale.ROOT keeps the lowercasing
        // the same in every system locale.
        Component status = Component.translatable("gui.bribevan.imag_tube.state."
                + state.name().toLowerCase(Locale.ROOT));
        int color = switch (state) {
            // These four states are drawn in the warning colour; every other state uses
            // near-white.
            case NO_ENERGY, NO_LIQUID, OUTPUT_FULL, NEED_MORE -> WARN;
            default -> 0xE6FFFFFF;
        };
        centered(graphics, ImagTubeLayout.STATUS, status, color);
        centered(graphics, ImagTubeLayout.TITLE, Component.translatable("container.bribevan.imag_tube"),
                0xE6FFFFFF);
        AcStyle.end();
    }

    private static Component cost(ImagTransmutationRecipe recipe) {
        return Component.translatable("gui.bribevan.imag_tube.cost", recipe.ingredient().count(),
                recipe.liquid(), EnergyFormat.format(recipe.energy()));
    }

    private void centered(GuiGraphics graphics, TechUiLayout.Rect r, Component text, int color) {
        // The text is centred on the rect's midpoint, using integer halves. For example, r.x 10,
        // r.w 100 and text width 40 give leftPos + 10 + 50 - 20 = leftPos + 40. The text drops 1
        // pixel below r.y and has no shadow.
        graphics.drawString(this.font, text, this.leftPos + r.x() + (r.w() / 2) - (this.font.width(text) / 2),
                this.topPos + r.y() + 1, color, false);
    }

    /**
     * Left empty so the default title and inventory labels are not drawn over the custom text.
     */
    @Override
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
        // Title and status text are drawn in renderBg.
    }

    private void bar(GuiGraphics graphics, TechUiLayout.Rect bar, float fill, int color) {
        int x0 = this.leftPos + bar.x();
        int y0 = this.topPos + bar.y();
        graphics.fill(x0, y0, x0 + bar.w(), y0 + bar.h(), 0x50000000);
        // fill is clamped to 0..1 before scaling. For example, a 50-wide bar at fill 0.5 draws 25
        // pixels.
        int w = Math.round(bar.w() * Math.max(0.0F, Math.min(1.0F, fill)));
        if (w > 0) graphics.fill(x0, y0, x0 + w, y0 + bar.h(), color);
        // The frame sits one pixel outside the bar on every side.
        AcStyle.frame(graphics, x0 - 1, y0 - 1, bar.w() + 2, bar.h() + 2);
    }
}
