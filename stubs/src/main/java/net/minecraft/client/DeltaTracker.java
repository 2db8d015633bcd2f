// Stand-in for the host (Minecraft): frame timing.
package net.minecraft.client;

public interface DeltaTracker {
    DeltaTracker ZERO = of(0.0F);

    float getGameTimeDeltaPartialTick(boolean runsNormally);

    static DeltaTracker of(float partialTick) { return runsNormally -> partialTick; }
}
