// Stand-in for the host (Minecraft): render types over the block atlas.
package net.minecraft.client.renderer;

import net.minecraft.world.inventory.InventoryMenu;

public class Sheets {
    private static final RenderType TRANSLUCENT_CULL_BLOCK = RenderType.entityTranslucentCull(InventoryMenu.BLOCK_ATLAS);

    public static RenderType translucentCullBlockSheet() { return TRANSLUCENT_CULL_BLOCK; }
}
