/*
 * Game tests that drive Directed Shock through its real server path. Each test builds a stone
 * floor and spawns a fake server player whose outgoing packets are dropped. It teaches the skill
 * at a chosen experience with a full CP pool and places a motionless iron golem on or off the line
 * of sight. The hold helper then starts a skill context, feeds it one keep-alive and one server
 * tick per held tick, and releases the key. The assertions afterwards read the golem's health and
 * velocity plus the player's CP, overload, cooldown and skill experience.
 */
package com.bribevan.gametest;

import com.mojang.authlib.GameProfile;
import com.bribevan.ability.Skill;
import com.bribevan.ability.context.SkillContexts;
import com.bribevan.ability.context.StartResult;
import com.bribevan.ability.data.AbilityData;
import com.bribevan.ability.data.CPData;
import com.bribevan.ability.data.CooldownData;
import com.bribevan.ability.vecmanip.VecManip;
import com.bribevan.network.SkillContextActionPayload;
import com.bribevan.registry.ModSounds;

import io.netty.channel.embedded.EmbeddedChannel;

import java.util.UUID;

import net.minecraft.core.BlockPos;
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
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Directed Shock in a real world: the release range, the exact damage, the
 * gaze-following strong knockback, and the stream that can punch at nothing but still
 * drains, overloads and cools down.
 */
@GameTestHolder("bribevan")
@PrefixGameTestTemplate(false)
public class DirShockGameTests {

    /**
     * Template name loaded by every test; all but the registration test lay their own floor on top
     * of it.
     */
    private static final String EMPTY = "empty";
    /**
     * Tolerance for damage comparisons; the CP and overload checks use a looser 0.5 instead.
     */
    private static final float EPS = 0.001F;

    /**
     * Builds a server-side player with no client: a random UUID and a name made of the fixed
     * prefix plus six UUID characters, so tests get distinct players and the name stays at 14
     * characters, inside the 16-character limit.
     */
    private static ServerPlayer player(GameTestHelper helper, float yaw) {
        ServerLevel level = helper.getLevel();
        MinecraftServer server = level.getServer();
        CommonListenerCookie cookie = CommonListenerCookie.createInitial(
                new GameProfile(UUID.randomUUID(),
                        "test-ds-" + UUID.randomUUID().toString().substring(0, 6)), false);
        ServerPlayer player = new ServerPlayer(server, level, cookie.gameProfile(),
                cookie.clientInformation());
        Connection connection = new Connection(PacketFlow.SERVERBOUND);
        // Wrapping the connection in an in-memory Netty channel gives it a live channel without
        // any socket.
        new EmbeddedChannel(connection);
        // The listener is installed before the player is added to the level, so every packet sent
        // from then on goes to QuietListener and is dropped.
        player.connection = new QuietListener(server, connection, player, cookie);
        level.addNewPlayer(player);
        // Relative to the test structure: (4.5, 1.0, 3.5) is the centre of the floor block at x 4,
        // z 3, standing on the stone layer at y 0.
        Vec3 pos = helper.absoluteVec(new Vec3(4.5, 1.0, 3.5));
        // Pitch 0 keeps the gaze level; yaw 0 faces +Z and yaw 90 faces -X, which is how the tests
        // aim at golems placed along those axes. The head yaw is set separately to match.
        player.moveTo(pos.x, pos.y, pos.z, yaw, 0.0F);
        player.setYHeadRot(yaw);
        return player;
    }

    /** Listener that silently drops every outgoing packet. */
    private static final class QuietListener extends ServerGamePacketListenerImpl {
        QuietListener(MinecraftServer server, Connection connection, ServerPlayer player,
                      CommonListenerCookie cookie) {
            super(server, connection, player, cookie);
        }

        /**
         * Both send overloads have empty bodies, so no packet reaches the embedded channel.
         */
        @Override
        public void send(Packet<?> packet) {
        }

        public void send(Packet<?> packet, PacketSendListener listener) {
        }
    }

    /**
     * Lays a 9 by 9 stone floor at relative y 0 (x and z from 0 to 8), so the player and the
     * golems at y 1 stand on solid ground.
     */
    private static void floor(GameTestHelper helper) {
        for (int x = 0; x < 9; x++) {
            for (int z = 0; z < 9; z++) {
                helper.setBlock(new BlockPos(x, 0, z), Blocks.STONE);
            }
        }
    }

    /**
     * GameTestHelper.fail throws, so the first failing check ends the test with its message and
     * later checks are not run.
     */
    private static void check(GameTestHelper helper, boolean condition, String message) {
        if (!condition) {
            helper.fail(message);
        }
    }

    /** Learn the skill at the requested experience and fill the CP pool. */
    private static Skill setUp(ServerPlayer player, float exp) {
        // The player is put into the vecmanip category at level 1, matching the skill's category
        // and level, and the skill is then learned directly with no developer involved.
        AbilityData ability = AbilityData.get(player);
        ability.setCategory(VecManip.ID);
        ability.setLevel(1);
        Skill skill = VecManip.DIR_SHOCK.get();
        ability.learnSkill(skill.getId());
        ability.setSkillExp(skill.getId(), exp);
        CPData cp = CPData.get(player);
        // Ability mode is switched on and CP refilled, so a start is not refused as MODE_OFF and
        // any cost shows up as a drop from a full pool.
        cp.setActivated(player, true);
        cp.recoverAll();
        return skill;
    }

    /** Hold the key (with a live heartbeat) for {@code ticks}, then release. */
    private static void hold(GameTestHelper helper, ServerPlayer player, Skill skill, int ticks) {
        // Context id 1 is used for the start, every action and the release; a refused start would
        // leave every later assertion measuring nothing.
        check(helper, SkillContexts.start(player, 1, skill) == StartResult.OK,
                "start should be accepted");
        // Each iteration sends KEEP_ALIVE before the tick, so the context sees a live heartbeat
        // every tick. For example, ticks = 10 is ten held server ticks, 3 stays below the minimum
        // hold, and 60 runs past the limit.
        for (int i = 0; i < ticks; i++) {
            SkillContexts.handleAction(player, 1, SkillContextActionPayload.Action.KEEP_ALIVE);
            SkillContexts.tick(player);
        }
        // The release is what fires. Damage, CP, overload, cooldown and exp are all read right
        // after this returns, with no further tick.
        SkillContexts.handleAction(player, 1, SkillContextActionPayload.Action.KEY_UP);
    }

    // ==================== The skill itself ====================

    /** Root of the vecmanip subtree, level 1, controllable, with its icon and sound. */
    @GameTest(template = EMPTY)
    public static void registeredAtLevel1(GameTestHelper helper) {
        // Only registration metadata is checked, so no world setup or player is needed.
        Skill skill = VecManip.DIR_SHOCK.get();
        check(helper, skill.getLevel() == 1 && skill.canControl(),
                "level 1, controllable");
        check(helper, skill.getParent().isEmpty(), "root of the tree");
        check(helper, skill.getGuiX() == 16 && skill.getGuiY() == 45, "gui position 16, 45");
        check(helper, skill.getCategoryId().equals(VecManip.ID), "category vecmanip");
        check(helper, skill.getIcon().getPath().equals("textures/skill/vecmanip/dir_shock.png"),
                "icon " + skill.getIcon());
        check(helper, ModSounds.VM_DIRECTED_SHOCK.get() != null, "sound registered");
        helper.succeed();
    }

    // ==================== The beam ====================

    /** Releasing after 10 ticks at exp 0 hits for 7 damage, charges 50 CP and 18 overload,
     *  cools down for 60 ticks and gives 0.0035 exp. */
    @GameTest(template = EMPTY)
    public static void releasingAt10TicksHitsAndCharges(GameTestHelper helper) {
        floor(helper);
        ServerPlayer player = player(helper, 0.0F);
        Skill skill = setUp(player, 0.0F);
        // Three blocks ahead along +Z, in line with the yaw-0 gaze; with no AI the golem stays put
        // during the hold.
        IronGolem golem = helper.spawnWithNoFreeWill(EntityType.IRON_GOLEM, new Vec3(4.5, 1.0, 6.5));
        float before = golem.getHealth();
        float cpBefore = CPData.get(player).getCP();

        hold(helper, player, skill, 10);

        // Damage is the drop in health: the golem must end exactly 7 lower, within EPS.
        check(helper, Math.abs(before - golem.getHealth() - 7.0F) < EPS,
                "7 damage, lost " + (before - golem.getHealth()));
        check(helper, Math.abs(cpBefore - CPData.get(player).getCP() - 50.0F) < 0.5F,
                "CP charged (50 at exp 0)");
        check(helper, Math.abs(CPData.get(player).getOverload() - 18.0F) < 0.5F, "overload 18");
        // Read right after the release with nothing ticking it down, so the full 60 ticks must
        // still remain.
        check(helper, CooldownData.get(player).getRemaining(skill.getId(), 0) == 60, "cooldown 60");
        check(helper, Math.abs(AbilityData.get(player).getSkillExp(skill.getId()) - 0.0035F) < 1e-6F,
                "exp +0.0035");
        helper.succeed();
    }

    /** Releasing after 3 ticks, before the minimum hold time, fires nothing and costs
     *  nothing. */
    @GameTest(template = EMPTY)
    public static void releasingBeforeTheMinimumDoesNothing(GameTestHelper helper) {
        floor(helper);
        ServerPlayer player = player(helper, 0.0F);
        Skill skill = setUp(player, 0.0F);
        // Same golem position as the hit test; only the hold length differs.
        IronGolem golem = helper.spawnWithNoFreeWill(EntityType.IRON_GOLEM, new Vec3(4.5, 1.0, 6.5));
        float before = golem.getHealth();
        float cpBefore = CPData.get(player).getCP();

        hold(helper, player, skill, 3);

        // Health is compared exactly, so even the smallest hit fails.
        check(helper, golem.getHealth() == before, "no damage");
        // Only a drop counts as a charge; CP equal to or above the starting value passes.
        check(helper, CPData.get(player).getCP() >= cpBefore - EPS, "no CP charged");
        check(helper, CPData.get(player).getOverload() == 0.0F, "no overload");
        check(helper, !CooldownData.get(player).isInCooldown(skill.getId()), "no cooldown");
        check(helper, AbilityData.get(player).getSkillExp(skill.getId()) == 0.0F, "no exp");
        // An empty result shows that the early release ended the context rather than leaving it
        // waiting.
        check(helper, SkillContexts.find(player, skill).isEmpty(), "the context ended");
        helper.succeed();
    }

    /** Holding for 60 ticks runs past the hold limit: nothing fires. */
    @GameTest(template = EMPTY)
    public static void releasingTooLateDoesNothing(GameTestHelper helper) {
        floor(helper);
        ServerPlayer player = player(helper, 0.0F);
        Skill skill = setUp(player, 0.0F);
        IronGolem golem = helper.spawnWithNoFreeWill(EntityType.IRON_GOLEM, new Vec3(4.5, 1.0, 6.5));
        float before = golem.getHealth();

        // Sixty ticks with heartbeats passes the hold limit; whatever happens at the limit, the
        // later release must not fire.
        hold(helper, player, skill, 60);

        check(helper, golem.getHealth() == before, "no damage");
        check(helper, CPData.get(player).getOverload() == 0.0F, "no overload");
        check(helper, !CooldownData.get(player).isInCooldown(skill.getId()), "no cooldown");
        helper.succeed();
    }

    /** Missing is charged all the same: CP, overload and cooldown are consumed in full and
     *  no exp is gained. */
    @GameTest(template = EMPTY)
    public static void airPunchChargesAndCoolsDownWithoutExp(GameTestHelper helper) {
        floor(helper);
        ServerPlayer player = player(helper, 0.0F);
        Skill skill = setUp(player, 0.0F);
        // Five blocks ahead: out of reach
        IronGolem golem = helper.spawnWithNoFreeWill(EntityType.IRON_GOLEM, new Vec3(4.5, 1.0, 8.5));
        float before = golem.getHealth();
        float cpBefore = CPData.get(player).getCP();

        hold(helper, player, skill, 10);

        check(helper, golem.getHealth() == before, "out of reach: no damage");
        check(helper, Math.abs(cpBefore - CPData.get(player).getCP() - 50.0F) < 0.5F,
                "CP charged anyway");
        check(helper, Math.abs(CPData.get(player).getOverload() - 18.0F) < 0.5F,
                "overload charged anyway");
        check(helper, CooldownData.get(player).getRemaining(skill.getId(), 0) == 60, "cooldown set");
        // Exp stays exactly 0: the 0.0035 gain in the hit test only comes with a hit.
        check(helper, AbilityData.get(player).getSkillExp(skill.getId()) == 0.0F,
                "no exp on a miss");
        helper.succeed();
    }

    // ==================== Strong knockback ====================

    /** At exp 0.5 an iron golem in the line of fire takes 11 damage and is blown along the
     *  gaze: pushed upwards and along -X with no sideways drift. */
    @GameTest(template = EMPTY)
    public static void strongKnockbackFollowsTheGaze(GameTestHelper helper) {
        floor(helper);
        // Facing west (-X)
        ServerPlayer player = player(helper, 90.0F);
        Skill skill = setUp(player, 0.5F);
        // Two blocks west of the player at the same z, so the westward gaze passes through it.
        IronGolem golem = helper.spawnWithNoFreeWill(EntityType.IRON_GOLEM, new Vec3(2.5, 1.0, 3.5));
        float before = golem.getHealth();

        hold(helper, player, skill, 10);

        check(helper, Math.abs(before - golem.getHealth() - 11.0F) < EPS,
                "11 damage at exp 0.5, lost " + (before - golem.getHealth()));
        // Velocity is read straight after the release. An x below -0.5 marks the strong push,
        // which the low-exp test bounds the basic push away from.
        Vec3 v = golem.getDeltaMovement();
        check(helper, v.x < -0.5, "pushed along the gaze (-X), velocity " + v);
        check(helper, Math.abs(v.z) < 0.1, "no sideways drift, velocity " + v);
        check(helper, v.y > 0.05, "pushed upwards, velocity " + v);
        helper.succeed();
    }

    /** At exp 0 the target only gets the basic push away from the player, not the strong
     *  push along the gaze. */
    @GameTest(template = EMPTY)
    public static void lowExpOnlyGivesTheBasicPush(GameTestHelper helper) {
        floor(helper);
        // Same west-facing player and golem position as the strong-knockback test; only the exp
        // differs, 0 instead of 0.5.
        ServerPlayer player = player(helper, 90.0F);
        Skill skill = setUp(player, 0.0F);
        IronGolem golem = helper.spawnWithNoFreeWill(EntityType.IRON_GOLEM, new Vec3(2.5, 1.0, 3.5));

        hold(helper, player, skill, 10);

        Vec3 v = golem.getDeltaMovement();
        // The player stands to the east, so being pushed away means negative x. The 0.5 bound
        // separates this push from the strong one, which must exceed it.
        check(helper, v.x < 0.0 && Math.abs(v.z) < 0.1, "still pushed away, velocity " + v);
        check(helper, Math.abs(v.x) < 0.5, "but not the strong push, velocity " + v);
        helper.succeed();
    }
}
