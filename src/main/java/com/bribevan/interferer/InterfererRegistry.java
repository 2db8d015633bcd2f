/*
 * Registers the interferer's block, block item, block entity type and menu type, each under the
 * name ability_interferer, in four deferred registries of the bribevan namespace. register must be
 * called with the mod event bus for any of the holders to resolve, and it also hooks the
 * capability listener. The listener calls BLOCK_ENTITY.get(), which needs the block entity
 * registry filled first.
 */
package com.bribevan.interferer;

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
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Block, item, block entity, menu, and capability registration for the
 * ability interferer. Everything hangs off its own deferred registries, wired
 * into the mod bus by {@link #register}.
 */
public final class InterfererRegistry {
    /**
     * All four registries use the mod's namespace, so every entry here is
     * bribevan:ability_interferer.
     */
    private static final DeferredRegister.Blocks BLOCKS =
            DeferredRegister.createBlocks("bribevan");
    private static final DeferredRegister.Items ITEMS =
            DeferredRegister.createItems("bribevan");
    private static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "bribevan");
    private static final DeferredRegister<MenuType<?>> MENUS =
            DeferredRegister.create(Registries.MENU, "bribevan");

    /**
     * Requiring the correct tool means the block only drops when mined with the right tool.
     * Strength 4.0 sets both hardness and blast resistance.
     */
    public static final DeferredBlock<AbilityInterfererBlock> BLOCK = BLOCKS.register(
            "ability_interferer",
            () -> new AbilityInterfererBlock(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.METAL)
                    .strength(4.0F)
                    .sound(SoundType.METAL)
                    .requiresCorrectToolForDrops()));

    public static final DeferredItem<BlockItem> ITEM =
            ITEMS.registerSimpleBlockItem(BLOCK, new Item.Properties());

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<AbilityInterfererBlockEntity>> BLOCK_ENTITY =
            BLOCK_ENTITIES.register(
                    "ability_interferer",
                    () -> BlockEntityType.Builder.of(AbilityInterfererBlockEntity::new, BLOCK.get())
                            .build(null));

    public static final DeferredHolder<MenuType<?>, MenuType<AbilityInterfererMenu>> MENU = MENUS.register(
            "ability_interferer",
            () -> IMenuTypeExtension.create(AbilityInterfererMenu::new));

    private InterfererRegistry() {
    }

    public static void register(IEventBus modEventBus) {
        BLOCKS.register(modEventBus);
        ITEMS.register(modEventBus);
        BLOCK_ENTITIES.register(modEventBus);
        MENUS.register(modEventBus);
        // Capabilities are wired through an event rather than a registry, so this listener must be
        // added alongside the four register calls.
        modEventBus.addListener(InterfererRegistry::registerCapabilities);
    }

    private static void registerCapabilities(RegisterCapabilitiesEvent event) {
        EnergyCapabilities.registerBlock(event, BLOCK_ENTITY.get(), AbilityInterfererBlockEntity::getEnergy);
        // Both registrations share the same block entity type. The second binds addEnergy on the
        // block entity's current energy object each time it is queried.
        EnergyCapabilities.registerDirect(event, BLOCK_ENTITY.get(), be -> be.getEnergy()::addEnergy);
    }
}
