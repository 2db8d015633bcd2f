/*
 * Gametests that run the Mag Manip skill through SkillContexts on a freshly built server player
 * and check the world, the player's data and nearby entities afterwards. Each test lays out the
 * field, creates a player with player(), configures it with setUp() and then calls
 * SkillContexts.start and handleAction with the same context id 1. Checks that must hold at once
 * run straight after those calls. Checks that depend on a thrown or falling block go into
 * helper.succeedWhen, which the framework reruns every tick until they all pass or timeoutTicks
 * runs out. The blocks() and ironBlocks() helpers tell the in-flight and placed states of the
 * block apart.
 */
package com.bribevan.gametest;

import com.mojang.authlib.GameProfile;
import com.bribevan.ability.Skill;
import com.bribevan.ability.context.SkillContexts;
import com.bribevan.ability.context.StartResult;
import com.bribevan.ability.data.AbilityData;
import com.bribevan.ability.data.CPData;
import com.bribevan.ability.data.CooldownData;
import com.bribevan.ability.develop.DevelopResult;
import com.bribevan.ability.develop.DeveloperType;
import com.bribevan.ability.electromaster.Electromaster;
import com.bribevan.ability.electromaster.MagManipRules;
import com.bribevan.entity.MagneticBlockEntity;
import com.bribevan.network.SkillContextActionPayload;

import io.netty.channel.ChannelHandler;
import io.netty.channel.embedded.EmbeddedChannel;

import java.util.List;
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
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Gametests for {@link Electromaster#MAG_MANIP}. They start real {@link SkillContexts} on a test player and check
 * block position, health, CP, overload, cooldown and training exp.
 */
@GameTestHolder("bribevan")
@PrefixGameTestTemplate(false)
public class MagManipGameTests {

    private static final String EMPTY = "empty";
    /**
     * Tolerance for float comparisons of CP, overload and the parent's minExp; the exp cap check
     * in test 2 uses a tighter 1e-6 instead.
     */
    private static final float EPS = 1.0e-3f;
    /**
     * Template-relative target block. The player stands at (4.5, 1, 1.5) looking along +Z at yaw
     * 0, so this block is straight ahead at eye height, about 1.5 blocks away.
     */
    private static final BlockPos NEAR = new BlockPos(4, 2, 3);

    /** Adds a {@link ServerPlayer} with an embedded-channel connection to the test level and places it at {@code (4.5, 1, 1.5)}. */
    private static ServerPlayer player(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        MinecraftServer server = level.getServer();
        // A random UUID gives every test its own player identity, so parallel tests don't collide
        // on one profile.
        CommonListenerCookie cookie = CommonListenerCookie.createInitial(
                new GameProfile(UUID.randomUUID(), "test-magmanip-player"), false);
        ServerPlayer player = new ServerPlayer(server, level, cookie.gameProfile(), cookie.clientInformation());
        // The connection has no socket behind it; the EmbeddedChannel below gives it an in-memory
        // channel so the listener can be built on top of it.
        Connection connection = new Connection(PacketFlow.SERVERBOUND);
        new EmbeddedChannel(connection);
        // Replaces the listener so that packets the server sends to this player go nowhere instead
        // of into the embedded channel.
        player.connection = new QuietListener(server, connection, player, cookie);
        // Adds the player to the level so level-wide entity queries, including the skill's own
        // lookups, can see it.
        level.addNewPlayer(player);
        Vec3 pos = helper.absoluteVec(new Vec3(4.5, 1.0, 1.5)); // template-relative -> absolute level coordinates
        // Pitch 0 and yaw 0 make the player look level along +Z. That is the direction every test
        // places its targets in, so the aim depends on these values.
        player.moveTo(pos.x, pos.y, pos.z, 0f, 0f);
        // Sets head yaw to the body yaw, so both face +Z.
        player.setYHeadRot(0f);
        return player;
    }

    /**
     * A {@link ServerGamePacketListenerImpl} that discards all outgoing packets of the test player.
     */
    private static final class QuietListener extends ServerGamePacketListenerImpl {
        /**
         * Passes everything through to the vanilla constructor; only the send methods differ.
         */
        QuietListener(MinecraftServer server, Connection connection, ServerPlayer player, CommonListenerCookie cookie) {
            super(server, connection, player, cookie);
        }

        /**
         * Leaving the body empty drops the packet, since no client is attached to read it.
         */
        @Override
        public void send(Packet<?> packet) {
        }

        /**
         * The overload with a send listener is also left empty, so packets sent through this path
         * are dropped too.
         */
        public void send(Packet<?> packet, PacketSendListener listener) {
        }
    }

    /** Lays a stone floor over the whole 9x9 field at {@code y == 0}. */
    private static void floor(GameTestHelper helper) {
        // Covers x and z from 0 to 8. Thrown or dropped blocks come to rest on this stone at y ==
        // 1, where ironBlocks() starts counting.
        for (int x = 0; x < 9; x++) {
            for (int z = 0; z < 9; z++) helper.setBlock(new BlockPos(x, 0, z), Blocks.STONE);
        }
    }

    /** Configures the tree state: Electromaster level 2, Mag Manip known with {@code exp}, ability activated. */
    private static Skill setUp(ServerPlayer player, float exp) {
        // Category and level must be set before the skill is learned. Level 2 equals the level
        // that test 1 expects the skill to have.
        AbilityData ability = AbilityData.get(player);
        ability.setCategory(Electromaster.ID);
        ability.setLevel(2);
        Skill skill = Electromaster.MAG_MANIP.get();
        ability.learnSkill(skill.getId());
        // exp is 1 in the throw tests and 0 in the tests that check that no exp is given.
        ability.setSkillExp(skill.getId(), exp);
        // Switched on last, after category and skill are in place, because the tests expect start
        // to act straight away.
        CPData.get(player).setActivated(player, true);
        return skill;
    }

    /**
     * Runs the action with mobGriefing set to value. The finally block restores the earlier value
     * even when the action throws, for example through helper.fail, so later tests on the same
     * level see the normal rule.
     */
    private static void withMobGriefing(GameTestHelper helper, boolean value, Runnable action) {
        GameRules.BooleanValue rule = helper.getLevel().getGameRules().getRule(GameRules.RULE_MOBGRIEFING);
        boolean original = rule.get();
        try {
            rule.set(value, helper.getLevel().getServer());
            action.run();
        } finally {
            rule.set(original, helper.getLevel().getServer());
        }
    }

    /**
     * helper.fail throws, so the first failed check ends a plain test. Inside succeedWhen it
     * instead makes the framework try again next tick.
     */
    private static void check(GameTestHelper helper, boolean condition, String message) {
        if (!condition) helper.fail(message);
    }

    private static List<MagneticBlockEntity> blocks(GameTestHelper helper) {
        // The box runs from (-2,-2,-2) to (11,8,11), beyond the 9x9 field on every side, so a
        // block entity that drifts a little past the edges is still found.
        AABB area = new AABB(
                helper.absolutePos(new BlockPos(-2, -2, -2)).getCenter(),
                helper.absolutePos(new BlockPos(11, 8, 11)).getCenter());
        // Only living entities count. A block that has landed or been discarded no longer shows
        // up, and the tests use that as their "no longer in flight" signal.
        return helper.getLevel().getEntitiesOfClass(MagneticBlockEntity.class, area, e -> e.isAlive());
    }

    /** The player's experience in the given skill. */
    private static float exp(ServerPlayer player, Skill skill) {
        return AbilityData.get(player).getSkillExp(skill.getId());
    }

    // 1: registration

    @GameTest(template = EMPTY)
    public static void magManipIsRegistered(GameTestHelper helper) {
        // Three facts are checked: required level 2, parent mag_movement with minExp 0.5 within
        // EPS, and tree GUI position (204, 33).
        Skill skill = Electromaster.MAG_MANIP.get();
        check(helper, skill.getLevel() == 2, "level should be 2");
        check(helper, skill.getParent().isPresent()
                        && skill.getParent().get().skill().equals(Electromaster.MAG_MOVEMENT.getId())
                        && Math.abs(skill.getParent().get().minExp() - 0.5f) < EPS,
                "parent should be mag_movement (0.5)");
        check(helper, skill.getGuiX() == 204 && skill.getGuiY() == 33, "tree position should be 204, 33");
        helper.succeed();
    }

    // 2: throw hits the first entity and does NOT go through it

    @GameTest(template = EMPTY, timeoutTicks = 100)
    public static void thrownIronHurtsTheFirstZombieOnly(GameTestHelper helper) {
        floor(helper);
        helper.setBlock(NEAR, Blocks.IRON_BLOCK);
        // The zombies have no AI, so they stay on the +Z line. The first is at z 6.5 and the
        // second right behind it at z 8.5, so a block that passed through the first would hit the
        // second.
        Zombie first = helper.spawnWithNoFreeWill(EntityType.ZOMBIE, new Vec3(4.5, 1.0, 6.5));
        Zombie second = helper.spawnWithNoFreeWill(EntityType.ZOMBIE, new Vec3(4.5, 1.0, 8.5));
        first.addEffect(new MobEffectInstance(MobEffects.FIRE_RESISTANCE, 2000)); // keeps sunlight from burning them
        second.addEffect(new MobEffectInstance(MobEffects.FIRE_RESISTANCE, 2000));

        ServerPlayer player = player(helper);
        Skill skill = setUp(player, 1f);

        CPData cp = CPData.get(player);
        // CP is read before start so that the grab can be shown to cost nothing.
        float startCP = cp.getCP();
        check(helper, SkillContexts.start(player, 1, skill) == StartResult.OK, "start should be accepted");
        // A StartResult of OK alone does not prove a grab; only an active context does.
        check(helper, !SkillContexts.active(player).isEmpty(), "an iron block in sight should be grabbed");
        check(helper, helper.getBlockState(NEAR).isAir(), "the grabbed block must leave the world");
        check(helper, blocks(helper).size() == 1, "one magnetic block entity expected");
        check(helper, cp.getCP() == startCP && cp.getOverload() == 0f, "grabbing must be free");

        SkillContexts.handleAction(player, 1, SkillContextActionPayload.Action.KEY_UP); // release -> throw

        check(helper, SkillContexts.active(player).isEmpty(), "releasing ends the context");
        // The expected drop comes from MagManipRules.cpCost at exp 1, the exp setUp gave.
        check(helper, Math.abs(cp.getCP() - (startCP - MagManipRules.cpCost(1f))) < EPS,
                "CP should drop by 270, was " + startCP + " -> " + cp.getCP());
        check(helper, Math.abs(cp.getOverload() - MagManipRules.overloadCost(1f)) < EPS,
                "overload should be 20, was " + cp.getOverload());
        check(helper, CooldownData.get(player).isInCooldown(skill.getId()), "a throw sets the cooldown");
        // The throw's exp gain is checked against the 1.0 cap set in setUp.
        check(helper, Math.abs(exp(player, skill) - 1f) < 1.0e-6f, "exp stays capped at 1");

        // Taken before the block arrives. The second zombie has not been touched yet, so this is
        // its starting health.
        float maxHealth = second.getHealth();
        helper.succeedWhen(() -> {
            // The first two conditions fail until the block has hit and landed. Only then do the
            // stricter checks on the second zombie and the placed block matter.
            if (!(first.getHealth() < first.getMaxHealth())) helper.fail("first zombie not hit yet");
            if (!blocks(helper).isEmpty()) helper.fail("the block should have landed");
            check(helper, second.getHealth() == maxHealth, "the block must stop at the first entity");
            check(helper, ironBlocks(helper) == 1, "the iron block must be placed back in the world");
        });
    }

    // 3: throw into the wall -> the block is placed in front of it

    @GameTest(template = EMPTY, timeoutTicks = 100)
    public static void throwIntoAWallPlacesTheBlock(GameTestHelper helper) {
        floor(helper);
        // 5x4 stone wall at z == 7, head-on; the thrown block is expected to end up at z == 6.
        for (int x = 2; x <= 6; x++) {
            for (int y = 1; y <= 4; y++) helper.setBlock(new BlockPos(x, y, 7), Blocks.STONE);
        }
        helper.setBlock(NEAR, Blocks.IRON_BLOCK);

        ServerPlayer player = player(helper);
        Skill skill = setUp(player, 1f);

        SkillContexts.start(player, 1, skill);
        check(helper, blocks(helper).size() == 1, "the block should be grabbed");
        SkillContexts.handleAction(player, 1, SkillContextActionPayload.Action.KEY_UP);
        check(helper, CooldownData.get(player).isInCooldown(skill.getId()), "should have been thrown");

        helper.succeedWhen(() -> {
            if (!blocks(helper).isEmpty()) helper.fail("still flying");
            // The block lands at z == 6, in front of the z == 7 wall.
            boolean nextToWall = false;
            // The search area is x 3..5 and y 1..3, a little narrower than the wall. It allows for
            // small sideways or vertical offsets of the landing spot while still asking that z ==
            // 6.
            for (int x = 3; x <= 5; x++)
                for (int y = 1; y <= 3; y++)
                    nextToWall |= helper.getBlockState(new BlockPos(x, y, 6)).is(Blocks.IRON_BLOCK);
            check(helper, nextToWall, "the iron block should be placed against the wall (z = 6)");
            check(helper, ironBlocks(helper) == 1, "exactly one iron block expected");
        });
    }

    // 4: no sight -> no target (glass blocks the line of sight)

    @GameTest(template = EMPTY)
    public static void noLineOfSightDoesNotGrab(GameTestHelper helper) {
        floor(helper);
        helper.setBlock(new BlockPos(4, 2, 5), Blocks.IRON_BLOCK);
        // The glass sits at z 4, between the player at z 1.5 and the iron at z 5, on the same line
        // of sight.
        helper.setBlock(new BlockPos(4, 2, 4), Blocks.GLASS);

        ServerPlayer player = player(helper);
        Skill skill = setUp(player, 0f);

        // start still returns OK even though nothing is grabbed; the missing target shows only in
        // the empty context list.
        check(helper, SkillContexts.start(player, 1, skill) == StartResult.OK, "start should be accepted");
        check(helper, SkillContexts.active(player).isEmpty(), "a block behind glass must not be grabbed");
        check(helper, helper.getBlockState(new BlockPos(4, 2, 5)).is(Blocks.IRON_BLOCK), "iron stays in place");
        check(helper, blocks(helper).isEmpty(), "no entity expected");
        helper.succeed();
    }

    // 5: blocks with a block entity (hopper) are not grabbed

    @GameTest(template = EMPTY)
    public static void hopperWithBlockEntityIsNotGrabbed(GameTestHelper helper) {
        floor(helper);
        // Placed where an iron block is grabbed in the other tests, so only the kind of block
        // differs.
        helper.setBlock(NEAR, Blocks.HOPPER);

        ServerPlayer player = player(helper);
        Skill skill = setUp(player, 1f);

        SkillContexts.start(player, 1, skill);
        check(helper, SkillContexts.active(player).isEmpty(), "a hopper (block entity) must not be grabbed");
        check(helper, helper.getBlockState(NEAR).is(Blocks.HOPPER), "the hopper stays");
        check(helper, blocks(helper).isEmpty(), "no entity expected");
        helper.succeed();
    }

    // 6: mobGriefing=false -> the block is not taken away

    @GameTest(template = EMPTY)
    public static void mobGriefingOffDoesNotRemoveTheBlock(GameTestHelper helper) {
        floor(helper);
        helper.setBlock(NEAR, Blocks.IRON_BLOCK);

        ServerPlayer player = player(helper);
        Skill skill = setUp(player, 0f);

        // Only start runs with the rule off; the rule is back to its old value before the checks
        // below.
        withMobGriefing(helper, false, () -> SkillContexts.start(player, 1, skill));

        check(helper, SkillContexts.active(player).isEmpty(), "with mobGriefing off nothing is grabbed");
        check(helper, helper.getBlockState(NEAR).is(Blocks.IRON_BLOCK), "the iron block stays");
        check(helper, blocks(helper).isEmpty(), "no entity expected");
        helper.succeed();
    }

    // 7: release without CP -> a free "put it back"

    @GameTest(template = EMPTY, timeoutTicks = 100)
    public static void releaseWithoutCpPlacesItBackForFree(GameTestHelper helper) {
        floor(helper);
        helper.setBlock(NEAR, Blocks.IRON_BLOCK);

        ServerPlayer player = player(helper);
        Skill skill = setUp(player, 0f);
        CPData cp = CPData.get(player);
        // CP is lowered before startCP is read, so the checks below compare against the reduced
        // amount.
        cp.consumeWithForce(player, 0f, cp.getCP() - 10f); // only 10 CP left

        float startCP = cp.getCP();
        SkillContexts.start(player, 1, skill); // grabbing is free even with 10 CP
        check(helper, blocks(helper).size() == 1, "grabbing needs no CP");

        SkillContexts.handleAction(player, 1, SkillContextActionPayload.Action.KEY_UP); // CP is not enough for the throw
        check(helper, SkillContexts.active(player).isEmpty(), "releasing ends the context");
        // Exact equality is correct here: if nothing is charged, the value must not change at all.
        check(helper, cp.getCP() == startCP && cp.getOverload() == 0f, "nothing must be charged");
        check(helper, !CooldownData.get(player).isInCooldown(skill.getId()), "no cooldown without a throw");
        // setUp gave exp 0, so any gain would show as a value above 0.
        check(helper, exp(player, skill) == 0f, "no exp without a throw");

        // With no throw the block just drops back down; it must reach the floor and become a block
        // again.
        helper.succeedWhen(() -> {
            if (!blocks(helper).isEmpty()) helper.fail("still falling");
            check(helper, ironBlocks(helper) == 1, "the block must be placed back in the world");
        });
    }

    // 8: block from hand — one item of the stack is spent on start

    @GameTest(template = EMPTY)
    public static void blockInHandIsUsedAsAmmo(GameTestHelper helper) {
        floor(helper);
        ServerPlayer player = player(helper);
        Skill skill = setUp(player, 0f);
        // Nothing is placed at NEAR, so the held stack of 3 is the only possible source. One item
        // used leaves 2.
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.IRON_BLOCK, 3));

        SkillContexts.start(player, 1, skill);
        check(helper, !SkillContexts.active(player).isEmpty(), "an iron block in hand should be grabbed");
        check(helper, player.getMainHandItem().getCount() == 2, "one item should be spent");
        List<MagneticBlockEntity> list = blocks(helper);
        check(helper, list.size() == 1 && list.get(0).getBlockState().is(Blocks.IRON_BLOCK),
                "the held entity should carry an iron block");

        // abort the context and remove the held entity
        SkillContexts.handleAction(player, 1, SkillContextActionPayload.Action.KEY_ABORT);
        // The list was filled before the abort, so its entity is still held here and can be
        // removed directly.
        list.get(0).discard();

        helper.succeed();
    }

    // 9: Railgun requires Mag Manip catalyzed to the very end (exp 1.0)

    @GameTest(template = EMPTY)
    public static void railgunNowNeedsMagManipAtFullExp(GameTestHelper helper) {
        ServerPlayer player = player(helper);
        AbilityData data = AbilityData.get(player);
        data.setCategory(Electromaster.ID);
        // Level 4 and Thunder Bolt at 0.3 are set up so that Mag Manip is the only missing
        // dependency.
        data.setLevel(4);
        data.learnSkill(Electromaster.THUNDER_BOLT.getId());
        data.setSkillExp(Electromaster.THUNDER_BOLT.getId(), 0.3f);

        Skill railgun = Electromaster.RAILGUN.get();
        Skill magManip = Electromaster.MAG_MANIP.get();

        // Three steps (not learned, 0.99, 1.0) show that only exp 1.0 meets the requirement for
        // the ADVANCED developer type.
        DevelopResult without = railgun.checkLearn(data, DeveloperType.ADVANCED);
        check(helper, without == DevelopResult.DEPENDENCY_NOT_MET, "expected DEPENDENCY_NOT_MET, was " + without);

        data.learnSkill(magManip.getId());
        data.setSkillExp(magManip.getId(), 0.99f);
        DevelopResult low = railgun.checkLearn(data, DeveloperType.ADVANCED);
        check(helper, low == DevelopResult.DEPENDENCY_NOT_MET, "exp 0.99 is not enough, was " + low);

        data.setSkillExp(magManip.getId(), 1f);
        DevelopResult ok = railgun.checkLearn(data, DeveloperType.ADVANCED);
        check(helper, ok == DevelopResult.OK, "with mag_manip at 1.0 railgun can be learned, was " + ok);
        helper.succeed();
    }

    /** Number of iron blocks in the 9x9 field at {@code 1 <= y < 6}. */
    private static int ironBlocks(GameTestHelper helper) {
        // Counts over x and z from 0 to 8 and y from 1 to 5, leaving out the stone floor at y 0.
        // An iron block that lands outside the field or above y 5 is not counted.
        int count = 0;
        for (int x = 0; x < 9; x++)
            for (int y = 1; y < 6; y++)
                for (int z = 0; z < 9; z++)
                    if (helper.getBlockState(new BlockPos(x, y, z)).is(Blocks.IRON_BLOCK)) count++;
        return count;
    }
}
