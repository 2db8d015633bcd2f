// Stand-in for the host (Minecraft): the block renderer, which draws nothing and keeps the states it was asked to draw.
package net.minecraft.client.renderer.block;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.level.block.state.BlockState;

public class BlockRenderDispatcher {
    private final ModelBlockRenderer modelRenderer = new ModelBlockRenderer();
    public final List<BlockState> rendered = new ArrayList<>();

    public ModelBlockRenderer getModelRenderer() { return modelRenderer; }
    public void renderSingleBlock(BlockState state, PoseStack poseStack, MultiBufferSource buffers, int light, int overlay) {
        rendered.add(state);
    }
}
