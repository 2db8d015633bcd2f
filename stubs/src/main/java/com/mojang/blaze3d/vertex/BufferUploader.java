// Stand-in for the host (Minecraft): buffer upload, which draws nothing.
package com.mojang.blaze3d.vertex;

public class BufferUploader {
    public static void drawWithShader(MeshData mesh) { mesh.close(); }
}
