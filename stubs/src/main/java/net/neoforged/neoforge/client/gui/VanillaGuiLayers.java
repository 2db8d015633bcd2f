// Stand-in for the host (NeoForge): the ids of the vanilla HUD layers.
package net.neoforged.neoforge.client.gui;

import java.util.List;
import net.minecraft.resources.ResourceLocation;

public final class VanillaGuiLayers {
    public static final ResourceLocation HOTBAR = ResourceLocation.withDefaultNamespace("hotbar");
    public static final List<ResourceLocation> ALL = List.of(HOTBAR);

    private VanillaGuiLayers() {}
}
