package com.bribevan.terminal;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.bribevan.registry.ModAttachments;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;

/**
 * The player's terminal state: whether it is installed, and which apps are on it.
 *
 * Versioning: saves without the fields decode to no installation and no apps. Version 0 → 1 added
 * {@code apps}: a version-0 player who is already installed is migrated to keep the skill tree.
 */
public record TerminalData(boolean installed, Set<ResourceLocation> apps, int version) {

    /** Bumped when {@link #apps} semantics change; see the migration in {@link #decode}. */
    public static final int CURRENT_VERSION = 1;

    /**
     * Missing fields decode as false / empty / 0, so a save with no terminal data means not
     * installed and no apps. Apps are written as a list and read back into a set.
     */
    public static final Codec<TerminalData> CODEC = RecordCodecBuilder.create(inst -> inst.group(
                    Codec.BOOL.optionalFieldOf("installed", false).forGetter(TerminalData::installed),
                    ResourceLocation.CODEC.listOf().optionalFieldOf("apps", List.of())
                            .forGetter(d -> List.copyOf(d.apps())),
                    Codec.INT.optionalFieldOf("version", 0).forGetter(TerminalData::version))
            .apply(inst, TerminalData::decode));

    /** Fresh state at the current version, so nothing migrates. */
    public TerminalData(boolean installed) {
        // Stamped CURRENT_VERSION so a later decode never reruns the migration.
        this(installed, Set.of(), CURRENT_VERSION);
    }

    public TerminalData() {
        this(false);
    }

    /** Canonical constructor: freezes the app set so attachment data is an immutable value. */
    public TerminalData {
        // Copies first, so later changes to the caller's set don't leak in. LinkedHashSet keeps
        // insertion order and drops duplicates.
        apps = Collections.unmodifiableSet(new LinkedHashSet<>(apps));
    }

    /** Decode-time constructor with the one-time app migration for older saves. */
    private static TerminalData decode(boolean installed, List<ResourceLocation> apps, int version) {
        Set<ResourceLocation> set = new LinkedHashSet<>(apps);
        // Only installed players from version 0 gain the skill tree, e.g. {installed:true,
        // version:0, apps:[]} → apps [skill_tree].
        if (version < CURRENT_VERSION && installed) {
            set.add(TerminalApps.SKILL_TREE.id());
        }
        // Always re-stamped to the current version, so the next save records the migration as
        // done.
        return new TerminalData(installed, set, CURRENT_VERSION);
    }

    public static TerminalData get(Player player) {
        return player.getData(ModAttachments.TERMINAL_DATA);
    }

    /** True if the player has this app right now: built-ins always, others once installed. */
    public boolean hasApp(TerminalApp app) {
        return app.preinstalled() || apps.contains(app.id());
    }

    /** Returns a copy with installation state changed (apps carried over). */
    public TerminalData withInstalled(boolean value) {
        // The version is carried over, not reset.
        return new TerminalData(value, apps, version);
    }

    /** Returns a copy with this app added or removed (flag carried over). Callers must not touch
     *  built-ins — see {@link TerminalAccess#setApp}. */
    public TerminalData withApp(ResourceLocation id, boolean present) {
        Set<ResourceLocation> set = new LinkedHashSet<>(apps);
        if (present) {
            set.add(id);
        } else {
            set.remove(id);
        }
        return new TerminalData(installed, set, version);
    }
}
