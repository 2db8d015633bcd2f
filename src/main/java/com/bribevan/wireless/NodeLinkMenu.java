/*
 * Menu that adds no item slots and lists the nodes a machine could link to. open resolves the
 * clicked position to the machine through WirelessLinking.linkTarget, builds the view and writes
 * position then view, which the client constructor reads back in that order. buildView takes the
 * machine's current node from WirelessData, then scans the per-level node index for loaded nodes
 * whose range reaches the machine, recording each one's name, tier, link count, link limit and
 * rounded distance, sorted nearest first. currentView reruns it for the menu's position.
 */
package com.bribevan.wireless;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.level.Level;

/** Links a machine (the user at the menu position) to one of the nodes whose range reaches it. */
public class NodeLinkMenu extends WirelessMenu {

    public NodeLinkMenu(int containerId, Inventory inventory, RegistryFriendlyByteBuf buf) {
        this(containerId, buf.readBlockPos(), WirelessView.STREAM_CODEC.decode(buf));
    }

    private NodeLinkMenu(int containerId, BlockPos pos, WirelessView view) {
        super(WirelessRegistry.NODE_LINK_MENU.get(), containerId, pos, view);
    }

    /** Opens the link menu for the machine at (any part of) {@code pos}; nothing happens for other blocks. */
    public static void open(ServerPlayer player, BlockPos pos) {
        // Null for blocks that are not link targets, in which case no menu opens.
        BlockPos user = WirelessLinking.linkTarget(player.level(), pos);
        if (user == null) {
            return;
        }
        WirelessView view = buildView(player.level(), WirelessData.get(player.serverLevel()), user);
        // The menu title is the machine block's own name.
        player.openMenu(new SimpleMenuProvider((id, inventory, p) -> new NodeLinkMenu(id, user, view),
                        player.level().getBlockState(user).getBlock().getName()),
                buf -> {
                    buf.writeBlockPos(user);
                    WirelessView.STREAM_CODEC.encode(buf, view);
                });
    }

    /** The node the user is linked to, and the loaded nodes whose range reaches it, nearest first. */
    public static WirelessView buildView(Level level, WirelessData data, BlockPos pos) {
        BlockPos target = WirelessLinking.linkTarget(level, pos);
        // Resolves again so any part of a multi-part machine maps to the same user, otherwise
        // using pos as given.
        BlockPos user = target != null ? target : pos;
        @Nullable BlockPos node = data.nodeOfUser(user);
        // Blank when the user has no node, or that node is unloaded or no longer a node.
        String current = node != null && level.isLoaded(node) && level.getBlockEntity(node) instanceof NodeBlockEntity be
                ? be.getNodeName() : "";
        List<WirelessView.Entry> entries = new ArrayList<>();
        // Iterates a snapshot, so changes to the index during the loop cannot disturb iteration.
        for (BlockPos nodePos : List.copyOf(NodeBlockEntity.loaded(level))) {
            // Squared distance against squared range avoids a root; with range 16 a node at offset
            // (10, 0, 12) has 100 + 144 = 244 ≤ 256 and is listed.
            if (level.isLoaded(nodePos) && level.getBlockEntity(nodePos) instanceof NodeBlockEntity be
                    && nodePos.distSqr(user) <= be.getNodeType().range * be.getNodeType().range) {
                NodeLinks links = data.linksOf(nodePos);
                // A node without links counts 0; the offset above gives distance round(sqrt(244))
                // = round(15.62) = 16.
                entries.add(new WirelessView.Entry(nodePos, be.getNodeName(), be.getNodeType().tier(),
                        links == null ? 0 : links.size(), be.getNodeType().maxLinks,
                        (int) Math.round(Math.sqrt(nodePos.distSqr(user)))));
            }
        }
        // Nearest first; equal distances keep the index's iteration order.
        entries.sort(Comparator.comparingInt(WirelessView.Entry::distance));
        // No SSID or placer, always editable, zero load and capacity; the current node name and
        // its optional position describe the existing link.
        return new WirelessView("", "", true, current, Optional.ofNullable(node), 0, 0, entries);
    }

    @Override
    protected WirelessView currentView(ServerPlayer player, WirelessData data) {
        return buildView(player.level(), data, getPos());
    }
}
