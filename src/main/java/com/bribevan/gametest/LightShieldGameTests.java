/*
 * Game tests for the Meltdowner Light Shield that drive the real skill context API on hand-built
 * server players. Each test lays a stone floor, creates players at a fixed spot facing a chosen
 * yaw, and gives them the skill with full CP through setUp. It then starts context 1 and advances
 * it with hold(), and either hits a player through hurt() or checks how the context ends. CP,
 * overload, damage and cooldown expectations are computed from LightShieldRules at the same exp,
 * while health checks compare against fixed numbers.
 */
package com.bribevan.gametest;

import com.mojang.authlib.GameProfile;
import com.bribevan.ability.AbilityRegistries;
import com.bribevan.ability.Skill;
import com.bribevan.ability.context.SkillContexts;
import com.bribevan.ability.context.StartResult;
import com.bribevan.ability.data.AbilityData;
import com.bribevan.ability.data.CPData;
import com.bribevan.ability.data.CooldownData;
import com.bribevan.ability.meltdowner.LightShieldRules;
import com.bribevan.ability.meltdowner.Meltdowner;
import com.bribevan.network.SkillContextActionPayload;

import io.netty.channel.ChannelHandler;
import io.netty.channel.embedded.EmbeddedChannel;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.Connection;
import net.minecraft.network.PacketSendListener;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * End-to-end tests for the level 2 Light Shield, driven through
 * {@link SkillContexts} with real server players.
 *
 * <p>They check the registration, which hits are absorbed, who is
 * protected, the per-hit throttle, the exp gained, the cost of each
 * contact, and the slowness and cooldown that follow.</p>
 */
@GameTestHolder("bribevan")
@PrefixGameTestTemplate(false)
public class LightShieldGameTests {

	private static final String EMPTY = "empty";
	private static final float EPS = 0.001F;

	/**
	 * Attacker position in front of the test players, farther out than
	 * the mob of the contact test.
	 */
	private static final Vec3 FAR_FRONT = new Vec3(4.5, 1.0, 7.5);

	/**
	 * A test player, built by hand on an embedded connection whose
	 * packet sending is turned off, since there is no client on the
	 * other end.
	 */
	private static ServerPlayer player(GameTestHelper helper, String name, float yaw) {
		ServerLevel level = helper.getLevel();
		MinecraftServer server = level.getServer();
		// A random UUID gives each built player its own identity, even when two are made in one
		// test.
		CommonListenerCookie cookie = CommonListenerCookie.createInitial(
				new GameProfile(UUID.randomUUID(), name), false
		);
		ServerPlayer player = new ServerPlayer(server, level, cookie.gameProfile(), cookie.clientInformation());
		Connection connection = new Connection(PacketFlow.SERVERBOUND);
		// Passing the connection to an EmbeddedChannel as a handler attaches it to an in-memory
		// Netty channel, so no socket is needed; the channel object itself is not kept.
		new EmbeddedChannel(connection);
		// This replaces the game listener with one that drops outgoing packets, so server code
		// that sends to this player has nowhere to write.
		player.connection = new QuietListener(server, connection, player, cookie);
		// Adding the player to the level makes it a real entity there, so hurt(), effects and
		// nearby mobs interact with it.
		level.addNewPlayer(player);

		// The spot (4.5, 1, 1.5) is relative to the test structure and sits on the stone floor. At
		// yaw 0 the player faces +z, so FAR_FRONT at z 7.5 is six blocks ahead and the touch
		// test's golem at z 3.5 is two blocks ahead. At yaw 180 the player faces -z, which puts
		// FAR_FRONT behind.
		Vec3 pos = helper.absoluteVec(new Vec3(4.5, 1.0, 1.5));
		player.moveTo(pos.x, pos.y, pos.z, yaw, 0);
		player.setYHeadRot(yaw);
		// Let the new player run through its first ticks before the test.
		for (int i = 0; i < 61; i++) {
			player.tick();
		}
		// Ticking may have turned the player; restore the facing.
		player.setYRot(yaw);
		player.setYHeadRot(yaw);
		// Damage under test should not be eaten by hit-i-frames.
		player.invulnerableTime = 0;
		// Full health of 20 is the baseline that all the health checks subtract from.
		player.setHealth(20.0F);
		return player;
	}

	/**
	 * Both send overloads have empty bodies, so every packet sent through this listener is
	 * discarded.
	 */
	private static final class QuietListener extends ServerGamePacketListenerImpl {
		QuietListener(MinecraftServer server, Connection connection, ServerPlayer player,
					  CommonListenerCookie cookie) {
			super(server, connection, player, cookie);
		}

		@Override
		public void send(Packet<?> packet) {
		}

		public void send(Packet<?> packet, PacketSendListener listener) {
		}
	}

	/** A walkable floor, so spawned mobs stay where they are put. */
	private static void floor(GameTestHelper helper) {
		// Covers relative x and z from 0 to 8 at y 0, under the players at z 1.5 and the golems at
		// z 3.5 and 7.5.
		for (int x = 0; x < 9; x++) {
			for (int z = 0; z < 9; z++) {
				helper.setBlock(new BlockPos(x, 0, z), Blocks.STONE);
			}
		}
	}

	/**
	 * Makes the player a level 2 Meltdowner user who has learned the shield at the given exp, then
	 * activates CP and refills it. Each test therefore starts from full CP, and the returned skill
	 * is what gets passed to SkillContexts.start.
	 */
	private static Skill setUp(ServerPlayer player, float exp) {
		AbilityData ability = AbilityData.get(player);
		ability.setCategory(Meltdowner.ID);
		ability.setLevel(2);
		Skill shield = Meltdowner.LIGHT_SHIELD.get();
		ability.learnSkill(shield.getId());
		ability.setSkillExp(shield.getId(), exp);

		CPData cp = CPData.get(player);
		cp.setActivated(player, true);
		cp.recoverAll();
		return shield;
	}

	private static void check(GameTestHelper helper, boolean condition, String message) {
		// helper.fail throws, so a test stops at its first failed condition and the later checks
		// do not run.
		if (!condition) {
			helper.fail(message);
		}
	}

	/** Drives the context from the server tick, like a held key does. */
	private static void hold(ServerPlayer player, int ticks) {
		for (int i = 0; i < ticks; i++) {
			// The keep-alive goes to context id 1, the same id every test passes to start. Each
			// loop pass is one server tick, so hold(player, n) advances the shield by n ticks.
			SkillContexts.handleAction(player, 1, SkillContextActionPayload.Action.KEEP_ALIVE);
			SkillContexts.tick(player);
		}
	}

	private static void release(ServerPlayer player) {
		// A key-up on context 1 ends the shield at once; the ending test checks that the context
		// is gone without any further tick.
		SkillContexts.handleAction(player, 1, SkillContextActionPayload.Action.KEY_UP);
	}

	/**
	 * Runs a mob-attack hit through the player's real {@code hurt()},
	 * starting from full health and without hit-i-frames.
	 */
	private static void hit(ServerPlayer player, Entity attacker, float amount) {
		// Clearing hit i-frames and resetting health makes each hit independent. An unabsorbed
		// 8-point hit always leaves 12 health, and a fully absorbed one leaves 20.
		player.invulnerableTime = 0;
		player.setHealth(20.0F);
		// The golem is the direct entity and no source position is given, so the attacker's own
		// position is the only location the damage source carries.
		DamageSource source = new DamageSource(
				player.level().registryAccess().registryOrThrow(Registries.DAMAGE_TYPE)
						.getHolderOrThrow(DamageTypes.MOB_ATTACK),
				attacker,
				null
		);
		player.hurt(source, amount);
	}

	private static IronGolem golem(GameTestHelper helper, Vec3 at) {
		// The golem spawns without AI, so it stays where it was placed and does not attack on its
		// own.
		return helper.spawnWithNoFreeWill(EntityType.IRON_GOLEM, at);
	}

	@GameTest(template = EMPTY)
	public static void lightShieldIsRegisteredAtLevel2UnderElectronBomb(GameTestHelper helper) {
		// Checks only registry metadata: category, level and controllability, the Electron Bomb
		// parent with min exp 1.0, the tree position, and a registry id above Scatter Bomb's.
		Skill shield = Meltdowner.LIGHT_SHIELD.get();

		check(helper, shield.getCategoryId().equals(Meltdowner.ID), "belongs to meltdowner");
		check(helper, shield.getLevel() == 2 && shield.canControl(), "level 2, controllable");
		check(helper, shield.getParent().isPresent()
						&& shield.getParent().get().skill().equals(Meltdowner.ELECTRON_BOMB.getId())
						&& Math.abs(shield.getParent().get().minExp() - 1.0F) < EPS,
				"parent: electron bomb (1.0)");
		check(helper, shield.getGuiX() == 55 && shield.getGuiY() == 15, "tree position should be 55, 15");
		check(helper, AbilityRegistries.SKILL_REGISTRY.getId(Meltdowner.SCATTER_BOMB.get())
						< AbilityRegistries.SKILL_REGISTRY.getId(shield),
				"registered after scatter bomb");

		helper.succeed();
	}

	@GameTest(template = EMPTY)
	public static void frontalHitIsReducedAndCostsCpAndOverload(GameTestHelper helper) {
		floor(helper);
		ServerPlayer player = player(helper, "test-shield-front", 0);
		Skill shield = setUp(player, 0);
		IronGolem attacker = golem(helper, FAR_FRONT);
		CPData cp = CPData.get(player);

		check(helper, SkillContexts.start(player, 1, shield) == StartResult.OK, "start should be accepted");
		check(helper, Math.abs(cp.getOverload() - LightShieldRules.initialOverload(0)) < EPS,
				"initial overload " + cp.getOverload());

		// Two ticks pass before CP and overload are sampled, so the per-tick drain does not fall
		// inside the before-and-after difference measured around the hit.
		hold(player, 2);
		float cpBefore = cp.getCP();
		float overloadBefore = cp.getOverload();
		hit(player, attacker, 20.0F);

		// A 20-point hit leaving 15 health means 5 got through, with the rest absorbed at exp 0.
		check(helper, Math.abs(player.getHealth() - 15.0F) < EPS, "20 - 15 absorbed, health " + player.getHealth());
		check(helper, Math.abs(cp.getCP() - (cpBefore - LightShieldRules.actionCp(0))) < EPS,
				"absorbing costs 50 CP: " + cpBefore + " -> " + cp.getCP());
		check(helper, Math.abs(cp.getOverload() - (overloadBefore + LightShieldRules.actionOverload(0))) < EPS,
				"absorbing adds 5 overload: " + overloadBefore + " -> " + cp.getOverload());
		// Exp started at 0 in setUp, so any value of at least EPS shows that the absorb granted
		// exp.
		check(helper, AbilityData.get(player).getSkillExp(shield.getId()) >= EPS, "absorbing gives exp");

		helper.succeed();
	}

	@GameTest(template = EMPTY)
	public static void hitFromBehindIsNotAbsorbed(GameTestHelper helper) {
		floor(helper);
		// Yaw 180 turns the player away from FAR_FRONT, so the same golem now attacks from behind.
		ServerPlayer player = player(helper, "test-shield-back", 180);
		Skill shield = setUp(player, 0);
		IronGolem attacker = golem(helper, FAR_FRONT);
		CPData cp = CPData.get(player);

		check(helper, SkillContexts.start(player, 1, shield) == StartResult.OK, "start should be accepted");
		hold(player, 2);
		float cpBefore = cp.getCP();
		float overloadBefore = cp.getOverload();

		hit(player, attacker, 8.0F);

		check(helper, Math.abs(player.getHealth() - 12.0F) < EPS,
				"full damage from behind, health " + player.getHealth());
		// Exact equality holds here because no tick runs between sampling and the hit.
		check(helper, cp.getCP() == cpBefore && cp.getOverload() == overloadBefore,
				"nothing is charged");
		helper.succeed();
	}

	@GameTest(template = EMPTY)
	public static void onlyOneHitIsAbsorbedEvery18Ticks(GameTestHelper helper) {
		floor(helper);
		ServerPlayer player = player(helper, "test-shield-interval", 0);
		Skill shield = setUp(player, 0);
		IronGolem attacker = golem(helper, FAR_FRONT);

		check(helper, SkillContexts.start(player, 1, shield) == StartResult.OK, "start should be accepted");
		hold(player, 2);

		// The first hit after two held ticks is absorbed whole, leaving 20.
		hit(player, attacker, 8.0F);
		check(helper, player.getHealth() == 20.0F,
				"first hit absorbed, health " + player.getHealth());

		// The second hit lands in the same tick and gets the full 8 through, leaving 12.
		hit(player, attacker, 8.0F);
		check(helper, Math.abs(player.getHealth() - 12.0F) < EPS,
				"same tick passes whole, health " + player.getHealth());

		// After 18 more ticks the throttle still blocks absorbing, but one more tick (19 after the
		// absorbed hit) opens it again.
		hold(player, 18);
		hit(player, attacker, 8.0F);
		check(helper, Math.abs(player.getHealth() - 12.0F) < EPS,
				"18 ticks later still passes whole, health " + player.getHealth());

		hold(player, 1);
		hit(player, attacker, 8.0F);
		check(helper, player.getHealth() == 20.0F,
				"19 ticks later absorbed again, health " + player.getHealth());

		helper.succeed();
	}

	@GameTest(template = EMPTY)
	public static void anotherPlayersShieldDoesNotProtect(GameTestHelper helper) {
		floor(helper);
		ServerPlayer owner = player(helper, "test-shield-owner", 0);
		// Both players stand on the same spot facing the golem, so the only difference between
		// them is that the owner runs the shield.
		ServerPlayer other = player(helper, "test-shield-other", 0);
		Skill shield = setUp(owner, 0);
		IronGolem attacker = golem(helper, FAR_FRONT);

		check(helper, SkillContexts.start(owner, 1, shield) == StartResult.OK, "start should be accepted");
		hold(owner, 2);

		float cpBefore = CPData.get(owner).getCP();
		hit(other, attacker, 8.0F);

		check(helper, Math.abs(other.getHealth() - 12.0F) < EPS, "the other player takes full damage");
		check(helper, CPData.get(owner).getCP() == cpBefore, "the owner pays nothing");
		helper.succeed();
	}

	@GameTest(template = EMPTY)
	public static void touchingTheShieldHurtsANearbyMob(GameTestHelper helper) {
		floor(helper);
		ServerPlayer player = player(helper, "test-shield-touch", 0);
		Skill shield = setUp(player, 0);
		// Close enough to touch the shield.
		IronGolem near = golem(helper, new Vec3(4.5, 1.0, 3.5));
		float before = near.getHealth();

		CPData cp = CPData.get(player);
		check(helper, SkillContexts.start(player, 1, shield) == StartResult.OK, "start should be accepted");
		// CP and overload are sampled after start but before any tick, so the next single tick
		// includes both one per-tick drain and one contact charge.
		float cpBefore = cp.getCP();
		float overloadBefore = cp.getOverload();

		hold(player, 1);

		// Contact damage is the rule's base value at exp 0, scaled by the skill's damage scale.
		float expected = LightShieldRules.touchDamage(0) * shield.getDamageScale();
		check(helper, Math.abs(near.getHealth() - (before - expected)) < EPS,
				"contact damage " + before + " -> " + near.getHealth());

		// The per-tick cost and the contact charge, both in one tick.
		float expectedCp = cpBefore - LightShieldRules.cpPerTick(0) - LightShieldRules.actionCp(0);
		check(helper, Math.abs(cp.getCP() - expectedCp) < EPS,
				"CP " + cp.getCP() + " expected " + expectedCp);
		check(helper, Math.abs(cp.getOverload() - (overloadBefore + LightShieldRules.actionOverload(0))) < EPS,
				"contact adds overload: " + overloadBefore + " -> " + cp.getOverload());

		// The mob's invulnerability after the hit keeps the contact from
		// hitting and charging again on the next tick.
		float healthAfter = near.getHealth();
		float cpAfter = cp.getCP();
		hold(player, 1);
		check(helper, near.getHealth() == healthAfter, "no second hit while invulnerable");
		check(helper, Math.abs(cp.getCP() - (cpAfter - LightShieldRules.cpPerTick(0))) < EPS,
				"only the per-tick CP");

		helper.succeed();
	}

	@GameTest(template = EMPTY)
	public static void endingGivesSlownessTwoAndCooldown(GameTestHelper helper) {
		floor(helper);
		ServerPlayer player = player(helper, "test-shield-end", 0);
		Skill shield = setUp(player, 0);

		check(helper, SkillContexts.start(player, 1, shield) == StartResult.OK, "start should be accepted");
		// Five held ticks are the duration passed to cooldown(0, 5) below.
		hold(player, 5);
		release(player);

		check(helper, SkillContexts.active(player).isEmpty(), "release ends the context");

		MobEffectInstance slow = player.getEffect(MobEffects.MOVEMENT_SLOWDOWN);
		// Amplifier 1 is Slowness II, and 100 ticks are 5 seconds at 20 ticks per second.
		check(helper, slow != null && slow.getAmplifier() == 1 && slow.getDuration() == 100,
				"Slowness II for 5 s: " + slow);

		int cooldown = CooldownData.get(player).getRemaining(shield.getId(), 0);
		check(helper, cooldown == LightShieldRules.cooldown(0, 5), "cooldown lerp(2t, t): " + cooldown);

		helper.succeed();
	}

	@GameTest(template = EMPTY)
	public static void reachingMaxDurationEndsTheShield(GameTestHelper helper) {
		floor(helper);
		ServerPlayer player = player(helper, "test-shield-max", 0);
		// Exp 1 is used here, so the limit is maxTicks(1) rather than the exp 0 value.
		Skill shield = setUp(player, 1);

		check(helper, SkillContexts.start(player, 1, shield) == StartResult.OK, "start should be accepted");
		int max = LightShieldRules.maxTicks(1);

		// After exactly max ticks the context must still be running; the next tick is the one that
		// ends it.
		hold(player, max);
		check(helper, !SkillContexts.active(player).isEmpty(), "still active at the max tick");

		hold(player, 1);
		check(helper, SkillContexts.active(player).isEmpty(), "ends after the max duration");
		// A timeout applies the same slowness as a release.
		check(helper, player.hasEffect(MobEffects.MOVEMENT_SLOWDOWN), "slowness after timing out");

		helper.succeed();
	}
}
