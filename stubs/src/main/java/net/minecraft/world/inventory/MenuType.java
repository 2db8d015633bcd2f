// Stand-in for the host (Minecraft): a kind of menu and how to build its client side.
package net.minecraft.world.inventory;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;

public class MenuType<T extends AbstractContainerMenu> {
    public static final MenuType<ChestMenu> GENERIC_9x3 = register("generic_9x3", ChestMenu::threeRows);

    private final MenuSupplier<T> constructor;

    public MenuType(MenuSupplier<T> constructor) {
        this.constructor = constructor;
    }

    public T create(int containerId, Inventory inventory) {
        return constructor.create(containerId, inventory);
    }

    // Builds the client-side menu from the extra data the server wrote when it opened it.
    public T create(int containerId, Inventory inventory, RegistryFriendlyByteBuf extraData) {
        if (constructor instanceof BufferedSupplier<T> b) return b.create(containerId, inventory, extraData);
        return constructor.create(containerId, inventory);
    }

    private static <T extends AbstractContainerMenu> MenuType<T> register(String name, MenuSupplier<T> supplier) {
        return Registry.register(BuiltInRegistries.MENU, ResourceLocation.withDefaultNamespace(name), new MenuType<>(supplier));
    }

    @FunctionalInterface
    public interface MenuSupplier<T extends AbstractContainerMenu> {
        T create(int containerId, Inventory inventory);
    }

    // A factory that reads the extra data sent with the open request.
    @FunctionalInterface
    public interface BufferedSupplier<T extends AbstractContainerMenu> extends MenuSupplier<T> {
        T create(int containerId, Inventory inventory, RegistryFriendlyByteBuf extraData);

        @Override
        default T create(int containerId, Inventory inventory) {
            return create(containerId, inventory, null);
        }
    }
}
