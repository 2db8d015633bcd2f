/*
 * Registers only an effect handler for Ground Shock, with no context or charge outline. On a
 * "perform" message it plays a sound at the caster, then unpacks each packed BlockPos in "cells".
 * For each cell it bursts dust from the block state this client holds there and sometimes adds a
 * smoke puff, with at most 40 puffs per message.
 */
package com.bribevan.client.vecmanip;

import com.bribevan.ability.vecmanip.VecManip;
import com.bribevan.client.context.SkillEffects;
import com.bribevan.registry.ModSounds;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;

/**
 * Client visuals for Ground Shock: the server sends the blasted cells, and each becomes a
 * burst of block particles from the local block there, plus a few smoke puffs.
 */
@EventBusSubscriber(modid = "bribevan", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class GroundShockClient {

	private GroundShockClient() {}

	@SubscribeEvent
	public static void onClientSetup(FMLClientSetupEvent event) {
		SkillEffects.register(VecManip.GROUND_SHOCK.getId(), GroundShockClient::effect);
	}

	private static void effect(Player caster, int contextId, String channel, CompoundTag data) {
		if (!"perform".equals(channel)) {
			return;
		}
		Level level = caster.level();
		RandomSource random = caster.getRandom();
		level.playLocalSound(caster.getX(), caster.getY(), caster.getZ(), ModSounds.VM_GROUNDSHOCK.get(),
				SoundSource.PLAYERS, 0.7F, 1.0F, false);
		// Smoke puffs are capped per burst; the block dust is not.
		int smokes = 0;
		// Each entry is a BlockPos packed into a long; an absent "cells" tag reads as an empty
		// array, leaving only the sound.
		for (long packed : data.getLongArray("cells")) {
			BlockPos pos = BlockPos.of(packed);
			double x = pos.getX() + 0.5;
			// Particles start centred on the cell horizontally and 0.2 above the top of a full
			// block.
			double y = pos.getY() + 1.2;
			double z = pos.getZ() + 0.5;
			BlockState state = level.getBlockState(pos);
			if (!state.isAir()) { // air cells spawn no dust
				BlockParticleOption dust = new BlockParticleOption(ParticleTypes.BLOCK, state);
				// nextInt(4) yields 0 to 3, so each solid cell gets 4 to 7 dust particles.
				int count = 4 + random.nextInt(4);
				for (int i = 0; i < count; i++) {
					// Each dust particle starts within ±0.5 of the cell centre on x and z, moves
					// sideways at up to ±0.2, and rises at 0.10 to 0.30.
					level.addParticle(dust, x + random.nextDouble() - 0.5, y,
							z + random.nextDouble() - 0.5,
							(random.nextDouble() - 0.5) * 0.4, 0.10 + random.nextDouble() * 0.2,
							(random.nextDouble() - 0.5) * 0.4);
				}
			}
			// The cap is checked first, so once 40 puffs exist no further random draw is made;
			// with 100 cells, about half pass the coin flip but only 40 spawn.
			if (smokes < 40 && random.nextDouble() < 0.5) {
				smokes++;
				level.addParticle(ParticleTypes.POOF, x, y - 0.1, z,
						0.0, 0.03 + random.nextDouble() * 0.03, 0.0);
			}
		}
	}
}
