// Stand-in for the host (Minecraft): baked models by id; every model is the empty one.
package net.minecraft.client.resources.model;

public class ModelManager {
    public BakedModel getModel(ModelResourceLocation id) { return BakedModel.EMPTY; }
}
