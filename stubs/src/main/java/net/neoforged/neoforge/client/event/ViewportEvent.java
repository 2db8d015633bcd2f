// Stand-in for the host (NeoForge): camera set-up events.
package net.neoforged.neoforge.client.event;

import net.minecraft.client.Camera;
import net.neoforged.bus.api.Event;

public abstract class ViewportEvent extends Event {
    private final double partialTick;

    protected ViewportEvent(Camera camera, double partialTick) {
        this.partialTick = partialTick;
    }

    public double getPartialTick() { return partialTick; }

    // The camera's angles for this frame; listeners may change them (screen shake).
    public static class ComputeCameraAngles extends ViewportEvent {
        private float pitch, roll;

        public ComputeCameraAngles(Camera camera, double partialTick, float yaw, float pitch, float roll) {
            super(camera, partialTick);
            this.pitch = pitch;
            this.roll = roll;
        }

        public float getPitch() { return pitch; }
        public void setPitch(float pitch) { this.pitch = pitch; }
        public float getRoll() { return roll; }
        public void setRoll(float roll) { this.roll = roll; }
    }
}
