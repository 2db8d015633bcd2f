/*
 * Game tests for the meltdowner skill. Each test builds a stone floor and a fake server player
 * whose packets are dropped, then gives the player the skill with zero exp and full CP. Most tests
 * then drive the charge context from test code through start, KEEP_ALIVE plus tick, and KEY_UP.
 * Results are read back from mob health, block states, cooldown, skill exp, overload and the
 * movement-speed modifier. Any rule change is wrapped in withMobGriefing, so the rule is set back
 * even when a check fails.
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
import com.bribevan.ability.meltdowner.Meltdowner;
import com.bribevan.ability.meltdowner.MeltdownerRules;
import com.bribevan.ability.meltdowner.MeltdownerSkill;
import com.bribevan.network.SkillContextActionPayload;

import io.netty.channel.ChannelHandler;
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
import net.minecraft.server.TickTask;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/** End-to-end tests of 原子崩し (the meltdowner): registration, the early-release
 *  no-op, a real charge-and-fire that hurts a mob and cools down, the block-breaking
 *  mobGriefing gate, the 100-tick charge tolerance, and the out-of-CP rule. */
@GameTestHolder("bribevan")
@PrefixGameTestTemplate(false)
public class MeltdownerSkillGameTests {

    /**
     * Template name given to every test here, together with the float tolerance used when
     * comparing skill values with what MeltdownerRules predicts.
     */
    private static final String EMPTY = "empty";
    private static final float EPS = 1e-3f;

    private static final float UP = -90f;   // looking up
    private static final float DOWN = 90f;  // looking down

    /**
     * Creates a player with a random UUID and the given name, gives it a real Connection and a
     * listener that drops packets, adds it to the level, schedules its removal, and aims it at the
     * test-relative position with the given pitch.
     */
    private static ServerPlayer player(GameTestHelper helper, String name, Vec3 at, float pitch) {
        ServerLevel level = helper.getLevel();
        MinecraftServer server = level.getServer();
        CommonListenerCookie cookie =
                CommonListenerCookie.createInitial(new GameProfile(UUID.randomUUID(), name), false);
        ServerPlayer player = new ServerPlayer(server, level, cookie.gameProfile(), cookie.clientInformation());
        Connection connection = new Connection(PacketFlow.SERVERBOUND);
        // The Connection is placed in an EmbeddedChannel so it has a channel to run on without a
        // network socket; the cleanup task closes this channel.
        EmbeddedChannel channel = new EmbeddedChannel(new ChannelHandler[]{connection});
        player.connection = new QuietListener(server, connection, player, cookie);
        level.addNewPlayer(player);
        // Each test body runs to its end within one call, so a task queued here runs after the
        // test has passed or failed, and takes the fake player and its channel away again.
        server.tell(new TickTask(server.getTickCount(), () -> {
            level.removePlayerImmediately(player, Entity.RemovalReason.DISCARDED);
            channel.close();
        }));
        aim(helper, player, at, pitch);
        return player;
    }

    /**
     * Converts the test-relative position to world coordinates, and sets yaw and head yaw to 0 so
     * only the pitch decides whether the player looks straight up or down.
     */
    private static void aim(GameTestHelper helper, ServerPlayer player, Vec3 at, float pitch) {
        Vec3 pos = helper.absoluteVec(at);
        player.moveTo(pos.x, pos.y, pos.z, 0f, pitch);
        player.setYHeadRot(0f);
    }

    /**
     * Packet listener for the fake player whose send overloads do nothing, so anything the server
     * sends to it goes nowhere.
     */
    private static final class QuietListener extends ServerGamePacketListenerImpl {
        QuietListener(MinecraftServer server, Connection connection, ServerPlayer player,
                      CommonListenerCookie cookie) {
            super(server, connection, player, cookie);
        }

        @Override public void send(Packet<?> packet) { }
        /**
         * Also drops packets sent with a listener, so that listener is never called.
         */
        public void send(Packet<?> packet, PacketSendListener listener) { }
    }

    /** A solid stone floor at y=0 around the test origin. */
    private static void floor(GameTestHelper helper) {
        // Covers x and z from 0 to 8, which takes in every spot used below: the golems at 0.5 and
        // 4.5, the player at 4.5, and the ceiling from 3 to 5.
        for (int x = 0; x < 9; x++) {
            for (int z = 0; z < 9; z++) {
                helper.setBlock(new BlockPos(x, 0, z), Blocks.STONE);
            }
        }
    }

    /** Put the player at a usable level, with the skill learnt at the given exp. */
    private static MeltdownerSkill setUp(ServerPlayer player, float exp) {
        // Every test calls this with exp 0, so any later rise in skill exp can only come from a
        // shot.
        AbilityData ability = AbilityData.get(player);
        ability.setCategory(Meltdowner.ID);
        ability.setLevel(3);
        MeltdownerSkill skill = Meltdowner.MELTDOWNER.get();
        ability.learnSkill(skill.getId());
        ability.setSkillExp(skill.getId(), exp);
        CPData cp = CPData.get(player);
        // CP is activated and then filled, so the start check has CP to spend; the out-of-CP test
        // drains it afterwards.
        cp.setActivated(player, true);
        cp.recoverAll();
        return skill;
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

    /** Apply mobGriefing for the duration of {@code action}, restoring it after,
     *  so one test cannot leak a rule into the next. */
    private static void withMobGriefing(GameTestHelper helper, boolean value, Runnable action) {
        // The old value is read before the change and written back in finally, so a check that
        // throws inside the action still leaves the rule as it was.
        GameRules.BooleanValue rule =
                helper.getLevel().getGameRules().getRule(GameRules.RULE_MOBGRIEFING);
        boolean original = rule.get();
        try {
            rule.set(value, helper.getLevel().getServer());
            action.run();
        } finally {
            rule.set(original, helper.getLevel().getServer());
        }
    }

    // ---- helpers driving the charge context ----

    /** Keep the key held and tick the context, once per tick. */
    private static void hold(ServerPlayer player, int ticks) {
        // Each iteration sends KEEP_ALIVE for context 1 and then ticks once, so hold(player, 10)
        // gives exactly ten held ticks.
        for (int i = 0; i < ticks; i++) {
            SkillContexts.handleAction(player, 1, SkillContextActionPayload.Action.KEEP_ALIVE);
            SkillContexts.tick(player);
        }
    }

    /** Key-up on the charging skill, which is what fires the shot. */
    private static void release(ServerPlayer player) {
        // Context id 1 matches the id used in start and hold.
        SkillContexts.handleAction(player, 1, SkillContextActionPayload.Action.KEY_UP);
    }

    /** Drive a charge of {@code ticks} ticks, then stop holding in the given pitch. */
    private static void chargeAndRelease(GameTestHelper helper, ServerPlayer player,
                                         Skill skill, int ticks, Vec3 at, float pitch) {
        // The player is aimed again just before key-up, so the pitch in effect at release is the
        // one given, whatever happened during the hold.
        check(helper, SkillContexts.start(player, 1, skill) == StartResult.OK,
                "start should be accepted");
        hold(player, ticks);
        aim(helper, player, at, pitch);
        release(player);
    }

    /** Whether the skill actually fired — it enters realize cooldown or gains exp. */
    private static boolean fired(ServerPlayer player, Skill skill) {
        // Slot 0 of the cooldown or any positive exp counts as firing; with exp starting at 0,
        // either is enough.
        return CooldownData.get(player).getRemaining(skill.getId(), 0) > 0
                || AbilityData.get(player).getSkillExp(skill.getId()) > 0f;
    }

    // ---- registration ----

    /** A level-3 skill under scatter bomb, depending on light shield and registered after it. */
    @GameTest(template = EMPTY)
    public static void meltdownerIsRegisteredAtLevel3(GameTestHelper helper) {
        // Checks tree data only: category, level, parent and extra dependency with their 0.8
        // thresholds, GUI position, and registry order.
        Skill skill = Meltdowner.MELTDOWNER.get();

        check(helper, skill.getCategoryId().equals(Meltdowner.ID), "belongs to meltdowner");
        check(helper, skill.getLevel() == 3 && skill.canControl(), "level 3, controllable");
        check(helper, skill.getParent().isPresent()
                        && skill.getParent().get().skill().equals(Meltdowner.SCATTER_BOMB.getId())
                        && Math.abs(skill.getParent().get().minExp() - 0.8f) < EPS,
                "parent: scatter bomb (0.8)");
        check(helper, skill.getExtraDependencies().size() == 1
                && skill.getExtraDependencies().get(0).skill().equals(Meltdowner.LIGHT_SHIELD.getId())
                && Math.abs(skill.getExtraDependencies().get(0).minExp() - 0.8f) < EPS,
                "extra dependency: light shield (0.8)");
        check(helper, skill.getGuiX() == 115 && skill.getGuiY() == 40,
                "tree position should be 115, 40");
        // The registry's integer ids follow registration order, so a smaller id for light shield
        // means it was registered first.
        check(helper, AbilityRegistries.SKILL_REGISTRY.getId(Meltdowner.LIGHT_SHIELD.get())
                < AbilityRegistries.SKILL_REGISTRY.getId(skill),
                "registered after light shield");
        helper.succeed();
    }

    // ---- the early-release no-op ----

    @GameTest(template = EMPTY)
    public static void releasingAt10TicksDoesNotFire(GameTestHelper helper) {
        floor(helper);
        Vec3 at = new Vec3(4.5, 1.0, 4.5);
        ServerPlayer player = player(helper, "test-md-early", at, UP);
        MeltdownerSkill skill = setUp(player, 0f);
        CPData cp = CPData.get(player);

        withMobGriefing(helper, true, () -> {
            check(helper, SkillContexts.start(player, 1, skill) == StartResult.OK,
                    "start should be accepted");
            // Right after start, with exp 0, overload must already equal initialOverload(0).
            check(helper, Math.abs(cp.getOverload() - MeltdownerRules.initialOverload(0f)) < EPS,
                    "initial overload " + cp.getOverload());
            hold(player, 10);
            aim(helper, player, at, UP);
            release(player);
        });

        // Released too early: nothing fires.
        check(helper, SkillContexts.active(player).isEmpty(), "release ends the context");
        // Ten held ticks count as too short, so neither cooldown nor exp may change.
        check(helper, !fired(player, skill), "10 ticks: no shot, no cooldown, no exp");
        // The slowness modifier is looked up by its fixed id; null means the early release removed
        // it.
        check(helper, player.getAttribute(Attributes.MOVEMENT_SPEED)
                        .getModifier(MeltdownerSkill.SLOW_MODIFIER_ID) == null,
                "charge slowness is removed");
        helper.succeed();
    }

    // ---- a real charge-and-fire ----

    @GameTest(template = EMPTY)
    public static void firingAt30TicksHurtsTheMobInLineOnly(GameTestHelper helper) {
        floor(helper);
        // Golems are spawned without AI so they stay put. One stands right under the player; the
        // other is 4 blocks off on both x and z, about 5.66 blocks from the vertical beam.
        IronGolem inLine = helper.spawnWithNoFreeWill(EntityType.IRON_GOLEM, new Vec3(4.5, 1.0, 4.5));
        IronGolem aside = helper.spawnWithNoFreeWill(EntityType.IRON_GOLEM, new Vec3(0.5, 1.0, 0.5));
        float inLineBefore = inLine.getHealth();
        float asideBefore = aside.getHealth();

        // The player stands three blocks above the in-line golem and looks down, so the beam goes
        // through it into the floor.
        Vec3 above = new Vec3(4.5, 4.0, 4.5);
        ServerPlayer player = player(helper, "test-md-hit", above, DOWN);
        MeltdownerSkill skill = setUp(player, 0f);

        // mobGriefing off: the beam must not break anything here, so the floor
        // stays — we are testing damage, not blocks.
        withMobGriefing(helper, false, () ->
                chargeAndRelease(helper, player, skill, 30, above, DOWN));

        // Expected loss is damage(0, 30) times the skill's damage scale; the golem's health must
        // fall by that amount within EPS.
        float expected = MeltdownerRules.damage(0f, 30) * skill.getDamageScale();
        check(helper, Math.abs(inLine.getHealth() - (inLineBefore - expected)) < EPS,
                "in line: " + inLineBefore + " -> " + inLine.getHealth() + ", expected -" + expected);
        check(helper, aside.getHealth() == asideBefore, "a golem 5.6 blocks off the axis must not be hit");

        // It fired: realize cooldown and exp.
        int cooldown = CooldownData.get(player).getRemaining(skill.getId(), 0);
        // For exp 0 and a 30-tick charge, the cooldown must equal cooldown(0, 30) exactly, and exp
        // must equal expGain(30) within 1e-6.
        check(helper, cooldown == MeltdownerRules.cooldown(0f, 30), "cooldown " + cooldown);
        float exp = AbilityData.get(player).getSkillExp(skill.getId());
        check(helper, Math.abs(exp - MeltdownerRules.expGain(30)) < 1e-6f, "exp " + exp);

        // mobGriefing off: the floor stone is not gone.
        check(helper, helper.getBlockState(new BlockPos(4, 0, 4)).is(Blocks.STONE),
                "with mobGriefing off the floor must stay");
        helper.succeed();
    }

    // ---- block breaking follows the gamerule ----

    /** Stone seals the beam path above the player. */
    private static void ceiling(GameTestHelper helper) {
        // A flat stone slab over the player, covering the whole beam corridor.
        for (int x = 3; x <= 5; x++) {
            // A two-block-thick 3x3 slab at y=4 and y=5, three blocks above the player's feet at
            // y=1.
            for (int z = 3; z <= 5; z++) {
                helper.setBlock(new BlockPos(x, 4, z), Blocks.STONE);
                helper.setBlock(new BlockPos(x, 5, z), Blocks.STONE);
            }
        }
    }

    @GameTest(template = EMPTY)
    public static void beamBreaksStoneWithMobGriefing(GameTestHelper helper) {
        floor(helper);
        ceiling(helper);
        Vec3 at = new Vec3(4.5, 1.0, 4.5);
        ServerPlayer player = player(helper, "test-md-break", at, UP);
        MeltdownerSkill skill = setUp(player, 0f);

        withMobGriefing(helper, true, () ->
                chargeAndRelease(helper, player, skill, 30, at, UP));

        check(helper, fired(player, skill), "the shot should have happened");
        // With mobGriefing on, only the centre column straight above the player is checked; it
        // must be air at both heights.
        check(helper, helper.getBlockState(new BlockPos(4, 4, 4)).isAir()
                        && helper.getBlockState(new BlockPos(4, 5, 4)).isAir(),
                "stone above should be gone");
        check(helper, helper.getBlockState(new BlockPos(4, 0, 4)).is(Blocks.STONE),
                "floor under the player stays");
        helper.succeed();
    }

    @GameTest(template = EMPTY)
    public static void beamKeepsStoneWithoutMobGriefing(GameTestHelper helper) {
        floor(helper);
        ceiling(helper);
        Vec3 at = new Vec3(4.5, 1.0, 4.5);
        ServerPlayer player = player(helper, "test-md-nobreak", at, UP);
        MeltdownerSkill skill = setUp(player, 0f);

        withMobGriefing(helper, false, () ->
                chargeAndRelease(helper, player, skill, 30, at, UP));

        // It still fires, but breaks nothing.
        check(helper, fired(player, skill), "the shot should have happened");
        // With mobGriefing off, all nine stones of the lower layer are checked, not only the
        // centre one.
        for (int x = 3; x <= 5; x++) {
            for (int z = 3; z <= 5; z++) {
                check(helper, helper.getBlockState(new BlockPos(x, 4, z)).is(Blocks.STONE),
                        "stone at " + x + ",4," + z + " must stay");
            }
        }
        helper.succeed();
    }

    // ---- the 100-tick charge tolerance ----

    @GameTest(template = EMPTY)
    public static void chargingPast100TicksCancelsWithoutFiring(GameTestHelper helper) {
        floor(helper);
        Vec3 at = new Vec3(4.5, 1.0, 4.5);
        ServerPlayer player = player(helper, "test-md-tolerance", at, UP);
        MeltdownerSkill skill = setUp(player, 0f);
        CPData cp = CPData.get(player);

        withMobGriefing(helper, false, () -> {
            check(helper, SkillContexts.start(player, 1, skill) == StartResult.OK,
                    "start should be accepted");

            // 100 ticks: still holding, still charging — the limit is not reached.
            hold(player, 100);
            check(helper, !SkillContexts.active(player).isEmpty(), "still charging at 100 ticks");
            check(helper, Math.abs(cp.getOverload() - MeltdownerRules.initialOverload(0f)) < 1f,
                    "overload stays fixed while charging: " + cp.getOverload());

            // The 101st tick cancels it outright.
            hold(player, 1);
            check(helper, SkillContexts.active(player).isEmpty(), "cancelled past 100 ticks");

            // Release afterwards: there is no charge left to fire.
            aim(helper, player, at, UP);
            // A key-up with no active context must not fire, so fired stays false below.
            release(player);
        });

        check(helper, !fired(player, skill), "no shot, no cooldown, no exp");
        check(helper, player.getAttribute(Attributes.MOVEMENT_SPEED)
                        .getModifier(MeltdownerSkill.SLOW_MODIFIER_ID) == null,
                "charge slowness is removed");
        helper.succeed();
    }

    // ---- out of CP: no overload gets charged ----

    @GameTest(template = EMPTY)
    public static void withoutCpNoOverloadIsCharged(GameTestHelper helper) {
        floor(helper);
        Vec3 at = new Vec3(4.5, 1.0, 4.5);
        ServerPlayer player = player(helper, "test-md-nocp", at, UP);
        MeltdownerSkill skill = setUp(player, 0f);

        // Drain the CP first.
        CPData cp = CPData.get(player);
        // The current CP amount is passed so that CP reaches exactly zero, which the next line
        // checks.
        cp.consumeWithForce(player, 0f, cp.getCP());
        check(helper, cp.getCP() == 0f, "CP drained");
        // Overload is saved after draining, so only a change made by start would count.
        float overloadBefore = cp.getOverload();

        // The start result is not checked; the test reads the state afterwards instead, with no
        // active context and unchanged overload.
        withMobGriefing(helper, false, () ->
                SkillContexts.start(player, 1, skill));

        check(helper, SkillContexts.active(player).isEmpty(),
                "without CP the charge does not start");
        check(helper, cp.getOverload() == overloadBefore,
                "no overload charged: " + cp.getOverload());
        helper.succeed();
    }
}
