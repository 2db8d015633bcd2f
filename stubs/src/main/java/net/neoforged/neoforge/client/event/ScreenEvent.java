// Stand-in for the host (NeoForge): screen events.
package net.neoforged.neoforge.client.event;

import javax.annotation.Nullable;
import net.minecraft.client.gui.screens.Screen;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public abstract class ScreenEvent extends Event {
    // A screen about to open; a listener may swap it or cancel the opening.
    public static class Opening extends ScreenEvent implements ICancellableEvent {
        private Screen newScreen;

        public Opening(@Nullable Screen currentScreen, Screen newScreen) {
            this.newScreen = newScreen;
        }

        public Screen getNewScreen() { return newScreen; }
    }
}
