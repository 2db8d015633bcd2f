/*
 * Draws the phase liquid inside the container as one column whose top rises with the block
 * entity's client-side fill level. It textures the column with the fluid's still sprite from the
 * block atlas and writes into the translucent cull sheet. Nothing is drawn when the level is zero
 * or below.
 */
package com.bribevan.imagcontainer.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.bribevan.imagcontainer.ImagContainerBlockEntity;
import com.bribevan.imagtube.client.LiquidColumn;
import com.bribevan.registry.ModFluids;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.Sheets;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.client.extensions.common.IClientFluidTypeExtensions;

/**
 * Draws the phase liquid column inside the container; renders nothing while
 * the container is empty.
 */
public final class ImagContainerRenderer implements BlockEntityRenderer<ImagContainerBlockEntity> {

    /**
     * Horizontal inset of the column within the block, in block units, applied on both X and Z.
     */
    private static final float INNER_MIN = 0.1625f;
    private static final float INNER_MAX = 0.8375f;
    private static final float LIQUID_BOTTOM = 4f / 16f;
    /**
     * Full column height in blocks, so a full column tops out at 1.75 and rises above the block.
     */
    private static final float LIQUID_HEIGHT = 1.5f;

    public ImagContainerRenderer(BlockEntityRendererProvider.Context context) {}

    @Override
    public void render(ImagContainerBlockEntity be, float partialTicks, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight, int packedOverlay) {
        int liquid = be.getClientLevel();
        if (liquid <= 0) return;

        // The client level counts 96 steps for a full column.
        float top = LIQUID_BOTTOM + LIQUID_HEIGHT * liquid / 96.0f;
        TextureAtlasSprite sprite = Minecraft.getInstance()
                .getTextureAtlas(InventoryMenu.BLOCK_ATLAS)
                .apply(IClientFluidTypeExtensions.of(ModFluids.PHASE_LIQUID.get()).getStillTexture());
        // At level 48 the top is 0.25 + 1.5 * 48 / 96 = 1.0, the block's top face. The packedLight
        // passed in is used unchanged.
        LiquidColumn.draw(poseStack, bufferSource.getBuffer(Sheets.translucentCullBlockSheet()),
                sprite, INNER_MIN, INNER_MAX, LIQUID_BOTTOM, top, 0xFF, packedLight);
    }

    @Override
    public AABB getRenderBoundingBox(ImagContainerBlockEntity be) {
        // The culling box extends one block up so that a column taller than the block is not
        // culled.
        return new AABB(be.getBlockPos()).expandTowards(0, 1, 0);
    }
}
