/*
 * Draws the Wind Generator base controller screen from the status, pillar count, height, output
 * and stored energy the menu reports, with energy measured against 20000. renderBg paints the
 * panel and art, three structure icons lit or dimmed, the inventory grids and the energy bar. It
 * then stacks wrapped text in two columns, placing each block under the y that column returns.
 * render adds an energy tooltip over the bar, or else a hint over the empty battery slot.
 */
package com.bribevan.client.screen;

import com.bribevan.block.TechUiLayout;
import com.bribevan.block.WindGenBaseMenu;
import com.bribevan.block.WindGenRules;
import com.bribevan.energy.EnergyFormat;
import com.bribevan.energy.EnergyMath;

import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.player.Inventory;

/**
 * The Wind Generator base controller screen. The readout is drawn as text in two columns,
 * next to the three structure icons, the energy bar and the battery slot.
 */
public class WindGenBaseScreen extends AbstractContainerScreen<WindGenBaseMenu> {

    private static final ResourceLocation BACKGROUND = ResourceLocation.fromNamespaceAndPath(
            "bribevan", "textures/gui/imag_fusor/background.png");
    private static final ResourceLocation ART = WindGenScreens.tex("ui_windbase");

    private static final ResourceLocation ICON_MAIN = WindGenScreens.tex("icon_wind_main");
    private static final ResourceLocation ICON_MIDDLE = WindGenScreens.tex("icon_wind_middle");
    private static final ResourceLocation ICON_BASE = WindGenScreens.tex("icon_wind_base");

    // Icon coordinates, chassis-relative.
    private static final int ICON_X = 76;
    /**
     * These are the top y values of the main, middle and base icons in that order; renderBg
     * indexes them 0 to 2.
     */
    private static final int[] ICON_Y = {13, 31, 49};

    /**
     * With COLUMN_W at 53, the left text spans x 5 to 57 and the right spans 119 to 171, which
     * leaves the middle for the icons at x 76.
     */
    private static final int LEFT_X = 5;
    private static final int RIGHT_X = 119;
    private static final int COLUMN_W = 53;
    /** Top line of both text columns, chassis-relative. */
    private static final int TEXT_Y = 16;

    public WindGenBaseScreen(WindGenBaseMenu menu, Inventory inventory, Component title) {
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
        // The mouse point becomes a 1 by 1 rect so it can go through the layout's containment
        // check against the same bar rectangle that renderBg draws.
        if (TechUiLayout.ENERGY_BAR.contains(new TechUiLayout.Rect(mx, my, 1, 1))) {
            graphics.renderTooltip(font,
                    Component.literal(EnergyFormat.fraction(menu.getEnergy(), 20000L)),
                    mouseX, mouseY);
            // Stopping here means only one of the two extra tooltips can appear in a frame.
            return;
        }
        // The hint shows only while slot 0 is empty and nothing is carried, over the 16 by 16 area
        // at 44, 80.
        if (mx >= 44 && mx < 60 && my >= 80 && my < 96
                && menu.getCarried().isEmpty() && !menu.slots.get(0).hasItem()) {
            graphics.renderTooltip(font,
                    Component.translatable("gui.bribevan.wind_gen.battery"), mouseX, mouseY);
        }
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        int x = leftPos;
        int y = topPos;
        WindGenRules.Status status = menu.getStatus();
        int pillars = menu.getPillars();
        AcStyle.begin();
        AcStyle.panel(graphics, BACKGROUND, x, y, imageWidth, imageHeight);
        AcStyle.pushArtSpace(graphics, x, y);
        AcStyle.tint(graphics, 1f);
        AcStyle.layer(graphics, ART);
        AcStyle.untint(graphics);
        AcStyle.popSpace(graphics);

        // The three structure icons dim until the matching structure is present.
        boolean pillarsOk = pillars >= 8 && pillars <= 40;
        // The middle icon lights for 8 to 40 pillars inclusive, so 7 or 41 dims it and 8 or 40
        // lights it; the base icon is always lit.
        icon(graphics, ICON_MAIN, ICON_Y[0], status.structureComplete());
        icon(graphics, ICON_MIDDLE, ICON_Y[1], pillarsOk);
        icon(graphics, ICON_BASE, ICON_Y[2], true);

        AcStyle.slotGrid(graphics, x + 8, y + 105, 9, 3);
        AcStyle.slotGrid(graphics, x + 8, y + 163, 9, 1);

        TechUiLayout.Rect bar = TechUiLayout.ENERGY_BAR;
        // The capacity of 20000 matches the tooltip's 20000L, so the bar and the number report
        // against the same full value.
        AcStyle.energyBar(graphics, new TechUiLayout.Rect(x + bar.x(), y + bar.y(), bar.w(), bar.h()),
                EnergyMath.fill(menu.getEnergy(), 20000));

        // Readout as text: status, output and the structural stats.
        int line = column(graphics, statusText(status), LEFT_X, TEXT_Y, WindGenScreens.statusColor(status));
        // The output line appears only while WORKING, placed 3 pixels below the last wrapped
        // status line that column returned.
        if (status == WindGenRules.Status.WORKING) {
            Component output = Component.translatable("gui.bribevan.wind_gen.output",
                    WindGenRules.formatCenti(menu.getOutputCenti()));
            column(graphics, output, LEFT_X, line + 3, -419430401);
        }
        // The right column starts at the same TEXT_Y. Its key gets the pillar count together with
        // the 8 and 40 bounds used for the middle icon.
        int right = column(graphics, Component.translatable("gui.bribevan.wind_gen.pillars",
                pillars, 8, 40), RIGHT_X, TEXT_Y, -419430401);
        int height = menu.getHeight();
        // -32768 marks an unknown height.
        if (height != -32768) {
            column(graphics,
                    Component.translatable("gui.bribevan.wind_gen.height", height),
                    RIGHT_X, right + 3, -419430401);
        }
        AcStyle.end();
    }

    /** Status line text, shared by the panel and the main-chip screen (one wording path). */
    static Component statusText(WindGenRules.Status status) {
        // The key is built from the enum name lowercased with Locale.ROOT, so it does not vary
        // with the system locale.
        return Component.translatable("gui.bribevan.wind_gen.status."
                + status.name().toLowerCase(Locale.ROOT));
    }

    private void icon(GuiGraphics graphics, ResourceLocation texture, int iconY, boolean lit) {
        // Lit icons draw at full strength and unlit ones at 0.30, and each tint is closed by
        // untint before the next draw.
        AcStyle.tint(graphics, lit ? 1f : 0.30f);
        AcStyle.blit(graphics, texture, leftPos + ICON_X, topPos + iconY, 24, 24, 0f, 0f, 48, 48, 48, 48);
        AcStyle.untint(graphics);
    }

    /** Word-wrapped text column; returns the next free y (chassis-relative). */
    private int column(GuiGraphics graphics, Component text, int columnX, int lineY, int color) {
        // The text wraps to COLUMN_W pixels and moves down one font line per wrapped piece. For
        // example, starting at TEXT_Y 16 with two lines of height 9, it returns 34, so a following
        // block at +3 starts at 37.
        int yy = topPos + lineY;
        for (FormattedCharSequence seq : font.split(text, COLUMN_W)) {
            graphics.drawString(font, seq, leftPos + columnX, yy, color, false);
            yy += font.lineHeight;
        }
        return yy - topPos;
    }

    @Override
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
        // No auto-drawn titles on an AcStyle screen.
    }
}
