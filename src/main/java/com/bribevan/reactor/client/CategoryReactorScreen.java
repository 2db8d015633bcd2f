/*
 * Shows the reactor's container screen: a coolant tank bar and an energy bar filled from values
 * read off the menu, an input slot with the player inventory, a colored status line and an
 * activate button. The button is enabled only while the menu reports READY, which is rechecked on
 * every container tick, and a click sends button id 0 through the game mode instead of acting
 * locally. Hovering either bar adds an amount tooltip after the usual slot tooltip. Fill widths
 * and labels use fixed capacities of 30000 mB and 500000 energy.
 */
package com.bribevan.reactor.client;

import com.bribevan.client.screen.AcStyle;
import com.bribevan.energy.EnergyFormat;
import com.bribevan.reactor.CategoryReactorBlockEntity;
import com.bribevan.reactor.CategoryReactorMenu;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;

public class CategoryReactorScreen extends AbstractContainerScreen<CategoryReactorMenu> {
    // Tank bar geometry.
    private static final int TANK_X = 8;
    private static final int TANK_Y = 16;
    private static final int TANK_W = 160;
    private static final int TANK_H = 11;
    // Energy bar, below the tank bar.
    private static final int ENERGY_Y = 31;
    private static final int ENERGY_H = 11;
    /** The activate button's size. */
    private static final int BUTTON_W = 70;
    private static final int BUTTON_H = 18;
    private static final int STATUS_Y = 86;
    /**
     * ARGB with alpha 0x50: a translucent dark backing drawn under both bars, so the empty part of
     * each bar stays visible.
     */
    private static final int TANK_BG = 0x5000_0000;
    private static final ResourceLocation BACKGROUND = ResourceLocation.fromNamespaceAndPath(
            "bribevan", "textures/gui/imag_fusor/background.png");

    /**
     * Created in init; containerTick reads it, so init has to run before the first tick.
     */
    private Button activate;

    public CategoryReactorScreen(
            final CategoryReactorMenu menu,
            final Inventory inventory,
            final Component title
    ) {
        super(menu, inventory, title);
        // Set before super.init, which derives leftPos and topPos from them; inventoryLabelY 89
        // puts the inventory label just above the grid drawn at y 100.
        this.imageWidth = 176;
        this.imageHeight = 182;
        this.inventoryLabelY = 89;
    }

    @Override
    protected void init() {
        super.init();
        // x 80 + 24 places the button right of the 18-pixel input slot at x 80, and y 46 - 1 lines
        // the 18-tall button up with that slot's row.
        this.activate = addRenderableWidget(Button.builder(
                Component.translatable("gui.bribevan.category_reactor.activate"),
                button -> {
                    if (this.minecraft != null && this.minecraft.gameMode != null) {
                        // The click itself is not handled here; the menu's containerId and button
                        // id 0 go out through handleInventoryButtonClick.
                        this.minecraft.gameMode.handleInventoryButtonClick(this.menu.containerId, 0);
                    }
                }
        ).bounds(this.leftPos + 80 + 24, this.topPos + 46 - 1, BUTTON_W, BUTTON_H).build());
        // Disabled until the first containerTick has read the menu's status.
        this.activate.active = false;
    }

    @Override
    protected void containerTick() {
        super.containerTick();
        // Only READY enables it; FIRING and every other status disable it.
        this.activate.active = this.menu.getStatus() == CategoryReactorBlockEntity.Status.READY;
    }

    @Override
    public void render(final GuiGraphics graphics, final int mouseX, final int mouseY, final float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        this.renderTooltip(graphics, mouseX, mouseY);
        // Both bars share the same x range, so x is checked once and y chooses the bar: tank rows
        // 16 to 26, energy rows 31 to 41, and the rows between them show no tooltip.
        final int rx = mouseX - this.leftPos;
        final int ry = mouseY - this.topPos;
        if (rx >= TANK_X && rx < TANK_X + TANK_W) {
            if (ry >= TANK_Y && ry < TANK_Y + TANK_H) {
                graphics.renderTooltip(this.font,
                        Component.translatable("gui.bribevan.category_reactor.tank",
                                this.menu.getTankAmount(), 30000),
                        mouseX, mouseY);
            } else if (ry >= ENERGY_Y && ry < ENERGY_Y + ENERGY_H) {
                final int stored = this.menu.getEnergyAmount();
                // Float division keeps fractions, e.g. 125000 stored gives 100 * 125000 / 500000 =
                // 25.
                final int percent = Math.round(100.0F * stored / 500000.0F);
                graphics.renderComponentTooltip(this.font, List.of(
                        Component.literal(EnergyFormat.fraction(stored, 500000L)),
                        Component.translatable("gui.bribevan.category_reactor.energy_percent", percent)
                ), mouseX, mouseY);
            }
        }
    }

    @Override
    protected void renderBg(final GuiGraphics graphics, final float partialTick, final int mouseX, final int mouseY) {
        final int x = this.leftPos;
        final int y = this.topPos;
        // Every AcStyle call in this method sits between begin and end.
        AcStyle.begin();
        AcStyle.panel(graphics, BACKGROUND, x, y, this.imageWidth, this.imageHeight);

        // === Tank ===
        graphics.fill(x + TANK_X, y + TANK_Y, x + TANK_X + TANK_W, y + TANK_Y + TANK_H, TANK_BG);
        final int amount = this.menu.getTankAmount();
        // Min caps overfill at full width; 7500 mB gives 160 * 0.25 = 40 px, and amounts up to 93
        // mB round to 0 and draw no fill.
        final int fillW = Math.round(TANK_W * Math.min(1.0F,
                amount / 30000.0F));
        if (fillW > 0) {
            graphics.fill(x + TANK_X, y + TANK_Y,
                    x + TANK_X + fillW, y + TANK_Y + TANK_H, 0xA03C8CD2);
        }
        AcStyle.frame(graphics, x + TANK_X - 1, y + TANK_Y - 1, TANK_W + 2, TANK_H + 2);
        final Component tankLabel = Component.literal(
                amount + " / 30000 mB");
        // Centered by halving the free width, (160 - text width) / 2, and inset 2 px from the
        // bar's top.
        graphics.drawString(this.font, tankLabel,
                x + TANK_X + (TANK_W - this.font.width(tankLabel)) / 2, y + TANK_Y + 2,
                0xE6FFFFFF, false);

        // === Energy ===
        graphics.fill(x + TANK_X, y + ENERGY_Y, x + TANK_X + TANK_W, y + ENERGY_Y + ENERGY_H, TANK_BG);
        // Same scaling against 500000, e.g. 250000 stored fills 80 of the 160 px.
        final int energyFillW = Math.round(TANK_W * Math.min(1.0F,
                this.menu.getEnergyAmount() / 500000.0F));
        if (energyFillW > 0) {
            graphics.fill(x + TANK_X, y + ENERGY_Y,
                    x + TANK_X + energyFillW, y + ENERGY_Y + ENERGY_H, 0xB0FFC84A);
        }
        AcStyle.frame(graphics, x + TANK_X - 1, y + ENERGY_Y - 1, TANK_W + 2, ENERGY_H + 2);
        final Component energyLabel = Component.literal(
                EnergyFormat.fraction(this.menu.getEnergyAmount(), 500000L));
        graphics.drawString(this.font, energyLabel,
                x + TANK_X + (TANK_W - this.font.width(energyLabel)) / 2, y + ENERGY_Y + 2,
                0xE6FFFFFF, false);

        // === Slots: the input slot, the player inventory and the hotbar. ===
        AcStyle.slotGrid(graphics, x + 80, y + 46, 1, 1);
        AcStyle.slotGrid(graphics, x + 8, y + 100, 9, 3);
        // The hotbar sits 58 px below the grid: three 18 px rows plus a 4 px gap.
        AcStyle.slotGrid(graphics, x + 8, y + 100 + 58, 9, 1);
        AcStyle.end();
    }

    @Override
    protected void renderLabels(final GuiGraphics graphics, final int mouseX, final int mouseY) {
        // Label coordinates here are relative to the panel's top-left corner, not the window.
        graphics.drawString(this.font, this.title, this.titleLabelX, this.titleLabelY, 0xFFE6F6FF, false);
        graphics.drawString(this.font, this.playerInventoryTitle,
                this.inventoryLabelX, this.inventoryLabelY, 0xFFB8D4E0, false);

        final Component factor = Component.translatable("gui.bribevan.category_reactor.factor");
        // Right-aligned to end at x 74, just left of the input slot at x 80, on that slot's row.
        graphics.drawString(this.font, factor, 74 - this.font.width(factor), 50, 0xFFB8D4E0, false);

        final CategoryReactorBlockEntity.Status status = this.menu.getStatus();
        // Green for READY, amber for FIRING, red for any other status.
        final int color = switch (status) {
            case READY -> 0xFF7FFF7F;
            case FIRING -> 0xFFFFD27F;
            default -> 0xFFFF8080;
        };
        final Component text = Component.translatable(status.translationKey());
        graphics.drawString(this.font, text, (this.imageWidth - this.font.width(text)) / 2,
                68, color, false);

        // The warning line at y 78 appears only while activation is possible.
        if (status == CategoryReactorBlockEntity.Status.READY) {
            final Component warning =
                    Component.translatable("gui.bribevan.category_reactor.warning");
            graphics.drawString(this.font, warning,
                    (this.imageWidth - this.font.width(warning)) / 2,
                    78, 0xFFFFB060, false);
        }
    }
}
