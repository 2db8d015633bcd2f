/*
 * Draws the repairer's work item at the block's centre, scaled to 0.4. While the block state's
 * WORKING flag is set, the item bobs and spins with game time and is drawn at full brightness.
 * Otherwise it stays still, turned to the block's facing, and uses the world light.
 */
package com.bribevan.repairer.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.bribevan.repairer.ItemRepairerBlock;
import com.bribevan.repairer.ItemRepairerBlockEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.world.item.ItemDisplayContext;

/** Renders the work item inside the block; it bobs and spins while the repairer is working. */
public final class ItemRepairerRenderer implements BlockEntityRenderer<ItemRepairerBlockEntity> {
    /**
     * 0.46875 blocks is 7.5 of 16 pixels above the block's floor.
     */
    private static final float CENTER_Y = 0.46875F;
    private static final float SCALE = 0.4F;

    public ItemRepairerRenderer(BlockEntityRendererProvider.Context context) {
    }

    @Override
    public void render(ItemRepairerBlockEntity be, float partialTick, PoseStack poseStack,
                       MultiBufferSource buffers, int packedLight, int packedOverlay) {
        var level = be.getLevel();
        var work = be.getClientWork();
        var state = be.getBlockState();
        // Nothing is drawn without a level or a work item, or when the state lacks WORKING, which
        // getValue would otherwise reject.
        if (level == null || work.isEmpty() || !state.hasProperty(ItemRepairerBlock.WORKING)) {
            return;
        }
        boolean working = state.getValue(ItemRepairerBlock.WORKING);
        // Adding partialTick interpolates between ticks. At time 30 the spin is 90 degrees, and
        // the bob swings ±0.03 blocks over about 63 ticks.
        double time = level.getGameTime() + (double) partialTick;
        poseStack.pushPose();
        poseStack.translate(0.5, CENTER_Y, 0.5);
        if (working) {
            poseStack.translate(0.0, (float) Math.sin(time * 0.1) * 0.03F, 0.0);
            poseStack.mulPose(Axis.YP.rotationDegrees((float) ((time * 3.0) % 360.0)));
        } else {
            // A FACING whose toYRot is 180 gives 0 degrees here, and one whose toYRot is 90 gives
            // 90.
            poseStack.mulPose(Axis.YP.rotationDegrees(180.0F - state.getValue(ItemRepairerBlock.FACING).toYRot()));
        }
        poseStack.scale(SCALE, SCALE, SCALE);
        int light = working ? LightTexture.FULL_BRIGHT : packedLight;
        Minecraft.getInstance().getItemRenderer().renderStatic(
                work, ItemDisplayContext.FIXED, light, packedOverlay, poseStack, buffers, level, 0);
        poseStack.popPose();
    }
}
