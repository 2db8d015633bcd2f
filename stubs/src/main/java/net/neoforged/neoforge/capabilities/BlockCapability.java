// Stand-in for the host (NeoForge): a capability of blocks, with the providers registered for it.
package net.neoforged.neoforge.capabilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public final class BlockCapability<T, C> {
    private final ResourceLocation name;
    private final Class<T> typeClass;
    private final Class<C> contextClass;
    private final Map<Block, List<IBlockCapabilityProvider<T, C>>> blockProviders = new HashMap<>();
    private final Map<BlockEntityType<?>, List<ICapabilityProvider<BlockEntity, C, T>>> blockEntityProviders = new HashMap<>();

    private BlockCapability(ResourceLocation name, Class<T> typeClass, Class<C> contextClass) {
        this.name = name;
        this.typeClass = typeClass;
        this.contextClass = contextClass;
    }

    /**
     * This stub builds a new instance on every call, while NeoForge returns the existing
     * capability when one with the same name, type and context was already created.
     */
    public static <T, C> BlockCapability<T, C> create(ResourceLocation name, Class<T> typeClass, Class<C> contextClass) {
        return new BlockCapability<>(name, typeClass, contextClass);
    }

    public static <T> BlockCapability<T, Direction> createSided(ResourceLocation name, Class<T> typeClass) {
        return create(name, typeClass, Direction.class);
    }

    public static <T> BlockCapability<T, Void> createVoid(ResourceLocation name, Class<T> typeClass) {
        return create(name, typeClass, Void.class);
    }

    void registerBlock(IBlockCapabilityProvider<T, C> provider, Block block) {
        blockProviders.computeIfAbsent(block, b -> new ArrayList<>()).add(provider);
    }

    @SuppressWarnings("unchecked")
    void registerBlockEntity(BlockEntityType<?> type, ICapabilityProvider<?, C, T> provider) {
        blockEntityProviders.computeIfAbsent(type, t -> new ArrayList<>()).add((ICapabilityProvider<BlockEntity, C, T>) provider);
    }


    // The lookup behind Level.getCapability: block providers first, then those of the block entity's type.
    @Nullable
    public T getCapability(Level level, BlockPos pos, @Nullable BlockState state, @Nullable BlockEntity blockEntity, C context) {
        if (state == null) {
            state = level.getBlockState(pos);
        }
        if (blockEntity == null) {
            blockEntity = level.getBlockEntity(pos);
        }
        for (IBlockCapabilityProvider<T, C> provider : blockProviders.getOrDefault(state.getBlock(), List.of())) {
            T result = provider.getCapability(level, pos, state, blockEntity, context);
            if (result != null) {
                return result;
            }
        }
        if (blockEntity != null) {
            // This stub keys these providers by the block entity's own type. NeoForge instead
            // adapts them into block providers for the blocks valid for that type, so they run in
            // registration order among the block providers.
            for (ICapabilityProvider<BlockEntity, C, T> provider : blockEntityProviders.getOrDefault(blockEntity.getType(), List.of())) {
                T result = provider.getCapability(blockEntity, context);
                if (result != null) {
                    return result;
                }
            }
        }
        return null;
    }
}
