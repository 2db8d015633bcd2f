package com.bribevan.ability.teleporter;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.bribevan.registry.ModAttachments;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Per-player list of saved locations for 长途跳跃 (Long Jump), stored as a player data
 * attachment and capped at {@link LocationTeleportRules#MAX_LOCATIONS}.
 */
public final class LocationData {

    /**
     * One saved location: its player-chosen name (sanitized on decode), the dimension it
     * lives in, and the exact position.
     */
    public record SavedLocation(String name, ResourceKey<Level> dimension, Vec3 pos) {
        /**
         * Every field is lenient and defaulted, so a partial or damaged entry still decodes. Names
         * go through sanitizeName on every load.
         */
        public static final Codec<SavedLocation> CODEC = RecordCodecBuilder.create(inst -> inst.group(
                Codec.STRING.lenientOptionalFieldOf("name", "").forGetter(SavedLocation::name),
                Level.RESOURCE_KEY_CODEC.lenientOptionalFieldOf("dimension", Level.OVERWORLD).forGetter(SavedLocation::dimension),
                Codec.DOUBLE.lenientOptionalFieldOf("x", 0.0).forGetter(l -> l.pos.x),
                Codec.DOUBLE.lenientOptionalFieldOf("y", 0.0).forGetter(l -> l.pos.y),
                Codec.DOUBLE.lenientOptionalFieldOf("z", 0.0).forGetter(l -> l.pos.z)
        ).apply(inst, (name, dimension, x, y, z) ->
                new SavedLocation(LocationTeleportRules.sanitizeName(name), dimension, new Vec3(x, y, z))));
    }

    public static final Codec<LocationData> CODEC = RecordCodecBuilder.create(inst -> inst.group(
            SavedLocation.CODEC.listOf().lenientOptionalFieldOf("locations", List.of())
                    .forGetter(LocationData::list)
    ).apply(inst, LocationData::fromSaved));

    private final List<SavedLocation> locations = new ArrayList<>();
    /** True when the list has changed since the mark was last consumed. */
    private boolean dirty;

    /**
     * Loading goes through add, so the location cap applies to stored data too.
     */
    private static LocationData fromSaved(List<SavedLocation> saved) {
        LocationData data = new LocationData();
        for (SavedLocation location : saved) { // entries beyond the cap are dropped
            if (!data.add(location)) break;
        }
        // A freshly loaded list matches what is stored, so it starts clean despite the adds.
        data.dirty = false;
        return data;
    }

    public static LocationData get(Player player) {
        return player.getData(ModAttachments.LOCATION_DATA);
    }

    /**
     * This is a read-only view. It reflects later add and remove calls, but callers cannot change
     * the list through it.
     */
    public List<SavedLocation> list() { return Collections.unmodifiableList(locations); }

    public int size() { return locations.size(); }

    public boolean isFull() { return !LocationTeleportRules.canAdd(locations.size()); }

    /**
     * Out-of-range indices, including negatives, give empty instead of throwing.
     */
    public Optional<SavedLocation> get(int index) {
        return LocationTeleportRules.isValidIndex(index, locations.size())
                ? Optional.of(locations.get(index)) : Optional.empty();
    }

    /** Appends unless at capacity. */
    public boolean add(SavedLocation location) {
        if (isFull()) return false;
        locations.add(location);
        dirty = true;
        return true;
    }

    public boolean remove(int index) {
        if (!LocationTeleportRules.isValidIndex(index, locations.size())) return false;
        // Later entries shift down by one, so indices taken from an earlier list() become stale.
        locations.remove(index);
        dirty = true;
        return true;
    }

    public boolean isDirty() { return dirty; }

    /** Returns whether anything changed, and clears the mark. */
    public boolean consumeDirty() {
        boolean was = dirty;
        // Clearing here means only the first caller after a change sees it.
        dirty = false;
        return was;
    }
}
