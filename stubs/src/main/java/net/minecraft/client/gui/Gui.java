// Stand-in for the host (Minecraft): the HUD, an ordered list of named layers (the vanilla ones draw nothing).
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import net.minecraft.client.DeltaTracker;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;

public class Gui {
    public final List<Map.Entry<ResourceLocation, LayeredDraw.Layer>> layers = new ArrayList<>();

    public Gui() {
        for (ResourceLocation id : VanillaGuiLayers.ALL) layers.add(Map.entry(id, (g, d) -> {}));
    }

    public void render(GuiGraphics graphics, DeltaTracker deltaTracker) {
        for (Map.Entry<ResourceLocation, LayeredDraw.Layer> layer : List.copyOf(layers)) layer.getValue().render(graphics, deltaTracker);
    }
}
