// Stand-in for the host (Minecraft): finished vertex data, which holds nothing.
package com.mojang.blaze3d.vertex;

public class MeshData implements AutoCloseable {
    @Override public void close() {}
}
