/*
 * Game tests for a large multi-block fluid container that holds only phase liquid. Each test
 * builds the container at ORIGIN in the "empty" template, either by placing the block directly
 * through placeDirect or by using the item on the stone at FLOOR through use. The tests then reach
 * the one shared tank through the master block entity, per-part fluid capabilities, matter units
 * or block breaking. Helpers turn relative positions into absolute ones with helper.absolutePos,
 * and check turns each false condition into a test failure with its message. The breaking test
 * also carries the stored amount through item drops across several placements.
 */
package com.bribevan.gametest;

import com.bribevan.imagcontainer.ImagContainerItem;
import com.bribevan.imagcontainer.ImagContainerRegistry;
import com.bribevan.imagcontainer.LargeImagContainerBlock;
import com.bribevan.imagcontainer.LargeImagContainerBlockEntity;
import com.bribevan.imagcontainer.LargeImagContainerItem;
import com.bribevan.registry.ModFluids;
import com.bribevan.registry.ModItems;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Template names are used without a class prefix, so EMPTY refers to the "empty" structure
 * directly.
 */
@GameTestHolder("bribevan")
@PrefixGameTestTemplate(false)
public class LargeImagContainerGameTests {
    private static final String EMPTY = "empty";
    /**
     * FLOOR sits one block below the part at ORIGIN.offset(1, 0, 0), so clicking its top face aims
     * placement at (3, 1, 3).
     */
    private static final BlockPos FLOOR = new BlockPos(3, 0, 3);
    /**
     * ORIGIN is the lowest corner of the volume and the only position expected to hold the master
     * block entity.
     */
    private static final BlockPos ORIGIN = new BlockPos(2, 1, 3);

    private static FluidStack phase(int amount) {
        return new FluidStack(ModFluids.PHASE_LIQUID.get(), amount);
    }

    /**
     * Returns the master block entity at ORIGIN or fails the test; the throw after helper.fail
     * only gives the compiler a path that does not return a value.
     */
    private static LargeImagContainerBlockEntity master(GameTestHelper helper) {
        if (helper.getBlockEntity(ORIGIN) instanceof LargeImagContainerBlockEntity entity) {
            return entity;
        }
        helper.fail("large container master block entity missing");
        throw new IllegalStateException();
    }

    /**
     * Places the whole structure through the block's own place method at ORIGIN, skipping the item
     * and the player, then returns the master.
     */
    private static LargeImagContainerBlockEntity placeDirect(GameTestHelper helper) {
        ImagContainerRegistry.LARGE_BLOCK.get().place(helper.getLevel(), helper.absolutePos(ORIGIN));
        return master(helper);
    }

    private static List<BlockPos> volume() {
        return LargeImagContainerBlock.volume(ORIGIN);
    }

    /**
     * Counts positions in the volume that currently hold the large block, whatever their part
     * properties; 0 means nothing is placed or everything was removed, and 12 means the whole
     * structure.
     */
    private static int partsPresent(GameTestHelper helper) {
        int count = 0;
        for (BlockPos pos : volume()) {
            if (helper.getBlockState(pos).is(ImagContainerRegistry.LARGE_BLOCK.get())) {
                count++;
            }
        }
        return count;
    }

    @GameTest(template = EMPTY)
    public static void holdsFiveHundredThousandOfPhaseLiquidOnly(GameTestHelper helper) {
        LargeImagContainerBlockEntity be = placeDirect(helper);
        // Water is tried on an empty tank and again later on a partly filled one, so the rejection
        // does not depend on the tank already holding phase liquid.
        check(helper, be.getTank().fill(new FluidStack(net.minecraft.world.level.material.Fluids.WATER, 1000),
                IFluidHandler.FluidAction.EXECUTE) == 0, "water must not go in (empty)");
        // Offering 600 000 mB must accept only 500 000, showing that the capacity caps the fill
        // rather than rejecting it.
        check(helper, be.getTank().fill(phase(600_000), IFluidHandler.FluidAction.EXECUTE)
                == 500_000, "should take exactly 500 000 mB");
        check(helper, be.getTank().getFluidAmount() == 500_000,
                "should hold 500 000, got " + be.getTank().getFluidAmount());
        check(helper, be.getTank().fill(phase(1), IFluidHandler.FluidAction.EXECUTE) == 0, "a full tank takes no more");
        // Draining 1000 leaves 499 000, so the next fill is not refused merely because the tank is
        // full.
        be.getTank().drain(1000, IFluidHandler.FluidAction.EXECUTE);
        check(helper, be.getTank().fill(new FluidStack(net.minecraft.world.level.material.Fluids.WATER, 1000),
                IFluidHandler.FluidAction.EXECUTE) == 0, "water must not go in (with phase liquid inside)");
        // 499 000 of 500 000 over 160 steps is 159.68, which must display as the top step 160.
        check(helper, be.currentLevel() == 160,
                "499 000 mB should round to the top step");
        // The smallest nonzero amount must map to step 1, so a nearly empty tank is never shown as
        // empty.
        check(helper, LargeImagContainerBlockEntity.levelOf(1, 500_000, 160) == 1, "1 mB must already show");
        helper.succeed();
    }

    @GameTest(template = EMPTY)
    public static void placesWholeOnlyWithFreeSpace(GameTestHelper helper) {
        ServerPlayer player = RailgunGameTests.player(helper);
        player.setGameMode(GameType.SURVIVAL);
        // The expected origin is checked only for the direction this player faces; originFor maps
        // the position above the clicked block, (3, 1, 3), and that facing to the corner at
        // ORIGIN.
        check(helper, LargeImagContainerItem.originFor(helper.absolutePos(FLOOR.above()), player.getDirection())
                        .equals(helper.absolutePos(ORIGIN)),
                "unexpected origin for a player looking " + player.getDirection());

        // The blocker lies inside the volume at its top far corner, so a single occupied part must
        // stop the whole placement.
        BlockPos blocker = ORIGIN.offset(1, 2, 1);
        helper.setBlock(blocker, Blocks.STONE);
        ItemStack stack = new ItemStack(ImagContainerRegistry.LARGE_ITEM.get());
        use(helper, player, stack);
        check(helper, partsPresent(helper) == 0,
                "nothing must be placed with a block in the way, got " + partsPresent(helper));
        // A refused placement must leave the survival player's stack untouched.
        check(helper, player.getMainHandItem().getCount() == 1, "the item must not be used up");

        helper.setBlock(blocker, Blocks.AIR);
        use(helper, player, player.getMainHandItem());
        check(helper, partsPresent(helper) == 12, "all 12 parts must be placed, got " + partsPresent(helper));
        check(helper, player.getMainHandItem().isEmpty(), "the item must be used up");
        for (BlockPos pos : volume()) {
            BlockState state = helper.getBlockState(pos);
            BlockPos d = pos.subtract(ORIGIN);
            // Each part stores its offset from ORIGIN in PART_X, PART_Z and LAYER, so the part at
            // ORIGIN.offset(1, 2, 1) must read 1, 1 and layer 2.
            check(helper, state.getValue(LargeImagContainerBlock.PART_X) == d.getX()
                            && state.getValue(LargeImagContainerBlock.PART_Z) == d.getZ()
                            && state.getValue(LargeImagContainerBlock.LAYER) == d.getY(),
                    "wrong part state at " + d);
            // The comparison is true only when having a block entity and being ORIGIN agree, so
            // both a missing master and an extra block entity fail.
            check(helper, (helper.getLevel().getBlockEntity(helper.absolutePos(pos)) != null) == pos.equals(ORIGIN),
                    "only the master has a block entity");
        }
        helper.succeed();
    }

    @GameTest(template = EMPTY, timeoutTicks = 200)
    public static void breakingAnyPartDropsOneItemWithTheLiquid(GameTestHelper helper) {
        ServerPlayer player = RailgunGameTests.player(helper);
        player.setGameMode(GameType.SURVIVAL);
        // The targets cover the master, the top of its column, the opposite top corner and a
        // middle-layer part, checking that breaking any of them removes the whole structure.
        List<BlockPos> targets = List.of(ORIGIN, ORIGIN.above(2), ORIGIN.offset(1, 2, 1), ORIGIN.offset(1, 1, 0));

        // The same item is carried through every round: each break's drop is placed again in the
        // next iteration.
        ItemStack item = new ItemStack(ImagContainerRegistry.LARGE_ITEM.get());
        int amount = 0;
        for (BlockPos target : targets) {
            use(helper, player, item);
            check(helper, partsPresent(helper) == 12, "placed again before breaking " + target);
            check(helper, master(helper).getTank().getFluidAmount() == amount,
                    "placing must give the liquid back: expected " + amount
                            + ", got " + master(helper).getTank().getFluidAmount());

            // Amounts accumulate to 123 456, 246 912, 370 368 and 493 824 mB; the last is still
            // under the 500 000 capacity, so each fill is taken in full and the expected total
            // stays exact.
            master(helper).getTank().fill(phase(123_456), IFluidHandler.FluidAction.EXECUTE);
            amount += 123_456;
            // Breaking happens in survival with a pickaxe so that the block drops its item.
            player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.IRON_PICKAXE));
            player.gameMode.destroyBlock(helper.absolutePos(target));
            check(helper, partsPresent(helper) == 0,
                    "breaking " + target + " must remove all 12 parts, left " + partsPresent(helper));

            List<ItemEntity> drops = drops(helper);
            int count = drops.stream().mapToInt(e -> e.getItem().getCount()).sum();
            check(helper, count == 1, "breaking " + target + " must drop exactly one item, got " + count);
            // The drop is copied so that discarding the entity below does not affect the stack
            // used for the next placement.
            item = drops.get(0).getItem().copy();
            check(helper, ImagContainerItem.storedAmount(item) == amount,
                    "the item must keep " + amount + " mB, got " + ImagContainerItem.storedAmount(item));
            // Discarded entities are no longer alive, so the next drops call sees only the new
            // drop.
            drops.forEach(Entity::discard);
        }

        use(helper, player, item);
        // In creative mode the break must still clear every part but produce no item.
        player.setGameMode(GameType.CREATIVE);
        player.gameMode.destroyBlock(helper.absolutePos(ORIGIN.offset(0, 2, 1)));
        check(helper, partsPresent(helper) == 0, "creative break must remove all parts");
        check(helper, drops(helper).isEmpty(), "creative break must not drop the item");
        helper.succeed();
    }

    @GameTest(template = EMPTY)
    public static void pipesFromAnyPartShareTheTank(GameTestHelper helper) {
        LargeImagContainerBlockEntity be = placeDirect(helper);
        // Handlers come from four different parts and faces, and each must reach the same tank at
        // the master.
        IFluidHandler top = cap(helper, ORIGIN.offset(1, 2, 1), Direction.UP);
        IFluidHandler side = cap(helper, ORIGIN.offset(0, 1, 1), Direction.WEST);
        IFluidHandler corner = cap(helper, ORIGIN.offset(1, 0, 0), Direction.EAST);
        IFluidHandler bottom = cap(helper, ORIGIN, Direction.DOWN);
        check(helper, top != null && side != null && corner != null && bottom != null,
                "every part must expose a fluid handler");

        check(helper, top.fill(phase(300_000), IFluidHandler.FluidAction.EXECUTE) == 300_000, "fill from the top");
        check(helper, side.fill(phase(150_000), IFluidHandler.FluidAction.EXECUTE) == 150_000, "fill from a side");
        // After 300 000 plus 150 000, only 50 000 of the offered 100 000 still fit under capacity.
        check(helper, corner.fill(phase(100_000), IFluidHandler.FluidAction.EXECUTE) == 50_000, "only 50 000 more fit");
        check(helper, bottom.drain(20_000, IFluidHandler.FluidAction.EXECUTE).getAmount() == 20_000, "drain from the bottom");
        check(helper, top.drain(phase(5_000), IFluidHandler.FluidAction.EXECUTE).getAmount() == 5_000, "drain from the top");
        // 500 000 minus 20 000 minus 5 000 leaves 475 000, showing that both drain forms act on
        // the one tank.
        check(helper, be.getTank().getFluidAmount() == 475_000, "should hold 475 000, got " + be.getTank().getFluidAmount());
        check(helper, side.fill(new FluidStack(net.minecraft.world.level.material.Fluids.WATER, 100),
                IFluidHandler.FluidAction.EXECUTE) == 0, "pipes: no water");
        helper.succeed();
    }

    @GameTest(template = EMPTY)
    public static void fillsAndEmptiesWithMatterUnitsFromAnyPart(GameTestHelper helper) {
        LargeImagContainerBlockEntity be = placeDirect(helper);
        ServerPlayer player = RailgunGameTests.player(helper);
        player.setGameMode(GameType.SURVIVAL);

        // A filled matter unit pours 1000 mB and comes back empty; the empty unit then takes the
        // same 1000 mB back from a different part.
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.MATTER_UNIT_PHASE_LIQUID.get()));
        rightClick(helper, player, ORIGIN.offset(1, 2, 1));
        check(helper, be.getTank().getFluidAmount() == 1000,
                "a filled unit pours 1000 mB, got " + be.getTank().getFluidAmount());
        check(helper, player.getMainHandItem().is(ModItems.MATTER_UNIT.get()), "the unit must come back empty");

        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.MATTER_UNIT.get()));
        rightClick(helper, player, ORIGIN.offset(0, 1, 1));
        check(helper, be.getTank().isEmpty(), "an empty unit takes 1000 mB from another part");
        check(helper, player.getMainHandItem().is(ModItems.MATTER_UNIT_PHASE_LIQUID.get()),
                "the empty unit must come back filled");

        // A water bucket used on a third part must change neither the tank nor the held item.
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.WATER_BUCKET));
        rightClick(helper, player, ORIGIN.offset(1, 0, 0));
        check(helper, be.getTank().isEmpty() && player.getMainHandItem().is(Items.WATER_BUCKET),
                "water must not be poured in");
        check(helper, ImagContainerRegistry.LARGE_ITEM.get().capacity()
                        == 500_000,
                "item tooltip capacity");
        // filledLargeStack must report the full 500 000 mB as its stored amount.
        check(helper, ImagContainerItem.storedAmount(ImagContainerRegistry.filledLargeStack())
                        == 500_000,
                "the creative filled stack holds 500 000 mB");
        helper.succeed();
    }

    @GameTest(template = EMPTY)
    public static void craftingRecipe(GameTestHelper helper) {
        ItemStack m = new ItemStack(ImagContainerRegistry.ITEM.get());
        ItemStack k = new ItemStack(ModItems.CONSTRAINT_BLOCK.get());
        // The grid is m k m / k k k / m k m, with the top-left corner replaceable to test what may
        // fill it.
        ItemStack out = craft(helper, m, k, m);
        check(helper, out.is(ImagContainerRegistry.LARGE_ITEM.get())
                && ImagContainerItem.storedAmount(out) == 0,
                "recipe should craft an empty large container, got " + out);

        ItemStack filled = ImagContainerRegistry.filledStack();
        // Swapping one corner for a medium container holding liquid must give no recipe result.
        check(helper, craft(helper, filled, k, m).isEmpty(), "a medium container with liquid must not be used");
        helper.succeed();
    }

    /**
     * Builds a 3x3 crafting input with firstCorner in the top-left, looks up a matching crafting
     * recipe and assembles it; when no recipe matches, ItemStack.EMPTY is returned.
     */
    private static ItemStack craft(GameTestHelper helper, ItemStack firstCorner, ItemStack k, ItemStack m) {
        List<ItemStack> grid = new ArrayList<>(List.of(
                firstCorner.copy(), k.copy(), m.copy(),
                k.copy(), k.copy(), k.copy(),
                m.copy(), k.copy(), m.copy()));
        CraftingInput input = CraftingInput.of(3, 3, grid);
        return helper.getLevel().getRecipeManager().getRecipeFor(RecipeType.CRAFTING, input, helper.getLevel())
                .map(holder -> holder.value().assemble(input, helper.getLevel().registryAccess()))
                .orElse(ItemStack.EMPTY);
    }

    /**
     * Queries the block fluid capability at a relative position for the given face; a null result
     * means no handler for that part and side.
     */
    private static IFluidHandler cap(GameTestHelper helper, BlockPos rel, Direction side) {
        return helper.getLevel().getCapability(Capabilities.FluidHandler.BLOCK, helper.absolutePos(rel), side);
    }

    /**
     * Calls the block state's useItemOn directly with a hit at the block centre on the north face,
     * so the held item acts on the block without the player's usual interaction handling; the
     * result is ignored, and callers inspect the tank and the hand instead.
     */
    private static void rightClick(GameTestHelper helper, ServerPlayer player, BlockPos rel) {
        BlockPos abs = helper.absolutePos(rel);
        BlockState state = helper.getLevel().getBlockState(abs);
        BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(abs), Direction.NORTH, abs, false);
        state.useItemOn(player.getMainHandItem(), helper.getLevel(), player, InteractionHand.MAIN_HAND, hit);
    }

    /**
     * Puts stone at FLOOR first so there is always a solid block to click, then uses the stack on
     * the centre of FLOOR's top face, which aims placement at the block above.
     */
    private static void use(GameTestHelper helper, ServerPlayer player, ItemStack stack) {
        helper.setBlock(FLOOR, Blocks.STONE);
        player.setItemInHand(InteractionHand.MAIN_HAND, stack);
        BlockPos abs = helper.absolutePos(FLOOR);
        player.getMainHandItem().useOn(new UseOnContext(player, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(abs).add(0, 0.5, 0), Direction.UP, abs, false)));
    }

    /**
     * Finds living item entities of the large container item within four blocks of ORIGIN's box,
     * so drops from breaking anywhere in the volume are counted.
     */
    private static List<ItemEntity> drops(GameTestHelper helper) {
        return helper.getLevel().getEntitiesOfClass(ItemEntity.class,
                new AABB(helper.absolutePos(ORIGIN)).inflate(4),
                e -> e.isAlive() && e.getItem().is(ImagContainerRegistry.LARGE_ITEM.get()));
    }

    /**
     * Fails the test with the message when the condition is false; a passing check does nothing.
     */
    private static void check(GameTestHelper helper, boolean ok, String message) {
        if (!ok) {
            helper.fail(message);
        }
    }
}
