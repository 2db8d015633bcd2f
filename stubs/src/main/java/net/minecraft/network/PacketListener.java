// Stand-in for the host (Minecraft): something that handles packets.
package net.minecraft.network;

public interface PacketListener {
}
