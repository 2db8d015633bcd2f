/*
 * Draws the breeder's panel from synced menu data: slot grids, two radius arrows, zone size and
 * energy cost for the menu's radius, a state line and an energy bar. Mouse positions are turned
 * into panel-relative coordinates and tested against layout rectangles by over(), which tooltips,
 * arrow highlighting and clicks all share. Arrow clicks only send a button id to the server; the
 * screen never changes the radius itself and shows the new value once the menu's radius changes.
 */
package com.bribevan.breeder.client;

import com.bribevan.block.TechUiLayout;
import com.bribevan.breeder.AutoBreederBlockEntity;
import com.bribevan.breeder.AutoBreederLayout;
import com.bribevan.breeder.AutoBreederMenu;
import com.bribevan.breeder.AutoBreederRules;
import com.bribevan.client.screen.AcStyle;
import com.bribevan.energy.EnergyFormat;
import com.bribevan.energy.EnergyMath;

import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.player.Inventory;

/** Controller, energy status and radius controls for the breeder. */
public class AutoBreederScreen extends AbstractContainerScreen<AutoBreederMenu> {
    private static final ResourceLocation BACKGROUND = ResourceLocation.fromNamespaceAndPath(
            "bribevan", "textures/gui/imag_fusor/background.png");
    private static final ResourceLocation ARROW_LEFT = ResourceLocation.fromNamespaceAndPath(
            "bribevan", "textures/gui/metal_former/button_arrowlefta.png");
    private static final ResourceLocation ARROW_RIGHT = ResourceLocation.fromNamespaceAndPath(
            "bribevan", "textures/gui/metal_former/button_arrowrighta.png");
    /**
     * Text colour for the stalled states (no energy, no food, full); GOOD marks the bred state and
     * the zone size.
     */
    private static final int WARN = 0xFFFFB070;
    private static final int GOOD = 0xFF9CF29C;

    public AutoBreederScreen(AutoBreederMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        // Set after super() so the vanilla layout centres the panel with these sizes when it
        // computes leftPos and topPos.
        imageWidth = 176;
        imageHeight = 187;
    }

    /**
     * Half-open hit test: a rectangle at x 10 with w 8 covers rx 10 to 17, and rx 18 is already
     * outside.
     */
    private static boolean over(int rx, int ry, TechUiLayout.Rect r) {
        return rx >= r.x() && rx < r.x() + r.w() && ry >= r.y() && ry < r.y() + r.h();
    }

    /** Draws item/energy/button tooltips on top of rendered children. */
    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Background, slots and items are drawn first so every tooltip lands on top of them.
        super.render(graphics, mouseX, mouseY, partialTick);
        renderTooltip(graphics, mouseX, mouseY);
        // Layout rectangles are relative to the panel's corner, so the mouse is shifted by the
        // same offset.
        int rx = mouseX - leftPos;
        int ry = mouseY - topPos;
        // The else-if chain shows at most one custom tooltip, with the energy bar taking
        // precedence over the arrows and the battery hint.
        if (over(rx, ry, AutoBreederLayout.ENERGY_BAR)) {
            // The 20000 here must match the one passed to EnergyMath.fill below, or the tooltip
            // and the bar fill disagree.
            graphics.renderTooltip(font, Component.literal(
                    EnergyFormat.fraction(menu.getEnergy(), 20000L)), mouseX, mouseY);
        } else if (over(rx, ry, AutoBreederLayout.MINUS)) {
            graphics.renderTooltip(font, Component.translatable(
                    "gui.bribevan.auto_breeder.smaller"), mouseX, mouseY);
        } else if (over(rx, ry, AutoBreederLayout.PLUS)) {
            graphics.renderTooltip(font, Component.translatable(
                    "gui.bribevan.auto_breeder.bigger"), mouseX, mouseY);
        } else if (menu.getCarried().isEmpty() &&
                over(rx, ry, TechUiLayout.item(8, 85)) &&
                !menu.slots.get(9).hasItem()) {
            // Reached only when the cursor carries nothing and is over the single slot at (8, 85)
            // while menu slot 9 is empty, so the hint disappears once a stack is placed.
            graphics.renderTooltip(font, Component.translatable(
                    "gui.bribevan.auto_breeder.battery"), mouseX, mouseY);
        }
    }

    /** Draws the controller, both arrows, live area cost and energy panel. */
    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        int x = leftPos;
        int y = topPos;
        int rx = mouseX - x;
        int ry = mouseY - y;
        // Read once per frame so the arrows, the size and the cost all describe the same radius.
        int radius = menu.getRadius();
        // Every drawing call below sits between begin() and end().
        AcStyle.begin();
        AcStyle.panel(graphics, BACKGROUND, x, y, imageWidth, imageHeight);
        AcStyle.slotGrid(graphics, x + 12,
                y + 17, 3, 3);
        AcStyle.slotGrid(graphics, x + 8,
                y + 85, 1, 1);
        AcStyle.slotGrid(graphics, x + 8,
                y + 105, 9, 3);
        AcStyle.slotGrid(graphics, x + 8,
                y + 163, 9, 1);
        // An arrow dims at its limit: minus at MIN_RADIUS (2), plus at MAX_RADIUS (7).
        arrow(graphics, ARROW_LEFT, AutoBreederLayout.MINUS,
                over(rx, ry, AutoBreederLayout.MINUS), radius > AutoBreederRules.MIN_RADIUS);
        arrow(graphics, ARROW_RIGHT, AutoBreederLayout.PLUS,
                over(rx, ry, AutoBreederLayout.PLUS), radius < AutoBreederRules.MAX_RADIUS);

        // For radius 4 the width is 2 * 4 + 1 = 9, shown as "9 x 9".
        int w = AutoBreederBlockEntity.width(radius);
        centered(graphics, AutoBreederLayout.AREA_LABEL,
                Component.translatable("gui.bribevan.auto_breeder.area"), 0xE6FFFFFF);
        centered(graphics, AutoBreederLayout.SIZE,
                Component.literal(w + " x " + w), GOOD);
        centered(graphics, AutoBreederLayout.COST, Component.translatable(
                "gui.bribevan.auto_breeder.cost", EnergyFormat.number(
                        AutoBreederBlockEntity.energyPerBreeding(radius))), 0xE6FFFFFF);
        AutoBreederBlockEntity.State state = menu.getState();
        // Any state not named in the first two cases falls to the default colour.
        int color = switch (state) {
            case NO_ENERGY, NO_FOOD, FULL -> WARN;
            case BRED -> GOOD;
            default -> 0xE6FFFFFF;
        };
        // The key comes from the enum name, lower-cased with Locale.ROOT so the key stays the same
        // whatever the system locale; NO_FOOD becomes "gui.bribevan.auto_breeder.state.no_food",
        // and 12 is passed as a format argument.
        centered(graphics, AutoBreederLayout.STATUS, Component.translatable(
                "gui.bribevan.auto_breeder.state." + state.name().toLowerCase(java.util.Locale.ROOT), 12),
                color);
        TechUiLayout.Rect bar = AutoBreederLayout.ENERGY_BAR;
        // The layout rectangle is panel-relative, so it is shifted into screen coordinates before
        // the bar is drawn.
        AcStyle.energyBar(graphics, new TechUiLayout.Rect(x
                        + bar.x(), y + bar.y(), bar.w(), bar.h()),
                EnergyMath.fill(menu.getEnergy(), 20000));
        centered(graphics, AutoBreederLayout.TITLE,
                Component.translatable("container.bribevan.auto_breeder"), 0xE6FFFFFF);
        AcStyle.end();
    }

    /** Centers a line of text horizontally within a layout rectangle. */
    private void centered(GuiGraphics graphics, TechUiLayout.Rect r, Component text, int color) {
        // The text's left edge is the rectangle's centre minus half the text width: a rectangle at
        // x 40 with w 96 and text 30 wide starts at 40 + 48 - 15 = 73 past leftPos; y sits one
        // pixel below the rectangle's top, and false draws no shadow.
        graphics.drawString(font, text, leftPos + r.x() + r.w() / 2
                        - font.width(text) / 2, topPos + r.y() + 1, color, false);
    }

    /** Draws one arrow icon whose brightness separates hover from a disabled limit. */
    private void arrow(GuiGraphics graphics, ResourceLocation texture,
                       TechUiLayout.Rect r, boolean hovered, boolean enabled) {
        // A disabled arrow stays at 0.35 even while hovered; otherwise hover gives 1.0 and idle
        // 0.7.
        AcStyle.tint(graphics, !enabled ? 0.35F : (hovered ? 1.0F : 0.7F));
        // The whole 32 x 32 texture is scaled into the rectangle's size.
        AcStyle.blit(graphics, texture, leftPos + r.x(), topPos + r.y(), r.w(), r.h(),
                0.0F, 0.0F, 32, 32, 32, 32);
        // The tint is reset so it does not carry into later draws.
        AcStyle.untint(graphics);
    }

    /** Vanilla labels are suppressed; the title is drawn with the background. */
    @Override
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
    }

    /** Routes arrow clicks as inventory-button ids 0 for smaller and 1 for larger. */
    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (button == 0) {
            int rx = (int) mouseX - leftPos;
            int ry = (int) mouseY - topPos;
            // A click on neither arrow gives -1, which sends nothing.
            int id = over(rx, ry, AutoBreederLayout.MINUS) ? 0
                    : over(rx, ry, AutoBreederLayout.PLUS) ? 1 : -1;
            if (id >= 0 && minecraft != null && minecraft.gameMode != null) {
                // The id reaches the open menu on the server through the vanilla container-button
                // packet.
                minecraft.gameMode.handleInventoryButtonClick(menu.containerId, id);
                minecraft.getSoundManager().play(SimpleSoundInstance.forUI(
                        SoundEvents.UI_BUTTON_CLICK, 1.0F));
                // Returning true consumes the click, so vanilla slot handling never sees it.
                return true;
            }
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }
}
