// Stand-in for the host (Minecraft): a model part's pose (it has no cubes here).
package net.minecraft.client.model.geom;

public final class ModelPart {
    public float xRot, yRot;

    public void copyFrom(ModelPart other) {
        xRot = other.xRot; yRot = other.yRot;
    }
}
