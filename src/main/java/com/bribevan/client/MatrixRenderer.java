/*
 * Draws three copies of a standalone shield model around a working matrix, spinning about a
 * vertical axis and bobbing up and down. Nothing is drawn when the level is missing or the matrix
 * is idle. The render bounds are widened to cover the space the shields use.
 */
package com.bribevan.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.bribevan.wireless.MatrixBlockEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.client.model.data.ModelData;

/** Three shield models orbiting a working matrix. */
public final class MatrixRenderer implements BlockEntityRenderer<MatrixBlockEntity> {
    /**
     * Looked up from the model manager on every render call by this location.
     */
    public static final ModelResourceLocation SHIELD_MODEL =
            ModelResourceLocation.standalone(ResourceLocation.fromNamespaceAndPath("bribevan", "block/matrix_shield"));
    private static final int SHIELDS = 3;

    public MatrixRenderer(BlockEntityRendererProvider.Context context) {}

    @Override
    public void render(MatrixBlockEntity be, float partialTick, PoseStack poseStack,
                       MultiBufferSource buffers, int packedLight, int packedOverlay) {
        Level level = be.getLevel();
        if (level == null || !be.isWorking()) return;

        // Time is in seconds including the partial tick. spin advances 50° per second; for
        // example, at 9 s it is 450 % 360 = 90°.
        double time = (level.getGameTime() + (double) partialTick) / 20.0;
        float spin = (float) ((time * 50.0) % 360.0);
        // Light from two blocks above the core.
        int light = LevelRenderer.getLightColor(level, be.getBlockPos().above(2));
        BakedModel model = Minecraft.getInstance().getModelManager().getModel(SHIELD_MODEL);

        // Each shield is offset by 120° of rotation and 40 radians of bob phase. The bob swings
        // ±0.1 block at 1.111 rad/s.
        for (int i = 0; i < SHIELDS; i++) {
            poseStack.pushPose();
            // Translating to (1, y, 1), rotating and translating back turns the model around the
            // vertical line at x = 1, z = 1 in block-local space rather than around the block's
            // corner.
            poseStack.translate(1.0, 0.1 * Math.sin(time * 1.111 + 40.0 * i), 1.0);
            poseStack.mulPose(Axis.YP.rotationDegrees(spin + 120.0F * i));
            poseStack.translate(-1.0, 0.0, -1.0);
            // A tint of 1,1,1 leaves the model colours unchanged. The cutout, no-cull render type
            // uses the block atlas.
            Minecraft.getInstance().getBlockRenderer().getModelRenderer().renderModel(
                    poseStack.last(),
                    buffers.getBuffer(RenderType.entityCutoutNoCull(InventoryMenu.BLOCK_ATLAS)),
                    null, model, 1.0F, 1.0F, 1.0F,
                    light, OverlayTexture.NO_OVERLAY, ModelData.EMPTY, null);
            poseStack.popPose();
        }
    }

    @Override
    public AABB getRenderBoundingBox(MatrixBlockEntity be) {
        // Grows the block's box by 1 in x and z and by 2 upward, giving a 2×3×2 region from the
        // block's corner.
        return new AABB(be.getBlockPos()).expandTowards(1.0, 2.0, 1.0);
    }
}
