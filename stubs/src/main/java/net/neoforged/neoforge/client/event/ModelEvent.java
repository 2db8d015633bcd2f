// Stand-in for the host (NeoForge): model events; the extra models asked for are kept.
package net.neoforged.neoforge.client.event;

import java.util.LinkedHashSet;
import java.util.Set;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public abstract class ModelEvent extends Event implements IModBusEvent {
    public static class RegisterAdditional extends ModelEvent {
        public final Set<ModelResourceLocation> models = new LinkedHashSet<>();

        public void register(ModelResourceLocation model) { models.add(model); }
    }
}
