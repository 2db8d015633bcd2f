// Stand-in for the host (FML): the client setup event.
package net.neoforged.fml.event.lifecycle;

import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class FMLClientSetupEvent extends Event implements IModBusEvent {
    public void enqueueWork(Runnable work) {
        work.run();
    }
}
