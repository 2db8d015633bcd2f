/*
 * Scatters small arc patterns along a railgun beam and makes them flicker for a fixed lifetime.
 * The constructor lays out the sub-arcs once from the beam's length and axes. tick then counts the
 * age and randomly swaps each arc's pattern and visibility, and render places each visible arc
 * relative to the beam's current start point. The 15 shared templates are built once in the
 * Templates holder.
 */
package com.bribevan.client.effect;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.random.RandomGenerator;

import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * 电磁炮主光束伴生的小电弧：沿光束每隔 1–2 格起一条，
 * 位置带随机径向偏移 (0.1 + rand*0.15)，缩放 0.3，三轴随机旋转 rand*360°，
 * 图案取自 15 张模板。
 * <p>
 * 渲染：translate(pos) → rotateZ → rotateY → rotateX → scale 0.3 →
 * translate(-length/2, 0, 0)。每条固定存活 30 tick；每 tick 50% 几率换图，
 * 显→隐 40%、隐→显 30%。无淡入。
 */
public final class RailgunSubArcs implements LiveArc {

    private static final int LIFE = 30;
    private static final float SCALE = 0.3f;

    private final RailgunBeamEffect beam;
    private final List<SubArc> arcs = new ArrayList<>();
    private int age;

    public RailgunSubArcs(RailgunBeamEffect beam, RandomGenerator rand) {
        this.beam = beam;
        ArcPattern[] templates = Templates.PATTERNS;
        // 从光束起点 1 格处开始，沿光束方向每 1–2 格生成一条
        double dis = 1.0;
        // Arcs are placed at distance 1.0 and then at gaps in [1, 2). For example, a length of 4
        // with gaps of 1.5 and 1.2 gives arcs at 1.0, 2.5 and 3.7. A beam no longer than 1 gets
        // none.
        while (dis < beam.length()) {
            double ang = rand.nextDouble() * Math.PI * 2;
            double radius = 0.1 + rand.nextDouble() * 0.15;
            // The offset lies in the plane of the beam's right and up axes at a radius from 0.1 up
            // to 0.25, so the arcs sit around the beam rather than on its line.
            Vec3 pos = beam.right().scale(Math.cos(ang) * radius)
                    .add(beam.up().scale(Math.sin(ang) * radius));
            arcs.add(new SubArc(beam.dir().scale(dis).add(pos),
                    rand.nextInt(templates.length),
                    rand.nextFloat() * 360, rand.nextFloat() * 360, rand.nextFloat() * 360));
            dis += 1.0 + rand.nextDouble();
        }
    }

    @Override
    public boolean tick(RandomGenerator rand) {
        // With LIFE 30, tick returns true for 29 ticks.
        if (++age >= LIFE) return false;
        for (SubArc arc : arcs) {
            if (rand.nextDouble() < 0.5) arc.patternIndex = rand.nextInt(Templates.PATTERNS.length);
            // Visible arcs hide with probability 0.4, and hidden ones reappear with probability
            // 0.3.
            if (rand.nextDouble() < (arc.visible ? 0.4 : 0.3)) arc.visible = !arc.visible;
        }
        return true;
    }

    @Override
    public Level level() {
        return beam.level();
    }

    @Override
    public void render(PoseStack poseStack, VertexConsumer consumer, Vec3 camera, float partialTick, RandomGenerator rand) {
        // start = 光束起点（含手部偏移）
        Vec3 start = beam.origin()
                .add(RailgunBeamEffect.handOffset(beam.caster(), beam.dir(), beam.right(), beam.up()))
                .subtract(camera);
        // start is rebuilt every frame from handOffset, which reads the caster, so the stored
        // offsets follow the beam's current start point.
        for (SubArc arc : arcs) {
            if (!arc.visible) continue;
            ArcPattern pattern = Templates.PATTERNS[arc.patternIndex];
            poseStack.pushPose();
            poseStack.translate(start.x + arc.pos.x, start.y + arc.pos.y, start.z + arc.pos.z);
            // Pose multiplications apply to vertices in reverse order, so each vertex is turned
            // about X first, then Y, then Z.
            poseStack.mulPose(Axis.ZP.rotationDegrees(arc.rotZ));
            poseStack.mulPose(Axis.YP.rotationDegrees(arc.rotY));
            poseStack.mulPose(Axis.XP.rotationDegrees(arc.rotX));
            poseStack.scale(SCALE, SCALE, SCALE);
            // This comes after the scale, so the shift is half the template length in template
            // units.
            poseStack.translate(-pattern.length() / 2.0, 0, 0);
            LiveArc.drawPattern(pattern, Double.MAX_VALUE, poseStack, consumer, rand);
            poseStack.popPose();
        }
    }

    private static final class SubArc {
        final Vec3 pos; // 相对光束起点的偏移
        int patternIndex;
        final float rotX, rotY, rotZ; // 创建时定，整条不变
        boolean visible = true;

        SubArc(Vec3 pos, int patternIndex, float rotX, float rotY, float rotZ) {
            this.pos = pos;
            this.patternIndex = patternIndex;
            this.rotX = rotX;
            this.rotY = rotY;
            this.rotZ = rotZ;
        }
    }

    /** 15 张小电弧模板，首次使用时生成。 */
    private static final class Templates {
        /**
         * Java initializes this holder class on first access to PATTERNS, so the templates are
         * generated once per run with a fresh Random.
         */
        static final ArcPattern[] PATTERNS = ArcPatterns.surroundFactory(0.3)
                .generateList(15, 2.0, 3.0, new Random());
    }
}
