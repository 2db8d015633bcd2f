// Stand-in for the host (NeoForge): delivers payloads in process, through their stream codecs, to the registered handlers.
package net.neoforged.neoforge.network;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import io.netty.buffer.Unpooled;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

public final class PacketDistributor {
    private static Supplier<? extends ServerPlayer> localSender = () -> null;
    private static Function<ServerPlayer, ? extends Player> clientPlayerOf = p -> null;
    // What the server sends while it handles a payload from the client reaches the client after the client code that
    // sent it has run, as over a real connection: the launcher flushes it around each client tick.
    private static final List<Runnable> pending = new ArrayList<>();
    private static int handlingServerbound;

    private PacketDistributor() {
    }

    // The server-side player of the local client: the sender of every payload sent to the server.
    public static void setLocalSender(Supplier<? extends ServerPlayer> sender) {
        localSender = sender;
    }

    // The client-side player of a server player, or null when that player has no client in this process.
    public static void setClientPlayers(Function<ServerPlayer, ? extends Player> clientPlayers) {
        clientPlayerOf = clientPlayers;
    }

    public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        ServerPlayer sender = localSender.get();
        if (sender == null) {
            return;
        }
        deliver(sender, PacketFlow.SERVERBOUND, payload);
        for (CustomPacketPayload p : payloads) {
            deliver(sender, PacketFlow.SERVERBOUND, p);
        }
    }

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        Player client = clientPlayerOf.apply(player);
        if (client == null) {
            return;
        }
        if (handlingServerbound > 0) {
            pending.add(() -> sendToPlayer(player, payload, payloads));
            return;
        }
        deliver(client, PacketFlow.CLIENTBOUND, payload);
        for (CustomPacketPayload p : payloads) {
            deliver(client, PacketFlow.CLIENTBOUND, p);
        }
    }

    public static void sendToPlayersNear(ServerLevel level, @Nullable ServerPlayer excluded, double x, double y, double z,
            double radius, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        for (ServerPlayer player : level.players()) {
            if (player != excluded && player.distanceToSqr(x, y, z) < radius * radius) {
                sendToPlayer(player, payload, payloads);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends CustomPacketPayload> void deliver(Player receiver, PacketFlow flow, T payload) {
        NetworkRegistry.Registration<T> registration = (NetworkRegistry.Registration<T>) NetworkRegistry.get(payload.type().id());
        if (registration == null) {
            throw new IllegalStateException("Unregistered payload " + payload.type().id());
        }
        IPayloadHandler<T> handler = flow == PacketFlow.SERVERBOUND ? registration.serverHandler() : registration.clientHandler();
        if (handler == null) {
            throw new IllegalStateException("Payload " + payload.type().id() + " may not be sent " + flow);
        }
        // Encoded and decoded as over the wire, so the handler gets what the other side would read.
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), receiver.registryAccess());
        StreamCodec<? super RegistryFriendlyByteBuf, T> codec = registration.codec();
        codec.encode(buf, payload);
        T decoded = codec.decode(buf);
        buf.release();
        if (flow == PacketFlow.SERVERBOUND) handlingServerbound++;
        try {
            handler.handle(decoded, new Context(receiver, flow));
        } finally {
            if (flow == PacketFlow.SERVERBOUND) handlingServerbound--;
        }
    }

    /** Delivers what the server sent to clients while handling client payloads since the last flush. */
    public static void flushToClients() {
        List<Runnable> now = List.copyOf(pending);
        pending.clear();
        now.forEach(Runnable::run);
    }

    private record Context(Player player, PacketFlow flow) implements IPayloadContext {
    }
}
