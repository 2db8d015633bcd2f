// Stand-in for the host (Minecraft): a sound updated every tick until it stops.
package net.minecraft.client.resources.sounds;

public interface TickableSoundInstance extends SoundInstance {
    boolean isStopped();
    void tick();
}
