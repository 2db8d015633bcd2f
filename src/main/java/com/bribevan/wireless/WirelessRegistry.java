/*
 * Registers the mod's wireless blocks, items, block entity types and menus under the "bribevan"
 * namespace through four deferred registers. Each public field is a handle whose supplier runs
 * only when the game fills that registry. That is why suppliers can call get() on handles from
 * earlier registries, as the block entity types do with the matrix and node blocks. Nothing is
 * registered until register attaches the four registers to the mod event bus.
 */
package com.bribevan.wireless;

import java.util.List;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * All wireless registry entries: the matrix (block, its item that places all eight parts, three
 * core tiers), the three node tiers sharing one block entity type, and the three menus.
 */
public final class WirelessRegistry {
    /**
     * Static fields initialise in textual order, so these registers must stay above every entry
     * that registers through them; moved below, a register would still be null when an entry field
     * uses it.
     */
    private static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("bribevan");
    private static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("bribevan");
    private static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "bribevan");
    private static final DeferredRegister<MenuType<?>> MENUS =
            DeferredRegister.create(Registries.MENU, "bribevan");

    /**
     * noOcclusion keeps the matrix from hiding the faces of the blocks around it.
     */
    public static final DeferredBlock<MatrixBlock> MATRIX = BLOCKS.register("matrix",
            () -> new MatrixBlock(properties().noOcclusion()));
    /**
     * The three tiers differ only in the NodeType handed to their NodeBlock; the properties come
     * from the same helper.
     */
    public static final DeferredBlock<NodeBlock> NODE_BASIC = node("node_basic", NodeType.BASIC);
    public static final DeferredBlock<NodeBlock> NODE_STANDARD = node("node_standard", NodeType.STANDARD);
    public static final DeferredBlock<NodeBlock> NODE_ADVANCED = node("node_advanced", NodeType.ADVANCED);

    /** Places the whole 2x2x2 matrix from the clicked position, once getStateForPlacement found room. */
    public static final DeferredItem<BlockItem> MATRIX_ITEM = ITEMS.register("matrix",
            () -> new BlockItem(MATRIX.get(), new Item.Properties()) {
                // The state argument is ignored: place builds the matrix from the context's
                // clicked position instead of setting one block there.
                @Override
                protected boolean placeBlock(BlockPlaceContext context, BlockState state) {
                    MATRIX.get().place(context.getLevel(), context.getClickedPos());
                    // Returning true lets BlockItem carry on with its usual after-placement steps,
                    // such as shrinking the stack and playing the placement sound.
                    return true;
                }
            });
    public static final DeferredItem<BlockItem> NODE_BASIC_ITEM = ITEMS.registerSimpleBlockItem(NODE_BASIC, new Item.Properties());
    public static final DeferredItem<BlockItem> NODE_STANDARD_ITEM = ITEMS.registerSimpleBlockItem(NODE_STANDARD, new Item.Properties());
    public static final DeferredItem<BlockItem> NODE_ADVANCED_ITEM = ITEMS.registerSimpleBlockItem(NODE_ADVANCED, new Item.Properties());
    /** Matrix cores for tiers 1, 2 and 3. */
    public static final DeferredItem<Item> MAT_CORE_0 = ITEMS.registerSimpleItem("mat_core_0");
    public static final DeferredItem<Item> MAT_CORE_1 = ITEMS.registerSimpleItem("mat_core_1");
    public static final DeferredItem<Item> MAT_CORE_2 = ITEMS.registerSimpleItem("mat_core_2");

    /**
     * build(null) gives the type no data fixer.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<MatrixBlockEntity>> MATRIX_BE =
            BLOCK_ENTITIES.register("matrix", () -> BlockEntityType.Builder.of(MatrixBlockEntity::new, MATRIX.get()).build(null));
    /**
     * One type lists all three node blocks as valid, so node block entities of every tier share
     * it.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<NodeBlockEntity>> NODE_BE =
            BLOCK_ENTITIES.register("node", () -> BlockEntityType.Builder.of(NodeBlockEntity::new,
                    NODE_BASIC.get(), NODE_STANDARD.get(), NODE_ADVANCED.get()).build(null));

    /**
     * IMenuTypeExtension.create hands the extra buffer sent on opening to the menu constructor, so
     * the client-side menu can read what the server wrote into it.
     */
    public static final DeferredHolder<MenuType<?>, MenuType<MatrixMenu>> MATRIX_MENU =
            MENUS.register("matrix", () -> IMenuTypeExtension.create(MatrixMenu::new));
    public static final DeferredHolder<MenuType<?>, MenuType<NodeMenu>> NODE_MENU =
            MENUS.register("node", () -> IMenuTypeExtension.create(NodeMenu::new));
    public static final DeferredHolder<MenuType<?>, MenuType<NodeLinkMenu>> NODE_LINK_MENU =
            MENUS.register("node_link", () -> IMenuTypeExtension.create(NodeLinkMenu::new));

    /**
     * Only static handles live here; the class is never instantiated.
     */
    private WirelessRegistry() {}

    /** The wireless items in creative tab order. */
    public static List<DeferredItem<? extends Item>> items() {
        // The cores sit between the matrix and the node tiers; this order is the only thing that
        // sets their place in the tab.
        return List.of(MATRIX_ITEM, MAT_CORE_0, MAT_CORE_1, MAT_CORE_2, NODE_BASIC_ITEM, NODE_STANDARD_ITEM, NODE_ADVANCED_ITEM);
    }

    /**
     * Each call builds a fresh Properties, so the matrix and each node tier get their own copy of
     * the shared metal settings.
     */
    private static BlockBehaviour.Properties properties() {
        return BlockBehaviour.Properties.of().mapColor(MapColor.METAL).strength(4.0F).sound(SoundType.METAL)
                .requiresCorrectToolForDrops();
    }

    private static DeferredBlock<NodeBlock> node(String name, NodeType type) {
        return BLOCKS.register(name, () -> new NodeBlock(properties(), type));
    }

    /** Call once with the mod event bus during mod construction. */
    public static void register(IEventBus modEventBus) {
        // Each call hands one register to the bus; its suppliers then run when the game fills that
        // registry.
        BLOCKS.register(modEventBus);
        ITEMS.register(modEventBus);
        BLOCK_ENTITIES.register(modEventBus);
        MENUS.register(modEventBus);
    }
}
