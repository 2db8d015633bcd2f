package com.bribevan.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.bribevan.block.CatEngineBlock;
import com.bribevan.block.CatEngineBlockEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.level.Level;

/**
 * Spins the Cat Engine blade about its X axis while it runs (the Enabled
 * state), with a slow up-and-down bob. The animation accumulates real seconds
 * so the speed doesn't depend on frame rate.
 */
public final class CatEngineRenderer implements BlockEntityRenderer<CatEngineBlockEntity> {

    private static final ResourceLocation TEXTURE =
            ResourceLocation.fromNamespaceAndPath("bribevan",
                    "block/cat_engine");

    private static final double SPIN_SPEED = 900.0; // degrees per second

    /**
     * @param context unused
     */
    public CatEngineRenderer(BlockEntityRendererProvider.Context context) {
    }

    @Override
    public void render(CatEngineBlockEntity be, float partialTick, PoseStack poseStack,
            MultiBufferSource buffers, int packedLight, int packedOverlay) {
        Level level = be.getLevel();
        // With no level nothing is drawn and the animation clock is not advanced.
        if (level == null) return;

        // Accumulate animation time in real seconds (capped at 0.1 s per
        // frame), only while the engine is on (Enabled). Turning it off just
        // stops accumulating, so re-enabling carries on from the same angle.
        long now = System.nanoTime();
        // A zero timestamp means no earlier frame, so there is no interval to add. The 0.1 s cap
        // limits a jump after a pause or stall to 90° of spin.
        if (be.animLastNanos != 0L
                && be.getBlockState().getValue(CatEngineBlock.ENABLED)) {
            double dt = (now - be.animLastNanos) / 1_000_000_000.0;
            be.animSeconds += Math.min(dt, 0.1);
        }
        // Updated even while disabled, so enabling measures from the last frame and not from when
        // the engine stopped.
        be.animLastNanos = now;
        double time = be.animSeconds;
        poseStack.pushPose();
        // Float up and down on a slow sine (center 0.5, range ±0.03), applied
        // outside the spin.
        poseStack.translate(0.5, 0.5 + 0.03 * Math.sin(time * 1.2), 0.5);
        // Yaw to the block's facing, then spin about X.
        Direction facing = be.getBlockState().getValue(CatEngineBlock.FACING);
        // The bob translate above is applied first, so it moves the whole block and does not turn
        // with the yaw or spin.
        poseStack.mulPose(Axis.YP.rotationDegrees(-facing.toYRot()));
        // The modulo keeps the angle in [0, 360) before the float cast, e.g. 1 s → 900° → 180°.
        poseStack.mulPose(Axis.XP.rotationDegrees((float) (time * SPIN_SPEED % 360.0)));
        // Centres the unit quad on the pivot, so the blade turns about its middle at z = 0.
        poseStack.translate(-0.5, -0.5, 0.0);

        // The cat_engine texture has to be stitched into the block atlas for this lookup to find
        // it.
        TextureAtlasSprite sprite = Minecraft
                .getInstance()
                .getTextureAtlas(InventoryMenu.BLOCK_ATLAS)
                .apply(TEXTURE);
        // Draw through the shared block atlas with a no-cull cutout type.
        VertexConsumer buffer = buffers.getBuffer(
                RenderType.entityCutoutNoCull(InventoryMenu.BLOCK_ATLAS));
        var pose = poseStack.last();
        // A single quad across the blade face, spanning X/Y; no culling, so
        // it shows from both sides.
        vertex(buffer, pose, 0.0f, 0.0f, sprite.getU0(), sprite.getV1(), packedLight);
        vertex(buffer, pose, 1.0f, 0.0f, sprite.getU1(), sprite.getV1(), packedLight);
        vertex(buffer, pose, 1.0f, 1.0f, sprite.getU1(), sprite.getV0(), packedLight);
        vertex(buffer, pose, 0.0f, 1.0f, sprite.getU0(), sprite.getV0(), packedLight);

        poseStack.popPose();
    }

    private static void vertex(VertexConsumer buffer, com.mojang.blaze3d.vertex.PoseStack.Pose pose,
                               float x, float y, float u, float v, int light) {
        // The normal is +Z in pose space, so it turns with the blade.
        buffer.addVertex(pose, x, y, 0.0f)
                .setColor(-1)
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(light)
                .setNormal(pose, 0.0f, 0.0f, 1.0f);
    }
}
