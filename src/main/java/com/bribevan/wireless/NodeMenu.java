/*
 * Serves a node's screen. On the server, open builds a WirelessView of the node and of the
 * networks whose matrix reaches it, and writes the position and view into the opening buffer. It
 * also exposes the node's stored and maximum energy as four int data slots. The client constructor
 * reads the position and view back in the same order and gets plain data slots that the menu's
 * data sync fills. After each action, currentView rebuilds the view from the live block entity.
 */
package com.bribevan.wireless;

import com.bribevan.energy.ContainerDataInts;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.level.Level;

/** A node's name, password, energy and network membership, with the networks in reach. */
public class NodeMenu extends WirelessMenu {
    private static final Component TITLE = Component.translatable("container.bribevan.node");
    /** Energy and capacity, each split over two data slots. */
    private static final int DATA_ENERGY = 0;
    /**
     * Energy uses indices 0 and 1 and capacity uses 2 and 3, so the anonymous ContainerData treats
     * any index below DATA_CAPACITY as energy.
     */
    private static final int DATA_CAPACITY = 2;
    private static final int DATA_COUNT = 4;

    private final ContainerData data;

    public NodeMenu(int containerId, Inventory inventory, RegistryFriendlyByteBuf buf) {
        this(containerId, inventory, buf.readBlockPos(), WirelessView.STREAM_CODEC.decode(buf),
                new SimpleContainerData(DATA_COUNT));
    }

    private NodeMenu(int containerId, Inventory inventory, BlockPos pos, WirelessView view, ContainerData data) {
        super(WirelessRegistry.NODE_MENU.get(), containerId, pos, view);
        this.data = data;
        addPlayerSlots(inventory);
        addDataSlots(data);
    }

    public static void open(ServerPlayer player, NodeBlockEntity be) {
        BlockPos pos = be.getBlockPos();
        WirelessView view = buildView(player, player.level(), WirelessData.get(player.serverLevel()), be);
        ContainerData data = new ContainerData() {
            @Override public int get(int index) {
                // Index % 2 picks which part of the value a slot carries. For example, index 3
                // sends the second part of the maximum energy, and index 0 sends the first part of
                // the stored energy.
                int value = index < DATA_CAPACITY ? be.getEnergy().getEnergyStored() : be.getEnergy().getMaxEnergyStored();
                return ContainerDataInts.part(value, index % 2);
            }
            // Writes are ignored, because every get reads the block entity live.
            @Override public void set(int index, int value) {}
            @Override public int getCount() { return DATA_COUNT; }
        };
        // This buffer must match what the client constructor reads: the block position first, then
        // the view codec.
        player.openMenu(new SimpleMenuProvider((id, inventory, p) -> new NodeMenu(id, inventory, pos, view, data), TITLE),
                buf -> {
                    buf.writeBlockPos(pos);
                    WirelessView.STREAM_CODEC.encode(buf, view);
                });
    }

    /**
     * The node's name, owner, network and link count, and the working networks whose matrix
     * reaches the node, nearest first.
     */
    public static WirelessView buildView(Player player, Level level, WirelessData data, NodeBlockEntity node) {
        BlockPos pos = node.getBlockPos();
        List<WirelessView.Entry> entries = new ArrayList<>();
        for (WirelessNetwork network : data.getNetworks()) {
            BlockPos m = network.getMatrix();
            MatrixBlockEntity matrix = level.isLoaded(m) ? MatrixBlock.entityAt(level, m) : null;
            // Networks whose matrix is unloaded, missing or not working are left out. Squared
            // distances are compared, so with a range of 16 a node at distSqr 256 is listed and
            // one at 257 is not. The shown distance is the rounded true distance: distSqr 50 gives
            // about 7.07, shown as 7.
            if (matrix != null && matrix.isWorking() && m.distSqr(pos) <= matrix.getRange() * matrix.getRange()) {
                entries.add(new WirelessView.Entry(m, network.getSsid(), matrix.getCoreLevel(), network.getLoad(),
                        matrix.getCapacity(), (int) Math.round(Math.sqrt(m.distSqr(pos)))));
            }
        }
        entries.sort(Comparator.comparingInt(WirelessView.Entry::distance));
        WirelessNetwork current = data.networkOfNode(pos);
        NodeLinks links = data.linksOf(pos);
        // A node in no network shows an empty SSID and no matrix position, and a node without
        // links shows 0 links.
        return new WirelessView(node.getNodeName(), node.getPlacerName(), WirelessActions.canEdit(player, node.getPlacerName()),
                current == null ? "" : current.getSsid(),
                current == null ? Optional.empty() : Optional.of(current.getMatrix()),
                links == null ? 0 : links.size(), node.getNodeType().maxLinks, entries);
    }

    @Override
    protected WirelessView currentView(ServerPlayer player, WirelessData data) {
        // If the block at the menu position is no longer a node, the view the menu already holds
        // is kept.
        return player.level().getBlockEntity(getPos()) instanceof NodeBlockEntity be
                ? buildView(player, player.level(), data, be) : getView();
    }

    public int getEnergy() {
        return ContainerDataInts.get(data, DATA_ENERGY);
    }

    public int getCapacity() {
        return ContainerDataInts.get(data, DATA_CAPACITY);
    }
}
