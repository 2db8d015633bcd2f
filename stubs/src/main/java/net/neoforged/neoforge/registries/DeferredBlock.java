// Stand-in for the host (NeoForge): a deferred holder for a block.
package net.neoforged.neoforge.registries;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Block;

public class DeferredBlock<T extends Block> extends DeferredHolder<Block, T> implements ItemLike {
    protected DeferredBlock(ResourceKey<Block> key) { super(key); }

    public static <T extends Block> DeferredBlock<T> createBlock(ResourceLocation id) { return new DeferredBlock<>(ResourceKey.create(Registries.BLOCK, id)); }
    public static <T extends Block> DeferredBlock<T> createBlock(ResourceKey<Block> key) { return new DeferredBlock<>(key); }

    @Override public Item asItem() { return get().asItem(); }
}
