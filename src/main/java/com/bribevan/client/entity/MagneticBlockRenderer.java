package com.bribevan.client.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import com.bribevan.entity.MagneticBlockEntity;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.InventoryMenu;

/**
 * Renders a magnetic block as the block state it carries, a full block standing on the entity's
 * position.
 */
public class MagneticBlockRenderer extends EntityRenderer<MagneticBlockEntity> {
    private final BlockRenderDispatcher blocks;

    public MagneticBlockRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.blocks = context.getBlockRenderDispatcher();
    }

    @Override
    public void render(MagneticBlockEntity entity, float yaw, float partialTick, PoseStack pose,
                       MultiBufferSource buffers, int light) {
        pose.pushPose();
        // The entity position is the bottom centre of the block; the model spans 0..1 from its
        // corner.
        pose.translate(-0.5, 0, -0.5);
        blocks.renderSingleBlock(entity.getBlockState(), pose, buffers, light, OverlayTexture.NO_OVERLAY);
        pose.popPose();
    }

    @Override
    public ResourceLocation getTextureLocation(MagneticBlockEntity entity) {
        return InventoryMenu.BLOCK_ATLAS;
    }
}
