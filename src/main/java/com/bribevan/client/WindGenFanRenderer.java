package com.bribevan.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.bribevan.block.WindGenMainBlock;
import com.bribevan.block.WindGenMainBlockEntity;
import com.bribevan.block.WindGenRules;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.client.model.data.ModelData;

/**
 * Renders the wind-generator fan blade spinning in front of the main block. The spin angle advances on the
 * client clock while the machine is working; the server is authoritative for {@code facing}/{@code status}/fan
 * state.
 */
public final class WindGenFanRenderer implements BlockEntityRenderer<WindGenMainBlockEntity> {

    /** The fan blade model. */
    public static final ModelResourceLocation FAN_MODEL =
            ModelResourceLocation.standalone(ResourceLocation.fromNamespaceAndPath("bribevan", "block/windgen_fan"));

    // Position of the blade hub relative to the block, after rotating to the machine's facing.
    private static final double HUB_Y = 0.5;
    /**
     * The pose is already at the block centre, so the hub ends up 0.82 from the centre along the
     * facing, which is 0.32 past the front face.
     */
    private static final double HUB_Z = 0.82;

    @SuppressWarnings("unused") // provider-constructed
    public WindGenFanRenderer(BlockEntityRendererProvider.Context context) {
    }

    @Override
    public void render(WindGenMainBlockEntity be, float partialTick, PoseStack poseStack,
                       MultiBufferSource buffers, int packedLight, int packedOverlay) {
        Level level = be.getLevel();
        // Nothing is drawn when there is no level, no fan or a blocked area, or when the state
        // lacks FACING.
        if (level == null || !be.hasFan() || !be.isAreaClear() || !be.getBlockState().hasProperty(WindGenMainBlock.FACING)) {
            return;
        }

        // Advance the spin on the client clock (20 ticks per second).
        double now = level.getGameTime() + (double) partialTick;
        // A negative spinLastTime means no earlier frame, so the first frame only records the
        // time. now > spinLastTime skips frames whose time has not moved forward.
        if (be.spinLastTime >= 0 && now > be.spinLastTime && be.getStatus() == WindGenRules.Status.WORKING) {
            double ticks = now - be.spinLastTime;
            // For example, at 90 degrees per second and 2 ticks elapsed, deg = 90 * (2 / 20) = 9.
            double deg = WindGenRules.spinDegreesPerSecond(be.getBlockPos().getY()) * (ticks / 20.0);
            // Wrapping at 360 keeps the float angle small, so precision does not wear down over a
            // long run.
            be.spinAngle = (float) ((be.spinAngle + deg) % 360.0);
        }
        // Recorded on every frame, even when not working, so idle time is not turned into a jump
        // in angle when work resumes.
        be.spinLastTime = now;

        Direction spin = be.getFacing();
        // Light is sampled from the block in front of the machine, one block up, rather than packedLight.
        BlockPos lightPos = be.getBlockPos().relative(spin).above();
        // The blade sits beyond the front face, so its light comes from there and not from the
        // machine's own packedLight.
        int light = LevelRenderer.getLightColor(level, lightPos);

        BakedModel model = Minecraft.getInstance().getModelManager().getModel(FAN_MODEL);

        poseStack.pushPose();
        poseStack.translate(0.5, 0.0, 0.5);                     // block centre on X/Z
        // Turn the model to the machine's facing, so +Z points out of the front.
        poseStack.mulPose(com.mojang.math.Axis.YP.rotationDegrees(-spin.toYRot()));
        poseStack.translate(0.0, HUB_Y, HUB_Z);                 // hub Y; Z out in FRONT
        // Applied after the hub translation, so the blade turns about its hub and not about the
        // block corner.
        poseStack.mulPose(Axis.ZN.rotationDegrees(be.spinAngle)); // spin about the facing axis
        // cutoutNoCull: the blade is drawn from both sides.
        VertexConsumer vc = buffers.getBuffer(RenderType.entityCutoutNoCull(
                InventoryMenu.BLOCK_ATLAS));
        Minecraft.getInstance().getBlockRenderer().getModelRenderer().renderModel(
                poseStack.last(), vc, null, model, 1.0f, 1.0f, 1.0f, light,
                OverlayTexture.NO_OVERLAY, ModelData.EMPTY, null);
        // Must pair with the pushPose above, or the leftover transforms leak into later block
        // entities.
        poseStack.popPose();
    }

    @Override
    public AABB getRenderBoundingBox(WindGenMainBlockEntity be) {
        // The blades reach outside the block, so the box is widened by 8 blocks to keep them from
        // being culled while the block itself is off screen.
        return new AABB(be.getBlockPos()).inflate(8.0);
    }

    @Override
    public int getViewDistance() {
        // The fan stays visible up to 128 blocks away.
        return 128;
    }
}
