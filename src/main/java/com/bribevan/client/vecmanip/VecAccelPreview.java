/*
 * Draws the first-person trajectory preview while the active flag is on and the camera is in first
 * person. Each frame it takes direction and speed from VecAccelRules, using the charge ticks held
 * in VecAccelClient.TRACKER. It then steps 100 segments of motion with drag and gravity from a
 * point near the right hand. The path is drawn as a camera-relative ribbon with the lightning
 * render type, tinted red when the rules say the skill can't be used.
 */
package com.bribevan.client.vecmanip;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.bribevan.ability.data.AbilityData;
import com.bribevan.ability.vecmanip.VecAccelRules;
import com.bribevan.ability.vecmanip.VecAccelSkill;
import com.bribevan.ability.vecmanip.VecManip;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

/**
 * 矢量加速蓄力时的第一人称轨迹预览：从右手前方按当前蓄力速度模拟带阻力与重力的轨迹，
 * 不可用时显示为红色。
 */
@EventBusSubscriber(modid = "bribevan", value = Dist.CLIENT)
public final class VecAccelPreview {
    private VecAccelPreview() {
    }

    private static final int SEGMENTS = 100;
    private static final float HALF_WIDTH = 0.02f;
    /**
     * Written by the skill context's key events and cleared on logout; rendering reads it each
     * frame.
     */
    private static boolean active;

    static void setActive(boolean value) {
        active = value;
    }

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        if (!active || event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        // mc.player is null before the player joins a world.
        if (player == null || mc.options.getCameraType() != CameraType.FIRST_PERSON) {
            return; // 只在第一人称显示
        }

        float partialTick = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        float exp = AbilityData.get(player).getSkillExp(VecManip.VEC_ACCEL.getId());
        // Usability depends on the skill experience and the block below the player, as judged by
        // VecAccelRules.
        boolean usable = VecAccelRules.canUse(exp, VecAccelSkill.blockBelow(player));
        // dir holds the x, y and z components of the launch direction.
        double[] dir = VecAccelRules.direction(player.getViewYRot(partialTick), player.getViewXRot(partialTick));
        // Speed comes from how many ticks the key has been held so far.
        double speed = VecAccelRules.speed(VecAccelClient.TRACKER.ticks());

        // Draw from the right hand, slightly below and in front of the eyes.
        Vec3 look = player.getViewVector(partialTick);
        // look × up points to the player's right; looking straight up or down makes it near zero,
        // Vec3.normalize then returns zero, and the ribbon has no width.
        Vec3 right = look.cross(new Vec3(0, 1, 0)).normalize();
        Vec3 start = player.getEyePosition(partialTick)
                .add(right.scale(0.3)).add(0, -0.3, 0).add(look.scale(0.5));
        // Model-view matrix only; vertices are given relative to the camera.
        PoseStack poseStack = new PoseStack();
        poseStack.mulPose(event.getModelViewMatrix());
        Matrix4f frame = poseStack.last().pose();
        Vec3 camera = event.getCamera().getPosition();

        double vx = dir[0] * speed;
        double vy = dir[1] * speed;
        double vz = dir[2] * speed;
        Vec3 point = start;
        Vec3 side = right.scale(HALF_WIDTH);
        int red = 0xFF;
        // Green and blue drop to 0x33 when unusable, which turns the white ribbon red.
        int grn = usable ? 0xFF : 0x33;
        int blu = usable ? 0xFF : 0x33;
        // Ribbon quads widened along the right vector.
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        VertexConsumer buffer = buffers.getBuffer(RenderType.lightning());
        for (int i = 0; i < SEGMENTS; i++) {
            // Each segment advances by 0.02 of the current velocity, and velocity is then damped
            // by 0.98 and pulled down by 0.038 in y.
            Vec3 next = point.add(vx * 0.02, vy * 0.02, vz * 0.02);
            vx *= 0.98;
            vy = vy * 0.98 - 0.038; // 阻力与重力
            vz *= 0.98;
            // Alpha starts at 178 and drops by about 5 per segment: segment 33 gets 1 and segment
            // 34 goes negative, so only the first 34 segments are drawn even though the path keeps
            // being stepped.
            int alpha = (int) (255 * (0.7f * (1 - i * 0.03f)));
            if (alpha > 0) {
                Vec3 a = point.subtract(camera);
                Vec3 c = next.subtract(camera);
                // The quad spans from side to side at the start and end points, so the ribbon's
                // width lies along the player's right vector.
                vertex(buffer, frame, a.subtract(side), red, grn, blu, alpha);
                vertex(buffer, frame, a.add(side), red, grn, blu, alpha);
                vertex(buffer, frame, c.add(side), red, grn, blu, alpha);
                vertex(buffer, frame, c.subtract(side), red, grn, blu, alpha);
            }
            point = next;
        }
        // The batch is flushed right away, so this frame's preview is not mixed with other
        // lightning geometry.
        buffers.endBatch(RenderType.lightning());
    }

    private static void vertex(VertexConsumer buffer, Matrix4f frame, Vec3 pos,
            int red, int green, int blue, int alpha) {
        // Only position and colour are written, which matches the lightning render type's
        // position-colour format.
        buffer.addVertex(frame, (float) pos.x, (float) pos.y, (float) pos.z)
                .setColor(red, green, blue, alpha);
    }

    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // Clearing the flag on logout keeps the preview from drawing in the next session.
        active = false;
    }
}
