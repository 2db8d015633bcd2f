// Stand-in for the host (Minecraft): the client's game mode; clicks act on the client player's open menu
// (whoever plays the host overrides these to reach the server side too).
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ClickType;

public class MultiPlayerGameMode {
    public void handleInventoryButtonClick(int containerId, int buttonId) {
        Player player = Minecraft.getInstance().player;
        if (player != null && player.containerMenu.containerId == containerId) player.containerMenu.clickMenuButton(player, buttonId);
    }

    public void handleInventoryMouseClick(int containerId, int slotId, int button, ClickType type, Player player) {
        if (player.containerMenu.containerId == containerId) player.containerMenu.clicked(slotId, button, type, player);
    }
}
