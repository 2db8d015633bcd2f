// Stand-in for the host (Minecraft): the data component that makes an item a playable disc.
package net.minecraft.world.item;

public record JukeboxPlayable(JukeboxSong song, boolean showInTooltip) {
}
