// Stand-in for the host (Minecraft): textures by id.
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;

public class TextureManager {
    private final Map<ResourceLocation, AbstractTexture> textures = new HashMap<>();

    /**
     * Unlike Minecraft, registering here loads nothing from resources.
     */
    public void register(ResourceLocation id, AbstractTexture texture) {
        AbstractTexture old = textures.put(id, texture);
        if (old != null && old != texture) old.close();
    }

    public void release(ResourceLocation id) {
        AbstractTexture old = textures.remove(id);
        if (old != null) old.close();
    }
}
