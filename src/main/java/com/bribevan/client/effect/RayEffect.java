/*
 * Models one client-side ray. The constructor fixes the origin, a unit direction and a right/up
 * frame, while `tick` advances an age counter and a wiggle value once per game tick. Each render
 * call turns age plus partial tick into milliseconds and derives from the style a growing length,
 * a fading alpha and a shrinking width. From these it emits three camera-facing glow quads and two
 * concentric cylinders into vertex consumers supplied by the caller. Rendering reads `age` and
 * `wiggle` but never changes them.
 */
package com.bribevan.client.effect;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.bribevan.ability.common.TunnelRules;

import java.util.random.RandomGenerator;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class RayEffect {
    /** Number of sides of each cylinder around the ray. */
    private static final int CYLINDER_SIDES = 12;

    /** Hand offsets as (along dir, along up, along right). */
    private static final Vec3 HAND_FIRST_PERSON = new Vec3(-0.05, -0.25, 0.2);
    private static final Vec3 HAND_THIRD_PERSON = new Vec3(0.15, -0.8, 0.23);

    private final RayStyle style;

    private final Player caster;

    private final Vec3 origin;
    /** Unit vector. */
    private final Vec3 dir;
    private final Vec3 right;
    private final Vec3 up;
    /** Final length. */
    private final double length;

    /**
     * Ticks since spawn. It is incremented at the start of `tick` and drives every timing curve
     * through `ms`.
     */
    private int age;

    /**
     * Current relative width increase, moved toward `wiggleTarget` by at most `wiggleSpeed` per
     * tick. Both start at 0, so the first tick picks a fresh target.
     */
    private double wiggle;
    private double wiggleTarget;

    public RayEffect(RayStyle style, Player caster, Vec3 origin, Vec3 dir, double length) {
        this.style = style;
        this.caster = caster;
        this.origin = origin;
        // Normalizing keeps `scale(length)` and the dot-product projection in `renderGlow` in
        // world units.
        this.dir = dir.normalize();
        Vec3[] axes = axes(this.dir);
        this.right = axes[0];
        this.up = axes[1];
        this.length = length;
    }

    /**
     * Wraps `TunnelRules.perpendicularAxes` for `Vec3`. Index 0 is used as `right` and index 1 as
     * `up` everywhere in this class.
     */
    public static Vec3[] axes(Vec3 dir) {
        TunnelRules.Vec[] axes = TunnelRules.perpendicularAxes(
                new TunnelRules.Vec(dir.x, dir.y, dir.z));
        return new Vec3[] {
                new Vec3(axes[0].x(), axes[0].y(), axes[0].z()),
                new Vec3(axes[1].x(), axes[1].y(), axes[1].z())
        };
    }

    /**
     * Offset from the eye to the hand; the first-person offset is used only for the local player in a
     * first-person camera, the third-person offset otherwise.
     */
    public static Vec3 handOffset(Player caster, Vec3 dir, Vec3 right, Vec3 up) {
        Minecraft mc = Minecraft.getInstance();
        boolean firstPerson = caster == mc.player && mc.options.getCameraType().isFirstPerson();
        Vec3 local = firstPerson ? HAND_FIRST_PERSON : HAND_THIRD_PERSON;
        // Example: in first person the offset is `-0.05*dir - 0.25*up + 0.2*right`.
        return dir.scale(local.x).add(up.scale(local.y)).add(right.scale(local.z));
    }

    public RayStyle style() {
        return style;
    }

    public Player caster() {
        return caster;
    }

    public Level level() {
        return caster.level();
    }

    public Vec3 origin() {
        return origin;
    }

    public Vec3 dir() {
        return dir;
    }

    public Vec3 right() {
        return right;
    }

    public Vec3 up() {
        return up;
    }

    public double length() {
        return length;
    }

    public int age() {
        return age;
    }

    public Vec3 visualStart() {
        // Recomputed on every call, so the hand offset follows the current camera mode while
        // `origin` stays fixed.
        return style.fromHand ? origin.add(handOffset(caster, dir, right, up)) : origin;
    }

    /** One frame's ray geometry (start, dir). */
    protected record Frame(Vec3 start, Vec3 dir, Vec3 right, Vec3 up, double length) {
        public static Frame of(Vec3 start, Vec3 dir, double length) {
            // Unlike `frame()`, this recomputes the unit direction and axes from an arbitrary
            // direction.
            dir = dir.normalize();
            Vec3[] axes = axes(dir);
            return new Frame(start, dir, axes[0], axes[1], length);
        }
    }

    protected Frame frame(float partialTick) {
        // `partialTick` is not used here; the geometry stays fixed except for the hand offset.
        return new Frame(visualStart(), dir, right, up, length);
    }

    /**
     * @return {@code false} once the lifetime is over
     */
    public boolean tick(RandomGenerator rand) {
        // The age is incremented before the check, so with `lifeTicks` 20 the first 19 calls
        // return true and the 20th returns false.
        age++;
        if (age >= style.lifeTicks) {
            return false;
        }

        // Once within one step of the target, `wiggle` snaps to it and a new target in [0,
        // maxWiggle) is drawn. Otherwise it steps toward the target. Example: speed 0.05 and
        // target 0.12 give 0.05, 0.10, then a snap to 0.12.
        if (Math.abs(wiggleTarget - wiggle) <= style.wiggleSpeed) {
            wiggle = wiggleTarget;
            wiggleTarget = rand.nextDouble() * style.maxWiggle;
        } else {
            wiggle += Math.signum(wiggleTarget - wiggle) * style.wiggleSpeed;
        }
        return true;
    }

    private double ms(float partialTick) {
        // Each tick is 50 ms at 20 ticks per second. Example: age 3 with partialTick 0.5 gives 175
        // ms.
        return (age + partialTick) * 50.0;
    }

    private double lifeMs() {
        return style.lifeTicks * 50.0;
    }

    /** Fades to 0 over the final phase. */
    private double alpha(double ms) {
        // Alpha stays 1 until the last `blendOutMs` of life. Example: a life of 1000 ms with a 500
        // ms blend-out gives 0.5 at 750 ms.
        return Mth.clamp((lifeMs() - ms) / style.blendOutMs, 0.0, 1.0);
    }

    /** Shrink +- wiggle contraction. */
    private double widthFactor(double ms) {
        // Example: at 750 ms of a 1000 ms life, with `shrinkMs` 500 and wiggle 0.1, the factor is
        // 1.1 * 0.5 = 0.55.
        return (1.0 + wiggle) * Mth.clamp((lifeMs() - ms) / style.shrinkMs, 0.0, 1.0);
    }

    /** Outward growth. */
    private double currentLength(double ms, Frame frame) {
        // Length grows linearly over `blendInMs`. Example: 75 ms into a 150 ms blend-in draws half
        // the length.
        return frame.length() * Mth.clamp(ms / style.blendInMs, 0.0, 1.0);
    }

    /**
     * Draws one camera-facing glow segment, relative to the camera position.
     * @param part 0 start, 1 tile, 2 end
     */
    void renderGlow(int part, PoseStack.Pose pose, VertexConsumer consumer, Vec3 camera, float partialTick,
                    RandomGenerator rand) {
        double ms = ms(partialTick);
        Frame frame = frame(partialTick);
        double len = currentLength(ms, frame);
        Vec3 start = frame.start();
        Vec3 dir = frame.dir();
        // The glow runs from `s0` to `s3` as start cap, tile and end cap. Each cap is at most
        // `glowCap` long and is limited to the midpoint so the caps never overlap. Example: s0=0,
        // s3=3, cap 1 gives s1=1, s2=2. With s3=1.5, both s1 and s2 equal 0.75, so the tile is
        // empty.
        double s0 = style.glowStart;
        double s3 = len + style.glowEndExtra;
        double mid = (s0 + s3) / 2.0;
        double s1 = Math.min(s0 + style.glowCap, mid);
        double s2 = Math.max(s3 - style.glowCap, mid);
        double from = part == 0 ? s0 : part == 1 ? s1 : s2;
        double to = part == 0 ? s1 : part == 1 ? s2 : s3;
        // This skips empty parts, such as the tile when the caps meet, or every part at length 0
        // with no offsets.
        if (to - from < 1.0e-4) {
            return;
        }

        // Finds the point on the drawn ray nearest the camera by projecting and clamping to [0,
        // len].
        double t = Mth.clamp(camera.subtract(start).dot(dir), 0.0, len);
        // Perpendicular to both the ray and the view line, so the quad turns about the ray axis to
        // face the camera. When the camera sits on the axis the cross product vanishes and `right`
        // is used instead.
        Vec3 side = dir.cross(camera.subtract(start.add(dir.scale(t))));
        side = side.lengthSqr() < 1.0e-8 ? frame.right() : side.normalize();
        // Half the width, because `side` is both added and subtracted.
        side = side.scale(style.glowWidth / 2.0 * widthFactor(ms));

        // The multiplier lies in [1 - f/2, 1 + f/2). It is combined with the fade and the color's
        // alpha byte, then clamped.
        double flicker = 1.0 + (rand.nextDouble() - 0.5) * style.glowFlicker;
        float a = (float) Mth.clamp(alpha(ms) * flicker * (style.glowColor >>> 24) / 255.0, 0.0, 1.0);
        // When repeating, u spans the tile length in widths. Example: a tile 4 long with width 1
        // gives u1 = 4. Caps always stretch u over 0..1.
        float u1 = part == 1 && style.repeatTile && style.glowWidth > 0.0
                ? (float) ((to - from) / style.glowWidth) : 1.0F;

        Vec3 p0 = start.add(dir.scale(from)).subtract(camera);
        Vec3 p1 = start.add(dir.scale(to)).subtract(camera);

        int c = style.glowColor;
        // Corners go +side/-side at the start, then -side/+side at the end, with v 0 on the +side
        // edge.
        glowVertex(consumer, pose, p0.add(side), 0.0F, 0.0F, c, a);
        glowVertex(consumer, pose, p0.subtract(side), 0.0F, 1.0F, c, a);
        glowVertex(consumer, pose, p1.subtract(side), u1, 1.0F, c, a);
        glowVertex(consumer, pose, p1.add(side), u1, 0.0F, c, a);
    }

    /**
     * RGB comes from the packed color and alpha from the argument. A fixed light and an upward
     * normal shade every glow vertex alike.
     */
    private static void glowVertex(VertexConsumer consumer, PoseStack.Pose pose, Vec3 p, float u, float v, int argb, float alpha) {
        consumer.addVertex(pose, (float) p.x, (float) p.y, (float) p.z)
                .setColor((argb >> 16 & 0xFF) / 255.0F, (argb >> 8 & 0xFF) / 255.0F, (argb & 0xFF) / 255.0F, alpha)
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(0xF000F0)
                .setNormal(pose, 0.0F, 1.0F, 0.0F);
    }

    /** Concentric outline cylinder. */
    void renderCylinders(PoseStack.Pose pose, VertexConsumer consumer, Vec3 camera, float partialTick) {
        double ms = ms(partialTick);
        Frame frame = frame(partialTick);
        double len = currentLength(ms, frame);
        // Nothing is drawn until the ray has started growing.
        if (len < 1.0e-3) {
            return;
        }
        double alpha = alpha(ms);
        double width = widthFactor(ms);
        // Both cylinders share one camera-relative start and the same width factor. The outer one
        // is emitted first.
        Vec3 start = frame.start().subtract(camera);
        cylinder(pose, consumer, frame, start, len, style.outerRadius * width, style.outerColor, alpha);
        cylinder(pose, consumer, frame, start, len, style.innerRadius * width, style.innerColor, alpha);
    }

    private static void cylinder(PoseStack.Pose pose, VertexConsumer consumer, Frame frame, Vec3 start, double len,
                                 double radius, int argb, double alpha) {
        Vec3 dir = frame.dir();
        Vec3 right = frame.right();
        Vec3 up = frame.up();
        // Alpha is the color's alpha byte times the fade. A vanished radius or alpha emits
        // nothing.
        float a = (float) ((argb >>> 24) / 255.0 * alpha);
        if (radius < 1.0e-4 || a <= 0.0F) {
            return;
        }
        float r = (argb >> 16 & 0xFF) / 255.0F;
        float g = (argb >> 8 & 0xFF) / 255.0F;
        float b = (argb & 0xFF) / 255.0F;
        Vec3 end = start.add(dir.scale(len));
        // Emits 12 side quads, each spanning 30 degrees from start to end, with no end caps.
        for (int i = 0; i < CYLINDER_SIDES; i++) {
            double t0 = Math.PI * 2 * i / CYLINDER_SIDES;
            double t1 = Math.PI * 2 * (i + 1) / CYLINDER_SIDES;
            Vec3 o0 = right.scale(Math.cos(t0) * radius).add(up.scale(Math.sin(t0) * radius));
            Vec3 o1 = right.scale(Math.cos(t1) * radius).add(up.scale(Math.sin(t1) * radius));
            colorVertex(consumer, pose, start.add(o0), r, g, b, a);
            colorVertex(consumer, pose, start.add(o1), r, g, b, a);
            colorVertex(consumer, pose, end.add(o1), r, g, b, a);
            colorVertex(consumer, pose, end.add(o0), r, g, b, a);
        }
    }

    /**
     * Only position and color are written for cylinder vertices.
     */
    private static void colorVertex(VertexConsumer consumer, PoseStack.Pose pose, Vec3 p, float r, float g, float b, float a) {
        consumer.addVertex(pose, (float) p.x, (float) p.y, (float) p.z).setColor(r, g, b, a);
    }
}
