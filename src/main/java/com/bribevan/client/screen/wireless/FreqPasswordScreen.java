/*
 * A masked password prompt for the frequency transmitter that reports its outcome to
 * FreqTransmitterMode exactly once. Pressing Enter records the typed value through passwordEntered
 * and closes the prompt. Any other way of closing it calls passwordCancelled instead. The matrix
 * flag only changes which heading is drawn.
 */
package com.bribevan.client.screen.wireless;

import com.bribevan.client.FreqTransmitterMode;
import com.bribevan.client.screen.AcStyle;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

/** Password prompt for the frequency transmitter; the typed text is shown masked. */
public class FreqPasswordScreen extends Screen {
    private static final int W = 160;
    private static final int H = 54;

    /**
     * Picks the heading key in render: password_matrix when true, password_node when false.
     */
    private final boolean matrix;
    private EditBox box;
    /**
     * Set just before a confirmed close, so that onClose can tell a confirmation from a cancel.
     */
    private boolean confirmed;

    public FreqPasswordScreen(boolean matrix) {
        super(Component.translatable("bribevan.terminal.freq.password"));
        this.matrix = matrix;
    }

    @Override
    protected void init() {
        int x = (width - W) / 2;
        int y = (height - H) / 2;
        box = new EditBox(font, x + 8, y + 26, W - 16, 16, title);
        box.setMaxLength(32);
        // Only the display is masked: each typed character is drawn as '*', while getValue still
        // returns the real text.
        box.setFormatter((text, offset) -> FormattedCharSequence.forward(
                "*".repeat(text.length()), Style.EMPTY));
        addRenderableWidget(box);
        setInitialFocus(box);
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps the game running while the prompt is open.
        return false;
    }

    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {}

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        int x = (width - W) / 2;
        int y = (height - H) / 2;
        // The two translucent fills are stacked on the same rectangle, so their colours blend into
        // the panel shade.
        g.fill(x, y, x + W, y + H, 0x58050A12);
        g.fill(x, y, x + W, y + H, 0x80000000);
        AcStyle.frame(g, x, y, W, H);
        g.drawString(font, Component.translatable(matrix
                        ? "bribevan.terminal.freq.password_matrix"
                        : "bribevan.terminal.freq.password_node"),
                x + 8, y + 8, 0xE6FFFFFF, false);
        g.drawString(font, Component.translatable("bribevan.terminal.freq.password_hint"),
                x + 8, y + 43, 0x99FFFFFF, false);
        // The edit box is drawn last, so it sits above the panel and the labels.
        super.render(g, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean keyPressed(int key, int scan, int modifiers) {
        // The flag is set before onClose, which otherwise would also report a cancel after the
        // password was already delivered.
        if (key == 257 || key == 335) {
            confirmed = true;
            FreqTransmitterMode.passwordEntered(box.getValue());
            onClose();
            return true;
        }
        return super.keyPressed(key, scan, modifiers);
    }

    @Override
    public void onClose() {
        if (!confirmed) FreqTransmitterMode.passwordCancelled();
        super.onClose();
    }
}
