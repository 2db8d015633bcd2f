// Stand-in for the host (Minecraft): how much model cubes grow.
package net.minecraft.client.model.geom.builders;

public class CubeDeformation {
    public static final CubeDeformation NONE = new CubeDeformation(0.0F);

    public CubeDeformation(float grow) {}
}
