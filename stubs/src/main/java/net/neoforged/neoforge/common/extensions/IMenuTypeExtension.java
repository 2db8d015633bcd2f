// Stand-in for NeoForge: menu types whose client side is built from extra data sent on open.
package net.neoforged.neoforge.common.extensions;

import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;

public interface IMenuTypeExtension<T> {
    static <T extends AbstractContainerMenu> MenuType<T> create(MenuType.BufferedSupplier<T> factory) {
        return new MenuType<>(factory);
    }
}
