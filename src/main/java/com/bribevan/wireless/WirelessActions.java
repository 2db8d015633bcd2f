package com.bribevan.wireless;

import com.bribevan.network.WirelessActionPayload;
import com.bribevan.network.WirelessLinkResultPayload;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The wireless actions a client asks for (screens and the frequency transmitter). Every action is
 * bounded by the player's distance to the block at the payload position; matrix and node settings
 * also need ownership (the placer, anyone if no placer is known, or an operator), while linking a
 * machine is gated by the node password alone.
 */
@EventBusSubscriber(modid = "bribevan")
public final class WirelessActions {
    /** Squared reach for an action: 8 blocks to the block centre. */
    public static final double MAX_DISTANCE_SQ = 8.0 * 8.0;

    public enum Action {
        MATRIX_CONFIGURE, NODE_CONFIGURE, NODE_JOIN, NODE_LEAVE, USER_LINK, USER_UNLINK
    }

    private WirelessActions() {}

    public static boolean canEdit(Player player, String placer) {
        return placer.isEmpty() || placer.equals(player.getGameProfile().getName()) || player.hasPermissions(2);
    }

    /** Runs the action on the level's data, then answers the open wireless menu and the transmitter. */
    public static WirelessResult handle(ServerPlayer player, WirelessActionPayload payload) {
        WirelessResult result = handle(player, payload, WirelessData.get(player.serverLevel()));
        if (player.containerMenu instanceof WirelessMenu menu) {
            menu.update(player, result);
        }
        PacketDistributor.sendToPlayer(player, new WirelessLinkResultPayload(result));
        return result;
    }

    /**
     * The rule itself. For the configure actions {@code a} is the name and {@code b} the new
     * password (empty keeps the old one); for join and link {@code a} is the password of the
     * network or node given as the target.
     */
    public static WirelessResult handle(Player player, WirelessActionPayload payload, WirelessData data) {
        BlockPos pos = payload.pos();
        if (!(player.level() instanceof ServerLevel level) || !level.isLoaded(pos)) {
            return WirelessResult.TOO_FAR;
        }
        if (player.distanceToSqr(Vec3.atCenterOf(pos)) > MAX_DISTANCE_SQ) {
            return WirelessResult.TOO_FAR;
        }
        String a = payload.a();
        String b = payload.b();
        switch (payload.action()) {
            case MATRIX_CONFIGURE -> {
                MatrixBlockEntity matrix = MatrixBlock.entityAt(level, pos);
                if (matrix == null) return WirelessResult.NO_MATRIX;
                if (!canEdit(player, matrix.getPlacerName())) return WirelessResult.NO_PERMISSION;
                BlockPos origin = matrix.getBlockPos();
                return data.getNetwork(origin) == null
                        ? data.createNetwork(level, origin, a, b) : data.configureNetwork(origin, a, b);
            }
            case USER_LINK -> {
                return payload.target().map(node -> data.linkUser(level, pos, node, a)).orElse(WirelessResult.NO_NODE);
            }
            case USER_UNLINK -> {
                BlockPos user = WirelessLinking.linkTarget(level, pos);
                return data.unlinkUser(user != null ? user : pos);
            }
            default -> {
                if (!(level.getBlockEntity(pos) instanceof NodeBlockEntity node)) return WirelessResult.NO_NODE;
                if (!canEdit(player, node.getPlacerName())) return WirelessResult.NO_PERMISSION;
                return switch (payload.action()) {
                    case NODE_JOIN -> payload.target().map(m -> data.joinNetwork(level, pos, m, a)).orElse(WirelessResult.NO_NETWORK);
                    case NODE_LEAVE -> data.leaveNetwork(pos);
                    default -> configureNode(node, a, b);
                };
            }
        }
    }

    private static WirelessResult configureNode(NodeBlockEntity node, String name, String password) {
        if (name.isBlank() || name.length() > WirelessNetwork.MAX_LENGTH || password.length() > WirelessNetwork.MAX_LENGTH) {
            return WirelessResult.INVALID_NAME;
        }
        node.setNodeName(name);
        if (!password.isEmpty()) node.setPassword(password);
        return WirelessResult.OK;
    }

    /** Sneak-using a machine with an empty hand opens its link menu. */
    @SubscribeEvent
    public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        if (event.getEntity() instanceof ServerPlayer player && player.isShiftKeyDown()
                && event.getItemStack().isEmpty()
                && WirelessLinking.linkTarget(player.level(), event.getPos()) != null) {
            NodeLinkMenu.open(player, event.getPos());
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.SUCCESS);
        }
    }
}
