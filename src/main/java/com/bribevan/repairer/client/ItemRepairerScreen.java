/*
 * Client screen for the repairer menu. renderBg draws the panel, slot frames, the repair, tank and
 * energy bars, a centred status line and the title. render then adds hover tooltips for the bars
 * and hints for two empty slots. Every value comes from the menu's getters, and hit tests use
 * panel-relative coordinates checked with over().
 */
package com.bribevan.repairer.client;

import com.bribevan.block.TechUiLayout;
import com.bribevan.client.screen.AcStyle;
import com.bribevan.energy.EnergyFormat;
import com.bribevan.energy.EnergyMath;
import com.bribevan.repairer.ItemRepairerBlockEntity;
import com.bribevan.repairer.ItemRepairerLayout;
import com.bribevan.repairer.ItemRepairerMenu;

import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

/**
 * Item Repairer screen: slot grids, progress / tank / energy bars and a status line, laid out from
 * {@link ItemRepairerLayout} / {@link TechUiLayout}.
 */
public class ItemRepairerScreen extends AbstractContainerScreen<ItemRepairerMenu> {
    private static final ResourceLocation BACKGROUND = ResourceLocation.fromNamespaceAndPath(
            "bribevan", "textures/gui/imag_fusor/background.png");
    private static final int REPAIR_FILL = 0xC05FE08A;
    private static final int WARN = 0xFFFFB070;

    public ItemRepairerScreen(ItemRepairerMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        // The 187-pixel height covers the hotbar row drawn at y 163, which ends at 181.
        this.imageWidth = 176;
        this.imageHeight = 187;
    }

    /**
     * The test is half-open: with x 10 and w 4, only columns 10 to 13 count as inside.
     */
    private static boolean over(int rx, int ry, TechUiLayout.Rect r) {
        return rx >= r.x() && rx < r.x() + r.w() && ry >= r.y() && ry < r.y() + r.h();
    }

    /** Remaining durability of the work item as a fraction of its maximum. */
    private float repairFill() {
        ItemStack work = this.menu.getWork();
        // Unbreakable items, and any maximum of zero, give an empty bar, so fill is never called
        // with a zero maximum.
        if (work.isEmpty() || !work.isDamageableItem() || work.getMaxDamage() <= 0) {
            return 0.0F;
        }
        return EnergyMath.fill(work.getMaxDamage() - work.getDamageValue(), work.getMaxDamage());
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        // The hovered-item tooltip is drawn first; any bar tooltip below is drawn after it, so it
        // appears on top.
        this.renderTooltip(graphics, mouseX, mouseY);
        int rx = mouseX - this.leftPos;
        int ry = mouseY - this.topPos;
        // In this else-if chain only one bar tooltip appears, and the slot hints are checked only
        // when nothing is carried and the cursor is off every bar.
        if (over(rx, ry, ItemRepairerLayout.TANK_BAR)) {
            graphics.renderTooltip(this.font,
                    Component.translatable("gui.bribevan.item_repairer.tank",
                            this.menu.getTankAmount(), 8000), mouseX, mouseY);
        } else if (over(rx, ry, ItemRepairerLayout.ENERGY_BAR)) {
            graphics.renderTooltip(this.font,
                    Component.literal(EnergyFormat.fraction(
                            this.menu.getEnergy(), 20000L)), mouseX, mouseY);
        } else if (over(rx, ry, ItemRepairerLayout.PROGRESS_BAR)) {
            ItemStack work = this.menu.getWork();
            // With no work item the cost text receives 20 and 1. Otherwise it shows remaining over
            // maximum durability: a maximum of 250 with 100 damage shows 150 of 250.
            graphics.renderTooltip(this.font, work.isEmpty()
                    ? Component.translatable("gui.bribevan.item_repairer.cost",
                            20, 1)
                    : Component.translatable("gui.bribevan.item_repairer.progress",
                            work.getMaxDamage() - work.getDamageValue(), work.getMaxDamage()),
                    mouseX, mouseY);
        } else if (this.menu.getCarried().isEmpty()) {
            // Slots 9 and 10 of the menu's list are checked, at panel x 8 and 80 on row y 82.
            emptySlotTooltip(graphics, rx, ry, mouseX, mouseY, 8, 9, "battery");
            emptySlotTooltip(graphics, rx, ry, mouseX, mouseY, 80, 10, "unit_in");
        }
    }

    private void emptySlotTooltip(GuiGraphics graphics, int rx, int ry, int mouseX, int mouseY,
                                  int sx, int slot, String key) {
        // The hint appears only while the slot is empty, so it never covers the item's own
        // tooltip.
        if (over(rx, ry, TechUiLayout.item(sx, 82)) && !this.menu.slots.get(slot).hasItem()) {
            graphics.renderTooltip(this.font,
                    Component.translatable("gui.bribevan.item_repairer." + key), mouseX, mouseY);
        }
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        int x = this.leftPos;
        int y = this.topPos;
        AcStyle.begin();
        AcStyle.panel(graphics, BACKGROUND, x, y, this.imageWidth, this.imageHeight);

        // These calls only draw frames; they line up with real slots only if the menu places its
        // slots at the same offsets.
        AcStyle.slotGrid(graphics, x + 20, y + 24, 2, 2);
        AcStyle.slotGrid(graphics, x + 80, y + 33, 1, 1);
        AcStyle.slotGrid(graphics, x + 122, y + 24, 2, 2);
        AcStyle.slotGrid(graphics, x + 8, y + 82, 1, 1);       // battery
        AcStyle.slotGrid(graphics, x + 80, y + 82, 1, 1);      // unit in
        AcStyle.slotGrid(graphics, x + 152, y + 82, 1, 1);
        AcStyle.slotGrid(graphics, x + 8, y + 105, 9, 3);      // backpack
        AcStyle.slotGrid(graphics, x + 8, y + 163, 9, 1);      // hotbar
        bar(graphics, ItemRepairerLayout.PROGRESS_BAR, repairFill(), REPAIR_FILL);
        bar(graphics, ItemRepairerLayout.TANK_BAR,
                EnergyMath.fill(this.menu.getTankAmount(), 8000), 0xA03C8CD2);
        // energyBar is given absolute coordinates, so the panel origin is added here, while bar()
        // adds it itself.
        TechUiLayout.Rect e = ItemRepairerLayout.ENERGY_BAR;
        AcStyle.energyBar(graphics, new TechUiLayout.Rect(x + e.x(), y + e.y(), e.w(), e.h()),
                EnergyMath.fill(this.menu.getEnergy(), 20000));

        ItemRepairerBlockEntity.State state = this.menu.getState();
        // Locale.ROOT keeps the lower-cased enum name, and so the translation key, the same in
        // every system locale.
        Component status = Component.translatable("gui.bribevan.item_repairer.state."
                + state.name().toLowerCase(Locale.ROOT));
        // The three states named here draw the status in the warning colour, and every other state
        // draws it in white.
        int color = switch (state) {
            case NO_ENERGY, NO_LIQUID, OUTPUT_FULL -> WARN;
            default -> 0xE6FFFFFF;
        };
        TechUiLayout.Rect s = ItemRepairerLayout.STATUS;
        // Centring example: a status rect at x 40 with width 96 and text 30 pixels wide starts at
        // 40 + 48 - 15 = 73.
        graphics.drawString(this.font, status,
                x + s.x() + s.w() / 2 - this.font.width(status) / 2, y + s.y() + 1, color, false);

        Component title = Component.translatable("container.bribevan.item_repairer");
        graphics.drawString(this.font, title,
                x + this.imageWidth / 2 - this.font.width(title) / 2,
                y + ItemRepairerLayout.TITLE.y(), 0xE6FFFFFF, false);
        AcStyle.end();
    }

    private void bar(GuiGraphics graphics, TechUiLayout.Rect bar, float fill, int color) {
        int x0 = this.leftPos + bar.x();
        int y0 = this.topPos + bar.y();
        graphics.fill(x0, y0, x0 + bar.w(), y0 + bar.h(), 0x50000000);
        // fill is clamped to 0..1 before scaling: width 50 and fill 0.33 give 16.5, rounded to 17.
        // A fill of 0 draws only the dark backing.
        int w = Math.round(bar.w() * Math.max(0.0F, Math.min(1.0F, fill)));
        if (w > 0) {
            graphics.fill(x0, y0, x0 + w, y0 + bar.h(), color);
        }
        // The frame is drawn one pixel outside the bar on every side.
        AcStyle.frame(graphics, x0 - 1, y0 - 1, bar.w() + 2, bar.h() + 2);
    }

    /**
     * Left empty so the default title and inventory labels are not drawn; renderBg draws the title
     * itself.
     */
    @Override
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
    }
}
