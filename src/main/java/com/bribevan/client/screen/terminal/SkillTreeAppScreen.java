package com.bribevan.client.screen.terminal;

import com.bribevan.client.screen.developer.SkillTreeView;
import com.bribevan.terminal.TerminalApps;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;

/**
 * The skill tree app: the player's skill tree, read-only (no developer and no development link).
 * Closing returns to the terminal.
 */
public class SkillTreeAppScreen extends Screen {
    private final Screen parent;
    private final SkillTreeView view;

    public SkillTreeAppScreen(Screen parent) {
        super(TerminalApps.SKILL_TREE.title());
        this.parent = parent;
        this.view = new SkillTreeView(Minecraft.getInstance().player, null, null);
    }

    @Override
    protected void init() {
        view.resize(width, height);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.render(g, mouseX, mouseY, partialTick);
        view.render(g, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Clicking a skill only shows its details; without a link nothing can be requested.
        return view.mouseClicked(mouseX, mouseY, button) || super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public void onClose() {
        if (minecraft != null) {
            minecraft.setScreen(parent);
        }
    }
}
