package com.bribevan.client.effect;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.bribevan.client.teleporter.TpMarkerRenderType;

import javax.annotation.Nullable;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

/**
 * Client-only floating target markers: short corner segments of a box,
 * drawn with {@link TpMarkerRenderType#LINES}. An owner installs a
 * {@link Source} that supplies the marker each frame; markers bob by
 * 0.05 blocks with {@code sin(time / 400 ms)}.
 */
public final class TargetMarkerRenderer {

    /** One marker: its already-scaled box and ARGB color. */
    public record Marker(AABB box, int argb) {}

    @FunctionalInterface
    public interface Source {
        /** The marker to draw this frame, or null for none. */
        @Nullable
        Marker at(float partialTick);
    }

    public static final int GRAY_BLOCK = 0xB48B8B8B;
    public static final int RED = 0xB4EB5151;
    public static final int GRAY_NO_TARGET = 0xA04A4A4A;

    /** The fraction of each box edge drawn from every corner. */
    private static final double CORNER_FRACTION = 0.2;
    private static final double BOB_AMPLITUDE = 0.05;
    private static final double BOB_PERIOD_MS = 400.0;

    /**
     * A single marker slot shared by every caller; hide compares owner by identity.
     */
    @Nullable
    private static Object owner;
    @Nullable
    private static Source source;

    private TargetMarkerRenderer() {}

    /** Takes over the markers for {@code owner}, replacing anyone else's. */
    public static void show(Object newOwner, Source markerSource) {
        owner = newOwner;
        source = markerSource;
    }

    /** Clears the markers, but only for the current {@code owner} —
     * hide calls cannot clobber a newer owner's markers. */
    public static void hide(Object who) {
        // Identity comparison, so an equal but distinct object cannot clear the markers.
        if (owner == who) {
            owner = null;
            source = null;
        }
    }

    /**
     * A target's marker: a small gray box at {@code origin} when there is no
     * target, otherwise the target's box scaled by 1.2, gray for players the
     * viewer cannot harm and red for everything else.
     */
    public static Marker forTarget(Player viewer, @Nullable Entity target, Vec3 origin, float partialTick) {
        if (target == null) {
            return new Marker(TargetMarkerBoxes.around(origin, TargetMarkerBoxes.POINT_SIZE),
                    GRAY_NO_TARGET);
        }
        // Move the box to the target's interpolated render position.
        Vec3 historyShift = target.getPosition(partialTick).subtract(target.position());
        AABB box = TargetMarkerBoxes.scaled(target.getBoundingBox().move(historyShift),
                TargetMarkerBoxes.TARGET_SCALE);
        // Non-player targets are always red; a player is red only if the viewer can harm them.
        boolean harmful = !(target instanceof Player other) || viewer.canHarmPlayer(other);
        return new Marker(box, harmful ? RED : GRAY_NO_TARGET);
    }

    /**
     * Draws the given markers, shifted into camera space and bobbing.
     */
    public static void draw(RenderLevelStageEvent event, Marker... markers) {
        Minecraft mc = Minecraft.getInstance();
        Vec3 cam = event.getCamera().getPosition();
        // Every marker in one call shares the bob; sin(t / 400 ms) repeats about every 2513 ms,
        // moving up to 0.05 blocks up or down.
        double bob = BOB_AMPLITUDE * Math.sin(Util.getMillis() / BOB_PERIOD_MS);

        // A fresh stack seeded with the model-view matrix; the boxes are made camera-relative
        // below, not through the pose.
        PoseStack poseStack = new PoseStack();
        poseStack.mulPose(event.getModelViewMatrix());
        PoseStack.Pose pose = poseStack.last();

        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        VertexConsumer consumer = buffers.getBuffer(TpMarkerRenderType.LINES);
        for (Marker marker : markers) {
            corners(consumer, pose, marker.box().move(-cam.x, bob - cam.y, -cam.z), marker.argb());
        }
        // Flushing here draws the lines during this stage instead of with a later batch.
        buffers.endBatch(TpMarkerRenderType.LINES);
    }

    /** Three inward segments per corner, one along each axis. */
    private static void corners(VertexConsumer consumer, PoseStack.Pose pose, AABB box, int argb) {
        // A 0.5 cube gives segments 0.1 long; 8 corners by 3 axes give 24 segments.
        double lx = box.getXsize() * CORNER_FRACTION;
        double ly = box.getYsize() * CORNER_FRACTION;
        double lz = box.getZsize() * CORNER_FRACTION;
        for (int corner = 0; corner < 8; corner++) {
            // Bits 0, 1 and 2 choose max or min on x, y and z, so 0 to 7 covers every corner once.
            boolean bx = (corner & 1) != 0;
            boolean by = (corner & 2) != 0;
            boolean bz = (corner & 4) != 0;
            float cx = (float) (bx ? box.maxX : box.minX);
            float cy = (float) (by ? box.maxY : box.minY);
            float cz = (float) (bz ? box.maxZ : box.minZ);
            // Directions from the corner towards the box's interior.
            float sx = bx ? -1 : 1;
            float sy = by ? -1 : 1;
            float sz = bz ? -1 : 1;
            // The normal carries each segment's direction.
            line(consumer, pose, argb, cx, cy, cz, cx + sx * (float) lx, cy, cz, sx, 0, 0);
            line(consumer, pose, argb, cx, cy, cz, cx, cy + sy * (float) ly, cz, 0, sy, 0);
            line(consumer, pose, argb, cx, cy, cz, cx, cy, cz + sz * (float) lz, 0, 0, sz);
        }
    }

    private static void line(VertexConsumer consumer, PoseStack.Pose pose, int argb,
            float ax, float ay, float az, float bx, float by, float bz, float nx, float ny, float nz) {
        Matrix4f matrix = pose.pose();
        consumer.addVertex(matrix, ax, ay, az).setColor(argb).setNormal(pose, nx, ny, nz);
        consumer.addVertex(matrix, bx, by, bz).setColor(argb).setNormal(pose, nx, ny, nz);
    }

    /** Draws the current marker and drops it on leaving a world or respawning. */
    @EventBusSubscriber(modid = "bribevan", value = Dist.CLIENT)
    public static final class Render {

        private Render() {}

        @SubscribeEvent
        public static void onRenderLevel(RenderLevelStageEvent event) {
            // Read once so the null check and the call use the same source even if at() changes
            // the slot.
            Source current = source;
            Minecraft mc = Minecraft.getInstance();
            // The event fires for many stages; markers are drawn only at AFTER_LEVEL and only
            // while a level and player exist.
            if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL || current == null
                    || mc.level == null || mc.player == null) {
                return;
            }
            Marker marker = current.at(event.getPartialTick().getGameTimeDeltaPartialTick(false));
            if (marker != null) {
                draw(event, marker);
            }
        }

        @SubscribeEvent
        public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
            // Clears regardless of owner.
            owner = null;
            source = null;
        }

        @SubscribeEvent
        public static void onPlayerClone(ClientPlayerNetworkEvent.Clone event) {
            owner = null;
            source = null;
        }
    }
}
