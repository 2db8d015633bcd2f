/*
 * Declares, as deferred holders in static fields, every registry entry the precision assembler
 * uses: the block and its block item, a piece data component, the piece items, eight logic chips,
 * and the block entity, menu, recipe type and serializer. None of the holders resolves until
 * register has attached all seven deferred registers to the mod event bus and the registry events
 * have fired, so get() must not be called on them before that. register also subscribes
 * registerCapabilities, which exposes item, fluid and energy access on the block entity.
 */
package com.bribevan.assembler;

import com.bribevan.antenna.ImagAntennaRegistry;
import com.bribevan.breeder.AutoBreederRegistry;
import com.bribevan.energy.EnergyCapabilities;
import com.bribevan.foodcloner.FoodClonerRegistry;
import com.bribevan.foundry.SmeltingFoundryRegistry;
import com.bribevan.imagtube.ImagTubeRegistry;
import com.bribevan.registry.ModItems;
import com.bribevan.repairer.ItemRepairerRegistry;
import com.bribevan.restpod.RestPodRegistry;

import net.minecraft.core.component.DataComponentType;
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

/** Registry holder for the Precision Assembler's block, items, data component, block entity, menu, recipe type, and serializer. */
public final class PrecisionAssemblerRegistry {

	/**
	 * All seven registers share the "bribevan" namespace. None of their entries exist until
	 * register(IEventBus) attaches them to the mod bus.
	 */
	private static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("bribevan");
	/**
	 * Holds the block item, both piece items and all logic chips, so their ids share the namespace
	 * with the block.
	 */
	private static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("bribevan");
	private static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
			DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "bribevan");
	private static final DeferredRegister<MenuType<?>> MENUS =
			DeferredRegister.create(Registries.MENU, "bribevan");
	private static final DeferredRegister<RecipeType<?>> RECIPE_TYPES =
			DeferredRegister.create(Registries.RECIPE_TYPE, "bribevan");
	private static final DeferredRegister<RecipeSerializer<?>> RECIPE_SERIALIZERS =
			DeferredRegister.create(Registries.RECIPE_SERIALIZER, "bribevan");
	private static final DeferredRegister<DataComponentType<?>> COMPONENTS =
			DeferredRegister.create(Registries.DATA_COMPONENT_TYPE, "bribevan");

	/**
	 * strength(4.0F) sets hardness and explosion resistance to the same value, and
	 * requiresCorrectToolForDrops makes the block drop nothing unless it is broken with a suitable
	 * tool.
	 */
	public static final DeferredBlock<PrecisionAssemblerBlock> PRECISION_ASSEMBLER = BLOCKS.register(
			"precision_assembler",
			() -> new PrecisionAssemblerBlock(BlockBehaviour.Properties.of()
					.mapColor(MapColor.METAL)
					.strength(4.0F)
					.sound(SoundType.METAL)
					.requiresCorrectToolForDrops()));
	/**
	 * registerSimpleBlockItem reuses the block's registry name, so the item id is also
	 * "precision_assembler".
	 */
	public static final DeferredItem<BlockItem> PRECISION_ASSEMBLER_ITEM =
			ITEMS.registerSimpleBlockItem(PRECISION_ASSEMBLER, new Item.Properties());

	/** Persistent, network-synced data carried by an assembly piece. */
	public static final DeferredHolder<DataComponentType<?>, DataComponentType<AssemblyPieceData>> PIECE_DATA =
			COMPONENTS.register("assembly_piece", () -> DataComponentType.<AssemblyPieceData>builder()
					.persistent(AssemblyPieceData.CODEC)
					.networkSynchronized(AssemblyPieceData.STREAM_CODEC)
					.build());
	/**
	 * Caps each stack at 16 pieces.
	 */
	public static final DeferredItem<AssemblyPieceItem> ASSEMBLY_PIECE = ITEMS.register("assembly_piece",
			() -> new AssemblyPieceItem(new Item.Properties().stacksTo(16)));
	/**
	 * Plain item with default properties and no behaviour of its own.
	 */
	public static final DeferredItem<Item> DAMAGED_PIECE = ITEMS.registerSimpleItem("damaged_piece");

	// Logic chips, each bound to the machine item it unlocks.

	public static final DeferredItem<LogicChipItem> LOGIC_CHIP_SMELTING_FOUNDRY = ITEMS.register(
			"logic_chip_smelting_foundry",
			() -> new LogicChipItem(new Item.Properties(), SmeltingFoundryRegistry.ITEM));
	/**
	 * This chip's target comes from ModItems, while the other chips point at each machine's own
	 * registry.
	 */
	public static final DeferredItem<LogicChipItem> LOGIC_CHIP_IMAG_SQUEEZER = ITEMS.register(
			"logic_chip_imag_squeezer",
			() -> new LogicChipItem(new Item.Properties(), ModItems.IMAG_SQUEEZER));
	public static final DeferredItem<LogicChipItem> LOGIC_CHIP_ITEM_REPAIRER = ITEMS.register(
			"logic_chip_item_repairer",
			() -> new LogicChipItem(new Item.Properties(), ItemRepairerRegistry.ITEM));
	public static final DeferredItem<LogicChipItem> LOGIC_CHIP_REST_POD = ITEMS.register(
			"logic_chip_rest_pod",
			() -> new LogicChipItem(new Item.Properties(), RestPodRegistry.ITEM));
	public static final DeferredItem<LogicChipItem> LOGIC_CHIP_IMAG_TUBE = ITEMS.register(
			"logic_chip_imag_tube",
			() -> new LogicChipItem(new Item.Properties(), ImagTubeRegistry.ITEM));
	public static final DeferredItem<LogicChipItem> LOGIC_CHIP_FOOD_CLONER = ITEMS.register(
			"logic_chip_food_cloner",
			() -> new LogicChipItem(new Item.Properties(), FoodClonerRegistry.ITEM));
	public static final DeferredItem<LogicChipItem> LOGIC_CHIP_AUTO_BREEDER = ITEMS.register(
			"logic_chip_auto_breeder",
			() -> new LogicChipItem(new Item.Properties(), AutoBreederRegistry.ITEM));
	public static final DeferredItem<LogicChipItem> LOGIC_CHIP_IMAG_ANTENNA = ITEMS.register(
			"logic_chip_imag_antenna",
			() -> new LogicChipItem(new Item.Properties(), ImagAntennaRegistry.ITEM));

	/**
	 * PRECISION_ASSEMBLER.get() sits inside the supplier because the block exists only once block
	 * registration has run. Called while the class initializes, it would fail. build(null) passes
	 * no data-fixer type.
	 */
	public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<PrecisionAssemblerBlockEntity>> BLOCK_ENTITY =
			BLOCK_ENTITIES.register("precision_assembler", () -> BlockEntityType.Builder.of(
					PrecisionAssemblerBlockEntity::new, PRECISION_ASSEMBLER.get()).build(null));
	/**
	 * IMenuTypeExtension.create builds a menu type whose client factory also receives the extra
	 * buffer sent on opening, so PrecisionAssemblerMenu::new must accept that buffer.
	 */
	public static final DeferredHolder<MenuType<?>, MenuType<PrecisionAssemblerMenu>> MENU =
			MENUS.register("precision_assembler", () -> IMenuTypeExtension.create(PrecisionAssemblerMenu::new));

	/**
	 * RecipeType.simple uses the given id as its name, and that id matches this entry's registry
	 * name "bribevan:precision_assembly".
	 */
	public static final DeferredHolder<RecipeType<?>, RecipeType<PrecisionAssemblyRecipe>> RECIPE_TYPE =
			RECIPE_TYPES.register("precision_assembly",
					() -> RecipeType.simple(ResourceLocation.fromNamespaceAndPath(
							"bribevan", "precision_assembly")));
	/**
	 * The constructor reference serves as the supplier, so one Serializer instance is created when
	 * the serializer registry fires.
	 */
	public static final DeferredHolder<RecipeSerializer<?>, PrecisionAssemblyRecipe.Serializer> RECIPE_SERIALIZER =
			RECIPE_SERIALIZERS.register("precision_assembly", PrecisionAssemblyRecipe.Serializer::new);

	private PrecisionAssemblerRegistry() {
	}

	/**
	 * Must be called with the mod event bus, not the game bus, because both the deferred registers
	 * and RegisterCapabilitiesEvent fire there.
	 */
	public static void register(IEventBus modEventBus) {
		BLOCKS.register(modEventBus);
		ITEMS.register(modEventBus);
		COMPONENTS.register(modEventBus);
		BLOCK_ENTITIES.register(modEventBus);
		MENUS.register(modEventBus);
		RECIPE_TYPES.register(modEventBus);
		RECIPE_SERIALIZERS.register(modEventBus);
		// The capability event fires after registration, so BLOCK_ENTITY.get() is already bound
		// when the listener runs.
		modEventBus.addListener(PrecisionAssemblerRegistry::registerCapabilities);
	}

	/**
	 * Each provider answers a capability query for one assembler block entity. side is the face
	 * being queried and is passed straight to the block entity, which decides per side what to
	 * expose.
	 */
	private static void registerCapabilities(RegisterCapabilitiesEvent event) {
		event.registerBlockEntity(
				Capabilities.ItemHandler.BLOCK,
				BLOCK_ENTITY.get(),
				(blockEntity, side) -> blockEntity.getItemHandler(side));
		event.registerBlockEntity(
				Capabilities.FluidHandler.BLOCK,
				BLOCK_ENTITY.get(),
				(blockEntity, side) -> blockEntity.getFluidHandler(side));
		// getEnergy supplies the storage that EnergyCapabilities wraps for this block entity type.
		EnergyCapabilities.registerBlock(event, BLOCK_ENTITY.get(), PrecisionAssemblerBlockEntity::getEnergy);
		// Direct energy input goes through the storage's addEnergy.
		EnergyCapabilities.registerDirect(event, BLOCK_ENTITY.get(), be -> be.getEnergy()::addEnergy);
	}
}
