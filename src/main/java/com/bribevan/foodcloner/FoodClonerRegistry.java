/*
 * Creates the Food Cloner's block, block item, block entity type and menu in deferred registers
 * under the "bribevan" namespace. register attaches all four to the mod event bus and adds the
 * listener that grants capabilities, which hands out the side-aware item handler, the tank view
 * and the energy storage. The entries are resolved only when their registries fire, so register
 * must run before those events.
 */
package com.bribevan.foodcloner;

import com.bribevan.energy.EnergyCapabilities;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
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
 * Registry plumbing for the Food Cloner: block, block item, block entity, menu, and the
 * automation capabilities.
 */
public final class FoodClonerRegistry {

    /**
     * Every register uses the "bribevan" namespace, the same one the menu's translation key
     * uses.
     */
    private static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("bribevan");
    private static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("bribevan");
    private static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "bribevan");
    private static final DeferredRegister<MenuType<?>> MENUS =
            DeferredRegister.create(Registries.MENU, "bribevan");

    /**
     * noOcclusion keeps neighbouring faces drawn, and requiresCorrectToolForDrops makes the block
     * drop nothing unless mined with a suitable tool.
     */
    public static final DeferredBlock<FoodClonerBlock> BLOCK = BLOCKS.register("food_cloner",
            () -> new FoodClonerBlock(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.METAL)
                    .strength(4.0f)
                    .sound(SoundType.METAL)
                    .requiresCorrectToolForDrops()
                    .noOcclusion()));

    public static final DeferredItem<BlockItem> ITEM = ITEMS.registerSimpleBlockItem(BLOCK, new Item.Properties());

    /**
     * BLOCK.get() sits inside the supplier, so it is read only when the block entity registry
     * fires, after the block exists. The null is the data-fixer type.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<FoodClonerBlockEntity>>
            BLOCK_ENTITY = BLOCK_ENTITIES.register("food_cloner",
            () -> BlockEntityType.Builder.of(FoodClonerBlockEntity::new, BLOCK.get()).build(null));

    /**
     * A menu type from IMenuTypeExtension.create builds its client menu from a constructor that
     * also takes a buffer of extra opening data.
     */
    public static final DeferredHolder<MenuType<?>, MenuType<FoodClonerMenu>> MENU =
            MENUS.register("food_cloner", () -> IMenuTypeExtension.create(FoodClonerMenu::new));

    private FoodClonerRegistry() {
    }

    public static void register(IEventBus modEventBus) {
        BLOCKS.register(modEventBus);
        ITEMS.register(modEventBus);
        BLOCK_ENTITIES.register(modEventBus);
        MENUS.register(modEventBus);
        // Capabilities cannot be registered alongside the deferred registers, so they are added
        // through this event listener.
        modEventBus.addListener(FoodClonerRegistry::registerCapabilities);
    }

    private static void registerCapabilities(RegisterCapabilitiesEvent event) {
        // The side passed in here decides which slots the SidedItemHandler lets automation use.
        event.registerBlockEntity(Capabilities.ItemHandler.BLOCK, BLOCK_ENTITY.get(),
                (be, side) -> be.getItemHandler(side));
        event.registerBlockEntity(Capabilities.FluidHandler.BLOCK, BLOCK_ENTITY.get(),
                (be, side) -> be.getFluidHandler(side));
        // Both energy helpers receive the same ModEnergyStorage. The second is given its addEnergy
        // method instead of the storage itself.
        EnergyCapabilities.registerBlock(event, BLOCK_ENTITY.get(), FoodClonerBlockEntity::getEnergy);
        EnergyCapabilities.registerDirect(event, BLOCK_ENTITY.get(), be -> be.getEnergy()::addEnergy);
    }
}
