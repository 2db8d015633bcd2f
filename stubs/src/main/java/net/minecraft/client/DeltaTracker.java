// Stand-in for the host (Minecraft): frame timing.
package net.minecraft.client;

public interface DeltaTracker {
    float getGameTimeDeltaPartialTick(boolean runsNormally);

    static DeltaTracker of(float partialTick) { return runsNormally -> partialTick; }
}
