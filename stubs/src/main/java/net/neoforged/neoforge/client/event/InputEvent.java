// Stand-in for the host (NeoForge): input events.
package net.neoforged.neoforge.client.event;

import net.minecraft.client.KeyMapping;
import net.minecraft.world.InteractionHand;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public abstract class InputEvent extends Event {
    // A use, attack or pick-block key about to act; cancelling stops the action.
    public static class InteractionKeyMappingTriggered extends InputEvent implements ICancellableEvent {
        private final int button;
        private final KeyMapping keyMapping;
        private boolean swingHand = true;

        /**
         * The hand is dropped in this stub, whereas NeoForge's event keeps it and returns it from
         * getHand.
         */
        public InteractionKeyMappingTriggered(int button, KeyMapping keyMapping, InteractionHand hand) {
            this.button = button;
            this.keyMapping = keyMapping;
        }

        public KeyMapping getKeyMapping() { return keyMapping; }
        public boolean isUseItem() { return button == 1; }
        public void setSwingHand(boolean swing) { swingHand = swing; }
    }

    public static class MouseScrollingEvent extends InputEvent implements ICancellableEvent {
        private final double scrollDeltaY;

        public MouseScrollingEvent(double scrollDeltaX, double scrollDeltaY) {
            this.scrollDeltaY = scrollDeltaY;
        }

        public double getScrollDeltaY() { return scrollDeltaY; }
    }
}
