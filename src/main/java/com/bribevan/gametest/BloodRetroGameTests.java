/*
 * Game tests for the Blood Retro skill. Most tests lay a 9x9 stone floor and spawn a fake server
 * player facing +Z at relative (4.5, 1, 1.5), then drive the skill context by hand: press starts
 * it, hold sends a keep-alive before each context tick, and key-up releases it. The hit test and
 * the exp-1 test fix the burst's damage, CP, overload, cooldown and exp. The no-target,
 * out-of-reach, wall, non-living and teammate cases share one assertion that nothing was charged.
 * Every condition goes through one helper that fails the test at the first false result.
 */
package com.bribevan.gametest;

import com.mojang.authlib.GameProfile;
import com.bribevan.ability.Skill;
import com.bribevan.ability.context.SkillContexts;
import com.bribevan.ability.context.StartResult;
import com.bribevan.ability.data.AbilityData;
import com.bribevan.ability.data.CPData;
import com.bribevan.ability.data.CooldownData;
import com.bribevan.ability.vecmanip.BloodRetroSkill;
import com.bribevan.ability.vecmanip.VecManip;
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
import net.minecraft.server.ServerScoreboard;
import net.minecraft.server.TickTask;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.scores.PlayerTeam;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Blood Retro tests: damage, CP, overload, cooldown and exp of the burst, the
 * cases that cost nothing, and the movement slowdown while the key is held.
 *
 * <p>The test player has no client to send key presses, so the skill is driven
 * through {@code SkillContexts.start} / {@code handleAction} / {@code tick} directly.
 */
@GameTestHolder("bribevan")
@PrefixGameTestTemplate(false)
public class BloodRetroGameTests {

    /**
     * Name of the structure template every test loads; each test builds what it needs on top of
     * it.
     */
    private static final String EMPTY = "empty";
    /**
     * Context id passed to every start and action call, so keep-alive, key-up and abort reach the
     * context that press opened.
     */
    private static final int ID = 1;
    /**
     * Tolerance for float health and CP comparisons, where float arithmetic may not land on the
     * exact value.
     */
    private static final float EPS = 1.0E-3f;

    /** One block in front of the player. */
    private static final Vec3 NEAR = new Vec3(4.5, 1.0, 2.5);

    // --- fresh fakeplayer -------------------------------------------------------

    private static ServerPlayer player(GameTestHelper helper) {
        // Builds a server player with a random UUID and a name with a random six-character suffix,
        // so two players in one test, as in the teammate case, get separate profiles.
        ServerLevel level = helper.getLevel();
        MinecraftServer server = level.getServer();
        CommonListenerCookie cookie = CommonListenerCookie.createInitial(
                new GameProfile(UUID.randomUUID(), "test-br-" + UUID.randomUUID().toString().substring(0, 6)), false);
        ServerPlayer p = new ServerPlayer(server, level, cookie.gameProfile(), cookie.clientInformation());
        Connection connection = new Connection(PacketFlow.SERVERBOUND);
        // Adds the connection as a handler of an in-memory Netty channel, so the connection has a
        // channel without any real network.
        new EmbeddedChannel(connection);
        // Installs the listener that discards outgoing packets, since no client exists to receive
        // them.
        p.connection = new QuietListener(server, connection, p, cookie);
        level.addNewPlayer(p);
        // Every test here finishes within the tick it starts in, so a task queued for after this
        // tick takes the player out of the level again once the test is over.
        server.tell(new TickTask(server.getTickCount(),
                () -> level.removePlayerImmediately(p, Entity.RemovalReason.DISCARDED)));
        // The spawn stands on the stone floor at y 0. Yaw 0 faces +Z, so a larger z lies ahead: z
        // 2.5 is one block away and z 6.5 is five.
        Vec3 spawn = helper.absoluteVec(new Vec3(4.5, 1.0, 1.5));
        p.moveTo(spawn.x, spawn.y, spawn.z, 0, 0);
        p.setYHeadRot(0);
        return p;
    }

    /**
     * Listener whose two send overloads both discard the packet instead of writing it to the
     * connection.
     */
    private static final class QuietListener extends ServerGamePacketListenerImpl {
        QuietListener(MinecraftServer server, Connection connection, ServerPlayer p, CommonListenerCookie cookie) {
            super(server, connection, p, cookie);
        }

        @Override public void send(Packet<?> packet) { }
        public void send(Packet<?> packet, PacketSendListener listener) { }
    }

    // --- helpers ----------------------------------------------------------------

    private static void floor(GameTestHelper helper) {
        // Stone at relative y 0 for x and z from 0 to 8, under the spawn and under every mob
        // position used below.
        for (int x = 0; x < 9; x++) {
            for (int z = 0; z < 9; z++) {
                helper.setBlock(new BlockPos(x, 0, z), Blocks.STONE);
            }
        }
    }

    private static void check(GameTestHelper helper, boolean ok, String message) {
        // helper.fail throws, so the first failing check ends the test and the later checks and
        // succeed are never reached.
        if (!ok) {
            helper.fail(message);
        }
    }

    /** Vector manipulation at level 4, blood_retro learned at the given exp, CP activated and full. */
    private static Skill setUp(ServerPlayer player, float exp) {
        // The caller picks the exp because damage and cooldown depend on it: 30 damage and
        // cooldown 90 at exp 0, 60 and 40 at exp 1. recoverAll fills CP, so any charge shows up as
        // a drop from the full value.
        AbilityData ability = AbilityData.get(player);
        ability.setCategory(VecManip.ID);
        ability.setLevel(4);
        Skill skill = VecManip.BLOOD_RETRO.get();
        ability.learnSkill(skill.getId());
        ability.setSkillExp(skill.getId(), exp);
        CPData cp = CPData.get(player);
        cp.setActivated(player, true);
        cp.recoverAll();
        return skill;
    }

    /** Press the key: starts the context. */
    private static void press(GameTestHelper helper, ServerPlayer player, Skill skill) {
        // Fails the test unless start returns OK, so a shot is never skipped silently.
        check(helper, SkillContexts.start(player, ID, skill) == StartResult.OK, "start should be accepted");
    }

    private static void hold(ServerPlayer player, int ticks) {
        // Sends a keep-alive before each tick, as a held key would. The count is exact: hold(29)
        // followed by hold(1) reaches tick 30.
        for (int i = 0; i < ticks; i++) {
            SkillContexts.handleAction(player, ID, SkillContextActionPayload.Action.KEEP_ALIVE);
            SkillContexts.tick(player);
        }
    }

    /** Press, hold for {@code ticks} ticks, release: one shot. */
    private static void shoot(GameTestHelper helper, ServerPlayer player, Skill skill, int ticks) {
        press(helper, player, skill);
        hold(player, ticks);
        // The checks after shoot read the results right away, so the release has to apply the
        // burst within this call.
        SkillContexts.handleAction(player, ID, SkillContextActionPayload.Action.KEY_UP);
    }

    private static boolean slowed(ServerPlayer player) {
        // The slowdown counts as present whenever the movement-speed attribute carries a modifier
        // with the skill's id, whatever its amount.
        return player.getAttribute(Attributes.MOVEMENT_SPEED).getModifier(BloodRetroSkill.SLOW_MODIFIER_ID) != null;
    }

    // --- the tests --------------------------------------------------------------

    @GameTest(template = EMPTY)
    public static void registeredAtLevel4(GameTestHelper helper) {
        // Needs no player and no floor; it reads only the registered skill's level, control flag,
        // parent, tree position and icon path.
        Skill skill = VecManip.BLOOD_RETRO.get();
        check(helper, skill.getLevel() == 4 && skill.canControl(), "level 4, controllable");
        // An absent parent maps to false, so it fails the same way a wrong parent does.
        check(helper, skill.getParent()
                .map(p -> p.skill().equals(VecManip.skillId("dir_blast")) && p.minExp() == 0.0f)
                .orElse(false), "parent dir_blast at 0.0");
        check(helper, skill.getGuiX() == 204 && skill.getGuiY() == 83, "gui position 204, 83");
        check(helper, skill.getIcon().getPath().equals("textures/skill/vecmanip/blood_retro.png"),
                "icon " + skill.getIcon());
        helper.succeed();
    }

    /** The burst at exp 0: damage on the target, CP, overload, cooldown and exp charged. */
    @GameTest(template = EMPTY)
    public static void hitsTheMobAndCharges(GameTestHelper helper) {
        floor(helper);
        ServerPlayer player = player(helper);
        Skill skill = setUp(player, 0.0f);
        IronGolem golem = helper.spawnWithNoFreeWill(EntityType.IRON_GOLEM, NEAR);
        float before = golem.getHealth();
        float cpBefore = CPData.get(player).getCP();

        // Three held ticks, then the release, with the golem one block ahead.
        shoot(helper, player, skill, 3);

        // Health lost is before minus after; a golem at 100 must end near 70.
        check(helper, Math.abs(before - golem.getHealth() - 30.0f) < EPS,
                "30 damage, lost " + (before - golem.getHealth()));
        // CP is checked as a drop from the full value read before the shot, with a looser
        // tolerance of 0.5.
        check(helper, Math.abs(cpBefore - CPData.get(player).getCP() - 280.0f) < 0.5f, "CP charged (280 at exp 0)");
        check(helper, Math.abs(CPData.get(player).getOverload() - 55.0f) < 0.5f, "overload 55");
        check(helper, CooldownData.get(player).getRemaining(skill.getId(), 0) == 90, "cooldown 90");
        // Exp started at 0, so the stored value is the whole gain from one shot.
        check(helper, Math.abs(AbilityData.get(player).getSkillExp(skill.getId()) - 0.002f) < 1.0E-6f, "exp +0.002");
        check(helper, !slowed(player), "slowdown removed");
        helper.succeed();
    }

    /** No target: the player pays nothing at all. */
    @GameTest(template = EMPTY)
    public static void noTargetCostsNothing(GameTestHelper helper) {
        // No entity is spawned, so nothing stands ahead of the player.
        floor(helper);
        ServerPlayer player = player(helper);
        Skill skill = setUp(player, 0.0f);
        float cpBefore = CPData.get(player).getCP();

        shoot(helper, player, skill, 3);

        assertNothingHappened(helper, player, skill, cpBefore);
        check(helper, !slowed(player), "slowdown removed");
        helper.succeed();
    }

    /** A target five blocks ahead is out of reach: nothing at all. */
    @GameTest(template = EMPTY)
    public static void aTargetOutOfReachCostsNothing(GameTestHelper helper) {
        floor(helper);
        ServerPlayer player = player(helper);
        Skill skill = setUp(player, 0.0f);
        // z 6.5 is five blocks past the player at z 1.5, which the test expects to be beyond
        // reach.
        IronGolem golem = helper.spawnWithNoFreeWill(EntityType.IRON_GOLEM, new Vec3(4.5, 1.0, 6.5));
        float before = golem.getHealth();
        float cpBefore = CPData.get(player).getCP();

        shoot(helper, player, skill, 3);

        check(helper, golem.getHealth() == before, "no damage out of reach");
        assertNothingHappened(helper, player, skill, cpBefore);
        helper.succeed();
    }

    /** A wall between the player and the target: the burst must not go through it. */
    @GameTest(template = EMPTY)
    public static void aWallBlocksTheBurst(GameTestHelper helper) {
        floor(helper);
        ServerPlayer player = player(helper);
        Skill skill = setUp(player, 0.0f);
        // A stone wall across z 2, from x 2 to 7 and y 1 to 4, stands between the player at z 1.5
        // and the golem at z 3.5.
        for (int y = 1; y <= 4; y++) {
            for (int x = 2; x <= 7; x++) {
                helper.setBlock(new BlockPos(x, y, 2), Blocks.STONE);
            }
        }
        IronGolem golem = helper.spawnWithNoFreeWill(EntityType.IRON_GOLEM, new Vec3(4.5, 1.0, 3.5));
        float before = golem.getHealth();
        float cpBefore = CPData.get(player).getCP();

        shoot(helper, player, skill, 3);

        check(helper, golem.getHealth() == before, "no damage through the wall");
        assertNothingHappened(helper, player, skill, cpBefore);
        helper.succeed();
    }

    /** An entity that is no LivingEntity is ignored, without an error. */
    @GameTest(template = EMPTY)
    public static void aNonLivingEntityIsIgnoredWithoutError(GameTestHelper helper) {
        floor(helper);
        ServerPlayer player = player(helper);
        Skill skill = setUp(player, 0.0f);
        // The minecart is placed at the same spot as NEAR. Only its not being a living entity
        // separates this case from the hit test.
        Entity minecart = helper.spawn(EntityType.MINECART, new Vec3(4.5, 1.0, 2.5));
        float cpBefore = CPData.get(player).getCP();

        shoot(helper, player, skill, 3);

        // isAlive shows only that the minecart was not destroyed.
        check(helper, minecart.isAlive(), "the minecart is untouched");
        assertNothingHappened(helper, player, skill, cpBefore);
        helper.succeed();
    }

    /** No CP: the key is rejected -- no damage, no cooldown, no slowdown. */
    @GameTest(template = EMPTY)
    public static void withoutCpTheKeyIsRejected(GameTestHelper helper) {
        floor(helper);
        ServerPlayer player = player(helper);
        Skill skill = setUp(player, 0.0f);
        // Drains CP with a very large amount before the shot. The checks below then expect no
        // damage, no cooldown and no slowdown left over.
        CPData.get(player).consumeWithForce(player, 0.0f, 1.0E9f);
        IronGolem golem = helper.spawnWithNoFreeWill(EntityType.IRON_GOLEM, NEAR);
        float before = golem.getHealth();

        shoot(helper, player, skill, 3);

        check(helper, golem.getHealth() == before, "no damage without CP");
        check(helper, !CooldownData.get(player).isInCooldown(skill.getId()), "no cooldown");
        check(helper, !slowed(player), "no slowdown left");
        helper.succeed();
    }

    /** A teammate with friendly fire off is no target, even though he stands in the way. */
    @GameTest(template = EMPTY)
    public static void protectedPlayerCostsNothing(GameTestHelper helper) {
        floor(helper);
        ServerPlayer player = player(helper);
        Skill skill = setUp(player, 0.0f);
        // A second fake player, moved one block ahead to NEAR.
        ServerPlayer victim = player(helper);
        Vec3 absolute = helper.absoluteVec(NEAR);
        victim.moveTo(absolute.x, absolute.y, absolute.z, 0, 0);

        ServerScoreboard scoreboard = helper.getLevel().getScoreboard();
        // The random suffix keeps the team name unique.
        PlayerTeam team = scoreboard.addPlayerTeam("br_pvp_" + UUID.randomUUID().toString().substring(0, 8));
        // Friendly fire off, on a team both players join, is what makes the victim protected.
        team.setAllowFriendlyFire(false);
        scoreboard.addPlayerToTeam(player.getScoreboardName(), team);
        scoreboard.addPlayerToTeam(victim.getScoreboardName(), team);
        float cpBefore = CPData.get(player).getCP();
        // The finally block removes the team even when a check fails and throws, so the team does
        // not stay on the level's scoreboard.
        try {
            float before = victim.getHealth();
            shoot(helper, player, skill, 3);
            check(helper, victim.getHealth() == before, "a protected player must not be hurt");
            assertNothingHappened(helper, player, skill, cpBefore);
        } finally {
            scoreboard.removePlayerTeam(team);
        }
        helper.succeed();
    }

    /** The slowdown grows while held and is always removed when the context ends. */
    @GameTest(template = EMPTY)
    public static void slowdownGrowsWhileHeldAndAlwaysEnds(GameTestHelper helper) {
        floor(helper);
        ServerPlayer player = player(helper);
        Skill skill = setUp(player, 0.0f);
        // Base speed is read before press, so it can be compared once the slowdown is gone.
        double base = player.getAttributeValue(Attributes.MOVEMENT_SPEED);

        press(helper, player, skill);
        check(helper, slowed(player), "slowed on press");
        // Twenty held ticks, after which the modifier amount is expected to be -0.93.
        hold(player, 20);
        AttributeModifier modifier = player.getAttribute(Attributes.MOVEMENT_SPEED)
                .getModifier(BloodRetroSkill.SLOW_MODIFIER_ID);
        // Both checks can hold only if the modifier scales speed as base × (1 − 0.93) = base ×
        // 0.07.
        check(helper, modifier != null && Math.abs(modifier.amount() + 0.93) < 1.0E-9,
                "-0.93 after 20 ticks, was " + (modifier == null ? "none" : modifier.amount()));
        // Near-full slowdown: the player moves at 7 % of the base speed.
        check(helper, Math.abs(player.getAttributeValue(Attributes.MOVEMENT_SPEED) - base * 0.07) < 1.0E-9,
                "7 % of the base speed");

        // Abort instead of key-up, to show that this path also removes the slowdown and restores
        // the base speed.
        SkillContexts.handleAction(player, ID, SkillContextActionPayload.Action.KEY_ABORT);
        check(helper, !slowed(player), "slowdown removed on abort");
        check(helper, Math.abs(player.getAttributeValue(Attributes.MOVEMENT_SPEED) - base) < 1.0E-9,
                "base speed back");
        helper.succeed();
    }

    /** Held long enough, the burst fires on its own at 30 ticks. */
    @GameTest(template = EMPTY)
    public static void releasesByItselfAtThirtyTicks(GameTestHelper helper) {
        floor(helper);
        ServerPlayer player = player(helper);
        Skill skill = setUp(player, 0.0f);
        IronGolem golem = helper.spawnWithNoFreeWill(EntityType.IRON_GOLEM, NEAR);
        float before = golem.getHealth();

        press(helper, player, skill);
        // After 29 held ticks the context must still exist and the golem must be unhurt. The next
        // single tick is the 30th.
        hold(player, 29);
        check(helper, SkillContexts.find(player, skill).isPresent() && golem.getHealth() == before,
                "still charging at 29 ticks");
        hold(player, 1);

        // find returns empty because the context ended on its own; no key-up was sent.
        check(helper, SkillContexts.find(player, skill).isEmpty(), "the context ended by itself at 30 ticks");
        check(helper, Math.abs(before - golem.getHealth() - 30.0f) < EPS, "the burst fired");
        // The slowdown is gone after the release.
        check(helper, !slowed(player), "slowdown removed");
        helper.succeed();
    }

    /** At exp 1 the burst deals 60 damage and the cooldown drops to 40. */
    @GameTest(template = EMPTY)
    public static void damageGrowsWithExp(GameTestHelper helper) {
        floor(helper);
        ServerPlayer player = player(helper);
        // Exp 1 instead of 0. Together with hitsTheMobAndCharges, this fixes the values at both
        // exp 0 and exp 1.
        Skill skill = setUp(player, 1.0f);
        IronGolem golem = helper.spawnWithNoFreeWill(EntityType.IRON_GOLEM, NEAR);
        float before = golem.getHealth();

        shoot(helper, player, skill, 3);

        check(helper, Math.abs(before - golem.getHealth() - 60.0f) < EPS,
                "60 damage at exp 1, lost " + (before - golem.getHealth()));
        check(helper, CooldownData.get(player).getRemaining(skill.getId(), 0) == 40, "cooldown 40");
        helper.succeed();
    }

    // --- shared assertion --------------------------------------------------------

    private static void assertNothingHappened(GameTestHelper helper, ServerPlayer player,
                                              Skill skill, float cpBefore) {
        // CP may be equal to or higher than before, but it must not fall by more than EPS.
        check(helper, CPData.get(player).getCP() >= cpBefore - EPS, "no CP charged");
        check(helper, CPData.get(player).getOverload() == 0.0f, "no overload");
        check(helper, !CooldownData.get(player).isInCooldown(skill.getId()), "no cooldown");
        // An exact 0 works because every caller passes exp 0 to setUp.
        check(helper, AbilityData.get(player).getSkillExp(skill.getId()) == 0.0f, "no exp");
    }
}
