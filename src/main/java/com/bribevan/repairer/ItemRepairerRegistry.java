/*
 * Declares deferred registers for the item repairer's block, block item, block entity type and
 * menu type, and hooks them and a capability listener onto the mod event bus. The holders resolve
 * lazily: the block entity type's supplier calls BLOCK.get(), and the capability listener calls
 * BLOCK_ENTITY.get(), so both only work once the registers have fired. register must run once
 * while the mod is being constructed, before the registry and capability events are posted.
 */
package com.bribevan.repairer;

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
 * Registers the item repairer's block, block item, block entity type and menu type under the
 * "bribevan" namespace, and exposes its item, fluid and energy capabilities.
 */
public final class ItemRepairerRegistry {
    private static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("bribevan");
    private static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("bribevan");
    private static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "bribevan");
    private static final DeferredRegister<MenuType<?>> MENUS =
            DeferredRegister.create(Registries.MENU, "bribevan");

    /**
     * requiresCorrectToolForDrops means breaking it without a suitable tool drops nothing, and
     * noOcclusion stops the block from hiding the faces of its neighbours.
     */
    public static final DeferredBlock<ItemRepairerBlock> BLOCK = BLOCKS.register("item_repairer",
            () -> new ItemRepairerBlock(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.METAL)
                    .strength(4.0F)
                    .sound(SoundType.METAL)
                    .requiresCorrectToolForDrops()
                    .noOcclusion()));
    public static final DeferredItem<BlockItem> ITEM = ITEMS.registerSimpleBlockItem(BLOCK, new Item.Properties());
    /**
     * Calling BLOCK.get() inside the supplier is fine because blocks are registered before block
     * entity types; the null argument means no data-fixer type is attached.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<ItemRepairerBlockEntity>> BLOCK_ENTITY =
            BLOCK_ENTITIES.register("item_repairer", () -> BlockEntityType.Builder.of(
                    ItemRepairerBlockEntity::new, BLOCK.get()).build(null));
    /**
     * IMenuTypeExtension.create builds the client-side menu through a constructor that also takes
     * the extra buffer data sent when the menu opens.
     */
    public static final DeferredHolder<MenuType<?>, MenuType<ItemRepairerMenu>> MENU =
            MENUS.register("item_repairer", () -> IMenuTypeExtension.create(ItemRepairerMenu::new));

    private ItemRepairerRegistry() {
    }

    /**
     * All four registers must be attached to this bus, or their holders never get values and any
     * get() call fails.
     */
    public static void register(IEventBus modEventBus) {
        BLOCKS.register(modEventBus);
        ITEMS.register(modEventBus);
        BLOCK_ENTITIES.register(modEventBus);
        MENUS.register(modEventBus);
        modEventBus.addListener(ItemRepairerRegistry::registerCapabilities);
    }

    /**
     * The item and fluid providers pass the queried side through, so the block entity can expose a
     * different handler per side, or none.
     */
    private static void registerCapabilities(RegisterCapabilitiesEvent event) {
        event.registerBlockEntity(Capabilities.ItemHandler.BLOCK, BLOCK_ENTITY.get(),
                (be, side) -> be.getItemHandler(side));
        event.registerBlockEntity(Capabilities.FluidHandler.BLOCK, BLOCK_ENTITY.get(),
                (be, side) -> be.getFluidHandler(side));
        EnergyCapabilities.registerBlock(event, BLOCK_ENTITY.get(), ItemRepairerBlockEntity::getEnergy);
        // Direct energy insertion goes straight into the block entity's storage.
        EnergyCapabilities.registerDirect(event, BLOCK_ENTITY.get(), be -> be.getEnergy()::addEnergy);
    }
}
