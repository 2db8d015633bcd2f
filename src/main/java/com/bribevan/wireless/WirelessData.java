/*
 * Keeps, for each server level, the wireless networks keyed by matrix origin and each node's user
 * links. It also keeps reverse indexes from node to network and from user to node, which the
 * mutators update in step with the forward maps. Player actions come in through createNetwork,
 * joinNetwork, linkUser and their counterparts; each returns a WirelessResult and marks the data
 * dirty, so the level saves it through save and reads it back through load. A LevelTickEvent
 * handler runs tick once per server level tick. Links first move energy between users and nodes,
 * then working networks balance their nodes, and finally nodes whose CONNECTED state may have
 * changed are refreshed.
 */
package com.bribevan.wireless;

import com.bribevan.energy.ModEnergyStorage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.energy.IEnergyStorage;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

/**
 * The wireless networks and node links of one level, saved with it. Each server level tick,
 * every node pulls from its generators and pushes to its receivers (up to its bandwidth each way),
 * then the nodes of every working network are balanced to the same fill through the network's
 * buffer, up to the matrix bandwidth. Nothing here loads a chunk: unloaded blocks are skipped.
 */
@EventBusSubscriber(modid = "bribevan")
public class WirelessData extends SavedData {
    private static final String NAME = "bribevan_wireless";
    /**
     * get uses this factory to create empty data when none is stored and load otherwise; no
     * data-fix type is supplied.
     */
    private static final SavedData.Factory<WirelessData> FACTORY =
            new SavedData.Factory<>(WirelessData::new, WirelessData::load, null);

    /** Networks by matrix origin, and the reverse indexes node -> network and user -> node. */
    private final Map<BlockPos, WirelessNetwork> networks = new LinkedHashMap<>();
    /**
     * Maps a node to the same WirelessNetwork instance that networks holds, so a change to that
     * network is seen through both maps.
     */
    private final Map<BlockPos, WirelessNetwork> byNode = new HashMap<>();
    private final Map<BlockPos, NodeLinks> links = new LinkedHashMap<>();
    /**
     * Maps a linked block to the key of its NodeLinks entry. A user sits in at most one node's
     * sets, because forceLink unlinks it first.
     */
    private final Map<BlockPos, BlockPos> byUser = new HashMap<>();
    /** Nodes whose block state may show a stale CONNECTED, fixed on the next tick. */
    private final Set<BlockPos> stale = new HashSet<>();

    public WirelessData() {
    }

    /**
     * Builds the reverse indexes through add. If two entries list the same node or user, the one
     * added last wins in the index.
     */
    public WirelessData(Collection<WirelessNetwork> networks, Collection<NodeLinks> links) {
        networks.forEach(this::add);
        links.forEach(this::add);
    }

    public static WirelessData get(ServerLevel level) {
        // Returns the level's stored instance, loading it or creating an empty one on first use.
        return level.getDataStorage().computeIfAbsent(FACTORY, NAME);
    }

    @SubscribeEvent
    public static void onLevelTick(LevelTickEvent.Post event) {
        // Client levels are skipped; each server level ticks only its own data.
        if (event.getLevel() instanceof ServerLevel level) {
            get(level).tick(level);
        }
    }

    private void add(WirelessNetwork network) {
        networks.put(network.getMatrix(), network);
        network.getNodes().forEach(node -> byNode.put(node, network));
    }

    private void add(NodeLinks nodeLinks) {
        links.put(nodeLinks.getNode(), nodeLinks);
        // byUser records no role, so unlinkUser removes the user from both sets.
        nodeLinks.getGenerators().forEach(user -> byUser.put(user, nodeLinks.getNode()));
        nodeLinks.getReceivers().forEach(user -> byUser.put(user, nodeLinks.getNode()));
    }

    // ---- lookups ----------------------------------------------------------------

    @Nullable
    public WirelessNetwork getNetwork(BlockPos matrix) {
        return networks.get(matrix);
    }

    public Collection<WirelessNetwork> getNetworks() {
        return networks.values();
    }

    @Nullable
    public WirelessNetwork networkOfNode(BlockPos node) {
        return byNode.get(node);
    }

    @Nullable
    public NodeLinks linksOf(BlockPos node) {
        return links.get(node);
    }

    @Nullable
    public BlockPos nodeOfUser(BlockPos user) {
        return byUser.get(user);
    }

    @Nullable
    private WirelessNetwork networkBySsid(String ssid) {
        // Linear scan in insertion order using case-sensitive equals. createNetwork and
        // configureNetwork call this before naming a network, which keeps SSIDs unique.
        for (WirelessNetwork network : networks.values()) {
            if (network.getSsid().equals(ssid)) return network;
        }
        return null;
    }

    private static boolean inRange(BlockPos a, BlockPos b, double range) {
        // Squared distance between block positions, with the limit included. With range 9.0, an
        // offset of (9,0,0) is in (81 <= 81) and (9,1,0) is out (82).
        return a.distSqr(b) <= range * range;
    }

    // ---- networks ---------------------------------------------------------------

    /** Creates a network on the matrix that {@code pos} is part of; SSIDs are unique per level. */
    public WirelessResult createNetwork(Level level, BlockPos pos, String ssid, String password) {
        // pos may be any block of the matrix; originAt resolves it to the key that networks uses,
        // and null gives NO_MATRIX.
        BlockPos matrix = MatrixBlock.originAt(level, pos);
        if (matrix == null) return WirelessResult.NO_MATRIX;
        // The order of checks decides the result. A matrix that already has a network gives
        // ALREADY_EXISTS before the names are validated, and a taken SSID also gives
        // ALREADY_EXISTS.
        if (networks.containsKey(matrix)) return WirelessResult.ALREADY_EXISTS;
        if (!WirelessNetwork.validSsid(ssid) || !WirelessNetwork.validPassword(password)) return WirelessResult.INVALID_NAME;
        if (networkBySsid(ssid) != null) return WirelessResult.ALREADY_EXISTS;
        // A new network starts with no nodes and an empty buffer.
        add(new WirelessNetwork(matrix, ssid, password, List.of(), 0));
        setDirty();
        return WirelessResult.OK;
    }

    /** Renames a network; an empty password keeps the old one. */
    public WirelessResult configureNetwork(BlockPos matrix, String ssid, String password) {
        WirelessNetwork network = networks.get(matrix);
        if (network == null) return WirelessResult.NO_NETWORK;
        if (!WirelessNetwork.validSsid(ssid) || !WirelessNetwork.validPassword(password)) return WirelessResult.INVALID_NAME;
        WirelessNetwork named = networkBySsid(ssid);
        // Keeping its own SSID is allowed, so a change to the password alone passes.
        if (named != null && named != network) return WirelessResult.ALREADY_EXISTS;
        network.setSsid(ssid);
        if (!password.isEmpty()) network.setPassword(password);
        setDirty();
        return WirelessResult.OK;
    }

    /** Drops a network; its nodes keep their links. The energy in its buffer is lost. */
    public void dissolveNetwork(BlockPos matrix) {
        WirelessNetwork network = networks.remove(matrix);
        if (network != null) {
            network.getNodes().forEach(byNode::remove);
            // Nodes are marked stale so that the next tick refreshes their block state now that
            // they have no network.
            stale.addAll(network.getNodes());
            setDirty();
        }
    }

    /** Joins a node to the network of the matrix at (any part of) {@code matrixPos}. */
    public WirelessResult joinNetwork(Level level, BlockPos node, BlockPos matrixPos, String password) {
        if (!(level.getBlockEntity(node) instanceof NodeBlockEntity)) return WirelessResult.NO_NODE;
        BlockPos origin = MatrixBlock.originAt(level, matrixPos);
        // If matrixPos is not part of a matrix, it is tried directly as an origin key, so a stored
        // matrix position still finds its network.
        WirelessNetwork network = networks.get(origin != null ? origin : matrixPos);
        if (network == null) return WirelessResult.NO_NETWORK;
        MatrixBlockEntity matrix = MatrixBlock.entityAt(level, network.getMatrix());
        if (matrix == null || !matrix.isWorking()) return WirelessResult.MATRIX_NOT_WORKING;
        if (!network.checkPassword(password)) return WirelessResult.WRONG_PASSWORD;
        // Joining a network the node is already in succeeds before the range and capacity checks,
        // so a full network still accepts its own members.
        if (network.getNodes().contains(node)) return WirelessResult.OK;
        if (!inRange(network.getMatrix(), node, matrix.getRange())) return WirelessResult.OUT_OF_RANGE;
        // The current load is compared before this node is added. With capacity 4, a load of 3
        // lets the node join and a load of 4 gives FULL.
        if (network.getLoad() >= matrix.getCapacity()) return WirelessResult.FULL;
        // A node belongs to at most one network, so it leaves its old one first. The NO_NETWORK
        // result for a node in no network is ignored here.
        leaveNetwork(node);
        // The stored key is an immutable copy, so a mutable position passed in cannot later change
        // a key held in the maps.
        BlockPos key = node.immutable();
        network.getNodes().add(key);
        byNode.put(key, network);
        stale.add(key);
        setDirty();
        return WirelessResult.OK;
    }

    public WirelessResult joinNetworkBySsid(Level level, BlockPos node, String ssid, String password) {
        WirelessNetwork network = networkBySsid(ssid);
        // Delegates with the network's matrix origin, so every joinNetwork check still applies.
        return network == null ? WirelessResult.NO_NETWORK : joinNetwork(level, node, network.getMatrix(), password);
    }

    public WirelessResult leaveNetwork(BlockPos node) {
        // Removal from byNode decides the result. Marking the node stale lets the next tick clear
        // its CONNECTED state.
        WirelessNetwork network = byNode.remove(node);
        if (network == null) return WirelessResult.NO_NETWORK;
        network.getNodes().remove(node);
        stale.add(node.immutable());
        setDirty();
        return WirelessResult.OK;
    }

    // ---- links ------------------------------------------------------------------

    /** Links with the role the block's energy storage implies: receiver if it can take energy. */
    public WirelessResult linkUser(Level level, BlockPos user, BlockPos node, String password) {
        return linkUser(level, user, node, password, null);
    }

    /**
     * Links the energy block at (any part of) {@code user} to a node, checked against the node's
     * password, range and link count. A block already linked elsewhere moves to this node.
     */
    public WirelessResult linkUser(Level level, BlockPos user, BlockPos node, String password, @Nullable NodeLinks.Role role) {
        if (!(level.getBlockEntity(node) instanceof NodeBlockEntity be)) return WirelessResult.NO_NODE;
        if (!be.checkPassword(password)) return WirelessResult.WRONG_PASSWORD;
        BlockPos target = WirelessLinking.linkTarget(level, user);
        IEnergyStorage energy = target == null ? null : WirelessLinking.energy(level, target);
        if (energy == null) return WirelessResult.NOT_ENERGY_BLOCK;
        // Without an explicit role, a storage that can receive becomes a receiver even if it can
        // also extract; only a storage that cannot receive becomes a generator.
        NodeLinks.Role actual = role != null ? role : energy.canReceive() ? NodeLinks.Role.RECEIVER : NodeLinks.Role.GENERATOR;
        // The role must match the storage: a generator must allow extraction and a receiver must
        // allow receiving, otherwise the result is NOT_ENERGY_BLOCK.
        if (actual == NodeLinks.Role.GENERATOR ? !energy.canExtract() : !energy.canReceive()) return WirelessResult.NOT_ENERGY_BLOCK;
        // Range is measured to the resolved target, not to the clicked part. A BASIC node reaches
        // 9 blocks.
        if (!inRange(node, target, be.getNodeType().range)) return WirelessResult.OUT_OF_RANGE;
        NodeLinks nodeLinks = links.get(node);
        // A user already linked to this node is being moved or given a new role, so it skips the
        // link limit, and a node with no links yet is never full. For example, a BASIC node with 5
        // links refuses a sixth block but accepts relinking one of its five.
        if (!node.equals(byUser.get(target)) && nodeLinks != null && nodeLinks.size() >= be.getNodeType().maxLinks) {
            return WirelessResult.FULL;
        }
        forceLink(target, node, actual);
        return WirelessResult.OK;
    }

    /** Writes a link without any check (and without looking at the blocks). */
    public void forceLink(BlockPos user, BlockPos node, NodeLinks.Role role) {
        // Unlinking first keeps each user in one set of one node. If that empties the node's
        // entry, the entry is removed and computeIfAbsent below creates it again.
        unlinkUser(user);
        BlockPos key = node.immutable();
        links.computeIfAbsent(key, n -> new NodeLinks(n, List.of(), List.of())).of(role).add(user.immutable());
        byUser.put(user.immutable(), key);
        setDirty();
    }

    public WirelessResult unlinkUser(BlockPos user) {
        // byUser decides whether the user is linked. Since it records no role, the user is removed
        // from both sets, and unlinking a node's last user removes the node's entry.
        BlockPos node = byUser.remove(user);
        if (node == null) return WirelessResult.NOT_LINKED;
        NodeLinks nodeLinks = links.get(node);
        if (nodeLinks != null) {
            nodeLinks.getGenerators().remove(user);
            nodeLinks.getReceivers().remove(user);
            if (nodeLinks.size() == 0) links.remove(node);
        }
        setDirty();
        return WirelessResult.OK;
    }

    /** A node is gone: it leaves its network and all its links are dropped. */
    public void removeNode(BlockPos node) {
        // Network membership is dropped even for a node without links; leaveNetwork marks the data
        // dirty itself.
        leaveNetwork(node);
        NodeLinks nodeLinks = links.remove(node);
        if (nodeLinks != null) {
            nodeLinks.getGenerators().forEach(byUser::remove);
            nodeLinks.getReceivers().forEach(byUser::remove);
            setDirty();
        }
    }

    // ---- tick -------------------------------------------------------------------

    public void tick(ServerLevel level) {
        // Iterates over copies, because removeNode and the unlinking in userStorage can change
        // links and its sets during the loop; the user loops below copy for the same reason.
        for (NodeLinks nodeLinks : List.copyOf(links.values())) {
            BlockPos pos = nodeLinks.getNode();
            // Unloaded nodes are skipped and keep their links. Only a loaded position without a
            // node block entity loses its network membership and links.
            if (!level.isLoaded(pos)) continue;
            if (!(level.getBlockEntity(pos) instanceof NodeBlockEntity node)) {
                removeNode(pos);
                continue;
            }
            ModEnergyStorage energy = node.getEnergy();
            // in is the intake still allowed this tick, reduced by what addEnergy reports as
            // stored. With bandwidth 150 and 40 free space, the first generator is asked for at
            // most 40.
            int in = node.getNodeType().bandwidth;
            for (BlockPos user : List.copyOf(nodeLinks.getGenerators())) {
                IEnergyStorage source = userStorage(level, user);
                if (source != null && in > 0) {
                    int got = source.extractEnergy(Math.min(in, energy.getSpace()), false);
                    in -= energy.addEnergy(got, false);
                }
            }
            int out = node.getNodeType().bandwidth;
            for (BlockPos user : List.copyOf(nodeLinks.getReceivers())) {
                IEnergyStorage sink = userStorage(level, user);
                if (sink != null && out > 0) {
                    // Each receiver is offered the smaller of the remaining outgoing budget and
                    // the stored energy, and out drops by what consumeEnergy reports. With
                    // bandwidth 300 and 100 stored, the first receiver is offered 100.
                    out -= energy.consumeEnergy(sink.receiveEnergy(Math.min(out, energy.getEnergyStored()), false), false);
                }
            }
            // Every loaded, linked node is marked for a state refresh on each tick.
            stale.add(pos);
        }
        for (WirelessNetwork network : networks.values()) {
            // Only networks with a loaded, working matrix balance; other networks keep their
            // nodes' energy and buffer unchanged this tick.
            MatrixBlockEntity matrix = level.isLoaded(network.getMatrix()) ? MatrixBlock.entityAt(level, network.getMatrix()) : null;
            if (matrix != null && matrix.isWorking()) {
                balance(level, network, matrix.getBandwidth());
                stale.addAll(network.getNodes());
            }
        }
        // The refresh runs last, so block states reflect this tick's joins, leaves, dissolutions
        // and transfers. Unloaded positions are skipped and still cleared with the rest.
        for (BlockPos pos : stale) {
            if (level.isLoaded(pos) && level.getBlockEntity(pos) instanceof NodeBlockEntity node) {
                node.refreshState();
            }
        }
        stale.clear();
    }

    /** The energy storage of a linked block; null when unloaded, and a block now air is unlinked. */
    @Nullable
    private IEnergyStorage userStorage(ServerLevel level, BlockPos user) {
        if (!level.isLoaded(user)) return null;
        // A block that turned to air is unlinked at once. A non-air block without an energy
        // capability stays linked and yields null.
        if (level.getBlockState(user).isAir()) {
            unlinkUser(user);
            return null;
        }
        return WirelessLinking.energy(level, user);
    }

    /**
     * Nodes above their share of the network's energy (buffer included) give into the buffer, then
     * the buffer fills the nodes below theirs; each phase moves at most {@code bandwidth}.
     */
    private void balance(ServerLevel level, WirelessNetwork network, int bandwidth) {
        List<ModEnergyStorage> stores = new ArrayList<>();
        // total starts at the buffer, so each share spreads the buffer's energy over the nodes
        // too. Nodes in unloaded chunks count toward neither total nor capacity.
        long total = network.getBuffer();
        long capacity = 0;
        for (BlockPos pos : network.getNodes()) {
            if (level.isLoaded(pos) && level.getBlockEntity(pos) instanceof NodeBlockEntity node) {
                stores.add(node.getEnergy());
                total += node.getEnergy().getEnergyStored();
                capacity += node.getEnergy().getMaxEnergyStored();
            }
        }
        // With no loaded node there is nothing to balance, and this check also keeps the share
        // division from dividing by zero.
        if (capacity == 0) return;
        int budget = bandwidth;
        for (ModEnergyStorage store : stores) {
            // A node's share is total times its capacity divided by the summed capacity, rounded
            // down in long arithmetic, using totals taken before anything moved. Example: buffer
            // 0, node A at 15000/15000 and node B at 0/15000 give total 15000, capacity 30000 and
            // a share of 7500 each, so A has a surplus of 7500.
            long surplus = store.getEnergyStored() - total * store.getMaxEnergyStored() / capacity;
            if (surplus > 0 && budget > 0) {
                // The surplus is capped by the remaining budget. With a bandwidth of 1000 in the
                // example, A gives 1000 to the buffer this tick.
                int moved = store.consumeEnergy((int) Math.min(surplus, budget), false);
                network.addBuffer(moved);
                budget -= moved;
            }
        }
        // The budget is reset, so one tick can move up to bandwidth out of nodes and up to
        // bandwidth again into nodes.
        budget = bandwidth;
        for (ModEnergyStorage store : stores) {
            long deficit = total * store.getMaxEnergyStored() / capacity - store.getEnergyStored();
            // Filling is capped by the deficit, the remaining budget and what the buffer now
            // holds. In the example, B's deficit is 7500, the budget 1000 and the buffer 1000, so
            // B gets 1000.
            int moved = (int) Math.min(Math.min(deficit, budget), network.getBuffer());
            if (moved > 0) {
                // The buffer is debited by what addEnergy reports as stored, not by the amount
                // offered.
                moved = store.addEnergy(moved, false);
                network.addBuffer(-moved);
                budget -= moved;
            }
        }
        // Marked dirty on every run, even when nothing moved.
        setDirty();
    }

    // ---- saving -----------------------------------------------------------------

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag list = new ListTag();
        for (WirelessNetwork network : networks.values()) {
            CompoundTag entry = new CompoundTag();
            // Positions are stored as BlockPos.asLong values, which load turns back with
            // BlockPos.of.
            entry.putLong("Matrix", network.getMatrix().asLong());
            entry.putString("Ssid", network.getSsid());
            entry.putString("Password", network.getPassword());
            entry.putInt("Buffer", network.getBuffer());
            entry.putLongArray("Nodes", longs(network.getNodes()));
            list.add(entry);
        }
        tag.put("Networks", list);
        ListTag linkList = new ListTag();
        for (NodeLinks nodeLinks : links.values()) {
            CompoundTag entry = new CompoundTag();
            // The long arrays keep the sets' insertion order, and load feeds that order back into
            // NodeLinks.
            entry.putLong("Node", nodeLinks.getNode().asLong());
            entry.putLongArray("Generators", longs(nodeLinks.getGenerators()));
            entry.putLongArray("Receivers", longs(nodeLinks.getReceivers()));
            linkList.add(entry);
        }
        tag.put("Links", linkList);
        return tag;
    }

    public static WirelessData load(CompoundTag tag, HolderLookup.Provider registries) {
        WirelessData data = new WirelessData();
        // A missing list reads as empty, so a tag without Networks or Links loads with none of
        // them.
        ListTag list = tag.getList("Networks", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.getCompound(i);
            // Each entry goes through add, which rebuilds byNode and byUser; those indexes are not
            // saved.
            data.add(new WirelessNetwork(BlockPos.of(entry.getLong("Matrix")), entry.getString("Ssid"),
                    entry.getString("Password"), positions(entry.getLongArray("Nodes")), entry.getInt("Buffer")));
        }
        ListTag linkList = tag.getList("Links", Tag.TAG_COMPOUND);
        for (int i = 0; i < linkList.size(); i++) {
            CompoundTag entry = linkList.getCompound(i);
            data.add(new NodeLinks(BlockPos.of(entry.getLong("Node")),
                    positions(entry.getLongArray("Generators")), positions(entry.getLongArray("Receivers"))));
        }
        return data;
    }

    private static long[] longs(Collection<BlockPos> positions) {
        return positions.stream().mapToLong(BlockPos::asLong).toArray();
    }

    private static List<BlockPos> positions(long[] values) {
        // Stream.toList gives an unmodifiable list; NodeLinks copies it into its own sets.
        return Arrays.stream(values).mapToObj(BlockPos::of).toList();
    }
}
