/*
 * Registers the Directed Blast client hooks: the effect handler, a context factory and a 51-tick
 * charge outline for the key-hint HUD. Each context only starts the shared tracker on key down and
 * ends it on key up, abort or termination. On a "blast" message the handler reads the impact point
 * and direction, plays a sound at the point, and spawns a wave between the caster's eyes and that
 * point.
 */
package com.bribevan.client.vecmanip;

import com.bribevan.ability.Skill;
import com.bribevan.ability.meltdowner.ElectronBombSkill;
import com.bribevan.ability.vecmanip.VecManip;
import com.bribevan.client.context.ClientSkillContext;
import com.bribevan.client.context.ClientSkillContexts;
import com.bribevan.client.context.SkillEffects;
import com.bribevan.client.effect.WaveEffects;
import com.bribevan.client.hud.ChargeOutline;
import com.bribevan.client.hud.ChargeTracker;
import com.bribevan.client.hud.KeyHintHud;
import com.bribevan.registry.ModSounds;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;

/**
 * Client visuals for Directed Blast: charge outline, and a wave effect on impact.
 */
@EventBusSubscriber(modid = "bribevan", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class DirBlastClient {

	private static final int GRAY = 0xFF8A8F98;
	private static final int BLUE = 0xFF4AA3FF;
	/**
	 * Tick 45 of 51 falls inside the blue band (ticks 7 to 50), so the warning covers the end of
	 * the charge and the final gray tick.
	 */
	private static final int WARNING_FROM = 45;
	/**
	 * This is the lerp fraction from eyes to blast point; for example, eyes at (0, 65, 0) and a
	 * point at (10, 65, 0) give a wave origin of (7, 65, 0).
	 */
	private static final double WAVE_AT = 0.7;

	/** 7t gray lead-in, 43t blue charge, 1t gray flash. */
	public static final ChargeOutline OUTLINE = ChargeOutline.builder(51)
			.band(7, GRAY).band(50, BLUE).band(51, GRAY)
			.warningFrom(WARNING_FROM).build();

	/**
	 * Built from OUTLINE.totalTicks(), which is 51 here, so the tracker's length follows any
	 * change to the outline.
	 */
	private static final ChargeTracker TRACKER = new ChargeTracker(OUTLINE.totalTicks());

	private DirBlastClient() {
	}

	@SubscribeEvent
	public static void onClientSetup(FMLClientSetupEvent event) {
		SkillEffects.register(VecManip.DIR_BLAST.getId(), DirBlastClient::effect);
		ClientSkillContexts.registerFactory(VecManip.DIR_BLAST.getId(), DirBlastClientContext::new);
		KeyHintHud.registerChargeOutline(VecManip.DIR_BLAST.getId(), TRACKER, OUTLINE);
	}

	/**
	 * Only the "blast" channel is handled; any other channel does nothing.
	 */
	private static void effect(Player caster, int contextId, String channel, CompoundTag data) {
		if ("blast".equals(channel)) {
			// Both vectors are read with ElectronBombSkill's reader, so the "point" and "dir"
			// compounds must use that helper's layout.
			Vec3 point = ElectronBombSkill.readVec(data.getCompound("point"));
			Vec3 dir = ElectronBombSkill.readVec(data.getCompound("dir"));
			caster.level().playLocalSound(point.x, point.y, point.z, ModSounds.VM_DIRECTED_BLAST.get(),
					SoundSource.PLAYERS, 0.5F, 1.0F, false);
			// The wave starts most of the way from the eyes to the blast point.
			Vec3 origin = caster.getEyePosition().lerp(point, WAVE_AT);
			WaveEffects.spawn(origin, dir, caster.getRandom());
		}
	}

	/** Per-activation client handler for Directed Blast. */
	private static final class DirBlastClientContext extends ClientSkillContext {

		DirBlastClientContext(int id, Skill skill, int slot) {
			super(id, skill, slot);
		}

		/**
		 * Unlike Blood Retro there is no marker here, so every hook only drives the tracker.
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
