// Stand-in for the host (Minecraft): makes a block-entity renderer from the client's renderers.
package net.minecraft.client.renderer.blockentity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.world.level.block.entity.BlockEntity;

@FunctionalInterface
public interface BlockEntityRendererProvider<T extends BlockEntity> {
    BlockEntityRenderer<T> create(Context context);

    class Context {
        public BlockRenderDispatcher getBlockRenderDispatcher() { return Minecraft.getInstance().getBlockRenderer(); }
        public ItemRenderer getItemRenderer() { return Minecraft.getInstance().getItemRenderer(); }
    }
}
