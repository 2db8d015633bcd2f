/*
 * Game tests for the Mag Movement skill, run in each test's own structure. Each test builds what
 * it needs (a stone floor, a target block or entity) and spawns a mock server player that faces
 * the target. It then gives that player electromaster level 2 with the skill learned at a chosen
 * exp and switches CP on. The tests drive the skill through SkillContexts: start, then tick, then
 * KEY_UP or termination. After each step they read CP, overload, skill exp, cooldown and whether
 * any context is still active. A test must set up the player before starting the skill, and it
 * ends either at the first failed check or at helper.succeed().
 */
package com.bribevan.gametest;

import com.mojang.authlib.GameProfile;
import com.bribevan.ability.Skill;
import com.bribevan.ability.context.SkillContexts;
import com.bribevan.ability.context.StartResult;
import com.bribevan.ability.context.TerminationReason;
import com.bribevan.ability.data.AbilityData;
import com.bribevan.ability.data.CPData;
import com.bribevan.ability.data.CooldownData;
import com.bribevan.ability.electromaster.Electromaster;
import com.bribevan.ability.electromaster.MagMovementRules;
import com.bribevan.ability.electromaster.MagneticTargets;
import com.bribevan.network.SkillContextActionPayload;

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
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Game tests for Mag Movement (electromaster level 2, parent {@code arc_gen@0.0}).
 *
 * <p>Besides the pull loop itself, the default membership of the {@code magnetic} tags is checked,
 * including that ordinary blocks are not part of them.
 */
@PrefixGameTestTemplate(false)
@GameTestHolder("bribevan")
public class MagMovementGameTests {

    /**
     * Template every test runs in; PrefixGameTestTemplate(false) makes the name be used as is,
     * without the class name in front.
     */
    private static final String EMPTY = "empty";
    /**
     * Tolerance for CP and overload comparisons, which are floats summed over several ticks; exp
     * checks use tighter tolerances of their own.
     */
    private static final float EPS = 1.0E-3F;
    /**
     * The player stands at (4.5, 1, 1.5) facing yaw 0, which is +z, with eyes near y 2.62. This
     * block spans x 4 to 5, y 2 to 3 and z 6 to 7, so a level gaze meets it about 4.5 blocks
     * ahead.
     */
    private static final BlockPos TARGET = new BlockPos(4, 2, 6);

    /** A ServerPlayer backed by an embedded channel whose listener drops all outgoing packets. */
    private static ServerPlayer player(GameTestHelper helper) {
        // Builds a server player by hand rather than using a real client, so the skill code sees
        // an ordinary ServerPlayer in the test level.
        ServerLevel level = helper.getLevel();
        MinecraftServer server = level.getServer();
        // A random UUID makes each call a distinct player, which weakBlockNeedsExp06 relies on
        // when it creates two players.
        CommonListenerCookie cookie =
                CommonListenerCookie.createInitial(
                        new GameProfile(UUID.randomUUID(), "test-mock-player"), false);
        ServerPlayer player = new ServerPlayer(server, level, cookie.gameProfile(), cookie.clientInformation());
        Connection connection =
                new Connection(PacketFlow.SERVERBOUND);
        // Making the connection the handler of an in-memory Netty channel gives it an active
        // channel without a socket; the channel object itself is not kept.
        new EmbeddedChannel(connection);
        // The listener is set before the player joins the level, so the player already has a
        // connection when it is added.
        player.connection = new QuietListener(server, connection, player, cookie);
        level.addNewPlayer(player);
        // absoluteVec turns the structure-relative spot into world coordinates: the centre of
        // column x 4, z 1, standing on the floor at y 0.
        var pos = helper.absoluteVec(new Vec3(4.5, 1, 1.5));
        // Yaw 0 and pitch 0 point the view straight along +z at TARGET; railIsTargetableByOutline
        // changes the pitch afterwards.
        player.moveTo(pos.x, pos.y, pos.z, 0, 0);
        player.setYHeadRot(0);
        return player;
    }

    /**
     * Server listener whose two send overloads do nothing, so packets to the mock player are
     * dropped instead of being written to the channel.
     */
    private static final class QuietListener extends ServerGamePacketListenerImpl {
        QuietListener(MinecraftServer server, Connection connection,
                ServerPlayer player, CommonListenerCookie cookie) {
            super(server, connection, player, cookie);
        }
        @Override public void send(Packet<?> packet) {}
        @Override public void send(Packet<?> packet,
                PacketSendListener listener) {}
    }

    /** A 9x9 stone floor under the test area. */
    private static void floor(GameTestHelper helper) {
        // Fills x and z from 0 to 8 at y 0. The player at y 1 stands on it, and a downward look
        // ends on stone rather than passing out of the structure.
        for (int x = 0; x < 9; x++) {
            for (int z = 0; z < 9; z++) {
                helper.setBlock(new BlockPos(x, 0, z), Blocks.STONE);
            }
        }
    }

    /**
     * Set-up order is category, level, learning the skill, setting its exp, then activating CP.
     * The exp argument is the starting skill exp that the tests later pass to the MagMovementRules
     * cost functions.
     */
    private static Skill setUp(ServerPlayer player, float exp) {
        AbilityData ability = AbilityData.get(player);
        ability.setCategory(Electromaster.ID);
        ability.setLevel(2);
        Skill skill = Electromaster.MAG_MOVEMENT.get();
        ability.learnSkill(skill.getId());
        ability.setSkillExp(skill.getId(), exp);
        CPData.get(player).setActivated(player, true);
        return skill;
    }

    /**
     * Reads the current exp of the given skill from the player's ability data.
     */
    private static float exp(ServerPlayer player, Skill skill) {
        return AbilityData.get(player).getSkillExp(skill.getId());
    }

    /**
     * GameTestHelper.fail throws, so the first failed check ends the test and later checks do not
     * run.
     */
    private static void check(GameTestHelper helper, boolean condition, String message) {
        if (!condition) {
            helper.fail(message);
        }
    }

    /**
     * Advances only this player's skill contexts, once per iteration. The level's own tick is not
     * involved, so each call is exactly n skill ticks.
     */
    private static void tick(ServerPlayer player, int ticks) {
        for (int i = 0; i < ticks; i++) {
            SkillContexts.tick(player);
        }
    }

    /** Starts the skill without a valid target and asserts that nothing was charged or given. */
    private static void assertNothingHappens(GameTestHelper helper, ServerPlayer player,
            Skill skill, float expBefore) {
        // Start is still expected to return OK. The check is that the context is gone at once and
        // that overload, CP and exp are unchanged.
        CPData cp = CPData.get(player);
        float startCP = cp.getCP();
        check(helper, SkillContexts.start(player, 1, skill) == StartResult.OK,
                "start should be accepted");
        check(helper, SkillContexts.active(player).isEmpty(),
                "without a valid target it should end at once");
        check(helper, cp.getOverload() == 0.0F,
                "no overload should be charged, was " + cp.getOverload());
        check(helper, cp.getCP() == startCP, "no CP should be spent");
        // Exp is compared against the value passed in, because callers start at 0.0 or 0.5.
        check(helper, Math.abs(exp(player, skill) - expBefore) < 1.0E-7F,
                "no exp should be given, was " + exp(player, skill));
    }

    // ---------------------------------------------------------------- registration

    @GameTest(template = EMPTY)
    public static void magMovementIsRegistered(GameTestHelper helper) {
        // Reads the registered Mag Movement skill and checks its level, its parent and its
        // position in the tree.
        Skill skill = Electromaster.MAG_MOVEMENT.get();
        if (skill.getLevel() != 2) {
            helper.fail("level should be 2");
        }
        // The parent is optional; it must exist, name arc_gen and require exp 0.0.
        check(helper, skill.getParent().isPresent()
                && skill.getParent().get().skill().equals(Electromaster.ARC_GEN.getId())
                && skill.getParent().get().minExp() == 0.0F, "parent should be arc_gen (0.0)");
        check(helper, skill.getGuiX() == 137 && skill.getGuiY() == 35, "tree position should be 137, 35");
        helper.succeed();
    }

    /** Checks the default contents of the magnetic block and entity tags. */
    @GameTest(template = EMPTY)
    public static void magneticTagsHaveOriginalDefaults(GameTestHelper helper) {
        // Strongly magnetic blocks: rails, iron bars, iron block and both pistons.
        for (Block block : new Block[] { Blocks.RAIL, Blocks.IRON_BARS, Blocks.IRON_BLOCK,
                Blocks.ACTIVATOR_RAIL, Blocks.DETECTOR_RAIL, Blocks.POWERED_RAIL,
                Blocks.STICKY_PISTON, Blocks.PISTON }) {
            check(helper, block.defaultBlockState().is(MagneticTargets.MAGNETIC_BLOCKS),
                    block + " should be magnetic");
        }
        // Weakly magnetic blocks, which weakBlockNeedsExp06 shows need exp 0.6 before they can be
        // targeted.
        for (Block block : new Block[] { Blocks.DISPENSER, Blocks.HOPPER, Blocks.IRON_ORE,
                Blocks.DEEPSLATE_IRON_ORE }) {
            check(helper, block.defaultBlockState().is(MagneticTargets.WEAK_MAGNETIC_BLOCKS),
                    block + " should be weakly magnetic");
        }
        // Ordinary blocks are not magnetic.
        check(helper, !Blocks.STONE.defaultBlockState().is(MagneticTargets.MAGNETIC_BLOCKS),
                "stone is not magnetic");

        // Every minecart variant and the iron golem must be in the magnetic entity tag; a zombie
        // must not.
        for (EntityType<?> type : new EntityType<?>[] {
                EntityType.MINECART,
                EntityType.CHEST_MINECART,
                EntityType.FURNACE_MINECART,
                EntityType.TNT_MINECART,
                EntityType.HOPPER_MINECART,
                EntityType.SPAWNER_MINECART,
                EntityType.COMMAND_BLOCK_MINECART,
                EntityType.IRON_GOLEM }) {
            check(helper, type.is(MagneticTargets.MAGNETIC_ENTITIES), type + " should be magnetic");
        }
        check(helper, !EntityType.ZOMBIE.is(MagneticTargets.MAGNETIC_ENTITIES),
                "zombie is not magnetic");
        helper.succeed();
    }

    // ---------------------------------------------------------------- the loop

    /**
     * The full pull loop: overload charged once on start, no CP on the press, CP paid per tick while
     * held, fall distance reset, and the 0.005 exp minimum at the end.
     */
    @GameTest(template = EMPTY)
    public static void ironBlockStartsPullAndCharges(GameTestHelper helper) {
        // Floor plus an iron block at TARGET gives a valid strong target straight ahead.
        floor(helper);
        helper.setBlock(TARGET, Blocks.IRON_BLOCK);
        ServerPlayer player = player(helper);
        Skill skill = setUp(player, 0.0F);
        CPData cp = CPData.get(player);
        // CP is read after setUp has activated it, so every later CP comparison is relative to
        // this value.
        float startCP = cp.getCP();

        check(helper, SkillContexts.start(player, 1, skill) == StartResult.OK, "start should be accepted");
        check(helper, !SkillContexts.active(player).isEmpty(), "an iron block is a valid target");
        // Overload is compared with overloadCost at exp 0, the exp given in setUp.
        check(helper, Math.abs(cp.getOverload() - MagMovementRules.overloadCost(0.0F)) < EPS,
                "initial overload should be 60, was " + cp.getOverload());
        check(helper, cp.getCP() == startCP, "pressing alone must not spend CP");

        int ticks = 10;
        // Fall distance is set to 5 before ticking, so a reset to 0 during the pull can be seen.
        player.fallDistance = 5.0F;
        tick(player, ticks);
        check(helper, !SkillContexts.active(player).isEmpty(), "context should stay alive while held");

        // Worked number: after 10 ticks CP must equal startCP minus 10 times cpPerTick(0.0), and
        // the overload from start stays unchanged.
        float expectedCP = startCP - ticks * MagMovementRules.cpPerTick(0.0F);
        check(helper, Math.abs(cp.getCP() - expectedCP) < EPS,
                "CP should be " + expectedCP + ", was " + cp.getCP());
        check(helper, Math.abs(cp.getOverload() - MagMovementRules.overloadCost(0.0F)) < EPS,
                "overload must not change while held, was " + cp.getOverload());
        check(helper, player.fallDistance == 0.0F, "fall distance should be reset while pulling");
        // Exp stays exactly 0 during the hold; it is only awarded when the context ends.
        check(helper, exp(player, skill) == 0.0F, "exp is only given at the end");

        // Releasing the key for context id 1, the id given to start, ends the pull and awards exp.
        SkillContexts.handleAction(player, 1, SkillContextActionPayload.Action.KEY_UP);
        check(helper, SkillContexts.active(player).isEmpty(), "releasing the key should terminate");
        // A 10-tick pull at exp 0 yields the 0.005 minimum award, checked to within 1e-6.
        check(helper, Math.abs(exp(player, skill) - 0.005F) < 1.0E-6F,
                "exp should be the 0.005 minimum, was " + exp(player, skill));
        check(helper, !CooldownData.get(player).isInCooldown(skill.getId()),
                "mag movement has no cooldown");
        // validateStart returning OK right away confirms that neither a cooldown nor the ended
        // context blocks a new start.
        check(helper, SkillContexts.validateStart(player, skill) == StartResult.OK,
                "should be startable again");
        helper.succeed();
    }

    /** Rails have no collision box, so they have to be found by their outline. */
    @GameTest(template = EMPTY)
    public static void railIsTargetableByOutline(GameTestHelper helper) {
        // The rail sits on the floor in the player's column, three blocks in front of TARGET.
        floor(helper);
        helper.setBlock(new BlockPos(4, 1, 4), Blocks.RAIL);
        ServerPlayer player = player(helper);
        var pos = player.position();
        // With eyes at 2.62 and a pitch of 25 degrees, the ray drops about 0.466 per block. It
        // reaches the rail top (y 1.125) near z 4.7, inside the rail block, and would meet the
        // floor top near z 4.98.
        player.moveTo(pos.x, pos.y, pos.z, 0, 25); // look at the floor in front of the player
        Skill skill = setUp(player, 0.0F);

        SkillContexts.start(player, 1, skill);
        check(helper, !SkillContexts.active(player).isEmpty(),
                "a rail should be a valid target (outline trace)");
        // Ends the context that is still running, so it does not outlive the test.
        SkillContexts.terminateAll(player, TerminationReason.LOGOUT);
        helper.succeed();
    }

    // ---------------------------------------------------------------- invalid targets

    /** Without a valid target nothing is charged: no overload, no CP, no exp. */
    @GameTest(template = EMPTY)
    public static void stoneOrNothingChargesNothing(GameTestHelper helper) {
        // Only the stone floor is present, so the first assertNothingHappens call has nothing
        // magnetic in view.
        floor(helper);
        ServerPlayer player = player(helper);
        Skill skill = setUp(player, 0.0F);

        // Nothing magnetic in view.
        assertNothingHappens(helper, player, skill, 0.0F);

        // A non-magnetic block in front of a magnetic one blocks the trace.
        helper.setBlock(TARGET, Blocks.IRON_BLOCK);
        // north() is z minus 1, so stone at (4, 2, 5) sits on the line of sight just before the
        // iron block.
        helper.setBlock(TARGET.north(), Blocks.STONE);
        assertNothingHappens(helper, player, skill, 0.0F);
        helper.succeed();
    }

    /**
     * Weakly magnetic blocks need exp 0.6, and the overload is then charged at that exp.
     */
    @GameTest(template = EMPTY)
    public static void weakBlockNeedsExp06(GameTestHelper helper) {
        // A hopper is only weakly magnetic, so reaching it depends on the player's exp.
        floor(helper);
        helper.setBlock(TARGET, Blocks.HOPPER);

        // At exp 0.5, just below the 0.6 threshold, the hopper must not be accepted.
        ServerPlayer low = player(helper);
        Skill skill = setUp(low, 0.5F);
        assertNothingHappens(helper, low, skill, 0.5F);

        // Moves the first player off the spot where the second player is about to be created.
        Vec3 aside = helper.absoluteVec(new Vec3(1.5, 1, 1.5));
        low.moveTo(aside.x, aside.y, aside.z, 0, 0);
        ServerPlayer high = player(helper);
        setUp(high, 0.6F);
        CPData cp = CPData.get(high);
        // Reuses the Skill object from the first setUp call; both set-ups return the same
        // registered skill.
        SkillContexts.start(high, 1, skill);
        check(helper, !SkillContexts.active(high).isEmpty(), "with exp 0.6 a hopper is a valid target");
        // The overload is compared with overloadCost(0.6), the exp the second player has.
        check(helper, Math.abs(cp.getOverload() - MagMovementRules.overloadCost(0.6F)) < EPS,
                "initial overload should be 42, was " + cp.getOverload());
        SkillContexts.terminateAll(high, TerminationReason.LOGOUT);
        helper.succeed();
    }

    // ---------------------------------------------------------------- dynamic termination

    /** An entity target that disappears ends the pull on the next tick. */
    @GameTest(template = EMPTY)
    public static void entityTargetEndsWhenItDisappears(GameTestHelper helper) {
        floor(helper);
        // The golem stands at TARGET's column centre, straight ahead. spawnWithNoFreeWill keeps it
        // from walking out of view between ticks.
        IronGolem golem = helper.spawnWithNoFreeWill(EntityType.IRON_GOLEM,
                new Vec3(4.5, 1, 6.5));
        ServerPlayer player = player(helper);
        Skill skill = setUp(player, 0.0F);

        SkillContexts.start(player, 1, skill);
        check(helper, !SkillContexts.active(player).isEmpty(), "an iron golem is a valid target");
        tick(player, 2);
        check(helper, !SkillContexts.active(player).isEmpty(), "should keep pulling while the golem exists");

        // Removing the golem makes it disappear, and the next skill tick must end the context.
        golem.discard();
        tick(player, 1);
        check(helper, SkillContexts.active(player).isEmpty(), "a removed target should terminate");
        helper.succeed();
    }

    /** A block target that breaks ends the pull. */
    @GameTest(template = EMPTY)
    public static void brokenBlockTargetEnds(GameTestHelper helper) {
        floor(helper);
        helper.setBlock(TARGET, Blocks.IRON_BLOCK);
        ServerPlayer player = player(helper);
        Skill skill = setUp(player, 0.0F);

        SkillContexts.start(player, 1, skill);
        check(helper, !SkillContexts.active(player).isEmpty(), "start should find the iron block");
        // Replacing the block with air removes the target; one tick later the context must be
        // gone.
        helper.setBlock(TARGET, Blocks.AIR);
        tick(player, 1);
        check(helper, SkillContexts.active(player).isEmpty(), "breaking the target block should terminate");
        helper.succeed();
    }

    // ---------------------------------------------------------------- the defined CP rule

    /** Running out of CP mid-hold ends the pull — one tick is still paid, then it stops. */
    @GameTest(template = EMPTY)
    public static void runningOutOfCpEnds(GameTestHelper helper) {
        floor(helper);
        helper.setBlock(TARGET, Blocks.IRON_BLOCK);
        ServerPlayer player = player(helper);
        Skill skill = setUp(player, 0.0F);
        CPData cp = CPData.get(player);
        // Leave only 20 CP.
        cp.consumeWithForce(player, 0.0F, cp.getCP() - 20.0F);

        // Start charges overload but no CP, so the 20 CP left over is all there is to pay for the
        // ticks.
        SkillContexts.start(player, 1, skill);
        tick(player, 1);
        check(helper, !SkillContexts.active(player).isEmpty(), "one tick should still be paid");
        // On the second tick the CP can no longer cover the cost, and the context must have ended.
        tick(player, 1);
        check(helper, SkillContexts.active(player).isEmpty(), "running out of CP should terminate");
        helper.succeed();
    }
}
