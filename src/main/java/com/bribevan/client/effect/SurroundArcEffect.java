package com.bribevan.client.effect;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.List;
import java.util.random.RandomGenerator;

import javax.annotation.Nullable;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Emits short-lived sub-arcs around a point or a followed entity; outside sweep mode it spawns a
 * fresh batch of count sub-arcs each time the previous batch has fully died out, until stopped or
 * the followed entity is removed.
 */
public final class SurroundArcEffect implements LiveArc {

    private static final float SCALE = 0.3f;
    private static final double FRAME_RATE = 0.6;
    private static final double SWITCH_RATE = 0.7;

    /** Maximum age of the sub-arcs spawned around the box surface. */
    private static final int SUB_LIFE = 30;

    /*
     * Sweep mode: the tick at which each sub-arc appears, and the height
     * it appears at.
     */
    private static final int[] SWEEP_TICKS = {0, 1, 3, 4, 6, 7, 8};
    /**
     * Indexed in step with SWEEP_TICKS, so both arrays must stay the same length; heights are
     * block offsets from the emitter, not scaled to the entity.
     */
    private static final double[] SWEEP_HEIGHTS = {2.0, 1.8, 1.5, 1.0, 0.5, 0.0, -0.1};
    /**
     * Must exceed the last SWEEP_TICKS entry (8), or the later sub-arcs are never spawned.
     */
    private static final int SWEEP_LIFE = 15;
    private static final int SWEEP_SUB_LIFE = 3;

    private final Level level;
    @Nullable
    private final Entity follow;
    /** Templates the sub-arcs pick their patterns from at random. */
    private final ArcPattern[] templates;
    /** Number of sub-arcs spawned whenever the emitter has none left. */
    private final int count;
    private final double width;
    private final double height;

    private final List<SubArc> arcs = new ArrayList<>();
    private Vec3 base;
    private double followYOffset;

    private boolean draw = true;
    private boolean stopped;
    private boolean sweep;
    private int sweepAge;
    /** Tick countdown until {@link #stop}, negative when not counting. */
    private int stopCountdown = -1;

    private SurroundArcEffect(Level level, @Nullable Entity follow, Vec3 base, ArcPattern[] templates,
            int count, double width, double height) {
        this.level = level;
        this.follow = follow;
        this.base = base;
        this.templates = templates;
        this.count = count;
        this.width = width;
        this.height = height;
    }

    /**
     * Thin sub-arcs around an entity, on a box 1.3 times its size.
     */
    public static SurroundArcEffect aroundEntity(Entity entity) {
        return new SurroundArcEffect(entity.level(), entity, entity.position(),
                ArcPatterns.surroundThin(), 4, entity.getBbWidth() * 1.3,
                entity.getBbHeight() * 1.3);
    }

    /**
     * Bold sub-arcs around an entity, on a box 1.3 times its size.
     */
    public static SurroundArcEffect boldAround(Entity entity) {
        return new SurroundArcEffect(entity.level(), entity, entity.position(),
                ArcPatterns.surroundBold(), 5, entity.getBbWidth() * 1.3,
                entity.getBbHeight() * 1.3);
    }

    /**
     * Like {@link #aroundEntity}, but lowered so the sub-arcs sit closer to
     * the entity's centre.
     */
    public static SurroundArcEffect centeredOn(Entity entity) {
        SurroundArcEffect arc = aroundEntity(entity);
        // For a 1.8-tall entity the box drops by 0.27 blocks; only used while following, since
        // render ignores base then.
        arc.followYOffset = -entity.getBbHeight() * 0.15;
        return arc;
    }

    /**
     * Sub-arcs around a one-block box at a fixed position.
     */
    public static SurroundArcEffect onBlock(Level level, Vec3 base) {
        return new SurroundArcEffect(level, null, base, ArcPatterns.surroundNormal(), 6, 1.0, 1.0);
    }

    /**
     * Short-lived sub-arcs sweeping down an entity on a narrow circle.
     */
    public static SurroundArcEffect sweepAround(Entity entity) {
        SurroundArcEffect arc = new SurroundArcEffect(entity.level(), entity, entity.position(),
                ArcPatterns.surroundThin(), 0, entity.getBbWidth(), entity.getBbHeight());
        arc.sweep = true;
        return arc;
    }

    public void moveTo(Vec3 pos) {
        this.base = pos;
    }

    public void setDraw(boolean draw) {
        this.draw = draw;
    }

    /** Stops the emitter; it is no longer drawn and ends on its next tick. */
    public void stop() {
        this.stopped = true;
    }

    /** Stops the emitter after {@code ticks} more ticks; the nearest
     * scheduled stop wins. */
    public void stopIn(int ticks) {
        // A negative countdown means none is scheduled; later calls can only shorten it, never
        // extend it.
        if (stopCountdown < 0 || ticks < stopCountdown) {
            stopCountdown = ticks;
        }
    }

    @Override
    public boolean tick(RandomGenerator random) {
        // Post-decrement: stopIn(0) stops on the next tick and stopIn(n) on tick n+1, leaving the
        // countdown at -1 so it fires once.
        if (stopCountdown >= 0 && stopCountdown-- == 0) {
            stopped = true;
        }
        // Once stopped this always returns false; a removed followed entity ends the emitter the
        // same way.
        if (stopped || (follow != null && follow.isRemoved())) {
            stopped = true;
            return false;
        }
        if (sweep) {
            for (int i = 0; i < SWEEP_TICKS.length; i++) {
                if (SWEEP_TICKS[i] == sweepAge) {
                    double angle = random.nextDouble() * Math.PI * 2;
                    double radius = 0.5 + random.nextDouble() * 0.1;
                    arcs.add(new SubArc(new Vec3(
                            Math.cos(angle) * radius, SWEEP_HEIGHTS[i],
                            Math.sin(angle) * radius), random, SWEEP_SUB_LIFE));
                }
            }
            // The sweep ends after SWEEP_LIFE ticks whether or not its sub-arcs are still alive.
            if (++sweepAge >= SWEEP_LIFE) {
                stopped = true;
                return false;
            }
        } else if (arcs.isEmpty()) {
            // The new batch is ticked in this same call, so it ages from its first tick.
            for (int i = 0; i < count; i++) {
                arcs.add(new SubArc(randomSurfacePoint(random), random, SUB_LIFE));
            }
        }
        arcs.removeIf(arc -> !arc.tick(random));
        return true;
    }

    /**
     * A random point on the surface of a width x height x width box standing
     * on the base point, with each face picked in proportion to its area.
     */
    private Vec3 randomSurfacePoint(RandomGenerator random) {
        double w = this.width;
        double h = this.height;
        // Faces are weighted by area: an entity 0.6 wide and 1.8 tall gives w = 0.78, h = 2.34,
        // area 8.52, and the four sides take about 86% of the picks.
        double horizontal = w * w;
        double vertical = w * h;
        double area = 2 * horizontal + 4 * vertical;
        double pick = random.nextDouble() * area;

        // Drawn before the face is chosen, so every call uses exactly five random values.
        double u = (random.nextDouble() - 0.5) * w;
        double v = (random.nextDouble() - 0.5) * w;
        double y = random.nextDouble() * h;
        if (pick < horizontal) {
            return new Vec3(u, 0, v);
        } else if (pick < 2 * horizontal) {
            return new Vec3(u, h, v);
        }
        // The remaining pick lies in [0, 4 * vertical): its first half chooses the + side and its
        // second half the - side, and within each half the lower part picks an X face and the
        // upper part a Z face, so all four sides are equally likely.
        pick -= 2 * horizontal;
        double s = pick < 2 * vertical ? 1 : -1;
        return pick % (2 * vertical) < vertical
                ? new Vec3(s * w / 2, y, u)
                : new Vec3(u, y, s * w / 2);
    }

    @Override
    public Level level() {
        return level;
    }

    @Override
    public void render(PoseStack pose, VertexConsumer consumer, Vec3 cameraPos, float partialTick,
            RandomGenerator random) {
        if (!draw || stopped) {
            return;
        }
        // While following, base and moveTo have no effect.
        Vec3 emitter = follow != null
                ? follow.getPosition(partialTick).add(0, followYOffset, 0)
                : this.base;
        pose.pushPose();
        pose.translate(emitter.x - cameraPos.x, emitter.y - cameraPos.y, emitter.z - cameraPos.z);
        // Turn the sub-arcs with the followed entity's head.
        if (follow != null) {
            // Rotating about the emitter origin turns the whole box around the entity's vertical
            // axis.
            pose.mulPose(Axis.YP.rotationDegrees(-follow.getYHeadRot()));
        }
        for (SubArc arc : arcs) {
            if (!arc.visible) {
                continue;
            }
            ArcPattern pattern = this.templates[arc.patternIndex];
            pose.pushPose();
            pose.translate(arc.pos.x, arc.pos.y, arc.pos.z);
            pose.mulPose(Axis.ZP.rotationDegrees(arc.rotZ));
            pose.mulPose(Axis.YP.rotationDegrees(arc.rotY));
            pose.mulPose(Axis.XP.rotationDegrees(arc.rotX));
            pose.scale(SCALE, SCALE, SCALE);
            // This comes after the scale, so the shift is in pattern units and centres the pattern
            // on the sub-arc point.
            pose.translate(-pattern.length() / 2.0, 0, 0);
            LiveArc.drawPattern(pattern, Double.MAX_VALUE, pose, consumer, random);
            pose.popPose();
        }
        pose.popPose();
    }

    /**
     * Not static because it reads the outer templates.
     */
    private final class SubArc {
        final Vec3 pos;
        final float rotX;
        final float rotY;
        final float rotZ;
        int patternIndex;
        boolean visible = true;
        int age;
        final int maxAge;

        SubArc(Vec3 pos, RandomGenerator random, int maxAge) {
            this.maxAge = maxAge;
            this.pos = pos;
            rotX = random.nextFloat() * 360;
            rotY = random.nextFloat() * 360;
            rotZ = random.nextFloat() * 360;
            // templates must be non-empty, or nextInt throws IllegalArgumentException.
            patternIndex = random.nextInt(templates.length);
        }

        /** @return false once the sub-arc has exhausted. */
        boolean tick(RandomGenerator random) {
            // Randomly switch pattern, flicker, and age on most ticks.
            if (random.nextDouble() < 0.3) {
                patternIndex = random.nextInt(templates.length);
            }
            // Flips at 0.28 when visible and 0.21 when hidden, so over time a sub-arc is visible
            // 0.21 / 0.49 = 3/7, about 43% of ticks.
            double visibility = visible ? 0.27999999999999997 : 0.21;
            if (random.nextDouble() < visibility) {
                visible = !visible;
            }
            // Aging only 90% of the time stretches SUB_LIFE 30 to about 33 ticks on average.
            if (random.nextDouble() < 0.9) {
                age++;
            }
            return age < maxAge;
        }
    }
}
