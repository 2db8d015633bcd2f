/*
 * Draws the tube's contents each frame from client-side block entity values: the input item and a
 * liquid column whose height follows the client fill level. The item is placed at ITEM_Y. While
 * WORKING is set it bobs and spins, otherwise it turns to face the block's FACING. The liquid
 * column rises from LIQUID_BOTTOM in 24 steps and is drawn by LiquidColumn at full brightness. The
 * render box is widened upward because the contents extend above the block.
 */
package com.bribevan.imagtube.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.bribevan.imagtube.ImagTubeBlock;
import com.bribevan.imagtube.ImagTubeBlockEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.Sheets;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

/**
 * Renders the tube's contents via the shared {@link LiquidColumn}: the liquid rises as a column
 * with the client fill level and the input item floats near the top. The translucent tank shell
 * is the block model.
 */
public final class ImagTubeRenderer implements BlockEntityRenderer<ImagTubeBlockEntity> {

    private static final ResourceLocation LIQUID = ResourceLocation
            .fromNamespaceAndPath("bribevan", "block/imag_tube_liquid");

    /** Block-local XZ bounds of the liquid column. */
    private static final float INNER_MIN = 0.1625F;
    /**
     * The column spans 0.1625 to 0.8375 on both axes, a 0.675-wide square centred in the block.
     */
    private static final float INNER_MAX = 0.8375F;

    /** Block-local Y of the liquid column's bottom. */
    private static final float LIQUID_BOTTOM = 0.25F;
    /** Total rise of the liquid column above LIQUID_BOTTOM when full. */
    private static final float LIQUID_HEIGHT = 1.50F;
    /**
     * Block-local height of the item's centre, measured before scaling and bobbing.
     */
    private static final float ITEM_Y = 1.00F;
    private static final float SCALE = 0.50F;
    /**
     * Alpha on a 0..255 scale, passed to LiquidColumn for the translucent liquid.
     */
    private static final int LIQUID_ALPHA = 150;

    public ImagTubeRenderer(BlockEntityRendererProvider.Context context) {}

    @Override
    public void render(ImagTubeBlockEntity be, float partialTick, PoseStack poseStack,
                       MultiBufferSource buffers, int packedLight, int packedOverlay) {
        Level level = be.getLevel();
        BlockState state = be.getBlockState();
        // Skips drawing when the level is missing or the state no longer carries WORKING, such as
        // a different block at this position.
        if (level == null || !state.hasProperty(ImagTubeBlock.WORKING)) return;
        boolean working = state.getValue(ImagTubeBlock.WORKING);
        // Adding the partial tick to the game time keeps the hover and spin smooth between ticks.
        double time = level.getGameTime() + (double) partialTick;

        ItemStack input = be.getClientInput();
        if (!input.isEmpty()) {
            poseStack.pushPose();
            poseStack.translate(0.5D, ITEM_Y, 0.5D);
            if (working) {
                // Active: gentle hover + a slow spin.
                poseStack.translate(0.0D, (float) Math.sin(time * 0.08) * 0.06F, 0.0D);
                // The item turns 2 degrees per tick, one full turn every 180 ticks. The modulo
                // keeps the angle small before the float cast.
                poseStack.mulPose(Axis.YP.rotationDegrees((float) ((time * 2.0) % 360.0)));
            } else {
                // When idle, the fixed rotation is derived from FACING's Y rotation so the item
                // faces out of the block's front.
                poseStack.mulPose(Axis.YP.rotationDegrees(180.0F - state.getValue(ImagTubeBlock.FACING).toYRot()));
            }
            // Scaling comes after the translations, so the offsets above stay in whole-block
            // units.
            poseStack.scale(SCALE, SCALE, SCALE);
            // Full bright while the tank holds liquid, else the world light.
            int light = be.getClientLevel() > 0 ? LightTexture.FULL_BRIGHT : packedLight;
            Minecraft.getInstance().getItemRenderer().renderStatic(
                    input, ItemDisplayContext.FIXED, light, packedOverlay, poseStack, buffers, level, 0);
            poseStack.popPose();
        }

        int steps = be.getClientLevel();
        if (steps > 0) {
            // The top rises linearly with steps. For example, steps 12 gives 0.25 + 1.5 * 12 / 24
            // = 1.0, and steps 24 reaches the full 1.75.
            float top = LIQUID_BOTTOM + LIQUID_HEIGHT * steps / 24.0F;
            drawLiquid(poseStack, buffers.getBuffer(Sheets.translucentCullBlockSheet()), top);
        }
    }

    /**
     * The sprite is looked up in the block atlas on every call, and the liquid is lit at full
     * brightness whatever the world light.
     */
    private static void drawLiquid(PoseStack poseStack, VertexConsumer vc, float top) {
        TextureAtlasSprite sprite = Minecraft.getInstance()
                .getTextureAtlas(InventoryMenu.BLOCK_ATLAS).apply(LIQUID);
        LiquidColumn.draw(poseStack, vc, sprite, INNER_MIN, INNER_MAX, LIQUID_BOTTOM, top,
                LIQUID_ALPHA, LightTexture.FULL_BRIGHT);
    }

    @Override
    public AABB getRenderBoundingBox(ImagTubeBlockEntity be) {
        // The box runs from the block's bottom to two blocks up, which covers a full column
        // topping out at 1.75 plus the item.
        return new AABB(be.getBlockPos()).expandTowards(0.0D, 1.0D, 0.0D);
    }
}
