package com.bribevan.interferer;

import com.bribevan.registry.ModSounds;

import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/**
 * Lightweight global index for Ability Interferer effects. Interfering blocks register when their
 * block entity loads and unregister on unload/removal, so per-player queries avoid scanning every
 * loaded block entity in the level.
 */
@EventBusSubscriber(modid = "bribevan")
public final class AbilityInterference {
    /**
     * Minimum gap, in game ticks, between action-bar notifications per player.
     */
    public static final int MESSAGE_COOLDOWN_TICKS = 20;

    /**
     * The map is keyed weakly by level, so an unloaded level is not kept alive here. The identity
     * set treats each block entity instance as distinct.
     */
    private static final Map<Level, Set<AbilityInterfererBlockEntity>> LOADED = new WeakHashMap<>();

    private static final Map<UUID, Long> LAST_MESSAGE = new HashMap<>();

    private AbilityInterference() {
    }

    // ---- registry lifecycle (called from AbilityInterfererBlockEntity) ------------

    static void register(AbilityInterfererBlockEntity be) {
        Level level = be.getLevel();
        // Only server levels are indexed, and client-side entities never register.
        if (level instanceof ServerLevel) {
            LOADED.computeIfAbsent(level, l -> Collections.newSetFromMap(new IdentityHashMap<>())).add(be);
        }
    }

    static void unregister(AbilityInterfererBlockEntity be) {
        Level level = be.getLevel();
        // Client-side entities never registered, and the client thread must not touch the map.
        if (!(level instanceof ServerLevel)) {
            return;
        }
        Set<AbilityInterfererBlockEntity> set = LOADED.get(level);
        if (set != null) {
            set.remove(be);
            // Empty sets are dropped, so the map holds only levels that have loaded interferers.
            if (set.isEmpty()) {
                LOADED.remove(level);
            }
        }
    }

    // ---- query --------------------------------------------------------------------

    /**
     * True if {@code player} is inside at least one <em>currently interfering</em> Ability Interferer's
     * cube and is not whitelisted on it. Players outside a {@link ServerLevel}, creative and spectator
     * players are never interfered.
     */
    public static boolean isInterfered(Player player) {
        if (!(player.level() instanceof ServerLevel level)
                || player.isCreative() || player.isSpectator()) {
            return false;
        }
        Set<AbilityInterfererBlockEntity> set = LOADED.get(level);
        if (set == null) {
            return false;
        }
        for (AbilityInterfererBlockEntity be : set) {
            if (!be.isRemoved() && be.affects(player)) {
                return true;
            }
        }
        return false;
    }

    // ---- throttled notification ---------------------------------------------------

    public static void notifyBlocked(ServerPlayer player) {
        long now = player.serverLevel().getGameTime();
        Long last = LAST_MESSAGE.get(player.getUUID());
        // The message is suppressed only while fewer than 20 ticks have passed. With last 100, now
        // 115 is skipped and now 120 is sent. If the clock reads earlier than the stored tick, the
        // message goes through and the stamp is reset rather than staying blocked.
        if (last != null && now - last < MESSAGE_COOLDOWN_TICKS && now >= last) {
            return;
        }
        LAST_MESSAGE.put(player.getUUID(), now);
        player.displayClientMessage(
                Component.translatable("message.bribevan.ability_interferer.blocked"), true);
    }

    /** Same throttled action-bar message as {@link #notifyBlocked}, plus the deny sound once per
     *  cooldown window. */
    public static void notifyBlockedWithSound(ServerPlayer player) {
        long now = player.serverLevel().getGameTime();
        Long last = LAST_MESSAGE.get(player.getUUID());
        // This is checked here because notifyBlocked stamps the time. As a result the sound plays
        // exactly when the message is sent.
        if (last != null && now - last < MESSAGE_COOLDOWN_TICKS && now >= last) {
            return;
        }
        notifyBlocked(player); // sets the throttle and sends the action-bar message
        player.playNotifySound(ModSounds.DENY.get(),
                SoundSource.PLAYERS, 1.0F, 1.0F);
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Drops the throttle entry so the map does not keep players who have left.
        LAST_MESSAGE.remove(event.getEntity().getUUID());
    }

    /** Test hook: clear message throttling between cases. */
    public static void resetMessageCooldownForTests(UUID player) {
        LAST_MESSAGE.remove(player);
    }
}
