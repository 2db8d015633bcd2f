/*
 * Runs on the client at mod setup and stores in TutorialItem's static screenOpener a callback that
 * opens a new TutorialScreen, so the client screen code is referenced only from this client-side
 * class.
 */
package com.bribevan.client.tutorial;

import com.bribevan.item.TutorialItem;

import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;

/** Client-only wiring for the tutorial: registers the screen opener that {@link TutorialItem} calls. */
@EventBusSubscriber(modid = "bribevan", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class TutorialClient {
    private TutorialClient() {
    }

    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        // The lambda looks up the Minecraft instance only when the opener runs, not when it is
        // stored.
        TutorialItem.screenOpener = () -> Minecraft.getInstance().setScreen(new TutorialScreen(null));
    }
}
