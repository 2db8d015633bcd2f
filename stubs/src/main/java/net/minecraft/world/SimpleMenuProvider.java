// Stand-in for the host (Minecraft): a menu provider from a constructor and a title.
package net.minecraft.world;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;

public final class SimpleMenuProvider implements MenuProvider {
    private final Component title;
    private final MenuConstructor menuConstructor;

    public SimpleMenuProvider(MenuConstructor menuConstructor, Component title) {
        this.menuConstructor = menuConstructor;
        this.title = title;
    }

    @Override
    public Component getDisplayName() {
        return title;
    }

    @Override
    public AbstractContainerMenu createMenu(int containerId, Inventory playerInventory, Player player) {
        return menuConstructor.createMenu(containerId, playerInventory, player);
    }

    /**
     * Nested here, while Minecraft declares MenuConstructor as a separate interface in
     * net.minecraft.world.inventory.
     */
    @FunctionalInterface
    public interface MenuConstructor {
        AbstractContainerMenu createMenu(int containerId, Inventory playerInventory, Player player);
    }
}
