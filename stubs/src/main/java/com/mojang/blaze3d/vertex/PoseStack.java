// Stand-in for the host (Minecraft): a stack of pose matrices (position and normal).
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import java.util.Deque;
import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;

public class PoseStack {
    private final Deque<Pose> stack = new ArrayDeque<>();

    public PoseStack() { stack.push(new Pose(new Matrix4f(), new Matrix3f())); }

    public void pushPose() {
        Pose top = stack.peek();
        stack.push(new Pose(new Matrix4f(top.pose), new Matrix3f(top.normal)));
    }
    public void popPose() { stack.pop(); }
    public Pose last() { return stack.peek(); }

    public void translate(double x, double y, double z) { translate((float) x, (float) y, (float) z); }
    public void translate(float x, float y, float z) { last().pose.translate(x, y, z); }
    public void scale(float x, float y, float z) {
        last().pose.scale(x, y, z);
        // Normals take plain reciprocals here, skipped on a zero factor; Minecraft leaves them
        // unchanged for a uniform positive scale.
        if (x != 0 && y != 0 && z != 0) last().normal.scale(1 / x, 1 / y, 1 / z);
    }
    public void mulPose(Quaternionf q) { last().pose.rotate(q); last().normal.rotate(q); }
    public void mulPose(Matrix4f m) { last().pose.mul(m); }

    public static final class Pose {
        final Matrix4f pose;
        final Matrix3f normal;

        Pose(Matrix4f pose, Matrix3f normal) { this.pose = pose; this.normal = normal; }
        public Matrix4f pose() { return pose; }
    }
}
