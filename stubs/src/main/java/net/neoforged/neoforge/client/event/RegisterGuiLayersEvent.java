// Stand-in for the host (NeoForge): adds HUD layers to the client's layer list, next to a named layer.
package net.neoforged.neoforge.client.event;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import net.minecraft.client.gui.LayeredDraw;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterGuiLayersEvent extends Event implements IModBusEvent {
    private final List<Map.Entry<ResourceLocation, LayeredDraw.Layer>> layers;
    // Layers placed next to one not registered yet; placed as soon as it is.
    private final List<Pending> pending = new ArrayList<>();

    private record Pending(ResourceLocation other, boolean above, ResourceLocation id, LayeredDraw.Layer layer) {}

    public RegisterGuiLayersEvent(List<Map.Entry<ResourceLocation, LayeredDraw.Layer>> layers) { this.layers = layers; }

    public void registerAboveAll(ResourceLocation id, LayeredDraw.Layer layer) { add(layers.size(), id, layer); }
    public void registerAbove(ResourceLocation other, ResourceLocation id, LayeredDraw.Layer layer) { place(new Pending(other, true, id, layer)); }
    public void registerBelow(ResourceLocation other, ResourceLocation id, LayeredDraw.Layer layer) { place(new Pending(other, false, id, layer)); }

    /**
     * In this stub a layer whose anchor is not in the list yet is held back until the anchor
     * arrives, while NeoForge throws IllegalArgumentException at once.
     */
    private void place(Pending p) {
        int i = indexOf(p.other);
        if (i < 0) pending.add(p);
        else add(p.above ? i + 1 : i, p.id, p.layer);
    }

    /**
     * In this stub a repeated id is simply inserted again, while NeoForge rejects it with
     * IllegalArgumentException.
     */
    private void add(int index, ResourceLocation id, LayeredDraw.Layer layer) {
        layers.add(index, Map.entry(id, layer));
        for (Pending p : List.copyOf(pending)) {
            if (p.other.equals(id)) {
                pending.remove(p);
                place(p);
            }
        }
    }

    private int indexOf(ResourceLocation id) {
        for (int i = 0; i < layers.size(); i++) if (layers.get(i).getKey().equals(id)) return i;
        return -1;
    }
}
