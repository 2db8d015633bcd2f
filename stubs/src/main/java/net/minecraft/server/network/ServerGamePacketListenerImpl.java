// Stand-in for the host (Minecraft): a player's server-side connection.
package net.minecraft.server.network;

import javax.annotation.Nullable;

import net.minecraft.network.Connection;
import net.minecraft.network.PacketSendListener;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl {
    protected final MinecraftServer server;
    protected final Connection connection;
    public ServerPlayer player;
    public int aboveGroundTickCount;

    public ServerGamePacketListenerImpl(MinecraftServer server, Connection connection, ServerPlayer player, CommonListenerCookie cookie) {
        this.server = server;
        this.connection = connection;
        this.player = player;
        player.connection = this;
    }

    /**
     * Sends nothing here; Minecraft sends the packet.
     */
    public void send(Packet<?> packet) {
    }

    public void send(Packet<?> packet, @Nullable PacketSendListener listener) {
        send(packet);
    }

    public void teleport(double x, double y, double z, float yRot, float xRot) {
        player.moveTo(x, y, z, yRot, xRot);
    }

    /**
     * Does nothing here; Minecraft closes the connection.
     */
    public void disconnect(Component reason) {
    }
}
