package com.bribevan.client.effect;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.function.Function;
import java.util.random.RandomGenerator;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Continuous arc line from {@code originHeight} above the owner's position to a
 * target point.
 *
 * <ul>
 *   <li>the start point follows the owner's interpolated position, while the
 *       end point is re-read from the target function every tick;</li>
 *   <li>each tick the arc may switch to another pattern and toggle visibility.</li>
 * </ul>
 * The effect ends when {@link #stop()} is called or the owner is removed.
 */
public final class ContinuousArcEffect implements LiveArc {
    private final Entity owner;
    private final ArcPattern[] patterns;
    private final double originHeight;
    private final Function<Entity, Vec3> target;

    /**
     * Per-tick chances. While visible, showWiggle is the chance to hide; while hidden, hideWiggle
     * is the chance to show. With 0.2 and 0.8 the arc is visible about 0.8/(0.2+0.8) = 80% of
     * ticks.
     */
    private double texWiggle = 0.8;
    private double showWiggle = 0.2;
    private double hideWiggle = 0.8;

    private Vec3 to;
    private int patternIndex;
    private boolean visible = true;
    private boolean stopped;

    public ContinuousArcEffect(Entity owner, ArcPattern[] patterns, double originHeight,
                               Function<Entity, Vec3> target) {
        this.owner = owner;
        this.patterns = patterns;
        this.originHeight = originHeight;
        this.target = target;
        // Read once here so render has an endpoint before the first tick.
        this.to = target.apply(owner);
    }

    /** 0..1 chances of changing texture / toggling visibility this tick. */
    public ContinuousArcEffect wiggle(double tex, double show, double hide) {
        this.texWiggle = tex;
        this.showWiggle = show;
        this.hideWiggle = hide;
        return this;
    }

    /** Ends the effect. */
    public void stop() {
        this.stopped = true;
    }

    public boolean isStopped() {
        return stopped;
    }

    @Override
    public boolean tick(RandomGenerator rand) {
        // Stopping is permanent, and owner removal also marks the effect stopped.
        if (stopped || owner.isRemoved()) {
            stopped = true;
            return false;
        }
        to = target.apply(owner);

        // wiggle the texture
        if (rand.nextDouble() < texWiggle) {
            // patterns must not be empty, since nextInt(0) throws.
            patternIndex = rand.nextInt(patterns.length);
        }
        // wiggle visibility
        if (visible ? rand.nextDouble() < showWiggle : rand.nextDouble() < hideWiggle) {
            visible = !visible;
        }
        return true;
    }

    @Override
    public Level level() {
        return owner.level();
    }

    @Override
    public void render(PoseStack poseStack, VertexConsumer vc, Vec3 camera, float partialTick, RandomGenerator rand) {
        if (!visible || stopped) {
            return;
        }
        // The start is interpolated per frame, while the end stays at the value read on the last
        // tick.
        Vec3 from = owner.getPosition(partialTick).add(0, originHeight, 0);
        Vec3 dir = to.subtract(from);
        double length = dir.length();
        // A near-zero length is skipped, because the pitch below divides by it.
        if (length < 1.0E-3) {
            return;
        }

        float yaw = (float) Math.toDegrees(Mth.atan2(-dir.x, dir.z));
        // The clamp keeps asin in its domain when rounding pushes dir.y/length just past ±1.
        float pitch = (float) -Math.toDegrees(Math.asin(Mth.clamp(dir.y / length, -1.0, 1.0)));

        // Push and pop keep the aiming transforms off the caller's pose stack.
        poseStack.pushPose();
        poseStack.translate(from.x - camera.x, from.y - camera.y, from.z - camera.z);
        poseStack.mulPose(Axis.YP.rotationDegrees(-(yaw + 90.0f)));
        poseStack.mulPose(Axis.ZP.rotationDegrees(-pitch));
        LiveArc.drawPattern(patterns[patternIndex], length, poseStack, vc, rand);
        poseStack.popPose();
    }
}
