/*
 * Registers the medium and large containers' blocks, items and block entity types under the
 * "bribevan" namespace, and provides factory methods for completely filled item stacks. Nothing
 * here exists in game registries until register() attaches the three deferred registers and the
 * capability listener to the mod event bus. Each block entity type and item is built lazily from
 * its block holder. The fluid capability of any container block is resolved through its origin
 * block entity, so every cell of a container shares one tank.
 */
package com.bribevan.imagcontainer;

import com.bribevan.registry.ModDataComponents;
import com.bribevan.registry.ModFluids;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.SimpleFluidContent;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

// Medium and large containers each have their own block, item, and BE here.
public final class ImagContainerRegistry {

    /**
     * All three registers share one namespace, and entries are created only after register() hands
     * them to the event bus.
     */
    private static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("bribevan");
    private static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("bribevan");
    private static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "bribevan");

    //=====Medium=====
    public static final DeferredBlock<ImagContainerBlock> BLOCK = BLOCKS.register("imag_container_medium",
            () -> new ImagContainerBlock(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.METAL)
                    .strength(3.0F)
                    .sound(SoundType.METAL)
                    .noOcclusion()));

    /**
     * The supplier reads BLOCK.get() only when the item is built, not when the class loads.
     */
    public static final DeferredItem<ImagContainerItem> ITEM = ITEMS.register("imag_container_medium",
            () -> new ImagContainerItem(BLOCK.get(), new Item.Properties()));

    /**
     * Valid only for the medium block, and build(null) supplies no data fixer type.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<ImagContainerBlockEntity>> BLOCK_ENTITY =
            BLOCK_ENTITIES.register("imag_container_medium",
                    () -> BlockEntityType.Builder.of(ImagContainerBlockEntity::new, BLOCK.get()).build(null));

    //=====Large=====
    public static final DeferredBlock<LargeImagContainerBlock> LARGE_BLOCK = BLOCKS.register("imag_container_large",
            () -> new LargeImagContainerBlock(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.METAL)
                    .strength(4.0F)
                    .sound(SoundType.METAL)
                    .noOcclusion()
                    .pushReaction(PushReaction.BLOCK)));

    /**
     * The large item passes the large block entity's capacity of 500,000 to its parent, so its
     * tooltip uses that figure.
     */
    public static final DeferredItem<LargeImagContainerItem> LARGE_ITEM = ITEMS.register("imag_container_large",
            () -> new LargeImagContainerItem(LARGE_BLOCK.get(), new Item.Properties()));

    /**
     * Bound only to the large block, with the same lazy lookup as the medium type.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<LargeImagContainerBlockEntity>>
            LARGE_BLOCK_ENTITY = BLOCK_ENTITIES.register("imag_container_large",
            () -> BlockEntityType.Builder.of(LargeImagContainerBlockEntity::new, LARGE_BLOCK.get()).build(null));

    /**
     * Holds only static registrations, so it is never instantiated.
     */
    private ImagContainerRegistry() {}

    /**
     * Must be called once with the mod bus during mod construction; otherwise the holders above
     * never resolve and get() cannot be used.
     */
    public static void register(IEventBus modEventBus) {
        BLOCKS.register(modEventBus);
        ITEMS.register(modEventBus);
        BLOCK_ENTITIES.register(modEventBus);
        //Each container exposes its origin BE's tank as the fluid capability on every side.
        modEventBus.addListener(ImagContainerRegistry::registerCapabilities);
    }

    //Fully saturated item for this volume.
    public static ItemStack filledStack() {
        // Creates a medium stack that stores 50,000 units of phase liquid.
        return filled(new ItemStack(ITEM.get()), ImagContainerBlockEntity.CAPACITY);
    }

    public static ItemStack filledLargeStack() {
        // Creates a large stack that stores 500,000 units of phase liquid.
        return filled(new ItemStack(LARGE_ITEM.get()), LargeImagContainerBlockEntity.CAPACITY);
    }

    /**
     * Mutates the given stack and returns that same stack, replacing any STORED_FLUID value it
     * already held.
     */
    private static ItemStack filled(ItemStack stack, int capacity) {
        stack.set(ModDataComponents.STORED_FLUID.get(),
                SimpleFluidContent.copyOf(new FluidStack(ModFluids.PHASE_LIQUID.get(), capacity)));
        return stack;
    }

    /**
     * Adds one block capability provider for each container block, and each provider ignores the
     * side argument.
     */
    private static void registerCapabilities(RegisterCapabilitiesEvent event) {
        event.registerBlock(Capabilities.FluidHandler.BLOCK,
                (level, pos, state, be, side) -> {
                    // Looks up the origin entity rather than using the be argument, so a query at
                    // any cell reaches the same tank; a null origin means no handler is exposed.
                    ImagContainerBlockEntity origin = ImagContainerBlock.originEntity(level, pos, state);
                    return origin == null ? null : origin.getTank();
                },
                BLOCK.get());

        //Anchored on the origin BE; any other part resolves back to it.
        event.registerBlock(Capabilities.FluidHandler.BLOCK,
                (level, pos, state, be, side) -> {
                    // Works the same way for the large multi-block, so pipes attached to any part
                    // share the single origin tank.
                    LargeImagContainerBlockEntity origin =
                            LargeImagContainerBlock.originEntity(level, pos, state);
                    return origin == null ? null : origin.getTank();
                },
                LARGE_BLOCK.get());
    }
}
