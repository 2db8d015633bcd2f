/*
 * Game tests for Thunderclap, a skill that charges while its key is held and strikes at a point in
 * the air. player() places a mock caster 30 blocks up and looking straight up. setUp() grants the
 * skill and makes sure the aiming point is 40 blocks above the caster's eyes. hold() stands in for
 * a held key by pairing a KEEP_ALIVE action with a SkillContexts.tick call for each tick. KEY_UP
 * or KEY_ABORT then ends the charge. The tests check CP drain, overload, cooldown, exp, damage by
 * distance and the movement-speed modifier against ThunderclapRules.
 */
package com.bribevan.gametest;

import com.mojang.authlib.GameProfile;
import com.bribevan.ability.Skill;
import com.bribevan.ability.context.SkillContexts;
import com.bribevan.ability.context.StartResult;
import com.bribevan.ability.data.AbilityData;
import com.bribevan.ability.data.CPData;
import com.bribevan.ability.data.CooldownData;
import com.bribevan.ability.electromaster.Electromaster;
import com.bribevan.ability.electromaster.ThunderclapRules;
import com.bribevan.ability.electromaster.ThunderclapSkill;
import com.bribevan.network.SkillContextActionPayload;

import io.netty.channel.embedded.EmbeddedChannel;

import java.util.UUID;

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
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Game tests for Thunderclap.
 *
 * <p>They drive the skill session the way a client would – {@link SkillContexts#start} to begin,
 * a {@link SkillContextActionPayload.Action#KEEP_ALIVE} action every tick while the key is held,
 * {@code KEY_UP} or {@code KEY_ABORT} to end it, and {@link SkillContexts#tick} every tick.
 *
 * <p>The player stands high above the test area looking straight up, so the aiming point is in
 * open air. Zombies are spawned around that point with gravity turned off.
 */
@GameTestHolder("bribevan")
@PrefixGameTestTemplate(false)
public class ThunderclapGameTests {
    /**
     * Every test uses this one template name, not prefixed with the class name.
     */
    private static final String EMPTY = "empty";
    /**
     * Tolerance for the float comparisons of CP, overload and dependency thresholds.
     */
    private static final float EPS = 0.001f;
    /** Where the player stands: high above the floor. */
    private static final Vec3 PLAYER_POS = new Vec3(4.5, 30.0, 1.5);

    /**
     * Works like the Thunder Bolt helper, but places the player 30 blocks up with pitch -90 and
     * queues no removal task.
     */
    private static ServerPlayer player(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        MinecraftServer server = level.getServer();
        GameProfile profile = new GameProfile(UUID.randomUUID(), "test-mock-player");
        CommonListenerCookie cookie = CommonListenerCookie.createInitial(profile, false);

        ServerPlayer player = new ServerPlayer(server, level, cookie.gameProfile(), cookie.clientInformation());
        // A dummy channel so the connection has something to attach to; outgoing packets are dropped by QuietListener.
        Connection connection = new Connection(PacketFlow.SERVERBOUND);
        new EmbeddedChannel(connection);
        player.connection = new QuietListener(server, connection, player, cookie);
        level.addNewPlayer(player);

        // Relative y 30 puts the eyes near y 31.6, so the aiming point is near relative y 71.6.
        Vec3 feet = helper.absoluteVec(PLAYER_POS);
        // Pitch -90 looks straight up, so yaw has no effect on the aim.
        player.moveTo(feet.x, feet.y, feet.z, 0F, -90F);
        player.setYHeadRot(0F);
        return player;
    }

    /** Outgoing packets are not sent. */
    private static final class QuietListener extends ServerGamePacketListenerImpl {
        QuietListener(MinecraftServer server, Connection connection, ServerPlayer player, CommonListenerCookie cookie) {
            super(server, connection, player, cookie);
        }

        @Override
        public void send(Packet<?> packet) {
        }

        @Override
        public void send(Packet<?> packet, PacketSendListener listener) {
        }
    }

    /** A level-5 electromaster with Thunderclap learned and CP activated. */
    private static Skill setUp(ServerPlayer player) {
        AbilityData ability = AbilityData.get(player);
        ability.setCategory(Electromaster.ID);
        // Level 5 matches the skill's registered level.
        ability.setLevel(5);
        Skill skill = Electromaster.THUNDER_CLAP.get();
        ability.learnSkill(skill.getId());
        CPData.get(player).setActivated(player, true);

        // Open-air check: the aiming point must be exactly 40 blocks above the player's eyes.
        Vec3 expected = (player.getEyePosition()).add(0, 40.0, 0);
        // The check runs before any zombie is spawned. If the path upward is blocked, aim gives a
        // nearer point, and the test ends with an exception instead of running the skill.
        if (ThunderclapSkill.aim(player).distanceTo(expected) > 0.001)
            throw new IllegalStateException("Thunderclap test aim must be open air, got " + ThunderclapSkill.aim(player));
        return skill;
    }

    private static void check(GameTestHelper helper, boolean condition, String message) {
        if (!condition) helper.fail(message);
    }

    /** Keeps the key held for the given number of ticks. */
    private static void hold(ServerPlayer player, int ticks) {
        // One iteration is one held tick: the keep-alive comes first, then the tick that charges
        // and drains CP. So hold(player, 30) drains 30 ticks' worth of CP.
        for (int i = 0; i < ticks; i++) {
            SkillContexts.handleAction(player, 1, SkillContextActionPayload.Action.KEEP_ALIVE);
            SkillContexts.tick(player);
        }
    }

    private static boolean hasSlowness(ServerPlayer player) {
        // The presence of the modifier under SLOW_MODIFIER_ID is what tells whether slowness is
        // applied.
        return player.getAttribute(Attributes.MOVEMENT_SPEED).getModifier(ThunderclapSkill.SLOW_MODIFIER_ID) != null;
    }

    /** A zombie placed relative to the aiming point, with gravity turned off so that it stays there. */
    private static Zombie zombieNearImpact(GameTestHelper helper, ServerPlayer player, Vec3 offset) {
        // Recomputes the impact point as eyes plus 40, the same point setUp checked, without
        // calling aim again.
        Vec3 impact = player.getEyePosition().add(0, 40.0, 0);
        // spawnWithNoFreeWill takes test-relative coordinates, so the absolute point is converted.
        // Offset (0, -8, 0) lands 32 blocks above the eyes; (0, 20, 0) lands 60 above.
        Vec3 rel = helper.relativeVec(impact.add(offset));
        Zombie zombie = helper.spawnWithNoFreeWill(EntityType.ZOMBIE, rel);
        // Without gravity the zombie stays at its placed height above the open air.
        zombie.setNoGravity(true);
        return zombie;
    }

    @GameTest(template = EMPTY)
    public static void thunderclapIsRegisteredAtLevel5(GameTestHelper helper) {
        Skill skill = Electromaster.THUNDER_CLAP.get();

        check(helper, skill.getLevel() == 5, "level should be 5");
        // Thunder Bolt must reach 1.0 exp before this skill can be learned.
        check(helper, skill.getParent().isPresent()
                        && skill.getParent().get().skill().equals(Electromaster.THUNDER_BOLT.getId())
                        && Math.abs(skill.getParent().get().minExp() - 1.0f) < EPS,
                "parent should be thunder_bolt (1.0)");
        check(helper, skill.getGuiX() == 204 && skill.getGuiY() == 80, "tree position should be 204, 80");
        helper.succeed();
    }

    @GameTest(template = EMPTY)
    public static void releasingAtThirtyTicksCancels(GameTestHelper helper) {
        ServerPlayer player = player(helper);
        Skill skill = setUp(player);
        CPData cp = CPData.get(player);
        // CP is read after setUp and before start, so the drain computed below is relative to this
        // value.
        float startCP = cp.getCP();

        StartResult result = SkillContexts.start(player, 1, skill);
        check(helper, result == StartResult.OK, "start should be accepted");
        // Starting charges the overload at once.
        check(helper, Math.abs(cp.getOverload() - ThunderclapRules.overloadCost(0f)) < EPS,
                "initial overload should be 390, was " + cp.getOverload());

        hold(player, 30);
        // Only the per-tick cost is subtracted, so the test expects start itself to spend overload
        // but no CP.
        float expectedCP = startCP - 30f * ThunderclapRules.cpPerTick(0f);
        check(helper, Math.abs(cp.getCP() - expectedCP) < EPS, "CP should be " + expectedCP + ", was " + cp.getCP());

        // Releasing after 30 ticks cancels the charge; releasing after 50 strikes, as
        // releasingAtFiftyTicksStrikesInsideTheRadius shows.
        SkillContexts.handleAction(player, 1, SkillContextActionPayload.Action.KEY_UP);
        check(helper, SkillContexts.active(player).isEmpty(), "release should end the context");
        check(helper, !CooldownData.get(player).isInCooldown(skill.getId()), "no cooldown when cancelled");
        check(helper, AbilityData.get(player).getSkillExp(skill.getId()) == 0f, "no exp when cancelled");
        check(helper, !hasSlowness(player), "slowness must be removed after cancelling");
        helper.succeed();
    }

    @GameTest(template = EMPTY)
    public static void releasingAtFiftyTicksStrikesInsideTheRadius(GameTestHelper helper) {
        ServerPlayer player = player(helper);
        Skill skill = setUp(player);

        // One zombie is deep in the radius, one is outside of it.
        Zombie inside = zombieNearImpact(helper, player, new Vec3(0, -8, 0));
        // Twenty blocks above the impact point, which the test expects to be outside the strike
        // radius.
        Zombie outside = zombieNearImpact(helper, player, new Vec3(0, 20, 0));
        float insideBefore = inside.getHealth();
        float outsideBefore = outside.getHealth();
        float playerBefore = player.getHealth();

        StartResult result = SkillContexts.start(player, 1, skill);

        hold(player, 50);
        // Read before KEY_UP, to prove that the context is still charging at 50 ticks and the
        // strike comes from the release, not from an automatic strike.
        boolean charging = !SkillContexts.active(player).isEmpty();
        SkillContexts.handleAction(player, 1, SkillContextActionPayload.Action.KEY_UP);

        // Every result is captured and both zombies are discarded before any check runs, so a
        // failing check, which throws, cannot leave them in the level.
        boolean insideHurt = inside.getHealth() < insideBefore;
        boolean outsideUntouched = outside.getHealth() == outsideBefore;
        float playerAfter = player.getHealth();
        int cooldown = CooldownData.get(player).getRemaining(skill.getId(), 0);
        float exp = AbilityData.get(player).getSkillExp(skill.getId());
        inside.discard();
        outside.discard();

        check(helper, result == StartResult.OK, "start should be accepted");
        check(helper, charging, "still charging at 50 ticks");

        check(helper, insideHurt, "zombie inside the radius should be hurt, had " + insideBefore);
        check(helper, outsideUntouched, "zombie outside the radius must not be hurt");
        check(helper, playerAfter == playerBefore, "the caster must not hurt himself");

        // The strike landed, so cooldown, exp and a terminated context.
        check(helper, cooldown == ThunderclapRules.cooldownTicks(0f, 50),
                "cooldown should be 500, was " + cooldown);
        check(helper, Math.abs(exp - 0.003f) < 1e-6f, "exp should be 0.003, was " + exp);
        check(helper, SkillContexts.active(player).isEmpty(), "context should end after the strike");
        check(helper, !hasSlowness(player), "slowness must be removed after the strike");
        helper.succeed();
    }

    @GameTest(template = EMPTY)
    public static void holdingSixtyTicksStrikesByItself(GameTestHelper helper) {
        ServerPlayer player = player(helper);
        Skill skill = setUp(player);

        StartResult result = SkillContexts.start(player, 1, skill);
        check(helper, result == StartResult.OK, "start should be accepted");

        // With no release, the 60th tick strikes by itself; no zombies are spawned, so this strike
        // hits nothing.
        hold(player, 60);
        check(helper, SkillContexts.active(player).isEmpty(), "60 ticks should strike and end");
        int cooldown = CooldownData.get(player).getRemaining(skill.getId(), 0);
        // A full 60-tick charge gives 600, against 500 for a release at 50 ticks.
        check(helper, cooldown == 600,
                "full charge cooldown should be 600, was " + cooldown);
        check(helper, !hasSlowness(player), "slowness must be removed");
        helper.succeed();
    }

    @GameTest(template = EMPTY)
    public static void withoutCpNoOverloadIsCharged(GameTestHelper helper) {
        ServerPlayer player = player(helper);
        Skill skill = setUp(player);
        CPData cp = CPData.get(player);
        cp.consumeWithForce(player, 0f, cp.getCP() - 10f); // Only 10 CP left.

        // The result is not checked; the test only expects the context to be gone right after the
        // call.
        SkillContexts.start(player, 1, skill);
        check(helper, SkillContexts.active(player).isEmpty(), "without CP the context must end at once");
        // Exactly 0 shows that the start charged no overload at all, unlike the normal start,
        // which charges it at once.
        check(helper, cp.getOverload() == 0f, "overload must not be charged, was " + cp.getOverload());
        check(helper, Math.abs(cp.getCP() - 10f) < EPS, "CP must not change, was " + cp.getCP());
        check(helper, !hasSlowness(player), "no slowness without starting");
        check(helper, !CooldownData.get(player).isInCooldown(skill.getId()), "no cooldown");
        helper.succeed();
    }

    @GameTest(template = EMPTY)
    public static void slownessFollowsChargeAndIsRemovedOnAbort(GameTestHelper helper) {
        ServerPlayer player = player(helper);
        Skill skill = setUp(player);
        // Read before start, so it is the speed without the slowness modifier.
        double baseSpeed = player.getAttributeValue(Attributes.MOVEMENT_SPEED);

        StartResult result = SkillContexts.start(player, 1, skill);
        check(helper, result == StartResult.OK, "start should be accepted");

        hold(player, 30);
        // At 30 held ticks the modifier must exist and its amount must match
        // speedModifierAmount(30).
        AttributeModifier modifier = player.getAttribute(Attributes.MOVEMENT_SPEED).getModifier(ThunderclapSkill.SLOW_MODIFIER_ID);
        check(helper, modifier != null, "slowness modifier expected while charging");
        // The modifier amount follows the charge ...
        check(helper, Math.abs(modifier.amount() - ThunderclapRules.speedModifierAmount(30)) < 1e-6,
                "modifier should follow the charge, was " + modifier.amount());
        // ... and the resulting speed is base speed × speedFactor.
        double slowed = player.getAttributeValue(Attributes.MOVEMENT_SPEED);
        check(helper, Math.abs(slowed - baseSpeed * ThunderclapRules.speedFactor(30)) < 1e-6,
                "speed should be " + ThunderclapRules.speedFactor(30) + " of normal, was " + slowed / baseSpeed);

        // Hard abort.
        SkillContexts.handleAction(player, 1, SkillContextActionPayload.Action.KEY_ABORT);
        // Unlike KEY_UP, the abort is not tied to a charge threshold; the context ends whatever
        // the charge.
        check(helper, SkillContexts.active(player).isEmpty(), "abort should end the context");
        check(helper, !hasSlowness(player), "slowness must be removed on abort");
        // The speed must return to the base value almost exactly, so no part of the modifier may
        // remain.
        check(helper, Math.abs(player.getAttributeValue(Attributes.MOVEMENT_SPEED) - baseSpeed) < 1e-9,
                "speed should be back to normal");
        // Like a cancel, an abort sets no cooldown.
        check(helper, !CooldownData.get(player).isInCooldown(skill.getId()), "abort gives no cooldown");
        helper.succeed();
    }
}
