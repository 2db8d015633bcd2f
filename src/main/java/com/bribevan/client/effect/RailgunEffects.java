/*
 * Owns the client-side railgun visuals: main beams, and a short hand-spark animation per player.
 * spawnBeam keeps each beam in BEAMS for RayRenderer to tick and draw, and hands a RailgunSubArcs
 * that reads the same beam to ArcEffects. Sparks are timed in wall-clock milliseconds from
 * startHandSparks, removed by the client tick once the sequence has run, and drawn in the render
 * stage as camera-facing quads. Both collections are cleared on logout.
 */
package com.bribevan.client.effect;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import net.minecraft.Util;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Vector3f;

/**
 * 电磁炮的客户端渲染：
 * <p>
 * 1. 主光束 —— 每次发射生成一根 {@link RailgunBeamEffect}，并附带 {@link RailgunSubArcs}。
 * <p>
 * 2. 手部电火花 —— 播放一次 arc_burst 40 帧序列（每帧 40 ms）：
 * <ul>
 *   <li>第一人称（仅本地玩家）：相机前方 0.6、右 0.26、下 0.15，半边长 0.25；
 *   <li>第三人称：眼睛沿视线前方 1.0、再上移 0.18，半边长 1.0。
 * </ul>
 * 面片始终朝向相机。
 */
@EventBusSubscriber(modid = "bribevan", value = Dist.CLIENT)
public final class RailgunEffects {

    private static final int SPARK_FRAMES = 40;
    private static final long SPARK_FRAME_MS = 40;
    /**
     * Frame i is textures/effect/arc_burst/i.png, filled in once by the static block below.
     */
    private static final ResourceLocation[] SPARK_TEXTURES = new ResourceLocation[SPARK_FRAMES];

    static {
        for (int i = 0; i < SPARK_FRAMES; i++) {
            SPARK_TEXTURES[i] = ResourceLocation.fromNamespaceAndPath("bribevan",
                    "textures/effect/arc_burst/" + i + ".png");
        }
    }

    // 第一人称相对相机的偏移与面片半边长
    private static final double SPARK_FP_RIGHT = 0.26, SPARK_FP_UP = -0.15;
    private static final double SPARK_FP_FORWARD = 0.6, SPARK_FP_HALF_SIZE = 0.25;
    private static final double SPARK_TP_FORWARD = 1.0, SPARK_TP_UP = 0.18;
    private static final double SPARK_TP_HALF_SIZE = 1.0;

    /**
     * Passed to RayRenderer for both tick and render. Apart from that, only logout clears it here.
     */
    private static final List<RailgunBeamEffect> BEAMS = new ArrayList<>();
    /**
     * Keyed by entity ID, so starting sparks again for the same player restarts the sequence from
     * frame 0.
     */
    private static final Map<Integer, Spark> SPARKS = new HashMap<>();
    /**
     * One shared generator is used for beam ticking, rendering and sub-arc layout.
     */
    private static final Random RANDOM = new Random();

    private RailgunEffects() {}

    public static void spawnBeam(Player caster, Vec3 origin, Vec3 dir, double length) {
        RailgunBeamEffect beam = new RailgunBeamEffect(caster, origin, dir, length);
        BEAMS.add(beam);
        // The sub-arcs tick and render through ArcEffects, keeping a reference to the beam for
        // their positions.
        ArcEffects.spawn(new RailgunSubArcs(beam, RANDOM));
    }

    /** 为该玩家开始播放一次手部电火花序列。 */
    public static void startHandSparks(Player player) {
        // The start time is wall-clock based, so the sequence advances at 40 ms per frame
        // regardless of the tick rate.
        SPARKS.put(player.getId(), new Spark(player, Util.getMillis()));
    }

    private record Spark(Player player, long start) {}

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // While the game is paused, beam ticking and spark removal stop, but rendering still uses
        // wall time and holds the last frame.
        if (mc.isPaused()) return;
        RayRenderer.tick(BEAMS, mc.level, RANDOM);
        long now = Util.getMillis();
        // A spark is removed 40 frames × 40 ms = 1600 ms after it starts, or earlier if its player
        // is removed or is in another level.
        SPARKS.values().removeIf(s -> s.player.isRemoved() || s.player.level() != mc.level
                || now - s.start >= SPARK_FRAMES * 40L); // 序列播完
    }

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        if (BEAMS.isEmpty() && SPARKS.isEmpty()) return;
        Minecraft mc = Minecraft.getInstance();
        Vec3 camera = event.getCamera().getPosition();
        PoseStack.Pose pose = event.getPoseStack().last();
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        float partialTick = event.getPartialTick().getGameTimeDeltaPartialTick(false);

        // Beams are drawn by RayRenderer with the same pose, buffers and partial tick, before the
        // sparks.
        RayRenderer.render(BEAMS, mc.level, pose, buffers, camera, partialTick, RANDOM);

        long now = Util.getMillis();
        for (Spark spark : SPARKS.values()) {
            if (spark.player.level() != mc.level) continue;
            // For example, 1000 ms elapsed gives frame 25. The clamp keeps the index within 0 to
            // 39 when the elapsed time is negative or past the end.
            int frame = (int) Math.min(SPARK_FRAMES - 1, Math.max(0, (now - spark.start) / SPARK_FRAME_MS));
            // Each frame is its own texture and therefore its own render type, hence a separate
            // getBuffer and endBatch for each spark.
            RenderType type = ArcRenderType.arc(SPARK_TEXTURES[frame]);
            VertexConsumer vc = buffers.getBuffer(type);
            renderSpark(spark.player, event.getCamera(), pose, vc, camera, partialTick);
            buffers.endBatch(type);
        }
    }

    /** 朝向相机的电火花面片，轴取自当前渲染相机。 */
    private static void renderSpark(Player player, Camera cam, PoseStack.Pose pose,
                                    VertexConsumer vc, Vec3 camera, float partialTick) {
        Minecraft mc = Minecraft.getInstance();
        Vector3f leftF = cam.getLeftVector(), upF = cam.getUpVector(), lookF = cam.getLookVector();
        Vec3 left = new Vec3(leftF.x(), leftF.y(), leftF.z());
        Vec3 up = new Vec3(upF.x(), upF.y(), upF.z());
        Vec3 center;
        double half;
        // Only the local player in first-person view gets the screen-relative placement. Other
        // players, and the local player in third person, use the world placement below.
        if (player == mc.player && mc.options.getCameraType().isFirstPerson()) {
            Vec3 look = new Vec3(lookF.x(), lookF.y(), lookF.z());
            // Scaling left by -0.26 moves right and scaling up by -0.15 moves down, so the spark
            // sits below and to the right of the view centre.
            center = camera.add(look.scale(SPARK_FP_FORWARD))
                    .add(left.scale(-SPARK_FP_RIGHT))
                    .add(up.scale(SPARK_FP_UP));
            half = SPARK_FP_HALF_SIZE;
        } else {
            center = player.getEyePosition(partialTick).add(player.getViewVector(partialTick).scale(SPARK_TP_FORWARD))
                    .add(0, SPARK_TP_UP, 0); // 眼睛前方再略微上移
            half = SPARK_TP_HALF_SIZE;
        }
        Vec3 c = center.subtract(camera);
        // Both axes come from the camera, so the quad always faces it. A half size of 0.25 gives a
        // square 0.5 wide in first person, and 1.0 gives one 2.0 wide otherwise.
        Vec3 l = left.scale(half), u = up.scale(half);
        LiveArc.vertex(vc, pose, c.x + l.x + u.x, c.y + l.y + u.y, c.z + l.z + u.z, 0, 0, 1);
        LiveArc.vertex(vc, pose, c.x + l.x - u.x, c.y + l.y - u.y, c.z + l.z - u.z, 0, 1, 1);
        LiveArc.vertex(vc, pose, c.x - l.x - u.x, c.y - l.y - u.y, c.z - l.z - u.z, 1, 1, 1);
        LiveArc.vertex(vc, pose, c.x - l.x + u.x, c.y - l.y + u.y, c.z - l.z + u.z, 1, 0, 1);
    }

    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // Cleared on logout so that no beam or spark from the old session is ticked or drawn in
        // the next one.
        BEAMS.clear();
        SPARKS.clear();
    }
}
