/*
 * Client-side setup on the mod event bus. It binds the developer menu type to DeveloperScreen and
 * registers a reload listener that drops DeveloperTextures' baked textures on every resource
 * reload.
 */
package com.bribevan.client.screen.developer;

import com.bribevan.ability.develop.DeveloperMenu;
import com.bribevan.registry.ModMenus;

import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;

/** 開発パネルのクライアントエントリ。 */
@EventBusSubscriber(modid = "bribevan", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class DeveloperClient {

    private DeveloperClient() {
    }

    @SubscribeEvent
    public static void registerScreens(RegisterMenuScreensEvent event) {
        event.register(ModMenus.DEVELOPER.get(),
                (menu, inventory, title) -> new DeveloperScreen((DeveloperMenu) menu, inventory, title));
    }

    /**
     * リソースリロード（リソースパックの切り替えを含む）のたびに、作り直した
     * テクスチャを捨てる。
     */
    @SubscribeEvent
    public static void registerReloadListener(RegisterClientReloadListenersEvent event) {
        // invalidate releases the baked copies and empties the cache, so the next gui or linear
        // call rebuilds them from the reloaded resources.
        event.registerReloadListener((ResourceManagerReloadListener) manager -> DeveloperTextures.invalidate());
    }
}
