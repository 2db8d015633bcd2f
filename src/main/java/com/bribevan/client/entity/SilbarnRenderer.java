package com.bribevan.client.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import com.bribevan.entity.SilbarnEntity;
import com.bribevan.registry.ModItems;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.joml.Quaternionf;

/**
 * Renders a flying silbarn as a spinning copy of its item by reusing the
 * item renderer.
 */
public class SilbarnRenderer extends EntityRenderer<SilbarnEntity> {
    private static final ResourceLocation TEXTURE =
            ResourceLocation.fromNamespaceAndPath("bribevan", "textures/item/silbarn.png");

    /**
     * Built on the first draw and reused for every silbarn this renderer draws.
     */
    private ItemStack stack;

    public SilbarnRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public void render(SilbarnEntity entity, float yaw, float partialTick, PoseStack pose,
                       MultiBufferSource buffers, int light) {
        if (entity.isHit()) {
            // Nothing is drawn once it has been hit.
            return;
        }
        // Never drawn after a hit, so no stack is needed until then.
        if (stack == null) {
            stack = new ItemStack(ModItems.SILBARN.get());
        }

        pose.pushPose();
        // The bounding box's vertical center, so the spin happens in place
        // instead of orbiting the entity's feet.
        pose.translate(0, entity.getBbHeight() / 2, 0);

        // Seeded per entity so each one tumbles around its own axis.
        RandomSource rng = RandomSource.create(entity.getId());
        // The +0.2 keeps the random axis from being zero-length.
        float axisX = rng.nextFloat() + 0.2f;
        float axisY = rng.nextFloat();
        float axisZ = rng.nextFloat();
        // 1.5 degrees per tick is 30 degrees per second, one turn every 12 seconds.
        float angle = (entity.tickCount + partialTick) * 1.5f * Mth.DEG_TO_RAD;
        pose.mulPose(new Quaternionf().rotationAxis(angle, axisX, axisY, axisZ));
        // 1.4 times the item's FIXED display size.
        pose.scale(1.4f, 1.4f, 1.4f);

        // Entity id as the seed keeps the item model's random variation stable per entity.
        Minecraft.getInstance().getItemRenderer().renderStatic(
                stack, ItemDisplayContext.FIXED, light,
                OverlayTexture.NO_OVERLAY, pose, buffers, entity.level(), entity.getId());

        pose.popPose();
    }

    @Override
    public ResourceLocation getTextureLocation(SilbarnEntity entity) {
        return TEXTURE;
    }
}
