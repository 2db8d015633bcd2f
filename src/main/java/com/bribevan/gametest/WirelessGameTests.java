/*
 * Game tests that drive the wireless energy system end to end: a network is created on a matrix
 * block, nodes join it with its password, energy blocks link to nodes, and ticks move energy
 * between them. Every test except the block-breaking one works on its own WirelessData instance,
 * so the world's stored data is left alone. That test uses WirelessData.get(level), because
 * block-removal cleanup acts on that instance. Shared helpers place a matrix with its plates and
 * an optional core, place nodes, and track blocks written outside the helper so a finally block
 * can clear them. Each condition goes through check, and the first false one ends the test through
 * helper.fail.
 */
package com.bribevan.gametest;

import com.bribevan.block.CatEngineBlockEntity;
import com.bribevan.block.ImagFusorBlockEntity;
import com.bribevan.registry.ModBlocks;
import com.bribevan.registry.ModItems;
import com.bribevan.wireless.MatrixBlock;
import com.bribevan.wireless.MatrixBlockEntity;
import com.bribevan.wireless.NodeBlock;
import com.bribevan.wireless.NodeBlockEntity;
import com.bribevan.wireless.NodeLinks;
import com.bribevan.wireless.WirelessData;
import com.bribevan.wireless.WirelessNetwork;
import com.bribevan.wireless.WirelessRegistry;
import com.bribevan.wireless.WirelessResult;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;
import net.neoforged.neoforge.registries.DeferredBlock;

/**
 * 无线网络测试。一切从零建起：建网→入网→分发→绑定，
 * 再覆盖容量上限、绑定上限、平分、持久化、卸区块、拆方块。
 */
@GameTestHolder("bribevan")
@PrefixGameTestTemplate(false)
public class WirelessGameTests {

    /**
     * Structure template name used by every test; because template prefixing is turned off on the
     * class, this name is used as it stands.
     */
    private static final String EMPTY = "empty";
    /**
     * Relative origin for the matrix in every test that builds one; the breaking test also offsets
     * from it to reach another part of the same matrix.
     */
    private static final BlockPos MATRIX = new BlockPos(1, 1, 1);

    /**
     * Only fails on a false condition; a passing check does nothing, so each test must still end
     * with helper.succeed().
     */
    private static void check(GameTestHelper helper, boolean ok, String msg) {
        if (!ok) {
            helper.fail(msg);
        }
    }

    /**
     * Tier 1 maps to MAT_CORE_0 and tier 2 to MAT_CORE_1, and any other value, 0 or 3 included,
     * falls through to MAT_CORE_2; for example core(2) returns MAT_CORE_1.
     */
    private static Item core(int tier) {
        return switch (tier) {
            case 1 -> WirelessRegistry.MAT_CORE_0.get();
            case 2 -> WirelessRegistry.MAT_CORE_1.get();
            default -> WirelessRegistry.MAT_CORE_2.get();
        };
    }

    /** 在相对坐标放一个方阵方块，装上 3 块拘束板；coreTier>0 时装入方阵核心。 */
    private static BlockPos matrix(GameTestHelper helper, BlockPos rel, int coreTier) {
        // Converts to world coordinates first, because place and the block entity lookup take
        // absolute positions; the cast assumes place leaves a MatrixBlockEntity at the origin.
        BlockPos abs = helper.absolutePos(rel);
        WirelessRegistry.MATRIX.get().place(helper.getLevel(), abs);
        MatrixBlockEntity be = (MatrixBlockEntity) helper.getLevel().getBlockEntity(abs);
        for (int i = 0; i < 3; i++) {
            be.getItems().setStackInSlot(i, new ItemStack(ModItems.CONSTRAINT_PLATE.get()));
        }
        // With coreTier 0, slot 3 stays empty, which the first test needs in order to get
        // MATRIX_NOT_WORKING from a join.
        if (coreTier > 0) {
            be.getItems().setStackInSlot(3, new ItemStack(core(coreTier)));
        }
        return abs;
    }

    /**
     * setBlock and getBlockEntity take relative positions, but the returned entity's getBlockPos()
     * is absolute, which is the form WirelessData calls expect.
     */
    private static NodeBlockEntity node(GameTestHelper helper, BlockPos rel,
                                        DeferredBlock<NodeBlock> type) {
        helper.setBlock(rel, type.get().defaultBlockState());
        return (NodeBlockEntity) helper.getBlockEntity(rel);
    }

    /**
     * Writes through the level with absolute coordinates instead of the helper, and records each
     * position so clearFar can later reset it.
     */
    private static void setFar(ServerLevel level, BlockPos abs, BlockState state, List<BlockPos> placed) {
        level.setBlock(abs, state, Block.UPDATE_ALL);
        placed.add(abs);
    }

    /**
     * Resets every recorded position to air; the range test calls it from finally, so these blocks
     * are removed even when a check fails.
     */
    private static void clearFar(ServerLevel level, List<BlockPos> placed) {
        for (BlockPos p : placed) {
            level.setBlock(p, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        }
    }

    /**
     * 建网要选核心并带 SSID 密码；正确密码才能把节点入网。
     */
    @GameTest(template = EMPTY)
    public static void createNetworkAndJoinWithPassword(GameTestHelper h) {
        ServerLevel level = h.getLevel();
        WirelessData data = new WirelessData();
        BlockPos m = matrix(h, MATRIX, 0);     // 先不装核心，入网应拒绝

        // Nothing is placed at (5,1,5), so creating there must report NO_MATRIX before the SSID or
        // password are looked at.
        check(h, data.createNetwork(level, h.absolutePos(new BlockPos(5, 1, 5)), "x", "")
                == WirelessResult.NO_MATRIX, "create on a non-matrix block should fail");
        // Created at offset (1,1,1) from the origin rather than at the origin itself; the lookup
        // by m further down expects the network to be keyed by the matrix origin.
        check(h, data.createNetwork(level, m.offset(1, 1, 1), "home", "secret").ok(),
                "create should succeed");
        check(h, data.createNetwork(level, m, "other", "") == WirelessResult.ALREADY_EXISTS,
                "second network on the same matrix");
        // The matrix already holds a network, so this only asserts that the result is not OK,
        // whichever rule rejects it.
        check(h, data.createNetwork(level, m, "", "") != WirelessResult.OK, "empty SSID");
        check(h, data.getNetwork(m) != null && data.getNetwork(m).getSsid().equals("home"),
                "network should be stored under the matrix origin");

        BlockPos node = node(h, new BlockPos(6, 1, 6), WirelessRegistry.NODE_BASIC).getBlockPos();
        // The matrix has no core yet, so it refuses nodes even though the password is right.
        check(h, data.joinNetwork(level, node, m, "secret") == WirelessResult.MATRIX_NOT_WORKING,
                "matrix without core cannot take nodes");

        ((MatrixBlockEntity) level.getBlockEntity(m)).getItems()
                .setStackInSlot(3, new ItemStack(core(1)));
        // A tier-1 core has just been put in slot 3, so the password is now the rule that decides
        // the join.
        check(h, data.joinNetwork(level, node, m, "wrong") == WirelessResult.WRONG_PASSWORD,
                "wrong password must be rejected");
        check(h, data.networkOfNode(node) == null, "rejected node must stay out");

        // Finds the network by its SSID "home" instead of by matrix position.
        check(h, data.joinNetworkBySsid(level, node, "home", "secret").ok(), "join by SSID should work");
        check(h, data.networkOfNode(node) == data.getNetwork(m), "node should be in the network");
        // Because of short-circuit evaluation, membership is only checked once leaveNetwork
        // reports OK.
        check(h, data.leaveNetwork(node).ok() && data.networkOfNode(node) == null, "leave");
        h.succeed();
    }

    /**
     * 方阵负载 = 接入的节点数，达到容量后拒绝入网。
     */
    @GameTest(template = EMPTY)
    public static void matrixCapacityLimit(GameTestHelper h) {
        ServerLevel level = h.getLevel();
        WirelessData data = new WirelessData();
        BlockPos m = matrix(h, MATRIX, 1);     // Ⅰ级：容量 8
        data.createNetwork(level, m, "cap", "");
        // The capacity is read from MatrixBlockEntity and used as the loop bound, so the test
        // follows any change to it once the equality with 8 holds.
        int capacity = MatrixBlockEntity.capacityFor(1);
        check(h, capacity == 8, "tier 1 holds 8 nodes");

        // Runs capacity + 1 times: nodes at x = 0 to 7 join with OK, and the ninth node, at x = 8,
        // gets FULL.
        for (int i = 0; i <= capacity; i++) {
            BlockPos node = node(h, new BlockPos(i, 1, 7), WirelessRegistry.NODE_BASIC).getBlockPos();
            WirelessResult r = data.joinNetwork(level, node, m, "");
            WirelessResult expect = i < capacity ? WirelessResult.OK : WirelessResult.FULL;
            check(h, r == expect, "node " + i + ": expected " + expect + ", got " + r);
        }
        // The load counts only nodes that joined, so the rejected ninth node leaves it at 8.
        check(h, data.getNetwork(m).getLoad() == capacity, "load should be " + capacity);
        h.succeed();
    }

    /**
     * 方阵服务距离≤24、节点绑定距离≤9，超出拒绝。
     */
    @GameTest(template = EMPTY)
    public static void matrixAndNodeRangeLimits(GameTestHelper h) {
        ServerLevel level = h.getLevel();
        WirelessData data = new WirelessData();
        List<BlockPos> placed = new ArrayList<>();
        // The try/finally ensures blocks placed with setFar are removed even if a check fails
        // partway.
        try {
            BlockPos m = matrix(h, MATRIX, 1);
            data.createNetwork(level, m, "range", "");

            // 方阵服务距离：24 格内可入网，25 格超出
            BlockPos inRange = m.above(24);
            // Both nodes sit straight above the matrix on one axis, so 24 is exactly at the
            // service limit and 25 is one block past it.
            BlockPos outRange = m.above(25);
            setFar(level, inRange, WirelessRegistry.NODE_BASIC.get().defaultBlockState(), placed);
            setFar(level, outRange, WirelessRegistry.NODE_BASIC.get().defaultBlockState(), placed);
            check(h, data.joinNetwork(level, inRange, m, "").ok(), "node at 24 blocks should join");
            check(h, data.joinNetwork(level, outRange, m, "") == WirelessResult.OUT_OF_RANGE,
                    "node at 25 blocks should be out of range");

            // 节点绑定距离：9 格内可绑定，10 格超出
            BlockPos node = h.absolutePos(new BlockPos(6, 1, 6));
            // This node never joins a network, which shows that linkUser accepts a node that
            // belongs to none.
            h.setBlock(new BlockPos(6, 1, 6), WirelessRegistry.NODE_BASIC.get().defaultBlockState());
            // Same one-axis layout for the link range: 9 blocks is the last accepted distance and
            // 10 is rejected.
            BlockPos nearUser = node.above(9);
            BlockPos farUser = node.above(10);
            setFar(level, nearUser, ModBlocks.CAT_ENGINE.get().defaultBlockState(), placed);
            setFar(level, farUser, ModBlocks.CAT_ENGINE.get().defaultBlockState(), placed);
            check(h, data.linkUser(level, nearUser, node, "").ok(), "generator at 9 blocks should link");
            check(h, data.linkUser(level, farUser, node, "") == WirelessResult.OUT_OF_RANGE,
                    "generator at 10 blocks should be out of range");
        } finally {
            clearFar(level, placed);
        }
        h.succeed();
    }

    /**
     * 节点有绑定上限，装满后新绑定被拒。
     */
    @GameTest(template = EMPTY)
    public static void nodeLinkCapacityLimit(GameTestHelper h) {
        ServerLevel level = h.getLevel();
        WirelessData data = new WirelessData();
        NodeBlockEntity node = node(h, new BlockPos(4, 1, 4), WirelessRegistry.NODE_BASIC);
        // The bound comes from the node type's maxLinks, so the loop places cap + 1 generators and
        // expects only the last one to be FULL.
        int cap = node.getNodeType().maxLinks;

        for (int i = 0; i <= cap; i++) {
            BlockPos gen = new BlockPos(i, 1, 0);
            h.setBlock(gen, ModBlocks.CAT_ENGINE.get().defaultBlockState());
            WirelessResult r = data.linkUser(level, h.absolutePos(gen), node.getBlockPos(), "");
            WirelessResult expect = i < cap ? WirelessResult.OK : WirelessResult.FULL;
            check(h, r == expect, "link " + i + ": expected " + expect + ", got " + r);
        }
        h.succeed();
    }

    /**
     * 总闭环：发电机→节点→供电机。发电机自动当生产者、机器自动当消费者，
     * 剩余留在节点里。密码不对不能绑。
     */
    @GameTest(template = EMPTY)
    public static void energyFlowsGeneratorToNodeToReceiver(GameTestHelper h) {
        ServerLevel level = h.getLevel();
        WirelessData data = new WirelessData();
        h.setBlock(new BlockPos(1, 1, 1), ModBlocks.CAT_ENGINE.get().defaultBlockState());
        h.setBlock(new BlockPos(7, 1, 7), ModBlocks.IMAG_FUSOR.get().defaultBlockState());
        CatEngineBlockEntity gen = (CatEngineBlockEntity) h.getBlockEntity(new BlockPos(1, 1, 1));
        ImagFusorBlockEntity mach = (ImagFusorBlockEntity) h.getBlockEntity(new BlockPos(7, 1, 7));
        NodeBlockEntity node = node(h, new BlockPos(4, 1, 4), WirelessRegistry.NODE_BASIC);
        // After this, every linkUser call on this node must pass "np".
        node.setPassword("np");
        gen.getEnergy().setEnergy(2000);
        mach.getEnergy().setEnergy(0);

        BlockPos nodePos = node.getBlockPos();
        check(h, data.linkUser(level, gen.getBlockPos(), nodePos, "bad") == WirelessResult.WRONG_PASSWORD,
                "node password must be checked");
        // The overload with an explicit role rejects a machine offered as GENERATOR with
        // NOT_ENERGY_BLOCK.
        check(h, data.linkUser(level, mach.getBlockPos(), nodePos, "np", NodeLinks.Role.GENERATOR)
                == WirelessResult.NOT_ENERGY_BLOCK, "a machine cannot be a generator");
        // Nothing is placed at (5,1,5), so air is rejected the same way.
        check(h, data.linkUser(level, h.absolutePos(new BlockPos(5, 1, 5)), nodePos, "np")
                == WirelessResult.NOT_ENERGY_BLOCK, "air is not an energy block");

        // Without a role argument the role is assigned automatically, which the next check
        // confirms by list membership.
        check(h, data.linkUser(level, gen.getBlockPos(), nodePos, "np").ok(), "link generator");
        check(h, data.linkUser(level, mach.getBlockPos(), nodePos, "np").ok(), "link receiver");
        // 角色是自动的：发电机归为生产者、机器归为消费者，不在绑定环节手选
        check(h, data.linksOf(nodePos).getGenerators().contains(gen.getBlockPos())
                && data.linksOf(nodePos).getReceivers().contains(mach.getBlockPos()),
                "roles should be automatic");

        // One tick brings 150 RF into the node: the fusor receives 50 and the node keeps the other
        // 100.
        data.tick(level);   // 供电机得 50 RF，节点留 100 RF
        int nodeEnergy = node.getEnergy().getEnergyStored();
        int machEnergy = mach.getEnergy().getEnergyStored();
        check(h, machEnergy == 50, "fusor should get 50, got " + machEnergy);
        // Written as 150 minus the fusor's share, so the check states that node and fusor together
        // hold exactly 150 after the tick.
        check(h, nodeEnergy == 150 - machEnergy, "node should keep 100, got " + nodeEnergy);

        // Unlinking needs only the user's position; afterwards the reverse index no longer maps
        // the fusor to any node.
        check(h, data.unlinkUser(mach.getBlockPos()).ok()
                && data.nodeOfUser(mach.getBlockPos()) == null, "unlink");
        h.succeed();
    }

    /**
     * 网内两个节点之间的能量差一直补到平，总量守恒。
     */
    @GameTest(template = EMPTY)
    public static void balancingBetweenTwoNodes(GameTestHelper h) {
        ServerLevel level = h.getLevel();
        WirelessData data = new WirelessData();
        BlockPos m = matrix(h, MATRIX, 1);
        data.createNetwork(level, m, "balance", "pw");

        NodeBlockEntity rich = node(h, new BlockPos(6, 1, 1), WirelessRegistry.NODE_BASIC);
        NodeBlockEntity poor = node(h, new BlockPos(6, 1, 6), WirelessRegistry.NODE_BASIC);
        rich.getEnergy().setEnergy(15000);
        poor.getEnergy().setEnergy(0);
        // The join results are not checked; the balance checks below only hold if both joins
        // succeed with "pw".
        data.joinNetwork(level, rich.getBlockPos(), m, "pw");
        data.joinNetwork(level, poor.getBlockPos(), m, "pw");

        // After the first tick: 15000 - 60 = 14940 remains in rich and 60 has moved to poor.
        data.tick(level);   // 没有供电机，只做均衡：首个 tick 移动 60
        check(h, rich.getEnergy().getEnergyStored() == 14940 && poor.getEnergy().getEnergyStored() == 60,
                "first tick should move 60, got " + rich.getEnergy().getEnergyStored()
                        + " / " + poor.getEnergy().getEnergyStored());
        // 201 ticks in total; even at the first tick's rate of 60 per tick, 7500 needs only 125.
        for (int i = 0; i < 200; i++) {
            data.tick(level);
        }
        int r = rich.getEnergy().getEnergyStored();
        int p = poor.getEnergy().getEnergyStored();
        int buffer = data.getNetwork(m).getBuffer();
        // Energy held in the network buffer is counted, so energy in transit still adds up; with
        // both nodes at 7500 the buffer must be 0.
        check(h, r + p + buffer == 15000, "energy must be conserved, got " + (r + p + buffer));
        check(h, r == 7500 && p == 7500, "nodes should end balanced, got " + r + " / " + p);
        h.succeed();
    }

    /**
     * 网络和绑定表必须写进档；读档后 SSID、缓冲、入网表、绑定表都要还原，
     * 反向索引（节点→网络、用户→节点）也要重建。
     */
    @GameTest(template = EMPTY)
    public static void wirelessDataSurvivesSaveAndLoad(GameTestHelper h) {
        // No blocks are placed, so saving and loading work on positions only and need none of
        // these blocks in the world.
        BlockPos m = new BlockPos(100, 64, 100);
        BlockPos n1 = new BlockPos(110, 64, 100);
        BlockPos n2 = new BlockPos(90, 64, 100);
        BlockPos gen = new BlockPos(111, 64, 100);
        BlockPos mach = new BlockPos(112, 64, 100);

        // One network with buffer 123 and nodes n1 and n2, plus one link table giving n1 the
        // generator gen and the receiver mach.
        WirelessData data = new WirelessData(
                List.of(new WirelessNetwork(m, "saved", "pass", List.of(n1, n2), 123)),
                List.of(new NodeLinks(n1, List.of(gen), List.of(mach))));
        CompoundTag tag = data.save(new CompoundTag(), h.getLevel().registryAccess());
        // The round trip goes through a new CompoundTag and a separate loaded instance, so nothing
        // carries over from data by reference.
        WirelessData loaded = WirelessData.load(tag, h.getLevel().registryAccess());

        WirelessNetwork net = loaded.getNetwork(m);
        check(h, net != null, "network should be loaded");
        check(h, net.getSsid().equals("saved") && net.checkPassword("pass") && !net.checkPassword("x"),
                "SSID and password should survive");
        check(h, net.getBuffer() == 123, "buffer should survive, got " + net.getBuffer());
        // Compared as a Set, so the order of nodes after loading does not matter.
        check(h, net.getNodes().equals(Set.of(n1, n2)), "nodes should survive");
        // Identity comparison: the rebuilt index must return the same WirelessNetwork object that
        // getNetwork returns.
        check(h, loaded.networkOfNode(n2) == net, "node index should be rebuilt");
        // Calling equals on n1 keeps a null from nodeOfUser a plain failed check.
        check(h, n1.equals(loaded.nodeOfUser(gen)) && n1.equals(loaded.nodeOfUser(mach)),
                "user index should be rebuilt");
        check(h, loaded.linksOf(n1).getGenerators().contains(gen)
                        && loaded.linksOf(n1).getReceivers().contains(mach),
                "roles should survive");
        h.succeed();
    }

    /**
     * 绑定目标方块被卸载时跳过、保留绑定；判定移除后再清。
     */
    @GameTest(template = EMPTY)
    public static void unloadedUserIsSkippedAndRemovedUserIsCleaned(GameTestHelper h) {
        ServerLevel level = h.getLevel();
        WirelessData data = new WirelessData();
        NodeBlockEntity node = node(h, new BlockPos(4, 1, 4), WirelessRegistry.NODE_BASIC);
        node.getEnergy().setEnergy(1000);
        BlockPos nodePos = node.getBlockPos();

        // 绑一个坐标远在未加载区块的供电机（直接写绑定表，避免加载区块）
        BlockPos far = nodePos.offset(50000, 0, 50000);
        // The chunk coordinate is the block coordinate divided by 16, rounded down.
        int cx = SectionPos.blockToSectionCoord(far.getX());
        int cz = SectionPos.blockToSectionCoord(far.getZ());
        check(h, !level.hasChunk(cx, cz), "far chunk should not be loaded");
        // Writes the link directly, without the block or range checks linkUser does, so the far
        // chunk is never loaded.
        data.forceLink(far, nodePos, NodeLinks.Role.RECEIVER);

        data.tick(level);
        check(h, !level.hasChunk(cx, cz), "tick must not load the chunk");
        check(h, nodePos.equals(data.nodeOfUser(far)), "link to an unloaded block must be kept");
        // The only receiver is unloaded and the node is in no network, so its 1000 RF must stay
        // put.
        check(h, node.getEnergy().getEnergyStored() == 1000, "no energy should go anywhere");

        // 真方块被拆掉后，绑定才该被清
        BlockPos rel = new BlockPos(6, 1, 6);
        h.setBlock(rel, ModBlocks.IMAG_FUSOR.get().defaultBlockState());
        BlockPos machPos = h.absolutePos(rel);
        check(h, data.linkUser(level, machPos, nodePos, "").ok(), "link fusor");
        // The chunk stays loaded but the fusor is gone, and that case, unlike the unloaded one,
        // must drop the link on the next tick.
        h.setBlock(rel, Blocks.AIR.defaultBlockState());
        data.tick(level);
        check(h, data.nodeOfUser(machPos) == null, "removed receiver should be unlinked");
        h.succeed();
    }

    /**
     * 拆方阵方块 → 整网 8 个方块一起掉、网络解散；
     * 拆节点 → 节点及其全部绑定一起掉。
     */
    @GameTest(template = EMPTY)
    public static void breakingMatrixDissolvesNetworkAndBreakingNodeDropsLinks(GameTestHelper h) {
        // 用世界自身的无线数据，拆方块时的清理才会作用到它
        ServerLevel level = h.getLevel();
        // Cleanup on block removal acts on the world's data, so this test checks that instance
        // rather than a fresh one.
        WirelessData data = WirelessData.get(level);
        BlockPos m = matrix(h, MATRIX, 2);
        NodeBlockEntity node = node(h, new BlockPos(6, 1, 6), WirelessRegistry.NODE_STANDARD);
        BlockPos nodePos = node.getBlockPos();
        h.setBlock(new BlockPos(7, 1, 1), ModBlocks.CAT_ENGINE.get().defaultBlockState());
        BlockPos gen = h.absolutePos(new BlockPos(7, 1, 1));

        check(h, data.createNetwork(level, m, "t103_break", "").ok(), "create");
        check(h, data.joinNetwork(level, nodePos, m, "").ok(), "join");
        check(h, data.linkUser(level, gen, nodePos, "").ok(), "link");

        // 节点满能量时方块状态带满格+连接
        node.getEnergy().setEnergy(node.getEnergy().getMaxEnergyStored());
        // Writes the current energy and connection into the block state; at maximum energy the
        // ENERGY property must read 4.
        node.refreshState();
        BlockState full = level.getBlockState(nodePos);
        check(h, full.getValue(NodeBlock.ENERGY) == 4 && full.getValue(NodeBlock.CONNECTED),
                "node state should show full and connected, got " + full);

        // 拆方阵方块 → 整网 8 个方块一起掉
        h.setBlock(MATRIX.offset(1, 1, 1), Blocks.AIR.defaultBlockState());
        for (int i = 0; i < 8; i++) {
            check(h, level.getBlockState(MatrixBlock.partPos(m, i)).isAir(),
                    "matrix part " + i + " should be gone");
        }
        check(h, data.getNetwork(m) == null, "network should be dissolved");
        check(h, data.networkOfNode(nodePos) == null, "node should be out of the network");
        // Dissolving the network takes the node out of it but keeps the node's own links.
        check(h, nodePos.equals(data.nodeOfUser(gen)), "links of the node stay");

        // 拆节点 → 绑定一起掉
        h.setBlock(new BlockPos(6, 1, 6), Blocks.AIR.defaultBlockState());
        // Removing the node block clears both the forward table and the reverse user index.
        check(h, data.nodeOfUser(gen) == null && data.linksOf(nodePos) == null,
                "breaking the node should drop its links");
        h.succeed();
    }
}
