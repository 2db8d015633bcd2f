package com.bribevan.ability.data;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.bribevan.registry.ModAttachments;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;

/**
 * One player's four <strong>presets</strong> of four skill slots, and which
 * preset is active, stored as a player attachment.
 *
 * <p>Each preset stores a skill id per slot (empty = unbound).
 *
 * <p>This holds raw data only. <em>What</em> may be bound is decided by the rules
 * ({@link PresetRules}); this class just stores and persists. Mutations mark
 * the data dirty.
 */
public final class PresetData {

    /** Presets per player; indices 0..{@value #MAX_PRESETS}-1. */
    public static final int MAX_PRESETS = 4;

    /** Slots per preset; indices 0..{@value #MAX_SLOTS}-1. */
    public static final int MAX_SLOTS = 4;

    /** Full attachment serialisation: the active preset and every slot of every preset. */
    public static final Codec<PresetData> CODEC = RecordCodecBuilder.create(instance -> instance
            .group(
                    Codec.INT.optionalFieldOf("active", 0).forGetter(d -> d.active),
                    Codec.STRING.listOf().listOf().optionalFieldOf("slots", List.of())
                            .forGetter(PresetData::encodeSlots))
            .apply(instance, PresetData::fromSaved));

    /**
     * Kept in 0..MAX_PRESETS-1: fromSaved clamps it and setActive rejects anything else.
     */
    private int active;
    /** Slot [preset][slot]; null = unbound. */
    private final ResourceLocation[][] slots = new ResourceLocation[MAX_PRESETS][MAX_SLOTS];

    /**
     * Never serialised by CODEC. Every change sets it, and only consumeDirty clears it.
     */
    private boolean dirty;

    /**
     * Rows past MAX_PRESETS and entries past MAX_SLOTS are dropped, and missing ones stay unbound.
     * An empty string, or an id tryParse rejects, loads as null. An out-of-range active is
     * clamped, e.g. 7 becomes 3 and -1 becomes 0. The loaded data starts not dirty.
     */
    private static PresetData fromSaved(int active, List<List<String>> saved) {
        var data = new PresetData();
        data.active = Math.clamp(active, 0, MAX_PRESETS - 1);
        for (int p = 0; p < Math.min(MAX_PRESETS, saved.size()); p++) {
            var row = saved.get(p);
            for (int s = 0; s < Math.min(MAX_SLOTS, row.size()); s++) {
                data.slots[p][s] = row.get(s).isEmpty() ? null : ResourceLocation.tryParse(row.get(s));
            }
        }
        return data;
    }

    /**
     * Always writes MAX_PRESETS rows of MAX_SLOTS strings, with unbound slots as "". This is the
     * shape fromSaved reads back.
     */
    private List<List<String>> encodeSlots() {
        var out = new ArrayList<List<String>>();
        for (var row : slots) {
            var encoded = new ArrayList<String>();
            for (var id : row) {
                encoded.add(id == null ? "" : id.toString());
            }
            out.add(encoded);
        }
        return out;
    }

    public static PresetData get(Player player) {
        // Every server-side call checks for a pending clear, so a clear requested elsewhere takes
        // effect on the next access, whoever makes it.
        var data = player.getData(ModAttachments.PRESET_DATA);
        // On the server, a pending presets clear requested by the ability data
        // is consumed here and wipes every preset.
        if (!player.level().isClientSide() && AbilityData.get(player).consumePresetsClearPending()) {
            data.clearAll();
        }
        return data;
    }

    // ---- presets ----

    /** The active preset (0..{@value #MAX_PRESETS}-1). */
    public int getActive() {
        return active;
    }

    public void setActive(int preset) {
        checkPreset(preset);
        if (preset != active) {
            active = preset;
            markDirty();
        }
    }

    /** Activates the next preset, wrapping round, and returns its index. */
    public int cycleActive() {
        // For example, 3 wraps to 0. The next index always differs from the current one, so this
        // always marks dirty.
        setActive((active + 1) % MAX_PRESETS);
        return active;
    }

    // ---- slots ----

    @Nullable
    public ResourceLocation getSlot(int preset, int slot) {
        checkPreset(preset);
        checkSlot(slot);
        return slots[preset][slot];
    }

    public Optional<ResourceLocation> getActiveSlot(int slot) {
        return Optional.ofNullable(getSlot(active, slot));
    }

    /** Sets the slot unchecked — rule validation belongs to {@link PresetRules}. */
    public void setSlot(int preset, int slot, @Nullable ResourceLocation skill) {
        checkPreset(preset);
        checkSlot(slot);
        // Marks dirty even when the stored value is unchanged, unlike setActive.
        slots[preset][slot] = skill;
        markDirty();
    }

    /** Wipes all four presets and drops back to preset 0. */
    public void clearAll() {
        // Only sets dirty when something actually changed, so clearing data that is already empty
        // leaves the flag as it was.
        boolean changed = active != 0;
        active = 0;
        for (var row : slots) {
            for (int s = 0; s < row.length; s++) {
                changed |= row[s] != null;
                row[s] = null;
            }
        }
        if (changed) {
            markDirty();
        }
    }

    private static void checkPreset(int preset) {
        if (preset < 0 || preset >= MAX_PRESETS) {
            throw new IllegalArgumentException("Preset out of range: " + preset);
        }
    }

    private static void checkSlot(int slot) {
        if (slot < 0 || slot >= MAX_SLOTS) {
            throw new IllegalArgumentException("Slot out of range: " + slot);
        }
    }

    // ---- dirty flag ----

    private void markDirty() {
        dirty = true;
    }

    public boolean isDirty() {
        return dirty;
    }

    /** Returns whether there were changes and clears the flag. */
    public boolean consumeDirty() {
        // Each change is reported to exactly one consumer. A second call right after returns
        // false.
        boolean was = dirty;
        dirty = false;
        return was;
    }
}
