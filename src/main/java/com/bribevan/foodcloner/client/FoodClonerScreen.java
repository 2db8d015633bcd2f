/*
 * Draws the cloner's container screen from synced menu values. renderBg paints the panel, slot
 * frames, the progress, tank and energy bars, a cost line for the current sample, and a status
 * line coloured by machine state. render then adds at most one custom tooltip, chosen by which bar
 * or empty input slot the mouse is over, using coordinates relative to the panel corner. All text
 * is drawn in renderBg.
 */
package com.bribevan.foodcloner.client;

import com.bribevan.block.TechUiLayout;
import com.bribevan.client.screen.AcStyle;
import com.bribevan.energy.EnergyFormat;
import com.bribevan.energy.EnergyMath;
import com.bribevan.foodcloner.FoodClonerBlockEntity;
import com.bribevan.foodcloner.FoodClonerCost;
import com.bribevan.foodcloner.FoodClonerLayout;
import com.bribevan.foodcloner.FoodClonerMenu;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;

/**
 * Food Cloner screen: machine and player slots, progress, tank and energy bars, and the
 * live cost and status lines.
 */
public class FoodClonerScreen extends AbstractContainerScreen<FoodClonerMenu> {

	private static final ResourceLocation BACKGROUND = ResourceLocation.fromNamespaceAndPath("bribevan", "textures/gui/imag_fusor/background.png");

	/**
	 * Colours are ARGB, with alpha in the top byte, so C0 is about three-quarters opaque.
	 */
	private static final int PROGRESS_FILL = 0xC05FE08A;
	private static final int WARN = 0xFFFFB070;
	private static final int COST_COLOR = 0xFFB8F0C0;

	public FoodClonerScreen(FoodClonerMenu menu, Inventory inventory, Component title) {
		super(menu, inventory, title);
		// Panel size in GUI pixels; the base class centres leftPos and topPos from these values.
		this.imageWidth = 176;
		this.imageHeight = 187;
	}

	/**
	 * Half-open hit test: a 16-wide box at x 26 matches rx 26 through 41, but not 42.
	 */
	private static boolean over(int rx, int ry, TechUiLayout.Rect r) {
		return rx >= r.x() && rx < r.x() + r.w() && ry >= r.y() && ry < r.y() + r.h();
	}

	/**
	 * Converts ticks to seconds with one decimal, so 30 ticks gives "1.5". Locale.ROOT keeps a dot
	 * as the separator in every client language.
	 */
	private static String seconds(int ticks) {
		return String.format(java.util.Locale.ROOT, "%.1f", ticks / 20.0D);
	}

	@Override
	public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
		// The base render draws the background, slots and items, then renderTooltip adds the
		// hovered item's tooltip before the custom ones.
		super.render(graphics, mouseX, mouseY, partialTick);
		this.renderTooltip(graphics, mouseX, mouseY);

		// Mouse position relative to the panel corner, the same space the FoodClonerLayout
		// rectangles use.
		int rx = mouseX - this.leftPos;
		int ry = mouseY - this.topPos;
		if (over(rx, ry, FoodClonerLayout.TANK_BAR)) {
			// The else-if chain shows at most one custom tooltip per frame, tested in this order.
			// 16000 is passed as the capacity beside the tank amount.
			graphics.renderTooltip(this.font, Component.translatable("gui.bribevan.food_cloner.tank",
					this.menu.getTankAmount(), 16000), mouseX, mouseY);
		} else if (over(rx, ry, FoodClonerLayout.ENERGY_BAR)) {
			graphics.renderTooltip(this.font, Component.literal(
					EnergyFormat.fraction(this.menu.getEnergy(), 40000L)), mouseX, mouseY);
		} else if (over(rx, ry, FoodClonerLayout.PROGRESS_BAR) && this.menu.getMaxProgress() > 0) {
			graphics.renderTooltip(this.font, Component.translatable("gui.bribevan.food_cloner.progress",
					seconds(this.menu.getProgress()), seconds(this.menu.getMaxProgress())), mouseX, mouseY);
		} else if (this.menu.getCarried().isEmpty()) {
			// Hints for the empty sample, battery and fluid input slots.
			emptySlotTooltip(graphics, rx, ry, mouseX, mouseY, 26, 30, 0, "sample");
			// Each call passes the slot's panel position and its index in the menu's slot list.
			// Indices 0, 9 and 10 must match the menu's slot order.
			emptySlotTooltip(graphics, rx, ry, mouseX, mouseY, 8, 82, 9, "battery");
			emptySlotTooltip(graphics, rx, ry, mouseX, mouseY, 80, 82, 10, "unit_in");
		}
	}

	/** Name tooltip for a fixed empty machine slot; silent once it holds an item. */
	private void emptySlotTooltip(GuiGraphics graphics, int rx, int ry, int mouseX, int mouseY,
			int sx, int sy, int slot, String key) {
		// TechUiLayout.item builds the slot's hit box from its top-left corner.
		if (over(rx, ry, TechUiLayout.item(sx, sy)) && !this.menu.slots.get(slot).hasItem()) {
			graphics.renderTooltip(this.font,
					Component.translatable("gui.bribevan.food_cloner." + key), mouseX, mouseY);
		}
	}

	@Override
	protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
		// All drawing is offset by the panel corner, and AcStyle.begin and end bracket the styled
		// drawing.
		int x = this.leftPos, y = this.topPos;
		AcStyle.begin();
		AcStyle.panel(graphics, BACKGROUND, x, y, this.imageWidth, this.imageHeight);

		// Arguments are the screen x and y, then columns and rows, so the output grid is 4 by 2,
		// eight slots.
		AcStyle.slotGrid(graphics, x + 26, y + 30, 1, 1);                  // sample
		AcStyle.slotGrid(graphics, x + 98, y + 21, 4, 2);                  // output grid
		AcStyle.slotGrid(graphics, x + 8, y + 82, 1, 1);                   // battery
		AcStyle.slotGrid(graphics, x + 80, y + 82, 1, 1);                  // fluid input
		AcStyle.slotGrid(graphics, x + 152, y + 82, 1, 1);
		AcStyle.slotGrid(graphics, x + 8, y + 105, 9, 3);                  // player inventory
		AcStyle.slotGrid(graphics, x + 8, y + 163, 9, 1);                  // hotbar

		// Craft progress bar.
		int max = this.menu.getMaxProgress();
		// The max > 0 check keeps fill from getting a zero maximum and shows an empty bar instead.
		bar(graphics, FoodClonerLayout.PROGRESS_BAR,
				max > 0 ? EnergyMath.fill(this.menu.getProgress(), max) : 0.0F, PROGRESS_FILL);
		// Fluid tank.
		bar(graphics, FoodClonerLayout.TANK_BAR,
				EnergyMath.fill(this.menu.getTankAmount(), 16000), 0xA03C8CD2);
		// Energy bar.
		TechUiLayout.Rect e = FoodClonerLayout.ENERGY_BAR;
		// Unlike bar, AcStyle.energyBar takes screen coordinates, so the layout rectangle is
		// shifted by the panel corner here.
		AcStyle.energyBar(graphics, new TechUiLayout.Rect(x + e.x(), y + e.y(), e.w(), e.h()),
				EnergyMath.fill(this.menu.getEnergy(), 40000));

		// Live cost line (energy · liquid · duration).
		java.util.Optional<FoodClonerCost.Cost> cost = FoodClonerBlockEntity.costOf(this.menu.getSample());
		Component costLine = cost.map(c -> Component.translatable("gui.bribevan.food_cloner.cost",
				EnergyFormat.number(c.energy()), c.liquid(), seconds(c.time()))).orElse(
				Component.translatable("gui.bribevan.food_cloner.no_sample"));
		centered(graphics, costLine, FoodClonerLayout.COST, COST_COLOR);

		// Status text; shortages and a full output show in the warning colour.
		FoodClonerBlockEntity.State state = this.menu.getState();
		// The enum name picks the key, so NO_ENERGY reads
		// gui.bribevan.food_cloner.state.no_energy.
		Component status = Component.translatable("gui.bribevan.food_cloner.state." + state.name().toLowerCase(java.util.Locale.ROOT));
		int color = switch (state) {
			case NO_ENERGY, NO_LIQUID, OUTPUT_FULL -> WARN;
			default -> 0xE6FFFFFF;
		};
		centered(graphics, status, FoodClonerLayout.STATUS, color);

		Component title = Component.translatable("container.bribevan.food_cloner");
		// The title is centred across the whole panel width rather than in a layout box; only
		// TITLE's y is used.
		graphics.drawString(this.font, title, x + this.imageWidth / 2 - this.font.width(title) / 2,
				y + FoodClonerLayout.TITLE.y(), 0xE6FFFFFF, false);
		AcStyle.end();
	}

	/** Centre text in the box; text wider than the box is scaled down to fit. */
	private void centered(GuiGraphics graphics, Component text, TechUiLayout.Rect r, int color) {
		// Text that fits is drawn centred using integer halves, one pixel below the box top.
		int width = this.font.width(text);
		if (width <= r.w()) {
			graphics.drawString(this.font, text, this.leftPos + r.x() + r.w() / 2 - width / 2,
					this.topPos + r.y() + 1, color, false);
			return;
		}
		// Text that is too wide is shrunk to the box width and starts at its left edge. For
		// example, width 120 in a 100 box gives scale 0.8333, and the y shift of lineHeight * (1 -
		// scale) / 2 keeps the smaller text vertically centred on the line.
		float scale = (float) r.w() / width;
		graphics.pose().pushPose();
		graphics.pose().translate(this.leftPos + r.x(), this.topPos + r.y() + 1
				+ (this.font.lineHeight * (1.0F - scale)) / 2.0F, 0.0F);
		graphics.pose().scale(scale, scale, 1.0F);
		graphics.drawString(this.font, text, 0, 0, color, false);
		graphics.pose().popPose();
	}

	/** A horizontal fill bar on a dark backdrop with a frame. */
	private void bar(GuiGraphics graphics, TechUiLayout.Rect bar, float fill, int color) {
		int x0 = this.leftPos + bar.x();
		int y0 = this.topPos + bar.y();
		graphics.fill(x0, y0, x0 + bar.w(), y0 + bar.h(), 0x50000000);
		// Fill is clamped to 0..1 before rounding, so a 50-wide bar at 0.4 gets 20 pixels.
		int w = Math.round(bar.w() * Math.max(0.0F, Math.min(1.0F, fill)));
		if (w > 0) {
			graphics.fill(x0, y0, x0 + w, y0 + bar.h(), color);
		}
		// The frame sits one pixel outside the bar on every side.
		AcStyle.frame(graphics, x0 - 1, y0 - 1, bar.w() + 2, bar.h() + 2);
	}

	/**
	 * The empty body stops the base class from drawing its default title and player inventory
	 * labels.
	 */
	@Override
	protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
		// Title and status are drawn in renderBg.
	}
}
