package com.bribevan.client.teleporter;

import com.bribevan.ability.Skill;
import com.bribevan.ability.teleporter.Teleporter;
import com.bribevan.client.context.ClientSkillContext;
import com.bribevan.client.context.ClientSkillContexts;
import com.bribevan.client.screen.LocationTeleportScreen;

import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompoundTag;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;

/**
 * テレポーター client side: the screen of 座標転移.
 *
 * <p>Opens {@link LocationTeleportScreen} on key down and forwards the screen's operations to the server
 * ({@code add} / {@code remove} / {@code teleport}).
 */
@EventBusSubscriber(modid = "bribevan", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class LocationTeleportClient {

    private LocationTeleportClient() {}

    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        ClientSkillContexts.registerFactory(
                Teleporter.LOCATION_TELEPORT.getId(), ScreenContext::new);
    }

    /** Client context: opens the screen on key, forwards operations to the server as messages. */
    public static final class ScreenContext extends ClientSkillContext {

        ScreenContext(int id, Skill skill, int slot) {
            super(id, skill, slot);
        }

        @Override
        protected void onKeyDown() {
            // The screen gets this context so its operations come back through these request
            // methods.
            Minecraft.getInstance().setScreen(new LocationTeleportScreen(this));
        }

        @Override
        protected void onTerminated() {
            Minecraft mc = Minecraft.getInstance();
            // close this context's screen unless it is already closing.
            if (mc.screen instanceof LocationTeleportScreen screen
                    && screen.isFor(this) && !screen.isClosing()) {
                mc.setScreen(null);
            }
        }

        /** Requests the server to add a new entry under {@code name}. */
        public void requestAdd(String name) {
            CompoundTag data = new CompoundTag();
            data.putString("name", name);
            sendToServer("add", data);
        }

        /**
         * The index is sent as given and refers to the server's entry list.
         */
        public void requestRemove(int index) {
            sendToServer("remove", indexTag(index));
        }

        public void requestTeleport(int index) {
            sendToServer("teleport", indexTag(index));
        }

        /**
         * Shared by remove and teleport, which both carry only an "index" int.
         */
        private static CompoundTag indexTag(int index) {
            CompoundTag data = new CompoundTag();
            data.putInt("index", index);
            return data;
        }
    }
}
