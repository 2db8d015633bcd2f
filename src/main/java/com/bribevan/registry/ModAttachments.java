/*
 * Defines the per-holder data the mod hangs on NeoForge attachment holders. Ability, CP, preset,
 * location, terminal and music data are saved; sync state, cooldowns, skill contexts, marks, a
 * fall-guard window and a boolean flag are not. Each public field is the supplier returned by one
 * deferred register, and its builder lambda runs only when the attachment-type registry event
 * fires. The six saved types give a codec through serialize and set copyOnDeath, so their values
 * survive world reloads and pass to the respawned player. The other six have only a default
 * factory, so after a reload a holder gets a fresh default value.
 */
package com.bribevan.registry;

import com.bribevan.ability.common.TeleportFallGuard;
import com.bribevan.ability.context.SkillContexts;
import com.bribevan.ability.data.AbilityData;
import com.bribevan.ability.data.CPData;
import com.bribevan.ability.data.CooldownData;
import com.bribevan.ability.data.PresetData;
import com.bribevan.ability.meltdowner.MdMark;
import com.bribevan.ability.teleporter.LocationData;
import com.bribevan.music.MusicData;
import com.bribevan.network.DataSync;
import com.bribevan.terminal.TerminalData;

import java.util.function.Supplier;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

/**
 * Holds the mod's data attachment types under the "bribevan" namespace. None of these
 * suppliers returns a value until register has attached the deferred register to the mod event bus
 * and the registry event has run.
 */
public final class ModAttachments {

    /**
     * Single register for every entry below, fixed to the "bribevan" namespace so each id becomes
     * bribevan:name; being private, register is the only way to attach it to a bus.
     */
    private static final DeferredRegister<AttachmentType<?>> ATTACHMENT_TYPES =
            DeferredRegister.create(NeoForgeRegistries.ATTACHMENT_TYPES, "bribevan");

    /**
     * Holds only static registrations and is never instantiated.
     */
    private ModAttachments() {
    }

    /**
     * The default factory runs the first time a holder asks for this attachment without one
     * present; the codec writes and reads it with the holder's saved data, and copyOnDeath carries
     * the old player's value to the new player entity after death.
     */
    public static final Supplier<AttachmentType<AbilityData>> ABILITY_DATA = ATTACHMENT_TYPES.register(
            "ability_data", () -> AttachmentType.builder(AbilityData::new)
                    .serialize(AbilityData.CODEC)
                    .copyOnDeath()
                    .build());

    /**
     * Same saved, death-surviving pattern as ABILITY_DATA, here for CP data.
     */
    public static final Supplier<AttachmentType<CPData>> CP_DATA = ATTACHMENT_TYPES.register(
            "cp_data", () -> AttachmentType.builder(CPData::new)
                    .serialize(CPData.CODEC)
                    .copyOnDeath()
                    .build());

    /**
     * Preset data follows the same pattern, so it persists and survives death.
     */
    public static final Supplier<AttachmentType<PresetData>> PRESET_DATA = ATTACHMENT_TYPES.register(
            "preset_data", () -> AttachmentType.builder(PresetData::new)
                    .serialize(PresetData.CODEC)
                    .copyOnDeath()
                    .build());

    /**
     * Location data is also saved with its codec and copied across death.
     */
    public static final Supplier<AttachmentType<LocationData>> LOCATION_DATA = ATTACHMENT_TYPES.register(
            "location_data", () -> AttachmentType.builder(LocationData::new)
                    .serialize(LocationData.CODEC)
                    .copyOnDeath()
                    .build());

    /** Terminal state; persisted and kept on death. */
    public static final Supplier<AttachmentType<TerminalData>> TERMINAL_DATA = ATTACHMENT_TYPES.register(
            "terminal_data", () -> AttachmentType.builder(() -> new TerminalData(false))
                    .serialize(TerminalData.CODEC)
                    .copyOnDeath()
                    .build());

    /** Music state; persisted and kept on death. */
    public static final Supplier<AttachmentType<MusicData>> MUSIC_DATA = ATTACHMENT_TYPES.register(
            "music_data", () -> AttachmentType.builder(MusicData::new)
                    .serialize(MusicData.CODEC)
                    .copyOnDeath()
                    .build());

    /** Sync bookkeeping; not persisted. */
    public static final Supplier<AttachmentType<DataSync.State>> SYNC_STATE = ATTACHMENT_TYPES.register(
            "sync_state", () -> AttachmentType.builder(DataSync.State::new).build());

    /** Ability cooldowns; not persisted. */
    public static final Supplier<AttachmentType<CooldownData>> COOLDOWN_DATA =
            ATTACHMENT_TYPES.register("cooldown_data",
                    () -> AttachmentType.builder(CooldownData::new).build());

    /** Per-skill contexts; not persisted. */
    public static final Supplier<AttachmentType<SkillContexts.Active>> SKILL_CONTEXTS =
            ATTACHMENT_TYPES.register("skill_contexts",
                    () -> AttachmentType.builder(
                            SkillContexts.Active::new).build());

    /** Meltdowner marks; not persisted. */
    public static final Supplier<AttachmentType<MdMark>> MD_MARK =
            ATTACHMENT_TYPES.register("md_mark",
                    () -> AttachmentType.builder(
                            MdMark::new).build());

    /** Post-teleport fall guard window; not persisted. */
    public static final Supplier<AttachmentType<TeleportFallGuard.Window>>
            TP_FALL_GUARD = ATTACHMENT_TYPES.register("tp_fall_guard",
                    () -> AttachmentType.builder(
                            () -> new TeleportFallGuard.Window(0L, 0L))
                            .build());

    /** Processed flag; not persisted. */
    public static final Supplier<AttachmentType<Boolean>> VM_PROCESSED = ATTACHMENT_TYPES.register("vm_processed",
            () -> AttachmentType.builder(() -> Boolean.FALSE).build());

    /**
     * Needs the mod event bus, since the registry event fires there and not on the game bus;
     * passing the wrong bus leaves every supplier above unbound.
     */
    public static void register(IEventBus modEventBus) {
        ATTACHMENT_TYPES.register(modEventBus);
    }
}
