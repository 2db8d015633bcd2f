/*
 * Registers the Blood Retro client hooks at client setup: the effect handler, a factory for
 * per-activation contexts, and a 30-tick charge outline shown by the key-hint HUD. Pressing the
 * key starts the shared charge tracker and shows a target marker that is recomputed from the
 * player's current aim. Key release, abort and termination all end the tracker and hide the
 * marker. A server "burst" message carries a position and a size, and the handler plays a sound
 * and a blood splash there.
 */
package com.bribevan.client.vecmanip;

import com.bribevan.ability.Skill;
import com.bribevan.ability.vecmanip.BloodRetroSkill;
import com.bribevan.ability.vecmanip.VecManip;
import com.bribevan.client.context.ClientSkillContext;
import com.bribevan.client.context.ClientSkillContexts;
import com.bribevan.client.context.SkillEffects;
import com.bribevan.client.effect.BloodSplashEffects;
import com.bribevan.client.effect.TargetMarkerRenderer;
import com.bribevan.client.hud.ChargeOutline;
import com.bribevan.client.hud.ChargeTracker;
import com.bribevan.client.hud.KeyHintHud;
import com.bribevan.registry.ModSounds;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;

/**
 * Client visuals for Blood Retro: a look-to-aim target marker while charging, and the
 * burst at the target on release.
 */
@EventBusSubscriber(modid = "bribevan", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class BloodRetroClient {

	private static final int RED = 0xFFD51D1D;
	private static final int WARNING_FROM = 24;

	/**
	 * A single red band covers all 30 ticks, because band arguments are end ticks; the warning
	 * starts at tick 24, leaving the last six ticks.
	 */
	public static final ChargeOutline OUTLINE = ChargeOutline.builder(30)
			.band(30, RED).warningFrom(WARNING_FROM).build();

	/**
	 * Sized from the outline so the tracker and the HUD share one length; being static, one
	 * tracker serves every activation of this skill.
	 */
	private static final ChargeTracker TRACKER = new ChargeTracker(OUTLINE.totalTicks());

	private BloodRetroClient() {
	}

	@SubscribeEvent
	public static void onClientSetup(FMLClientSetupEvent event) {
		SkillEffects.register(VecManip.BLOOD_RETRO.getId(), BloodRetroClient::effect);
		ClientSkillContexts.registerFactory(VecManip.BLOOD_RETRO.getId(), BloodRetroClientContext::new);
		KeyHintHud.registerChargeOutline(VecManip.BLOOD_RETRO.getId(), TRACKER, OUTLINE);
	}

	/**
	 * Only the "burst" channel does anything and other channels are ignored; the position and the
	 * w/h size come from the server.
	 */
	private static void effect(Player caster, int contextId, String channel, CompoundTag data) {
		if ("burst".equals(channel)) {
			double x = data.getDouble("x");
			double y = data.getDouble("y");
			double z = data.getDouble("z");
			float width = data.getFloat("w");
			float height = data.getFloat("h");

			// The sound sits at the vertical middle of the reported box; for example y=64 and h=2
			// put it at y=65.
			caster.level().playLocalSound(x, y + height * 0.5, z, ModSounds.VM_BLOOD_RETRO.get(),
					SoundSource.PLAYERS, 0.5F, 1.0F, false);
			BloodSplashEffects.spawn(x, y, z, width, height, caster.getRandom(), 4, 6, 0.7F, 1.1F);
		}
	}

	/** Per-activation client handler for Blood Retro. */
	private static final class BloodRetroClientContext extends ClientSkillContext {

		BloodRetroClientContext(int id, Skill skill, int slot) {
			super(id, skill, slot);
		}

		@Override
		protected void onKeyDown() {
			TRACKER.start();
			// The marker is keyed by this context, so each hide(this) below removes only this
			// activation's marker.
			TargetMarkerRenderer.show(this, this::marker);
		}

		/**
		 * Marks the mob found by {@link BloodRetroSkill#findTarget}, with a point two blocks
		 * ahead of the eyes as the reach end; nothing once the context has terminated.
		 */
		@Nullable
		private TargetMarkerRenderer.Marker marker(float partialTick) {
			LocalPlayer player = Minecraft.getInstance().player;
			// Returning null draws nothing, which covers frames after termination that come before
			// hide runs.
			if (player == null || isTerminated()) {
				return null;
			}
			Entity target = BloodRetroSkill.findTarget(player);
			// The reach end is two blocks along the view direction; for example, eyes at (0, 65.6,
			// 0) looking along +X give (2, 65.6, 0).
			Vec3 reachEnd = player.getEyePosition().add(player.getViewVector(1.0F).scale(2.0));
			return TargetMarkerRenderer.forTarget(player, target, reachEnd, partialTick);
		}

		/**
		 * Release, abort and termination run the same cleanup, so a charge that ends in any of
		 * these ways leaves no marker and no running tracker.
		 */
		@Override
		protected void onKeyUp() {
			TRACKER.end();
			TargetMarkerRenderer.hide(this);
		}

		@Override
		protected void onKeyAbort() {
			TRACKER.end();
			TargetMarkerRenderer.hide(this);
		}

		@Override
		protected void onTerminated() {
			TRACKER.end();
			TargetMarkerRenderer.hide(this);
		}
	}
}
