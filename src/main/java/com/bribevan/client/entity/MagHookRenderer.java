package com.bribevan.client.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.bribevan.entity.MagHookEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.inventory.InventoryMenu;
import net.neoforged.neoforge.client.model.data.ModelData;

import org.joml.Quaternionf;

/**
 * Renders the magnetic hook with a standalone baked model. In flight the model
 * follows the hook's interpolated rotation; once stuck it switches to the open
 * model, turned so its up axis points out of the struck face.
 */
public class MagHookRenderer extends EntityRenderer<MagHookEntity> {
    public static final ModelResourceLocation FLYING_MODEL = ModelResourceLocation.standalone(
            ResourceLocation.fromNamespaceAndPath("bribevan", "entity/mag_hook"));
    public static final ModelResourceLocation STUCK_MODEL = ModelResourceLocation.standalone(
            ResourceLocation.fromNamespaceAndPath("bribevan", "entity/mag_hook_open"));

    private static final ResourceLocation TEXTURE =
            ResourceLocation.fromNamespaceAndPath("bribevan", "textures/item/mag_hook_model.png");

    /** Scale from model units to world size. */
    private static final float SCALE = 0.0054F;
    /** Lift of the flying model, in scaled model units. */
    private static final float FLYING_CENTER_Y = 22.0F;

    public MagHookRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public void render(MagHookEntity hook, float yaw, float partialTick, PoseStack poseStack,
                       MultiBufferSource buffer, int light) {
        var stuck = hook.isStuck();
        var model = Minecraft.getInstance().getModelManager().getModel(
                stuck ? STUCK_MODEL : FLYING_MODEL);

        poseStack.pushPose();
        // Rotations then pivot about the hitbox centre, not the feet.
        poseStack.translate(0.0F, hook.getBbHeight() / 2.0F, 0.0F);

        if (stuck) {
            // Point the model's up axis out of the struck face.
            var side = hook.getStuckSide();
            // Rotates +Y onto the face normal. The UP face gives no rotation, and DOWN turns the
            // model upside down.
            poseStack.mulPose(new Quaternionf().rotationTo(0, 1, 0,
                    side.getStepX(), side.getStepY(), side.getStepZ()));
            // Then turn it about that axis by the hook's yaw.
            poseStack.mulPose(Axis.YP.rotationDegrees(-hook.getYRot()));
            // Before scaling, so this is 0.2 blocks back along the face normal.
            poseStack.translate(0.0, -0.2, 0.0);
            poseStack.scale(SCALE, SCALE, SCALE);
        } else {
            // Follow the interpolated flight direction.
            float yRot = Mth.rotLerp(partialTick, hook.yRotO, hook.getYRot());
            float xRot = Mth.lerp(partialTick, hook.xRotO, hook.getXRot());
            poseStack.mulPose(Axis.YP.rotationDegrees(-yRot));
            // At level flight (xRot 0) the model is tipped 90 degrees, so its up axis lies
            // horizontal along the flight line.
            poseStack.mulPose(Axis.XP.rotationDegrees(xRot - 90.0F));
            poseStack.scale(SCALE, SCALE, SCALE);
            // After scaling, so this lift is in model units.
            poseStack.translate(0.0F, FLYING_CENTER_Y, 0.0F);
        }

        // The baked quads sample the block atlas, so that atlas is bound rather than TEXTURE.
        Minecraft.getInstance().getBlockRenderer().getModelRenderer().renderModel(
                poseStack.last(),
                buffer.getBuffer(RenderType.entityCutoutNoCull(InventoryMenu.BLOCK_ATLAS)),
                null, model, 1.0F, 1.0F, 1.0F, light, OverlayTexture.NO_OVERLAY,
                ModelData.EMPTY, null);
        poseStack.popPose();
    }

    @Override
    public ResourceLocation getTextureLocation(MagHookEntity entity) {
        return TEXTURE;
    }
}
