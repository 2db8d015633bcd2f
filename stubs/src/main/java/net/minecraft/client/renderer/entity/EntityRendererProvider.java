// Stand-in for the host (Minecraft): makes an entity renderer from the client's renderers.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.world.entity.Entity;

@FunctionalInterface
public interface EntityRendererProvider<T extends Entity> {
    EntityRenderer<T> create(Context context);

    class Context {
        public BlockRenderDispatcher getBlockRenderDispatcher() { return Minecraft.getInstance().getBlockRenderer(); }
    }
}
