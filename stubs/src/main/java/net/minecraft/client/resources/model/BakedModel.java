// Stand-in for the host (Minecraft): a baked model (it has no quads here).
package net.minecraft.client.resources.model;

public interface BakedModel {
    BakedModel EMPTY = new BakedModel() {};
}
