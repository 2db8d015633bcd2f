// Stand-in for the host (Minecraft): the screen constructor registered for each menu type.
package net.minecraft.client.gui.screens;

import java.util.HashMap;
import java.util.Map;
import javax.annotation.Nullable;
import net.minecraft.client.Minecraft;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;

public class MenuScreens {
    private static final Map<MenuType<?>, ScreenConstructor<?, ?>> SCREENS = new HashMap<>();

    public static <M extends AbstractContainerMenu, U extends Screen> void register(MenuType<? extends M> type,
            ScreenConstructor<M, U> constructor) {
        SCREENS.put(type, constructor);
    }

    // Builds the client menu (from the extra data the server wrote, if any), makes it the player's menu and opens its screen.
    @SuppressWarnings("unchecked")
    public static <T extends AbstractContainerMenu> void create(MenuType<T> type, Minecraft mc, int containerId, Component title,
            @Nullable RegistryFriendlyByteBuf extraData) {
        ScreenConstructor<T, ?> constructor = (ScreenConstructor<T, ?>) SCREENS.get(type);
        if (constructor == null || mc.player == null) return;
        T menu = extraData == null ? type.create(containerId, mc.player.getInventory()) : type.create(containerId, mc.player.getInventory(), extraData);
        mc.player.containerMenu = menu;
        mc.setScreen(constructor.create(menu, mc.player.getInventory(), title));
    }

    @FunctionalInterface
    public interface ScreenConstructor<T extends AbstractContainerMenu, U extends Screen> {
        U create(T menu, Inventory inventory, Component title);
    }
}
