/*
 * Game tests for the antenna fluid network, run inside a real level. Most tests build a squeezer,
 * a container or a fusor, a wireless node holding energy, and antennas in SEND, STORAGE or RECEIVE
 * mode above those machines. They link the antennas to nodes, wait a fixed number of ticks, then
 * check tank amounts and the energy spent. The static helpers take positions relative to the test
 * structure, place the block, prime its tank or energy buffer and return the block entity.
 * watchStep adds a per-tick observer that fails the test whenever a tank moves more than 100 mB in
 * one tick. The last few tests call block and network methods directly, without waiting on ticks.
 */
package com.bribevan.gametest;

import com.bribevan.antenna.AntennaMode;
import com.bribevan.antenna.ImagAntennaBlock;
import com.bribevan.antenna.ImagAntennaBlockEntity;
import com.bribevan.antenna.ImagAntennaNetwork;
import com.bribevan.antenna.ImagAntennaRegistry;
import com.bribevan.block.ImagFusorBlockEntity;
import com.bribevan.block.ImagSqueezerBlockEntity;
import com.bribevan.imagcontainer.ImagContainerBlockEntity;
import com.bribevan.imagcontainer.ImagContainerRegistry;
import com.bribevan.registry.ModBlocks;
import com.bribevan.registry.ModFluids;
import com.bribevan.registry.ModItems;
import com.bribevan.wireless.NodeBlockEntity;
import com.bribevan.wireless.WirelessData;
import com.bribevan.wireless.WirelessRegistry;

import java.util.List;
import java.util.function.IntSupplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.fluids.capability.templates.FluidTank;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Every test is registered under the bribevan namespace. With prefixing turned off, the template
 * name EMPTY is used as written instead of getting the class name in front of it.
 */
@GameTestHolder("bribevan")
@PrefixGameTestTemplate(false)
public class ImagAntennaGameTests {
    /**
     * Structure template shared by every test in this class.
     */
    private static final String EMPTY = "empty";

    /**
     * Positions relative to the test structure. The squeezer, container and fusor sit three blocks
     * apart along x at y=1. The node is four blocks behind them along z, so the antennas above the
     * machines are close to it.
     */
    private static final BlockPos SQUEEZER = new BlockPos(1, 1, 1);
    private static final BlockPos CONTAINER = new BlockPos(4, 1, 1);
    private static final BlockPos FUSOR = new BlockPos(7, 1, 1);
    private static final BlockPos NODE = new BlockPos(4, 1, 5);

    /**
     * GameTestHelper.fail throws, so a failed check ends the callback it runs in, and any later
     * checks and cleanup in that callback do not run.
     */
    private static void check(GameTestHelper helper, boolean ok, String message) {
        if (!ok) helper.fail(message);
    }

    /**
     * Phase liquid is the fluid the antenna network carries. waterIsNotMoved shows that water is
     * refused.
     */
    private static FluidStack phase(int amount) {
        return new FluidStack(ModFluids.PHASE_LIQUID.get(), amount);
    }

    /**
     * The squeezer is placed with setBlock, and its tank is filled straight away, before any tick
     * runs.
     */
    private static ImagSqueezerBlockEntity squeezer(GameTestHelper helper, int liquid) {
        helper.setBlock(SQUEEZER, ModBlocks.IMAG_SQUEEZER.get().defaultBlockState());
        ImagSqueezerBlockEntity be = (ImagSqueezerBlockEntity)
                helper.getBlockEntity(SQUEEZER);
        be.getTank().fill(phase(liquid), IFluidHandler.FluidAction.EXECUTE);
        return be;
    }

    /**
     * The container is placed through its block's own place method, which takes world coordinates.
     * That is why the relative position goes through absolutePos, unlike the setBlock helpers.
     */
    private static ImagContainerBlockEntity container(GameTestHelper helper, int liquid) {
        ImagContainerRegistry.BLOCK.get()
                .place(helper.getLevel(), helper.absolutePos(CONTAINER), Direction.NORTH);
        ImagContainerBlockEntity be = (ImagContainerBlockEntity)
                helper.getBlockEntity(CONTAINER);
        be.getTank().fill(phase(liquid), IFluidHandler.FluidAction.EXECUTE);
        return be;
    }

    private static ImagFusorBlockEntity fusor(GameTestHelper helper, BlockPos rel) {
        helper.setBlock(rel, ModBlocks.IMAG_FUSOR.get().defaultBlockState());
        return (ImagFusorBlockEntity) helper.getBlockEntity(rel);
    }

    /**
     * Energy is written straight into the node's buffer. A value of 0 gives a node that cannot pay
     * for any transfer.
     */
    private static NodeBlockEntity node(GameTestHelper helper, BlockPos rel, int energy) {
        helper.setBlock(rel, WirelessRegistry.NODE_BASIC.get().defaultBlockState());
        NodeBlockEntity node = (NodeBlockEntity) helper.getBlockEntity(rel);
        node.getEnergy().setEnergy(energy);
        return node;
    }

    /**
     * Mode and channel are set on the state before placement, so the antenna already has both from
     * its first tick.
     */
    private static ImagAntennaBlockEntity antenna(GameTestHelper helper, BlockPos rel, AntennaMode mode, int channel) {
        helper.setBlock(rel, ImagAntennaRegistry.BLOCK.get().defaultBlockState()
                .setValue(ImagAntennaBlock.MODE, mode)
                .setValue(ImagAntennaBlock.CHANNEL, channel));
        return (ImagAntennaBlockEntity) helper.getBlockEntity(rel);
    }

    /**
     * linkUser registers the antenna as a user of the node. If linking is refused, the test fails
     * at once instead of later showing that no fluid moved.
     */
    private static void link(GameTestHelper helper, ImagAntennaBlockEntity antenna, NodeBlockEntity node) {
        ServerLevel level = helper.getLevel();
        check(helper, WirelessData.get(level)
                        .linkUser(level, antenna.getBlockPos(), node.getBlockPos(), "").ok(),
                "antenna should link to the node as a receiver");
    }

    /**
     * Adds the node's stored energy to that of each antenna. Taking "before minus after" of this
     * sum therefore counts only energy consumed, not energy merely moved from the node into
     * antenna buffers. Example: the node drops 5000→4880 and the antennas together gain 20, so
     * spent is 100.
     */
    private static int energy(NodeBlockEntity node, ImagAntennaBlockEntity... antennas) {
        int total = node.getEnergy().getEnergyStored();
        for (ImagAntennaBlockEntity a : antennas) total += a.getEnergy().getEnergyStored();
        return total;
    }

    // Fails the test if the watched amount ever changes by more than 100 mB in a single tick.
    private static void watchStep(GameTestHelper helper, String name, IntSupplier amount) {
        // A one-element array lets the lambda keep the previous reading, because captured locals
        // must be effectively final. The first reading is taken here, when the watch is
        // registered.
        int[] last = {amount.getAsInt()};
        // The observer runs every tick until the test ends. Example: 1000→900 passes, but 1000→850
        // fails with "changed 150 mB".
        helper.onEachTick(() -> {
            int now = amount.getAsInt();
            check(helper, Math.abs(now - last[0]) <= 100,
                    name + " changed " + Math.abs(now - last[0]) + " mB in one tick");
            last[0] = now;
        });
    }

    /**
     * Sends 1000 mB from the squeezer to the storage container. Because of the 100 mB per tick
     * watch, this needs at least 10 ticks, which fits well inside the 40-tick delay.
     */
    @GameTest(template = EMPTY, timeoutTicks = 100)
    public static void sendFillsStorageAtCappedRateAndPays(GameTestHelper helper) {
        ImagSqueezerBlockEntity sq = squeezer(helper, 1000);
        ImagContainerBlockEntity box = container(helper, 0);
        NodeBlockEntity node = node(helper, NODE, 5000);
        ImagAntennaBlockEntity send = antenna(helper, SQUEEZER.above(), AntennaMode.SEND, 0);
        ImagAntennaBlockEntity store = antenna(helper, CONTAINER.above(2), AntennaMode.STORAGE, 0);
        link(helper, send, node);
        link(helper, store, node);
        // Taken after linking and before any tick, so the sum covers all energy used by the
        // transfer.
        int before = energy(node, send, store);

        watchStep(helper, "squeezer", () -> sq.getTank().getFluidAmount());
        watchStep(helper, "container", () -> box.getTank().getFluidAmount());

        helper.runAfterDelay(40L, () -> {
            check(helper, sq.getTank().isEmpty(), "squeezer should be empty, has "
                    + sq.getTank().getFluidAmount());
            check(helper, box.getTank().getFluidAmount() == 1000, "container should hold 1000, has "
                    + box.getTank().getFluidAmount());
            int spent = before - energy(node, send, store);
            // The cost is 1 IF per 10 mB, adjusted by the sender's credit. With a credit of 0,
            // spent must be exactly 100. A credit of 20 would need 102.
            check(helper, spent * 10 == 1000 + send.getCredit(),
                    "1000 mB should cost 100 IF, spent " + spent + " (credit " + send.getCredit() + ")");
            // Only the sending side's credit enters the cost here, so the storage end must keep
            // none.
            check(helper, store.getCredit() == 0, "the storage antenna does not pay");
            helper.succeed();
        });
    }

    /**
     * The reverse path: a filled container feeds a fusor through a RECEIVE antenna. Here the
     * receiver's credit enters the cost: 500 mB with a credit of 0 must spend exactly 50 IF.
     */
    @GameTest(template = EMPTY, timeoutTicks = 100)
    public static void receiveTakesFromStorage(GameTestHelper helper) {
        ImagContainerBlockEntity box = container(helper, 500);
        ImagFusorBlockEntity fu = fusor(helper, FUSOR);
        NodeBlockEntity node = node(helper, NODE, 5000);
        ImagAntennaBlockEntity store = antenna(helper, CONTAINER.above(2), AntennaMode.STORAGE, 0);
        ImagAntennaBlockEntity recv = antenna(helper, FUSOR.above(), AntennaMode.RECEIVE, 0);
        link(helper, store, node);
        link(helper, recv, node);
        int before = energy(node, store, recv);

        watchStep(helper, "fusor", () -> fu.getTank().getFluidAmount());
        helper.runAfterDelay(30L, () -> {
            check(helper, box.getTank().isEmpty(), "container should be empty");
            check(helper, fu.getTank().getFluidAmount() == 500, "fusor should hold 500, has "
                    + fu.getTank().getFluidAmount());
            int spent = before - energy(node, store, recv);
            check(helper, spent * 10 == 500 + recv.getCredit(), "500 mB should cost 50 IF, spent " + spent);
            helper.succeed();
        });
    }

    /**
     * Two hops over one node. The squeezer sends 1500 mB into storage, and the fusor pulls it back
     * out. The container is not watched, because it both gains and loses fluid in the same ticks.
     */
    @GameTest(template = EMPTY, timeoutTicks = 120)
    public static void squeezerToContainerToMachine(GameTestHelper helper) {
        ImagSqueezerBlockEntity sq = squeezer(helper, 1500);
        ImagContainerBlockEntity box = container(helper, 0);
        ImagFusorBlockEntity fu = fusor(helper, FUSOR);
        NodeBlockEntity node = node(helper, NODE, 10000);
        ImagAntennaBlockEntity send = antenna(helper, SQUEEZER.above(), AntennaMode.SEND, 0);
        ImagAntennaBlockEntity store = antenna(helper, CONTAINER.above(2), AntennaMode.STORAGE, 0);
        ImagAntennaBlockEntity recv = antenna(helper, FUSOR.above(), AntennaMode.RECEIVE, 0);
        link(helper, send, node);
        link(helper, store, node);
        link(helper, recv, node);

        watchStep(helper, "squeezer", () -> sq.getTank().getFluidAmount());
        watchStep(helper, "fusor", () -> fu.getTank().getFluidAmount());

        // The 60-tick delay allows time for 1500 mB at 100 mB per tick on both legs. The
        // conservation check comes first, so a loss is reported before the more specific checks.
        helper.runAfterDelay(60L, () -> {
            // Liquid flows, it does not vanish: the three tanks together still hold all of it.
            int total = sq.getTank().getFluidAmount() + box.getTank().getFluidAmount()
                    + fu.getTank().getFluidAmount();
            check(helper, total == 1500, "liquid must be conserved, total " + total);
            check(helper, sq.getTank().isEmpty(), "squeezer should be empty");
            check(helper, fu.getTank().getFluidAmount() == 1500,
                    "the machine should end with everything, has " + fu.getTank().getFluidAmount());
            helper.succeed();
        });
    }

    /**
     * Two ways to block a transfer at once: the node has 0 energy for the send and storage pair,
     * and the receiver is never linked.
     */
    @GameTest(template = EMPTY, timeoutTicks = 60)
    public static void nothingMovesWithoutEnergyOrLink(GameTestHelper helper) {
        ImagSqueezerBlockEntity sq = squeezer(helper, 1000);
        ImagContainerBlockEntity box = container(helper, 0);
        ImagFusorBlockEntity fu = fusor(helper, FUSOR);
        NodeBlockEntity node = node(helper, NODE, 0);
        ImagAntennaBlockEntity send = antenna(helper, SQUEEZER.above(), AntennaMode.SEND, 0);
        ImagAntennaBlockEntity store = antenna(helper, CONTAINER.above(2), AntennaMode.STORAGE, 0);
        antenna(helper, FUSOR.above(), AntennaMode.RECEIVE, 0);
        link(helper, send, node);
        link(helper, store, node);
        // The receiver is not even linked to the node: nothing must pull it.
        helper.runAfterDelay(20L, () -> {
            check(helper, sq.getTank().getFluidAmount() == 1000, "nothing should leave the squeezer");
            check(helper, box.getTank().isEmpty() && fu.getTank().isEmpty(), "nothing should arrive");
            helper.succeed();
        });
    }

    /**
     * Same setup as the first test, except that the storage antenna is on channel 3 while the
     * sender is on 0.
     */
    @GameTest(template = EMPTY, timeoutTicks = 60)
    public static void differentChannelDoesNotConnect(GameTestHelper helper) {
        ImagSqueezerBlockEntity sq = squeezer(helper, 1000);
        ImagContainerBlockEntity box = container(helper, 0);
        NodeBlockEntity node = node(helper, NODE, 5000);
        ImagAntennaBlockEntity send = antenna(helper, SQUEEZER.above(), AntennaMode.SEND, 0);
        ImagAntennaBlockEntity store = antenna(helper, CONTAINER.above(2), AntennaMode.STORAGE, 3);
        link(helper, send, node);
        link(helper, store, node);
        helper.runAfterDelay(20L, () -> {
            check(helper, sq.getTank().getFluidAmount() == 1000 && box.getTank().isEmpty(),
                    "antennas on different channels must not connect");
            helper.succeed();
        });
    }

    /**
     * Two separate nodes, each funded, with one antenna linked to each. Neither node joins a
     * shared network, so the antennas must not find each other.
     */
    @GameTest(template = EMPTY, timeoutTicks = 60)
    public static void otherNetworkDoesNotConnect(GameTestHelper helper) {
        ImagSqueezerBlockEntity sq = squeezer(helper, 1000);
        ImagContainerBlockEntity box = container(helper, 0);
        NodeBlockEntity nodeA = node(helper, NODE, 5000);
        NodeBlockEntity nodeB = node(helper, NODE.east(2), 5000);
        ImagAntennaBlockEntity send = antenna(helper, SQUEEZER.above(), AntennaMode.SEND, 0);
        ImagAntennaBlockEntity store = antenna(helper, CONTAINER.above(2), AntennaMode.STORAGE, 0);
        link(helper, send, nodeA);
        link(helper, store, nodeB);
        helper.runAfterDelay(20L, () -> {
            check(helper, sq.getTank().getFluidAmount() == 1000 && box.getTank().isEmpty(),
                    "antennas on different networks must not connect");
            helper.succeed();
        });
    }

    /**
     * A matrix is built with constraint plates in slots 0–2 and the core in slot 3, and a network
     * is created from it. Two nodes join that network: nodeA is funded and nodeB has 0 energy. The
     * 500 mB is still expected to arrive in storage even though the storage antenna's node holds
     * no energy.
     */
    @GameTest(template = EMPTY, timeoutTicks = 80)
    public static void nodesOfTheSameMatrixShareTheNetwork(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        WirelessData data = WirelessData.get(level);
        // The matrix and all WirelessData calls take world coordinates, not structure-relative
        // ones.
        BlockPos matrix = helper.absolutePos(new BlockPos(5, 1, 5));
        ((com.bribevan.wireless.MatrixBlock) WirelessRegistry.MATRIX.get()).place(level, matrix);
        com.bribevan.wireless.MatrixBlockEntity mbe = (com.bribevan.wireless.MatrixBlockEntity)
                level.getBlockEntity(matrix);
        for (int slot = 0; slot < 3; slot++) {
            mbe.getItems().setStackInSlot(slot, new ItemStack(ModItems.CONSTRAINT_PLATE.get()));
        }
        mbe.getItems().setStackInSlot(3, new ItemStack(WirelessRegistry.MAT_CORE_0.get()));
        check(helper, data.createNetwork(level, matrix, "t144", "").ok(), "network should be created");

        squeezer(helper, 500);
        ImagContainerBlockEntity box = container(helper, 0);
        NodeBlockEntity nodeA = node(helper, new BlockPos(1, 1, 5), 5000);
        NodeBlockEntity nodeB = node(helper, new BlockPos(3, 1, 5), 0);
        boolean joined = data.joinNetwork(level, nodeA.getBlockPos(), matrix, "").ok()
                && data.joinNetwork(level, nodeB.getBlockPos(), matrix, "").ok();
        // WirelessData keeps the network in level data that outlives the test. It is dissolved
        // here, before check can throw, so that a failed join does not leave it behind.
        if (!joined) data.dissolveNetwork(matrix);
        check(helper, joined, "nodes should join the network");

        ImagAntennaBlockEntity send = antenna(helper, SQUEEZER.above(), AntennaMode.SEND, 0);
        ImagAntennaBlockEntity store = antenna(helper, CONTAINER.above(2), AntennaMode.STORAGE, 0);
        link(helper, send, nodeA);
        link(helper, store, nodeB);
        // The two antennas link to different nodes, but both nodes belong to one network.
        helper.runAfterDelay(30L, () -> {
            // The result is read first, then the network is dissolved, and only then checked. This
            // way dissolveNetwork runs whether or not the assertion fails.
            boolean ok = box.getTank().getFluidAmount() == 500;
            data.dissolveNetwork(matrix);
            check(helper, ok, "liquid should cross between nodes of one network");
            helper.succeed();
        });
    }

    /**
     * The receiver is placed 40 blocks up from the squeezer, beyond the 32-block reach the message
     * names. It is still linked to the same funded node, so distance is the only reason it should
     * get nothing.
     */
    @GameTest(template = EMPTY, timeoutTicks = 60)
    public static void outOfRangeDoesNotConnect(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        ImagSqueezerBlockEntity sq = squeezer(helper, 1000);
        NodeBlockEntity node = node(helper, NODE, 5000);
        ImagAntennaBlockEntity send = antenna(helper, SQUEEZER.above(), AntennaMode.SEND, 0);
        link(helper, send, node);
        // A receiving fusor 40 blocks above the squeezer, outside the test area, linked to the same node.
        // Its blocks are removed again when the test ends.
        BlockPos farFusor = helper.absolutePos(SQUEEZER).above(40);
        List<BlockPos> placed = new java.util.ArrayList<>();
        // Flag 3 gives a block update and sends the change to clients, the same as setBlock
        // through the helper.
        level.setBlock(farFusor, ModBlocks.IMAG_FUSOR.get().defaultBlockState(), 3);
        placed.add(farFusor);
        level.setBlock(farFusor.above(), ImagAntennaRegistry.BLOCK.get().defaultBlockState()
                .setValue(ImagAntennaBlock.MODE, AntennaMode.RECEIVE), 3);
        // The antenna is inserted at the front of the list so that cleanup removes it before the
        // fusor it stands on. Removing the fusor first would leave the antenna unsupported, and
        // dropsWhenSupportIsRemoved shows that this breaks it into an item.
        placed.add(0, farFusor.above());
        // forceLink registers the far antenna as a RECEIVER user of the node directly, given its
        // world position and the node's.
        WirelessData.get(level).forceLink(farFusor.above(), node.getBlockPos(), com.bribevan.wireless.NodeLinks.Role.RECEIVER);

        helper.runAfterDelay(20L, () -> {
            ImagFusorBlockEntity fu = (ImagFusorBlockEntity) level.getBlockEntity(farFusor);
            // Evaluated before cleanup so that removing the blocks cannot change the result. The
            // null test guards the cast lookup at the far position.
            boolean ok = sq.getTank().getFluidAmount() == 1000 && fu != null && fu.getTank().isEmpty();
            // The link is removed along with the blocks, so the node keeps no user entry pointing
            // at an empty position.
            WirelessData.get(level).unlinkUser(farFusor.above());
            for (BlockPos pos : placed) {
                level.setBlock(pos, net.minecraft.world.level.block.Blocks.AIR.defaultBlockState(), 3);
            }
            // Checked only after cleanup, so the far blocks and link are removed even when this
            // check fails.
            check(helper, ok, "antennas more than 32 blocks apart must not connect");
            helper.succeed();
        });
    }

    /**
     * One antenna stands on top of the stone and one is wall-mounted on its north side (FACING
     * NORTH, placed at stone.north()). Removing the stone must break both. succeedWhen retries
     * every tick until both blocks are gone and a dropped antenna item exists.
     */
    @GameTest(template = EMPTY)
    public static void dropsWhenSupportIsRemoved(GameTestHelper helper) {
        BlockPos stone = new BlockPos(2, 1, 2);
        helper.setBlock(stone, Blocks.STONE);
        BlockState up = ImagAntennaRegistry.BLOCK.get().defaultBlockState();
        BlockState wall = up.setValue(ImagAntennaBlock.FACING, Direction.NORTH);
        helper.setBlock(stone.above(), up);
        helper.setBlock(stone.north(), wall);
        check(helper, up.canSurvive(helper.getLevel(), helper.absolutePos(stone.above())), "should stand on stone");
        // (6,3,6) is in open air in this template, so the upright antenna has nothing to stand on
        // there.
        check(helper, !up.canSurvive(helper.getLevel(), helper.absolutePos(new BlockPos(6, 3, 6))),
                "cannot float in the air");

        helper.setBlock(stone, Blocks.AIR);
        helper.succeedWhen(() -> {
            helper.assertBlockNotPresent(ImagAntennaRegistry.BLOCK.get(), stone.above());
            helper.assertBlockNotPresent(ImagAntennaRegistry.BLOCK.get(), stone.north());
            helper.assertItemEntityPresent(ImagAntennaRegistry.ITEM.get());
        });
    }

    /**
     * Calls the static transfer directly on two plain tanks, without any blocks. The last argument
     * caps the amount moved.
     */
    @GameTest(template = EMPTY)
    public static void waterIsNotMoved(GameTestHelper helper) {
        FluidTank water = new FluidTank(1000);
        water.fill(new FluidStack(Fluids.WATER, 1000), IFluidHandler.FluidAction.EXECUTE);
        // The tank is reused below. After the water attempt it is still empty and can accept phase
        // liquid.
        FluidTank any = new FluidTank(1000);
        check(helper, ImagAntennaNetwork.transfer(water, any, 100) == 0 && any.isEmpty(),
                "water must not move");

        FluidTank phaseTank = new FluidTank(1000);
        phaseTank.fill(phase(500), IFluidHandler.FluidAction.EXECUTE);
        // With 500 mB available and a cap of 100, exactly 100 must move, showing the cap limits a
        // single transfer.
        check(helper, ImagAntennaNetwork.transfer(phaseTank, any, 100) == 100, "phase liquid moves");
        helper.succeed();
    }

    /**
     * defaultModeFor is asked about a machine on the given side of a position. It should pick SEND
     * for a squeezer, STORAGE for the container and RECEIVE for a fusor. For the container, the
     * position queried is one block above CONTAINER.
     */
    @GameTest(template = EMPTY)
    public static void defaultModeCycleChannelAndLinkTarget(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        squeezer(helper, 0);
        container(helper, 0);
        fusor(helper, FUSOR);
        check(helper, ImagAntennaBlock.defaultModeFor(level, helper.absolutePos(SQUEEZER), Direction.UP)
                == AntennaMode.SEND, "squeezer -> send");
        check(helper, ImagAntennaBlock.defaultModeFor(level, helper.absolutePos(CONTAINER.above()), Direction.UP)
                == AntennaMode.STORAGE, "container -> storage");
        check(helper, ImagAntennaBlock.defaultModeFor(level, helper.absolutePos(FUSOR), Direction.UP)
                == AntennaMode.RECEIVE, "fusor -> receive");

        BlockPos rel = FUSOR.above();
        antenna(helper, rel, AntennaMode.SEND, 0);
        BlockPos abs = helper.absolutePos(rel);
        // linkTarget must recognise an antenna position as something that can be linked to a node.
        check(helper, com.bribevan.wireless.WirelessLinking.linkTarget(level, abs) != null,
                "antenna should be a link target");

        // Using the block empty-handed cycles the mode, a dye sets the channel.
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        // A hit at the block centre on the north face, used for every interaction below.
        net.minecraft.world.phys.BlockHitResult hit = new net.minecraft.world.phys.BlockHitResult(
                Vec3.atCenterOf(abs), Direction.NORTH, abs, false);
        // Calls the state's use methods directly, so the test covers the block's own handling
        // without simulating a player click. Starting from SEND, each empty-handed use moves to
        // the next mode.
        level.getBlockState(abs).useWithoutItem(level, player, hit);
        check(helper, level.getBlockState(abs).getValue(ImagAntennaBlock.MODE) == AntennaMode.RECEIVE,
                "send -> receive");
        level.getBlockState(abs).useWithoutItem(level, player, hit);
        check(helper, level.getBlockState(abs).getValue(ImagAntennaBlock.MODE) == AntennaMode.STORAGE,
                "receive -> storage");

        ItemStack dye = new ItemStack(Items.YELLOW_DYE);
        // The same stack is put in the hand and passed to useItemOn, so the count check sees any
        // change the block makes to it.
        player.setItemInHand(InteractionHand.MAIN_HAND, dye);
        level.getBlockState(abs).useItemOn(dye, level, player, InteractionHand.MAIN_HAND, hit);
        // Yellow dye maps to channel 4. The mode stays STORAGE, so dyeing and cycling are separate
        // actions.
        check(helper, level.getBlockState(abs).getValue(ImagAntennaBlock.CHANNEL) == 4, "yellow dye -> channel 4");
        check(helper, dye.getCount() == 1, "the dye is not used up");
        check(helper, level.getBlockState(abs).getValue(ImagAntennaBlock.MODE) == AntennaMode.STORAGE,
                "a dye does not change the mode");
        helper.succeed();
    }
}
