// Stand-in for the host (Minecraft): background music, which never plays here.
package net.minecraft.client.sounds;

public class MusicManager {
    public void stopPlaying() {}
}
