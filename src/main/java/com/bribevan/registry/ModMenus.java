/*
 * Declares the mod's menu types in one deferred register under the bribevan namespace and exposes
 * a holder for each. No type exists yet when the fields initialize: each supplier runs only after
 * register attaches MENUS to the mod event bus and the menu registry event fires. Every type is
 * built with IMenuTypeExtension.create, whose factory also receives the extra data buffer sent
 * when the menu is opened.
 */
package com.bribevan.registry;

import com.bribevan.ability.develop.DeveloperMenu;
import com.bribevan.block.ImagFusorMenu;
import com.bribevan.block.ImagSqueezerMenu;
import com.bribevan.block.PhaseGenMenu;
import com.bribevan.block.SolarGenMenu;
import com.bribevan.block.WindGenBaseMenu;
import com.bribevan.block.WindGenMainMenu;
import com.bribevan.music.MusicMenu;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.inventory.MenuType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModMenus {
    private ModMenus() {}

    /**
     * Declared above the holders because static fields initialize in text order; placed below
     * them, MENUS would still be null when the first MENUS.register call runs.
     */
    private static final DeferredRegister<MenuType<?>> MENUS =
            DeferredRegister.create(Registries.MENU, "bribevan");

    public static final DeferredHolder<MenuType<?>, MenuType<DeveloperMenu>> DEVELOPER =
            MENUS.register("developer", () -> IMenuTypeExtension.create(DeveloperMenu::new));

    public static final DeferredHolder<MenuType<?>, MenuType<ImagFusorMenu>> IMAG_FUSOR =
            MENUS.register("imag_fusor", () -> IMenuTypeExtension.create(ImagFusorMenu::new));

    public static final DeferredHolder<MenuType<?>, MenuType<ImagSqueezerMenu>> IMAG_SQUEEZER =
            MENUS.register("imag_squeezer", () -> IMenuTypeExtension.create(ImagSqueezerMenu::new));

    public static final DeferredHolder<MenuType<?>, MenuType<SolarGenMenu>> SOLAR_GEN =
            MENUS.register("solar_gen", () -> IMenuTypeExtension.create(SolarGenMenu::new));

    public static final DeferredHolder<MenuType<?>, MenuType<PhaseGenMenu>> PHASE_GEN =
            MENUS.register("phase_gen", () -> IMenuTypeExtension.create(PhaseGenMenu::new));

    public static final DeferredHolder<MenuType<?>, MenuType<WindGenBaseMenu>> WINDGEN_BASE =
            MENUS.register("windgen_base", () -> IMenuTypeExtension.create(WindGenBaseMenu::new));

    public static final DeferredHolder<MenuType<?>, MenuType<WindGenMainMenu>> WINDGEN_MAIN =
            MENUS.register("windgen_main", () -> IMenuTypeExtension.create(WindGenMainMenu::new));

    /**
     * MusicMenu's constructor takes no buffer, so this lambda fits the three-argument factory and
     * drops buf; any extra data sent when this menu opens is ignored.
     */
    public static final DeferredHolder<MenuType<?>, MenuType<MusicMenu>> MUSIC =
            MENUS.register("music", () -> IMenuTypeExtension.create((id, inv, buf) -> new MusicMenu(id, inv)));

    public static void register(IEventBus modEventBus) {
        MENUS.register(modEventBus);
    }
}
