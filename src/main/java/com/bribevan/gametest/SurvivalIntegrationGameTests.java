/*
 * These tests drive the mod's content through the same entry points a player reaches: the level's
 * RecipeManager for smelting, blasting and crafting, a block item's useOn for placement, the
 * developer and reactor menus, and block capabilities for fluid and item input. The machine tests
 * place a block at MACHINE, seed its block entity's energy and slots directly, then poll with
 * succeedWhen until the output slot holds the expected stack. The end-to-end test builds a
 * survival ServerPlayer whose packet listener drops every outgoing packet. It then walks that
 * player from no category, through the portable developer console, to the category reactor,
 * checking AbilityData and block entity state after each handoff.
 */
package com.bribevan.gametest;

import com.mojang.authlib.GameProfile;
import com.bribevan.ability.data.AbilityData;
import com.bribevan.ability.develop.DevelopAction;
import com.bribevan.ability.develop.DevelopResult;
import com.bribevan.ability.develop.DevelopRules;
import com.bribevan.ability.develop.DeveloperMenu;
import com.bribevan.ability.develop.DeveloperType;
import com.bribevan.ability.electromaster.Electromaster;
import com.bribevan.ability.teleporter.Teleporter;
import com.bribevan.block.ImagFusorBlock;
import com.bribevan.block.ImagFusorBlockEntity;
import com.bribevan.item.InductionFactorItem;
import com.bribevan.metalformer.MetalFormerBlock;
import com.bribevan.metalformer.MetalFormerBlockEntity;
import com.bribevan.metalformer.MetalFormerMode;
import com.bribevan.metalformer.MetalFormerRegistry;
import com.bribevan.reactor.CategoryReactorBlockEntity;
import com.bribevan.reactor.CategoryReactorMenu;
import com.bribevan.reactor.CategoryReactorRegistry;
import com.bribevan.registry.ModBlocks;
import com.bribevan.registry.ModFluids;
import com.bribevan.registry.ModItems;
import com.bribevan.wireless.WirelessRegistry;

import io.netty.channel.embedded.EmbeddedChannel;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.Connection;
import net.minecraft.network.PacketSendListener;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.item.crafting.AbstractCookingRecipe;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.SingleRecipeInput;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;
import net.neoforged.neoforge.items.IItemHandler;

/**
 * Whole-path tests: they run the same entry points a player does (vanilla recipe manager, block
 * items, the developer screen) and then poke the machines through their real capabilities,
 * checking both ends of every handoff.
 */
@GameTestHolder("bribevan")
@PrefixGameTestTemplate(false)
public class SurvivalIntegrationGameTests {

    /**
     * The structure template every test loads; with PrefixGameTestTemplate(false) this name is
     * used as is, without the class name in front of it.
     */
    private static final String EMPTY = "empty";

    /**
     * MACHINE is relative to the test structure; setBlock and getBlockEntity turn it into world
     * coordinates.
     */
    private static final BlockPos MACHINE = new BlockPos(1, 2, 1);
    /**
     * The stone block the reactor item is used on; the hit built in the end-to-end test targets
     * its top face.
     */
    private static final BlockPos CLICKED = new BlockPos(4, 0, 4);
    /**
     * The end-to-end test expects the reactor's controller block entity two blocks above the
     * clicked stone, and offsets both capability lookups from this position.
     */
    private static final BlockPos CONTROLLER = CLICKED.above(2);

    // ---------- recipes: the path from raw resources to plates ----------

    @GameTest(template = EMPTY)
    public static void oreToIngotToPlateByRecipes(GameTestHelper helper) {
        // Recipes come from the running level's manager, so these checks see the recipe JSON the
        // mod actually loaded.
        RecipeManager manager = helper.getLevel().getRecipeManager();

        // cooks only compares the result item, not its count, so a recipe yielding two ingots
        // would still pass.
        check(helper, cooks(helper, manager, RecipeType.SMELTING,
                ModItems.CONSTRAINT_METAL.get(), ModItems.CONSTRAINT_INGOT.get()),
                "constraint_metal should smelt into an ingot");
        check(helper, cooks(helper, manager, RecipeType.BLASTING,
                ModItems.CRYSTAL_ORE.get(), ModItems.CRYSTAL_LOW.get()),
                "crystal_ore should blast into crystal_low");

        ItemStack ingot = new ItemStack(ModItems.CONSTRAINT_INGOT.get());
        // A 3-by-1 grid is one row of three ingots; the copies keep the three grid slots as
        // separate stack objects, and the assembled result must be exactly two plates.
        ItemStack plates = craft(helper, 3, 1, List.of(ingot, ingot.copy(), ingot.copy()));
        check(helper, plates.is(ModItems.CONSTRAINT_PLATE.get()) && plates.getCount() == 2,
                "3 ingots should craft 2 constraint plates, got " + plates);

        helper.succeed();
    }

    /**
     * 200 ticks leaves room beyond the 60-tick recipe for the polling below to see the finished
     * plate.
     */
    @GameTest(template = EMPTY, timeoutTicks = 200)
    public static void metalFormerPlateProducesPlate(GameTestHelper helper) {
        // setBlock also creates the block entity, which the next line must find or the test stops
        // early.
        helper.setBlock(MACHINE, MetalFormerRegistry.METAL_FORMER.get().defaultBlockState());
        if (!(helper.getBlockEntity(MACHINE) instanceof MetalFormerBlockEntity be)) {
            helper.fail("metal former block entity missing");
            return;
        }
        // The energy buffer is filled directly, so the recipe runs without any power source next
        // to the machine.
        be.getEnergy().setEnergy(3000);
        be.setMode(MetalFormerMode.PLATE);
        // Slot 0 is the input and slot 1 the output, as the polling below reads it.
        be.getItems().setStackInSlot(0, new ItemStack(ModItems.CONSTRAINT_INGOT.get()));

        // A failed assert here is not retried, so an output before tick 60 fails the test.
        helper.runAtTickTime(59, () -> helper.assertTrue(be.getItems().getStackInSlot(1).isEmpty(),
                "finished before the 60 ticks of the recipe"));

        helper.succeedWhen(() -> {
            ItemStack out = be.getItems().getStackInSlot(1);
            helper.assertTrue(out.is(ModItems.CONSTRAINT_PLATE.get()) && out.getCount() == 1,
                    "expected a constraint plate, got " + out);
            // succeedWhen re-runs this every tick until both asserts pass or 200 ticks run out; the
            // early-finish check is the tick-59 assert above.
            helper.assertTrue(helper.getTick() >= 60, "finished before the 60 ticks of the recipe");
        });
    }

    /**
     * The longer timeout covers the fusor's processing plus the draining of the liquid units.
     */
    @GameTest(template = EMPTY, timeoutTicks = 300)
    public static void imagFusorMakesCrystalNormal(GameTestHelper helper) {
        helper.setBlock(MACHINE, ModBlocks.IMAG_FUSOR.get().defaultBlockState());
        if (!(helper.getBlockEntity(MACHINE) instanceof ImagFusorBlockEntity be)) {
            helper.fail("imag fusor block entity missing");
            return;
        }
        be.getEnergy().setEnergy(2000);
        be.getItems().setStackInSlot(0, new ItemStack(ModItems.CRYSTAL_LOW.get()));
        // Slot 2 takes the three phase-liquid units; the final assert requires the tank to read 0,
        // so the liquid they hold must be both taken in and used up.
        be.getItems().setStackInSlot(2, new ItemStack(ModItems.MATTER_UNIT_PHASE_LIQUID.get(), 3));

        helper.succeedWhen(() -> {
            ItemStack out = be.getItems().getStackInSlot(1);
            helper.assertTrue(out.is(ModItems.CRYSTAL_NORMAL.get()) && out.getCount() == 1,
                    "expected crystal_normal, got " + out);
            // Together with the output check, a leftover amount here fails the test, so the recipe
            // must consume exactly what the units supplied.
            helper.assertTrue(be.getTank().getFluidAmount() == 0, "the 3000 mB should be spent");
        });
    }

    // ---------- developer: crafting the console ----------

    @GameTest(template = EMPTY)
    public static void developerNormalCraftsViaRecipeManager(GameTestHelper helper) {
        // The list is row-major: the portable developer sits alone in the middle of the top row,
        // then core, bed and piston, then crystal, frame and redstone.
        ItemStack out = craft(helper, 3, 3, List.of(
                ItemStack.EMPTY, new ItemStack(ModItems.DEVELOPER_PORTABLE.get()), ItemStack.EMPTY,
                new ItemStack(WirelessRegistry.MAT_CORE_0.get()), new ItemStack(Items.RED_BED),
                new ItemStack(Items.PISTON), new ItemStack(ModItems.CRYSTAL_NORMAL.get()),
                new ItemStack(ModItems.MACHINE_FRAME.get()), new ItemStack(Items.REDSTONE)));
        check(helper, out.is(ModItems.DEVELOPER_NORMAL.get()),
                "expected developer_normal, got " + out);
        helper.succeed();
    }

    // ---------- reactor: crafting ----------

    @GameTest(template = EMPTY)
    public static void reactorCraftsWithNetherStar(GameTestHelper helper) {
        ItemStack plate = new ItemStack(ModItems.CONSTRAINT_PLATE.get());
        ItemStack pure = new ItemStack(ModItems.CRYSTAL_PURE.get());
        ItemStack frame = new ItemStack(ModItems.MACHINE_FRAME.get());
        // Row-major grid: plate, nether star, plate on top; pure crystal, imag fusor, pure crystal
        // in the middle; frame, brain component, frame at the bottom.
        ItemStack out = craft(helper, 3, 3, List.of(
                plate, new ItemStack(Items.NETHER_STAR), plate.copy(),
                pure, new ItemStack(ModItems.IMAG_FUSOR.get()), pure.copy(),
                frame, new ItemStack(ModItems.BRAIN_COMPONENT.get()), frame.copy()));
        check(helper, out.is(CategoryReactorRegistry.ITEM.get()),
                "expected the category reactor, got " + out);
        helper.succeed();
    }

    // ---------- the whole awakening, end to end ----------

    /**
     * A player with no category gains Teleporter from a portable console using its factor, then
     * places the reactor, fills it with liquid, loads the Electromaster factor and switches to it.
     */
    @GameTest(template = EMPTY)
    public static void factorGivesCategoryThenReactorSwitchesIt(GameTestHelper helper) {
        // Each call builds a fresh player with a random UUID, so it starts with no category.
        ServerPlayer player = player(helper);
        // This one AbilityData object is read after every step, so the checks depend on get
        // returning the player's live data rather than a snapshot.
        AbilityData data = AbilityData.get(player);

        // 1) gain a category from the portable console with a factor
        player.setItemInHand(InteractionHand.MAIN_HAND,
                DeveloperEnergyTesting.chargedPortable());
        // The menu must both be returned and become the player's open container for the start
        // calls below to act on it.
        DeveloperMenu menu = DeveloperMenu.open(player, DeveloperType.PORTABLE, null);
        check(helper, menu != null && player.containerMenu == menu,
                "portable developer should open");
        // Asking for a Teleporter factor while holding none must be refused with NO_FACTOR and
        // leave the player without a category.
        check(helper, menu.start(player, DevelopAction.levelWithFactor(Teleporter.ID))
                        == DevelopResult.NO_FACTOR,
                "without a factor the console must refuse");
        check(helper, !data.hasCategory(), "no category without a factor");

        // The factor goes into the inventory, where the console's start call now finds it.
        player.getInventory().add(InductionFactorItem.of(Teleporter.ID));
        check(helper, menu.start(player, DevelopAction.levelWithFactor(Teleporter.ID))
                        == DevelopResult.OK,
                "the console should start with the factor");
        // serverTick is called directly, as many times as DevelopRules.totalTicks gives for level
        // 5 on a portable console, so the development finishes without waiting on game ticks.
        for (int i = 0; i < DevelopRules.totalTicks(5, DeveloperType.PORTABLE); i++) {
            menu.serverTick(player);
        }
        check(helper, Teleporter.ID.equals(data.getCategory().orElse(null)),
                "category should be teleporter");
        check(helper, data.getLevel() == 1, "level should be 1");
        // After development the factor must be gone from the inventory, not merely unused.
        check(helper, !InductionFactorItem.has(player, Teleporter.ID), "the factor must be consumed");
        // Closing the console keeps it from staying open as the player's container while the
        // reactor is placed.
        player.closeContainer();

        // 2) place the reactor by using the item on a block
        player.setItemInHand(InteractionHand.MAIN_HAND,
                new ItemStack(CategoryReactorRegistry.ITEM.get()));
        helper.setBlock(CLICKED, Blocks.STONE);
        BlockPos clicked = helper.absolutePos(CLICKED);
        // The hit point is the stone's centre raised by 0.5, i.e. the centre of its top face,
        // clicked from UP and not from inside, as a player standing on it would.
        BlockHitResult hit = new BlockHitResult(
                Vec3.atCenterOf(clicked).add(0.0, 0.5, 0.0), Direction.UP, clicked, false);
        InteractionResult placed = player.getMainHandItem()
                .useOn(new UseOnContext(player, InteractionHand.MAIN_HAND, hit));
        // consumesAction is true only when the item use succeeded, so a refused placement fails
        // here before the controller lookup.
        check(helper, placed.consumesAction(), "the reactor should be placed, got " + placed);
        if (!(helper.getBlockEntity(CONTROLLER) instanceof CategoryReactorBlockEntity be)) {
            helper.fail("reactor controller missing");
            return;
        }

        // 3) fill it through its real capability
        IFluidHandler fluid = helper.getLevel().getCapability(Capabilities.FluidHandler.BLOCK,
                helper.absolutePos(CONTROLLER.offset(1, 1, -1)), Direction.UP);
        check(helper, fluid != null, "reactor parts must expose the fluid capability");
        int filled = fluid.fill(new FluidStack(ModFluids.PHASE_LIQUID.get(), 30000),
                IFluidHandler.FluidAction.EXECUTE);
        // Both the amount accepted and the controller's own tank are checked, proving the part
        // forwarded all 30000 mB.
        check(helper, filled == 30000 && be.getTank().getFluidAmount() == 30000, "tank should hold 30000 mB");

        // 4) load the factor through the item capability
        IItemHandler items = helper.getLevel().getCapability(Capabilities.ItemHandler.BLOCK,
                helper.absolutePos(CONTROLLER.below()), Direction.DOWN);
        check(helper, items != null
                        && items.insertItem(0, InductionFactorItem.of(Electromaster.ID), false).isEmpty(),
                "the factor should go into the reactor");

        // 5) awaken through its own menu
        be.getEnergy().setEnergy(500_000); // fill the energy buffer directly
        // The menu is built directly with container id 1 instead of being opened, and its status
        // must be READY once fluid, factor and energy are in place.
        CategoryReactorMenu reactorMenu = new CategoryReactorMenu(1, player.getInventory(), be, player);
        check(helper, reactorMenu.getStatus() == CategoryReactorBlockEntity.Status.READY,
                "reactor should be ready, got " + reactorMenu.getStatus());
        // Button 0 starts the awakening; the checks after it expect the category switched from
        // Teleporter to Electromaster, level back to 1, and the tank and factor slot emptied.
        reactorMenu.clickMenuButton(player, 0);

        check(helper, Electromaster.ID.equals(data.getCategory().orElse(null)),
                "category should now be electromaster, got " + data.getCategory());
        check(helper, data.getLevel() == 1, "level should be 1");
        check(helper, be.getTank().getFluidAmount() == 0 && be.getFactor().isEmpty(),
                "liquid and factor are spent");
        check(helper, be.isFiring(), "the reactor should be firing");
        helper.succeed();
    }

    // ---------- helpers ----------

    private static ItemStack craft(GameTestHelper helper, int w, int h, List<ItemStack> grid) {
        // Looks up the first crafting recipe matching the grid and assembles it; no match yields
        // ItemStack.EMPTY, so callers report a failed check rather than an exception.
        CraftingInput input = CraftingInput.of(w, h, grid);
        return helper.getLevel().getRecipeManager()
                .getRecipeFor(RecipeType.CRAFTING, input, helper.getLevel())
                .map(holder -> holder.value().assemble(input, helper.getLevel().registryAccess()))
                .orElse(ItemStack.EMPTY);
    }

    /**
     * Returns true only if a recipe of the given cooking type matches a single stack of in and its
     * result item is out; no match yields false.
     */
    private static <T extends AbstractCookingRecipe> boolean cooks(GameTestHelper helper,
                                                                    RecipeManager manager,
                                                                    RecipeType<T> type,
                                                                    Item in, Item out) {
        return manager.getRecipeFor(type, new SingleRecipeInput(new ItemStack(in)), helper.getLevel())
                .map(holder -> holder.value().getResultItem(helper.getLevel().registryAccess()).is(out))
                .orElse(false);
    }

    private static ServerPlayer player(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        MinecraftServer server = level.getServer();
        // A new random UUID per call keeps players from separate test runs distinct in the level.
        CommonListenerCookie cookie = CommonListenerCookie.createInitial(
                new GameProfile(UUID.randomUUID(), "test-survival-player"), false);
        ServerPlayer player = new ServerPlayer(server, level, cookie.gameProfile(), cookie.clientInformation());
        // A serverbound Connection with no remote end; it only has to exist for the packet
        // listener constructor.
        Connection connection = new Connection(PacketFlow.SERVERBOUND);
        // The embedded channel registers the connection as its handler so the connection has a
        // channel; the channel reference itself is not kept.
        new EmbeddedChannel(connection);
        // QuietListener discards outgoing packets, so the server never writes to the embedded
        // channel on this player's behalf.
        player.connection = new QuietListener(server, connection, player, cookie);
        // Adding the player to the level makes it a real server entity for item use, menus and
        // capability lookups.
        level.addNewPlayer(player);
        // The position is given relative to the test structure and converted to world coordinates
        // before moving the player.
        Vec3 pos = helper.absoluteVec(new Vec3(4.5, 1.0, 1.5));
        player.moveTo(pos.x, pos.y, pos.z, 0.0F, 0.0F);
        // Survival mode keeps the player on the same code paths a normal survival player takes.
        player.setGameMode(GameType.SURVIVAL);
        return player;
    }

    /**
     * Both send overloads are overridden with empty bodies, so no packet to this player reaches
     * the connection.
     */
    private static final class QuietListener extends ServerGamePacketListenerImpl {
        QuietListener(MinecraftServer server, Connection connection, ServerPlayer player,
                      CommonListenerCookie cookie) {
            super(server, connection, player, cookie);
        }

        @Override
        public void send(Packet<?> packet) {
        }

        public void send(Packet<?> packet, PacketSendListener listener) {
        }
    }

    /**
     * Turns each false condition into helper.fail with the given message; a true condition does
     * nothing.
     */
    private static void check(GameTestHelper helper, boolean condition, String message) {
        if (!condition) {
            helper.fail(message);
        }
    }

}
