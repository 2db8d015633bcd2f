// Stand-in for the host (Minecraft): a callback on a sent packet.
package net.minecraft.network;

public interface PacketSendListener {
}
