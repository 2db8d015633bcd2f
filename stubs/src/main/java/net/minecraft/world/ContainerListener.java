// Stand-in for the host (Minecraft): told when a simple container changes.
package net.minecraft.world;

public interface ContainerListener {
    void containerChanged(Container container);
}
