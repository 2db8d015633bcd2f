package com.bribevan.breeder.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.bribevan.breeder.AutoBreederBlockEntity;
import com.bribevan.breeder.AutoBreederRules;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

/** Shows the animal-search volume only for the machine the player is editing. */
public final class AutoBreederRenderer implements BlockEntityRenderer<AutoBreederBlockEntity> {
    /** Required by Minecraft's renderer factory even though no extra model context is needed. */
    public AutoBreederRenderer(BlockEntityRendererProvider.Context context) {
    }

    /** Matches the open screen first and falls back to the block currently aimed at. */
    private static boolean showZone(AutoBreederBlockEntity breeder) {
        var minecraft = Minecraft.getInstance();
        BlockPos pos = breeder.getBlockPos();
        // An open breeder screen takes priority. While editing one machine, aiming at another does
        // not show its zone.
        if (minecraft.screen instanceof AutoBreederScreen screen) {
            return screen.getMenu().getPos().equals(pos);
        }
        HitResult hit = minecraft.hitResult;
        // The cast holds because the type was checked as BLOCK first.
        return hit != null && hit.getType() == HitResult.Type.BLOCK &&
                ((BlockHitResult) hit).getBlockPos().equals(pos);
    }

    /** Draws the zone of the current radius as a wireframe box. */
    @Override
    public void render(AutoBreederBlockEntity breeder, float partialTick, PoseStack pose,
                       MultiBufferSource buffers, int light, int overlay) {
        if (!showZone(breeder)) {
            return;
        }
        BlockPos pos = breeder.getBlockPos();
        // zone() is in world coordinates, but the pose is already at the block's origin, so it is
        // shifted back by the block position.
        AABB zone = AutoBreederBlockEntity.zone(pos, breeder.getRadius())
                .move(-pos.getX(), -pos.getY(), -pos.getZ())
                // Pull the wireframe slightly inside the zone's edges.
                .deflate(0.005);
        // Light green lines at 90% alpha.
        LevelRenderer.renderLineBox(pose, buffers.getBuffer(RenderType.lines()), zone,
                0.55F, 1.0F, 0.55F, 0.9F);
    }

    /** The zone can extend beyond the block's frustum-culled bounds while selected. */
    @Override
    public boolean shouldRenderOffScreen(AutoBreederBlockEntity breeder) {
        // Without this, the box would vanish as soon as the block itself leaves the view, even
        // though the zone is still visible.
        return true;
    }

    /** Conservative culling region for the largest permitted zone. */
    @Override
    public AABB getRenderBoundingBox(AutoBreederBlockEntity breeder) {
        // Sized for MAX_RADIUS rather than the current radius, so changing the radius never leaves
        // part of the box culled. At radius 7 this spans 15 blocks.
        return AutoBreederBlockEntity.zone(breeder.getBlockPos(), AutoBreederRules.MAX_RADIUS);
    }

    /** Render distance of the zone preview, in blocks. */
    @Override
    public int getViewDistance() {
        // The preview stays visible up to 96 blocks away.
        return 96;
    }
}
