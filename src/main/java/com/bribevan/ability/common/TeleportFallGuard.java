package com.bribevan.ability.common;

import com.bribevan.ability.electromaster.MagMovementSkill;
import com.bribevan.registry.ModAttachments;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingFallEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Fall shield for teleport arrivals set by {@link SafeTeleport#guardFall}:
 * falls are cancelled while the window is open, and the window is dropped
 * once the player lands (after {@link #GROUND_CHECK_DELAY} ticks) or it
 * expires.
 */
@EventBusSubscriber(modid = "bribevan")
public final class TeleportFallGuard {

	/** Ticks after the window starts before landing ends it. */
	static final int GROUND_CHECK_DELAY = 5;

	/** One guard window: [start, until], both game ticks. */
	public record Window(long start, long until) {}

	private TeleportFallGuard() {}

	@SubscribeEvent
	public static void onFall(LivingFallEvent event) {
		// Cancelling stops fall damage. Resetting the distance keeps the fall from counting on a
		// later landing.
		if (event.getEntity() instanceof ServerPlayer player && SafeTeleport.isFallGuarded(player)) {
			event.setCanceled(true);
			player.resetFallDistance();
		}
	}

	@SubscribeEvent
	public static void onPlayerTick(PlayerTickEvent.Post event) {
		if (event.getEntity() instanceof ServerPlayer player) {
			Window window = player.getExistingDataOrNull(ModAttachments.TP_FALL_GUARD);
			if (window == null) {
				return;
			}
			long now = player.serverLevel().getGameTime();
			// onGround counts only after GROUND_CHECK_DELAY ticks. Example: a window starting at
			// tick 100 can end on landing from tick 106.
			boolean landed = now > window.start() + GROUND_CHECK_DELAY && player.onGround();
			// While open, fall distance and magnetic flight are cleared every tick.
			if (!landed && now <= window.until()) {
				player.resetFallDistance();
				MagMovementSkill.resetFlying(player);
				return;
			}
			// The window is dropped on landing or after until, so later falls are not guarded.
			player.removeData(ModAttachments.TP_FALL_GUARD);
		}
	}
}
