/*
 * Declares the Metal Former's block, block item, block entity type, menu type, recipe type and
 * recipe serializer in deferred registers, plus a supplier for its work sound. The static holders
 * can be referenced anywhere, but their get() calls only succeed once register() has attached the
 * registers to the mod event bus and registration has run. register() also subscribes the
 * capability listener that exposes the block entity's item handler.
 */
package com.bribevan.metalformer;

import com.bribevan.registry.ModSounds;

import java.util.function.Supplier;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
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
 * All Metal Former registry entries.
 */
public final class MetalFormerRegistry {
    /**
     * Every register uses the "bribevan" namespace. Entries below exist only after register()
     * has attached these registers to the mod event bus.
     */
    private static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("bribevan");
    private static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("bribevan");
    private static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "bribevan");
    private static final DeferredRegister<MenuType<?>> MENUS =
            DeferredRegister.create(Registries.MENU, "bribevan");
    private static final DeferredRegister<RecipeType<?>> RECIPE_TYPES =
            DeferredRegister.create(Registries.RECIPE_TYPE, "bribevan");
    private static final DeferredRegister<RecipeSerializer<?>> RECIPE_SERIALIZERS =
            DeferredRegister.create(Registries.RECIPE_SERIALIZER, "bribevan");

    /**
     * Strength 4 sets both hardness and blast resistance. requiresCorrectToolForDrops means the
     * block drops nothing unless it is mined with a suitable tool.
     */
    public static final DeferredBlock<MetalFormerBlock> METAL_FORMER = BLOCKS.register("metal_former",
            () -> new MetalFormerBlock(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.METAL)
                    .strength(4.0F)
                    .sound(SoundType.METAL)
                    .requiresCorrectToolForDrops()));

    /**
     * The block item takes the block's registry name, so both are registered as
     * bribevan:metal_former.
     */
    public static final DeferredItem<BlockItem> METAL_FORMER_ITEM = ITEMS.registerSimpleBlockItem(METAL_FORMER, new Item.Properties());

    /**
     * This type is valid only on the Metal Former block, and passing null to build attaches no
     * data-fixer type. METAL_FORMER.get() is called inside the supplier, which runs only after
     * blocks are registered.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<MetalFormerBlockEntity>> BLOCK_ENTITY = BLOCK_ENTITIES.register("metal_former",
            () -> BlockEntityType.Builder.of(MetalFormerBlockEntity::new, METAL_FORMER.get()).build(null));

    /**
     * IMenuTypeExtension.create lets the client-side constructor receive the extra buffer data
     * that the server writes when it opens the menu.
     */
    public static final DeferredHolder<MenuType<?>, MenuType<MetalFormerMenu>> MENU = MENUS.register("metal_former",
            () -> IMenuTypeExtension.create(MetalFormerMenu::new));

    /**
     * RecipeType.simple only gives the type a name, and here that name is the same id as its
     * registry entry.
     */
    public static final DeferredHolder<RecipeType<?>, RecipeType<MetalFormerRecipe>> RECIPE_TYPE = RECIPE_TYPES.register("metal_former",
            () -> RecipeType.simple(ResourceLocation.fromNamespaceAndPath("bribevan", "metal_former")));

    /**
     * This key names the serializer that a recipe file selects with "type":
     * "bribevan:metal_former".
     */
    public static final DeferredHolder<RecipeSerializer<?>, MetalFormerRecipe.Serializer> RECIPE_SERIALIZER = RECIPE_SERIALIZERS.register("metal_former",
            MetalFormerRecipe.Serializer::new);

    /** Machine work sound; sourced from the central {@link ModSounds} registry. */
    public static final java.util.function.Supplier<SoundEvent> MACHINE_WORK = ModSounds.MACHINE_WORK;

    private MetalFormerRegistry() {
    }

    /**
     * Call this once during mod construction with the mod event bus. Each register attaches its
     * entries to the bus, and the capability listener is added last.
     */
    public static void register(IEventBus modEventBus) {
        BLOCKS.register(modEventBus);
        ITEMS.register(modEventBus);
        BLOCK_ENTITIES.register(modEventBus);
        MENUS.register(modEventBus);
        RECIPE_TYPES.register(modEventBus);
        RECIPE_SERIALIZERS.register(modEventBus);
        modEventBus.addListener(MetalFormerRegistry::registerCapabilities);
    }

    /**
     * Exposes the block entity's item handler as the block item-handler capability. The queried
     * side, which may be null for sideless queries, is passed through so that getItemHandler
     * decides per face what to return.
     */
    private static void registerCapabilities(net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent event) {
        event.registerBlockEntity(net.neoforged.neoforge.capabilities.Capabilities.ItemHandler.BLOCK,
                BLOCK_ENTITY.get(), (blockEntity, side) -> blockEntity.getItemHandler(side));
    }
}
