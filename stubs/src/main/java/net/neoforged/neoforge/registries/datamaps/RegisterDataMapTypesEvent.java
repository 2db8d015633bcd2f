// Stand-in for the host (NeoForge): posted so that mods declare their data map types.
package net.neoforged.neoforge.registries.datamaps;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterDataMapTypesEvent extends Event implements IModBusEvent {
    private final List<DataMapType<?, ?>> types = new ArrayList<>();

    public <R, T> void register(DataMapType<R, T> type) {
        for (DataMapType<?, ?> t : types) if (t.id().equals(type.id()) && t.registryKey().equals(type.registryKey())) throw new IllegalArgumentException("Duplicate data map type " + type.id());
        types.add(type);
    }

    /**
     * NeoForge's event has no such getter. This stub gives a read-only view of what mods
     * registered.
     */
    public List<DataMapType<?, ?>> getTypes() { return Collections.unmodifiableList(types); }
}
