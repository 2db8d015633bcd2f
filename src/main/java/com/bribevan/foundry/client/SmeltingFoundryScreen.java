package com.bribevan.foundry.client;

import com.bribevan.block.TechUiLayout;
import com.bribevan.client.screen.AcStyle;
import com.bribevan.energy.EnergyFormat;
import com.bribevan.energy.EnergyMath;
import com.bribevan.foundry.SmeltingFoundryLayout;
import com.bribevan.foundry.SmeltingFoundryMenu;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;

/**
 * The Smelting Foundry screen: the animated machine picture and face, the smelt-progress arrow,
 * an energy bar, a status label and the slot frames.
 *
 * <p>Positions of the machine, face, arrow and energy bar come from {@link SmeltingFoundryLayout};
 * {@link AcStyle} supplies the panel, frames, slot grids and bars.
 */
public class SmeltingFoundryScreen extends AbstractContainerScreen<SmeltingFoundryMenu> {

    private static final ResourceLocation BACKGROUND = ResourceLocation.fromNamespaceAndPath(
            "bribevan", "textures/gui/metal_former/parent_background.png");
    /** The machine sheet of 64×64 frames: frame 0 = idle, frames 1–3 = working. */
    private static final ResourceLocation MACHINE = tex("machine");
    /** The machine face: frame 0 = idle, 1 = blink, 2–4 = smelting flicker. */
    private static final ResourceLocation FACE = tex("face");
    private static final ResourceLocation ARROW = tex("arrow");

    private static final int MACHINE_TEX = 64;
    /** Duration of one working animation frame. */
    private static final long FIRE_MS = 150L;
    /** The idle face blinks for BLINK_MS once every BLINK_PERIOD_MS. */
    private static final long BLINK_PERIOD_MS = 3600L;
    private static final long BLINK_MS = 180L;

    public SmeltingFoundryScreen(SmeltingFoundryMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        // Panel size 176×218; the hard-coded slot grids and label positions below sit inside this
        // area.
        imageWidth = 176;
        imageHeight = 218;
    }

    private static ResourceLocation tex(String name) {
        return ResourceLocation.fromNamespaceAndPath("bribevan", "textures/gui/smelting_foundry/" + name + ".png");
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        renderTooltip(graphics, mouseX, mouseY);
        // Layout rects are panel-relative, so the mouse is shifted into panel coordinates before
        // hit testing.
        int rx = mouseX - leftPos;
        int ry = mouseY - topPos;
        if (inside(SmeltingFoundryLayout.ENERGY_BAR, rx, ry)) {
            // 10000 is the capacity shown here and must agree with the fill used for the energy
            // bar in renderBg.
            graphics.renderTooltip(font, Component.literal(EnergyFormat.fraction(menu.getEnergy(), 10000L)), mouseX, mouseY);
        } else if (inside(SmeltingFoundryLayout.ARROW, rx, ry)) {
            // Progress runs 0–80. Integer division truncates, so 40 shows 50 and 79 shows 98.
            int percent = menu.getProgress() * 100 / 80;
            graphics.renderTooltip(font, Component.translatable("gui.bribevan.smelting_foundry.progress", percent), mouseX, mouseY);
        }
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        int x = leftPos;
        int y = topPos;
        long now = System.currentTimeMillis();
        // Wall-clock time, not game ticks: the frame steps every 150 ms and cycles 0, 1, 2 every
        // 450 ms.
        int fire = (int) ((now / FIRE_MS) % 3);
        boolean working = menu.isWorking();
        AcStyle.begin();
        AcStyle.panel(graphics, BACKGROUND, x, y, imageWidth, imageHeight);

        // Machine picture (64×64 frame drawn at half scale) and its animated face.
        TechUiLayout.Rect machine = SmeltingFoundryLayout.MACHINE;
        graphics.pose().pushPose();
        graphics.pose().translate(x + machine.x(), y + machine.y(), 0);
        graphics.pose().scale(0.5f, 0.5f, 1);
        // Working cycles frames 1–3; idle holds frame 0.
        AcStyle.blit(graphics, MACHINE, 0, 0, working ? MACHINE_TEX * (1 + fire) : 0, 0, MACHINE_TEX, MACHINE_TEX, MACHINE_TEX * 4, MACHINE_TEX);
        graphics.pose().popPose();
        AcStyle.frame(graphics, x + machine.x() - 1, y + machine.y() - 1, machine.w() + 2, machine.h() + 2);
        TechUiLayout.Rect face = SmeltingFoundryLayout.FACE;
        int frameWidth = 22;
        int frameHeight = 16;
        // Working shows face frames 2–4. When idle, the first 180 ms of each 3600 ms window show
        // blink frame 1.
        int frame = working ? 2 + fire : now % BLINK_PERIOD_MS < BLINK_MS ? 1 : 0;
        AcStyle.blit(graphics, FACE, x + face.x(), y + face.y(), face.w(), face.h(),
                frame * frameWidth, 0, frameWidth, frameHeight, frameWidth * 5, frameHeight);
        AcStyle.frame(graphics, x + face.x() - 1, y + face.y() - 1, face.w() + 2, face.h() + 2);

        // Smelt progress arrow: empty half of the texture, then the filled half up to the progress.
        TechUiLayout.Rect arrow = SmeltingFoundryLayout.ARROW;
        // The arrow texture is twice the arrow's height, with the empty half on top and the filled
        // half below.
        AcStyle.blit(graphics, ARROW, x + arrow.x(), y + arrow.y(), 0, 0, arrow.w(), arrow.h(), arrow.w(), arrow.h() * 2);
        // Clamped to full height. With an arrow 16 high and progress 40, the top 8 rows of the
        // filled half are drawn.
        int filled = Math.round(arrow.h() * Math.min(1f, menu.getProgress() / 80.0F));
        if (filled > 0) {
            AcStyle.blit(graphics, ARROW, x + arrow.x(), y + arrow.y(), 0, arrow.h(), arrow.w(), filled, arrow.w(), arrow.h() * 2);
        }

        // Slot frames.
        int gx = x + 8;
        // These frames are drawn at fixed positions, independent of the menu's slots. Moving a
        // slot means moving its frame here too.
        AcStyle.slotGrid(graphics, gx, y + 44, 9, 1);
        AcStyle.slotGrid(graphics, gx, y + 78, 9, 3);
        AcStyle.slotGrid(graphics, x + 152, y + 8, 1, 1);
        AcStyle.slotGrid(graphics, gx, y + 138, 9, 3);
        AcStyle.slotGrid(graphics, gx, y + 196, 9, 1);

        // Energy bar.
        TechUiLayout.Rect bar = SmeltingFoundryLayout.ENERGY_BAR;
        AcStyle.energyBar(graphics, new TechUiLayout.Rect(x + bar.x(), y + bar.y(), bar.w(), bar.h()),
                EnergyMath.fill(menu.getEnergy(), 10000));
        AcStyle.end();
    }

    @Override
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
        // Working wins over the energy check. Below 20 energy, the idle label becomes no_energy.
        String key = menu.isWorking() ? "smelting" : menu.getEnergy() < 20 ? "no_energy" : "idle";
        graphics.drawString(font, Component.translatable("gui.bribevan.smelting_foundry.status." + key),
                98, 28, 0xE6FFFFFF, false);
    }

    private static boolean inside(TechUiLayout.Rect area, int x, int y) {
        return x >= area.x() && x < area.x() + area.w() && y >= area.y() && y < area.y() + area.h();
    }
}
