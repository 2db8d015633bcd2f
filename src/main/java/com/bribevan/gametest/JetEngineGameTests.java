/*
 * Game tests for the jet engine skill drive a real server-side player through SkillContexts
 * instead of calling the skill directly. Each test lays a stone floor and adds a player with a
 * packet listener that sends nothing. It grants the skill with a full CP pool, then starts, holds,
 * releases or aborts the context under id 1, mirroring a client. Between ticks, fly moves the
 * player along the same dashPosition curve the dash uses. The tests then compare CP, overload,
 * cooldown, experience, destination and mob health with JetEngineRules values taken at 0f.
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
import com.bribevan.ability.meltdowner.JetEngineRules;
import com.bribevan.ability.meltdowner.JetEngineSkill;
import com.bribevan.ability.meltdowner.Meltdowner;
import com.bribevan.network.SkillContextActionPayload.Action;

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
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/** Тесты реального {@code JetEngineSkill}. */
@GameTestHolder("bribevan")
@PrefixGameTestTemplate(false)
public class JetEngineGameTests {

    /**
     * Every test uses this template name; PrefixGameTestTemplate(false) keeps the class name from
     * being prefixed to it.
     */
    private static final String EMPTY = "empty";
    /**
     * Tolerance for float comparisons of CP and skill experience.
     */
    private static final float EPS = 0.001f;

    /**
     * Builds a server player with no client behind it. The position is relative to the test
     * structure and made absolute by absoluteVec. Yaw 0 faces +Z, and a positive pitch looks down,
     * so pitch 45 aims at the floor a few blocks ahead.
     */
    private static ServerPlayer player(GameTestHelper helper, String name, Vec3 at, float pitch) {
        ServerLevel level = helper.getLevel();
        MinecraftServer server = level.getServer();
        CommonListenerCookie cookie = CommonListenerCookie.createInitial(new GameProfile(UUID.randomUUID(), name), false);
        ServerPlayer player = new ServerPlayer(server, level, cookie.gameProfile(), cookie.clientInformation());
        Connection connection = new Connection(PacketFlow.SERVERBOUND);
        // Registering the connection as a handler of an embedded channel gives it an active
        // channel. The channel object itself is not kept.
        new EmbeddedChannel(new ChannelHandler[]{connection});
        player.connection = new QuietListener(server, connection, player, cookie);
        // Adds the player to the level, so world queries and entity damage can reach it.
        level.addNewPlayer(player);
        Vec3 pos = helper.absoluteVec(at);
        player.moveTo(pos.x, pos.y, pos.z, 0f, pitch);
        // Keeps the head yaw aligned with the body yaw of 0, so the player faces +Z.
        player.setYHeadRot(0f);
        return player;
    }

    /**
     * Both send overloads are emptied, so packets built for this player are dropped instead of
     * being written to the embedded channel.
     */
    private static final class QuietListener extends ServerGamePacketListenerImpl {
        QuietListener(MinecraftServer server, Connection connection, ServerPlayer player, CommonListenerCookie cookie) {
            super(server, connection, player, cookie);
        }

        @Override
        public void send(Packet<?> packet) {
        }

        public void send(Packet<?> packet, PacketSendListener listener) {
        }
    }

    /** Плоский пол 9×9. */
    private static void floor(GameTestHelper helper) {
        // Covers relative x and z from 0 to 8 at y 0, so the standing surface is relative y 1,
        // where players and mobs are placed.
        for (int x = 0; x < 9; x++) {
            for (int z = 0; z < 9; z++) {
                helper.setBlock(new BlockPos(x, 0, z), Blocks.STONE);
            }
        }
    }

    /** Игрок уровня 4 с выученным джет-двигателем; возвращает сам навык. */
    private static Skill setUp(ServerPlayer player) {
        // Sets the category and level to 4 before learning the skill, then activates CP and
        // refills it. The cpBefore readings in the tests start from that refilled pool.
        AbilityData ability = AbilityData.get(player);
        ability.setCategory(Meltdowner.ID);
        ability.setLevel(4);
        Skill skill = Meltdowner.JET_ENGINE.get();
        ability.learnSkill(skill.getId());
        CPData cp = CPData.get(player);
        cp.setActivated(player, true);
        cp.recoverAll();
        return skill;
    }

    private static void check(GameTestHelper helper, boolean ok, String message) {
        if (!ok) {
            helper.fail(message);
        }
    }

    /**
     * Each step sends KEEP_ALIVE for context 1 and then runs one server tick. That is the same
     * order a holding client and the server produce.
     */
    private static void hold(ServerPlayer player, int ticks) {
        for (int i = 0; i < ticks; i++) {
            SkillContexts.handleAction(player, 1, Action.KEEP_ALIVE);
            SkillContexts.tick(player);
        }
    }

    /**
     * Sends a single action to context 1 without ticking; the next tick or direct checks observe
     * its effect.
     */
    private static void action(ServerPlayer player, Action action) {
        SkillContexts.handleAction(player, 1, action);
    }

    /** Отпускание должно запустить рывок — иначе следующая проверка ничего не покажет. */
    private static JetEngineSkill.JetEngineContext dash(GameTestHelper helper, ServerPlayer player) {
        // Returns null unless a dash is in flight, so a null here means the release did not launch
        // one.
        JetEngineSkill.JetEngineContext ctx = JetEngineSkill.activeDash(player);
        if (ctx == null) {
            helper.fail("the dash should be active after releasing");
        }
        return ctx;
    }

    /** Двигает игрока к {@code dest} по той же кривой, что и реальный рывок. */
    private static void fly(ServerPlayer player, Vec3 start, Vec3 dest, int ticks) {
        // Ticks are numbered from 1, so each call restarts the curve. Two calls of 14 and 1
        // therefore place the player at curve steps 1 to 14 and then step 1 again, while the
        // context counts 15 ticks.
        double[] s = {start.x, start.y, start.z};
        double[] d = {dest.x, dest.y, dest.z};
        for (int tick = 1; tick <= ticks; tick++) {
            double[] p = JetEngineRules.dashPosition(s, d, tick);
            player.setPos(p[0], p[1], p[2]);
            // Puts a non-zero fall distance in place before every tick, so a 0 afterwards shows
            // the tick itself cleared it.
            player.fallDistance = 3f;
            SkillContexts.handleAction(player, 1, Action.KEEP_ALIVE);
            SkillContexts.tick(player);
        }
    }

    /** {@code bribevan:jet_engine} лежит на уровне 4 под метедовером. */
    @GameTest(template = EMPTY)
    public static void jetEngineIsRegisteredAtLevel4(GameTestHelper helper) {
        Skill skill = Meltdowner.JET_ENGINE.get();
        check(helper, skill.getCategoryId().equals(Meltdowner.ID), "belongs to meltdowner");
        check(helper, skill.getLevel() == 4 && skill.canControl(), "level 4, controllable");
        check(helper, skill.getParent().isPresent()
                        && skill.getParent().get().skill().equals(Meltdowner.MELTDOWNER.getId())
                        && Math.abs(skill.getParent().get().minExp() - 1.0f) < EPS,
                "parent: meltdowner (1.0)");
        check(helper, skill.getGuiX() == 170 && skill.getGuiY() == 32, "tree position should be 170, 32");
        // Numeric registry ids follow registration order. Comparing them checks that the jet
        // engine sits between the ray barrage and the expert mining ray.
        int id = AbilityRegistries.SKILL_REGISTRY.getId(skill);
        check(helper, AbilityRegistries.SKILL_REGISTRY.getId(Meltdowner.RAY_BARRAGE.get()) < id
                        && id < AbilityRegistries.SKILL_REGISTRY.getId(Meltdowner.MINE_RAY_EXPERT.get()),
                "registered between ray barrage and the expert mining ray");
        helper.succeed();
    }

    /**
     * Полное выполнение сквозь реальный {@code SkillContexts}: отпускание платит реальную стоимость
     * и ставит кулдаун; цель — точка на полу вперёд, а не сотни блоков над головой; рывок не
     * роняет с высоты и заканчивается в нужной точке.
     */
    @GameTest(template = EMPTY)
    public static void releasingPaysRealCostAndSetsCooldown(GameTestHelper helper) {
        floor(helper);
        // Standing at relative (4.5, 1, 2.5), facing +Z and looking 45° down, the aim hits the
        // floor a short way ahead.
        ServerPlayer player = player(helper, "test-jet-release", new Vec3(4.5, 1, 2.5), 45f);
        Skill skill = setUp(player);
        CPData cp = CPData.get(player);
        float cpBefore = cp.getCP();

        // Five held ticks of aiming must leave CP, overload and cooldown untouched. Payment
        // happens only on KEY_UP.
        check(helper, SkillContexts.start(player, 1, skill) == StartResult.OK, "start should be accepted");
        hold(player, 5);
        check(helper, cp.getCP() == cpBefore && cp.getOverload() == 0f, "aiming costs nothing");
        check(helper, !CooldownData.get(player).isInCooldown(skill.getId()), "no cooldown while aiming");

        action(player, Action.KEY_UP);
        JetEngineSkill.JetEngineContext ctx = dash(helper, player);
        // Rule values are taken at 0f, matching the 60 CP, 170 overload and 60 ticks quoted in the
        // messages. A 0.5 tolerance absorbs rounding in CP bookkeeping.
        check(helper, Math.abs(cpBefore - cp.getCP() - JetEngineRules.cpCost(0f)) < 0.5f,
                "pays 60 CP, paid " + (cpBefore - cp.getCP()));
        check(helper, Math.abs(cp.getOverload() - JetEngineRules.overload(0f)) < 0.5f,
                "adds 170 overload, was " + cp.getOverload());
        check(helper, CooldownData.get(player).getRemaining(skill.getId(), 0) == JetEngineRules.cooldown(0f),
                "cooldown of 60 ticks set on release");
        check(helper, Math.abs(AbilityData.get(player).getSkillExp(skill.getId()) - 0.004f) < 1e-6f,
                "0.004 exp on release");

        // dest y must be the floor's top rather than hundreds of blocks above.
        Vec3 dest = ctx.destination();
        // Uses the player's own starting point as the reference. An equal y puts the destination
        // on the floor's top, and a larger z puts it in front of the player.
        Vec3 floorTop = helper.absoluteVec(new Vec3(4.5, 1, 2.5));
        check(helper, Math.abs(dest.y - floorTop.y) < 0.001 && dest.z > floorTop.z,
                "the destination is on the floor ahead, was " + dest.subtract(floorTop));

        // Fourteen ticks leave the dash running with no fall distance, and one more ends the
        // context, for 15 flight ticks in all.
        Vec3 start = player.position();
        fly(player, start, dest, 14);
        check(helper, JetEngineSkill.activeDash(player) != null, "the flight lasts 15 ticks");
        check(helper, player.fallDistance == 0f, "no fall damage during the flight");
        fly(player, start, dest, 1);
        check(helper, SkillContexts.active(player).isEmpty(), "the context ends after 15 flight ticks");
        helper.succeed();
    }

    /** Точка назначения не пробивает стену навылет. */
    @GameTest(template = EMPTY)
    public static void destinationStopsAtTheWall(GameTestHelper helper) {
        // Builds a wall in the plane z = 5, spanning x 2 to 6 and y 1 to 4, straight ahead of a
        // player at z 1.5 who looks level (pitch 0).
        floor(helper);
        for (int x = 2; x <= 6; x++) {
            for (int y = 1; y <= 4; y++) {
                helper.setBlock(new BlockPos(x, y, 5), Blocks.STONE);
            }
        }
        ServerPlayer player = player(helper, "test-jet-wall", new Vec3(4.5, 1, 1.5), 0f);
        setUp(player);

        Vec3 dest = JetEngineSkill.destination(player);
        Vec3 wallFace = helper.absoluteVec(new Vec3(4.5, 1, 5));
        // The trace stops on the wall's near face at relative z 5, about 3.5 blocks from the eye,
        // well under the 12-block limit.
        check(helper, Math.abs(dest.z - wallFace.z) < 0.001,
                "the destination is the face of the wall, was " + dest.subtract(wallFace));
        check(helper, dest.distanceTo(player.getEyePosition()) < 12, "the wall is closer than 12 blocks");

        // The cobweb at y 2 sits on the eye-level ray between the player and the wall. The
        // destination must stay the same, because the trace ignores blocks without collision.
        helper.setBlock(new BlockPos(4, 2, 3), Blocks.COBWEB);
        check(helper, JetEngineSkill.destination(player).distanceTo(dest) < 0.001,
                "blocks without collision do not stop the trace");
        helper.succeed();
    }

    /** Одно касание повреждает моба на всём пути, но не мимо в стороне. */
    @GameTest(template = EMPTY)
    public static void dashHurtsTheMobOnThePathOnce(GameTestHelper helper) {
        floor(helper);
        // Mobs spawned without free will stay where they are placed. The golem stands at z 4 on
        // the path, and the pig is off to the side at x 0.5, z 6.5.
        LivingEntity golem = helper.spawnWithNoFreeWill(EntityType.IRON_GOLEM, new Vec3(4.5, 1, 4));
        LivingEntity aside = helper.spawnWithNoFreeWill(EntityType.PIG, new Vec3(0.5, 1, 6.5));
        float golemBefore = golem.getHealth();
        float asideBefore = aside.getHealth();

        // Pitch 20 aims far enough ahead that the destination lies past the golem's bounding box,
        // which the next check confirms.
        ServerPlayer player = player(helper, "test-jet-hit", new Vec3(4.5, 1, 1.5), 20f);
        Skill skill = setUp(player);
        check(helper, SkillContexts.start(player, 1, skill) == StartResult.OK, "start should be accepted");
        hold(player, 2);
        action(player, Action.KEY_UP);
        JetEngineSkill.JetEngineContext ctx = dash(helper, player);

        Vec3 dest = ctx.destination();
        check(helper, dest.z > golem.getBoundingBox().maxZ, "the destination is past the golem");
        // All 15 ticks overlap the golem several times, yet the expected loss is a single
        // damage(0f), so the hit counts only once per dash.
        fly(player, player.position(), dest, 15);

        float lost = golemBefore - golem.getHealth();
        check(helper, Math.abs(lost - JetEngineRules.damage(0f)) < 0.5f,
                "the golem on the path loses 7 health once, lost " + lost);
        check(helper, aside.getHealth() == asideBefore, "the pig aside is not hurt");
        check(helper, player.getHealth() == player.getMaxHealth(), "the caster is not hurt");
        check(helper, SkillContexts.active(player).isEmpty(), "the flight ends");
        helper.succeed();
    }

    /** Не хватает CP, и прерванный прицел не тратит ничего. */
    @GameTest(template = EMPTY)
    public static void notEnoughCpOrAbortPaysNothing(GameTestHelper helper) {
        floor(helper);
        ServerPlayer poor = player(helper, "test-jet-poor", new Vec3(2.5, 1, 2.5), 45f);
        Skill skill = setUp(poor);
        CPData cp = CPData.get(poor);
        // Drains CP so that 30 remain, below the dash cost, with no overload added.
        cp.consumeWithForce(poor, 0f, cp.getCP() - 30f);

        // The start result is not checked; the test only requires that one held tick ends the aim
        // without charging anything.
        SkillContexts.start(poor, 1, skill);
        hold(poor, 1);
        check(helper, SkillContexts.active(poor).isEmpty(), "without 60 CP the aim ends");
        check(helper, cp.getOverload() == 0f && Math.abs(cp.getCP() - 30f) < EPS, "nothing is paid");
        check(helper, !CooldownData.get(poor).isInCooldown(skill.getId()), "no cooldown");

        // A second player, placed elsewhere on the floor, tests abort with a full pool, separate
        // from the drained one.
        ServerPlayer aborting = player(helper, "test-jet-abort", new Vec3(6.5, 1, 2.5), 45f);
        setUp(aborting);
        CPData cp2 = CPData.get(aborting);
        float before = cp2.getCP();
        check(helper, SkillContexts.start(aborting, 1, skill) == StartResult.OK, "start should be accepted");
        hold(aborting, 3);
        // Aborts after three aiming ticks. The context must end with no CP, overload, cooldown or
        // experience change.
        action(aborting, Action.KEY_ABORT);
        check(helper, SkillContexts.active(aborting).isEmpty(), "abort ends the context");
        check(helper, cp2.getCP() == before && cp2.getOverload() == 0f, "abort pays nothing");
        check(helper, !CooldownData.get(aborting).isInCooldown(skill.getId()), "abort sets no cooldown");
        check(helper, AbilityData.get(aborting).getSkillExp(skill.getId()) == 0f, "abort gives no exp");
        helper.succeed();
    }
}
