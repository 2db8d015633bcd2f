package com.bribevan.gametest;

import com.bribevan.imagcontainer.ImagContainerBlock;
import com.bribevan.imagcontainer.ImagContainerBlockEntity;
import com.bribevan.imagcontainer.ImagContainerItem;
import com.bribevan.imagcontainer.ImagContainerRegistry;
import com.bribevan.registry.ModFluids;
import com.bribevan.registry.ModItems;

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
 * End-to-end checks for the Imag container: the double-height tank, pouring in and out with
 * matter units, pipe access from either half, breaking and placing with the liquid kept, and
 * the crafting recipe.
 */
@GameTestHolder("bribevan")
@PrefixGameTestTemplate(false)
public class ImagContainerGameTests {
  /**
   * The template prefix is turned off, so this name is looked up as given, not prefixed with the
   * class name.
   */
  private static final String EMPTY = "empty";
  /** Local position of the container's lower half. */
  private static final BlockPos POS = new BlockPos(1, 1, 1);

  /**
   * helper.fail throws, so the first failed check ends the test and later checks never run on a
   * broken state.
   */
  private static void check(GameTestHelper helper, boolean ok, String message) {
    if (!ok) {
      helper.fail(message);
    }
  }

  /** Places the mod block straight into the world and returns its block entity. */
  private static ImagContainerBlockEntity place(GameTestHelper helper) {
    ImagContainerRegistry.BLOCK.get()
        .place(helper.getLevel(), helper.absolutePos(POS), Direction.NORTH);
    if (helper.getBlockEntity(POS) instanceof ImagContainerBlockEntity be) {
      return be;
    }
    helper.fail("imag container block entity missing");
    // helper.fail throws, so this throw is never reached; it only gives the compiler a way out of
    // a method that must return.
    throw new IllegalStateException();
  }

  private static FluidStack phase(int amount) {
    return new FluidStack(ModFluids.PHASE_LIQUID.get(), amount);
  }

  /**
   * The tank holds exactly 50 000 mB and takes phase liquid only; water bounces off.
   */
  @GameTest(template = EMPTY)
  public static void holdsFiftyThousandOfPhaseLiquidOnly(GameTestHelper helper) {
    ImagContainerBlockEntity be = place(helper);
    check(helper, be.getTank().fill(new FluidStack(Fluids.WATER, 1000), IFluidHandler.FluidAction.EXECUTE) == 0,
        "water must not go in (empty)");
    // 60 000 mB is offered but only 50 000 mB goes in, which shows the capacity caps the fill
    // rather than refusing it.
    check(helper, be.getTank().fill(phase(60_000), IFluidHandler.FluidAction.EXECUTE) == 50_000,
        "should take exactly 50 000 mB");
    check(helper, be.getTank().getFluidAmount() == 50_000,
        "should hold 50 000, got " + be.getTank().getFluidAmount());
    check(helper, be.getTank().fill(phase(1), IFluidHandler.FluidAction.EXECUTE) == 0,
        "a full tank takes no more");
    // Draining 1000 mB leaves room in the tank, so a rejected water fill at this point shows the
    // type is refused, not that the tank is full.
    be.getTank().drain(1000, IFluidHandler.FluidAction.EXECUTE);
    check(helper, be.getTank().fill(new FluidStack(Fluids.WATER, 1000), IFluidHandler.FluidAction.EXECUTE) == 0,
        "water must not go in (with phase liquid inside)");
    // 50 000 − 1000 = 49 000; any accepted water would have raised this amount.
    check(helper, be.getTank().getFluidAmount() == 49_000, "only phase liquid inside");
    helper.succeed();
  }

  /**
   * The matter unit is the bucket of this tank: a filled unit pours 1000 mB in and comes back
   * empty, an empty unit takes 1000 mB out and comes back filled, on either half.
   */
  @GameTest(template = EMPTY)
  public static void fillsAndEmptiesWithMatterUnits(GameTestHelper helper) {
    ImagContainerBlockEntity be = place(helper);
    ServerPlayer player = RailgunGameTests.player(helper);
    // Survival mode, so using an item really swaps or consumes the stack in hand; creative play
    // can leave the held item unchanged.
    player.setGameMode(GameType.SURVIVAL);

    // A filled unit on the lower half pours in and turns into an empty one.
    player.setItemInHand(InteractionHand.MAIN_HAND,
        new ItemStack(ModItems.MATTER_UNIT_PHASE_LIQUID.get()));
    rightClick(helper, player, POS);
    check(helper, be.getTank().getFluidAmount() == 1000,
        "a filled unit pours 1000 mB, got " + be.getTank().getFluidAmount());
    check(helper, player.getMainHandItem().is(ModItems.MATTER_UNIT.get()),
        "the unit must come back empty, got " + player.getMainHandItem());

    // The upper half is the same tank.
    player.setItemInHand(InteractionHand.MAIN_HAND,
        new ItemStack(ModItems.MATTER_UNIT_PHASE_LIQUID.get()));
    rightClick(helper, player, POS.above());
    // 1000 from the lower half + 1000 from the upper half = 2000 in one tank.
    check(helper, be.getTank().getFluidAmount() == 2000, "the upper half fills the same tank");

    // An empty unit takes 1000 mB out and comes back filled.
    player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.MATTER_UNIT.get()));
    rightClick(helper, player, POS.above());
    // 2000 − 1000 taken by the empty unit = 1000.
    check(helper, be.getTank().getFluidAmount() == 1000,
        "an empty unit takes 1000 mB, left " + be.getTank().getFluidAmount());
    check(helper, player.getMainHandItem().is(ModItems.MATTER_UNIT_PHASE_LIQUID.get()),
        "the empty unit must come back filled, got " + player.getMainHandItem());

    // A water bucket must not pour in.
    player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.WATER_BUCKET));
    rightClick(helper, player, POS);
    check(helper, be.getTank().getFluidAmount() == 1000 && player.getMainHandItem().is(Items.WATER_BUCKET),
        "water must not be poured in");
    helper.succeed();
  }

  /**
   * Pipes can fill and drain from any side of either half — the halves alias one tank.
   */
  @GameTest(template = EMPTY)
  public static void pipesFillAndDrainFromAnySide(GameTestHelper helper) {
    ImagContainerBlockEntity be = place(helper);
    IFluidHandler top = helper.getLevel().getCapability(
        Capabilities.FluidHandler.BLOCK, helper.absolutePos(POS.above()), Direction.UP);
    IFluidHandler side = helper.getLevel().getCapability(
        Capabilities.FluidHandler.BLOCK, helper.absolutePos(POS), Direction.EAST);
    IFluidHandler bottom = helper.getLevel().getCapability(
        Capabilities.FluidHandler.BLOCK, helper.absolutePos(POS), Direction.DOWN);
    // The && in this check short-circuits and a failed check throws, so the handlers are never
    // dereferenced below when any of them is null.
    check(helper, top != null && side != null && bottom != null,
        "both halves must expose a fluid handler");

    check(helper, top.fill(phase(3000), IFluidHandler.FluidAction.EXECUTE) == 3000, "fill from the top");
    check(helper, side.fill(phase(2000), IFluidHandler.FluidAction.EXECUTE) == 2000, "fill from a side");
    check(helper, bottom.drain(1500, IFluidHandler.FluidAction.EXECUTE).getAmount() == 1500,
        "drain from the bottom");
    // Drains by FluidStack here and by amount from the bottom, so both drain overloads are
    // covered.
    check(helper, top.drain(phase(500), IFluidHandler.FluidAction.EXECUTE).getAmount() == 500,
        "drain from the top");
    // 3000 + 2000 − 1500 − 500 = 3000.
    check(helper, be.getTank().getFluidAmount() == 3000,
        "should hold 3000, got " + be.getTank().getFluidAmount());

    // A pipe must not slip water in either.
    check(helper, side.fill(new FluidStack(Fluids.WATER, 100), IFluidHandler.FluidAction.EXECUTE) == 0,
        "pipes: no water");
    helper.succeed();
  }

  /**
   * Breaking one half removes both and drops a single container item that carries the whole
   * tank as data; placing that item restores the liquid.
   */
  @GameTest(template = EMPTY)
  public static void breakingAndPlacingKeepsTheLiquid(GameTestHelper helper) {
    ServerPlayer player = RailgunGameTests.player(helper);
    player.setGameMode(GameType.SURVIVAL);
    // A stone floor block to place the container on.
    BlockPos floor = new BlockPos(2, 1, 1);
    BlockPos lower = floor.above();
    helper.setBlock(floor, Blocks.STONE);
    place(helper, player, floor, new ItemStack(ImagContainerRegistry.ITEM.get()));
    check(helper, helper.getBlockEntity(lower) instanceof ImagContainerBlockEntity,
        "placed with the item");
    ((ImagContainerBlockEntity) helper.getBlockEntity(lower)).getTank()
        .fill(phase(12_345), IFluidHandler.FluidAction.EXECUTE);

    // Break the UPPER half with a tool: both halves go, and they drop ONE item that keeps the
    // fluid inside.
    player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.IRON_PICKAXE));
    // A survival break with a tool, so block drops are produced as in normal play.
    player.gameMode.destroyBlock(helper.absolutePos(lower.above()));
    check(helper, helper.getBlockState(lower).isAir() && helper.getBlockState(lower.above()).isAir(),
        "breaking the upper half removes both");
    // The search box is centred on the lower half and reaches past the upper one, so a drop from
    // either half is counted.
    List<ItemEntity> drops = drops(helper, lower);
    check(helper, drops.size() == 1 && drops.get(0).getItem().getCount() == 1,
        "exactly one container item, got " + drops.size());
    // A copy, so the stack placed below is not the one held by the dropped entity that is
    // discarded next.
    ItemStack item = drops.get(0).getItem().copy();
    // 12 345 is not a multiple of 1000, so any rounding to whole units would fail this check.
    check(helper, ImagContainerItem.storedAmount(item) == 12_345,
        "the item must keep 12 345 mB, got " + ImagContainerItem.storedAmount(item));

    // Placing it on the floor again gives the liquid back.
    drops.forEach(Entity::discard);
    place(helper, player, floor, item);
    check(helper, helper.getBlockEntity(lower) instanceof ImagContainerBlockEntity be
        && be.getTank().getFluidAmount() == 12_345, "placing it again must give the liquid back");

    // Break from the LOWER half: same thing again.
    player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.IRON_PICKAXE));
    player.gameMode.destroyBlock(helper.absolutePos(lower));
    check(helper, helper.getBlockState(lower.above()).isAir(), "breaking the lower half removes both");
    drops = drops(helper, lower);
    check(helper, drops.size() == 1 && ImagContainerItem.storedAmount(drops.get(0).getItem()) == 12_345,
        "lower broken: one item with 12 345 mB");
    drops.forEach(Entity::discard);

    // An EMPTY container comes back as a plain item.
    place(helper, player, floor, new ItemStack(ImagContainerRegistry.ITEM.get()));
    // place put the container stack in the main hand, so the pickaxe has to be handed back before
    // each break.
    player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.IRON_PICKAXE));
    player.gameMode.destroyBlock(helper.absolutePos(lower));
    drops = drops(helper, lower);
    // Compares components too, so an empty container must carry no leftover fluid data, not merely
    // report 0 mB.
    check(helper, drops.size() == 1 && ItemStack.isSameItemSameComponents(
        drops.get(0).getItem(), new ItemStack(ImagContainerRegistry.ITEM.get())),
        "an empty container drops a plain item");
    drops.forEach(Entity::discard);
    helper.succeed();
  }

  /** Constraint plates, glass, a matter unit and reinforced iron plates craft an empty container. */
  @GameTest(template = EMPTY)
  public static void craftingRecipe(GameTestHelper helper) {
    ItemStack k = new ItemStack(ModItems.CONSTRAINT_PLATE.get());
    ItemStack g = new ItemStack(Items.GLASS);
    ItemStack u = new ItemStack(ModItems.MATTER_UNIT.get());
    ItemStack r = new ItemStack(ModItems.REINFORCED_IRON_PLATE.get());
    // The grid is read row by row; each slot gets its own stack, hence the copies.
    CraftingInput input = CraftingInput.of(3, 3, List.of(
        k, g, k.copy(),
        g.copy(), u, g.copy(),
        r, g.copy(), r.copy()));
    // When no recipe matches, the result is EMPTY and the check below fails.
    ItemStack out = helper.getLevel().getRecipeManager()
        .getRecipeFor(RecipeType.CRAFTING, input, helper.getLevel())
        .map(h -> h.value().assemble(input, helper.getLevel().registryAccess()))
        .orElse(ItemStack.EMPTY);
    check(helper, out.is(ImagContainerRegistry.ITEM.get())
        && ImagContainerItem.storedAmount(out) == 0, "recipe should craft an empty container, got " + out);
    helper.succeed();
  }

  /** Right-clicks the container at a local position with the player's main-hand item. */
  private static void rightClick(GameTestHelper helper, ServerPlayer player, BlockPos rel) {
    BlockPos abs = helper.absolutePos(rel);
    BlockState state = helper.getLevel().getBlockState(abs);
    BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(abs), Direction.NORTH, abs, false);
    // The result is ignored; the effect is judged only through the tank amount and the item in
    // hand.
    state.useItemOn(player.getMainHandItem(), helper.getLevel(), player, InteractionHand.MAIN_HAND, hit);
  }

  /** Uses the stack on top of the floor block and checks that both halves were placed. */
  private static void place(GameTestHelper helper, ServerPlayer player, BlockPos floor, ItemStack stack) {
    player.setItemInHand(InteractionHand.MAIN_HAND, stack);
    BlockPos abs = helper.absolutePos(floor);
    // The hit sits on the centre of the floor block's top face, so the item places onto the block
    // above the floor.
    player.getMainHandItem().useOn(new UseOnContext(
        player, InteractionHand.MAIN_HAND,
        new BlockHitResult(Vec3.atCenterOf(abs).add(0, 0.5, 0), Direction.UP, abs, false)));
    // floor + 1 must be the lower half; floor + 2 the upper half.
    BlockState placed = helper.getBlockState(floor.above());
    check(helper, placed.is(ImagContainerRegistry.BLOCK.get()) && ImagContainerBlock.isLower(placed)
        && helper.getBlockState(floor.above(2)).is(ImagContainerRegistry.BLOCK.get()),
        "the container must place both halves");
  }

  /**
   * A one-block box inflated by 2 on every side, and only container items are kept, so a dropped
   * pickaxe or other item is never counted.
   */
  private static List<ItemEntity> drops(GameTestHelper helper, BlockPos rel) {
    return helper.getLevel().getEntitiesOfClass(ItemEntity.class,
        new AABB(helper.absolutePos(rel)).inflate(2),
        e -> e.getItem().is(ImagContainerRegistry.ITEM.get()));
  }
}
