// Stand-in for the host (Minecraft): the level renderer; light is always full (there is no lighting).
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.phys.AABB;

public class LevelRenderer {
    public static int getLightColor(BlockGetter level, BlockPos pos) { return LightTexture.FULL_BRIGHT; }

    public static void renderLineBox(PoseStack pose, VertexConsumer consumer, AABB box, float r, float g, float b, float a) {}
}
