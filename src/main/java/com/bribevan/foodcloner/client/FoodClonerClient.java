/*
 * Registers the cloner's client-only pieces on the mod event bus. The menu type is bound to its
 * screen factory, and the block-entity type is bound to its renderer. Both handlers run once
 * during client setup and hold no state.
 */
package com.bribevan.foodcloner.client;

import com.bribevan.foodcloner.FoodClonerMenu;
import com.bribevan.foodcloner.FoodClonerRegistry;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;

/** Client registrations: the screen and the clone-preview block-entity renderer. */
@EventBusSubscriber(modid = "bribevan", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class FoodClonerClient {

	private FoodClonerClient() {
	}

	@SubscribeEvent
	public static void registerScreens(RegisterMenuScreensEvent event) {
		// The lambda is the screen constructor, which the game calls each time a menu of this type
		// is opened.
		event.register(FoodClonerRegistry.MENU.get(),
				(FoodClonerMenu menu, Inventory inventory, Component title) -> new FoodClonerScreen(menu, inventory, title));
	}

	@SubscribeEvent
	public static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
		event.registerBlockEntityRenderer(FoodClonerRegistry.BLOCK_ENTITY.get(), FoodClonerRenderer::new);
	}
}
