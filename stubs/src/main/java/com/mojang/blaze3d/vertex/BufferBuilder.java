// Stand-in for the host (Minecraft): a vertex buffer builder that keeps nothing.
package com.mojang.blaze3d.vertex;

public class BufferBuilder implements VertexConsumer {
    @Override
    public VertexConsumer addVertex(float x, float y, float z) { return this; }
    public MeshData buildOrThrow() { return new MeshData(); }
}
