/*
 * Game tests that run the Thunder Bolt skill on a live server level and check its effects. Each
 * test builds a mock player with player(), lays a stone floor with floor(), and grants the skill
 * with setUpThunderBolt(). Zombies without AI serve as targets. A test then either starts the
 * skill through SkillContexts or calls ThunderBoltSkill.aim and aoeTargets directly. Damage, CP,
 * overload, cooldown and exp are read back from AbilityData, CPData and CooldownData and compared
 * with ThunderBoltRules. check() fails the test through helper.fail on the first false condition.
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
import com.bribevan.ability.electromaster.ThunderBoltRules;
import com.bribevan.ability.electromaster.ThunderBoltSkill;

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
import net.minecraft.server.TickTask;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Game tests for Thunder Bolt.
 *
 * <p>They start the skill through {@link SkillContexts#start} as a client request would, with
 * zombies in the test world as targets, and check damage, costs, cooldown and experience.
 *
 * <p>Each test uses its own mock player standing on a stone floor.
 */
@GameTestHolder("bribevan")
@PrefixGameTestTemplate(false)
public class ThunderBoltGameTests {
    private static final String EMPTY = "empty";
    /**
     * Tolerance for float comparisons of CP, overload and dependency thresholds; the exp checks
     * use a tighter 1e-6.
     */
    private static final float EPS = 0.001f;

    /**
     * Builds a ServerPlayer with no real client and places it in the test level. The connection is
     * assigned before addNewPlayer, so packets sent while the player joins already go to
     * QuietListener.
     */
    private static ServerPlayer player(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        MinecraftServer server = level.getServer();
        // A random UUID keeps each mock player distinct from the others added to the same level.
        GameProfile profile = new GameProfile(UUID.randomUUID(), "test-mock-player");
        CommonListenerCookie cookie = CommonListenerCookie.createInitial(profile, false);

        ServerPlayer player = new ServerPlayer(server, level, cookie.gameProfile(), cookie.clientInformation());
        // A dummy channel so the connection has something to attach to; outgoing packets are dropped by QuietListener.
        Connection connection = new Connection(PacketFlow.SERVERBOUND);
        // Passing the connection to the EmbeddedChannel registers it there as a handler, so it is
        // bound to a channel.
        EmbeddedChannel channel = new EmbeddedChannel(connection);
        player.connection = new QuietListener(server, connection, player, cookie);
        level.addNewPlayer(player);
        // Every test body here runs to its end within one call, so this task runs after the test
        // has passed or failed, and removes the mock player and closes its channel.
        server.tell(new TickTask(server.getTickCount(), () -> {
            level.removePlayerImmediately(player, Entity.RemovalReason.DISCARDED);
            channel.close();
        }));

        // Relative (4.5, 1.0, 1.5) is the centre of column x=4, z=1, standing on the floor at y=0.
        // Yaw 0 faces +z, so the player looks along x=4.5 towards the zombies spawned at z=4.5 and
        // z=6.5.
        Vec3 feet = helper.absoluteVec(new Vec3(4.5, 1.0, 1.5));
        player.moveTo(feet.x, feet.y, feet.z, 0F, 0F);
        player.setYHeadRot(0F);
        return player;
    }

    /** Outgoing packets are not sent. */
    private static final class QuietListener extends ServerGamePacketListenerImpl {
        /**
         * Passes everything to the vanilla listener unchanged; only the two send overloads differ.
         */
        QuietListener(MinecraftServer server, Connection connection, ServerPlayer player, CommonListenerCookie cookie) {
            super(server, connection, player, cookie);
        }

        /**
         * Both send overloads are overridden with empty bodies, so no packet reaches the embedded
         * channel, whichever overload the server calls.
         */
        @Override
        public void send(Packet<?> packet) {
        }

        @Override
        public void send(Packet<?> packet, PacketSendListener listener) {
        }
    }

    /**
     * Covers relative x and z 0..8 at y=0, which includes the player's spot and every zombie
     * position used in these tests.
     */
    private static void floor(GameTestHelper helper) {
        for (int x = 0; x < 9; x++)
            for (int z = 0; z < 9; z++)
                helper.setBlock(new BlockPos(x, 0, z), Blocks.STONE);
    }

    /** A level-4 electromaster with Thunder Bolt learned and CP activated. */
    private static Skill setUpThunderBolt(ServerPlayer player) {
        // Level 4 matches the skill's own level, which thunderBoltIsRegisteredInTheTree checks.
        AbilityData ability = AbilityData.get(player);
        ability.setCategory(Electromaster.ID);
        ability.setLevel(4);
        Skill bolt = Electromaster.THUNDER_BOLT.get();
        ability.learnSkill(bolt.getId());
        CPData.get(player).setActivated(player, true);
        return bolt;
    }

    /**
     * helper.fail throws, so the first failing check ends the test and later checks do not run.
     */
    private static void check(GameTestHelper helper, boolean condition, String message) {
        if (!condition) helper.fail(message);
    }

    @GameTest(template = EMPTY)
    public static void thunderBoltIsRegisteredInTheTree(GameTestHelper helper) {
        // Needs no player or world: it only reads the registered skill definition.
        Skill bolt = Electromaster.THUNDER_BOLT.get();

        check(helper, bolt.getLevel() == 4, "level should be 4");
        // The parent's minExp is compared exactly because 0f is exact; the 0.7 dependency below
        // uses EPS.
        check(helper, bolt.getParent().isPresent()
                        && bolt.getParent().get().skill().equals(Electromaster.ARC_GEN.getId())
                        && bolt.getParent().get().minExp() == 0f,
                "parent should be arc_gen (0.0)");
        check(helper, bolt.getExtraDependencies().size() == 1
                        && bolt.getExtraDependencies().get(0).skill().equals(Electromaster.CHARGING.getId())
                        && Math.abs(bolt.getExtraDependencies().get(0).minExp() - 0.7f) < EPS,
                "dependency should be charging (0.7)");
        check(helper, bolt.getGuiX() == 86 && bolt.getGuiY() == 67, "tree position should be 86, 67");
        helper.succeed();
    }

    @GameTest(template = EMPTY)
    public static void thunderBoltHurtsTargetAndAreaAndSpendsResources(GameTestHelper helper) {
        floor(helper);
        ServerPlayer player = player(helper);
        Skill bolt = setUpThunderBolt(player);

        // Same x as the player and three blocks ahead along +z, so a level shot at yaw 0 meets
        // this zombie first.
        Zombie direct = helper.spawnWithNoFreeWill(EntityType.ZOMBIE, new Vec3(4.5, 1, 4.5));
        // Close enough to the direct target to be inside the area.
        Zombie nearby = helper.spawnWithNoFreeWill(EntityType.ZOMBIE, new Vec3(7.5, 1, 6.5));
        float directBefore = direct.getHealth();
        float nearbyBefore = nearby.getHealth();

        CPData cp = CPData.get(player);
        float cpBefore = cp.getCP();

        // The whole shot runs inside this call, so its damage, costs and exp can be checked on the
        // next lines.
        StartResult result = SkillContexts.start(player, 1, bolt);
        check(helper, result == StartResult.OK, "start should be accepted, was " + result);
        // A single shot hurts both the direct target and the mob in the area.
        check(helper, direct.getHealth() <= directBefore - 9f,
                "direct target should lose ~10 health, had "
                        + directBefore + " now " + direct.getHealth());
        // Accepts 5.5 to 6.01 lost health, a narrow window around 6 area damage.
        check(helper, nearby.getHealth() <= nearbyBefore - 5.5f
                        && nearby.getHealth() >= nearbyBefore - 6.01f,
                "nearby mob should lose ~6 (area damage), had "
                        + nearbyBefore + " now " + nearby.getHealth());
        // Costs are taken at exp 0f, the player's exp before the shot; the message's 280 is that
        // cost.
        check(helper, Math.abs(cp.getCP() - (cpBefore - ThunderBoltRules.cpCost(0f))) < EPS,
                "CP should drop by 280, was " + cpBefore + " -> " + cp.getCP());
        // A new player starts with no overload, so after one shot the overload equals the shot's
        // overload cost.
        check(helper, Math.abs(cp.getOverload() - ThunderBoltRules.overloadCost(0f)) < EPS,
                "overload should be 50, was " + cp.getOverload());
        check(helper, CooldownData.get(player).isInCooldown(bolt.getId()), "cooldown should be set");
        float exp = AbilityData.get(player).getSkillExp(bolt.getId());
        // A hit on a target gives 0.005 exp, against 0.003 for an empty shot in
        // thunderBoltWithNobodyGivesEmptyExp.
        check(helper, Math.abs(exp - 0.005f) < 1e-6f,
                "effective hit gives 0.005, was " + exp);
        check(helper, SkillContexts.active(player).isEmpty(), "context should have terminated itself");

        // A second shot right away is blocked by the cooldown.
        check(helper, SkillContexts.validateStart(player, bolt) == StartResult.COOLDOWN,
                "second shot should be rejected by cooldown");
        helper.succeed();
    }

    @GameTest(template = EMPTY)
    public static void areaExcludesCasterAndDirectTarget(GameTestHelper helper) {
        floor(helper);
        ServerPlayer player = player(helper);
        setUpThunderBolt(player);
        Zombie direct = helper.spawnWithNoFreeWill(EntityType.ZOMBIE, new Vec3(4.5, 1, 4.5));
        Zombie nearby = helper.spawnWithNoFreeWill(EntityType.ZOMBIE, new Vec3(7.5, 1, 6.5));

        // Aim and area are called directly, without starting the skill, so no CP, cooldown or exp
        // is involved.
        ThunderBoltSkill.Target target = ThunderBoltSkill.aim(player);
        check(helper, target.direct() == direct, "aim should pick the zombie in front, got " + target.direct());
        check(helper, target.point().distanceTo(direct.getEyePosition()) < EPS,
                "impact point should be the target's eyes");

        // The nearby zombie is offset (3, 0, 2) from the direct one, about 3.6 blocks
        // horizontally, and the test expects it inside the area.
        List<LivingEntity> aoe = ThunderBoltSkill.aoeTargets(player, target);
        check(helper, aoe.contains(nearby), "area should contain the nearby zombie: " + aoe);
        check(helper, !aoe.contains(direct) && !aoe.contains(player), "area must exclude the direct target and the caster");
        helper.succeed();
    }

    @GameTest(template = EMPTY)
    public static void waterDoesNotStopTheBolt(GameTestHelper helper) {
        floor(helper);
        ServerPlayer player = player(helper);
        setUpThunderBolt(player);
        // A wall of water between the caster and the target.
        for (int y = 1; y <= 4; y++)
            for (int x = 3; x <= 6; x++)
                helper.setBlock(new BlockPos(x, y, 3), Blocks.WATER);
        // The wall fills x 3..6 and y 1..4 at z=3, right across the line from the player's eyes
        // (about y 2.6) to this zombie at z=6.5.
        Zombie zombie = helper.spawnWithNoFreeWill(EntityType.ZOMBIE, new Vec3(4.5, 1, 6.5));

        check(helper, ThunderBoltSkill.aim(player).direct() == zombie, "the bolt should go through water");
        helper.succeed();
    }

    @GameTest(template = EMPTY)
    public static void thunderBoltWithNobodyGivesEmptyExp(GameTestHelper helper) {
        floor(helper);
        ServerPlayer player = player(helper);
        Skill bolt = setUpThunderBolt(player);

        // Nobody around: the player is lifted and aims straight up into open air.
        player.moveTo(player.getX(), player.getY() + 40.0, player.getZ(), 0F, -90F);
        // Even with nothing hit, aim still returns a target with an impact point, which aoeTargets
        // receives.
        ThunderBoltSkill.Target target = ThunderBoltSkill.aim(player);
        check(helper, ThunderBoltSkill.aoeTargets(player, target).isEmpty(), "nobody should be near the impact point");

        // The start is accepted and the shot still fires, which the exp and cooldown checks below
        // confirm.
        StartResult result = SkillContexts.start(player, 1, bolt);
        check(helper, result == StartResult.OK, "start should be accepted");
        float exp = AbilityData.get(player).getSkillExp(bolt.getId());
        check(helper, Math.abs(exp - 0.003f) < 1e-6f,
                "empty shot gives 0.003, was " + exp);
        check(helper, CooldownData.get(player).isInCooldown(bolt.getId()), "empty shot still sets cooldown");
        helper.succeed();
    }

    @GameTest(template = EMPTY)
    public static void thunderBoltWithoutCpDoesNothing(GameTestHelper helper) {
        floor(helper);
        ServerPlayer player = player(helper);
        Skill bolt = setUpThunderBolt(player);
        CPData cp = CPData.get(player);
        cp.consumeWithForce(player, 0f, cp.getCP() - 100f); // There are 100 CP left, the beam costs 280.

        Zombie zombie = helper.spawnWithNoFreeWill(EntityType.ZOMBIE, new Vec3(4.5, 1, 4.5));
        float before = zombie.getHealth();

        StartResult result = SkillContexts.start(player, 1, bolt);
        // validateStart does not test CP, so the start is accepted and the shot fails inside the
        // context instead.
        check(helper, result == StartResult.OK, "start itself is accepted");
        // Exact equality is used because no damage at all is allowed.
        check(helper, zombie.getHealth() == before, "without CP the zombie must not be hurt");
        check(helper, !CooldownData.get(player).isInCooldown(bolt.getId()), "no cooldown when nothing was spent");
        check(helper, AbilityData.get(player).getSkillExp(bolt.getId()) == 0f, "no exp when nothing was spent");
        check(helper, SkillContexts.active(player).isEmpty(), "context should have terminated");
        helper.succeed();
    }

    @GameTest(template = EMPTY)
    public static void thunderBoltRejectedWithoutCategoryOrLearning(GameTestHelper helper) {
        // No floor or skill setup is needed, since nothing is fired.
        ServerPlayer player = player(helper);
        Skill bolt = Electromaster.THUNDER_BOLT.get();

        // A fresh player has no category, so validation stops at the category check.
        StartResult noCategory = SkillContexts.validateStart(player, bolt);
        check(helper, noCategory == StartResult.WRONG_CATEGORY, "expected WRONG_CATEGORY, was " + noCategory);

        AbilityData ability = AbilityData.get(player);
        ability.setCategory(Electromaster.ID);
        ability.setLevel(4);
        CPData.get(player).setActivated(player, true);

        // With category, level and CP set but the skill not learned, validation now stops at the
        // learning check.
        StartResult notLearned = SkillContexts.validateStart(player, bolt);
        check(helper, notLearned == StartResult.NOT_LEARNED, "expected NOT_LEARNED, was " + notLearned);
        helper.succeed();
    }
}
