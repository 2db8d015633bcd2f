/*
 * Draws the rest pod machine panel from menu data and adds hover tooltips. `renderBg` lays out the
 * slot frames, a tank gauge against a capacity of 4000, and an energy bar against 20000. It then
 * draws centred text for the occupant, the coloured machine state, the cost and the title.
 * `render` runs the normal container render first and then adds one custom tooltip based on where
 * the cursor is in panel coordinates. The occupant is not menu data: it comes from looking up the
 * seat entity in the client level at the menu's position.
 */
package com.bribevan.restpod.client;

import com.bribevan.block.TechUiLayout;
import com.bribevan.client.screen.AcStyle;
import com.bribevan.energy.EnergyFormat;
import com.bribevan.energy.EnergyMath;
import com.bribevan.restpod.RestPodLayout;
import com.bribevan.restpod.RestPodMenu;
import com.bribevan.restpod.RestPodSeatEntity;

import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;

/**
 * The rest pod machine screen: tank gauge, charge bar, the occupant readout and the healing
 * state.
 */
public class RestPodScreen extends AbstractContainerScreen<RestPodMenu> {
    private static final ResourceLocation BACKGROUND =
            ResourceLocation.fromNamespaceAndPath("bribevan", "textures/gui/imag_fusor/background.png");

    /**
     * ARGB text colours: `GOOD` is for the RESTING state, `WARN` for NO_LIQUID and NO_ENERGY.
     */
    private static final int GOOD = 0xFF7FE8A8;
    private static final int WARN = 0xFFFFB070;

    public RestPodScreen(RestPodMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        // The parent screen centres the panel using these sizes to compute `leftPos` and `topPos`.
        this.imageWidth = 176;
        this.imageHeight = 187;
    }

    /**
     * A half-open test in panel coordinates. For a rect with x=10 and w=4, rx values 10 to 13 hit
     * and 14 misses.
     */
    private static boolean over(int rx, int ry, TechUiLayout.Rect r) {
        return rx >= r.x() && rx < r.x() + r.w() && ry >= r.y() && ry < r.y() + r.h();
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        this.renderTooltip(graphics, mouseX, mouseY);
        // Subtracting the panel origin lets the layout rects be compared directly.
        int rx = mouseX - leftPos;
        int ry = mouseY - topPos;
        // The else-if chain shows at most one custom tooltip per frame. The tank is checked first,
        // then the energy bar, then the empty slots.
        if (over(rx, ry, RestPodLayout.TANK_BAR)) {
            graphics.renderTooltip(font, Component.translatable("gui.bribevan.rest_pod.tank",
                    menu.getTankAmount(), 4000), mouseX, mouseY);
        } else if (over(rx, ry, RestPodLayout.ENERGY_BAR)) {
            graphics.renderTooltip(font, Component.literal(
                    EnergyFormat.fraction(menu.getEnergy(), 20000L)),
                    mouseX, mouseY);
        } else if (menu.getCarried().isEmpty()) {
            // Labels for the empty machine slots while nothing is carried.
            emptySlotTooltip(graphics, rx, ry, mouseX, mouseY, 8, 0, "battery");
            // Slot 0 at x 8 is labelled "battery" and slot 1 at x 80 is "unit_in"; the slot at x
            // 152 has no label.
            emptySlotTooltip(graphics, rx, ry, mouseX, mouseY, 80, 1, "unit_in");
        }
    }

    /** An empty-slot label for one machine slot — shown only over its own slot. */
    private void emptySlotTooltip(GuiGraphics g, int rx, int ry, int mouseX, int mouseY, int sx, int slot, String key) {
        // A label appears only when the cursor is over that slot's rect at row 82 and the slot
        // holds nothing.
        if (over(rx, ry, TechUiLayout.item(sx, 82))
                && !menu.slots.get(slot).hasItem()) {
            g.renderTooltip(font, Component.translatable("gui.bribevan.rest_pod." + key), mouseX, mouseY);
        }
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        int x = this.leftPos;
        int y = this.topPos;

        // Every panel draw below sits between `AcStyle.begin` and `AcStyle.end`.
        AcStyle.begin();
        AcStyle.panel(graphics, BACKGROUND, x, y, imageWidth, imageHeight);

        // Three single machine slots on row 82, then the 9×3 player inventory at 105 and the
        // hotbar at 163.
        AcStyle.slotGrid(graphics, x + 8, y + 82, 1, 1);
        AcStyle.slotGrid(graphics, x + 80, y + 82, 1, 1);
        AcStyle.slotGrid(graphics, x + 152, y + 82, 1, 1);
        AcStyle.slotGrid(graphics, x + 8, y + 105, 9, 3);
        AcStyle.slotGrid(graphics, x + 8, y + 163, 9, 1);

        // The tank gauge, filled from the left.
        var t = RestPodLayout.TANK_BAR;
        int x0 = x + t.x();
        int y0 = y + t.y();
        graphics.fill(x0, y0, x0 + t.w(), y0 + t.h(), 0x50000000);
        // The fill is clamped to 0..1 before scaling. For a 50-wide gauge at 0.25, 12.5 rounds to
        // 13 pixels.
        int w = Math.round(t.w() * Math.max(0f, Math.min(1f,
                EnergyMath.fill(menu.getTankAmount(), 4000))));
        // At zero width only the dark backing shows.
        if (w > 0) {
            graphics.fill(x0, y0, x0 + w, y0 + t.h(), 0xA03C8CD2);
        }
        AcStyle.frame(graphics, x0 - 1, y0 - 1, t.w() + 2, t.h() + 2);

        AcStyle.energyBar(graphics, new TechUiLayout.Rect(x + RestPodLayout.ENERGY_BAR.x(), y + RestPodLayout.ENERGY_BAR.y(),
                RestPodLayout.ENERGY_BAR.w(), RestPodLayout.ENERGY_BAR.h()),
                EnergyMath.fill(menu.getEnergy(), 20000));

        // The occupant is read from the pod's seat entity in the level.
        Player occupant = minecraft == null || minecraft.level == null ? null
                : RestPodSeatEntity.occupant(minecraft.level, menu.getPos());
        // Shows "free" when no player rides the seat, or when the client has no level yet.
        centered(graphics, RestPodLayout.OCCUPANT,
                occupant != null
                        ? Component.translatable("gui.bribevan.rest_pod.occupant", occupant.getDisplayName())
                        : Component.translatable("gui.bribevan.rest_pod.free"),
                0xE6FFFFFF);

        var state = menu.getState();
        int color = switch (state) {
            case RESTING -> GOOD;
            case NO_LIQUID, NO_ENERGY -> WARN;
            default -> 0xE6FFFFFF;
        };
        // `Locale.ROOT` keeps the enum name's lowercasing independent of the user's locale, so the
        // translation key stays stable.
        centered(graphics, RestPodLayout.STATUS,
                Component.translatable("gui.bribevan.rest_pod.state." + state.name().toLowerCase(Locale.ROOT),
                        3),
                color);
        centered(graphics, RestPodLayout.COST,
                Component.translatable("gui.bribevan.rest_pod.cost",
                        15, 1,
                        1),
                0xE6FFFFFF);
        // The title is drawn here because `renderLabels` is emptied.
        centered(graphics, RestPodLayout.TITLE, Component.translatable("container.bribevan.rest_pod"), 0xE6FFFFFF);
        AcStyle.end();
    }

    private void centered(GuiGraphics graphics, TechUiLayout.Rect r, Component text, int color) {
        // Integer centring: with r.x=10, r.w=60 and text 21 wide, x = 10+30−10 = 30 past
        // `leftPos`. The text sits 1 pixel below the rect top, without shadow.
        graphics.drawString(font, text, this.leftPos + r.x() + r.w() / 2 - this.font.width(text) / 2,
                this.topPos + r.y() + 1, color, false);
    }

    /**
     * Left empty so the default title and inventory labels are not drawn over the panel.
     */
    @Override
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) { }
}
