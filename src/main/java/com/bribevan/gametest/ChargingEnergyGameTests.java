/*
 * Checks how the charging skill moves energy into targets: an energy unit or portable developer
 * held in hand, and fusor, wireless node, developer and reactor blocks placed in the test
 * structure. Most tests call ChargingGameTests to lay a floor, spawn a mock player facing TARGET
 * and learn the skill. They then hold the skill for ten context ticks and compare stored energy
 * with ten times ChargingRules.chargePerTick(0.0f). Other tests call DirectChargeable.chargeDirect
 * directly to show it skips the per-call cap of the regular energy path but still respects
 * capacity and the reactor's per-tick quota. Skill exp is expected near 1e-3 when a target exists
 * and near 3e-4 when none does.
 */
package com.bribevan.gametest;

import com.bribevan.ability.Skill;
import com.bribevan.ability.context.SkillContexts;
import com.bribevan.ability.context.StartResult;
import com.bribevan.ability.data.AbilityData;
import com.bribevan.ability.electromaster.ChargingRules;
import com.bribevan.block.ImagFusorBlockEntity;
import com.bribevan.item.DeveloperPortableItem;
import com.bribevan.item.EnergyUnitItem;
import com.bribevan.registry.ModBlocks;
import com.bribevan.registry.ModItems;
import com.bribevan.wireless.NodeBlockEntity;
import com.bribevan.wireless.WirelessRegistry;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Тесты зарядки энергией: item-режим в пределах пропускной способности предмета,
 * block-режим через DirectChargeable.chargeDirect, и переносимый разработчик
 * как заряжаемый накопитель.
 */
@GameTestHolder("bribevan")
@PrefixGameTestTemplate(false)
public class ChargingEnergyGameTests {

    /**
     * Structure template name. With PrefixGameTestTemplate(false) it is used as written, not
     * prefixed by the class name, so both test classes share the same empty structure.
     */
    private static final String EMPTY = "empty";
    /**
     * Relative position of the block target. The mock player from ChargingGameTests.player stands
     * at (4.5, 1, 1.5) facing +Z, so this spot is straight ahead in the same x column.
     */
    private static final BlockPos TARGET = new BlockPos(4, 2, 4);
    /**
     * Much tighter than ChargingGameTests.EPS, because the exp values compared here are around
     * 1e-4 to 1e-3.
     */
    private static final float EXP_TOLERANCE = 1.0e-6f;

    /**
     * Reads the exp stored for this skill's id in the player's AbilityData, so it includes every
     * tick accumulated so far.
     */
    private static float exp(ServerPlayer player, Skill charging) {
        return AbilityData.get(player).getSkillExp(charging.getId());
    }

    /**
     * Starting must return OK first, otherwise check fails and the test stops before any ticks
     * run. The 1 is the same value ChargingGameTests later passes with KEY_UP for this context.
     */
    private static void hold(GameTestHelper helper, ServerPlayer player, Skill charging, int ticks) {
        ChargingGameTests.check(helper,
                SkillContexts.start(player, 1, charging) == StartResult.OK,
                "start should be accepted");
        ChargingGameTests.tick(player, ticks);
    }

    @GameTest(template = EMPTY)
    public static void itemModeChargesEnergyUnitWithinItsBandwidth(GameTestHelper helper) {
        ChargingGameTests.floor(helper);
        ServerPlayer player = ChargingGameTests.player(helper);
        Skill charging = ChargingGameTests.setUpCharging(player);
        // Starts from 0 energy, so after holding, the stored amount equals exactly what charging
        // delivered.
        player.setItemInHand(InteractionHand.MAIN_HAND,
                EnergyUnitItem.withEnergy(new ItemStack(ModItems.ENERGY_UNIT.get()), 0));

        hold(helper, player, charging, 10);

        // Ten ticks at the full per-tick rate. Equality means the unit's bandwidth clipped no
        // tick; a smaller bandwidth would leave less than this.
        int expected = 10 * ChargingRules.chargePerTick(0.0f);
        ChargingGameTests.check(helper,
                EnergyUnitItem.getEnergy(player.getMainHandItem()) == expected,
                "energy unit should hold " + expected + ", had "
                        + EnergyUnitItem.getEnergy(player.getMainHandItem()));
        // Цель есть, значит полный эффективный exp.
        ChargingGameTests.check(helper,
                Math.abs(exp(player, charging) - 0.0009999999f) < EXP_TOLERANCE,
                "item mode with a chargeable item gives the effective exp");
        helper.succeed();
    }

    @GameTest(template = EMPTY)
    public static void itemModeChargesDeveloperPortable(GameTestHelper helper) {
        ChargingGameTests.floor(helper);
        ServerPlayer player = ChargingGameTests.player(helper);
        Skill charging = ChargingGameTests.setUpCharging(player);
        // Put in the off hand rather than the main hand, so item mode must find the portable
        // developer there as well.
        player.setItemInHand(InteractionHand.OFF_HAND,
                DeveloperPortableItem.withEnergy(new ItemStack(ModItems.DEVELOPER_PORTABLE.get()), 0));

        hold(helper, player, charging, 10);

        // Same ten-tick total as the energy unit, so the portable developer also accepts the full
        // rate every tick.
        int expected = 10 * ChargingRules.chargePerTick(0.0f);
        ChargingGameTests.check(helper,
                DeveloperPortableItem.getEnergy(player.getOffhandItem()) == expected,
                "portable developer should hold " + expected + ", had "
                        + DeveloperPortableItem.getEnergy(player.getOffhandItem()));
        helper.succeed();
    }

    @GameTest(template = EMPTY)
    public static void blockModeChargesImagFusorAndGivesEffectiveExp(GameTestHelper helper) {
        ChargingGameTests.floor(helper);
        ServerPlayer player = ChargingGameTests.player(helper);
        Skill charging = ChargingGameTests.setUpCharging(player);
        // Пустой фьюзор — не генератор, цель.
        helper.setBlock(TARGET, ModBlocks.IMAG_FUSOR.get().defaultBlockState());
        // setBlock also creates the block entity, and the cast assumes IMAG_FUSOR's entity is an
        // ImagFusorBlockEntity.
        ImagFusorBlockEntity fusor = (ImagFusorBlockEntity) helper.getBlockEntity(TARGET);

        hold(helper, player, charging, 10);

        // Block mode must deliver the same ten-tick total as item mode, because the fusor is
        // looked at from the player's spot.
        int expected = 10 * ChargingRules.chargePerTick(0.0f);
        ChargingGameTests.check(helper,
                fusor.getEnergy().getEnergyStored() == expected,
                "fusor should hold " + expected + ", had " + fusor.getEnergy().getEnergyStored());
        // The same ≈1e-3 exp as the item-mode test, so a chargeable block counts as a target just
        // as a chargeable item does.
        ChargingGameTests.check(helper,
                Math.abs(exp(player, charging) - 0.0009999999f) < EXP_TOLERANCE,
                "effective exp expected, was " + exp(player, charging));
        helper.succeed();
    }

    @GameTest(template = EMPTY)
    public static void directChargeIgnoresPerCallBandwidth(GameTestHelper helper) {
        // chargeDirect принимает всё за один вызов,
        // а обычный FE-путь по-прежнему режется пропускной способностью.
        helper.setBlock(TARGET, ModBlocks.IMAG_FUSOR.get().defaultBlockState());
        ImagFusorBlockEntity fusor = (ImagFusorBlockEntity) helper.getBlockEntity(TARGET);
        // DirectChargeable.find takes level coordinates, so the relative TARGET is converted
        // first.
        net.minecraft.core.BlockPos absolute = helper.absolutePos(TARGET);
        com.bribevan.energy.DirectChargeable direct =
                com.bribevan.energy.DirectChargeable.find(helper.getLevel(), absolute);
        ChargingGameTests.check(helper, direct != null, "fusor must be directly chargeable");

        // The true flag simulates: offering 500 through the regular energy storage admits only 50,
        // the per-call cap.
        ChargingGameTests.check(helper,
                fusor.getEnergy().receiveEnergy(500, true) == 50,
                "the normal FE path is capped per call");
        // Here too true means simulate: all 500 would fit, and the stored-energy check right after
        // confirms nothing was added.
        ChargingGameTests.check(helper,
                direct.chargeDirect(500, true) == 500,
                "simulate reports everything fits");
        ChargingGameTests.check(helper,
                fusor.getEnergy().getEnergyStored() == 0,
                "simulate must not change anything");

        // The real call takes all 500 at once, ten times the 50 the regular path allows per call.
        ChargingGameTests.check(helper,
                direct.chargeDirect(500, false) == 500,
                "direct charge ignores the 50 per call cap");
        ChargingGameTests.check(helper,
                fusor.getEnergy().getEnergyStored() == 500,
                "stored should be 500");
        // 500 stored plus 1500 free means a capacity of 2000. An offer of Integer.MAX_VALUE must
        // come back as exactly the 1500 that is left.
        int space = 1500;
        ChargingGameTests.check(helper,
                direct.chargeDirect(Integer.MAX_VALUE, false) == space,
                "capacity is still respected");
        // At capacity, any further offer returns 0.
        ChargingGameTests.check(helper,
                direct.chargeDirect(10, false) == 0,
                "full means nothing more goes in");
        helper.succeed();
    }

    @GameTest(template = EMPTY)
    public static void blockModeChargesWirelessNode(GameTestHelper helper) {
        ChargingGameTests.floor(helper);
        ServerPlayer player = ChargingGameTests.player(helper);
        Skill charging = ChargingGameTests.setUpCharging(player);
        helper.setBlock(TARGET, WirelessRegistry.NODE_BASIC.get().defaultBlockState());
        NodeBlockEntity node = (NodeBlockEntity) helper.getBlockEntity(TARGET);

        hold(helper, player, charging, 10);

        // The node is also charged at the full rate for ten ticks by block mode.
        int expected = 10 * ChargingRules.chargePerTick(0.0f);
        ChargingGameTests.check(helper,
                node.getEnergy().getEnergyStored() == expected,
                "node should hold " + expected + ", had " + node.getEnergy().getEnergyStored());
        // After block-mode charging, a direct charge of 1000 must be fully accepted on top of the
        // stored energy, well past what a single regular-path call accepts.
        com.bribevan.energy.DirectChargeable direct =
                com.bribevan.energy.DirectChargeable.find(helper.getLevel(),
                        helper.absolutePos(TARGET));
        ChargingGameTests.check(helper,
                direct != null && direct.chargeDirect(1000, false) == 1000,
                "node accepts beyond its bandwidth");
        helper.succeed();
    }

    @GameTest(template = EMPTY)
    public static void directChargeReachesDeveloperThroughAnyPart(GameTestHelper helper) {
        // Заряд принимается мультиблоком разработчика через его часть.
        net.minecraft.core.BlockPos base = new BlockPos(4, 1, 3);
        net.minecraft.core.BlockPos absolute = helper.absolutePos(base);
        // Places the multiblock facing SOUTH at the absolute base position.
        ModBlocks.DEVELOPER_NORMAL.get().place(helper.getLevel(), absolute,
                Direction.SOUTH);
        // The base position is expected to hold the DeveloperBlockEntity; the cast fails
        // otherwise.
        com.bribevan.block.DeveloperBlockEntity developer =
                (com.bribevan.block.DeveloperBlockEntity)
                        helper.getLevel().getBlockEntity(absolute);

        com.bribevan.energy.DirectChargeable direct =
                com.bribevan.energy.DirectChargeable.find(helper.getLevel(), absolute);
        ChargingGameTests.check(helper, direct != null, "developer must be directly chargeable");
        // Offers as much as possible. A positive amount equal to the stored total shows the charge
        // landed in this block entity, which starts empty.
        int accepted = direct.chargeDirect(Integer.MAX_VALUE, false);
        ChargingGameTests.check(helper,
                accepted > 0 && developer.getEnergy().getEnergyStored() == accepted,
                "developer takes the charge");
        helper.succeed();
    }

    @GameTest(template = EMPTY)
    public static void reactorKeepsItsPerTickCapWhenCharged(GameTestHelper helper) {
        // Реактор по-прежнему ограничен квотой за тик и
        // за вызов принимает лишь её остаток.
        ChargingGameTests.floor(helper);
        ServerPlayer player = ChargingGameTests.player(helper);
        net.minecraft.core.BlockPos base = helper.absolutePos(new BlockPos(4, 1, 5));
        // build returns whether the structure was assembled; the test fails here if it was not.
        ChargingGameTests.check(helper,
                com.bribevan.reactor.CategoryReactorStructure.build(
                        helper.getLevel(), base, player),
                "reactor should build");
        // The reactor's energy is read from the controller, found from the same base used to build
        // the structure.
        com.bribevan.reactor.CategoryReactorBlockEntity reactor =
                (com.bribevan.reactor.CategoryReactorBlockEntity)
                        helper.getLevel().getBlockEntity(
                                com.bribevan.reactor.CategoryReactorStructure
                                        .controllerFromBase(base));
        // Looked up through a part position rather than the controller, so find must map the part
        // to a chargeable reactor.
        net.minecraft.core.BlockPos part = helper.absolutePos(new BlockPos(4, 2, 4));
        com.bribevan.energy.DirectChargeable direct =
                com.bribevan.energy.DirectChargeable.find(helper.getLevel(), part);
        ChargingGameTests.check(helper, direct != null, "reactor parts must be directly chargeable");

        // The per-tick quota comes from configuration, so the checks below hold for any configured
        // rate.
        int rate = com.bribevan.config.RailgunConfig.reactorChargeRate();
        // Three quotas are offered and only one is taken. For a rate of 100, 300 offered returns
        // 100.
        ChargingGameTests.check(helper,
                direct.chargeDirect(rate * 3, false) == rate,
                "only one tick's quota goes in");
        // No game tick passes between the two calls, so the quota is already used up and nothing
        // more is accepted.
        ChargingGameTests.check(helper,
                direct.chargeDirect(10, false) == 0,
                "quota exhausted this tick");
        ChargingGameTests.check(helper,
                reactor.getEnergy().getEnergyStored() == rate,
                "stored should equal one quota");
        helper.succeed();
    }

    @GameTest(template = EMPTY)
    public static void generatorIsNotChargedAndGivesIdleExp(GameTestHelper helper) {
        ChargingGameTests.floor(helper);
        ServerPlayer player = ChargingGameTests.player(helper);
        Skill charging = ChargingGameTests.setUpCharging(player);
        // Генератор — не цель заряда.
        helper.setBlock(TARGET, ModBlocks.CAT_ENGINE.get().defaultBlockState());
        // find returns null for the engine, so block mode has no target here.
        ChargingGameTests.check(helper,
                com.bribevan.energy.DirectChargeable.find(helper.getLevel(),
                        helper.absolutePos(TARGET)) == null,
                "generators are not directly chargeable");

        // Starting still succeeds with no chargeable target in front of the player.
        hold(helper, player, charging, 10);

        // 10 ticks × 3.0e-5 idle exp = 3.0e-4, the same as with nothing in front of the player.
        ChargingGameTests.check(helper,
                Math.abs(exp(player, charging) - 0.00029999999f) < EXP_TOLERANCE,
                "a generator is not a target: only the idle exp, was " + exp(player, charging));
        helper.succeed();
    }

    @GameTest(template = EMPTY)
    public static void noTargetGivesIdleExp(GameTestHelper helper) {
        ChargingGameTests.floor(helper);
        ServerPlayer player = ChargingGameTests.player(helper);
        Skill charging = ChargingGameTests.setUpCharging(player);

        // With only the floor placed there is nothing to charge, yet the start is accepted and the
        // context runs for ten ticks.
        hold(helper, player, charging, 10);

        // Цели нет: начисляется только холостой exp.
        ChargingGameTests.check(helper,
                Math.abs(exp(player, charging) - 0.00029999999f) < EXP_TOLERANCE,
                "nothing to charge: idle exp only");
        helper.succeed();
    }
}
