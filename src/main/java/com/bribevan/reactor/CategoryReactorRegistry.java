/*
 * Declares deferred registers under the "bribevan" namespace for blocks, items, block entities,
 * menus and sounds, and holds the reactor's entries. register() must be given the mod event bus so
 * each register attaches and the capability listener is added; holders such as PART and
 * BLOCK_ENTITY only resolve through get() after registration. Capabilities are exposed directly on
 * the controller block entity, and on part blocks by resolving the controller through
 * CategoryReactorPartBlock.controller. That way a pipe or cable on any cell of the structure
 * reaches the same fluid, item and energy handlers.
 */
package com.bribevan.reactor;

import java.util.function.Supplier;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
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

public final class CategoryReactorRegistry {
    private static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("bribevan");
    private static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("bribevan");
    private static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES = DeferredRegister.create(
            Registries.BLOCK_ENTITY_TYPE, "bribevan");
    private static final DeferredRegister<MenuType<?>> MENUS = DeferredRegister.create(
            Registries.MENU, "bribevan");
    private static final DeferredRegister<SoundEvent> SOUNDS = DeferredRegister.create(
            Registries.SOUND_EVENT, "bribevan");

    /**
     * Controller and parts share properties(), so every cell of the structure has the same
     * hardness, sound and piston behaviour.
     */
    public static final DeferredBlock<CategoryReactorBlock> CONTROLLER = BLOCKS.register(
            "category_reactor", () -> new CategoryReactorBlock(properties()));
    /**
     * Parts have no loot table, so breaking one drops nothing itself; drops come only from the
     * controller being destroyed in CategoryReactorPartBlock.onRemove.
     */
    public static final DeferredBlock<CategoryReactorPartBlock> PART = BLOCKS.register(
            "category_reactor_part", () -> new CategoryReactorPartBlock(properties().noLootTable()));
    /**
     * Uses the same name as the controller block but in the item registry; the stack size is
     * limited to one.
     */
    public static final DeferredItem<CategoryReactorItem> ITEM = ITEMS.register(
            "category_reactor", () -> new CategoryReactorItem(new Item.Properties().stacksTo(1).rarity(Rarity.EPIC)));

    /**
     * The type is valid only on the controller block; CONTROLLER.get() sits inside the supplier so
     * it runs after blocks are registered. build(null) passes no data-fixer type.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<CategoryReactorBlockEntity>> BLOCK_ENTITY =
            BLOCK_ENTITIES.register("category_reactor", () -> BlockEntityType.Builder.of(
                    CategoryReactorBlockEntity::new, CONTROLLER.get()).build(null));
    /**
     * IMenuTypeExtension.create lets the menu constructor receive extra data that the server
     * writes when it opens the menu.
     */
    public static final DeferredHolder<MenuType<?>, MenuType<CategoryReactorMenu>> MENU =
            MENUS.register("category_reactor", () -> IMenuTypeExtension.create(CategoryReactorMenu::new));

    /**
     * Holders for the reactor sounds; the volumes they play at are set in CategoryReactorSounds.
     */
    public static final Supplier<SoundEvent> SOUND_ACTIVATE = sound("machine.category_reactor_activate");
    public static final Supplier<SoundEvent> SOUND_ACTIVATE_BOOM = sound("machine.category_reactor_activate_boom");
    public static final Supplier<SoundEvent> SOUND_ACTIVATE_RUMBLE = sound("machine.category_reactor_activate_rumble");
    public static final Supplier<SoundEvent> SOUND_HUM = sound("machine.category_reactor_hum");

    private CategoryReactorRegistry() {
    }

    /**
     * Hardness 5 with blast resistance 1200 makes the blocks slow to mine and nearly immune to
     * explosions. PushReaction.BLOCK stops pistons from moving any cell. The three false
     * predicates stop redstone conduction, suffocation and view blocking inside the blocks.
     */
    private static BlockBehaviour.Properties properties() {
        return BlockBehaviour.Properties.of()
                .mapColor(MapColor.METAL)
                .strength(5.0F, 1200.0F)
                .sound(SoundType.METAL)
                .noOcclusion()
                .pushReaction(PushReaction.BLOCK)
                .isRedstoneConductor((state, level, pos) -> false)
                .isSuffocating((state, level, pos) -> false)
                .isViewBlocking((state, level, pos) -> false);
    }

    /**
     * The registry name is also the sound's resource path. For example,
     * "machine.category_reactor_hum" becomes bribevan:machine.category_reactor_hum. With a
     * variable range event, the audible distance grows with volume.
     */
    private static Supplier<SoundEvent> sound(String name) {
        return SOUNDS.register(name, () -> SoundEvent.createVariableRangeEvent(
                ResourceLocation.fromNamespaceAndPath("bribevan", name)));
    }

    /**
     * Every register must be attached here; a register left out would leave its holders unresolved
     * and their get() calls failing.
     */
    public static void register(IEventBus modEventBus) {
        BLOCKS.register(modEventBus);
        ITEMS.register(modEventBus);
        BLOCK_ENTITIES.register(modEventBus);
        MENUS.register(modEventBus);
        SOUNDS.register(modEventBus);
        // Capabilities are registered through their own event, so they are added as a listener
        // instead of through a deferred register.
        modEventBus.addListener(CategoryReactorRegistry::registerCapabilities);
    }

    private static void registerCapabilities(RegisterCapabilitiesEvent event) {
        // The side argument is ignored, so each face of the controller exposes the same handler.
        event.registerBlockEntity(Capabilities.FluidHandler.BLOCK, BLOCK_ENTITY.get(),
                (blockEntity, side) -> blockEntity.getFluidHandler());
        event.registerBlockEntity(Capabilities.ItemHandler.BLOCK, BLOCK_ENTITY.get(),
                (blockEntity, side) -> blockEntity.getItems());
        event.registerBlockEntity(Capabilities.EnergyStorage.BLOCK, BLOCK_ENTITY.get(),
                (blockEntity, side) -> blockEntity.getEnergyHandler());
        // Parts have no block entity, so this registers a block-level lookup. It resolves the
        // controller from the part state, and a null result means no capability at that position,
        // for example when the controller is gone.
        event.registerBlock(Capabilities.EnergyStorage.BLOCK, (level, pos, state, blockEntity, side) -> {
            CategoryReactorBlockEntity controller = CategoryReactorPartBlock.controller(level, pos, state);
            return controller == null ? null : controller.getEnergyHandler();
        }, PART.get());
        event.registerBlock(Capabilities.FluidHandler.BLOCK, (level, pos, state, blockEntity, side) -> {
            CategoryReactorBlockEntity controller = CategoryReactorPartBlock.controller(level, pos, state);
            return controller == null ? null : controller.getFluidHandler();
        }, PART.get());
        // Same lookup as the energy and fluid cases, for the controller's item storage.
        event.registerBlock(Capabilities.ItemHandler.BLOCK, (level, pos, state, blockEntity, side) -> {
            CategoryReactorBlockEntity controller = CategoryReactorPartBlock.controller(level, pos, state);
            return controller == null ? null : controller.getItems();
        }, PART.get());
    }
}
