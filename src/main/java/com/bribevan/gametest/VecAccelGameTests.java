/*
 * Game tests for the Vector Accel skill: how it is registered, the launch velocity at full and
 * minimum charge, the costs it charges (CP, overload, cooldown and exp), the exp needed to launch
 * without ground, and the fall guard afterwards. The launch tests lay a stone floor, spawn a
 * player at a fixed spot facing yaw 0 and pitch 0, and prepare ability and CP data with setUp.
 * hold then drives the skill through SkillContexts in a fixed order: start, then a keep-alive and
 * a tick for each holding tick, then key-up. Results are read back from the player's delta
 * movement and the CP, cooldown and ability data.
 */
package com.bribevan.gametest;

import com.mojang.authlib.GameProfile;
import com.bribevan.ability.Skill;
import com.bribevan.ability.common.SafeTeleport;
import com.bribevan.ability.context.SkillContexts;
import com.bribevan.ability.context.StartResult;
import com.bribevan.ability.data.AbilityData;
import com.bribevan.ability.data.CPData;
import com.bribevan.ability.data.CooldownData;
import com.bribevan.ability.vecmanip.VecAccelRules;
import com.bribevan.ability.vecmanip.VecManip;
import com.bribevan.network.SkillContextActionPayload;
import com.bribevan.registry.ModSounds;

import io.netty.channel.embedded.EmbeddedChannel;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Vector Accel (vec_accel, parent dir_shock, level 2): charging launches the
 * player along the aim direction, and the following fall is guarded.
 */
@GameTestHolder("bribevan")
@PrefixGameTestTemplate(false)
public class VecAccelGameTests {

    private static final String EMPTY = "empty";
    /**
     * EPS is the tolerance, 0.01, used when comparing velocity components and speeds computed in
     * floating point.
     */
    private static final double EPS = 1e-2;

    /**
     * y is the height relative to the test structure: 1.0 stands on the floor from floor(), while
     * 6.0 is five blocks above it.
     */
    private static ServerPlayer player(GameTestHelper helper, double y) {
        ServerLevel level = helper.getLevel();
        MinecraftServer server = level.getServer();
        CommonListenerCookie cookie = CommonListenerCookie.createInitial(
                new GameProfile(UUID.randomUUID(), "test-va-" + UUID.randomUUID().toString().substring(0, 6)), false);
        ServerPlayer player = new ServerPlayer(server, level, cookie.gameProfile(), cookie.clientInformation());
        Connection connection = new Connection(PacketFlow.SERVERBOUND);
        new EmbeddedChannel(connection);
        player.connection = new QuietListener(server, connection, player, cookie);
        level.addNewPlayer(player);

        // The spot (4.5, 3.5) is a block centre well inside the 9x9 floor. absoluteVec converts it
        // to world coordinates.
        Vec3 pos = helper.absoluteVec(new Vec3(4.5, y, 3.5));
        // Yaw 0 and pitch 0 give a level aim along +Z, which matches direction(0, 0) used for the
        // expected velocity and is why the launch shows up in v.z.
        player.moveTo(pos.x, pos.y, pos.z, 0.0F, 0.0F);
        player.setYHeadRot(0.0F);
        return player;
    }

    /** Swallows outgoing packets; there is no client. */
    private static final class QuietListener extends net.minecraft.server.network.ServerGamePacketListenerImpl {
        QuietListener(MinecraftServer server, Connection connection, ServerPlayer player,
                net.minecraft.server.network.CommonListenerCookie cookie) {
            super(server, connection, player, cookie);
        }

        @Override
        public void send(net.minecraft.network.protocol.Packet<?> packet) {
        }

        public void send(net.minecraft.network.protocol.Packet<?> packet,
                net.minecraft.network.PacketSendListener listener) {
        }
    }

    /** A 9x9 stone floor at relative y=0. */
    private static void floor(GameTestHelper helper) {
        // The floor lies at relative y 0 and covers x and z from 0 to 8, under the spawn point.
        for (int x = 0; x < 9; x++) {
            for (int z = 0; z < 9; z++) {
                helper.setBlock(new BlockPos(x, 0, z), Blocks.STONE);
            }
        }
    }

    private static void check(GameTestHelper helper, boolean condition, String message) {
        if (!condition) {
            helper.fail(message);
        }
    }

    /**
     * The ability is set to the VecManip category at level 2, matching the level the skill is
     * registered at. The skill is learned with the given exp, which later decides whether ground
     * is needed.
     */
    private static Skill setUp(ServerPlayer player, float exp) {
        AbilityData ability = AbilityData.get(player);
        ability.setCategory(VecManip.ID);
        ability.setLevel(2);
        Skill skill = VecManip.VEC_ACCEL.get();
        ability.learnSkill(skill.getId());
        ability.setSkillExp(skill.getId(), exp);
        CPData cp = CPData.get(player);
        // CP is activated and refilled, so the CP drop measured in the tests starts from a full
        // pool.
        cp.setActivated(player, true);
        cp.recoverAll();
        return skill;
    }

    /** Starts the charge, runs the given holding ticks, then releases. */
    private static void hold(GameTestHelper helper, ServerPlayer player, Skill skill, int ticks) {
        // Context id 1 is used for every call, so the actions and ticks below all go to the
        // context opened here.
        check(helper, SkillContexts.start(player, 1, skill) == StartResult.OK, "start should be accepted");
        for (int i = 0; i < ticks; i++) {
            // A keep-alive is sent before each tick. With ticks 0 the loop is skipped and the
            // key-up comes straight after start, giving the minimum charge.
            SkillContexts.handleAction(player, 1, SkillContextActionPayload.Action.KEEP_ALIVE);
            SkillContexts.tick(player);
        }
        SkillContexts.handleAction(player, 1, SkillContextActionPayload.Action.KEY_UP);
    }

    /**
     * No player is needed here; only the registered skill and sound are read.
     */
    @GameTest(template = EMPTY)
    public static void registeredAtLevel2(GameTestHelper helper) {
        Skill skill = VecManip.VEC_ACCEL.get();
        check(helper, skill.getLevel() == 2 && skill.canControl(), "level 2, controllable");
        check(helper, skill.getParent().isPresent()
                && skill.getParent().get().skill().equals(VecManip.skillId("dir_shock")), "parent dir_shock");
        check(helper, skill.getGuiX() == 76 && skill.getGuiY() == 40, "gui position 76, 40");
        check(helper, skill.getIcon().getPath().equals("textures/skill/vecmanip/vec_accel.png"),
                "icon " + skill.getIcon());
        check(helper, ModSounds.VM_VEC_ACCEL.get() != null, "sound registered");
        helper.succeed();
    }

    @GameTest(template = EMPTY)
    public static void releasingAtMaxChargeSetsTheExpectedVelocity(GameTestHelper helper) {
        floor(helper);
        ServerPlayer player = player(helper, 1.0);
        Skill skill = setUp(player, 0.0F);
        // This is read after recoverAll in setUp, so it is the full pool.
        float cpBefore = CPData.get(player).getCP();

        // The 25 holding ticks go past the 20 used for the expected speed below, so this checks
        // that the charge stops rising at its maximum.
        hold(helper, player, skill, 25);

        // The same yaw and pitch the player was spawned with, so each velocity component is
        // compared with direction times speed.
        double[] dir = VecAccelRules.direction(0.0F, 0.0F);
        double speed = VecAccelRules.speed(20);
        Vec3 v = player.getDeltaMovement();
        check(helper, Math.abs(speed - 2.5) < EPS, "max speed is 2.50, was " + speed);
        check(helper, Math.abs(v.x - dir[0] * speed) < EPS
                && Math.abs(v.y - dir[1] * speed) < EPS
                && Math.abs(v.z - dir[2] * speed) < EPS, "velocity " + v);
        // A level aim still launches upward. v.y > 0.3 at speed 2.5 means dir[1] is above about
        // 0.12.
        check(helper, v.y > 0.3 && v.z > 1.9, "launched forward and up, " + v);
        // hurtMarked shows the server marked the new velocity to be sent to the client.
        check(helper, player.hurtMarked, "velocity flagged to sync");
        // At exp 0 the release is expected to cost 120 CP, within 0.5.
        check(helper, Math.abs(cpBefore - CPData.get(player).getCP() - 120.0F) < 0.5F, "CP 120 at exp 0");
        check(helper, Math.abs(CPData.get(player).getOverload() - 30.0F) < 0.5F, "overload 30");
        // The cooldown is read right after the release, before any tick, so the full 80 is
        // expected.
        check(helper, CooldownData.get(player).getRemaining(skill.getId(), 0) == 80, "cooldown 80");
        // The exp started at 0, so the expected value after one use is the gain itself.
        check(helper, Math.abs(AbilityData.get(player).getSkillExp(skill.getId()) - 0.002F) < 1e-6F,
                "exp +0.002");
        helper.succeed();
    }

    @GameTest(template = EMPTY)
    public static void quickReleaseIsSlower(GameTestHelper helper) {
        floor(helper);
        ServerPlayer player = player(helper, 1.0);
        Skill skill = setUp(player, 0.0F);

        // Zero holding ticks means the velocity is compared with speed(0), and the tolerance is
        // EPS, as at full charge.
        hold(helper, player, skill, 0);
        // With no holding ticks the speed is the minimum, speed(0) ≈ 0.97, versus 2.50 at full
        // charge.
        check(helper, Math.abs(player.getDeltaMovement().length() - VecAccelRules.speed(0)) < EPS,
                "minimum charge speed 0.97, was " + player.getDeltaMovement().length());
        helper.succeed();
    }

    /**
     * At exp 0.3 and five blocks above the floor, releasing must have no effect at all: the player
     * does not move and no cost is charged.
     */
    @GameTest(template = EMPTY)
    public static void lowExpWithoutGroundDoesNothing(GameTestHelper helper) {
        floor(helper);
        // Well above the floor, so there is no ground below the player.
        ServerPlayer player = player(helper, 6.0);
        Skill skill = setUp(player, 0.3F);
        float cpBefore = CPData.get(player).getCP();

        hold(helper, player, skill, 20);

        // equals(Vec3.ZERO) needs every component to be exactly 0, so even a small impulse fails.
        check(helper, player.getDeltaMovement().equals(Vec3.ZERO), "no impulse, " + player.getDeltaMovement());
        // The 0.001 margin keeps float rounding from failing the check; any real charge is far
        // larger.
        check(helper, CPData.get(player).getCP() >= cpBefore - 0.001F, "no CP charged");
        check(helper, CPData.get(player).getOverload() == 0.0F, "no overload");
        check(helper, !CooldownData.get(player).isInCooldown(skill.getId()), "no cooldown");
        // Exact equality works because an unchanged value reads back as the same float 0.3.
        check(helper, AbilityData.get(player).getSkillExp(skill.getId()) == 0.3F, "no exp");
        helper.succeed();
    }

    @GameTest(template = EMPTY)
    public static void highExpWorksInTheAir(GameTestHelper helper) {
        floor(helper);
        // At exp 0.6 the ground is no longer needed.
        ServerPlayer player = player(helper, 6.0);
        // Same height as the exp 0.3 test. Here only the exp differs, which isolates the exp
        // threshold.
        Skill skill = setUp(player, 0.6F);

        hold(helper, player, skill, 20);

        // 1.5 lies between the minimum speed 0.97 and the full-charge 2.50, so only a real launch
        // passes.
        check(helper, player.getDeltaMovement().length() > 1.5,
                "launched in the air, " + player.getDeltaMovement());
        check(helper, CooldownData.get(player).isInCooldown(skill.getId()), "cooldown set");
        helper.succeed();
    }

    @GameTest(template = EMPTY)
    public static void theFallAfterwardsDoesNoDamage(GameTestHelper helper) {
        floor(helper);
        // The player stands on the floor at exp 0, so the charge is accepted and the launch sets
        // up the fall guard.
        ServerPlayer player = player(helper, 1.0);
        Skill skill = setUp(player, 0.0F);
        hold(helper, player, skill, 20);

        check(helper, SafeTeleport.isFallGuarded(player), "fall guard active");
        float health = player.getHealth();
        // Fall damage is applied directly with a 30-block fall, without waiting for a real
        // landing. Equal health afterwards means the guard blocked all of it.
        player.fallDistance = 30.0F;
        player.causeFallDamage(30.0F, 1.0F, player.damageSources().fall());
        check(helper, player.getHealth() == health, "no fall damage, health " + player.getHealth());
        helper.succeed();
    }
}
