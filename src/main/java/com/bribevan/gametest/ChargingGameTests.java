/*
 * Provides shared fixtures for the charging tests: a mock ServerPlayer whose outgoing packets are
 * dropped, a stone floor, skill setup, a failing check and a manual context ticker. It then uses
 * them to test the skill's own rules. Tests start the skill with SkillContexts.start, step it with
 * SkillContexts.tick, and read CP, overload, exp and cooldown from the player's data objects.
 * Together they require that starting adds the initial overload but spends no CP, and that each
 * paid tick spends ChargingRules.cpPerTick(0f) and gives 3.0e-5 idle exp. The context must end on
 * key release, on empty CP or when ability mode is turned off.
 */
package com.bribevan.gametest;

import com.mojang.authlib.GameProfile;
import com.bribevan.ability.Skill;
import com.bribevan.ability.context.SkillContexts;
import com.bribevan.ability.context.StartResult;
import com.bribevan.ability.data.AbilityData;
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
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Тесты умения `charging`: удержание кнопки, списание CP по тикам,
 * overload и exp.
 */
@GameTestHolder("bribevan")
@PrefixGameTestTemplate(false)
public class ChargingGameTests {

    /**
     * The empty structure is used as named, without a class-name prefix.
     */
    private static final String EMPTY = "empty";
    /** Допуск для float-значений. */
    private static final float EPS = 1.0e-3f;

    /** Мок-игрок со слушателем, который глушит исходящие пакеты. */
    static ServerPlayer player(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        MinecraftServer server = level.getServer();
        // A random UUID gives each test its own player identity.
        CommonListenerCookie cookie = CommonListenerCookie.createInitial(
                new GameProfile(UUID.randomUUID(), "test-mock-player"), false);
        ServerPlayer player = new ServerPlayer(server, level,
                cookie.gameProfile(), cookie.clientInformation());
        // The connection gets an in-memory Netty channel instead of a real socket.
        Connection connection = new Connection(PacketFlow.SERVERBOUND);
        new EmbeddedChannel(connection);
        // Set before the player joins the level, so packets addressed to this player from then on
        // go to QuietListener and are dropped.
        player.connection = new QuietListener(server, connection, player, cookie);
        level.addNewPlayer(player);
        // Relative (4.5, 1, 1.5) puts the feet on the stone floor at y = 0, centred in the block
        // (4, 1, 1).
        Vec3 pos = helper.absoluteVec(new Vec3(4.5, 1.0, 1.5));
        // Yaw 0 faces +Z, toward TARGET (4, 2, 4) in the energy tests.
        player.moveTo(pos.x, pos.y, pos.z, 0.0f, 0.0f);
        player.setYHeadRot(0f);
        return player;
    }

    /**
     * Overrides both send overloads with empty bodies, so nothing is written to the embedded
     * channel.
     */
    private static final class QuietListener extends ServerGamePacketListenerImpl {
        QuietListener(MinecraftServer server, Connection connection, ServerPlayer player,
                      CommonListenerCookie cookie) {
            super(server, connection, player, cookie);
        }
        @Override
        public void send(Packet<?> packet) {}
        public void send(Packet<?> packet, PacketSendListener listener) {}
    }

    /** Заливает пол 9×9 камнем. */
    static void floor(GameTestHelper helper) {
        // Covers x and z from 0 to 8 at y = 0, including the player's spot and the target column.
        for (int x = 0; x < 9; x++) {
            for (int z = 0; z < 9; z++) {
                helper.setBlock(new BlockPos(x, 0, z), Blocks.STONE);
            }
        }
    }

    /** Уровень 1, charging выучен, ability mode вкл. */
    static Skill setUpCharging(ServerPlayer player) {
        // Category, level 1 and the learned skill come first, then ability mode is switched on.
        // The mode-off test shows a running context needs the mode to stay on.
        AbilityData ability = AbilityData.get(player);
        ability.setCategory(Electromaster.ID);
        ability.setLevel(1);
        Skill charging = Electromaster.CHARGING.get();
        ability.learnSkill(charging.getId());
        com.bribevan.ability.data.CPData.get(player).setActivated(player, true);
        return charging;
    }

    /**
     * helper.fail throws, so a test stops at the first failed condition.
     */
    static void check(GameTestHelper helper, boolean condition, String message) {
        if (!condition) {
            helper.fail(message);
        }
    }

    /** Прогоняет заданное число тиков контекстов игрока. */
    static void tick(ServerPlayer player, int ticks) {
        // Calls SkillContexts.tick directly, independent of server ticks, so each test controls
        // exactly how many context ticks happen.
        for (int i = 0; i < ticks; i++) {
            SkillContexts.tick(player);
        }
    }

    @GameTest(template = EMPTY)
    public static void chargingIsRegisteredUnderArcGen(GameTestHelper helper) {
        Skill charging = Electromaster.CHARGING.get();
        // The skill's level, parent with minimum exp 0.3 compared within EPS, and GUI tree
        // position are all fixed values.
        check(helper, charging.getLevel() == 1, "level should be 1");
        check(helper,
                charging.getParent().isPresent()
                        && charging.getParent().get().skill().equals(Electromaster.ARC_GEN.getId())
                        && Math.abs(charging.getParent().get().minExp() - 0.3f) < EPS,
                "parent should be arc_gen (0.3)");
        check(helper, charging.getGuiX() == 55 && charging.getGuiY() == 18,
                "tree position should be 55, 18");
        helper.succeed();
    }

    @GameTest(template = EMPTY)
    public static void chargingWithoutTargetSpendsCpAndGivesIdleExp(GameTestHelper helper) {
        floor(helper);
        ServerPlayer player = player(helper);
        Skill charging = setUpCharging(player);
        com.bribevan.ability.data.CPData cp =
                com.bribevan.ability.data.CPData.get(player);
        float startCP = cp.getCP();

        // Старт — OK, initial_overload применён.
        StartResult result = SkillContexts.start(player, 1, charging);
        // The key value 1 here must match the one passed with KEY_UP below.
        check(helper, result == StartResult.OK, "start should be accepted, was " + result);
        // Right after a successful start, overload must equal overloadCost(0f).
        check(helper, Math.abs(cp.getOverload()
                        - com.bribevan.ability.electromaster.ChargingRules.overloadCost(0f)) < EPS,
                "initial overload should be 65, was " + cp.getOverload());
        // CP is compared exactly, because starting alone must not touch it.
        check(helper, cp.getCP() == startCP, "pressing alone must not spend CP");

        // Держим 20 тиков — списание идёт по тикам.
        int ticks = 20;
        tick(player, ticks);
        check(helper, !SkillContexts.active(player).isEmpty(), "context should stay alive while held");
        // CP is spent per tick: 20 ticks × cpPerTick(0f) below the starting CP.
        float expectedCP = startCP - ticks * com.bribevan.ability.electromaster.ChargingRules.cpPerTick(0f);
        check(helper, Math.abs(cp.getCP() - expectedCP) < EPS,
                "CP should be " + expectedCP + ", was " + cp.getCP());
        check(helper, Math.abs(cp.getOverload()
                        - com.bribevan.ability.electromaster.ChargingRules.overloadCost(0f)) < EPS,
                "overload must not change while held, was " + cp.getOverload());
        // Целей нет — работаем вхолостую: не исчезает, даёт холостой exp.
        float exp = AbilityData.get(player).getSkillExp(charging.getId());
        // Idle exp is 3.0e-5 per held tick; 20 ticks give 6.0e-4.
        float expectedExp = ticks * 3.0e-5f;
        check(helper, Math.abs(exp - expectedExp) < 1.0e-6f,
                "exp should be " + expectedExp + ", was " + exp);

        // Кнопка отпущена — контекст завершается, кулдауна нет.
        SkillContexts.handleAction(player, 1, SkillContextActionPayload.Action.KEY_UP);
        check(helper, SkillContexts.active(player).isEmpty(), "releasing the key should terminate");
        // After release, there is no cooldown and validateStart reports OK, so the skill can be
        // pressed again at once.
        check(helper, !com.bribevan.ability.data.CooldownData.get(player).isInCooldown(charging.getId()),
                "charging has no cooldown");
        check(helper, SkillContexts.validateStart(player, charging) == StartResult.OK,
                "should be startable again");
        helper.succeed();
    }

    @GameTest(template = EMPTY)
    public static void chargingStopsWhenCpRunsOut(GameTestHelper helper) {
        floor(helper);
        ServerPlayer player = player(helper);
        Skill charging = setUpCharging(player);
        com.bribevan.ability.data.CPData cp =
                com.bribevan.ability.data.CPData.get(player);

        // Сливаем CP почти в ноль через штатное списание.
        cp.consumeWithForce(player, 0f, cp.getCP() - 7f);

        // About 7 CP remains after the forced consume above.
        check(helper, SkillContexts.start(player, 1, charging) == StartResult.OK,
                "start should be accepted");
        tick(player, 2); // два тика ещё оплачены
        check(helper, !SkillContexts.active(player).isEmpty(), "two ticks should still be paid");
        tick(player, 1); // теперь CP пуст — контекст должен выйти
        check(helper, SkillContexts.active(player).isEmpty(),
                "running out of CP should terminate");
        // Exp копится только за два оплаченных тика.
        float exp = AbilityData.get(player).getSkillExp(charging.getId());
        // 2 paid ticks × 3.0e-5 = 6.0e-5. The third, unpaid tick adds no exp.
        check(helper, Math.abs(exp - 6.0e-5f) < 1.0e-6f,
                "only the paid ticks give exp, was " + exp);
        helper.succeed();
    }

    @GameTest(template = EMPTY)
    public static void chargingWithoutCpChargesNoOverload(GameTestHelper helper) {
        floor(helper);
        ServerPlayer player = player(helper);
        Skill charging = setUpCharging(player);
        com.bribevan.ability.data.CPData cp =
                com.bribevan.ability.data.CPData.get(player);

        // Сливаем CP ниже одного тика — overload не должен начисляться.
        cp.consumeWithForce(player, 0f, cp.getCP() - 1f);

        // The start result is not checked. With about 1 CP, less than one tick's cost, the context
        // must not survive the start.
        SkillContexts.start(player, 1, charging);
        check(helper, SkillContexts.active(player).isEmpty(),
                "without CP for a tick it should end at once");
        // Overload stays exactly 0, unlike the overloadCost(0f) added after a start that can pay
        // for its first tick.
        check(helper, cp.getOverload() == 0f, "no overload should be charged, was " + cp.getOverload());
        helper.succeed();
    }

    @GameTest(template = EMPTY)
    public static void chargingEndsWhenAbilityModeTurnsOff(GameTestHelper helper) {
        floor(helper);
        ServerPlayer player = player(helper);
        Skill charging = setUpCharging(player);
        check(helper, SkillContexts.start(player, 1, charging) == StartResult.OK,
                "start should be accepted");

        // Режим умения снят — держим кнопку, а контекст обязан умереть.
        com.bribevan.ability.data.CPData.get(player).setActivated(player, false);
        // The check runs after one tick, so termination is expected at the next context tick, not
        // at the moment ability mode is switched off.
        tick(player, 1);
        check(helper, SkillContexts.active(player).isEmpty(),
                "turning ability mode off should terminate");
        // Ends any contexts the player still has, with reason LOGOUT, before the test succeeds.
        SkillContexts.terminateAll(player, com.bribevan.ability.context.TerminationReason.LOGOUT);
        helper.succeed();
    }
}
