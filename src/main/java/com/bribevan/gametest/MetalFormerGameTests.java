/*
 * Game tests for the metal former machine, run against an empty structure in the "bribevan"
 * namespace. Some tests only query the recipe table through MetalFormerRecipes.find and compare
 * the result item, its count and the number of inputs used per run. Others place a real machine
 * with place, which charges it with 3000 energy, fill input slot 0, and wait with succeedWhen
 * until the tick loop fills output slot 1. The tests share no state except the fixed FORMER
 * position. check ends a test at its first false condition through helper.fail, so later steps run
 * only after every earlier check has held.
 */
package com.bribevan.gametest;

import com.bribevan.assembler.PrecisionAssemblerRegistry;
import com.bribevan.metalformer.MetalFormerBlockEntity;
import com.bribevan.metalformer.MetalFormerMenu;
import com.bribevan.metalformer.MetalFormerMode;
import com.bribevan.metalformer.MetalFormerRecipes;
import com.bribevan.metalformer.MetalFormerRegistry;
import com.bribevan.registry.ModItems;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.HopperBlock;
import net.minecraft.world.level.block.entity.HopperBlockEntity;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;
import net.neoforged.neoforge.items.IItemHandler;

/**
 * With template prefixing off, the template name "empty" is looked up directly in the "bribevan"
 * namespace instead of being prefixed with this class's name.
 */
@GameTestHolder("bribevan")
@PrefixGameTestTemplate(false)
public class MetalFormerGameTests {

    /**
     * Name of the shared structure template for every test here; the tests place the machines and
     * the hopper into it themselves.
     */
    private static final String EMPTY = "empty";

    /** Where the metal former is placed, relative to the test structure. */
    private static final BlockPos FORMER = new BlockPos(1, 2, 1);

    /** Every expected metal former recipe - a missing one fails {@link #allRecipesLoad}. */
    private static final List<String> IDS = List.of(
            "incise/wafer", "incise/imag_silicon_piece", "incise/needle_from_plate", "incise/needle_from_rail",
            "etch/calc_chip", "etch/silbarn",
            "plate/reinforced_iron_plate", "plate/constraint_plate", "plate/coin",
            "refine/imag_silicon_from_raw", "refine/imag_silicon_from_ore",
            "refine/constraint_from_raw", "refine/constraint_from_ore",
            "refine/iron_from_raw", "refine/iron_from_ore",
            "refine/gold_from_raw", "refine/gold_from_ore",
            "refine/copper_from_raw", "refine/copper_from_ore",
            "refine/reso_crystal", "refine/crystal_low", "refine/damaged_piece");

    /** All metal former recipes and the crafting recipe of the machine itself are loaded. */
    @GameTest(template = EMPTY)
    public static void allRecipesLoad(GameTestHelper helper) {
        RecipeManager manager = helper.getLevel().getRecipeManager();

        // Every missing id is gathered before failing, so a single failure message names all of
        // them instead of only the first.
        List<String> missing = new ArrayList<>();
        for (String id : IDS) {
            // Each id is checked for existence under the "metal_former/" path and for having the
            // metal former recipe type, so a recipe with the right id but a different type still
            // counts as missing.
            if (manager.byKey(ResourceLocation.fromNamespaceAndPath("bribevan", "metal_former/" + id))
                    .filter(holder -> holder.value().getType() == MetalFormerRegistry.RECIPE_TYPE.get())
                    .isEmpty()) {
                missing.add(id);
            }
        }
        // The machine's own crafting recipe sits at the bare "metal_former" path and is checked
        // only for existence, not for its type.
        if (manager.byKey(ResourceLocation.fromNamespaceAndPath("bribevan", "metal_former")).isEmpty()) {
            missing.add("metal_former (crafting)");
        }
        // This check and the count check below work together: all 22 listed ids must be present
        // and they are distinct, so a total of exactly 22 recipes of this type rules out any
        // extras.
        check(helper, missing.isEmpty(), "missing recipes: " + missing);

        // No metal former recipes beyond the expected ones.
        check(helper, manager.getAllRecipesFor(MetalFormerRegistry.RECIPE_TYPE.get()).size() == IDS.size(),
                "unexpected number of metal former recipes");
        helper.succeed();
    }

    /** PLATE: an ingot in, a plate out, the ingot consumed. */
    @GameTest(template = EMPTY, timeoutTicks = 200)
    public static void plateTurnsConstraintIngotIntoPlate(GameTestHelper helper) {
        MetalFormerBlockEntity be = place(helper);
        // Set before the input is loaded so the first tick already sees PLATE; PLATE is also the
        // default mode, as menuButtonCyclesMode asserts.
        be.setMode(MetalFormerMode.PLATE);
        // Writing slot 0 directly skips the sided capability, which sidedItemCapability tests on
        // its own.
        be.getItems().setStackInSlot(0,
                new ItemStack(ModItems.CONSTRAINT_INGOT.get()));

        // At tick 30 the run must have started but not yet finished, so the recipe time has to
        // exceed 30 ticks; the 200-tick timeout is the upper bound.
        helper.runAfterDelay(30L, () -> {
            check(helper, be.getItems().getStackInSlot(1).isEmpty(),
                    "the plate must not be ready before the recipe time");
            check(helper, be.getProgress() > 0, "the machine should be working");
        });

        // succeedWhen re-runs this block every tick until both assertions pass or the timeout runs
        // out, so the assertions describe the final state, not the first tick.
        helper.succeedWhen(() -> {
            ItemStack out = be.getItems().getStackInSlot(1);
            helper.assertTrue(out.is(ModItems.CONSTRAINT_PLATE.get()) && out.getCount() == 1,
                    "expected 1 constraint plate, got " + out);
            // The input was a single ingot, so one run must leave slot 0 empty.
            helper.assertTrue(be.getItems().getStackInSlot(0).isEmpty(),
                    "the ingot should be consumed");
        });
    }

    /** The mode decides which recipe an input matches. */
    @GameTest(template = EMPTY)
    public static void modeChangesMatchingRecipe(GameTestHelper helper) {
        ItemStack wafer = new ItemStack(ModItems.WAFER.get());

        // The last two numbers are the result count and the inputs used per run: one wafer in
        // INCISE mode yields 4 imag silicon pieces.
        expect(helper, MetalFormerMode.INCISE, wafer, ModItems.IMAG_SILICON_PIECE.get(), 4, 1);
        expect(helper, MetalFormerMode.ETCH, wafer, ModItems.SILBARN.get(), 1, 1);
        // An empty Optional means no recipe, so the same wafer can match in two modes and in none
        // in a third.
        check(helper, find(helper, MetalFormerMode.PLATE, wafer).isEmpty(),
                "a wafer has no PLATE recipe");

        // The mode decides what a data chip turns into.
        ItemStack chip = new ItemStack(ModItems.DATA_CHIP.get());
        expect(helper, MetalFormerMode.ETCH, chip, ModItems.CALC_CHIP.get(), 1, 1);
        check(helper, find(helper, MetalFormerMode.REFINE, chip).isEmpty(),
                "a data chip has no REFINE recipe");

        expect(helper, MetalFormerMode.PLATE, new ItemStack(Items.IRON_INGOT),
                ModItems.REINFORCED_IRON_PLATE.get(), 1, 1);
        // Incising one imag silicon ingot gives 2 wafers, which are the input of the wafer cases
        // above.
        expect(helper, MetalFormerMode.INCISE, new ItemStack(ModItems.IMAG_SILICON_INGOT.get()),
                ModItems.WAFER.get(), 2, 1);
        helper.succeed();
    }

    /** Menu button 0 steps back, button 1 steps forward through the modes. */
    @GameTest(template = EMPTY)
    public static void menuButtonCyclesMode(GameTestHelper helper) {
        MetalFormerBlockEntity be = place(helper);
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        // Container id 1 is arbitrary. The menu is built directly on the block entity, so
        // clickMenuButton changes the entity's mode without any screen.
        MetalFormerMenu menu = new MetalFormerMenu(1, player.getInventory(), be);

        check(helper, be.getMode() == MetalFormerMode.PLATE, "default mode should be PLATE");
        // Button 1 steps forward, from the default PLATE to INCISE.
        menu.clickMenuButton(player, 1);
        check(helper, be.getMode() == MetalFormerMode.INCISE, "next should go to INCISE");
        // Two steps back: INCISE goes to PLATE, then PLATE wraps around to REFINE at the other end
        // of the cycle.
        menu.clickMenuButton(player, 0);
        menu.clickMenuButton(player, 0);
        check(helper, be.getMode() == MetalFormerMode.REFINE, "previous from PLATE should wrap to REFINE");
        // The menu's own getMode must report the entity's new mode after the clicks, not a value
        // taken when the menu was built.
        check(helper, menu.getMode() == MetalFormerMode.REFINE, "menu data should follow the block entity");
        helper.succeed();
    }

    /**
     * REFINE doubles raw metal, and refines an ore into 4 ingots in one go.
     */
    @GameTest(template = EMPTY)
    public static void refineRawDoublesAndOreQuadruples(GameTestHelper helper) {
        // --- raw metal -> 2 ---
        expect(helper, MetalFormerMode.REFINE, new ItemStack(Items.RAW_IRON),    Items.IRON_INGOT, 2, 1);
        expect(helper, MetalFormerMode.REFINE, new ItemStack(Items.RAW_GOLD),    Items.GOLD_INGOT, 2, 1);
        expect(helper, MetalFormerMode.REFINE, new ItemStack(Items.RAW_COPPER),  Items.COPPER_INGOT, 2, 1);

        // Mod metals.
        expect(helper, MetalFormerMode.REFINE, new ItemStack(ModItems.RAW_CONSTRAINT_METAL.get()),
                ModItems.CONSTRAINT_INGOT.get(), 2, 1);
        expect(helper, MetalFormerMode.REFINE, new ItemStack(ModItems.RAW_IMAG_SILICON.get()),
                ModItems.IMAG_SILICON_INGOT.get(), 2, 1);

        // --- ore -> 4 ---
        expect(helper, MetalFormerMode.REFINE, new ItemStack(Items.IRON_ORE),          Items.IRON_INGOT, 4, 1);
        // Deepslate variants give the same 4 ingots as the plain ore.
        expect(helper, MetalFormerMode.REFINE, new ItemStack(Items.DEEPSLATE_IRON_ORE), Items.IRON_INGOT, 4, 1);
        expect(helper, MetalFormerMode.REFINE, new ItemStack(Items.GOLD_ORE),          Items.GOLD_INGOT, 4, 1);
        expect(helper, MetalFormerMode.REFINE, new ItemStack(Items.DEEPSLATE_GOLD_ORE), Items.GOLD_INGOT, 4, 1);
        expect(helper, MetalFormerMode.REFINE, new ItemStack(Items.COPPER_ORE),         Items.COPPER_INGOT, 4, 1);
        expect(helper, MetalFormerMode.REFINE, new ItemStack(Items.DEEPSLATE_COPPER_ORE), Items.COPPER_INGOT, 4, 1);
        // CONSTRAINT_METAL and its deepslate variant act as the ore here, giving 4 ingots like
        // every other metal ore.
        expect(helper, MetalFormerMode.REFINE, new ItemStack(ModItems.CONSTRAINT_METAL.get()),
                ModItems.CONSTRAINT_INGOT.get(), 4, 1);
        expect(helper, MetalFormerMode.REFINE, new ItemStack(ModItems.IMAGSIL_ORE.get()),
                ModItems.IMAG_SILICON_INGOT.get(), 4, 1);
        expect(helper, MetalFormerMode.REFINE, new ItemStack(ModItems.DEEPSLATE_IMAGSIL_ORE.get()),
                ModItems.IMAG_SILICON_INGOT.get(), 4, 1);
        expect(helper, MetalFormerMode.REFINE, new ItemStack(ModItems.DEEPSLATE_CONSTRAINT_METAL.get()),
                ModItems.CONSTRAINT_INGOT.get(), 4, 1);

        // Ore costs twice the energy of raw metal.
        check(helper, find(helper, MetalFormerMode.REFINE, new ItemStack(Items.RAW_IRON)).get().energy() == 800,
                "raw costs 800 IF");
        // These checks call get() without a guard because expect has already proved the recipes
        // exist. The 3000 energy from place covers one ore run (1600) or three raw runs (3 × 800 =
        // 2400).
        check(helper, find(helper, MetalFormerMode.REFINE, new ItemStack(Items.IRON_ORE)).get().energy() == 1600,
                "ore costs 1600 IF");

        // A mod deepslate ore costs the same as a vanilla ore.
        check(helper, find(helper, MetalFormerMode.REFINE,
                        new ItemStack(ModItems.DEEPSLATE_IMAGSIL_ORE.get())).get().energy() == 1600,
                "mod ore costs 1600 IF");

        // Crystal ores refine into crystals.
        expect(helper, MetalFormerMode.REFINE, new ItemStack(ModItems.RESO_ORE.get()),
                ModItems.RESO_CRYSTAL.get(), 3, 1);
        // Crystal ores do not follow the metal ore rule of 4: reso ore gives 3 crystals, and
        // crystal ore gives 4.
        expect(helper, MetalFormerMode.REFINE, new ItemStack(ModItems.CRYSTAL_ORE.get()),
                ModItems.CRYSTAL_LOW.get(), 4, 1);

        // Other vanilla ores have no REFINE operation.
        for (Item ore : List.of(Items.DIAMOND_ORE, Items.EMERALD_ORE, Items.NETHER_QUARTZ_ORE,
                Items.LAPIS_ORE, Items.REDSTONE_ORE, Items.COAL_ORE,
                Items.DEEPSLATE_DIAMOND_ORE, Items.ANCIENT_DEBRIS, Items.NETHER_GOLD_ORE)) {
            // The ores cover the overworld, deepslate and the nether, so any broad ore match in
            // REFINE mode would fail here.
            check(helper, find(helper, MetalFormerMode.REFINE, new ItemStack(ore)).isEmpty(),
                    ore + " must have no REFINE operation");
        }

        // Ore is only handled in REFINE mode.
        check(helper, find(helper, MetalFormerMode.PLATE, new ItemStack(Items.IRON_ORE)).isEmpty(),
                "iron ore is only refined in REFINE mode");
        helper.succeed();
    }

    /**
     * The whole machine, not just the recipe table: one machine on ore, one on raw metal.
     */
    @GameTest(template = EMPTY, timeoutTicks = 300)
    public static void refineMachineWorksOnRawAndOre(GameTestHelper helper) {
        MetalFormerBlockEntity be = place(helper);
        be.setMode(MetalFormerMode.REFINE);
        // One iron ore means a single 1600-energy run, which 3000 energy covers, giving 4 ingots.
        be.getItems().setStackInSlot(0, new ItemStack(Items.IRON_ORE));
        be.getEnergy().setEnergy(3000);

        // A second machine on raw metal.
        BlockPos second = FORMER.east(2);
        // Two blocks east puts the second machine at (3, 2, 1) relative, with one block between
        // the two machines.
        MetalFormerBlockEntity be2 = place(helper, second);
        be2.setMode(MetalFormerMode.REFINE);
        // One raw constraint metal means one 800-energy run giving 2 ingots.
        be2.getItems().setStackInSlot(0,
                new ItemStack(ModItems.RAW_CONSTRAINT_METAL.get()));

        // Both outputs are asserted in the same block, so the test passes only once the slower
        // machine has also finished.
        helper.succeedWhen(() -> {
            ItemStack out = be.getItems().getStackInSlot(1);
            helper.assertTrue(out.is(Items.IRON_INGOT) && out.getCount() == 4,
                    "expected 4 iron ingots, got " + out);

            ItemStack out2 = be2.getItems().getStackInSlot(1);
            helper.assertTrue(out2.is(ModItems.CONSTRAINT_INGOT.get()) && out2.getCount() == 2,
                    "expected 2 constraint ingots, got " + out2);
        });
    }

    /**
     * 1 damaged piece -> 2 iron ingots in REFINE.
     */
    @GameTest(template = EMPTY, timeoutTicks = 300)
    public static void damagedPieceIsRecycledInRefineMode(GameTestHelper helper) {
        ItemStack damaged = new ItemStack(PrecisionAssemblerRegistry.DAMAGED_PIECE.get());
        // The recipe lookup comes first: one damaged piece is used per run and gives 2 iron
        // ingots.
        expect(helper, MetalFormerMode.REFINE, damaged, Items.IRON_INGOT, 2, 1);

        // Not something PLATE can make a plate out of.
        check(helper, find(helper, MetalFormerMode.PLATE, damaged).isEmpty(),
                "no PLATE recipe for a damaged piece");

        MetalFormerBlockEntity be = place(helper);
        be.setMode(MetalFormerMode.REFINE);
        // copyWithCount leaves the one-item stack used above unchanged. Two pieces make two runs
        // of one piece each, 2 × 2 = 4 ingots.
        be.getItems().setStackInSlot(0, damaged.copyWithCount(2));
        helper.succeedWhen(() -> {
            ItemStack out = be.getItems().getStackInSlot(1);
            helper.assertTrue(out.is(Items.IRON_INGOT) && out.getCount() == 4, // 2 pieces -> 4 ingots
                    "expected 4 iron ingots, got " + out);
            helper.assertTrue(be.getItems().getStackInSlot(0).isEmpty(),
                    "both damaged pieces should be used");
        });
    }

    /** Coins come from plates, needles from plates and from rails. */
    @GameTest(template = EMPTY)
    public static void coinAndNeedleRecipes(GameTestHelper helper) {
        ItemStack plate = new ItemStack(ModItems.REINFORCED_IRON_PLATE.get());

        // Coins need two plates: a single plate has no PLATE recipe.
        check(helper, find(helper, MetalFormerMode.PLATE, plate).isEmpty(),
                "one plate is not enough for coins");
        // Matching depends on stack size: one plate finds nothing, while two find the recipe that
        // uses 2 plates and gives 3 coins.
        expect(helper, MetalFormerMode.PLATE, plate.copyWithCount(2), ModItems.COIN.get(), 3, 2);

        // Six needles from a plate, two from a rail.
        expect(helper, MetalFormerMode.INCISE, plate, ModItems.NEEDLE.get(), 6, 1);
        // Both needle recipes use one input; the plate in INCISE mode is the same single-plate
        // stack that has no PLATE recipe.
        expect(helper, MetalFormerMode.INCISE, new ItemStack(Items.RAIL), ModItems.NEEDLE.get(), 2, 1);
        helper.succeed();
    }

    /** Four plates make six coins, end to end through the tick loop. */
    @GameTest(template = EMPTY, timeoutTicks = 300)
    public static void machineMakesCoins(GameTestHelper helper) {
        // No setMode call, so this relies on PLATE being the default mode.
        MetalFormerBlockEntity be = place(helper);
        // Two plates per run: a stack of four makes two runs.
        be.getItems().setStackInSlot(0,
                new ItemStack(ModItems.REINFORCED_IRON_PLATE.get(), 4));
        // Two runs of 3 coins each give 6 coins in the single output slot and use 2 × 2 = 4
        // plates, so the input must end empty.
        helper.succeedWhen(() -> {
            ItemStack out = be.getItems().getStackInSlot(1);
            helper.assertTrue(out.is(ModItems.COIN.get()) && out.getCount() == 6,
                    "expected 6 coins, got " + out);
            helper.assertTrue(be.getItems().getStackInSlot(0).isEmpty(),
                    "all plates should be used");
        });
    }

    /** Top and sides insert into the input, the bottom extracts the output. */
    @GameTest(template = EMPTY)
    public static void sidedItemCapability(GameTestHelper helper) {
        MetalFormerBlockEntity be = place(helper);
        be.setMode(MetalFormerMode.ETCH);
        // getCapability needs the absolute world position, not the structure-relative FORMER.
        BlockPos abs = helper.absolutePos(FORMER);

        // Each face is queried separately because the handler returned depends on the side.
        IItemHandler top = helper.getLevel().getCapability(Capabilities.ItemHandler.BLOCK, abs, Direction.UP);
        IItemHandler side = helper.getLevel().getCapability(Capabilities.ItemHandler.BLOCK, abs, Direction.NORTH);
        IItemHandler bottom = helper.getLevel().getCapability(Capabilities.ItemHandler.BLOCK, abs, Direction.DOWN);
        // The handlers are used below without null checks because a failed check here has already
        // ended the test.
        check(helper, top != null && side != null && bottom != null, "the capability should exist on every side");

        // Top and sides feed the input; the bottom takes the finished items out and will not accept
        // anything.
        check(helper, top.insertItem(0, new ItemStack(Items.IRON_INGOT, 3), false).isEmpty(),
                "top should accept items into the input");
        // Slot 0 of both the top and the side handler reaches the same machine input, so 3 + 2
        // ingots stack to 5.
        check(helper, side.insertItem(0, new ItemStack(Items.IRON_INGOT, 2), false).isEmpty(),
                "sides should accept items into the input");
        check(helper, be.getItems().getStackInSlot(0).getCount() == 5,
                "input should hold 5 ingots");

        // The input cannot be taken out again.
        check(helper, top.extractItem(0, 1, false).isEmpty(),
                "the input must not be extractable");
        // insertItem returns the part it did not insert, so a remainder of 1 means the whole ingot
        // was rejected.
        check(helper, bottom.insertItem(0, new ItemStack(Items.IRON_INGOT), false).getCount() == 1,
                "the bottom must not accept items");

        // The bottom hands out the finished items.
        be.getItems().setStackInSlot(1,
                new ItemStack(ModItems.COIN.get(), 2));
        // Slot 0 of the bottom handler is the machine's output slot 1; asking for 64 takes the 2
        // coins that are there.
        ItemStack taken = bottom.extractItem(0, 64, false);
        check(helper, taken.is(ModItems.COIN.get()) && taken.getCount() == 2,
                "bottom should extract the output");
        helper.succeed();
    }
    
    /** A hopper above the former feeds its input. */
    @GameTest(template = EMPTY, timeoutTicks = 300)
    public static void hopperFeedsInput(GameTestHelper helper) {
        MetalFormerBlockEntity be = place(helper);
        // A hopper pointed down into the top of the former.
        BlockPos hopperPos = FORMER.above();
        // FACING DOWN makes the hopper push into the block below it. That is the former's top
        // face, which feeds the input as sidedItemCapability shows.
        helper.setBlock(hopperPos, Blocks.HOPPER.defaultBlockState()
                .setValue(HopperBlock.FACING, Direction.DOWN));
        // The pattern match both checks that a hopper block entity exists and binds it for
        // loading.
        if (helper.getBlockEntity(hopperPos) instanceof HopperBlockEntity hopper) {
            hopper.setItem(0, new ItemStack(Items.IRON_INGOT, 2));
        } else {
            helper.fail("hopper block entity missing");
            return;
        }

        // Two iron ingots make two reinforced plates in the default PLATE mode.
        helper.succeedWhen(() -> {
            // Each ingot is one PLATE run giving one reinforced plate, so two ingots end as 2
            // plates in the output.
            ItemStack out = be.getItems().getStackInSlot(1);
            helper.assertTrue(out.is(ModItems.REINFORCED_IRON_PLATE.get()) && out.getCount() == 2,
                    "expected 2 reinforced plates from the hopper's ingots, got " + out);
        });
    }

    /**
     * Places a charged machine at the default FORMER position.
     */
    private static MetalFormerBlockEntity place(GameTestHelper helper) {
        return place(helper, FORMER);
    }

    private static MetalFormerBlockEntity place(GameTestHelper helper, BlockPos pos) {
        // setBlock takes a structure-relative position; the block entity comes into being together
        // with the block.
        helper.setBlock(pos, MetalFormerRegistry.METAL_FORMER.get().defaultBlockState());
        if (helper.getBlockEntity(pos) instanceof MetalFormerBlockEntity be) {
            // Charged up front so the tests do not wait for energy.
            be.getEnergy().setEnergy(3000);
            return be;
        }
        // Throwing here ends the test with an error when the block did not produce a metal former
        // block entity.
        throw new IllegalStateException("metal former block entity missing at " + pos);
    }

    private static Optional<MetalFormerRecipes.Operation> find(GameTestHelper helper,
            MetalFormerMode mode, ItemStack input) {
        // This is a recipe lookup only, with no machine in the world involved.
        return MetalFormerRecipes.find(helper.getLevel(), mode, input);
    }

    /**
     * count is the expected size of the result stack, and consumed is the number of input items
     * used in one run.
     */
    private static void expect(GameTestHelper helper, MetalFormerMode mode, ItemStack input,
            Item result, int count, int consumed) {
        Optional<MetalFormerRecipes.Operation> op = find(helper, mode, input);
        check(helper, op.isPresent(), mode + " should have a recipe for " + input);
        // op.get() is reached only when a recipe was found, because a failed check above has
        // already ended the test.
        ItemStack out = op.get().result();
        check(helper, out.is(result) && out.getCount() == count,
                mode + " " + input + " should give " + count + " " + result + ", got " + out);
        check(helper, op.get().inputCount() == consumed,
                mode + " " + input + " should consume " + consumed);
    }

    /**
     * Fails with the message when the condition is false. GameTestHelper.fail throws, so nothing
     * after a failing check runs.
     */
    private static void check(GameTestHelper helper, boolean condition, String message) {
        if (!condition) {
            helper.fail(message);
        }
    }
}
