// Stand-in for the host (Minecraft): a song a jukebox plays from a disc.
package net.minecraft.world.item;

import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;

public record JukeboxSong(Holder<SoundEvent> soundEvent, Component description, float lengthInSeconds, int comparatorOutput) {
    public static JukeboxSong vanilla(String name, float lengthInSeconds, int comparatorOutput) {
        return new JukeboxSong(Holder.direct(SoundEvent.createVariableRangeEvent(ResourceLocation.withDefaultNamespace("music_disc." + name))),
                Component.translatable("jukebox_song.minecraft." + name), lengthInSeconds, comparatorOutput);
    }

    public int lengthInTicks() {
        return (int) (lengthInSeconds * 20.0F);
    }

    /**
     * The registries argument is ignored here, while Minecraft resolves the disc's song through
     * them.
     */
    public static Optional<Holder<JukeboxSong>> fromStack(HolderLookup.Provider registries, ItemStack stack) {
        JukeboxPlayable playable = stack.get(DataComponents.JUKEBOX_PLAYABLE);
        return playable == null ? Optional.empty() : Optional.of(Holder.direct(playable.song()));
    }
}
