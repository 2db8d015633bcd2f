/*
 * Game tests that drive a category reactor through a fake server player: building its 3x3x3
 * structure, breaking it, filling its tank, charging its energy, moving its factor, and activating
 * it to change the player's ability. The player() helper creates a connected ServerPlayer whose
 * outgoing packets are dropped and schedules its removal for when the current tick ends, so each
 * test does its work within the tick it starts in, apart from the delayed energy check. The
 * build() helper places the structure directly and returns the controller's block entity, while
 * use() places it through the item as a player would. Assertions go through check(), and each test
 * ends by calling helper.succeed().
 */
package com.bribevan.gametest;

import com.mojang.authlib.GameProfile;
import com.bribevan.ability.data.AbilityData;
import com.bribevan.ability.electromaster.Electromaster;
import com.bribevan.ability.teleporter.Teleporter;
import com.bribevan.config.RailgunConfig;
import com.bribevan.item.InductionFactorItem;
import com.bribevan.reactor.CategoryReactorBlockEntity;
import com.bribevan.reactor.CategoryReactorMenu;
import com.bribevan.reactor.CategoryReactorPartBlock;
import com.bribevan.reactor.CategoryReactorRegistry;
import com.bribevan.reactor.CategoryReactorStructure;
import com.bribevan.registry.ModFluids;
import com.bribevan.registry.ModItems;

import io.netty.channel.embedded.EmbeddedChannel;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.Connection;
import net.minecraft.network.PacketSendListener;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.TickTask;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.energy.IEnergyStorage;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;
import net.neoforged.neoforge.items.IItemHandler;

/**
 * High-level behaviour tests for the category reactor (no rendering): building,
 * breaking, filling, and activation consuming the factor + liquid and changing the player.
 */
@GameTestHolder("bribevan")
@PrefixGameTestTemplate(false)
public class CategoryReactorGameTests {
    private static final String EMPTY = "empty";

    // ---- Recipe ----

    @GameTest(template = "empty")
    public static void recipeNeedsNetherStar(GameTestHelper helper) {
        // Looks the recipe up by id in the level's recipe manager, so a missing or renamed data
        // file fails here.
        Optional<RecipeHolder<?>> recipe = helper.getLevel().getRecipeManager()
                .byKey(ResourceLocation.fromNamespaceAndPath("bribevan", "category_reactor"));
        if (recipe.isEmpty()) {
            helper.fail("category_reactor recipe missing");
            return;
        }
        // Passes as soon as any one ingredient accepts a single nether star; the other ingredients
        // are not inspected.
        boolean star = recipe.get().value().getIngredients().stream()
                .anyMatch(ingredient -> ingredient.test(new ItemStack(Items.NETHER_STAR)));
        if (!star) {
            helper.fail("category_reactor recipe must need a nether star");
            return;
        }
        helper.succeed();
    }

    // ---- Build & break ----

    private static final BlockPos CLICKED = new BlockPos(4, 0, 4);
    private static final BlockPos BASE = CLICKED.above();      // bottom center, one above the clicked block
    /**
     * With CLICKED at relative (4,0,4), BASE is (4,1,4) and CONTROLLER is (4,2,4), so the cube
     * spans x and z 3..5 and y 1..3.
     */
    private static final BlockPos CONTROLLER = BASE.above();   // center of the 3x3x3

    @GameTest(template = "empty")
    public static void placingBuilds27Blocks(GameTestHelper helper) {
        // Survival mode matters here because the last check expects the held item to be used up.
        ServerPlayer player = player(helper, GameType.SURVIVAL);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(CategoryReactorRegistry.ITEM.get()));

        // Goes through the item's own placement path, unlike build(), so the clearance check and
        // stack shrinking are exercised.
        InteractionResult result = use(helper, player);
        // consumesAction() is true for the success-like results, which is what a real placement
        // returns.
        check(helper, result.consumesAction(), "placing in a clear space should succeed, got " + result);

        // center = controller, the other 26 are parts
        BlockPos controller = helper.absolutePos(CONTROLLER);
        // The expected 26 is the 27 cells of the cube minus the center held by the controller.
        int parts = 0;
        // Each non-center cell must hold a part whose state-derived controller position resolves
        // back to the center.
        for (BlockPos pos : CategoryReactorStructure.volume(controller)) {
            BlockState state = helper.getLevel().getBlockState(pos);
            if (pos.equals(controller)) {
                check(helper, state.is(CategoryReactorRegistry.CONTROLLER.get()), "the center must be the controller");
                continue;
            }
            check(helper, state.is(CategoryReactorRegistry.PART.get()), "missing part at " + pos);
            // controllerPos works from the part's own position and state, so a wrong offset stored
            // in the state shows up here.
            check(helper, CategoryReactorPartBlock.controllerPos(pos, state).equals(controller),
                    "part at " + pos + " must point to the controller");
            parts++;
        }
        check(helper, parts == 26, "expected 26 parts, got " + parts);
        // getBlockEntity takes the relative CONTROLLER, unlike the absolute positions used in the
        // loop above.
        check(helper, helper.getBlockEntity(CONTROLLER) instanceof CategoryReactorBlockEntity,
                "the controller needs its block entity");
        check(helper, player.getMainHandItem().isEmpty(), "the item should be consumed in survival");
        helper.succeed();
    }

    @GameTest(template = "empty")
    public static void blockedVolumeRefuses(GameTestHelper helper) {
        ServerPlayer player = player(helper, GameType.SURVIVAL);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(CategoryReactorRegistry.ITEM.get()));
        // Offset (1,1,1) from the controller is the top corner (5,3,5), inside the cube; one solid
        // block there must abort the whole placement.
        helper.setBlock(CONTROLLER.offset(1, 1, 1), Blocks.STONE); // inside the volume

        InteractionResult result = use(helper, player);
        // The placement must be refused outright rather than reporting success.
        check(helper, !result.consumesAction(), "a blocked volume must refuse, got " + result);
        // Scans the whole cube to catch a placement that went partway before noticing the
        // obstruction.
        for (BlockPos pos : CategoryReactorStructure.volume(helper.absolutePos(CONTROLLER))) {
            BlockState state = helper.getLevel().getBlockState(pos);
            check(helper, !state.is(CategoryReactorRegistry.PART.get()) && !state.is(CategoryReactorRegistry.CONTROLLER.get()),
                    "nothing should be placed at " + pos);
        }
        // A refused placement must leave the stack in hand untouched.
        check(helper, player.getMainHandItem().is(CategoryReactorRegistry.ITEM.get()), "the item must not be consumed");
        helper.succeed();
    }

    @GameTest(template = "empty")
    public static void breakingCornerRemovesAllAndDropsItemAndFactor(GameTestHelper helper) {
        ServerPlayer player = player(helper, GameType.SURVIVAL);
        // Builds directly, skipping the item, so no reactor item is spent but one is still
        // expected as a drop below.
        CategoryReactorBlockEntity be = build(helper, player);
        // Slot 0 is the factor slot, the same slot the item capability and the menu use in later
        // tests.
        be.getItems().setStackInSlot(0, InductionFactorItem.of(Teleporter.ID));
        // 5000 mB is a partial tank, so any drop that comes from the liquid would show up as an
        // unexpected drop below.
        be.getFluidHandler().fill(phase(5000), IFluidHandler.FluidAction.EXECUTE);

        // break a corner part
        helper.getLevel().destroyBlock(helper.absolutePos(CONTROLLER.offset(-1, -1, -1)), true);

        // Breaking one corner part must clear all 27 cells, the controller included.
        for (BlockPos pos : CategoryReactorStructure.volume(helper.absolutePos(CONTROLLER))) {
            check(helper, helper.getLevel().getBlockState(pos).isAir(),
                    "everything should be removed, " + pos + " is " + helper.getLevel().getBlockState(pos));
        }

        // The controller's block box grown by 4 on each side covers the cube, which reaches only 1
        // block from the center, plus room for scattered item entities.
        List<ItemEntity> drops = helper.getLevel().getEntitiesOfClass(ItemEntity.class,
                new AABB(helper.absolutePos(CONTROLLER)).inflate(4));
        int reactors = 0;
        int factors = 0;
        // Anything other than the reactor item or the factor fails the test, so the liquid must
        // not produce a drop.
        for (ItemEntity drop : drops) {
            ItemStack stack = drop.getItem();
            if (stack.is(CategoryReactorRegistry.ITEM.get())) {
                reactors += stack.getCount();
            } else if (stack.is(ModItems.INDUCTION_FACTOR.get())) {
                factors += stack.getCount();
                // categoryOf yields an Optional; filtering by the Teleporter id checks that the
                // category written in slot 0 survived the drop.
                check(helper, InductionFactorItem.categoryOf(stack).filter(Teleporter.ID::equals).isPresent(),
                        "the dropped factor must keep its category");
            } else {
                helper.fail("unexpected drop " + stack);
            }
        }
        // Exactly one reactor item, even though 27 blocks were removed.
        check(helper, reactors == 1, "expected exactly 1 reactor item, got " + reactors);
        check(helper, factors == 1, "expected the factor to drop, got " + factors);
        helper.succeed();
    }

    // ---- Filling ----

    @GameTest(template = "empty")
    public static void fillViaCapabilityAndBucket(GameTestHelper helper) {
        // build() leaves the tank empty, so the amounts below start from zero.
        ServerPlayer player = player(helper, GameType.SURVIVAL);
        CategoryReactorBlockEntity be = build(helper, player);

        // via the fluid capability of a part
        BlockPos partPos = helper.absolutePos(CONTROLLER.offset(1, 1, -1));
        // Queried on the top corner part from its UP face, to show that parts forward fluid to the
        // controller's tank.
        IFluidHandler handler = helper.getLevel().getCapability(Capabilities.FluidHandler.BLOCK, partPos, Direction.UP);
        check(helper, handler != null, "parts must expose the fluid capability");
        // Water must be refused in full; a return of 0 means nothing went in.
        check(helper, handler.fill(new FluidStack(Fluids.WATER, 1000),
                IFluidHandler.FluidAction.EXECUTE) == 0, "only phase liquid is accepted");

        // with a phase liquid bucket on a side part
        BlockPos sidePart = helper.absolutePos(CONTROLLER.offset(1, 0, 0));
        // The bucket is used on the east side part through its block state, as a right-click on
        // that face would be.
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.PHASE_LIQUID_BUCKET.get()));
        BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(sidePart), Direction.EAST, sidePart, false);
        helper.getLevel().getBlockState(sidePart).useItemOn(player.getMainHandItem(),
                helper.getLevel(), player, InteractionHand.MAIN_HAND, hit);
        // One bucket is 1000 mB, so the tank goes from 0 to 1000.
        check(helper, be.getTank().getFluidAmount() == 1000,
                "a bucket should add 1000 mB, got " + be.getTank().getFluidAmount());
        // The hand must now hold a plain empty bucket, not the full one.
        check(helper, player.getMainHandItem().is(Items.BUCKET),
                "the empty bucket should be returned, got " + player.getMainHandItem());

        // hard limit
        int filled = handler.fill(phase(40000), IFluidHandler.FluidAction.EXECUTE);
        // Offering 40000 with 1000 already stored gives 29000, since the tank tops out at 30000;
        // the remaining 11000 are refused.
        check(helper, filled == 29000, "should fill up to the capacity, filled " + filled);
        // 1000 from the bucket plus 29000 through the capability.
        check(helper, be.getTank().getFluidAmount() == 30000, "tank should be full");

        // fill-only: stripping the liquid back out isn't possible
        check(helper, handler.drain(1000, IFluidHandler.FluidAction.EXECUTE).isEmpty(),
                "the tank is fill-only");
        helper.succeed();
    }

    // ---- Activation ----

    @GameTest(template = "empty")
    public static void activationChangesCategoryToTeleporter(GameTestHelper helper) {
        // The player starts as Electromaster at level 3, so a Teleporter factor is a different
        // category.
        ServerPlayer player = player(helper, GameType.SURVIVAL);
        AbilityData data = AbilityData.get(player);
        data.setCategory(Electromaster.ID);
        data.setLevel(3);

        // 30000 mB is the tank's full capacity, the amount activation expects.
        CategoryReactorBlockEntity be = build(helper, player);
        // Filling through getFluidHandler on the block entity bypasses the part capability tested
        // elsewhere.
        be.getFluidHandler().fill(phase(30000), IFluidHandler.FluidAction.EXECUTE);
        // insert the factor via a part's item capability
        IItemHandler items = helper.getLevel().getCapability(
                Capabilities.ItemHandler.BLOCK, helper.absolutePos(CONTROLLER.below()), Direction.DOWN);
        // The bottom-center part, which is BASE, is queried from its DOWN face for the item
        // handler.
        check(helper, items != null, "parts must expose the item capability");
        // With simulate false, insertItem returns what did not fit, so an empty remainder means
        // the single factor was accepted.
        check(helper, items.insertItem(0, InductionFactorItem.of(Teleporter.ID), false).isEmpty(),
                "the factor should go in");

        // fill the energy buffer
        be.getEnergy().setEnergy(500_000);
        // A server-side menu opened straight on the block entity with window id 1; its status and
        // button go to the same reactor.
        CategoryReactorMenu menu = new CategoryReactorMenu(1, player.getInventory(), be, player);
        // READY here requires the factor, the full tank, the full energy buffer and a category
        // different from the player's.
        check(helper, menu.getStatus() == CategoryReactorBlockEntity.Status.READY,
                "should be ready, got " + menu.getStatus());

        // Button 0 is the activation button; the checks that follow describe everything one
        // activation does.
        menu.clickMenuButton(player, 0);
        // The whole 500000 buffer is spent, not just part of it.
        check(helper, be.getEnergy().getEnergyStored() == 0, "the energy buffer must be emptied");
        check(helper, data.getCategory().filter(Teleporter.ID::equals).isPresent(),
                "category should be teleporter, got " + data.getCategory());
        // The new category restarts at level 1 whatever the old level was, 3 here.
        check(helper, data.getLevel() == 1, "level should be 1, got " + data.getLevel());
        check(helper, be.getTank().getFluidAmount() == 0, "the liquid should be used");
        check(helper, be.getFactor().isEmpty(), "the factor should be consumed");
        // The firing state is set by the activation itself, so the status reads FIRING straight
        // afterwards.
        check(helper, be.isFiring(), "the reactor should be firing");
        check(helper, menu.getStatus() == CategoryReactorBlockEntity.Status.FIRING,
                "status should be FIRING right after");
        helper.succeed();
    }

    @GameTest(template = "empty")
    public static void activationRefusedWhenNotReady(GameTestHelper helper) {
        // The player is already Teleporter at level 4, so a Teleporter factor later gives
        // SAME_CATEGORY.
        ServerPlayer player = player(helper, GameType.SURVIVAL);
        AbilityData data = AbilityData.get(player);
        data.setCategory(Teleporter.ID);
        data.setLevel(4);

        CategoryReactorBlockEntity be = build(helper, player);
        // The tank is full from the start, so the first two refusals are about the factor alone.
        be.getFluidHandler().fill(phase(30000), IFluidHandler.FluidAction.EXECUTE);

        // 1. no factor
        check(helper, be.tryActivate(player) == CategoryReactorBlockEntity.Status.NEED_FACTOR,
                "no factor must refuse");

        // 2. same category
        be.getItems().setStackInSlot(0, InductionFactorItem.of(Teleporter.ID));
        // A factor of the player's own category is refused even with everything else in place.
        check(helper, be.tryActivate(player) == CategoryReactorBlockEntity.Status.SAME_CATEGORY,
                "same category must refuse");
        // Checks that a refusal leaves both the liquid and the factor in place.
        check(helper, be.getTank().getFluidAmount() == 30000 && !be.getFactor().isEmpty(),
                "a refused activation must not consume anything");

        // 3. not enough liquid
        be.getItems().setStackInSlot(0, InductionFactorItem.of(Electromaster.ID));
        // Draining 1000 from 30000 leaves 29000, one bucket short of a full tank.
        be.getTank().drain(1000, IFluidHandler.FluidAction.EXECUTE); // 29 000 left
        CategoryReactorMenu menu = new CategoryReactorMenu(1, player.getInventory(), be, player);
        // The refusal is reported through the menu's status rather than by a return value.
        menu.clickMenuButton(player, 0);
        check(helper, menu.getStatus() == CategoryReactorBlockEntity.Status.NEED_LIQUID,
                "a partial tank must refuse");

        // Still 29000 mB and the factor still present.
        check(helper, be.getTank().getFluidAmount() == 29000 && !be.getFactor().isEmpty(),
                "a refused activation must not consume anything");
        // The category stays Teleporter and the level stays at 4.
        check(helper, data.getCategory().filter(Teleporter.ID::equals).isPresent() && data.getLevel() == 4,
                "the player must be unchanged");
        helper.succeed();
    }

    // ---- Factor slot: insert/remove freely, but single ----

    @GameTest(template = "empty")
    public static void factorCanBeInsertedAndRemovedFreely(GameTestHelper helper) {
        ServerPlayer player = player(helper, GameType.SURVIVAL);
        CategoryReactorBlockEntity be = build(helper, player);
        // A menu over the freshly built reactor, used below for shift-click transfers in both
        // directions.
        CategoryReactorMenu menu = new CategoryReactorMenu(1, player.getInventory(), be, player);
        // Menu slot index of player inventory slot 0, the first hotbar slot; menu slot 0 is the
        // reactor's factor slot.
        int hotbar0 = 28;

        // insert/retrieve, round trip
        player.getInventory().setItem(0, InductionFactorItem.of(Teleporter.ID).copyWithCount(2));
        // Two rounds with a stack of 2 show that each shift-click moves only one factor in and
        // that the trip back loses nothing.
        for (int round = 0; round < 2; round++) {
            menu.quickMoveStack(player, hotbar0); // inventory -> reactor
            check(helper, be.getFactorCategory().filter(Teleporter.ID::equals).isPresent(),
                    "the factor should be in the reactor (round " + round + ")");
            // Only one factor from the stack of 2 may enter, leaving one behind in the hotbar.
            check(helper, be.getFactor().getCount() == 1, "only one factor fits");
            // Moving back out may land the factor in any inventory slot, which is why the total
            // below is counted over the whole inventory.
            menu.quickMoveStack(player, 0); // reactor -> inventory
            check(helper, be.getFactor().isEmpty(), "the factor should come back out (round " + round + ")");
        }
        int total = 0;
        // Sums every factor stack in the inventory, wherever the shift-clicks put it.
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            ItemStack stack = player.getInventory().getItem(i);
            if (stack.is(ModItems.INDUCTION_FACTOR.get())) {
                total += stack.getCount();
            }
        }
        // Two factors went in at the start, so any loss or duplication changes this total.
        check(helper, total == 2, "no factor may be lost, got " + total);

        // the slot accepts factors only
        check(helper, !be.getItems().isItemValid(0, new ItemStack(Items.DIAMOND)), "only factors are accepted");

        // right-click a wall part while holding a factor
        player.setItemInHand(InteractionHand.MAIN_HAND, InductionFactorItem.of(Electromaster.ID));
        // The position one block south of the center, clicked on its SOUTH face.
        BlockPos ctrlPos = helper.absolutePos(CONTROLLER.offset(0, 0, 1)); // another wall part
        // useItemOn on the part's block state with the held factor, as a right-click would be.
        helper.getLevel().getBlockState(ctrlPos).useItemOn(player.getMainHandItem(), helper.getLevel(),
                player, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(ctrlPos), Direction.SOUTH, ctrlPos, false));
        // The slot is empty after the round trips, so the Electromaster factor must now occupy it.
        check(helper, be.getFactorCategory().filter(Electromaster.ID::equals).isPresent(),
                "right-clicking with a factor should insert it");
        // The single held factor must be taken from the hand.
        check(helper, player.getMainHandItem().isEmpty(), "the factor should leave the hand");
        helper.succeed();
    }

    // ---- Energy (FE, push-only, opt-in) ----

    @GameTest(template = "empty")
    public static void energyChargeRespectsPerTickRateFromAnyFace(GameTestHelper helper) {
        ServerPlayer player = player(helper, GameType.SURVIVAL);
        CategoryReactorBlockEntity be = build(helper, player);

        // The per-tick charge limit is read from config, so the checks below work for any
        // configured rate.
        int rate = RailgunConfig.reactorChargeRate();
        // corner part, bottom part, the controller
        IEnergyStorage a = helper.getLevel().getCapability(
                Capabilities.EnergyStorage.BLOCK, helper.absolutePos(CONTROLLER.offset(1, 1, -1)), Direction.UP);
        // The bottom-center part is asked from its DOWN face.
        IEnergyStorage b = helper.getLevel().getCapability(
                Capabilities.EnergyStorage.BLOCK, helper.absolutePos(CONTROLLER.below()), Direction.DOWN);
        // The controller is asked with a null side.
        IEnergyStorage c = helper.getLevel().getCapability(
                Capabilities.EnergyStorage.BLOCK, helper.absolutePos(CONTROLLER), null);
        // Each of the three handles must exist before they are compared.
        check(helper, a != null && b != null && c != null, "parts and controller must expose FE");

        // a single tick's quota is shared across the faces
        check(helper, a.receiveEnergy(rate / 2, false) == rate / 2, "first half should go in");
        // The limit is shared: with rate 1000, a took 500, so b is offered 1000 but gets only 500;
        // with rate 1001, a takes 500 and b 501.
        check(helper, b.receiveEnergy(rate, false) == rate - rate / 2, "the rest of the tick's quota only");
        // a and b together used the full limit this tick, so the controller gets nothing.
        check(helper, c.receiveEnergy(rate, false) == 0, "quota exhausted this tick");
        // Extraction returns 0, so the buffer can only be charged through these handles.
        check(helper, a.extractEnergy(1000, false) == 0, "receive-only");
        // rate/2 plus the remainder sums to exactly one rate.
        check(helper, be.getEnergy().getEnergyStored() == rate, "stored should equal one tick's quota");

        // a later tick gets a new quota
        helper.runAfterDelay(2, () -> {
            // Two ticks later the limit is back; offering Integer.MAX_VALUE shows the amount is
            // capped at rate.
            check(helper, c.receiveEnergy(Integer.MAX_VALUE, false) == rate,
                    "a new tick restores the quota");
            // One rate from the first tick plus one from this one.
            check(helper, be.getEnergy().getEnergyStored() == 2 * rate, "stored should be two quotas");
            helper.succeed();
        });
    }

    @GameTest(template = "empty")
    public static void activationNeedsFullEnergyAndEmptiesIt(GameTestHelper helper) {
        ServerPlayer player = player(helper, GameType.SURVIVAL);
        CategoryReactorBlockEntity be = build(helper, player);
        be.getFluidHandler().fill(phase(30000), IFluidHandler.FluidAction.EXECUTE);
        be.getItems().setStackInSlot(0, InductionFactorItem.of(Teleporter.ID));

        // One below the 500000 full buffer used in the activation test.
        be.getEnergy().setEnergy(499_999);
        CategoryReactorMenu menu = new CategoryReactorMenu(1, player.getInventory(), be, player);
        check(helper, menu.getStatus() == CategoryReactorBlockEntity.Status.NEED_ENERGY,
                "got " + menu.getStatus());
        // 499999 is above 32767, so this checks that the menu reports the energy without cutting
        // it down to a 16-bit range.
        check(helper, menu.getEnergyAmount() == 499_999, "the menu must sync the energy (> 32767), got " + menu.getEnergyAmount());
        // tryActivate returns its status directly, without going through the menu.
        check(helper, be.tryActivate(player) == CategoryReactorBlockEntity.Status.NEED_ENERGY,
                "must refuse with 499 999 IF");
        // Checks that liquid, factor and energy are all untouched after the refusal.
        check(helper, be.getTank().getFluidAmount() == 30000 && !be.getFactor().isEmpty()
                && be.getEnergy().getEnergyStored() == 499_999, "a refused activation must not consume anything");

        // Filling the buffer to exactly 500000 is what lets the same reactor activate.
        be.getEnergy().setEnergy(500_000);
        check(helper, be.tryActivate(player) == CategoryReactorBlockEntity.Status.READY,
                "full buffer should activate");
        // The full 500000 is spent.
        check(helper, be.getEnergy().getEnergyStored() == 0, "the buffer is emptied entirely");
        helper.succeed();
    }

    @GameTest(template = "empty")
    public static void activationIsFreeWhenEnergyNotRequired(GameTestHelper helper) {
        ServerPlayer player = player(helper, GameType.SURVIVAL);
        CategoryReactorBlockEntity be = build(helper, player);
        be.getFluidHandler().fill(phase(30000), IFluidHandler.FluidAction.EXECUTE);
        be.getItems().setStackInSlot(0, InductionFactorItem.of(Teleporter.ID));
        // energy is optional: nothing in the buffer and still ready
        RailgunConfig.setEnergyRequiredOverrideForTests(false);
        // The override changes static config state; resetting it to null in finally ends the
        // override even if a check throws.
        try {
            // The energy buffer was never charged, yet activation still succeeds.
            check(helper, be.tryActivate(player) == CategoryReactorBlockEntity.Status.READY,
                    "no energy needed when not required");
        } finally {
            RailgunConfig.setEnergyRequiredOverrideForTests(null);
        }
        helper.succeed();
    }

    @GameTest(template = "empty")
    public static void energyBufferPersistsInNbt(GameTestHelper helper) {
        ServerPlayer player = player(helper, GameType.SURVIVAL);
        CategoryReactorBlockEntity be = build(helper, player);
        // 123456 is a non-round value, so a save that dropped or rounded it would be noticed.
        be.getEnergy().setEnergy(123_456);

        // The snapshot is taken before the value is changed.
        CompoundTag tag = be.saveWithoutMetadata(helper.getLevel().registryAccess());
        // Zeroing first ensures the value after loading comes from the tag, not from the old
        // field.
        be.getEnergy().setEnergy(0);
        be.loadWithComponents(tag, helper.getLevel().registryAccess());
        check(helper, be.getEnergy().getEnergyStored() == 123_456, "got " + be.getEnergy().getEnergyStored());
        helper.succeed();
    }

    // ---- Helpers ----

    private static FluidStack phase(int amount) {
        // All reactor fills use the mod's phase liquid; the amount is in mB.
        return new FluidStack(ModFluids.PHASE_LIQUID.get(), amount);
    }

    private static InteractionResult use(GameTestHelper helper, ServerPlayer player) {
        // The stone gives the click a solid block; the structure then goes one block above it, at
        // BASE.
        helper.setBlock(CLICKED, Blocks.STONE);
        BlockPos clicked = helper.absolutePos(CLICKED);
        // The hit point is the top face center, where a player would aim when placing on top of
        // the stone.
        BlockHitResult hit = new BlockHitResult(
                Vec3.atCenterOf(clicked).add(0, 0.5, 0), Direction.UP, clicked, false);
        // useOn runs the held item's normal placement logic and returns its result unchanged.
        return player.getMainHandItem().useOn(new UseOnContext(player, InteractionHand.MAIN_HAND, hit));
    }

    private static CategoryReactorBlockEntity build(GameTestHelper helper, ServerPlayer player) {
        BlockPos base = helper.absolutePos(BASE);
        // A failed build throws instead of calling fail, because the tests cannot go on without a
        // reactor.
        if (!CategoryReactorStructure.build(helper.getLevel(), base, player)) {
            throw new IllegalStateException("the reactor could not be built");
        }
        // controllerFromBase maps the bottom-center base to the controller position, where the
        // block entity is expected.
        if (helper.getLevel().getBlockEntity(CategoryReactorStructure.controllerFromBase(base))
                instanceof CategoryReactorBlockEntity be) {
            return be;
        }
        throw new IllegalStateException("reactor block entity missing");
    }

    private static ServerPlayer player(GameTestHelper helper, GameType mode) {
        ServerLevel level = helper.getLevel();
        MinecraftServer server = level.getServer();
        // A random UUID keeps each test's player distinct.
        CommonListenerCookie cookie = CommonListenerCookie.createInitial(
                new GameProfile(UUID.randomUUID(), "test-reactor-player"), false);
        // The player is made directly rather than logged in, using the profile and client
        // information from the cookie.
        ServerPlayer player = new ServerPlayer(server, level, cookie.gameProfile(), cookie.clientInformation());
        // A SERVERBOUND connection is the server's side of a client link.
        Connection connection = new Connection(PacketFlow.SERVERBOUND);
        EmbeddedChannel channel = new EmbeddedChannel(connection); // attaches the connection to a channel
        // Code that sends packets to this player gets a listener that drops them.
        player.connection = new QuietListener(server, connection, player, cookie);
        // Adds the player to the level, so world interactions and ability data treat it as
        // present.
        level.addNewPlayer(player);
        // The tests use the player only within the current tick, so it is removed and its channel
        // closed once that tick is over.
        server.tell(new TickTask(server.getTickCount(), () -> {
            // Discarding removes the player from the level without the usual disconnect handling.
            level.removePlayerImmediately(player, Entity.RemovalReason.DISCARDED);
            // Closing the embedded channel releases the connection it was attached to.
            channel.close();
        }));
        // Relative (4.5,1.0,1.5) stands the player at floor height, two blocks north of the cube's
        // z range 3..5.
        Vec3 pos = helper.absoluteVec(new Vec3(4.5, 1.0, 1.5));
        player.moveTo(pos.x, pos.y, pos.z, 0.0F, 0.0F);
        // The game mode is set after positioning; survival is what every test here passes.
        player.setGameMode(mode);
        return player;
    }

    /**
     * A game listener for the fake player that overrides both send overloads with empty bodies, so
     * outgoing packets go nowhere.
     */
    private static final class QuietListener extends ServerGamePacketListenerImpl {
        QuietListener(MinecraftServer server, Connection connection, ServerPlayer player, CommonListenerCookie cookie) {
            super(server, connection, player, cookie);
        }

        @Override
        public void send(Packet<?> packet) {
        }

        @Override
        public void send(Packet<?> packet, PacketSendListener listener) {
        }
    }

    /**
     * Only calls fail when the condition is false, so a passing check has no effect and the test
     * goes on to its next step.
     */
    private static void check(GameTestHelper helper, boolean condition, String message) {
        if (!condition) {
            helper.fail(message);
        }
    }
}
