// Stand-in for the host (Minecraft): keeps the sounds playing (nothing is heard); tickable ones tick until they stop,
// looping ones and records play until stopped.
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.resources.sounds.TickableSoundInstance;
import net.minecraft.sounds.SoundSource;

public class SoundManager {
    private final List<SoundInstance> active = new ArrayList<>();
    // The last sounds asked for, oldest first (kept to 256).
    public final List<SoundInstance> played = new ArrayList<>();

    public void play(SoundInstance sound) {
        played.add(sound);
        if (played.size() > 256) played.remove(0);
        if (sound instanceof TickableSoundInstance || sound.isLooping() || sound.getSource() == SoundSource.RECORDS) active.add(sound);
    }

    public void stop(SoundInstance sound) { active.remove(sound); }
    public boolean isActive(SoundInstance sound) { return active.contains(sound); }

    public void tick() {
        for (SoundInstance s : List.copyOf(active)) {
            if (s instanceof TickableSoundInstance t) {
                if (!t.isStopped()) t.tick();
                if (t.isStopped()) active.remove(s);
            }
        }
    }
}
