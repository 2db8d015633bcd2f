// Stand-in for the host (Minecraft): a model id with its variant.
package net.minecraft.client.resources.model;

import net.minecraft.resources.ResourceLocation;

public record ModelResourceLocation(ResourceLocation id, String variant) {
    public static final String STANDALONE_VARIANT = "standalone";

    public static ModelResourceLocation standalone(ResourceLocation id) { return new ModelResourceLocation(id, STANDALONE_VARIANT); }
}
