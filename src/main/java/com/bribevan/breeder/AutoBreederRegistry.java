package com.bribevan.breeder;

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

/** Registration root for the Auto Breeder block, item, block entity, menu and capabilities. */
public final class AutoBreederRegistry {
    /**
     * All four registers share the "bribevan" namespace, and none of their holders resolve
     * until register(IEventBus) attaches them to the mod bus.
     */
    private static final DeferredRegister.Blocks BLOCKS =
            DeferredRegister.createBlocks("bribevan");
    private static final DeferredRegister.Items ITEMS =
            DeferredRegister.createItems("bribevan");
    private static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "bribevan");
    private static final DeferredRegister<MenuType<?>> MENUS =
            DeferredRegister.create(Registries.MENU, "bribevan");

    /** The Auto Breeder machine block. */
    public static final DeferredBlock<AutoBreederBlock> BLOCK = BLOCKS.register("auto_breeder",
            () -> new AutoBreederBlock(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.METAL)
                    .strength(4.0F)
                    .sound(SoundType.METAL)
                    .requiresCorrectToolForDrops()
                    .noOcclusion()));

    /** Block item for the Auto Breeder. */
    public static final DeferredItem<BlockItem> ITEM = ITEMS.registerSimpleBlockItem(
            BLOCK, new Item.Properties());

    /** Block entity type bound to the Auto Breeder block. */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<AutoBreederBlockEntity>> BLOCK_ENTITY =
            BLOCK_ENTITIES.register("auto_breeder", () -> BlockEntityType.Builder
                    .of(AutoBreederBlockEntity::new, BLOCK.get()).build(null));

    /** Shared controller menu used by both sides. */
    public static final DeferredHolder<MenuType<?>, MenuType<AutoBreederMenu>> MENU =
            MENUS.register("auto_breeder", () -> IMenuTypeExtension.create(AutoBreederMenu::new));

    /**
     * Static holder only; never instantiated.
     */
    private AutoBreederRegistry() {
    }

    /** Connects the deferred registers and capability registration to the mod bus. */
    public static void register(IEventBus modEventBus) {
        // The registers must be attached before the mod bus fires its registry events, or BLOCK,
        // ITEM, BLOCK_ENTITY and MENU.get() will fail later.
        BLOCKS.register(modEventBus);
        ITEMS.register(modEventBus);
        BLOCK_ENTITIES.register(modEventBus);
        MENUS.register(modEventBus);
        // BLOCK_ENTITY.get() is called only inside this listener, which runs after the registries
        // are filled.
        modEventBus.addListener(AutoBreederRegistry::registerCapabilities);
    }

    private static void registerCapabilities(RegisterCapabilitiesEvent event) {
        // Item access is per side, so the block entity decides what each face exposes.
        event.registerBlockEntity(Capabilities.ItemHandler.BLOCK, BLOCK_ENTITY.get(),
                (breeder, side) -> breeder.getItemHandler(side));
        // Energy is registered twice, as a block capability and as a direct insert function. Both
        // route to breeder.getEnergy().
        EnergyCapabilities.registerBlock(event, BLOCK_ENTITY.get(), AutoBreederBlockEntity::getEnergy);
        EnergyCapabilities.registerDirect(event, BLOCK_ENTITY.get(), breeder ->
                breeder.getEnergy()::addEnergy);
    }
}
