/*
 * Creates the deferred registers for the Smelting Foundry's controller block, part block, item,
 * block entity type and menu type, and attaches capabilities to them. register must be called with
 * the mod event bus so the entries get created; it also subscribes registerCapabilities. The
 * controller's block entity serves the item handler, energy storage and direct-charge hooks
 * itself. Each part block looks up its assembled controller at query time and forwards the same
 * three capabilities, or offers none when no controller is found.
 */
package com.bribevan.foundry;

import com.bribevan.energy.DirectChargeable;
import com.bribevan.energy.EnergyCapabilities;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Deferred registration for the Smelting Foundry block, item, BE and menu. */
public final class SmeltingFoundryRegistry {

    /**
     * All four registers use the "bribevan" namespace, so every id below becomes bribevan:<name>.
     */
    private static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("bribevan");
    private static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("bribevan");
    private static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "bribevan");
    private static final DeferredRegister<MenuType<?>> MENUS =
            DeferredRegister.create(Registries.MENU, "bribevan");

    /** The Smelting Foundry's controller block. */
    public static final DeferredBlock<SmeltingFoundryBlock> CONTROLLER = BLOCKS.register(
            "smelting_foundry",
            () -> new SmeltingFoundryBlock(properties().lightLevel(SmeltingFoundryBlock::lightLevel)));

    /** The other parts of the structure (item and energy capabilities proxy to the controller). */
    public static final DeferredBlock<SmeltingFoundryPartBlock> PART = BLOCKS.register(
            "smelting_foundry_part",
            () -> new SmeltingFoundryPartBlock(properties().noLootTable()));

    /** The single inventory item for the structure. */
    public static final DeferredItem<SmeltingFoundryItem> ITEM = ITEMS.register(
            "smelting_foundry",
            () -> new SmeltingFoundryItem(new Item.Properties().stacksTo(1)));

    /**
     * The supplier runs when the block entity registry is filled, after blocks, so
     * CONTROLLER.get() resolves there. The type is valid only on the controller block, not on
     * PART, so parts reach capabilities through the block lookups in registerCapabilities.
     * build(null) passes no data-fixer type.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<SmeltingFoundryBlockEntity>> BLOCK_ENTITY =
            BLOCK_ENTITIES.register("smelting_foundry", () ->
                    BlockEntityType.Builder.of(SmeltingFoundryBlockEntity::new, CONTROLLER.get()).build(null));

    /**
     * IMenuTypeExtension.create lets the menu constructor read the extra buffer data the server
     * sends when it opens the menu.
     */
    public static final DeferredHolder<MenuType<?>, MenuType<SmeltingFoundryMenu>> MENU =
            MENUS.register("smelting_foundry", () -> IMenuTypeExtension.create(SmeltingFoundryMenu::new));

    private SmeltingFoundryRegistry() {}

    /**
     * Returns a new builder on each call, so the light level added for CONTROLLER and noLootTable
     * added for PART stay on their own block. Hardness is 4 and blast resistance 6;
     * PushReaction.BLOCK stops pistons from moving any block of the structure.
     */
    private static BlockBehaviour.Properties properties() {
        return BlockBehaviour.Properties.of()
                .mapColor(MapColor.METAL)
                .strength(4.0F, 6.0F)
                .sound(SoundType.METAL)
                .pushReaction(PushReaction.BLOCK);
    }

    /**
     * Must run while the mod is being constructed, before registry events fire; otherwise the
     * holders above stay unbound and their get() calls fail.
     */
    public static void register(IEventBus modEventBus) {
        BLOCKS.register(modEventBus);
        ITEMS.register(modEventBus);
        BLOCK_ENTITIES.register(modEventBus);
        MENUS.register(modEventBus);
        modEventBus.addListener(SmeltingFoundryRegistry::registerCapabilities);
    }

    /**
     * Runs after registration, so BLOCK_ENTITY.get() and PART.get() already resolve here.
     */
    private static void registerCapabilities(RegisterCapabilitiesEvent event) {
        // Direct BlockEntity capabilities (the controller block itself).
        event.registerBlockEntity(Capabilities.ItemHandler.BLOCK, BLOCK_ENTITY.get(),
                (be, side) -> be.getItemHandler(side));
        EnergyCapabilities.registerBlock(event, BLOCK_ENTITY.get(), SmeltingFoundryBlockEntity::getEnergy);
        // be.getEnergy() is evaluated on each lookup, so the returned addEnergy reference targets
        // the storage the block entity holds at that moment.
        EnergyCapabilities.registerDirect(event, BLOCK_ENTITY.get(), be -> be.getEnergy()::addEnergy);
        // Capabilities for every part block, proxying to the assembled controller when there is one.
        event.registerBlock(Capabilities.ItemHandler.BLOCK,
                (level, pos, state, be, side) -> {
                    // The controller is found from the part's own position and state; a null
                    // result leaves the part without an item handler.
                    SmeltingFoundryBlockEntity controller = SmeltingFoundryPartBlock.controller(level, pos, state);
                    // The queried side passes through unchanged, so any side-specific behaviour is
                    // decided by the controller's handler.
                    return controller == null ? null : controller.getItemHandler(side);
                }, PART.get());
        event.registerBlock(Capabilities.EnergyStorage.BLOCK,
                (level, pos, state, be, side) -> {
                    SmeltingFoundryBlockEntity controller = SmeltingFoundryPartBlock.controller(level, pos, state);
                    // Parts return the controller's own storage object, so energy inserted through
                    // any of the four blocks fills one buffer.
                    return controller == null ? null : controller.getEnergy();
                }, PART.get());
        event.registerBlock(DirectChargeable.BLOCK,
                (level, pos, state, be, context) -> {
                    SmeltingFoundryBlockEntity controller = SmeltingFoundryPartBlock.controller(level, pos, state);
                    // The context is ignored; every part forwards direct charge to the
                    // controller's addEnergy.
                    return controller == null ? null : controller.getEnergy()::addEnergy;
                }, PART.get());
    }
}
