package com.bribevan.client.vecmanip;

import com.bribevan.ability.Skill;
import com.bribevan.ability.vecmanip.PlasmaCannonRules;
import com.bribevan.ability.vecmanip.VecManip;
import com.bribevan.client.context.ClientSkillContext;
import com.bribevan.client.context.ClientSkillContexts;
import com.bribevan.client.context.SkillEffects;
import com.bribevan.client.hud.ChargeOutline;
import com.bribevan.client.hud.ChargeTracker;
import com.bribevan.client.hud.KeyHintHud;
import com.bribevan.registry.ModSounds;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.sounds.SoundSource;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;

/**
 * Client visuals for Plasma Cannon: the actual charge length is only known once the server
 * announces it in the start message, so the context re-registers the outline from that.
 */
@EventBusSubscriber(modid = "bribevan", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class PlasmaCannonClient {

	private static final int VIOLET = 0xFFB48CFF;

	/** The longest possible charge, used for the initial outline and as the clamp bound. */
	private static final int LONGEST_CHARGE = PlasmaCannonRules.chargeTicks(0F);

	/** One tracker serves every outline registration. */
	private static final int TRACKER_MAX = 36000;
	private static final ChargeTracker TRACKER = new ChargeTracker(TRACKER_MAX);

	/** The context of the latest key press, for the state provider; cleared on terminate. */
	@Nullable
	private static PlasmaContext current;

	private PlasmaCannonClient() {
	}

	@SubscribeEvent
	public static void onClientSetup(FMLClientSetupEvent event) {
		SkillEffects.register(VecManip.PLASMA_CANNON.getId(), PlasmaCannonEffects::handle);
		ClientSkillContexts.registerFactory(VecManip.PLASMA_CANNON.getId(), PlasmaContext::new);
		KeyHintHud.registerChargeOutline(VecManip.PLASMA_CANNON.getId(), TRACKER,
				outline(LONGEST_CHARGE));
		KeyHintHud.registerStateProvider(VecManip.PLASMA_CANNON.getId(), PlasmaCannonClient::hintState);
	}

	/** A charge outline with one violet band of the given length (registered for the HUD). */
	static ChargeOutline outline(int chargeTicks) {
		// A zero or negative length still gives a 1-tick outline.
		int total = Math.max(1, chargeTicks);
		return ChargeOutline.builder(total).band(total, VIOLET).build();
	}

	private static KeyHintHud.HintState hintState(LocalPlayer player) {
		// The field is read once so the null check and the later reads see the same context.
		PlasmaContext ctx = current;
		// A terminated context that is still stored shows as idle.
		if (ctx == null || ctx.isTerminated()) {
			return KeyHintHud.HintState.IDLE;
		}
		// Until the server sends "ready", the hint shows as charging, including before "start"
		// arrives.
		return ctx.ready ? KeyHintHud.HintState.ACTIVE : KeyHintHud.HintState.CHARGE;
	}

	/** Per-activation state: the server-announced charge start and the Ready latch. */
	private static final class PlasmaContext extends ClientSkillContext {

		private boolean ready;

		PlasmaContext(int id, Skill skill, int slot) {
			super(id, skill, slot);
		}

		@Override
		protected void onKeyDown() {
			// A new press replaces the stored context; an older one can no longer clear it.
			current = this;
		}

		@Override
		protected void onMessage(String channel, CompoundTag data) {
			// The tracker starts only on the server's "start" message, not on key down, so the
			// outline waits for the announced length.
			if ("start".equals(channel)) {
				// Keep the server-sent charge within the range the outline supports.
				int charge = Math.clamp(data.getInt("charge"), 1, LONGEST_CHARGE);
				KeyHintHud.registerChargeOutline(VecManip.PLASMA_CANNON.getId(), TRACKER, outline(charge));
				TRACKER.start();

			} else if ("ready".equals(channel)) {
				// Mark ready and play the confirm sound.
				ready = true;
				LocalPlayer player = Minecraft.getInstance().player;
				// Without a local player the sound is skipped, but the ready flag is still set.
				if (player != null) {
					player.level().playLocalSound(player.getX(), player.getY(), player.getZ(),
							ModSounds.VM_PLASMA_CANNON_READY.get(), SoundSource.PLAYERS, 0.4F, 1.0F, false);
				}
			}
		}

		@Override
		protected void onKeyUp() {
			// Releasing the key stops the tracker but keeps the context stored, so the hint state
			// still follows it until termination.
			TRACKER.end();
		}

		@Override
		protected void onTerminated() {
			TRACKER.end();
			// The field is cleared only if it still points here, so an older context ending cannot
			// drop a newer press.
			if (current == this) {
				current = null;
			}
		}
	}
}
