/*
 * Game tests for the Body Intensify skill. One test checks its level, parent and tree position;
 * the other three drive the skill context by hand on a fake server player standing on a 9x9 stone
 * floor. Context ticks run without keep-alives unless a test sends them. Afterwards the tests read
 * CP, overload, effects, cooldown and exp to tell the 30-tick release, which gives buffs, hunger,
 * a cooldown and exp, from an early release or a 100-tick timeout, which give none of these. The
 * overload and CP costs come from BodyIntensifyRules at exp 0 instead of fixed numbers.
 */
package com.bribevan.gametest;

import com.mojang.authlib.GameProfile;
import com.bribevan.ability.Skill;
import com.bribevan.ability.context.SkillContexts;
import com.bribevan.ability.context.StartResult;
import com.bribevan.ability.data.AbilityData;
import com.bribevan.ability.data.CPData;
import com.bribevan.ability.data.CooldownData;
import com.bribevan.ability.electromaster.BodyIntensifyRules;
import com.bribevan.ability.electromaster.Electromaster;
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
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Body Intensify tests: registration, an early release or a timeout giving nothing,
 * and a release at 30 ticks giving buffs, hunger, cooldown and exp.
 *
 * <p>The test player has no client to send key presses, so the skill is driven
 * through {@code SkillContexts.start} / {@code handleAction} / {@code tick} directly.
 */
@GameTestHolder("bribevan")
@PrefixGameTestTemplate(false)
public class BodyIntensifyGameTests {

    /**
     * Name of the structure template every test loads.
     */
    private static final String EMPTY = "empty";
    /**
     * Tolerance for float comparisons of overload, CP and the parent's minimum exp.
     */
    private static final float EPS = 1.0E-3f;

    // --- fresh fakeplayer -------------------------------------------------------

    private static ServerPlayer player(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        MinecraftServer server = level.getServer();
        // Each player gets a random UUID but the same fixed name.
        CommonListenerCookie cookie = CommonListenerCookie.createInitial(
                new GameProfile(UUID.randomUUID(), "test-mock-player"), false);
        ServerPlayer p = new ServerPlayer(server, level, cookie.gameProfile(), cookie.clientInformation());
        Connection connection = new Connection(PacketFlow.SERVERBOUND);
        // Adds the connection as a handler of an in-memory Netty channel, so it has a channel
        // without any real network.
        new EmbeddedChannel(connection);
        // Installs the listener that discards outgoing packets, since no client exists.
        p.connection = new QuietListener(server, connection, p, cookie);
        level.addNewPlayer(p);
        // Spawn on the floor at relative (4.5, 1, 1.5), facing +Z.
        Vec3 spawn = helper.absoluteVec(new Vec3(4.5, 1.0, 1.5));
        p.moveTo(spawn.x, spawn.y, spawn.z, 0, 0);
        p.setYHeadRot(0);
        return p;
    }

    /**
     * Listener whose two send overloads both discard the packet.
     */
    private static final class QuietListener extends ServerGamePacketListenerImpl {
        QuietListener(MinecraftServer server, Connection connection, ServerPlayer p, CommonListenerCookie cookie) {
            super(server, connection, p, cookie);
        }

        @Override public void send(Packet<?> packet) { }
        public void send(Packet<?> packet, PacketSendListener listener) { }
    }

    // --- helpers ----------------------------------------------------------------

    /** A 9x9 stone floor under the test area. */
    private static void floor(GameTestHelper helper) {
        for (int x = 0; x < 9; x++) {
            for (int z = 0; z < 9; z++) {
                helper.setBlock(new BlockPos(x, 0, z), Blocks.STONE);
            }
        }
    }

    // --- the tests --------------------------------------------------------------

    @GameTest(template = EMPTY)
    public static void bodyIntensifyIsRegisteredAtLevel3(GameTestHelper helper) {
        // Each mismatch calls fail, which throws, so the first wrong value ends the test.
        Skill skill = Electromaster.BODY_INTENSIFY.get();
        if (skill.getLevel() != 3) {
            helper.fail("level should be 3");
        }
        // The parent must exist, must be arc_gen, and must need a minimum exp of 1.0 within EPS.
        if (!skill.getParent().isPresent()
                || !skill.getParent().get().skill().equals(Electromaster.ARC_GEN.getId())
                || Math.abs(skill.getParent().get().minExp() - 1.0f) >= EPS) {
            helper.fail("parent should be arc_gen (1.0)");
        }
        if (skill.getGuiX() != 97 || skill.getGuiY() != 15) {
            helper.fail("tree position should be 97, 15");
        }
        helper.succeed();
    }

    private static void check(GameTestHelper helper, boolean ok, String message) {
        if (!ok) {
            helper.fail(message);
        }
    }

    /** Electromaster at level 3 with body_intensify learned and CP activated. */
    private static Skill setUp(ServerPlayer player) {
        // Sets no skill exp; the exp checks below expect it to start at 0.
        AbilityData ability = AbilityData.get(player);
        ability.setCategory(Electromaster.ID);
        ability.setLevel(3);
        Skill skill = Electromaster.BODY_INTENSIFY.get();
        ability.learnSkill(skill.getId());
        CPData.get(player).setActivated(player, true);
        return skill;
    }

    /** Runs {@code ticks} context ticks, without keep-alives. */
    private static void tick(ServerPlayer player, int ticks) {
        // Only context ticks; no keep-alive is sent between them.
        for (int i = 0; i < ticks; i++) {
            SkillContexts.tick(player);
        }
    }

    @GameTest(template = EMPTY)
    public static void releasingBeforeTenTicksDoesNothing(GameTestHelper helper) {
        floor(helper);
        ServerPlayer player = player(helper);
        Skill skill = setUp(player);

        // Context id 1 has to match the handleAction calls that follow.
        check(helper, SkillContexts.start(player, 1, skill) == StartResult.OK, "start should be accepted");
        // Nine ticks, then the release.
        tick(player, 9);
        SkillContexts.handleAction(player, 1, SkillContextActionPayload.Action.KEY_UP);

        // An early release ends the context without giving or charging anything.
        check(helper, SkillContexts.active(player).isEmpty(), "release should end the context");
        check(helper, !CooldownData.get(player).isInCooldown(skill.getId()), "no cooldown when cancelled");
        check(helper, !player.hasEffect(MobEffects.HUNGER), "no hunger when cancelled");
        check(helper, AbilityData.get(player).getSkillExp(skill.getId()) == 0.0f, "no exp when cancelled");
        helper.succeed();
    }

    @GameTest(template = EMPTY)
    public static void releasingAtThirtyTicksGivesEffectsAndCooldown(GameTestHelper helper) {
        floor(helper);
        ServerPlayer player = player(helper);
        Skill skill = setUp(player);
        CPData cp = CPData.get(player);
        // CP is read before start, so the drain check below also shows that starting itself cost
        // no CP.
        float startCP = cp.getCP();

        // Starting the context charges the overload at once.
        check(helper, SkillContexts.start(player, 1, skill) == StartResult.OK, "start should be accepted");
        // Overload is charged on start, before any tick. Its expected value is overloadCost at exp
        // 0, the player's exp here.
        float expectedOverload = BodyIntensifyRules.overloadCost(0.0f);
        check(helper, Math.abs(cp.getOverload() - expectedOverload) < EPS,
                "initial overload should be 200, was " + cp.getOverload());

        // Thirty ticks, the hold at which the release is expected to give its effects.
        int ticks = 30;
        tick(player, ticks);

        // CP drains per tick while held; the overload stays.
        float expectedCP = startCP - ticks * BodyIntensifyRules.cpPerTick(0.0f);
        check(helper, Math.abs(cp.getCP() - expectedCP) < EPS,
                "CP should be " + expectedCP + ", was " + cp.getCP());
        check(helper, Math.abs(cp.getOverload() - expectedOverload) < EPS,
                "overload must not change while held, was " + cp.getOverload());

        SkillContexts.handleAction(player, 1, SkillContextActionPayload.Action.KEY_UP);

        check(helper, SkillContexts.active(player).isEmpty(), "release should end the context");
        // Passes if any one of the five effects is present.
        boolean anyBuff = player.hasEffect(MobEffects.MOVEMENT_SPEED)
                || player.hasEffect(MobEffects.DAMAGE_BOOST)
                || player.hasEffect(MobEffects.JUMP)
                || player.hasEffect(MobEffects.DAMAGE_RESISTANCE)
                || player.hasEffect(MobEffects.REGENERATION);
        check(helper, anyBuff, "at 30 ticks at least one buff is guaranteed");

        MobEffectInstance hunger = player.getEffect(MobEffects.HUNGER);
        // Amplifier 2 is hunger level III, since amplifiers count from 0. The duration must be
        // exactly 37 ticks.
        check(helper, hunger != null && hunger.getAmplifier() == 2 && hunger.getDuration() == 37,
                "hunger III of 37 ticks expected");

        // Checks only that some cooldown is set, not its length.
        check(helper, CooldownData.get(player).getRemaining(skill.getId(), 0) > 0, "cooldown should be set");

        // Exp rises from 0 to 0.01 for one successful release.
        check(helper, Math.abs(AbilityData.get(player).getSkillExp(skill.getId()) - 0.01f) < 1.0E-6f,
                "exp should be 0.01");
        helper.succeed();
    }

    @GameTest(template = EMPTY)
    public static void holdingForHundredTicksCancelsWithoutEffects(GameTestHelper helper) {
        floor(helper);
        ServerPlayer player = player(helper);
        Skill skill = setUp(player);

        check(helper, SkillContexts.start(player, 1, skill) == StartResult.OK, "start should be accepted");
        // Keep-alive every tick, so only the 100-tick limit ends the context.
        for (int i = 0; i < 99; i++) {
            SkillContexts.handleAction(player, 1, SkillContextActionPayload.Action.KEEP_ALIVE);
            tick(player, 1);
        }
        check(helper, !SkillContexts.active(player).isEmpty(), "still alive before 100 ticks");
        // The 100th tick, sent without a keep-alive. After it the context must be gone, with no
        // cooldown and no hunger.
        tick(player, 1);

        check(helper, SkillContexts.active(player).isEmpty(), "100 ticks should cancel");
        check(helper, !CooldownData.get(player).isInCooldown(skill.getId()), "no cooldown on timeout");
        check(helper, !player.hasEffect(MobEffects.HUNGER), "no hunger on timeout");
        helper.succeed();
    }
}
