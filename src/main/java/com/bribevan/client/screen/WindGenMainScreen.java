/*
 * Draws the Wind Generator main-chip screen: the panel, chip art and inventory grids, then wrapped
 * text under the art. The status goes on the left; the right side shows the output while working,
 * then the height. render adds a hint over the fan slot while it is empty and nothing is carried.
 * Status text and colour come from WindGenBaseScreen and WindGenScreens, so the wording and
 * colours match the base controller screen.
 */
package com.bribevan.client.screen;

import com.bribevan.block.WindGenMainMenu;
import com.bribevan.block.WindGenRules;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.player.Inventory;

/**
 * The Wind Generator main-chip screen: the fan slot and a live text readout below the chip art.
 */
public class WindGenMainScreen extends AbstractContainerScreen<WindGenMainMenu> {

    private static final ResourceLocation BACKGROUND = ResourceLocation.fromNamespaceAndPath(
            "bribevan", "textures/gui/imag_fusor/background.png");
    private static final ResourceLocation ART = WindGenScreens.tex("ui_windmain");

    // Text columns below the chip art, chassis-relative.
    private static final int LEFT_X = 6;
    /**
     * Each column is 76 pixels wide: the left spans x 6 to 81 and the right 95 to 170, and both
     * start at y 77 under the chip art.
     */
    private static final int LEFT_W = 76;
    private static final int RIGHT_X = 95;
    private static final int RIGHT_W = 76;
    private static final int TEXT_Y = 77;

    public WindGenMainScreen(WindGenMainMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        this.imageWidth = 176;
        this.imageHeight = 187;
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        this.renderTooltip(graphics, mouseX, mouseY);

        int mx = mouseX - leftPos;
        int my = mouseY - topPos;
        // The half-open bounds cover the 16 by 16 fan slot at 80, 9; the hint shows only while
        // slot 0 is empty and the cursor holds nothing.
        if (mx >= 80 && mx < 96 && my >= 9 && my < 25
                && menu.getCarried().isEmpty() && !menu.slots.get(0).hasItem()) {
            graphics.renderTooltip(font,
                    Component.translatable("gui.bribevan.wind_gen.fan_slot"), mouseX, mouseY);
        }
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        int x = leftPos;
        int y = topPos;
        WindGenRules.Status status = menu.getStatus();
        AcStyle.begin();
        AcStyle.panel(graphics, BACKGROUND, x, y, imageWidth, imageHeight);
        AcStyle.pushArtSpace(graphics, x, y);
        AcStyle.tint(graphics, 1f);
        AcStyle.layer(graphics, ART);
        AcStyle.untint(graphics);
        AcStyle.popSpace(graphics);

        AcStyle.slotGrid(graphics, x + 8, y + 105, 9, 3);
        AcStyle.slotGrid(graphics, x + 8, y + 163, 9, 1);

        // Live readout as text under the chip: status left, output and height right.
        column(graphics, WindGenBaseScreen.statusText(status), LEFT_X, LEFT_W,
                WindGenScreens.statusColor(status));
        // When the status is not WORKING, the height takes the first right-hand line at 77. When
        // it is WORKING, the height follows the output's last wrapped line with no gap.
        int line = TEXT_Y;
        if (status == WindGenRules.Status.WORKING) {
            Component output = Component.translatable("gui.bribevan.wind_gen.output",
                    WindGenRules.formatCenti(menu.getOutputCenti()));
            line = column(graphics, output, RIGHT_X, RIGHT_W, line, -419430401);
        }
        Component height = Component.translatable("gui.bribevan.wind_gen.height", menu.getHeight());
        column(graphics, height, RIGHT_X, RIGHT_W, line, -419430401);
        AcStyle.end();
    }

    /**
     * This draws at TEXT_Y and drops the returned y, for a block that nothing stacks under.
     */
    private void column(GuiGraphics graphics, Component text, int x, int width, int color) {
        column(graphics, text, x, width, TEXT_Y, color);
    }

    /**
     * This wraps the text to the given width and returns the chassis-relative y after the last
     * line; for example, starting at 77, a single line of height 9 returns 86.
     */
    private int column(GuiGraphics graphics, Component text, int columnX, int width, int lineY, int color) {
        int yy = topPos + lineY;
        for (FormattedCharSequence seq : font.split(text, width)) {
            graphics.drawString(font, seq, leftPos + columnX, yy, color, false);
            yy += font.lineHeight;
        }
        return yy - topPos;
    }

    @Override
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
    }
}
