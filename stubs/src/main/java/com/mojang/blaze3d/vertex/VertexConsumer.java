// Stand-in for the host (Minecraft): a vertex sink; positions go through the given matrices, the rest is dropped.
package com.mojang.blaze3d.vertex;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public interface VertexConsumer {
    VertexConsumer addVertex(float x, float y, float z);

    default VertexConsumer addVertex(Matrix4f pose, float x, float y, float z) {
        Vector3f v = pose.transformPosition(x, y, z, new Vector3f());
        return addVertex(v.x, v.y, v.z);
    }
    default VertexConsumer addVertex(PoseStack.Pose pose, float x, float y, float z) { return addVertex(pose.pose(), x, y, z); }
    default VertexConsumer setColor(int r, int g, int b, int a) { return this; }
    default VertexConsumer setColor(float r, float g, float b, float a) { return this; }
    default VertexConsumer setColor(int argb) { return this; }
    default VertexConsumer setUv(float u, float v) { return this; }
    default VertexConsumer setOverlay(int overlay) { return this; }
    default VertexConsumer setLight(int light) { return this; }
    /**
     * Minecraft turns the normal by the pose's normal matrix before storing it; this stub ignores
     * both.
     */
    default VertexConsumer setNormal(PoseStack.Pose pose, float x, float y, float z) { return this; }
}
