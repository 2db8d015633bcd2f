/*
 * Shows a fixed about panel inside the terminal window chrome: the app logo at the top left, the
 * translated app name beside it, then each translated paragraph wrapped to the content width and
 * stacked downward. The base class centers the panel and calls renderContent each frame with the
 * content rectangle.
 */
package com.bribevan.client.screen.terminal;

import com.bribevan.client.screen.AcStyle;
import com.bribevan.client.screen.developer.DeveloperTextures;
import com.bribevan.terminal.TerminalApps;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public class AboutAppScreen extends TerminalAppScreen {
    private static final int LOGO = 40;
    /**
     * Each key is appended to "bribevan.terminal.app.about." and names one translated
     * paragraph. Paragraphs draw in list order.
     */
    private static final List<String> LINES = List.of("port", "original", "license", "no_selling");

    public AboutAppScreen(Screen parent) {
        super(parent, TerminalApps.ABOUT);
        // Set in the constructor so the base init() centers a 260 x 170 panel instead of the
        // default 240 x 150.
        panelW = 260;
        panelH = 170;
    }

    @Override
    protected void renderContent(GuiGraphics g, int x, int y, int w, int h, int mouseX, int mouseY, float partialTick) {
        AcStyle.blit(g, DeveloperTextures.linear(TerminalApps.gui("logo")),
                x, y, LOGO, LOGO, 0, 0, 1, 1, 1, 1);
        AcStyle.end();

        g.drawString(font, Component.translatable("bribevan.terminal.app.about.name"),
                x + LOGO + 6, y + (LOGO - font.lineHeight) / 2, 0xE6FFFFFF, false);

        int lineY = y + LOGO + 8;
        for (String key : LINES) {
            // Each wrapped line moves down by lineHeight + 1 and each paragraph adds 3 more, so
            // with lineHeight 9 a two-line paragraph uses 23 pixels.
            List<FormattedCharSequence> wrapped = font.split(
                    Component.translatable("bribevan.terminal.app.about." + key), w);
            for (FormattedCharSequence line : wrapped) {
                g.drawString(font, line, x, lineY, 0xCCFFFFFF, false);
                lineY += font.lineHeight + 1;
            }
            lineY += 3;
        }
    }
}
