package com.bribevan.client.teleporter;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.math.Axis;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FastColor;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;

/**
 * The silhouette drawn at the spatial-penetration landing point: a
 * {@code HumanoidModel} rendered through a translucent {@link RenderType}
 * per animation frame of {@code tp_mark}, tinted red ({@link #COLOR_BAD})
 * when the landing point is not available.
 */
public final class PenetrateSilhouette extends RenderType {

    /** Frames of the {@code tp_mark} animation. */
    private static final int FRAMES = 7;

    /** Ticks per animation frame, the same rate as the mark teleport. */
    private static final float TICKS_PER_FRAME = 2.5f;

    /**
     * Opaque white, used when the landing is available.
     */
    private static final int COLOR_OK = FastColor.ARGB32.colorFromFloat(1.0f, 1.0f, 1.0f, 1.0f);
    /**
     * Red tint, used when the landing is not available.
     */
    private static final int COLOR_BAD = FastColor.ARGB32.colorFromFloat(1.0f, 1.0f, 0.2f, 0.2f);

    /**
     * One render type per frame, built once. Frame n reads tp_mark/n.png, so FRAMES must match the
     * number of textures.
     */
    private static final RenderType[] TYPES = new RenderType[FRAMES];
    private static HumanoidModel<LivingEntity> model;

    static {
        for (int frame = 0; frame < FRAMES; frame++) {
            ResourceLocation texture = ResourceLocation.fromNamespaceAndPath(
                    "bribevan", "textures/effect/tp_mark/" + frame + ".png");
            // Depth test off, so the silhouette shows through blocks. Culling off shows both
            // faces. Colour-only writes leave depth for later draws, and sorting on upload orders
            // the translucent quads.
            TYPES[frame] = create("bribevan_tp_silhouette_" + frame,
                    DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS, 1536,
                    /* affectsCrumbling */ false, /* sortOnUpload */ true,
                    CompositeState.builder()
                            .setShaderState(RENDERTYPE_ENTITY_TRANSLUCENT_EMISSIVE_SHADER)
                            .setTextureState(new TextureStateShard(texture, false, false))
                            .setTransparencyState(TRANSLUCENT_TRANSPARENCY)
                            .setCullState(NO_CULL)
                            .setDepthTestState(NO_DEPTH_TEST)
                            .setWriteMaskState(COLOR_WRITE)
                            .setOverlayState(OVERLAY)
                            .createCompositeState(false));
        }
    }

    /**
     * Subclassing RenderType gives access to its protected create and state shards.
     */
    private PenetrateSilhouette(String name, VertexFormat fmt, VertexFormat.Mode mode, int bufSize,
            boolean crumbling, boolean sortOnUpload, Runnable setup, Runnable clear) {
        super(name, fmt, mode, bufSize, crumbling, sortOnUpload, setup, clear);
    }

    /**
     * Built on first render and shared; head angles are overwritten on every call.
     */
    private static HumanoidModel<LivingEntity> model() {
        if (model == null) {
            model = new HumanoidModel<>(
                    LayerDefinition.create(HumanoidModel.createMesh(CubeDeformation.NONE, 0.0f), 64, 32)
                            .bakeRoot());
        }
        return model;
    }

    /**
     * Render the silhouette at the camera-relative {@code poseStack}, facing
     * the given yaw, head pitched to the given pitch.
     *
     * @param ticks       ticks since the key went down (drives the animation frame)
     * @param availableOk whether the landing point is available; tints red when not
     */
    public static void render(PoseStack poseStack, MultiBufferSource.BufferSource buffer,
            float ticks, float viewYRot, float viewXRot, boolean availableOk) {
        HumanoidModel<LivingEntity> m = model();
        // floorMod wraps into 0..6. For example, 20 ticks / 2.5 = 8, which gives frame 1.
        RenderType type = TYPES[Math.floorMod((int) (ticks / TICKS_PER_FRAME), FRAMES)];

        // Pushed so the caller's pose stack comes back unchanged.
        poseStack.pushPose();
        poseStack.mulPose(Axis.YP.rotationDegrees(180.0f - viewYRot));
        poseStack.scale(-1.0f, -1.0f, 1.0f);
        poseStack.translate(0.0f, -1.501f, 0.0f);

        m.head.xRot = viewXRot * Mth.DEG_TO_RAD;
        // yRot is reset so the head points with the body. The hat copies the head so the overlay
        // layer stays on it.
        m.head.yRot = 0.0f;
        m.hat.copyFrom(m.head);

        m.renderToBuffer(poseStack, buffer.getBuffer(type),
                15728880, OverlayTexture.NO_OVERLAY,
                availableOk ? COLOR_OK : COLOR_BAD);
        poseStack.popPose();

        // Flushed right away so the silhouette draws within the current render stage.
        buffer.endBatch(type);
    }
}
