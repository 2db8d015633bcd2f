package com.bribevan.gametest;

import com.bribevan.ability.data.AbilityData;
import com.bribevan.ability.develop.DevelopAction;
import com.bribevan.ability.develop.DevelopResult;
import com.bribevan.ability.develop.DevelopRules;
import com.bribevan.ability.develop.DeveloperMenu;
import com.bribevan.ability.develop.DeveloperType;
import com.bribevan.ability.electromaster.Electromaster;
import com.bribevan.ability.teleporter.Teleporter;
import com.bribevan.block.CatEngineBlockEntity;
import com.bribevan.block.DeveloperBlockEntity;
import com.bribevan.block.ImagFusorBlockEntity;
import com.bribevan.config.RailgunConfig;
import com.bribevan.item.InductionFactorItem;
import com.bribevan.network.WirelessActionPayload;
import com.bribevan.reactor.CategoryReactorBlockEntity;
import com.bribevan.reactor.CategoryReactorPartBlock;
import com.bribevan.reactor.CategoryReactorStructure;
import com.bribevan.registry.ModBlocks;
import com.bribevan.registry.ModFluids;
import com.bribevan.registry.ModItems;
import com.bribevan.wireless.MatrixBlockEntity;
import com.bribevan.wireless.NodeBlock;
import com.bribevan.wireless.NodeBlockEntity;
import com.bribevan.wireless.NodeLinkMenu;
import com.bribevan.wireless.WirelessActions;
import com.bribevan.wireless.WirelessData;
import com.bribevan.wireless.WirelessLinking;
import com.bribevan.wireless.WirelessRegistry;
import com.bribevan.wireless.WirelessResult;
import com.bribevan.wireless.WirelessView;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.AfterBatch;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;
import net.neoforged.neoforge.registries.DeferredBlock;

/**
 * End-to-end checks for the wireless energy network: Cat Engines feed machines through a node,
 * every reactor part can be linked to a node, node tiers balance to the same fill percentage,
 * the network charges the category reactor, and machines still work with energy switched off
 * in the config.
 *
 * <p>All tests live in the {@code empty} structure because each of them builds its own world
 * pieces. The test that switches energy off runs in its own batch, after which the override
 * is cleared again.
 */
@GameTestHolder("bribevan")
@PrefixGameTestTemplate(false)
public class EnergyIntegrationGameTests {

    private static final String EMPTY = "empty";
    private static final String FREE_BATCH = "energyIntegrationFree";

    /** Matrix / working spot. */
    private static final BlockPos MATRIX = new BlockPos(1, 1, 1);
    /** Reactor footprint inside the empty structure. */
    private static final BlockPos REACTOR_BASE = new BlockPos(4, 1, 4);
    /**
     * The tests use this position directly as the controller, so it must match what
     * controllerFromBase returns for REACTOR_BASE.
     */
    private static final BlockPos REACTOR_CONTROLLER = REACTOR_BASE.above();

    /**
     * helper.fail throws. Inside succeedWhen the thrown failure is caught and the condition is
     * retried on the next tick, so a failed check there only ends the test at the timeout.
     */
    private static void check(GameTestHelper helper, boolean condition, String message) {
        if (!condition) helper.fail(message);
    }

    /**
     * Overrides set through setEnergyRequiredOverrideForTests are static, so the free-mode test
     * gets its own batch and the override is cleared only once that batch is over. Tests in other
     * batches therefore never run with energy switched off.
     */
    @AfterBatch(batch = FREE_BATCH)
    public static void restoreConfig(ServerLevel level) {
        RailgunConfig.setEnergyRequiredOverrideForTests(null);
    }

    /** The matrix core for one of the tiers 1..3. */
    private static Item core(int tier) {
        // Any tier other than 1 or 2 gets the highest core.
        return switch (tier) {
            case 1 -> WirelessRegistry.MAT_CORE_0.get();
            case 2 -> WirelessRegistry.MAT_CORE_1.get();
            default -> WirelessRegistry.MAT_CORE_2.get();
        };
    }

    /** A network tiered by the matrix core, with its three plate slots filled. */
    private static BlockPos network(GameTestHelper helper, WirelessData data, int tier) {
        // place, getBlockEntity and createNetwork work in world coordinates, so the matrix
        // position is made absolute first.
        BlockPos abs = helper.absolutePos(MATRIX);
        WirelessRegistry.MATRIX.get().place(helper.getLevel(), abs);
        MatrixBlockEntity be = (MatrixBlockEntity) helper.getLevel().getBlockEntity(abs);
        for (int slot = 0; slot < 3; slot++) {
            be.getItems().setStackInSlot(slot,
                new ItemStack(ModItems.CONSTRAINT_PLATE.get()));
        }
        // slot 3 holds the core
        be.getItems().setStackInSlot(3, new ItemStack(core(tier)));

        check(helper, data.createNetwork(helper.getLevel(), abs, "net", "pw").ok(),
            "network created");
        return abs;
    }

    /** A node of the given tier, joined to the network. */
    private static NodeBlockEntity joinedNode(GameTestHelper helper, WirelessData data, BlockPos matrix, BlockPos rel, DeferredBlock<NodeBlock> type) {
        helper.setBlock(rel, type.get().defaultBlockState());
        NodeBlockEntity node = (NodeBlockEntity) helper.getBlockEntity(rel);
        // Users link with this node password, while "pw" is the network password that joinNetwork
        // checks.
        node.setPassword("np");
        check(helper, data.joinNetwork(helper.getLevel(), node.getBlockPos(), matrix, "pw").ok(),
            "node joined");
        return node;
    }

    /** A Cat Engine placed at the given spot. */
    private static CatEngineBlockEntity catEngine(GameTestHelper helper, BlockPos rel) {
        helper.setBlock(rel, ModBlocks.CAT_ENGINE.get().defaultBlockState());
        return (CatEngineBlockEntity) helper.getBlockEntity(rel);
    }

    /** A fusor loaded with a low crystal and phase liquid units, with no energy stored. */
    private static ImagFusorBlockEntity loadedFusor(GameTestHelper helper, BlockPos rel) {
        helper.setBlock(rel, ModBlocks.IMAG_FUSOR.get().defaultBlockState());
        ImagFusorBlockEntity be = (ImagFusorBlockEntity) helper.getBlockEntity(rel);
        // The fusor starts empty, so any crystal it makes must come from energy sent over the
        // network.
        be.getEnergy().setEnergy(0);
        be.getItems().setStackInSlot(0, new ItemStack(ModItems.CRYSTAL_LOW.get()));
        // Slot 0 is the input crystal and slot 2 holds three phase liquid units. The tests read
        // the product from slot 1.
        be.getItems().setStackInSlot(2, new ItemStack(ModItems.MATTER_UNIT_PHASE_LIQUID.get(), 3));
        return be;
    }

    /** Erect the category reactor at the fixed spot. */
    private static CategoryReactorBlockEntity buildReactor(GameTestHelper helper, ServerPlayer player) {
        BlockPos base = helper.absolutePos(REACTOR_BASE);
        if (!CategoryReactorStructure.build(helper.getLevel(), base, player)) {
            throw new IllegalStateException("the reactor could not be built");
        }
        // The controller is looked up from the base, the same way the structure locates it.
        return (CategoryReactorBlockEntity) helper.getLevel().getBlockEntity(
            CategoryReactorStructure.controllerFromBase(base));
    }

    /** A fully prepared category reactor: phase liquid and the teleporter trace. */
    private static void readyReactor(CategoryReactorBlockEntity reactor) {
        // The teleporter induction factor in slot 0 decides the category the player is given when
        // the reactor activates.
        reactor.getFluidHandler().fill(new FluidStack(ModFluids.PHASE_LIQUID.get(), 30000),
            IFluidHandler.FluidAction.EXECUTE);
        reactor.getItems().setStackInSlot(0,
            InductionFactorItem.of(Teleporter.ID));
    }

    /** The client packet payload for a user link action. */
    private static WirelessActionPayload link(BlockPos user, BlockPos node, String password) {
        return new WirelessActionPayload(WirelessActions.Action.USER_LINK, user, Optional.of(node),
            password, "");
    }

    /**
     * Every part of the 3x3x3 reactor can be linked, and it links to the node through the
     * structure controller. A wrong password is refused; the correct one links the reactor
     * as a receiver of the node.
     */
    @GameTest(template = EMPTY)
    public static void reactorLinksToNodeViaHandlerFromAnyPart(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        WirelessData data = new WirelessData();
        ServerPlayer player = RailgunGameTests.player(helper);

        buildReactor(helper, player);
        BlockPos controller = helper.absolutePos(REACTOR_CONTROLLER);
        // This test has no matrix, so a bare node is placed at that spot. Linking to it only needs
        // the node password "k".
        helper.setBlock(MATRIX, WirelessRegistry.NODE_BASIC.get().defaultBlockState());
        NodeBlockEntity node = (NodeBlockEntity) helper.getBlockEntity(MATRIX);
        node.setPassword("k");
        BlockPos nodePos = node.getBlockPos();

        // every position resolves to the controller; all but the controller are part blocks
        int parts = 0;
        // These are the 27 cells of the 3x3x3 cube centred on the controller. The controller is
        // not a part block, which leaves 26 parts.
        for (int dx = -1; dx <= 1; dx++)
            for (int dy = -1; dy <= 1; dy++)
                for (int dz = -1; dz <= 1; dz++) {
                    BlockPos pos = controller.offset(dx, dy, dz);
                    check(helper, controller.equals(WirelessLinking.linkTarget(level, pos)),
                        "every piece resolves to the controller, failed at " + dx + "," + dy + "," + dz);
                    if (level.getBlockState(pos).getBlock() instanceof CategoryReactorPartBlock) parts++;
                }
        check(helper, parts == 26,
            "26 parts expected, got " + parts);

        // the view of the controller lists the node, and a wrong password is refused
        BlockPos corner = controller.offset(1, -1, -1);
        WirelessView view = NodeLinkMenu.buildView(level, data, controller);
        check(helper, view.entries().stream().anyMatch(e -> e.pos().equals(nodePos)),
            "node listed for the reactor");
        check(helper, WirelessActions.handle(player, link(corner, nodePos, "bad"), data)
                == WirelessResult.WRONG_PASSWORD, "wrong node password");

        // link through a corner: the node lands on the controller
        check(helper, WirelessActions.handle(player, link(corner, nodePos, "k"), data).ok(),
            "link from a part");
        // The link is stored under the controller, not under the corner it was made from.
        check(helper, nodePos.equals(data.nodeOfUser(controller)),
            "linked through its controller");
        check(helper, data.linksOf(nodePos).getReceivers().contains(controller),
            "the reactor is a receiver");

        // unlinking from the same corner removes the controller's link
        check(helper, WirelessActions.handle(player,
            new WirelessActionPayload(WirelessActions.Action.USER_UNLINK, corner,
                Optional.empty(), "", ""), data).ok() && data.nodeOfUser(controller) == null,
            "unlink from a part");
        helper.succeed();
    }

    /**
     * A Cat Engine linked to a node feeds the network, and a linked fusor converts
     * the delivered energy into a crystal.
     */
    @GameTest(template = EMPTY, timeoutTicks = 500)
    public static void catEngineToNodeToFusorMakesCrystal(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        WirelessData data = new WirelessData();
        BlockPos matrix = network(helper, data, 1);
        NodeBlockEntity node = joinedNode(helper, data, matrix, new BlockPos(6, 1, 1), WirelessRegistry.NODE_BASIC);
        CatEngineBlockEntity engine = catEngine(helper, new BlockPos(6, 1, 6));
        ImagFusorBlockEntity fusor = loadedFusor(helper, new BlockPos(1, 1, 6));

        check(helper, data.linkUser(level, engine.getBlockPos(), node.getBlockPos(), "np").ok(),
            "link engine");
        check(helper, data.linkUser(level, fusor.getBlockPos(), node.getBlockPos(), "np").ok(),
            "link fusor");
        // This WirelessData belongs to the test, so the test advances it once per game tick
        // itself.
        helper.onEachTick(() -> data.tick(level));

        helper.succeedWhen(() -> helper.assertTrue(
            fusor.getItems().getStackInSlot(1).is(ModItems.CRYSTAL_NORMAL.get()),
            "no crystal yet"));
    }

    /** A linked developer takes energy from a node and develops the player. */
    @GameTest(template = EMPTY, timeoutTicks = 400)
    public static void catEngineToNodeToDeveloperLevelsUpPlayer(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        WirelessData data = new WirelessData();
        BlockPos matrix = network(helper, data, 1);
        NodeBlockEntity node = joinedNode(helper, data, matrix, new BlockPos(7, 1, 1), WirelessRegistry.NODE_BASIC);
        CatEngineBlockEntity engine = catEngine(helper, new BlockPos(7, 1, 7));
        BlockPos developer = helper.absolutePos(new BlockPos(4, 1, 3));
        ModBlocks.DEVELOPER_NORMAL.get().place(level, developer, Direction.SOUTH);
        DeveloperBlockEntity be = (DeveloperBlockEntity) level.getBlockEntity(developer);

        check(helper, data.linkUser(level, engine.getBlockPos(), node.getBlockPos(), "np").ok(),
            "link engine");
        check(helper, data.linkUser(level, developer, node.getBlockPos(), "np").ok(),
            "link developer");
        ServerPlayer player = RailgunGameTests.player(helper);
        helper.onEachTick(() -> data.tick(level));

        helper.succeedWhen(() -> {
            // This gate keeps the development from starting until the buffer can pay the 3500 it
            // costs. Everything after it then runs inside a single tick.
            helper.assertTrue(be.getEnergy().getEnergyStored() >= 3500,
                "waiting for the network energy");
            // Nothing else ticks between here and the final check, so the only change to the
            // buffer is the development cost.
            int before = be.getEnergy().getEnergyStored();
            DeveloperMenu menu = DeveloperMenu.open(player, DeveloperType.NORMAL, developer);
            check(helper, menu != null, "developer should open");
            check(helper, menu.start(player, DevelopAction.level()) == DevelopResult.OK, "should start");
            // The whole development is run synchronously within one succeedWhen call.
            for (int i = 0; i < DevelopRules.totalTicks(5, DeveloperType.NORMAL); i++) {
                menu.serverTick(player);
            }
            check(helper, menu.getResult() == DevelopResult.OK, "should finish, was " + menu.getResult());
            check(helper, AbilityData.get(player).hasCategory(), "the player got a category");
            check(helper, be.getEnergy().getEnergyStored() == before - 3500,
                "exact cost taken from the buffer");
        });
    }

    /**
     * All three node tiers end up at the same fill percentage, the two empty ones receive
     * energy, and no energy is lost on the way.
     */
    @GameTest(template = EMPTY)
    public static void threeNodeTypesBalanceToSamePercentage(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        WirelessData data = new WirelessData();
        BlockPos matrix = network(helper, data, 3);
        NodeBlockEntity basic = joinedNode(helper, data, matrix, new BlockPos(6, 1, 1), WirelessRegistry.NODE_BASIC);
        NodeBlockEntity standard = joinedNode(helper, data, matrix, new BlockPos(6, 1, 4), WirelessRegistry.NODE_STANDARD);
        NodeBlockEntity advanced = joinedNode(helper, data, matrix, new BlockPos(6, 1, 7), WirelessRegistry.NODE_ADVANCED);
        basic.getEnergy().setEnergy(0);
        standard.getEnergy().setEnergy(0);
        // Total energy is 100000, and all of it starts in the advanced node.
        advanced.getEnergy().setEnergy(100000);

        // after 1500 ticks the percentages must be balanced and the total energy unchanged
        for (int i = 0; i < 1500; i++) {
            data.tick(level);
        }
        int a = basic.getEnergy().getEnergyStored();
        int b = standard.getEnergy().getEnergyStored();
        int c = advanced.getEnergy().getEnergyStored();
        int buffer = data.getNetwork(matrix).getBuffer();
        // The matrix buffer is counted too, because energy in transit sits there.
        check(helper, a + b + c + buffer == 100000, "energy must be conserved, got " + (a + b + c + buffer));
        double pa = (double) a / basic.getEnergy().getMaxEnergyStored();
        double pb = (double) b / standard.getEnergy().getMaxEnergyStored();
        double pc = (double) c / advanced.getEnergy().getMaxEnergyStored();
        // Integer energy values cannot divide exactly, so a 2 percentage point tolerance is
        // allowed.
        check(helper, Math.abs(pa - pc) < 0.02 && Math.abs(pb - pc) < 0.02,
            "same fill percentage expected, got " + pa + " / " + pb + " / " + pc);
        // Without this check, all nodes at 0 with the whole 100000 in the buffer would also pass
        // the percentage check.
        check(helper, a > 0 && b > 0, "the small nodes received energy");
        helper.succeed();
    }

    /**
     * The feeder node starts with no energy of its own — the reactor is topped up through
     * the network, and only once it is full does it activate, emptying its buffer.
     */
    @GameTest(template = EMPTY, timeoutTicks = 1500)
    public static void networkChargesReactorToFullThenActivates(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        WirelessData data = new WirelessData();
        BlockPos matrix = network(helper, data, 3);
        // feeder empty, bank charged: the reactor can only be fed through the network
        NodeBlockEntity feeder = joinedNode(helper, data, matrix, new BlockPos(7, 1, 1), WirelessRegistry.NODE_ADVANCED);
        NodeBlockEntity bank = joinedNode(helper, data, matrix, new BlockPos(7, 1, 7), WirelessRegistry.NODE_ADVANCED);
        feeder.getEnergy().setEnergy(0);
        // The reactor needs 500000 - 400000 = 100000 to be full. The bank holds 200000, and the
        // feeder must pass that energy on from the network.
        bank.getEnergy().setEnergy(200000);
        ServerPlayer player = RailgunGameTests.player(helper);
        AbilityData abilities = AbilityData.get(player);
        // The player starts as an Electromaster. After activation the check below expects the
        // Teleporter category taken from the induction factor.
        abilities.setCategory(Electromaster.ID);
        abilities.setLevel(3);
        CategoryReactorBlockEntity reactor = buildReactor(helper, player);
        readyReactor(reactor);
        reactor.getEnergy().setEnergy(400000);

        check(helper, data.linkUser(level, helper.absolutePos(REACTOR_CONTROLLER), feeder.getBlockPos(), "np").ok(),
            "link reactor");

        // not full yet: activation is refused
        check(helper, reactor.tryActivate(player) == CategoryReactorBlockEntity.Status.NEED_ENERGY,
            "not full yet");

        helper.onEachTick(() -> data.tick(level));

        helper.succeedWhen(() -> {
            // This waits for an exactly full reactor. Activation empties the buffer, so if a later
            // check failed, the retries would see 0 and wait until the timeout.
            helper.assertTrue(reactor.getEnergy().getEnergyStored() == 500000,
                "reactor has " + reactor.getEnergy().getEnergyStored());
            check(helper, reactor.tryActivate(player) == CategoryReactorBlockEntity.Status.READY,
                "full reactor must activate");
            check(helper, reactor.getEnergy().getEnergyStored() == 0, "the buffer is emptied");
            check(helper, abilities.getCategory().filter(Teleporter.ID::equals).isPresent(),
                "now a teleporter");
        });
    }

    /**
     * With energy switched off in the config, a linked fusor makes a crystal while no energy
     * moves, and the reactor activates without any energy.
     */
    @GameTest(template = EMPTY, timeoutTicks = 500, batch = FREE_BATCH)
    public static void freeModeWorksWithEmptyNetwork(GameTestHelper helper) {
        // This stays in force until restoreConfig runs after the batch, so every check below sees
        // energy as not required.
        RailgunConfig.setEnergyRequiredOverrideForTests(false);
        ServerLevel level = helper.getLevel();
        WirelessData data = new WirelessData();
        BlockPos matrix = network(helper, data, 1);
        NodeBlockEntity node = joinedNode(helper, data, matrix, new BlockPos(6, 1, 1), WirelessRegistry.NODE_BASIC);
        ImagFusorBlockEntity fusor = loadedFusor(helper, new BlockPos(1, 1, 6));
        check(helper, data.linkUser(level, fusor.getBlockPos(), node.getBlockPos(), "np").ok(),
            "link fusor");

        ServerPlayer player = RailgunGameTests.player(helper);
        AbilityData abilities = AbilityData.get(player);
        abilities.setCategory(Electromaster.ID);
        abilities.setLevel(3);
        CategoryReactorBlockEntity reactor = buildReactor(helper, player);
        readyReactor(reactor);
        // In free mode the reactor activates with no energy ever put into it.
        check(helper, reactor.tryActivate(player) == CategoryReactorBlockEntity.Status.READY,
            "the reactor needs no energy");

        helper.onEachTick(() -> data.tick(level));

        helper.succeedWhen(() -> {
            // the crystal appears while neither the node nor the fusor holds any energy
            helper.assertTrue(fusor.getItems().getStackInSlot(1)
                .is(ModItems.CRYSTAL_NORMAL.get()), "no crystal yet");
            // The node was never charged and the fusor was set to 0, so both must stay at 0 while
            // the crystal is made.
            check(helper, node.getEnergy().getEnergyStored() == 0
                    && fusor.getEnergy().getEnergyStored() == 0, "nothing should move in free mode");
        });
    }
}
