// Stand-in for the host (Minecraft): a network connection; a channel handler so it can sit in a netty pipeline.
package net.minecraft.network;

import io.netty.channel.ChannelInboundHandlerAdapter;

import net.minecraft.network.protocol.PacketFlow;

public class Connection extends ChannelInboundHandlerAdapter {
    private final PacketFlow receiving;

    public Connection(PacketFlow receiving) {
        this.receiving = receiving;
    }

    public PacketFlow getReceiving() {
        return receiving;
    }
}
