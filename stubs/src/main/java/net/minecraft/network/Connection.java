// Stand-in for the host (Minecraft): a network connection; a channel handler so it can sit in a netty pipeline.
package net.minecraft.network;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.PacketFlow;

public class Connection extends ChannelInboundHandlerAdapter {
    private final PacketFlow receiving;
    private Channel channel;

    public Connection(PacketFlow receiving) {
        this.receiving = receiving;
    }

    public PacketFlow getReceiving() {
        return receiving;
    }

    @Override
    public void channelActive(ChannelHandlerContext context) throws Exception {
        super.channelActive(context);
        channel = context.channel();
    }

    public Channel channel() {
        return channel;
    }

    // Closes the channel; the reason would go to the other side, which a stand-in connection lacks.
    public void disconnect(Component reason) {
        if (channel != null && channel.isOpen()) channel.close();
    }
}
