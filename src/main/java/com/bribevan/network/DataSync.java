/*
 * Keeps each player's client copy of their ability, CP, preset, location and terminal data up to
 * date from the server. Every server tick, CP data goes out on a timer whose period depends on its
 * state, and presets and locations go out as soon as they are dirty. Ability data goes out at once
 * when urgent, or after a coalescing delay when merely dirty. A per-player State attachment holds
 * the CP timer and the ability delay, and each send helper consumes the data's dirty flag and
 * resets its own timer. Login, respawn and dimension change trigger a full resend, which is the
 * only tick-independent path that sends terminal data.
 */
package com.bribevan.network;

import com.bribevan.ability.data.AbilityData;
import com.bribevan.ability.data.CPData;
import com.bribevan.ability.data.PresetData;
import com.bribevan.ability.teleporter.LocationData;
import com.bribevan.registry.ModAttachments;
import com.bribevan.terminal.TerminalData;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Mirrors all synced data of a player to their owning client.
 */
@EventBusSubscriber(modid = "bribevan")
public final class DataSync {

    private DataSync() {
    }

    /** Transient per-player sync timers. */
    public static final class State {
        private int cpTimer;
        /**
         * A value of -1 means no ability send is pending; any value of 0 or more is the number of
         * dirty ticks left before the delayed send fires.
         */
        private int abilityDelay = -1;
    }

    /** How many ticks ability state may sit dirty before it is sent. */
    static final int ABILITY_EXP_DELAY = 25;

    /**
     * LOWEST priority runs this after higher-priority listeners of the same post-tick event, so
     * changes they make during this tick are sent in the same tick.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        // Client-side player ticks carry no ServerPlayer and are skipped, so all syncing starts on
        // the server.
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        State state = player.getData(ModAttachments.SYNC_STATE);

        CPData cp = CPData.get(player);
        // The period in ticks is 4 when activated and dirty, 10 when activated and clean, 12 when
        // inactive and dirty, and 30 when inactive and clean.
        int period = (cp.isActivated() ? 1 : 3) * (cp.isDirty() ? 4 : 10);
        // When the data is urgent, the short-circuit skips the increment, and sendCP sets the
        // timer back to 0 in both branches.
        if (cp.isUrgent() || ++state.cpTimer >= period) {
            sendCP(player, cp, state);
        }


        PresetData presets = PresetData.get(player);
        // Presets and locations have no timer and are sent on the first tick they report dirty.
        if (presets.isDirty()) {
            sendPreset(player, presets);
        }

        LocationData locations = LocationData.get(player);
        if (locations.isDirty()) {
            sendLocations(player);
        }

        // urgent abilities ignore the delay; ordinary changes coalesce for a moment
        AbilityData data = AbilityData.get(player);
        if (data.isUrgent()) {
            sendAbility(player, data, state);
        } else if (data.isDirty()) {
            // On the first dirty tick the delay is set to 25 and nothing is sent; each later dirty
            // tick decrements it, so the send happens on the 26th consecutive dirty tick. Ticks on
            // which the data is clean leave the delay untouched.
            if (state.abilityDelay < 0) {
                state.abilityDelay = ABILITY_EXP_DELAY;
            } else if (--state.abilityDelay <= 0) {
                sendAbility(player, data, state);
            }
        }
    }

    /**
     * Login, respawn and dimension change resend everything, so the client starts with a full copy
     * no matter which dirty flags are set.
     */
    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            sendAll(player);
        }
    }

    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            sendAll(player);
        }
    }

    @SubscribeEvent
    public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            sendAll(player);
        }
    }

    /** Sends the full current state and clears the dirty flags. */
    public static void sendAll(ServerPlayer player) {
        State state = player.getData(ModAttachments.SYNC_STATE);
        sendAbility(player, AbilityData.get(player), state);
        sendCP(player, CPData.get(player), state);
        sendPreset(player, PresetData.get(player));
        sendLocations(player);
        sendTerminal(player);
    }

    /**
     * This send consumes no dirty flag, and the tick handler never calls it, so terminal data
     * reaches the client only through sendAll or a direct call.
     */
    public static void sendTerminal(ServerPlayer player) {
        PacketDistributor.sendToPlayer(player, SyncTerminalDataPayload.of(TerminalData.get(player)));
    }


    public static void sendLocations(ServerPlayer player) {
        LocationData data = LocationData.get(player);
        // The flag is consumed before sending, so the next tick sees clean data unless something
        // marks it dirty again.
        data.consumeDirty();
        PacketDistributor.sendToPlayer(player, SyncLocationDataPayload.of(data));
    }

    /**
     * This method is public so packet handlers can push the authoritative presets back to the
     * client, as EditPresetSlotPayload does after a rejected edit.
     */
    public static void sendPreset(ServerPlayer player, PresetData data) {
        data.consumeDirty();
        PacketDistributor.sendToPlayer(player, SyncPresetDataPayload.of(data));
    }

    private static void sendCP(ServerPlayer player, CPData cp, State state) {
        cp.consumeDirty();
        state.cpTimer = 0;
        PacketDistributor.sendToPlayer(player, SyncCPDataPayload.of(cp));
    }

    private static void sendAbility(ServerPlayer player, AbilityData data, State state) {
        data.consumeDirty();
        state.abilityDelay = -1;
        PacketDistributor.sendToPlayer(player, SyncAbilityDataPayload.of(data));
    }
}
