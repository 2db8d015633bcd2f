// Stand-in for the host (Minecraft): item model properties by item and id.
package net.minecraft.client.renderer.item;

import java.util.HashMap;
import java.util.Map;
import javax.annotation.Nullable;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

public class ItemProperties {
    private static final Map<Item, Map<ResourceLocation, ClampedItemPropertyFunction>> PROPERTIES = new HashMap<>();

    public static void register(Item item, ResourceLocation id, ClampedItemPropertyFunction function) {
        PROPERTIES.computeIfAbsent(item, k -> new HashMap<>()).put(id, function);
    }

    @Nullable
    public static ClampedItemPropertyFunction getProperty(Item item, ResourceLocation id) {
        Map<ResourceLocation, ClampedItemPropertyFunction> map = PROPERTIES.get(item);
        // Minecraft also falls back to properties shared by all items; this stub does not.
        return map == null ? null : map.get(id);
    }
}
