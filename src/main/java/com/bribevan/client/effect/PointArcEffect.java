/*
 * Holds one electric arc between two fixed points and draws it each frame with whichever pattern
 * is current. The constructor computes the length and the yaw and pitch of the from→to direction
 * once. tick then ages the arc, randomly swaps its pattern and toggles its visibility, and render
 * reads that state to orient and draw it. The builder methods change life, scale and wiggle in
 * place and return this.
 */
package com.bribevan.client.effect;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.random.RandomGenerator;

import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * 自由点对点电弧：从 from 指向 to。
 * <p>
 * 创建时缓存 from、长度、yaw = atan2(-dx, dz) 度、
 * pitch = |d|&lt;0.001 ? 0 : -asin(clamp(dy/|d|, -1, 1)) 度。每帧平移到 from 后绕
 * Y 旋转 -(yaw+90)、绕 Z 旋转 -pitch，再按 {@link #scale(double)} 缩放（默认 1），
 * 随后以 length ÷ 缩放 的长度绘制当前图案。按 showWiggle/hideWiggle
 * 切换整体显隐，无插值、无淡入。
 */
public final class PointArcEffect implements LiveArc {

    private final Level level;
    private final ArcPattern[] patterns;
    private final Vec3 from;
    private final double length;
    private final float yaw, pitch;

    /**
     * tick ends the arc on the tick its age reaches this value, so a life of 20 gives 19 ticks
     * that return true.
     */
    private int life = 20;
    private double scaleMent = 1.0;
    private double texWiggle = 0.5, showWiggle = 0.2, hideWiggle = 0.2;
    private int age;
    private int patternIndex;
    private boolean visible = true;

    public PointArcEffect(Level level, ArcPattern[] patterns, Vec3 from, Vec3 to) {
        this.level = level;
        this.patterns = patterns;
        this.from = from;
        Vec3 d = to.subtract(from);
        this.length = d.length();
        this.yaw = (float) Math.toDegrees(Mth.atan2(-d.x, d.z));
        // Below 0.001 the direction is too short to divide by, so pitch falls back to 0. The clamp
        // keeps asin inside its domain against rounding.
        this.pitch = length < 0.001 ? 0.0F
                : (float) -Math.toDegrees(Math.asin(Mth.clamp(d.y / length, -1.0, 1.0)));
    }

    /** 存活 tick 数（默认 20）。 */
    public PointArcEffect life(int ticks) { this.life = ticks; return this; }

    /** 缩放：length 除以它后绘制，整体再被放大它倍（默认 1）。 */
    public PointArcEffect scale(double scale) { this.scaleMent = scale; return this; }

    /** 每 tick 换图概率 / 显→隐概率 / 隐→显概率。 */
    public PointArcEffect wiggle(double texWiggle, double showWiggle, double hideWiggle) {
        this.texWiggle = texWiggle;
        this.showWiggle = showWiggle;
        this.hideWiggle = hideWiggle;
        return this;
    }

    @Override
    public boolean tick(RandomGenerator rand) {
        if (++age >= life) return false;
        // patterns must be non-empty, because nextInt with a bound of 0 throws.
        if (rand.nextDouble() < texWiggle) patternIndex = rand.nextInt(patterns.length);
        // A visible arc hides with probability showWiggle, and a hidden one shows again with
        // probability hideWiggle.
        if (visible ? rand.nextDouble() < showWiggle : rand.nextDouble() < hideWiggle) visible = !visible;
        return true;
    }

    @Override
    public Level level() {
        return level;
    }

    @Override
    public void render(PoseStack poseStack, VertexConsumer consumer, Vec3 camera, float partialTick, RandomGenerator rand) {
        if (!visible || length < 0.001) return;
        poseStack.pushPose();
        poseStack.translate(from.x - camera.x, from.y - camera.y, from.z - camera.z);
        // Together these two turns carry local +X onto the from→to direction. For example, to =
        // from + (0, 0, 1) gives yaw 0, and the -90° turn about Y maps +X to +Z.
        poseStack.mulPose(Axis.YP.rotationDegrees(-(yaw + 90.0f)));
        poseStack.mulPose(Axis.ZP.rotationDegrees(-pitch));
        poseStack.scale((float) scaleMent, (float) scaleMent, (float) scaleMent);
        // Dividing by the scale cancels the scale applied above, so the world length is unchanged:
        // a length of 4 with scale 2 draws 2 units that come out 4 long.
        LiveArc.drawPattern(patterns[patternIndex], length / scaleMent, poseStack, consumer, rand);
        poseStack.popPose();
    }
}
