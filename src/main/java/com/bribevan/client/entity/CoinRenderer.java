package com.bribevan.client.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.bribevan.entity.CoinEntity;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

/**
 * Renders a flying coin as a tiny spinning double-sided quad, held beside its
 * owner. A pseudorandom axis makes each coin tumble its own way.
 */
public class CoinRenderer extends EntityRenderer<CoinEntity> {
    private static final ResourceLocation FRONT =
            ResourceLocation.fromNamespaceAndPath("bribevan", "textures/item/coin.png");
    private static final ResourceLocation BACK =
            ResourceLocation.fromNamespaceAndPath("bribevan", "textures/item/coin_back.png");

    /**
     * Half-width, so each face is 0.4 blocks across.
     */
    private static final float HALF = 0.2f;

    public CoinRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    /** Flying coins are drawn away from their own position, so they skip frustum culling. */
    @Override
    public boolean shouldRender(CoinEntity coin, Frustum frustum, double camX, double camY, double camZ) {
        // Grounded coins are never drawn. Flying ones are always drawn, even when their own
        // position is off-screen.
        return coin.isFlying();
    }

    @Override
    public void render(CoinEntity coin, float yaw, float partialTick, PoseStack pose,
                       MultiBufferSource buffers, int light) {
        if (!coin.isFlying()) {
            return;
        }
        pose.pushPose();

        // Move the quad horizontally to the owner each frame so it follows smoothly.
        Player owner = coin.getOwner();
        // Without an owner the coin is drawn at its own position.
        if (owner != null) {
            Vec3 ownerPos = owner.getPosition(partialTick);
            Vec3 coinPos = coin.getPosition(partialTick);
            // Offset to the right of and ahead of the owner's facing.
            float yawRad = Mth.rotLerp(partialTick, owner.yRotO, owner.getYRot()) * Mth.DEG_TO_RAD;
            // Forward and right from yaw. Yaw 0 gives forward (0, 1) on X/Z and right (-1, 0), so
            // the coin sits 0.4 right and 0.35 ahead.
            double fwX = -Mth.sin(yawRad), fwZ = Mth.cos(yawRad);
            double rtX = -fwZ, rtZ = fwX;
            // Only X and Z follow the owner. The coin keeps its own height.
            pose.translate(ownerPos.x - coinPos.x + rtX * 0.4 + fwX * 0.35,
                    0,
                    ownerPos.z - coinPos.z + rtZ * 0.4 + fwZ * 0.35);
        }

        // Seeded per coin: each one tumbles around its own, stable axis.
        RandomSource rng = RandomSource.create(coin.getId());
        // nextFloat is in [0, 1), so the +0.1 keeps the axis from ever being zero-length.
        float axisX = rng.nextFloat() + 0.1f;
        float axisY = rng.nextFloat();
        float axisZ = rng.nextFloat();
        // 60 degrees per tick is 1200 degrees, about 3.3 turns, per second.
        float roll = (coin.getAge() + partialTick) * 60f * Mth.DEG_TO_RAD;
        pose.mulPose(new Quaternionf().rotationAxis(roll, axisX, axisY, axisZ));

        // Both faces as separate quads, each with its own texture; the back
        // sample is u-mirrored so it still reads forward once the quad turns around.
        PoseStack.Pose entry = pose.last();
        // The faces sit 0.02 apart on z so they do not z-fight. No-cull lets each face show from
        // either side.
        quad(buffers.getBuffer(RenderType.entityCutoutNoCull(FRONT)), entry, light, 0.01f, false);
        quad(buffers.getBuffer(RenderType.entityCutoutNoCull(BACK)), entry, light, -0.01f, true);

        pose.popPose();
    }

    /** One full-uv quad at depth z; flip mirrors u and points the normal the other way. */
    private static void quad(VertexConsumer vc, PoseStack.Pose entry, int light, float z, boolean flip) {
        float nz = flip ? -1 : 1;
        float u0 = flip ? 1 : 0;
        float u1 = flip ? 0 : 1;
        vertex(vc, entry, -HALF, -HALF, z, u0, 1, nz, light);
        vertex(vc, entry, HALF, -HALF, z, u1, 1, nz, light);
        vertex(vc, entry, HALF, HALF, z, u1, 0, nz, light);
        vertex(vc, entry, -HALF, HALF, z, u0, 0, nz, light);
    }

    private static void vertex(VertexConsumer vc, PoseStack.Pose entry,
                               float x, float y, float z, float u, float v, float nz, int light) {
        vc.addVertex(entry, x, y, z)
                .setColor(255, 255, 255, 255)
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(light)
                .setNormal(entry, 0, 0, nz);
    }

    @Override
    public ResourceLocation getTextureLocation(CoinEntity entity) {
        return FRONT;
    }
}
