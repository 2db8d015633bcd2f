/*
 * Client screen for the developer menu. It passes all drawing and input to a SkillTreeView, built
 * once with the player, the menu's developer type and a MenuLink. MenuLink reads the values the
 * menu syncs from the server. It turns the view's requests into DevelopActionPayload packets
 * tagged with the menu's containerId, so the server can match each request to the open container.
 */
package com.bribevan.client.screen.developer;

import com.mojang.blaze3d.platform.InputConstants;
import com.bribevan.ability.develop.DevelopResult;
import com.bribevan.ability.develop.DevelopSession;
import com.bribevan.ability.develop.DeveloperMenu;
import com.bribevan.network.DevelopActionPayload;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * 開発パネルの画面。メニューの同期値を {@link DevelopLink} として {@link SkillTreeView} に渡し、
 * 要求はサーバーへ送る。
 */
public class DeveloperScreen extends AbstractContainerScreen<DeveloperMenu> {

    /**
     * Built in the constructor and kept for the screen's lifetime. It is resized in init.
     */
    private final SkillTreeView view;

    public DeveloperScreen(DeveloperMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        this.view = new SkillTreeView(inventory.player, menu.getDeveloperType(), new MenuLink(menu));
    }

    @Override
    protected void init() {
        super.init();
        // init runs when the screen opens and again on window resize, so the view's layout follows
        // the current screen size.
        view.resize(width, height);
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // The view draws the whole panel; the menu has no slots or labels to draw.
        renderBackground(g, mouseX, mouseY, partialTick);
        // super.render is not called, so the container's default slot and tooltip drawing never
        // runs.
        view.render(g, mouseX, mouseY, partialTick);
    }

    @Override
    protected void renderBg(GuiGraphics g, float partialTick, int mouseX, int mouseY) {
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // The view handles a click first, and the container's default handling gets it only if the
        // view declines.
        return view.mouseClicked(mouseX, mouseY, button) || super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Escape is handled first, because the category console swallows every key it is given.
        if (keyCode == InputConstants.KEY_ESCAPE) {
            onClose();
            return true;
        }
        // Other keys go to the view first, then to the default handling.
        return view.keyPressed(keyCode, scanCode, modifiers) || super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        // Typed characters also reach the view before the default handling.
        return view.charTyped(codePoint, modifiers) || super.charTyped(codePoint, modifiers);
    }

    /** The menu's synced values, and requests sent for its container. */
    private record MenuLink(DeveloperMenu menu) implements DevelopLink {
        /**
         * Each getter returns the menu's current synced value, so the view sees server updates
         * without polling the server.
         */
        @Override public DevelopSession.State state() { return menu.getState(); }
        @Override public float progress() { return menu.getProgress(); }
        @Override public DevelopResult result() { return menu.getResult(); }
        @Override public int attempt() { return menu.getAttempt(); }
        @Override public int energy() { return menu.getEnergy(); }
        @Override public boolean energyRequired() { return menu.isEnergyRequired(); }

        @Override
        public void startSkill(ResourceLocation skill) {
            // The containerId tells the server which open menu the request is for.
            PacketDistributor.sendToServer(DevelopActionPayload.startSkill(menu.containerId, skill));
        }

        @Override
        public void startLevel() {
            // Sends a level development request for this container.
            PacketDistributor.sendToServer(DevelopActionPayload.startLevel(menu.containerId));
        }

        @Override
        public void startCategory(ResourceLocation category) {
            PacketDistributor.sendToServer(DevelopActionPayload.startCategory(menu.containerId, category));
        }

        @Override
        public void abort() {
            // Abort carries only the container id.
            PacketDistributor.sendToServer(DevelopActionPayload.abort(menu.containerId));
        }
    }
}
