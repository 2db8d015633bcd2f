/*
 * Registers every item under the "bribevan" namespace through one deferred item register: plain
 * materials, food, tools, block items wrapping blocks from ModBlocks, a fluid bucket and one chip
 * item per terminal app. Suppliers call get() on block and fluid holders lazily, so those holders
 * must already be bound when the item registry is filled. The app chip helper both registers an
 * item and records it in a list that appChips exposes. register hands the whole set to the mod bus
 * and must run during mod construction.
 */
package com.bribevan.registry;

import com.bribevan.block.DeveloperBlock;
import com.bribevan.block.DeveloperBlockItem;
import com.bribevan.block.WindGenBlockItem;
import com.bribevan.item.AppChipItem;
import com.bribevan.item.CoinItem;
import com.bribevan.item.DeveloperPortableItem;
import com.bribevan.item.EnergyUnitItem;
import com.bribevan.item.InductionFactorItem;
import com.bribevan.item.MagHookItem;
import com.bribevan.item.MatterUnitItem;
import com.bribevan.item.SilbarnItem;
import com.bribevan.item.TerminalInstallerItem;
import com.bribevan.item.TutorialItem;
import com.bribevan.terminal.TerminalApp;
import com.bribevan.terminal.TerminalApps;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.BucketItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemNameBlockItem;
import net.minecraft.world.item.Items;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModItems {

    private ModItems() {}

    /**
     * Creating the register only collects entries; nothing exists in the game registry until
     * register(modEventBus) attaches it, and calling get() on any DeferredItem before then fails
     * because the holder is unbound.
     */
    private static final DeferredRegister.Items ITEMS =
            DeferredRegister.createItems("bribevan");

    public static final DeferredItem<DeveloperPortableItem> DEVELOPER_PORTABLE = ITEMS.register(
            "developer_portable",
            () -> new DeveloperPortableItem(new Item.Properties()));

    /**
     * The block is looked up inside the supplier rather than in the field initializer because
     * ModBlocks holders are only bound once the block registry has been filled; both developer
     * items share DeveloperBlockItem and differ only in the block they place.
     */
    public static final DeferredItem<DeveloperBlockItem> DEVELOPER_NORMAL = ITEMS.register(
            "developer_normal",
            () -> new DeveloperBlockItem(
                    ModBlocks.DEVELOPER_NORMAL.get(),
                    new Item.Properties()));

    public static final DeferredItem<DeveloperBlockItem> DEVELOPER_ADVANCED = ITEMS.register(
            "developer_advanced",
            () -> new DeveloperBlockItem(
                    ModBlocks.DEVELOPER_ADVANCED.get(),
                    new Item.Properties()));

    public static final DeferredItem<CoinItem> COIN = ITEMS.register(
            "coin", () -> new CoinItem(new Item.Properties()));

    public static final DeferredItem<SilbarnItem> SILBARN = ITEMS.register(
            "silbarn", () -> new SilbarnItem(new Item.Properties()));

    public static final DeferredItem<MagHookItem> MAG_HOOK = ITEMS.register(
            "mag_hook", () -> new MagHookItem(new Item.Properties()));

    /**
     * stacksTo(1) keeps installers and tutorials unstackable, while app chips, induction factors
     * and matter units stack to 16.
     */
    public static final DeferredItem<TerminalInstallerItem> TERMINAL_INSTALLER = ITEMS.register(
            "terminal_installer", () -> new TerminalInstallerItem(new Item.Properties().stacksTo(1)));

    public static final DeferredItem<TutorialItem> TUTORIAL = ITEMS.register(
            "tutorial", () -> new TutorialItem(new Item.Properties().stacksTo(1)));

    // ====================================================================================
    // App Chips — 终端 APP 芯片
    // ====================================================================================

    /** 已注册的 APP 芯片（按注册顺序）。 */
    private static final List<DeferredItem<AppChipItem>> APP_CHIPS = new ArrayList<>();

    /**
     * Registers a chip for the given app and appends its holder to APP_CHIPS in registration
     * order. The list field must stay declared above the chip constants below, because static
     * initializers run top to bottom and a list declared later would still be null when appChip
     * first runs.
     */
    private static DeferredItem<AppChipItem> appChip(TerminalApp app) {
        // Only the path of the app id becomes the item name, so an app whose id path is music
        // gives app_chip_music; every app passed here needs a distinct path, since the register
        // rejects duplicate names.
        DeferredItem<AppChipItem> di = ITEMS.register(
                "app_chip_" + app.id().getPath(),
                () -> new AppChipItem(app, new Item.Properties().stacksTo(16)));
        // The holder is added at class load, before the item itself exists, so callers of appChips
        // must still wait for registration before calling get() on the stored holders.
        APP_CHIPS.add(di);
        return di;
    }

    /**
     * Adding a chip for another app only needs one more constant here; it then shows up in
     * appChips without further changes.
     */
    public static final DeferredItem<AppChipItem> APP_CHIP_SKILL_TREE    = appChip(TerminalApps.SKILL_TREE);
    public static final DeferredItem<AppChipItem> APP_CHIP_ENDER_CHEST   = appChip(TerminalApps.ENDER_CHEST);
    public static final DeferredItem<AppChipItem> APP_CHIP_MUSIC         = appChip(TerminalApps.MUSIC);
    public static final DeferredItem<AppChipItem> APP_CHIP_FREQ_TRANSMITTER = appChip(TerminalApps.FREQ_TRANSMITTER);

    /** 已注册的所有 APP 芯片（不可变视图）。 */
    public static List<DeferredItem<AppChipItem>> appChips() {
        // The view is read-only and backed by the same list, so it reflects every chip added
        // during class initialization and throws on any attempt to modify it.
        return Collections.unmodifiableList(APP_CHIPS);
    }

    public static final DeferredItem<InductionFactorItem> INDUCTION_FACTOR = ITEMS.register(
            "induction_factor", () -> new InductionFactorItem(new Item.Properties().stacksTo(16)));

    // ====================================================================================
    // Materials
    // ====================================================================================

    public static final DeferredItem<Item> NEEDLE                = ITEMS.registerSimpleItem("needle");
    /**
     * registerSimpleItem builds a plain Item with default properties under the given name.
     */
    public static final DeferredItem<Item> CONSTRAINT_INGOT      = ITEMS.registerSimpleItem("constraint_ingot");
    public static final DeferredItem<Item> CONSTRAINT_PLATE      = ITEMS.registerSimpleItem("constraint_plate");
    public static final DeferredItem<Item> IMAG_SILICON_INGOT    = ITEMS.registerSimpleItem("imag_silicon_ingot");
    public static final DeferredItem<Item> RAW_CONSTRAINT_METAL  = ITEMS.registerSimpleItem("raw_constraint_metal");
    public static final DeferredItem<Item> RAW_IMAG_SILICON      = ITEMS.registerSimpleItem("raw_imag_silicon");
    public static final DeferredItem<Item> WAFER                 = ITEMS.registerSimpleItem("wafer");
    public static final DeferredItem<Item> IMAG_SILICON_PIECE    = ITEMS.registerSimpleItem("imag_silicon_piece");
    public static final DeferredItem<Item> CRYSTAL_LOW           = ITEMS.registerSimpleItem("crystal_low");
    public static final DeferredItem<Item> CRYSTAL_NORMAL        = ITEMS.registerSimpleItem("crystal_normal");
    public static final DeferredItem<Item> CRYSTAL_PURE          = ITEMS.registerSimpleItem("crystal_pure");
    public static final DeferredItem<Item> RESO_CRYSTAL          = ITEMS.registerSimpleItem("reso_crystal");
    public static final DeferredItem<Item> REINFORCED_IRON_PLATE = ITEMS.registerSimpleItem("reinforced_iron_plate");
    public static final DeferredItem<Item> DATA_CHIP             = ITEMS.registerSimpleItem("data_chip");
    public static final DeferredItem<Item> CALC_CHIP             = ITEMS.registerSimpleItem("calc_chip");
    public static final DeferredItem<Item> INFO_COMPONENT        = ITEMS.registerSimpleItem("info_component");
    public static final DeferredItem<Item> BRAIN_COMPONENT       = ITEMS.registerSimpleItem("brain_component");
    public static final DeferredItem<Item> RESONANCE_COMPONENT   = ITEMS.registerSimpleItem("resonance_component");
    public static final DeferredItem<Item> ENERGY_CONVERT_COMPONENT = ITEMS.registerSimpleItem("energy_convert_component");
    public static final DeferredItem<Item> WINDGEN_FAN           = ITEMS.registerSimpleItem("windgen_fan");

    /**
     * All three energy units share EnergyUnitItem; the base one uses the single-argument
     * constructor, while the high and mega tiers pass two extra integers, each tier doubling both
     * values of the one before (20000 and 40, then 40000 and 80).
     */
    public static final DeferredItem<EnergyUnitItem> ENERGY_UNIT      = ITEMS.register("energy_unit", () -> new EnergyUnitItem(new Item.Properties().stacksTo(1)));
    public static final DeferredItem<EnergyUnitItem> ENERGY_UNIT_HIGH = ITEMS.register("energy_unit_high", () -> new EnergyUnitItem(new Item.Properties().stacksTo(1), 20000, 40));
    public static final DeferredItem<EnergyUnitItem> ENERGY_UNIT_MEGA = ITEMS.register("energy_unit_mega", () -> new EnergyUnitItem(new Item.Properties().stacksTo(1), 40000, 80));

    // ---- Block items ----

    public static final DeferredItem<BlockItem> CONSTRAINT_METAL =
            ITEMS.registerSimpleBlockItem(ModBlocks.CONSTRAINT_METAL);
    /**
     * registerSimpleBlockItem takes the item name from the block holder's registry name and builds
     * a BlockItem with default properties, so these item names always match their blocks.
     */
    public static final DeferredItem<BlockItem> CONSTRAINT_BLOCK =
            ITEMS.registerSimpleBlockItem(ModBlocks.CONSTRAINT_BLOCK);
    public static final DeferredItem<BlockItem> CRYSTAL_ORE =
            ITEMS.registerSimpleBlockItem(ModBlocks.CRYSTAL_ORE);
    public static final DeferredItem<BlockItem> IMAGSIL_ORE =
            ITEMS.registerSimpleBlockItem(ModBlocks.IMAGSIL_ORE);
    public static final DeferredItem<BlockItem> RESO_ORE =
            ITEMS.registerSimpleBlockItem(ModBlocks.RESO_ORE);

    /** 深板岩变种方块。 */
    public static final DeferredItem<BlockItem> DEEPSLATE_CONSTRAINT_METAL =
            ITEMS.registerSimpleBlockItem(ModBlocks.DEEPSLATE_CONSTRAINT_METAL);
    public static final DeferredItem<BlockItem> DEEPSLATE_CRYSTAL_ORE =
            ITEMS.registerSimpleBlockItem(ModBlocks.DEEPSLATE_CRYSTAL_ORE);
    public static final DeferredItem<BlockItem> DEEPSLATE_IMAGSIL_ORE =
            ITEMS.registerSimpleBlockItem(ModBlocks.DEEPSLATE_IMAGSIL_ORE);
    public static final DeferredItem<BlockItem> DEEPSLATE_RESO_ORE =
            ITEMS.registerSimpleBlockItem(ModBlocks.DEEPSLATE_RESO_ORE);
    public static final DeferredItem<BlockItem> MACHINE_FRAME =
            ITEMS.registerSimpleBlockItem(ModBlocks.MACHINE_FRAME);

    /** 相位液桶。 */
    public static final DeferredItem<BucketItem> PHASE_LIQUID_BUCKET = ITEMS.register(
            "phase_liquid_bucket",
            () -> new BucketItem(
                    ModFluids.PHASE_LIQUID.get(),
                    new Item.Properties()
                            .craftRemainder(Items.BUCKET)
                            .stacksTo(1)));

    /**
     * Both matter units share MatterUnitItem and differ only in the boolean constructor argument,
     * false here and true for the phase liquid variant.
     */
    public static final DeferredItem<MatterUnitItem> MATTER_UNIT =
            ITEMS.register("matter_unit", () -> new MatterUnitItem(false, new Item.Properties().stacksTo(16)));

    public static final DeferredItem<MatterUnitItem> MATTER_UNIT_PHASE_LIQUID =
            ITEMS.register("matter_unit_phase_liquid", () -> new MatterUnitItem(true, new Item.Properties().stacksTo(16)));

    public static final DeferredItem<BlockItem> IMAG_FUSOR =
            ITEMS.registerSimpleBlockItem(ModBlocks.IMAG_FUSOR);

    public static final DeferredItem<BlockItem> SOLAR_GEN =
            ITEMS.registerSimpleBlockItem(ModBlocks.SOLAR_GEN);

    public static final DeferredItem<BlockItem> IMAG_SQUEEZER =
            ITEMS.registerSimpleBlockItem(ModBlocks.IMAG_SQUEEZER);

    public static final DeferredItem<BlockItem> PHASE_GEN =
            ITEMS.registerSimpleBlockItem(ModBlocks.PHASE_GEN);

    public static final DeferredItem<BlockItem> CAT_ENGINE =
            ITEMS.registerSimpleBlockItem(ModBlocks.CAT_ENGINE);

    // ---- WindGen Machine ----
    /** 风力发电机底座 */
    public static final DeferredItem<WindGenBlockItem> WINDGEN_BASE =
            ITEMS.register("windgen_base",
                    () -> new WindGenBlockItem(
                            ModBlocks.WINDGEN_BASE.get(),
                            new Item.Properties()));

    /**
     * The pillar uses a plain BlockItem, while the base and main parts use WindGenBlockItem.
     */
    public static final DeferredItem<BlockItem> WINDGEN_PILLAR =
            ITEMS.registerSimpleBlockItem(ModBlocks.WINDGEN_PILLAR);

    /**
     * As with the developer blocks, ModBlocks.WINDGEN_MAIN is resolved inside the supplier so it
     * is read only after blocks are registered.
     */
    public static final DeferredItem<WindGenBlockItem> WINDGEN_MAIN =
            ITEMS.register("windgen_main",
                    () -> new WindGenBlockItem(
                            ModBlocks.WINDGEN_MAIN.get(),
                            new Item.Properties()));

    /** Seed item that places the imag plant block. */
    public static final DeferredItem<ItemNameBlockItem> IMAG_SEED = ITEMS.register(
            "imag_seed",
            () -> new ItemNameBlockItem(ModBlocks.IMAG_PLANT.get(), new Item.Properties()));

    /**
     * Registered without food properties, unlike the two roots below.
     */
    public static final DeferredItem<Item> IMAG_PEAR = ITEMS.registerSimpleItem("imag_pear");

    /**
     * Eating restores 4 hunger points; saturation is nutrition times modifier times two, so 4 ×
     * 0.3 × 2 = 2.4.
     */
    public static final DeferredItem<Item> IMAG_ROOT = ITEMS.registerSimpleItem("imag_root", new Item.Properties()
            .food(new FoodProperties.Builder().nutrition(4).saturationModifier(0.3f).build()));

    /**
     * The cooked root doubles both inputs, giving 8 nutrition and 8 × 0.6 × 2 = 9.6 saturation.
     */
    public static final DeferredItem<Item> COOKED_IMAG_ROOT = ITEMS.registerSimpleItem("cooked_imag_root", new Item.Properties()
            .food(new FoodProperties.Builder().nutrition(8).saturationModifier(0.6f).build()));

    /**
     * Must be called once with the mod event bus during mod construction; without it every item
     * holder in this class stays unbound.
     */
    public static void register(IEventBus modEventBus) {
        ITEMS.register(modEventBus);
    }
}
