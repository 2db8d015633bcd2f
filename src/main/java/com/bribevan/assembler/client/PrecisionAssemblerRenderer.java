package com.bribevan.assembler.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.bribevan.assembler.AssemblerArmPose;
import com.bribevan.assembler.PrecisionAssemblerBlock;
import com.bribevan.assembler.PrecisionAssemblerBlockEntity;
import com.bribevan.assembler.PrecisionAssemblerRegistry;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.client.model.data.ModelData;

/**
 * Renders the precision assembler: the three arms, each a turret/lower/upper/head chain posed by
 * {@link AssemblerArmPose}, and the workpiece on top while work runs. The animation state lives on
 * {@link PrecisionAssemblerBlockEntity}.
 */
public final class PrecisionAssemblerRenderer implements BlockEntityRenderer<PrecisionAssemblerBlockEntity> {

    /**
     * Each id here must also be registered in PrecisionAssemblerClient.registerModels.
     */
    public static final ModelResourceLocation TURRET = part("turret");
    public static final ModelResourceLocation LOWER = part("lower");
    public static final ModelResourceLocation UPPER = part("upper");
    /** Per-arm heads: gripper, welder, drill. */
    public static final ModelResourceLocation[] HEADS =
            {part("head_gripper"), part("head_welder"), part("head_drill")};

    /**
     * One model pixel in block units, so 10 * PX = 0.625.
     */
    private static final float PX = 1F / 16F;

    /** Workpiece shown between the arms while work runs. */
    private final ItemStack workpiece = new ItemStack(PrecisionAssemblerRegistry.ASSEMBLY_PIECE.get());

    public PrecisionAssemblerRenderer(BlockEntityRendererProvider.Context context) {}

    private static ModelResourceLocation part(String name) {
        return ModelResourceLocation.standalone(
                ResourceLocation.fromNamespaceAndPath("bribevan", "block/precision_assembler_" + name));
    }

    @Override
    public void render(
            PrecisionAssemblerBlockEntity be,
            float partialTick,
            PoseStack pose,
            MultiBufferSource buffers,
            int light,
            int overlay) {
        Level level = be.getLevel();
        BlockState state = be.getBlockState();
        // If the block state is not the assembler, getValue would throw. In that case nothing is
        // drawn.
        if (level == null || !state.hasProperty(PrecisionAssemblerBlock.FACING)) {
            return;
        }
        boolean working = state.getValue(PrecisionAssemblerBlock.WORKING);
        // This value indexes armBlend, so the client stage must be 0 to 2 while working.
        int activeArm = working ? be.getClientStage() : -1; // -1 = idle
        double globalTime = level.getGameTime() + (double) partialTick;
        // A negative animLastTime means no earlier frame. The blend is stepped by the elapsed
        // ticks, including the partial tick, so its speed does not depend on frame rate.
        if (be.animLastTime >= 0F) {
            AssemblerArmPose.step(be.armBlend, (float) (globalTime - be.animLastTime), activeArm);
        } else if (activeArm >= 0) {
            be.armBlend[activeArm] = 1F; // first frame: snap the active arm straight into place
        }
        // One renderer instance serves every assembler, so per-block timing has to live on the
        // block entity.
        be.animLastTime = globalTime;

        // Rotate the arms to the block's FACING.
        Direction facing = state.getValue(PrecisionAssemblerBlock.FACING);
        VertexConsumer buffer = buffers.getBuffer(RenderType.entityCutout(InventoryMenu.BLOCK_ATLAS));

        pose.pushPose();
        pose.translate(0.5, 0, 0.5);
        // Rotate about the block center. North (toYRot 180) gives 0 degrees and south gives 180.
        pose.mulPose(Axis.YP.rotationDegrees(180F - facing.toYRot()));
        pose.translate(-0.5, 0, -0.5);

        // Every arm is posed every frame, so an arm that is no longer active keeps blending
        // through step.
        for (int arm = 0; arm < 3; arm++) {
            AssemblerArmPose.Pose angles = AssemblerArmPose.pose(be.armBlend[arm], (float) (globalTime % AssemblerArmPose.WORK_PERIOD_TICKS));
            renderArm(arm, angles, pose, buffer, light, overlay);
        }
        if (activeArm >= 0) {
            renderWorkpiece(pose, buffers, light, overlay, level);
        }
        pose.popPose();
    }

    // The arm is a kinematic chain: the turret yaws, then the child segments stack on
    // translate-only joint origins, each pitching about the model X axis.
    private static void renderArm(
            int arm, AssemblerArmPose.Pose p, PoseStack pose, VertexConsumer buffer, int light, int overlay) {
        pose.pushPose();
        // MOUNT is in pixels. The arms stand on the top face, 10 px up.
        pose.translate(AssemblerArmPose.MOUNT[arm][0] * PX, 10 * PX, AssemblerArmPose.MOUNT[arm][1] * PX);
        pose.mulPose(Axis.YP.rotation((float) Math.toRadians(AssemblerArmPose.MOUNT_YAW_DEG[arm]) + p.yaw()));
        renderPart(TURRET, pose, buffer, light, overlay);

        // Each joint translates first and then rotates. Swapping the two would swing the segment
        // about the previous joint instead of its own base.
        pose.translate(0F, 0.1375F, 0F); // shoulder = top of the turret
        pose.mulPose(Axis.XP.rotation(p.shoulder()));
        renderPart(LOWER, pose, buffer, light, overlay);

        pose.translate(0F, 0.25F, 0F); // elbow = top of the lower arm
        pose.mulPose(Axis.XP.rotation(p.elbow()));
        renderPart(UPPER, pose, buffer, light, overlay);

        pose.translate(0F, 0.25F, 0F); // wrist = top of the upper arm
        pose.mulPose(Axis.XP.rotation(p.wrist()));
        renderPart(HEADS[arm], pose, buffer, light, overlay);
        pose.popPose();
    }

    /** Renders a standalone sub-model centered on the current origin. */
    private static void renderPart(
            ModelResourceLocation id, PoseStack pose, VertexConsumer buffer, int light, int overlay) {
        BakedModel part = Minecraft.getInstance().getModelManager().getModel(id);
        pose.pushPose();
        // Models span 0..1 of a block, so shifting by -0.5 centers them on the joint in x and z. Y
        // is left alone so the part grows upward from the joint.
        pose.translate(-0.5F, 0F, -0.5F);
        Minecraft.getInstance()
                .getBlockRenderer()
                .getModelRenderer()
                .renderModel(pose.last(), buffer, null, part, 1F, 1F, 1F, light, overlay, ModelData.EMPTY, null);
        pose.popPose();
    }

    private void renderWorkpiece(
            PoseStack pose, MultiBufferSource buffers, int light, int overlay, Level level) {
        pose.pushPose();
        // 0.003125 is 0.05 px above the top face, keeping the piece off the surface it lies on.
        pose.translate(0.5, 10 * PX + 0.003125F, 0.5);
        pose.mulPose(Axis.XP.rotationDegrees(90F)); // lay the flat piece in the horizontal plane
        pose.scale(0.3F, 0.3F, 0.3F);
        Minecraft.getInstance()
                .getItemRenderer()
                .renderStatic(workpiece, ItemDisplayContext.FIXED, light, overlay, pose, buffers, level, 0);
        pose.popPose();
    }

    /**
     * The box reaches 0.25 past each face, from -0.25 to 1.25 around the block position.
     */
    @Override
    public AABB getRenderBoundingBox(PrecisionAssemblerBlockEntity be) {
        // Cover the block plus some arm/workpiece reach so neither is culled at the edge.
        return new AABB(be.getBlockPos()).inflate(0.25);
    }
}
