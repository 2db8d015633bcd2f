/*
 * Draws the large container's phase liquid as a column tiled across a footprint just under two
 * blocks wide, rising with the client-side fill level. Light is sampled from the level inside the
 * structure rather than taken from the renderer argument. Nothing is drawn when the container is
 * empty or when the block entity has no level.
 */
package com.bribevan.imagcontainer.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.bribevan.imagcontainer.LargeImagContainerBlockEntity;
import com.bribevan.imagtube.client.LiquidColumn;
import com.bribevan.registry.ModFluids;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.Sheets;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.client.extensions.common.IClientFluidTypeExtensions;

/**
 * Draws the large container's rising liquid column, tiled across its
 * footprint; renders nothing while the container is empty.
 */
public final class LargeImagContainerRenderer implements BlockEntityRenderer<LargeImagContainerBlockEntity> {

    /**
     * The range 5/32 to 59/32 spans 1.6875 blocks on X and Z, measured from the block entity's own
     * corner.
     */
    private static final float INNER_MIN = 5f / 32f;
    private static final float INNER_MAX = 59f / 32f;
    private static final float LIQUID_BOTTOM = 4f / 16f;
    /**
     * Full column height in blocks, so a full column reaches 2.75.
     */
    private static final float LIQUID_HEIGHT = 2.5f;

    public LargeImagContainerRenderer(BlockEntityRendererProvider.Context context) {}

    @Override
    public void render(LargeImagContainerBlockEntity be, float partialTicks, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight, int packedOverlay) {
        int liquid = be.getClientLevel();
        // The level check has to come before the light lookup below, which reads from the level.
        if (liquid <= 0 || be.getLevel() == null) return;

        // The client level counts 160 steps for a full column.
        float top = LIQUID_BOTTOM + LIQUID_HEIGHT * liquid / 160.0f;
        TextureAtlasSprite sprite = Minecraft.getInstance()
                .getTextureAtlas(InventoryMenu.BLOCK_ATLAS)
                .apply(IClientFluidTypeExtensions.of(ModFluids.PHASE_LIQUID.get()).getStillTexture());
        // The light at the block one up and one along each horizontal axis replaces packedLight
        // for the whole column.
        int light = LevelRenderer.getLightColor(be.getLevel(), be.getBlockPos().offset(1, 1, 1));
        // At level 80 the top is 0.25 + 2.5 * 80 / 160 = 1.5.
        LiquidColumn.drawTiled(poseStack, bufferSource.getBuffer(Sheets.translucentCullBlockSheet()),
                sprite, INNER_MIN, INNER_MAX, LIQUID_BOTTOM, top, 0xFF, light);
    }

    @Override
    public AABB getRenderBoundingBox(LargeImagContainerBlockEntity be) {
        // Covers a 2 by 3 by 2 block region, so the column is not culled even at its full 2.75
        // height.
        return new AABB(be.getBlockPos()).expandTowards(1, 2, 1);
    }
}
