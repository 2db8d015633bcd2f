/*
 * Container screen for the disc rack that draws MusicPlayer's state every frame and wires five
 * buttons to its playback calls. After a short grace period, each container tick copies the 18
 * rack slots into MusicPlayer's playlist, so the playlist follows whatever the slots hold. A
 * screen stored through setPendingParent before construction becomes the parent and is reopened
 * when this one closes. Ctrl-click on a rack disc plays it directly instead of moving it.
 */
package com.bribevan.client.music;

import com.bribevan.block.TechUiLayout;
import com.bribevan.client.screen.AcStyle;
import com.bribevan.client.screen.developer.DeveloperTextures;
import com.bribevan.music.MusicLayout;
import com.bribevan.music.MusicMenu;
import com.bribevan.terminal.TerminalApps;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

public class MusicScreen extends AbstractContainerScreen<MusicMenu> {

    /**
     * Opaque ARGB green marks the track on air: its name, the progress fill and its slot outline.
     */
    private static final int GREEN = 0xFF55FF77;
    private static final int WHITE = 0xFFFFFFFF;

    /** Ticks after opening before the slot contents are taken as the playlist. */
    private static final int SYNC_GRACE = 10;

    /** The terminal hands itself over before swapping screens. */
    @Nullable
    private static Screen pendingParent;

    /**
     * Field initializers run before the constructor body, so the handed-over screen is captured
     * here before the constructor clears pendingParent; a screen opened later without a handover
     * gets null.
     */
    @Nullable
    private final Screen parent = pendingParent;

    /**
     * Container ticks since opening, compared against SYNC_GRACE.
     */
    private int age;
    private Button loopButton;

    public MusicScreen(MusicMenu menu, Inventory inv, Component title) {
        super(menu, inv, title);
        pendingParent = null;
        // Panel size; super.init centres the panel from it into leftPos and topPos, and the
        // offsets in this class are relative to those.
        this.imageWidth = 176;
        this.imageHeight = 230;
        // Pushes the vanilla title and inventory labels far below the panel; renderLabels draws
        // nothing either.
        this.inventoryLabelY = 10000;
        this.titleLabelY = 10000;
    }

    /** The screen to return to on close. */
    public static void setPendingParent(Screen terminal) {
        pendingParent = terminal;
    }

    @Override
    protected void init() {
        super.init();
        // The rects are taken in the order previous, play, stop, next, loop, and each is offset
        // from the panel corner.
        TechUiLayout.Rect[] rects = MusicLayout.buttons();
        addControl("<<", "previous", rects[0], () -> MusicPlayer.step(-1));
        addControl(null, "play", rects[1], MusicPlayer::playSelected);
        addControl(null, "stop", rects[2], MusicPlayer::stop);
        addControl(">>", "next", rects[3], () -> MusicPlayer.step(1));
        TechUiLayout.Rect loop = rects[4];
        // The label is rebuilt after toggling because a button's text is fixed when it is built.
        loopButton = addRenderableWidget(Button.builder(loopLabel(), button -> {
            MusicPlayer.toggleLoop();
            button.setMessage(loopLabel());
        }).bounds(leftPos + loop.x(), topPos + loop.y(), loop.w(), loop.h()).build());
    }

    private void addControl(@Nullable String literal, String key, TechUiLayout.Rect r, Runnable action) {
        // The arrow buttons get literal labels and the others a translated one; the tooltip key is
        // always the key plus .tooltip, for example gui.bribevan.music.play.tooltip.
        Component label = literal != null
                ? Component.literal(literal)
                : Component.translatable("gui.bribevan.music." + key);
        addRenderableWidget(Button.builder(label, b -> action.run())
                .bounds(leftPos + r.x(), topPos + r.y(), r.w(), r.h())
                .tooltip(Tooltip.create(Component.translatable("gui.bribevan.music." + key + ".tooltip")))
                .build());
    }

    private static Component loopLabel() {
        return Component.translatable("gui.bribevan.music.loop." + (MusicPlayer.isLoop() ? "on" : "off"));
    }

    // ===================================================================================
    // Disc slots and the keyboard shortcut.
    // ===================================================================================

    @Override
    protected void containerTick() {
        // Mirroring waits out the grace period: if the slots still read empty, updatePlaylist
        // would not find the playing disc and would stop it.
        age++;
        if (age > SYNC_GRACE) {
            // Runs every tick after the grace period, so discs moved, added or removed take effect
            // within a tick.
            List<ItemStack> discs = new ArrayList<>(18);
            for (int i = 0; i < 18; i++) {
                discs.add(menu.getSlot(i).getItem());
            }
            MusicPlayer.updatePlaylist(discs);
        }
    }

    @Override
    protected void slotClicked(@Nullable Slot slot, int slotId, int mouseButton, ClickType type) {
        // Ctrl-click on a disc in the rack starts that track. It is only a shortcut: the playlist
        // itself is whatever the slots hold.
        if (slot != null && slotId >= 0 && slotId < 18
                && hasControlDown() && slot.hasItem() && menu.getCarried().isEmpty()) {
            // Inside the grace period the click is swallowed without playing anything.
            if (age > SYNC_GRACE) {
                // Refresh the playlist from the slots before playing the clicked one.
                MusicPlayer.select(slotId);
                MusicPlayer.updatePlaylist(currentDiscs());
                MusicPlayer.play(slotId);
            }
            // Returning before super keeps the disc in its slot instead of picking it up.
            return;
        }
        super.slotClicked(slot, slotId, mouseButton, type);
    }

    /**
     * The same 18-slot snapshot that containerTick builds.
     */
    private List<ItemStack> currentDiscs() {
        List<ItemStack> discs = new ArrayList<>(18);
        for (int i = 0; i < 18; i++) {
            discs.add(menu.getSlot(i).getItem());
        }
        return discs;
    }

    // ===================================================================================
    // Drawing.
    // ===================================================================================

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.render(g, mouseX, mouseY, partialTick);
        // Drawn after everything else so the hovered slot's tooltip sits on top.
        renderTooltip(g, mouseX, mouseY);
    }

    @Override
    protected void renderBg(GuiGraphics g, float partialTick, int mouseX, int mouseY) {
        int x = leftPos;
        int y = topPos;

        // Two translucent fills stack to darken the interior, inset one pixel inside the frame.
        g.fill(x + 1, y + 1, x + imageWidth - 1, y + imageHeight - 1, 0x58050A12);
        g.fill(x + 1, y + 1, x + imageWidth - 1, y + imageHeight - 1, 0x60000000);
        AcStyle.frame(g, x, y, imageWidth, imageHeight);

        // A second frame, 22 pixels tall, boxes the header row with the icon and title.
        AcStyle.frame(g, x, y, imageWidth, 22);
        AcStyle.blit(g, DeveloperTextures.linear(TerminalApps.MUSIC.icon()),
                x + 4, y + 3, 16, 16, 0, 0, 1, 1, 1, 1);
        AcStyle.end();
        g.drawString(font, MusicMenu.TITLE, x + 26, y + 7, 0xE6FFFFFF, false);

        // The track and its clock.
        Component name = MusicPlayer.songName();
        // The name is empty when no track is playing or selected, so the translated placeholder is
        // shown instead.
        if (name.getString().isEmpty()) {
            name = Component.translatable("gui.bribevan.music.nothing");
        }
        TechUiLayout.Rect bar = MusicLayout.BAR;
        // Cut to the bar's width so a long name never runs past it.
        g.drawString(font, font.plainSubstrByWidth(name.getString(), bar.w()),
                x + bar.x(), y + 27, MusicPlayer.isPlaying() ? GREEN : 0xE6FFFFFF, false);

        int bx = x + bar.x();
        int by = y + bar.y();
        g.fill(bx, by, bx + bar.w(), by + bar.h(), 0xA0000000);
        // Fill width in pixels: a bar 160 wide at progress 0.25 fills 40.
        int fill = Math.round(bar.w() * MusicPlayer.progress());
        if (fill > 0) {
            g.fill(bx, by, bx + fill, by + bar.h(), GREEN);
        }
        AcStyle.frame(g, bx - 1, by - 1, bar.w() + 2, bar.h() + 2);
        // Elapsed over length, right-aligned to the bar's end by subtracting the string's width,
        // e.g. "1:05 / 3:05".
        String clock = clock(MusicPlayer.elapsedSeconds()) + " / " + clock(MusicPlayer.lengthSeconds());
        g.drawString(font, clock, bx + bar.w() - font.width(clock), y + 47, 0xFFAAAAAA, false);

        AcStyle.begin();
        // The 9 by 2 grid at y+96 is the rack that mark outlines; the 27-slot and 9-slot grids
        // below it are drawn the same way.
        AcStyle.slotGrid(g, x + 8, y + 96, 9, 2);
        AcStyle.slotGrid(g, x + 8, y + 146, 9, 3);
        AcStyle.slotGrid(g, x + 8, y + 204, 9, 1);
        AcStyle.end();

        // The selection, then the track on air.
        mark(g, MusicPlayer.selected(), WHITE);
        // The track on air is outlined after the selection, so its green wins when both are the
        // same slot.
        mark(g, MusicPlayer.current(), GREEN);
        g.drawString(font, font.plainSubstrByWidth(Component.translatable(
                "gui.bribevan.music.discs").getString(), bar.w()), x + 8, y + 84, 0xFFAAAAAA, false);
    }

    private void mark(GuiGraphics g, int slot, int color) {
        if (slot < 0 || slot >= 18) {
            return;
        }
        // Column is slot % 9 and row is slot / 9 on an 18-pixel pitch, shifted one pixel out so
        // the outline surrounds the item: slot 10 gives (leftPos+25, topPos+113).
        int sx = leftPos + 8 + (slot % 9) * 18 - 1;
        int sy = topPos + 96 + (slot / 9) * 18 - 1;
        g.renderOutline(sx, sy, 18, 18, color);
    }

    private static String clock(int seconds) {
        // Minutes and zero-padded seconds: 125 gives "2:05".
        return String.format("%d:%02d", seconds / 60, seconds % 60);
    }

    @Override
    protected void renderLabels(GuiGraphics g, int mouseX, int mouseY) {
        // The title is drawn in renderBg.
    }

    // ===================================================================================
    // Background, and returning to the terminal on close.
    // ===================================================================================

    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Dims the world with a plain transparent layer instead of the default background, then
        // draws the panel through renderBg.
        renderTransparentBackground(g);
        renderBg(g, partialTick, mouseX, mouseY);
    }

    @Override
    public void onClose() {
        // super.onClose closes the container first, and the parent is set afterwards so it
        // replaces the closed screen.
        super.onClose();
        if (parent != null && minecraft != null) {
            minecraft.setScreen(parent);
        }
    }
}
