// Stand-in for the host (NeoForge): client resource reload listeners, kept in order.
package net.neoforged.neoforge.client.event;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterClientReloadListenersEvent extends Event implements IModBusEvent {
    public final List<ResourceManagerReloadListener> listeners = new ArrayList<>();

    public void registerReloadListener(ResourceManagerReloadListener listener) { listeners.add(listener); }
}
