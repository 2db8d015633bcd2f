// Stand-in for the host (Minecraft): draws baked models (nothing here).
package net.minecraft.client.renderer.block;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import javax.annotation.Nullable;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.model.data.ModelData;

public class ModelBlockRenderer {
    /**
     * Draws nothing and ignores every argument, unlike Minecraft, which writes the model's quads.
     */
    public void renderModel(PoseStack.Pose pose, VertexConsumer consumer, @Nullable BlockState state, BakedModel model,
            float red, float green, float blue, int light, int overlay, ModelData data, @Nullable RenderType renderType) {}
}
