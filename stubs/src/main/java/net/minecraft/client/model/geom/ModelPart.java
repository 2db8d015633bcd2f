// Stand-in for the host (Minecraft): a model part's pose (it has no cubes here).
package net.minecraft.client.model.geom;

public final class ModelPart {
    public float x, y, z, xRot, yRot, zRot;
    public boolean visible = true;

    public void copyFrom(ModelPart other) {
        x = other.x; y = other.y; z = other.z;
        xRot = other.xRot; yRot = other.yRot; zRot = other.zRot;
    }
}
