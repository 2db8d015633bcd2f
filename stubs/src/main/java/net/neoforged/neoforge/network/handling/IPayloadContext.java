// Stand-in for the host (NeoForge): what a payload handler knows about the payload it receives.
package net.neoforged.neoforge.network.handling;

import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.world.entity.player.Player;

public interface IPayloadContext {
    // The sending player for a payload sent to the server, the receiving client's player otherwise.
    Player player();

    PacketFlow flow();
}
