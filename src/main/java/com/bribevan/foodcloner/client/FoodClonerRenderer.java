/*
 * Draws the block entity's client-side sample item floating inside the block, reading the WORKING
 * and FACING state properties every frame. While working, the item bobs and spins at full
 * brightness. When idle, it stands still, turned toward the block front, and takes the world
 * light.
 */
package com.bribevan.foodcloner.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.bribevan.foodcloner.FoodClonerBlock;
import com.bribevan.foodcloner.FoodClonerBlockEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The floating clone preview on the Food Cloner: the sampled item bobbing and slowly
 * turning while working, or standing still facing the block front when idle.
 */
public final class FoodClonerRenderer implements BlockEntityRenderer<FoodClonerBlockEntity> {

        /** Display centre height within the block. */
        private static final float CENTER_Y = 0.4375F;
        private static final float SCALE = 0.4F;

        public FoodClonerRenderer(BlockEntityRendererProvider.Context context) {
        }

        @Override
        public void render(FoodClonerBlockEntity be, float partialTick, PoseStack poseStack,
                        MultiBufferSource buffers, int packedLight, int packedOverlay) {
                Level level = be.getLevel();
                ItemStack sample = be.getClientSample();
                BlockState state = be.getBlockState();
                // Nothing is drawn without a level or a sample. Checking for WORKING first means a
                // state without that property returns here instead of throwing in getValue.
                if (level == null || sample.isEmpty() || !state.hasProperty(FoodClonerBlock.WORKING)) {
                        return;
                }
                boolean working = state.getValue(FoodClonerBlock.WORKING);
                // Adding partialTick gives a time between game ticks, so the motion stays smooth
                // rather than stepping once per tick.
                double time = level.getGameTime() + (double) partialTick;

                poseStack.pushPose();
                poseStack.translate(0.5D, CENTER_Y, 0.5D);
                if (working) {
                        // Bobs ±0.04 blocks; sin(time * 0.1) repeats about every 63 ticks, roughly
                        // 3.1 seconds.
                        poseStack.translate(0.0D, (float) Math.sin(time * 0.1) * 0.04F, 0.0D);
                        // Turns 2.5 degrees per tick, a full turn every 144 ticks; the modulo
                        // keeps the angle small before the cast to float.
                        poseStack.mulPose(Axis.YP.rotationDegrees((float) ((time * 2.5) % 360.0)));
                } else {
                        // Face the block front.
                        poseStack.mulPose(Axis.YP.rotationDegrees(180.0F - state.getValue(FoodClonerBlock.FACING).toYRot()));
                }
                // Scaling after the translations keeps the bob height in block units.
                poseStack.scale(SCALE, SCALE, SCALE);
                // Full brightness makes the working item glow in the dark.
                int light = working ? LightTexture.FULL_BRIGHT : packedLight;
                Minecraft.getInstance().getItemRenderer().renderStatic(sample, ItemDisplayContext.FIXED, light,
                                packedOverlay, poseStack, buffers, level, 0);
                poseStack.popPose();
        }
}
