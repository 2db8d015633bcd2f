package com.bribevan.client.screen.terminal;

import com.bribevan.client.screen.AcStyle;
import com.bribevan.client.screen.developer.DeveloperTextures;
import com.bribevan.terminal.TerminalApp;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.resources.ResourceLocation;

/**
 * Shared window chrome for terminal app surfaces: a framed panel centered on the screen, a
 * header strip with the app icon + translated title, and a content area for the subclass.
 * Closing returns to the {@link #parent} screen.
 */
public abstract class TerminalAppScreen extends Screen {
    private static final int HEADER_H = 22;
    private static final int ICON = 16;

    protected final Screen parent;
    protected final TerminalApp app;

    protected int panelW = 240;
    protected int panelH = 150;
    protected int left;
    protected int top;

    protected TerminalAppScreen(Screen parent, TerminalApp app) {
        // The app title becomes the screen title and is what the header draws.
        super(app.title());
        this.parent = parent;
        this.app = app;
    }

    @Override
    protected void init() {
        // This runs on every init, including resizes. Integer division gives a width of 427 with
        // panelW 260 a left of 83.
        left = (width - panelW) / 2;
        top = (height - panelH) / 2;
    }

    @Override
    public boolean isPauseScreen() {
        // A non-pausing screen lets the game keep ticking in singleplayer while an app is open.
        return false;
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Screen.render calls renderBackground, which is overridden below to draw only the
        // transparent background.
        super.render(g, mouseX, mouseY, partialTick); // transparent background
        g.fill(left, top, left + panelW, top + panelH, 0x58050A12); // translucent dark fill
        // The two translucent fills stack, so the panel is darker than either fill alone.
        g.fill(left, top, left + panelW, top + panelH, 0x60000000); // denser still for contrast
        AcStyle.frame(g, left, top, panelW, panelH);
        // The second frame outlines the header strip inside the panel frame.
        AcStyle.frame(g, left, top, panelW, HEADER_H);

        AcStyle.blit(g, headerIcon(), left + 4, top + (HEADER_H - ICON) / 2, ICON, ICON, 0, 0, 1, 1, 1, 1);
        AcStyle.end();
        g.drawString(font, title, left + 4 + ICON + 4, top + (HEADER_H - font.lineHeight) / 2 + 1,
                0xE6FFFFFF, false);

        // The content is inset 8 px on each side and 6 px above and below. A 260 x 170 panel
        // leaves 244 x 136.
        renderContent(g, left + 8, top + HEADER_H + 6, panelW - 16, panelH - HEADER_H - 12,
                mouseX, mouseY, partialTick);
    }

    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        renderTransparentBackground(g);
    }

    /** The header icon — defaults to the app's GUI icon; override for a custom header glyph. */
    protected ResourceLocation headerIcon() {
        return DeveloperTextures.linear(app.icon());
    }

    /** Draws the app body inside the content rect (x, y, w, h). */
    protected abstract void renderContent(GuiGraphics g, int x, int y, int w, int h,
                                          int mouseX, int mouseY, float partialTick);

    @Override
    public void onClose() {
        // minecraft is null until the screen has been initialised, so closing before then does
        // nothing.
        if (minecraft != null) {
            minecraft.setScreen(parent);
        }
    }
}
