/*
 * Registers the imag tube's block, block item, block entity type, menu type, recipe type and
 * recipe serializer in six deferred registers under the "bribevan" namespace. register() attaches
 * all six to the mod event bus and adds the capability listener. Each entry is built by a
 * supplier, so holders such as BLOCK.get() are only resolved once the registry events fire. Every
 * capability lookup first resolves a block entity through ImagTubeBlock.originEntity rather than
 * using the be argument. It answers null when none is found.
 */
package com.bribevan.imagtube;

import com.bribevan.energy.DirectChargeable;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Registers the imag tube: block, block item, block entity (whose energy storage is also exposed
 * through the generic DirectChargeable capability), menu, and the {@code imag_transmutation}
 * recipe type and serializer.
 */
public final class ImagTubeRegistry {

    private static final DeferredRegister.Blocks BLOCKS =
            DeferredRegister.createBlocks("bribevan");
    private static final DeferredRegister.Items ITEMS =
            DeferredRegister.createItems("bribevan");
    private static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "bribevan");
    private static final DeferredRegister<MenuType<?>> MENUS =
            DeferredRegister.create(Registries.MENU, "bribevan");
    private static final DeferredRegister<RecipeType<?>> RECIPE_TYPES =
            DeferredRegister.create(Registries.RECIPE_TYPE, "bribevan");
    private static final DeferredRegister<RecipeSerializer<?>> RECIPE_SERIALIZERS =
            DeferredRegister.create(Registries.RECIPE_SERIALIZER, "bribevan");

    /**
     * The light level follows the WORKING property: 9 while it is true, 0 otherwise. The renderer
     * reads the same property to choose between a spinning item and a resting one.
     */
    public static final DeferredBlock<ImagTubeBlock> BLOCK = BLOCKS.register("imag_tube",
            () -> new ImagTubeBlock(BlockBehaviour.Properties.of().mapColor(MapColor.METAL)
                    .strength(4.0F).sound(SoundType.METAL).requiresCorrectToolForDrops().noOcclusion()
                    .lightLevel(state -> state.getValue(ImagTubeBlock.WORKING) ? 9 : 0)));
    public static final DeferredItem<BlockItem> ITEM =
            ITEMS.registerSimpleBlockItem(BLOCK, new Item.Properties());

    /**
     * The type is valid only on this block. BLOCK.get() sits inside the supplier so it is resolved
     * after block registration has run.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<ImagTubeBlockEntity>>
            BLOCK_ENTITY = BLOCK_ENTITIES.register("imag_tube",
            () -> BlockEntityType.Builder.of(ImagTubeBlockEntity::new, BLOCK.get()).build(null));

    /**
     * IMenuTypeExtension.create gives a menu factory that also receives the extra buffer data sent
     * when the menu is opened, which the ImagTubeMenu constructor reference must accept.
     */
    public static final DeferredHolder<MenuType<?>, MenuType<ImagTubeMenu>> MENU =
            MENUS.register("imag_tube", () -> IMenuTypeExtension.create(ImagTubeMenu::new));

    /**
     * The type id is the same as its registry name, "bribevan:imag_transmutation".
     */
    public static final DeferredHolder<RecipeType<?>, RecipeType<ImagTransmutationRecipe>>
            RECIPE_TYPE = RECIPE_TYPES.register("imag_transmutation",
            () -> RecipeType.simple(ResourceLocation.fromNamespaceAndPath("bribevan",
                    "imag_transmutation")));
    /**
     * The serializer is registered under the same name as the recipe type, so both resolve to
     * "bribevan:imag_transmutation".
     */
    public static final DeferredHolder<RecipeSerializer<?>, ImagTransmutationRecipe.Serializer>
            RECIPE_SERIALIZER = RECIPE_SERIALIZERS.register("imag_transmutation",
            ImagTransmutationRecipe.Serializer::new);

    private ImagTubeRegistry() {}

    /**
     * This must run while the mod is being constructed, before the registry and capability events
     * fire, or none of the holders above will resolve.
     */
    public static void register(IEventBus modEventBus) {
        BLOCKS.register(modEventBus);
        ITEMS.register(modEventBus);
        BLOCK_ENTITIES.register(modEventBus);
        MENUS.register(modEventBus);
        RECIPE_TYPES.register(modEventBus);
        RECIPE_SERIALIZERS.register(modEventBus);
        modEventBus.addListener(ImagTubeRegistry::registerCapabilities);
    }

    /**
     * The item and fluid handlers pass the queried side through to the block entity. Energy and
     * DirectChargeable ignore the side and context and hand back the same storage from every
     * direction.
     */
    private static void registerCapabilities(RegisterCapabilitiesEvent event) {
        event.registerBlock(Capabilities.ItemHandler.BLOCK,
                (level, pos, state, be, side) -> {
                    ImagTubeBlockEntity origin = ImagTubeBlock.originEntity(level, pos, state);
                    return origin == null ? null : origin.getItemHandler(side);
                }, BLOCK.get());
        event.registerBlock(Capabilities.FluidHandler.BLOCK,
                (level, pos, state, be, side) -> {
                    ImagTubeBlockEntity origin = ImagTubeBlock.originEntity(level, pos, state);
                    return origin == null ? null : origin.getFluidHandler(side);
                }, BLOCK.get());
        event.registerBlock(Capabilities.EnergyStorage.BLOCK,
                (level, pos, state, be, side) -> {
                    ImagTubeBlockEntity origin = ImagTubeBlock.originEntity(level, pos, state);
                    return origin == null ? null : origin.getEnergy();
                }, BLOCK.get());
        // Generic DirectChargeable: other power sources charge via addEnergy.
        event.registerBlock(DirectChargeable.BLOCK,
                (level, pos, state, be, ctx) -> {
                    ImagTubeBlockEntity origin = ImagTubeBlock.originEntity(level, pos, state);
                    // getEnergy() is evaluated at lookup time, and the method reference binds to
                    // that storage object. The returned DirectChargeable therefore forwards each
                    // charge straight to addEnergy on it.
                    return origin == null ? null : origin.getEnergy()::addEnergy;
                }, BLOCK.get());
    }
}
