/*
 * Keeps one client-wide playback state in static fields: an 18-entry copy of the disc slots, a
 * selected slot, the slot on air and its sound instance. The screen pushes slot contents in
 * through updatePlaylist and reads the getters every frame. play starts a non-positional records
 * sound and stores its length in ticks. tick advances the clock, stops playback when the player,
 * level or dimension is lost, and moves on to the next disc when a track ends. Slot indices use -1
 * for none, and song resolves a slot to its jukebox song only while a level exists.
 */
package com.bribevan.client.music;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.JukeboxSong;
import net.minecraft.world.level.Level;

/**
 * Client-side disc player: a playlist mirrored from the music screen's slots and the sound
 * playing from it.
 */
public final class MusicPlayer {

    /**
     * Holds exactly 18 entries, with empty slots as ItemStack.EMPTY, which matches the fixed
     * 18-slot scan in next.
     */
    private static List<ItemStack> playlist = emptyList();
    /**
     * The slot chosen in the screen, or -1; play also sets it to the slot it starts.
     */
    private static int selected = -1;
    /**
     * The slot on air, set by play and reset to -1 by stop.
     */
    private static int current = -1;
    private static boolean playing;
    private static boolean loop;
    /**
     * The sound started by play, kept so stopSound can halt it and tick can ask whether it is
     * still active.
     */
    @Nullable
    private static SoundInstance instance;
    /**
     * Ticks counted by tick while the game is unpaused; lengthTicks is the song length in ticks,
     * never below 20.
     */
    private static int elapsed;
    private static int lengthTicks;
    /**
     * The dimension when play ran; tick stops playback once the level's dimension differs from it.
     */
    @Nullable
    private static ResourceKey<Level> dimension;
    /**
     * The description captured at play, shown while playing even if the slot's disc changes
     * afterwards.
     */
    private static Component songName = Component.empty();

    private MusicPlayer() {
    }

    /**
     * Eighteen empty stacks, so lookups made before the first updatePlaylist find empty slots
     * instead of going out of range.
     */
    private static List<ItemStack> emptyList() {
        List<ItemStack> list = new ArrayList<>(18);
        for (int i = 0; i < 18; i++) {
            list.add(ItemStack.EMPTY);
        }
        return list;
    }

    // ===================================================================================
    // State, read by the screen every frame.
    // ===================================================================================

    public static boolean isPlaying() {
        return playing;
    }

    public static boolean isLoop() {
        return loop;
    }

    public static int selected() {
        return selected;
    }

    public static int current() {
        return playing ? current : -1;
    }

    public static void select(int slot) {
        selected = slot;
    }

    public static void toggleLoop() {
        loop = !loop;
    }

    /** The track on air, or the selected one when nothing is playing. */
    public static Component songName() {
        if (playing) {
            return songName;
        }
        // When stopped, shows the selected disc's description, or an empty component when nothing
        // is selected or the slot holds no song.
        return song(selected).map(JukeboxSong::description).orElse(Component.empty());
    }

    public static int elapsedSeconds() {
        // Whole seconds rounded down: 65 ticks gives 3.
        return playing ? elapsed / 20 : 0;
    }

    public static int lengthSeconds() {
        return playing ? lengthTicks / 20
                : song(selected).map(song -> (int) song.lengthInSeconds()).orElse(0);
    }

    public static float progress() {
        // Clamped to 1 because elapsed reaches lengthTicks on the tick that ends the track; 0
        // while stopped.
        return playing && lengthTicks > 0 ? Math.min(1F, (float) elapsed / lengthTicks) : 0F;
    }

    private static Optional<JukeboxSong> song(int slot) {
        Minecraft mc = Minecraft.getInstance();
        // A missing level or a slot outside 0..17, including -1, yields no song, and callers treat
        // that as not playable.
        if (mc.level == null || slot < 0 || slot >= playlist.size()) {
            return Optional.empty();
        }
        // Reads the jukebox song off the stack through the level's registries; a stack without one
        // gives empty.
        return JukeboxSong.fromStack(mc.level.registryAccess(), playlist.get(slot)).map(Holder::value);
    }

    // ===================================================================================
    // Playlist, mirrored from the slots.
    // ===================================================================================

    /**
     * Copies up to eighteen discs as the playlist.
     *
     * If the playing disc moved, playback follows it to its new slot; if it is gone from the
     * playlist, playback stops. A selection on a slot that became empty is cleared.
     */
    public static void updatePlaylist(List<ItemStack> discs) {
        // Pads or truncates to 18 copies, so discs past the eighteenth are ignored and later
        // changes to the caller's stacks don't reach the playlist.
        List<ItemStack> copy = new ArrayList<>(18);
        for (int i = 0; i < 18; i++) {
            copy.add(i < discs.size() ? discs.get(i).copy() : ItemStack.EMPTY);
        }
        // The playing disc must be read from the old playlist before it is replaced, or the
        // comparison below would see the new contents.
        ItemStack playingStack = playing && current >= 0 ? playlist.get(current) : ItemStack.EMPTY;

        playlist = copy;

        // A different stack at current means the disc moved or left; the first identical stack
        // becomes current, so with duplicate discs playback follows the lowest-numbered copy.
        if (playing && !ItemStack.isSameItemSameComponents(playingStack, playlist.get(current))) {
            int moved = -1;
            for (int i = 0; i < playlist.size(); i++) {
                if (ItemStack.isSameItemSameComponents(playingStack, playlist.get(i))) {
                    moved = i;
                    break;
                }
            }
            if (moved < 0) {
                stop();
            } else {
                current = moved;
            }
        }
        // The selection is cleared only when its slot is empty; a different disc in that slot
        // keeps the selection.
        if (selected >= 0 && playlist.get(selected).isEmpty()) {
            selected = -1;
        }
    }

    // ===================================================================================
    // Playback.
    // ===================================================================================

    /** Plays the selected track, or the first one the rack finds. */
    public static void playSelected() {
        // With no selection, scanning forward from -1 checks slots 0 to 17 and takes the first
        // with a song; nothing happens if none has one.
        int slot = selected >= 0 ? selected : next(-1, 1, true);
        if (slot >= 0) {
            play(slot);
        }
    }

    public static void play(int slot) {
        Minecraft mc = Minecraft.getInstance();
        Optional<JukeboxSong> song = song(slot);
        // Returns without touching any sound already playing when there is no level or player, or
        // the slot has no song.
        if (mc.level == null || mc.player == null || song.isEmpty()) {
            return;
        }
        // Halts the previous instance first so two tracks never overlap.
        stopSound();

        JukeboxSong s = song.get();
        selected = slot;
        current = slot;
        songName = s.description();
        // Converts at 20 ticks per second with a floor of 20: a 185.5 s song gives 3710 ticks and
        // a zero-length one gives 20, so progress never divides by zero.
        lengthTicks = Math.max(20, (int) (s.lengthInSeconds() * 20));
        elapsed = 0;
        dimension = mc.level.dimension();

        // Non-positional, relative sound on the records channel.
        instance = new SimpleSoundInstance(
                s.soundEvent().value().getLocation(),
                SoundSource.RECORDS, 1F, 1F, SoundInstance.createUnseededRandom(),
                false, 0, SoundInstance.Attenuation.NONE, 0, 0, 0, true);
        // Stop background music so the two don't overlap.
        mc.getMusicManager().stopPlaying();
        mc.getSoundManager().play(instance);
        playing = true;
    }

    public static void stop() {
        // Leaves selected alone, so playSelected resumes from the stopped track's slot.
        stopSound();
        playing = false;
        current = -1;
        elapsed = 0;
    }

    private static void stopSound() {
        if (instance != null) {
            Minecraft.getInstance().getSoundManager().stop(instance);
            instance = null;
        }
    }

    public static void step(int direction) {
        // Steps from the track on air while playing, otherwise from the selection, and always
        // wraps, so next on the last disc reaches the first.
        int from = playing ? current : selected;
        int slot = next(from, direction, true);
        if (slot < 0) {
            return;
        }
        // When stopped, stepping only moves the selection.
        if (playing) {
            play(slot);
        } else {
            selected = slot;
        }
    }

    /** First slot holding a song after {@code from}, stepping by {@code direction}, wrapping if {@code wrap}. */
    private static int next(int from, int direction, boolean wrap) {
        int n = 18;
        // Up to 18 probes; with wrap and a start inside 0..17, the last probe lands on the start
        // itself, so a lone disc finds itself.
        for (int k = 1; k <= n; k++) {
            int raw = from + direction * k;
            // Without wrap, the scan gives up at the first step past either edge: going forward
            // from 17 returns -1 at once.
            if (!wrap && (raw < 0 || raw >= n)) {
                return -1;
            }
            // floorMod keeps wrapped indices in 0..17: going back from 0 gives raw -1, which
            // becomes slot 17.
            int i = Math.floorMod(raw, n);
            if (song(i).isPresent()) {
                return i;
            }
        }
        return -1;
    }

    // ===================================================================================
    // Per-tick progress, track end and leaving the dimension.
    // ===================================================================================

    public static void tick() {
        if (!playing) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        // Each of these ends playback outright instead of pausing it.
        if (mc.player == null || mc.level == null || mc.level.dimension() != dimension
                || !mc.player.isAlive()) {
            stop();
            return;
        }
        // A paused game freezes the track's clock.
        if (mc.isPaused()) {
            return;
        }
        elapsed++;
        // A track ends when its clock runs out, or when the sound manager stops reporting the
        // instance active after the first 20 ticks, which gives the sound a second to start.
        boolean ended = elapsed >= lengthTicks
                || (elapsed > 20 && instance != null && !mc.getSoundManager().isActive(instance));
        if (ended) {
            // Moves forward to the next disc. With loop off, the last disc stops playback; with
            // loop on, the scan wraps and a lone disc replays.
            int slot = next(current, 1, loop);
            if (slot < 0) {
                stop();
            } else {
                play(slot);
            }
        }
    }
}
