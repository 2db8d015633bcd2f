/*
 * Game tests for the item repairer: each one places the machine at a fixed spot with a given
 * amount of energy and phase liquid, feeds it damaged items, and checks repair progress, resource
 * use, slot access per side, reported state and the recipes that make it. The helpers fix the slot
 * layout the tests rely on: inputs 0–3, the work slot 4 and outputs 5–8. Timed checks either poll
 * each tick through succeedWhen or run at fixed ticks, while the pause tests use sequences that
 * refill a resource partway through. The exact-cost checks assume 20 energy and 1 liquid per point
 * of damage.
 */
package com.bribevan.gametest;

import com.bribevan.assembler.AssemblyInput;
import com.bribevan.assembler.PrecisionAssemblerBlockEntity;
import com.bribevan.assembler.PrecisionAssemblerRegistry;
import com.bribevan.assembler.PrecisionAssemblyRecipe;
import com.bribevan.registry.ModFluids;
import com.bribevan.registry.ModItems;
import com.bribevan.repairer.ItemRepairerBlock;
import com.bribevan.repairer.ItemRepairerBlockEntity;
import com.bribevan.repairer.ItemRepairerRegistry;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.EnchantedBookItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentInstance;
import net.minecraft.world.item.enchantment.Enchantments;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;
import net.neoforged.neoforge.items.IItemHandler;

/** Проверки ремонтника предметов: ремонт, автоматизация, чипы и рецепты. */
@GameTestHolder("bribevan")
@PrefixGameTestTemplate(false)
public class ItemRepairerGameTests {
    /**
     * Because prefixing is turned off on the class, every test loads this template name exactly as
     * written.
     */
    private static final String EMPTY = "empty";

    /**
     * Position inside the test structure where each test puts the repairer; the WORKING block
     * state is also read from here.
     */
    private static final BlockPos POS = new BlockPos(1, 1, 1);
    /**
     * Id of the precision-assembly recipe expected to produce the repairer logic chip; it is used
     * both to look the recipe up and to compare against the holder that findMatch returns.
     */
    private static final ResourceLocation CHIP_RECIPE =
            ResourceLocation.fromNamespaceAndPath("bribevan", "precision_assembly/logic_chip_item_repairer");

    /**
     * helper.fail throws, so a failed check stops the rest of the test or lambda it runs in.
     */
    private static void check(GameTestHelper helper, boolean ok, String message) {
        if (!ok) helper.fail(message);
    }

    /**
     * Zero liquid skips the fill entirely, so the tank starts empty; energy is always set,
     * including to zero.
     */
    private static ItemRepairerBlockEntity place(GameTestHelper helper, int energy, int liquid) {
        helper.setBlock(POS, ItemRepairerRegistry.BLOCK.get().defaultBlockState());
        // The compiler does not know that helper.fail throws, so the explicit throw is what keeps
        // the pattern variable be in scope after the if.
        if (!(helper.getBlockEntity(POS) instanceof ItemRepairerBlockEntity be)) {
            helper.fail("item repairer block entity missing");
            throw new IllegalStateException();
        }
        // setEnergy replaces the stored amount instead of adding to it.
        be.getEnergy().setEnergy(energy);
        if (liquid > 0)
            be.getTank().fill(new FluidStack(ModFluids.PHASE_LIQUID.get(), liquid), IFluidHandler.FluidAction.EXECUTE);
        return be;
    }

    /**
     * Changes the given stack in place and returns that same stack, so calls can be nested inline.
     */
    private static ItemStack damaged(ItemStack stack, int damage) {
        stack.setDamageValue(damage);
        return stack;
    }

    /**
     * Output index 0–3 maps to slot 5–8; for example output(be, 3) reads slot 8.
     */
    private static ItemStack output(ItemRepairerBlockEntity be, int i) {
        return be.getItems().getStackInSlot(5 + i);
    }

    /**
     * Slot 4 holds the item currently being repaired.
     */
    private static ItemStack work(ItemRepairerBlockEntity be) {
        return be.getItems().getStackInSlot(4);
    }

    /**
     * Enchantments are looked up in the level's registries, so an unknown key fails the test by
     * throwing.
     */
    private static Holder<Enchantment> enchantment(GameTestHelper helper, ResourceKey<Enchantment> key) {
        return helper.getLevel().registryAccess().lookupOrThrow(Registries.ENCHANTMENT).getOrThrow(key);
    }

    /**
     * Traced cost: 100 damage × 20 = 2000 energy, leaving 18000, and 100 × 1 = 100 liquid, leaving
     * 900. The 400-tick timeout gives the full repair time to finish.
     */
    @GameTest(template = EMPTY, timeoutTicks = 400)
    public static void repairsIronPickaxeWithExactCost(GameTestHelper helper) {
        final int energy = 20_000;
        final int liquid = 1000;
        final int damage = 100;
        ItemRepairerBlockEntity be = place(helper, energy, liquid);
        ItemStack pick = damaged(new ItemStack(Items.IRON_PICKAXE), damage);
        // A nonzero anvil repair cost is set so the test can show the machine keeps it unchanged.
        pick.set(DataComponents.REPAIR_COST, 7);
        // A real (non-simulated) insert into input 0 from the top; an empty remainder means the
        // whole stack was accepted.
        ItemStack left = be.getItemHandler(Direction.UP).insertItem(0, pick, false);
        check(helper, left.isEmpty(), "a damaged iron pickaxe must go in from the top");

        // By tick 20 the pickaxe should be partway through: in the work slot, WORKING set, and
        // with some damage already removed.
        helper.runAtTickTime(20L, () -> {
            check(helper, work(be).is(Items.IRON_PICKAXE), "the pickaxe should be in the work slot");
            check(helper, helper.getBlockState(POS).getValue(ItemRepairerBlock.WORKING), "should be working");
            check(helper, work(be).getDamageValue() < damage, "should be repairing");
        });
        // succeedWhen reruns this block every tick until all assertions pass or the timeout runs
        // out, so a failed assertTrue here just means try again.
        helper.succeedWhen(() -> {
            ItemStack out = output(be, 0);
            helper.assertTrue(out.is(Items.IRON_PICKAXE), "pickaxe not in the output yet");
            helper.assertTrue(out.getDamageValue() == 0,
                    "pickaxe should be whole, damage " + out.getDamageValue());
            helper.assertTrue(out.getOrDefault(DataComponents.REPAIR_COST, 0) == 7,
                    "anvil repair cost must not change: " + out.get(DataComponents.REPAIR_COST));
            helper.assertTrue(work(be).isEmpty(), "work slot should be empty");
            helper.assertTrue(be.getEnergy().getEnergyStored() == energy - damage * 20,
                    "energy used wrong: " + be.getEnergy().getEnergyStored());
            helper.assertTrue(be.getTank().getFluidAmount() == liquid - damage * 1,
                    "liquid used wrong: " + be.getTank().getFluidAmount());
            // Simulated extraction, so the repaired pickaxe stays in slot 5 while the check proves
            // the bottom face will hand it out.
            ItemStack pulled = be.getItemHandler(Direction.DOWN).extractItem(5, 1, true);
            helper.assertTrue(pulled.is(Items.IRON_PICKAXE), "a hopper below must take the repaired item");
        });
    }

    /**
     * isRepairable is checked directly first and then through each side's handler, with energy and
     * liquid at zero so nothing gets processed meanwhile.
     */
    @GameTest(template = EMPTY)
    public static void acceptsOnlyDamagedMendingItems(GameTestHelper helper) {
        ItemRepairerBlockEntity be = place(helper, 0, 0);
        RegistryAccess registries = helper.getLevel().registryAccess();

        // Broken items without Mending are refused.
        ItemStack wolfArmor = damaged(new ItemStack(Items.WOLF_ARMOR), 10);
        check(helper, wolfArmor.isDamaged(), "test setup: wolf armor should be damaged");
        check(helper, !ItemRepairerBlockEntity.isRepairable(wolfArmor, registries),
                "wolf armor does not accept Mending");
        ItemStack whole = new ItemStack(Items.IRON_PICKAXE);
        check(helper, !ItemRepairerBlockEntity.isRepairable(whole, registries),
                "an undamaged item is not repairable");
        check(helper, !ItemRepairerBlockEntity.isRepairable(new ItemStack(Items.STICK), registries),
                "a stick is not repairable");
        ItemStack pick = damaged(new ItemStack(Items.IRON_PICKAXE), 5);
        check(helper, ItemRepairerBlockEntity.isRepairable(pick, registries), "a damaged pickaxe is repairable");
        check(helper, ItemRepairerBlockEntity.isRepairable(damaged(new ItemStack(Items.ELYTRA), 5), registries),
                "damaged elytra accept Mending");

        // Input slots refuse everything that Mending cannot repair; work stays automation-closed.
        for (Direction side : new Direction[]{Direction.UP, Direction.NORTH, null}) {
            IItemHandler handler = be.getItemHandler(side);
            for (int i = 0; i < 4; i++) {
                // A returned count of 1 means the whole single-item stack was rejected.
                check(helper, handler.insertItem(i,
                        wolfArmor.copy(), false).getCount() == 1,
                        "wolf armor must be refused (" + side + ")");
                check(helper, handler.insertItem(i,
                        whole.copy(), false).getCount() == 1,
                        "undamaged pickaxe must be refused (" + side + ")");
            }
            // Slot 4 refuses even a repairable pickaxe, so only the machine itself fills the work
            // slot.
            check(helper, handler.insertItem(4,
                    pick.copy(), false).getCount() == 1,
                    "nothing goes straight to the work slot (" + side + ")");
        }
        // Slot 0 is refused from below, so the bottom face only hands items out.
        IItemHandler bottom = be.getItemHandler(Direction.DOWN);
        check(helper, bottom.insertItem(0,
                pick.copy(), false).getCount() == 1,
                "the bottom does not take items in");
        // A side face accepts the same pickaxe the top, north and null handlers refused for slot
        // 4, which shows slot 0 from the sides is open.
        check(helper, be.getItemHandler(Direction.EAST).insertItem(
                0, pick.copy(), false).isEmpty(),
                "a damaged pickaxe goes in from the sides");
        // Every check above runs right away, so the test can pass at once.
        helper.succeed();
    }

    /**
     * The sword still moves from input 0 into the work slot with no energy, but no damage is
     * removed and no liquid is used until energy arrives at tick 20. After that, 10 damage uses 10
     * liquid: 1000 → 990.
     */
    @GameTest(template = EMPTY, timeoutTicks = 200)
    public static void pausesWithoutEnergy(GameTestHelper helper) {
        ItemRepairerBlockEntity be = place(helper, 0, 1000);
        be.getItems().setStackInSlot(0, damaged(new ItemStack(Items.DIAMOND_SWORD), 10));
        helper.startSequence()
                .thenExecuteAfter(20, () -> {
                    check(helper, work(be).is(Items.DIAMOND_SWORD) && work(be).getDamageValue() == 10,
                            "without energy the sword must wait untouched, got " + work(be));
                    check(helper, be.getState() == ItemRepairerBlockEntity.State.NO_ENERGY,
                            "state should be NO_ENERGY: " + be.getState());
                    check(helper, be.getTank().getFluidAmount() == 1000, "no liquid may be used without energy");
                    check(helper, !helper.getBlockState(POS).getValue(ItemRepairerBlock.WORKING), "must not look like it is working");
                    be.getEnergy().setEnergy(20000);
                })
                .thenWaitUntil(() -> helper.assertTrue(output(be, 0).is(Items.DIAMOND_SWORD), "not done yet"))
                .thenExecute(() -> {
                    check(helper, output(be, 0).getDamageValue() == 0, "the sword should be whole");
                    check(helper, be.getTank().getFluidAmount() == 990, "liquid used wrong");
                })
                .thenSucceed();
    }

    /**
     * With energy but no liquid, the chestplate stays at 4 damage and energy stays at 20000. The
     * 100 liquid added at tick 20 pays 4 × 1, leaving 96.
     */
    @GameTest(template = EMPTY, timeoutTicks = 200)
    public static void pausesWithoutLiquid(GameTestHelper helper) {
        ItemRepairerBlockEntity be = place(helper, 20000, 0);
        be.getItems().setStackInSlot(0, damaged(new ItemStack(Items.IRON_CHESTPLATE), 4));
        helper.startSequence()
                .thenExecuteAfter(20, () -> {
                    check(helper, work(be).getDamageValue() == 4, "without liquid nothing is repaired");
                    check(helper, be.getState() == ItemRepairerBlockEntity.State.NO_LIQUID,
                            "state should be NO_LIQUID: " + be.getState());
                    check(helper, be.getEnergy().getEnergyStored() == 20000, "no energy may be used without liquid");
                    be.getTank().fill(new FluidStack(ModFluids.PHASE_LIQUID.get(), 100), IFluidHandler.FluidAction.EXECUTE);
                })
                .thenWaitUntil(() -> helper.assertTrue(output(be, 0).is(Items.IRON_CHESTPLATE), "not done yet"))
                .thenExecute(() -> check(helper, be.getTank().getFluidAmount() == 96,
                        "liquid used wrong"))
                .thenSucceed();
    }

    /**
     * Inputs 0 and 2 are filled with a gap between them. By tick 4 only the first has moved to the
     * work slot, and finished items go to outputs 0 and 1 in the order they were repaired.
     */
    @GameTest(template = EMPTY, timeoutTicks = 200)
    public static void repairsOneByOneIntoSeparateOutputs(GameTestHelper helper) {
        ItemRepairerBlockEntity be = place(helper, 20000, 1000);
        be.getItems().setStackInSlot(0, damaged(new ItemStack(Items.SHEARS), 6));
        be.getItems().setStackInSlot(2, damaged(new ItemStack(Items.IRON_AXE), 6));

        helper.runAtTickTime(4L, () -> {
            check(helper, work(be).is(Items.SHEARS), "the first input goes first");
            check(helper, be.getItems().getStackInSlot(2).is(Items.IRON_AXE),
                    "the second item waits in its input");
        });
        helper.succeedWhen(() -> {
            helper.assertTrue(output(be, 0).is(Items.SHEARS) && output(be, 0).getDamageValue() == 0,
                    "shears should be repaired in output 1");
            helper.assertTrue(output(be, 1).is(Items.IRON_AXE) && output(be, 1).getDamageValue() == 0,
                    "axe should be repaired in output 2");
            // Covers all four input slots, 0–3.
            for (int i = 0; i < 4; i++)
                helper.assertTrue(be.getItems().getStackInSlot(0 + i).isEmpty(),
                        "inputs should be empty");
        });
    }

    /**
     * With all four outputs blocked by dirt, the 2-damage shears are repaired but stay in the work
     * slot with state OUTPUT_FULL. Clearing slot 8 (output 3) at tick 30 should let them move by
     * tick 32.
     */
    @GameTest(template = EMPTY, timeoutTicks = 100)
    public static void waitsWhenOutputsAreFull(GameTestHelper helper) {
        ItemRepairerBlockEntity be = place(helper, 20000, 1000);
        for (int i = 0; i < 4; i++)
            be.getItems().setStackInSlot(5 + i, new ItemStack(Items.DIRT));
        be.getItems().setStackInSlot(0, damaged(new ItemStack(Items.SHEARS), 2));

        helper.runAtTickTime(30L, () -> {
            check(helper, work(be).is(Items.SHEARS) && work(be).getDamageValue() == 0,
                    "the repaired shears should wait in the work slot");
            check(helper, be.getState() == ItemRepairerBlockEntity.State.OUTPUT_FULL,
                    "state should be OUTPUT_FULL: " + be.getState());
            be.getItems().setStackInSlot(8, ItemStack.EMPTY);
        });
        helper.runAtTickTime(32L, () -> {
            check(helper, output(be, 3).is(Items.SHEARS), "the shears should move to the freed output");
            // Succeeds from inside the tick-32 task, well before the 100-tick timeout.
            helper.succeed();
        });
    }

    @GameTest(template = EMPTY)
    public static void chipAndMachineRecipes(GameTestHelper helper) {
        RecipeManager manager = helper.getLevel().getRecipeManager();
        // The holder's value must be a precision-assembly recipe whose result is the repairer
        // logic chip.
        check(helper, manager.byKey(CHIP_RECIPE).orElse(null) != null
                && ((RecipeHolder<?>) manager.byKey(CHIP_RECIPE).get()).value() instanceof PrecisionAssemblyRecipe recipe
                && recipe.result().is(PrecisionAssemblerRegistry.LOGIC_CHIP_ITEM_REPAIRER.get()),
                "logic chip recipe for the item repairer missing");
        ItemStack mending = EnchantedBookItem.createForEnchantment(
                new EnchantmentInstance(enchantment(helper, Enchantments.MENDING), 1));
        ItemStack unbreaking = EnchantedBookItem.createForEnchantment(
                new EnchantmentInstance(enchantment(helper, Enchantments.UNBREAKING), 1));
        // Stage indices start at 0, so stage 0 is the first assembly step; the match must also
        // come from CHIP_RECIPE, not just any recipe.
        check(helper, PrecisionAssemblerBlockEntity.findMatch(helper.getLevel(), crossWith(mending))
                        .filter(m -> m.holder().id().equals(CHIP_RECIPE) && m.stage() == 0).isPresent(),
                "a Mending book with data chips must be stage 1 of the repairer chip");
        // The same cross of data chips with an Unbreaking book must match no assembly recipe at
        // all.
        check(helper, PrecisionAssemblerBlockEntity.findMatch(helper.getLevel(), crossWith(unbreaking)).isEmpty(),
                "an Unbreaking book must not match");

        ItemStack r = new ItemStack(ModItems.REINFORCED_IRON_PLATE.get());
        ItemStack l = new ItemStack(PrecisionAssemblerRegistry.LOGIC_CHIP_ITEM_REPAIRER.get());
        ItemStack k = new ItemStack(ModItems.CONSTRAINT_PLATE.get());
        ItemStack f = new ItemStack(ModItems.MACHINE_FRAME.get());
        ItemStack a = new ItemStack(Items.ANVIL);
        // A shaped 3×3 grid in row order: plate, chip, plate / constraint, frame, constraint /
        // plate, anvil, plate.
        CraftingInput input = CraftingInput.of(3, 3, List.of(
                r, l, r.copy(), k, f, k.copy(), r.copy(), a, r.copy()));
        // If no crafting recipe matches, out becomes an empty stack, so the check below fails with
        // that in its message.
        ItemStack out = manager.getRecipeFor(RecipeType.CRAFTING, input, helper.getLevel())
                .map(h -> ((CraftingRecipe) h.value()).assemble(input, helper.getLevel().registryAccess()))
                .orElse(ItemStack.EMPTY);
        check(helper, out.is(ItemRepairerRegistry.ITEM.get()),
                "recipe should craft the item repairer, got " + out);
        helper.succeed();
    }

    /**
     * Builds a 3×3 assembly grid in row order with data chips on the four edge middles (1, 3, 5,
     * 7), the given item in the center (4), and the corners empty. Each cell is copied so the
     * cells never share one chip stack.
     */
    private static AssemblyInput crossWith(ItemStack center) {
        ItemStack chip = new ItemStack(ModItems.DATA_CHIP.get());
        Map<Integer, ItemStack> cells = Map.of(1, chip, 3, chip, 4, center, 5, chip, 7, chip);
        List<ItemStack> grid = new ArrayList<>();
        for (int i = 0; i < 9; i++) grid.add(cells.getOrDefault(i, ItemStack.EMPTY).copy());
        return new AssemblyInput(grid);
    }
}
