// Stand-in for the host (NeoForge): the client player logging in, out, or being replaced (respawn).
package net.neoforged.neoforge.client.event;

import javax.annotation.Nullable;
import net.minecraft.client.player.LocalPlayer;
import net.neoforged.bus.api.Event;

public abstract class ClientPlayerNetworkEvent extends Event {
    protected ClientPlayerNetworkEvent(@Nullable LocalPlayer player) {}

    public static class LoggingOut extends ClientPlayerNetworkEvent {
        public LoggingOut(@Nullable LocalPlayer player) { super(player); }
    }

    public static class Clone extends ClientPlayerNetworkEvent {
        public Clone(LocalPlayer oldPlayer, LocalPlayer newPlayer) { super(newPlayer); }
    }
}
