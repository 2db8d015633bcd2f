/*
 * Registers the Directed Shock client hooks, with the same 51-tick gray, blue and gray outline and
 * warning tick as Directed Blast. Contexts only start the shared tracker on key down and end it on
 * release, abort or termination. A "hit" message names the target by entity id, and the handler
 * plays the impact sound at the middle of that entity's bounding box.
 */
package com.bribevan.client.vecmanip;

import com.bribevan.ability.Skill;
import com.bribevan.ability.vecmanip.VecManip;
import com.bribevan.client.context.ClientSkillContext;
import com.bribevan.client.context.ClientSkillContexts;
import com.bribevan.client.context.SkillEffects;
import com.bribevan.client.hud.ChargeOutline;
import com.bribevan.client.hud.ChargeTracker;
import com.bribevan.client.hud.KeyHintHud;
import com.bribevan.registry.ModSounds;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;

/**
 * Client visuals for Directed Shock: charge outline, and a sound at the target on impact.
 */
@EventBusSubscriber(modid = "bribevan", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class DirShockClient {

	private static final int GRAY = 0xFF8A8F98;
	private static final int BLUE = 0xFF4AA3FF;
	private static final int WARNING_FROM = 45;

	/** 7t gray lead-in, 43t blue charge, 1t gray flash. */
	public static final ChargeOutline OUTLINE = ChargeOutline.builder(51)
			.band(7, GRAY).band(50, BLUE).band(51, GRAY)
			.warningFrom(WARNING_FROM).build();

	/**
	 * Sized from the outline's 51 total ticks and static, so one tracker serves all activations of
	 * this skill.
	 */
	private static final ChargeTracker TRACKER = new ChargeTracker(OUTLINE.totalTicks());

	private DirShockClient() {
	}

	@SubscribeEvent
	public static void onClientSetup(FMLClientSetupEvent event) {
		SkillEffects.register(VecManip.DIR_SHOCK.getId(), DirShockClient::effect);
		ClientSkillContexts.registerFactory(VecManip.DIR_SHOCK.getId(), DirShockClientContext::new);
		KeyHintHud.registerChargeOutline(VecManip.DIR_SHOCK.getId(), TRACKER, OUTLINE);
	}

	/**
	 * Only the "hit" channel is handled; other channels are ignored.
	 */
	private static void effect(Player caster, int contextId, String channel, CompoundTag data) {
		if ("hit".equals(channel)) {
			// The target is resolved by numeric id in the caster's level; if this client has no
			// entity with that id, the lookup is null and no sound plays.
			Entity target = caster.level().getEntity(data.getInt("target"));
			if (target == null) {
				return;
			}
			// The sound is placed at half the entity's box height; for example, feet at y=64 and a
			// height of 1.8 give y=64.9.
			caster.level().playLocalSound(target.getX(),
					target.getY() + target.getBbHeight() * 0.5, target.getZ(),
					ModSounds.VM_DIRECTED_SHOCK.get(), SoundSource.PLAYERS, 0.5F, 1.0F, false);
		}
	}

	/** Per-activation client handler for Directed Shock. */
	private static final class DirShockClientContext extends ClientSkillContext {

		DirShockClientContext(int id, Skill skill, int slot) {
			super(id, skill, slot);
		}

		/**
		 * No target marker is shown for this skill; the context hooks only drive the charge
		 * outline.
		 */
		@Override
		protected void onKeyDown() {
			TRACKER.start();
		}

		@Override
		protected void onKeyUp() {
			TRACKER.end();
		}

		@Override
		protected void onKeyAbort() {
			TRACKER.end();
		}

		@Override
		protected void onTerminated() {
			TRACKER.end();
		}
	}
}
