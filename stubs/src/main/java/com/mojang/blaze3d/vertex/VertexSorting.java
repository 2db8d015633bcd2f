// Stand-in for the host (Minecraft): how translucent quads are sorted (not used here).
package com.mojang.blaze3d.vertex;

public interface VertexSorting {
    VertexSorting DISTANCE_TO_ORIGIN = new VertexSorting() {};
}
