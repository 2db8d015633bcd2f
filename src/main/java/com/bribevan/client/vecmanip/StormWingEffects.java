/*
 * Runs client-side storm wing visuals and sound for each caster, keyed by entity id in a shared
 * map. handle creates, activates or stops a Wing from start, active and stop messages. The client
 * tick ages each Wing, spawns dust while it is not stopped, and drops it when the caster is gone,
 * its level differs from the client's, it outlives MAX_LIFE, or its fade ends. The AFTER_PARTICLES
 * render pass draws four rotating layered cones behind each visible caster into one
 * TornadoRenderType buffer and flushes that buffer once. Logging out stops every sound and empties
 * the map.
 */
package com.bribevan.client.vecmanip;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.ParticleStatus;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

/**
 * 风翼效果：施法者背后四束旋转的多层龙卷风（自绘四边形，TornadoRenderType）、
 * 跟随施法者的循环音与身周浮尘；收到 stop 后淡出并清除。
 */
@EventBusSubscriber(modid = "bribevan", value = Dist.CLIENT)
public final class StormWingEffects {
    private StormWingEffects() {
    }

    // ---------- 可调整参数 ----------

    private static final float MAX_ALPHA = 0.7f;    // 透明度峰值
    /**
     * The fade alpha and removal both use this value: alpha reaches zero 15 ticks after a stop,
     * and the tick removes the wing one tick later.
     */
    private static final int FADE_OUT = 15;         // 停止后的淡出时长（tick）
    /**
     * The tick checks this after incrementing age, so a wing still there at age 1201 is stopped
     * and removed with no fade.
     */
    private static final int MAX_LIFE = 1200;       // 寿命上限（tick），超时未收到 stop 时兜底清除

    /**
     * The height is scaled by the caster's bounding-box height over 1.8, so a 1.8-tall box anchors
     * at 1.35 and a 1.5-tall box at 1.125.
     */
    private static final double ANCHOR_HEIGHT = 1.35;   // 根位高度（按 1.8 格身高换算）
    private static final double BACK_OFFSET = 0.25;     // 根位沿背后方向的伸出量
    private static final double TORNADO_LENGTH = 2.0;   // 每束尖锥长度（约 2 格）
    /**
     * The step between rings is 2.0 / 14 ≈ 0.143, but each ring spans only 0.8 of that, which
     * leaves visible gaps between layers.
     */
    private static final int RINGS = 14;                // 纵向分层数
    private static final int SEGMENTS = 12;             // 每层周向细分
    private static final double BASE_RADIUS = 0.05;     // 根环半径
    private static final double TOP_RADIUS = 0.42;      // 顶环半径

    /**
     * Dirt block particles, used for the dust around the caster.
     */
    private static final BlockParticleOption DUST = new BlockParticleOption(
            ParticleTypes.BLOCK, Blocks.DIRT.defaultBlockState());

    /** 每个施法者的风翼。age 在客户端 tick 中累积。 */
    private static final class Wing {
        final Player caster;
        final int contextId;
        final int chargeTicks;
        final com.bribevan.client.sound.EntityLoopSound sound;
        int age;
        boolean active;
        /**
         * -1 means not stopped; otherwise this is the age at the first stop.
         */
        int stoppedAt = -1;

        Wing(Player caster, int contextId, int chargeTicks) {
            this.caster = caster;
            this.contextId = contextId;
            // Clamping to at least 1 keeps the charge ramp in alpha from dividing by zero when
            // charge is 0 or missing.
            this.chargeTicks = Math.max(1, chargeTicks);
            // 维持音：随施法者移动。
            this.sound = new com.bribevan.client.sound.EntityLoopSound(
                    com.bribevan.registry.ModSounds.VM_STORM_WING.get(),
                    net.minecraft.sounds.SoundSource.PLAYERS, caster, 0.45f);
            // The loop sound starts as soon as the Wing is built, so every Wing must later be
            // stopped to end its sound.
            Minecraft.getInstance().getSoundManager().play(sound);
        }

        /**
         * Fading after a stop takes priority over the active state and starts from the alpha reached
         * at stop. For example, 5 ticks after a stop at full alpha gives 0.7 * (1 - 5/15) ≈ 0.47.
         * Before active, alpha ramps up over chargeTicks: with
         * charge 20, age 10 gives 0.35.
         */
        float alpha(float partialTick) {
            float t = age + partialTick;
            if (stoppedAt >= 0) {
                float peak = active ? MAX_ALPHA : MAX_ALPHA * Math.min(1f, (float) stoppedAt / chargeTicks);
                // Clamping at zero keeps the finished fade from going negative; the renderer skips
                // anything at or below 0.01 anyway.
                return peak * Math.max(0f, 1f - (t - stoppedAt) / FADE_OUT);
            }
            return active ? MAX_ALPHA : MAX_ALPHA * Math.min(1f, t / chargeTicks);
        }

        void stop() {
            // The guard makes stop idempotent: the first call fixes stoppedAt and ends the sound,
            // and later calls from the tick, a replacement start or logout do nothing.
            if (stoppedAt < 0) {
                stoppedAt = age;
                sound.finish(); // 结束循环音
            }
        }
    }

    /**
     * At most one Wing per caster entity id; handle, the tick, the renderer and logout all share
     * this map.
     */
    private static final Map<Integer, Wing> WINGS = new HashMap<>();

    // ---------- 事件入口 ----------

    static void handle(Player caster, int contextId, String channel, CompoundTag data) {
        Wing wing = WINGS.get(caster.getId());
        if ("start".equals(channel)) {
            if (wing != null) {
                // put replaces the old entry, so the old wing is dropped at once without a fade;
                // stopping it first ends its loop sound.
                wing.stop(); // 重复 start：先停掉旧实例再开新的
            }
            // CompoundTag.getInt returns 0 for a missing key, which the constructor clamps to 1,
            // so the wing appears at full alpha almost immediately.
            WINGS.put(caster.getId(), new Wing(caster, contextId, data.getInt("charge")));
        } else if (wing != null && wing.contextId == contextId) {
            if ("active".equals(channel)) {
                wing.active = true;
            } else if ("stop".equals(channel)) {
                wing.stop();
            }
        }
    }

    // ---------- 驱动：衰亡清除 + 浮尘 ----------

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // While paused nothing ages, so the fade, the life cap and the dust all freeze.
        if (WINGS.isEmpty() || mc.isPaused()) {
            return;
        }
        Iterator<Wing> iterator = WINGS.values().iterator();
        while (iterator.hasNext()) {
            Wing wing = iterator.next();
            wing.age++;
            // The level check drops wings whose caster is not in the client's current level; stop
            // here ends the sound before removal.
            if (wing.caster.isRemoved() || wing.caster.level() != mc.level || wing.age > MAX_LIFE) {
                wing.stop();
                iterator.remove();
                continue;
            }
            if (wing.stoppedAt >= 0) {
                // Example: stopped at age 40, alpha is zero by age 55 and the entry is removed at
                // age 56.
                if (wing.age - wing.stoppedAt > FADE_OUT) {
                    iterator.remove();
                }
                continue;
            }
            // Dust is only spawned while the wing has not been stopped.
            spawnDust(mc, wing.caster); // 身周 3-8 格的浮尘
        }
    }

    /** 身周浮尘：随机分布在施法者周围 3-8 格的穹顶内，沿水平切向公转并微微上行。 */
    private static void spawnDust(Minecraft mc, Player caster) {
        // At the minimal particle setting no dust is spawned; the tornado is still drawn.
        if (mc.options.particles().get() == ParticleStatus.MINIMAL) {
            return; // 最少粒子档跳过浮尘
        }
        net.minecraft.util.RandomSource random = caster.getRandom();
        Vec3 center = caster.position().add(0, 1.0, 0);
        // Five particles per tick for each live wing.
        for (int i = 0; i < 5; i++) {
            double yaw = random.nextDouble() * Math.PI * 2;
            // pitch spans ±0.3π, which keeps points within 54° of the horizontal plane.
            double pitch = (random.nextDouble() - 0.5) * Math.PI * 0.6; // ±54° 穹顶内抛
            double r = net.minecraft.util.Mth.nextDouble(random, 3, 8);
            // Unit direction: cos(pitch) scales the horizontal yaw circle and sin(pitch) is the
            // height, so r sets the distance of 3 to 8 blocks from the center.
            Vec3 radial = new Vec3(Math.cos(yaw) * Math.cos(pitch), Math.sin(pitch), Math.sin(yaw) * Math.cos(pitch));
            Vec3 pos = center.add(radial.scale(r));
            // 水平切向公转 + 极淡上行
            Vec3 tangent = new Vec3(-Math.sin(yaw), 0, Math.cos(yaw)).scale(0.35);
            // createParticle can return null, so velocity and scale are set only on a particle
            // that exists.
            Particle particle = mc.particleEngine.createParticle(DUST, pos.x, pos.y, pos.z, 0, 0, 0);
            if (particle != null) {
                // This replaces the zero velocity passed at creation with the tangential drift
                // plus a small 0.02 rise.
                particle.setParticleSpeed(tangent.x, 0.02, tangent.z);
                particle.scale(0.5f);
            }
        }
    }

    // ---------- 渲染：4 束多层龙卷风 ----------

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        // The event fires once per stage; drawing happens only at AFTER_PARTICLES.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES || WINGS.isEmpty()) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        float partialTick = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        Vec3 cam = event.getCamera().getPosition();
        PoseStack.Pose pose = event.getPoseStack().last();
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        // One buffer is shared by every wing, so all cones go out in a single batch.
        VertexConsumer consumer = buffers.getBuffer(TornadoRenderType.TORNADO);
        boolean drew = false;

        for (Wing wing : WINGS.values()) {
            Player caster = wing.caster;
            // 第一人称看自己不见（不挡视野）；别人始终可见；隐身不显形
            if ((caster == mc.player && mc.options.getCameraType().isFirstPerson()) || caster.isInvisible()) {
                continue;
            }
            float alpha = wing.alpha(partialTick);
            if (alpha <= 0.01f) {
                continue;
            }
            // age + partialTick gives a continuous time, so spin and sway animate smoothly between
            // ticks.
            drawWing(consumer, pose, caster, cam, partialTick, wing.age + partialTick, alpha);
            drew = true;
        }
        // The batch is flushed only when at least one wing emitted vertices.
        if (drew) {
            buffers.endBatch(TornadoRenderType.TORNADO);
        }
    }

    // 四束龙卷风在背后展开的角度（度）；相邻两束反向旋转
    private static final float[] ANGLES = {-67.5f, -22.5f, 22.5f, 67.5f};

    /** 按施法者身体朝向与少量俯仰，在背后根位画出四束龙卷风。 */
    private static void drawWing(VertexConsumer consumer, PoseStack.Pose pose, Player caster, Vec3 cam,
            float partialTick, float time, float alpha) {
        // rotLerp interpolates body yaw across the ±180° wrap; using body yaw rather than head yaw
        // keeps the cones attached to the back.
        float yaw = Mth.rotLerp(partialTick, caster.yBodyRotO, caster.yBodyRot) * Mth.DEG_TO_RAD;
        // Only 20% of the head pitch tilts the frame, so looking up or down leans the wings
        // slightly.
        float pitch = 0.2f * Mth.lerp(partialTick, caster.xRotO, caster.getXRot()) * Mth.DEG_TO_RAD;
        // This follows Minecraft's yaw convention: yaw 0 gives forward +Z and right −X.
        Vec3 forward = new Vec3(-Mth.sin(yaw), 0, Mth.cos(yaw));
        Vec3 right = new Vec3(-Mth.cos(yaw), 0, -Mth.sin(yaw));
        // up and back are forward and vertical rotated by pitch; they stay unit and orthogonal for
        // any pitch.
        Vec3 up = new Vec3(0, Mth.cos(pitch), 0).add(forward.scale(Mth.sin(pitch)));
        Vec3 back = forward.scale(-Mth.cos(pitch)).add(0, Mth.sin(pitch), 0);
        // The interpolated feet position is raised to the anchor, pushed back, and then made
        // camera-relative to match the pose.
        Vec3 base = caster.getPosition(partialTick).add(0, ANCHOR_HEIGHT * caster.getBbHeight() / 1.8, 0)
                .add(back.scale(BACK_OFFSET)).subtract(cam);

        for (int k = 0; k < ANGLES.length; k++) {
            float a = ANGLES[k] * Mth.DEG_TO_RAD;
            // Each axis mixes a fixed backward lean with a direction in the up-right plane; at
            // ±22.5° the up weight is 0.785 and the sideways weight 0.325, while at ±67.5° they
            // swap, so the outer pair spreads wider.
            Vec3 axis = back.scale(0.55).add(up.scale(Mth.cos(a) * 0.85)).add(right.scale(Mth.sin(a) * 0.85))
                    .normalize();
            // The helper is switched when the axis is nearly vertical, so the cross product never
            // collapses toward zero.
            Vec3 helper = Math.abs(axis.y) > 0.95 ? forward : new Vec3(0, 1, 0);
            Vec3 u = axis.cross(helper).normalize();
            // u and v form an orthonormal basis of the ring plane perpendicular to the axis.
            Vec3 v = axis.cross(u).normalize();
            // k * 7.3 offsets each cone's phase, so neighbouring cones do not spin or sway in
            // lockstep.
            drawTornado(consumer, pose, base, axis, u, v, time * (k % 2 == 0 ? 1 : -1) + k * 7.3f, alpha);
        }
    }

    /** 单束龙卷风：沿轴分层的截锥环，半径自根向尖增大，自转随高度减慢，尖部横向摆动、透明度衰减。 */
    private static void drawTornado(VertexConsumer consumer, PoseStack.Pose pose, Vec3 base, Vec3 axis,
            Vec3 u, Vec3 v, float time, float alpha) {
        // Each of the 14 rings is a short truncated cone of 12 quads; radius, spin, sway and alpha
        // all vary with the ring index.
        double step = TORNADO_LENGTH / RINGS;
        for (int i = 0; i < RINGS; i++) {
            double h0 = i * step;
            double h1 = h0 + step * 0.8;
            // Radius grows linearly: ring 0 goes from 0.05 to about 0.071, and ring 13 from about
            // 0.394 to about 0.415.
            double r0 = Mth.lerp(i / (double) RINGS, BASE_RADIUS, TOP_RADIUS);
            double r1 = Mth.lerp((i + 0.8) / RINGS, BASE_RADIUS, TOP_RADIUS);
            // The spin rate falls from 0.35 rad per unit time at ring 0 to 0.155 at ring 13, and i
            // * 0.9 offsets the starting angles.
            double spin = time * (0.35 - 0.015 * i) + i * 0.9;
            // Sway amplitude is 0.03 * i, so the root ring never moves and ring 13 swings up to
            // 0.39 along u.
            double sway = Math.sin(time * 0.21 + i * 0.7) * 0.03 * i;
            Vec3 c0 = base.add(axis.scale(h0)).add(u.scale(sway));
            Vec3 c1 = base.add(axis.scale(h1)).add(u.scale(sway));
            // Ring alpha falls linearly toward the tip; ring 13 keeps about 54% of the wing alpha.
            float ringAlpha = alpha * (1f - 0.5f * i / RINGS);
            int alphaByte = Mth.clamp((int) (ringAlpha * 255f), 0, 255);
            // Java's % keeps the sign, so a negative spin gives an offset between −1 and 0.
            float vOffset = (float) (spin * 0.05 % 1.0);

            for (int s = 0; s < SEGMENTS; s++) {
                double t0 = spin + Math.PI * 2 * s / SEGMENTS;
                double t1 = spin + Math.PI * 2 * (s + 1) / SEGMENTS;
                Vec3 d0 = u.scale(Math.cos(t0)).add(v.scale(Math.sin(t0)));
                Vec3 d1 = u.scale(Math.cos(t1)).add(v.scale(Math.sin(t1)));
                float uA = s / (float) SEGMENTS;
                float uB = (s + 1) / (float) SEGMENTS;
                // The four corners are bottom start, bottom end, top end, top start; the render
                // type has no culling, so winding does not hide faces.
                vertex(consumer, pose, c0.add(d0.scale(r0)), alphaByte, uA, vOffset);
                vertex(consumer, pose, c0.add(d1.scale(r0)), alphaByte, uB, vOffset);
                vertex(consumer, pose, c1.add(d1.scale(r1)), alphaByte, uB, vOffset + 0.5f);
                vertex(consumer, pose, c1.add(d0.scale(r1)), alphaByte, uA, vOffset + 0.5f);
            }
        }
    }

    /**
     * Vertex colour is white with only alpha varying; light 0xF000F0 is full brightness, and the
     * normal is fixed at +Y.
     */
    private static void vertex(VertexConsumer consumer, PoseStack.Pose pose, Vec3 p, int alpha, float u, float v) {
        consumer.addVertex(pose, (float) p.x, (float) p.y, (float) p.z)
                .setColor(255, 255, 255, alpha).setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(0xF000F0)
                .setNormal(pose, 0, 1, 0);
    }

    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // Each wing is stopped before the map is cleared, so no loop sound outlives the session.
        WINGS.values().forEach(Wing::stop); // 断线收尾关掉循环音
        WINGS.clear();
    }
}
