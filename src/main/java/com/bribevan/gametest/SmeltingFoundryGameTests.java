/*
 * Game tests for the smelting foundry that check its recipe, placing its four-block structure,
 * smelting with stored energy, which items it accepts, which faces automation can use, what drops
 * when it breaks, and how energy and links pass through its parts. Placement tests click with a
 * fake survival player through use. The other tests build the structure directly through build at
 * CONTROLLER facing FACING. Each test then reads block states, item handler slots and energy
 * through the controller's block entity or through block capabilities. Every assertion goes
 * through check.
 */
package com.bribevan.gametest;

import com.mojang.authlib.GameProfile;
import com.bribevan.assembler.PrecisionAssemblerRegistry;
import com.bribevan.energy.DirectChargeable;
import com.bribevan.foundry.SmeltingFoundryBlock;
import com.bribevan.foundry.SmeltingFoundryBlockEntity;
import com.bribevan.foundry.SmeltingFoundryPartBlock;
import com.bribevan.foundry.SmeltingFoundryRegistry;
import com.bribevan.foundry.SmeltingFoundryStructure;
import com.bribevan.wireless.WirelessLinking;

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
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.TickTask;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.HopperBlock;
import net.minecraft.world.level.block.entity.HopperBlockEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;
import net.neoforged.neoforge.items.IItemHandler;

/**
 * Spieltests der Schmelzfabrik: Rezept, Aufbau, Schmelzen mit IF, Automation
 * und die Weitergabe von Energie und Verkn\u00fcpfung \u00fcber alle vier Teile.
 */
@GameTestHolder("bribevan")
@PrefixGameTestTemplate(false)
public class SmeltingFoundryGameTests {

    private static final String EMPTY = "empty";

    /**
     * Relative spot that use turns to stone and clicks on its top face, so the item places its
     * block one above, at CONTROLLER.
     */
    private static final BlockPos CLICKED = new BlockPos(3, 0, 3);
    /**
     * Facing passed to build and to the offset lookups in tests that build directly. Placement
     * tests read the facing from the player instead, and the player's position and yaw make that
     * facing north as well.
     */
    private static final Direction FACING = Direction.NORTH;
    private static final BlockPos CONTROLLER = CLICKED.above();

    /**
     * Looks the recipe up by id, then checks what it gives and which ingredients it needs.
     */
    @GameTest(template = EMPTY)
    public static void recipeNeedsLogicChip(GameTestHelper helper) {
        var recipe = helper.getLevel().getRecipeManager()
                .byKey(ResourceLocation.fromNamespaceAndPath("bribevan", "smelting_foundry"));
        check(helper, recipe.isPresent(), "smelting_foundry recipe missing");
        // getResultItem needs the level's registry access to resolve the result stack.
        check(helper, recipe.get().value().getResultItem(helper.getLevel().registryAccess())
                .is(SmeltingFoundryRegistry.ITEM.get()), "the recipe must give the foundry");
        ItemStack chip = new ItemStack(PrecisionAssemblerRegistry.LOGIC_CHIP_SMELTING_FOUNDRY.get());
        check(helper, recipe.get().value().getIngredients().stream().anyMatch(i -> i.test(chip)),
                "the recipe must need the smelting foundry logic chip");
        // No ingredient may accept a blast furnace stack.
        check(helper, recipe.get().value().getIngredients().stream()
                        .noneMatch(i -> i.test(new ItemStack(Items.BLAST_FURNACE))),
                "the blast furnace must be gone");
        helper.succeed();
    }

    @GameTest(template = EMPTY)
    public static void placingBuilds4BlocksFacingThePlayer(GameTestHelper helper) {
        ServerPlayer player = player(helper, GameType.SURVIVAL);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(SmeltingFoundryRegistry.ITEM.get()));
        var result = use(helper, player);
        check(helper, result.consumesAction(), "placing in a clear space should succeed, got " + result);
        // player() sets yaw 0, so the player faces south and the expected front is north.
        Direction facing = player.getDirection().getOpposite();
        BlockPos controller = helper.absolutePos(CONTROLLER);
        var state = helper.getLevel().getBlockState(controller);
        check(helper, state.is(SmeltingFoundryRegistry.CONTROLLER.get()), "the clicked spot must be the controller");
        check(helper, state.getValue(SmeltingFoundryBlock.FACING) == facing, "the front must face the player");

        // The volume list puts the controller at index 0, so the loop checks only the three parts
        // at 1 to 3.
        List<BlockPos> volume = SmeltingFoundryStructure.volume(controller, facing);
        for (int i = 1; i < 4; i++) {
            var part = helper.getLevel().getBlockState(volume.get(i));
            check(helper, part.is(SmeltingFoundryRegistry.PART.get()), "missing part " + i);
            check(helper, SmeltingFoundryPartBlock.controllerPos(volume.get(i), part).equals(controller),
                    "part " + i + " must point to the controller");
        }
        // This pins the list order: index 2 is above the controller, and index 3 is above index 1,
        // the part beside the controller.
        check(helper, volume.get(2).equals(controller.above())
                && volume.get(3).equals(volume.get(1).above()), "2 wide, 2 tall");
        check(helper, helper.getBlockEntity(CONTROLLER) instanceof SmeltingFoundryBlockEntity, "block entity");
        check(helper, player.getMainHandItem().isEmpty(), "the item should be consumed in survival");
        helper.succeed();
    }

    @GameTest(template = EMPTY)
    public static void blockedVolumeRefuses(GameTestHelper helper) {
        ServerPlayer player = player(helper, GameType.SURVIVAL);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(SmeltingFoundryRegistry.ITEM.get()));
        // The facing is computed before the click so the blocking stone lands inside the volume
        // the item would try to fill.
        Direction facing = player.getDirection().getOpposite();
        // der Platz f\u00fcr das Teil oben rechts wird mit Stein belegt.
        BlockPos topRight = SmeltingFoundryStructure.offset(helper.absolutePos(CONTROLLER), facing, 3);
        helper.getLevel().setBlockAndUpdate(topRight, Blocks.STONE.defaultBlockState());

        var result = use(helper, player);
        // A refused placement must not consume the action, place any block, or use up the item.
        check(helper, !result.consumesAction(), "a blocked volume must refuse, got " + result);
        for (BlockPos pos : SmeltingFoundryStructure.volume(helper.absolutePos(CONTROLLER), facing)) {
            var state = helper.getLevel().getBlockState(pos);
            check(helper, !state.is(SmeltingFoundryRegistry.PART.get())
                            && !state.is(SmeltingFoundryRegistry.CONTROLLER.get()),
                    "nothing should be placed at " + pos);
        }
        check(helper, player.getMainHandItem().is(SmeltingFoundryRegistry.ITEM.get()), "item must stay");
        helper.succeed();
    }

    @GameTest(template = EMPTY, timeoutTicks = 400)
    public static void smeltsOresIntoOutputUsingEnergy(GameTestHelper helper) {
        SmeltingFoundryBlockEntity be = build(helper);
        // 10,000 IF is enough for three items. The later check expects 4,800 of it to be spent.
        be.getEnergy().setEnergy(10_000);

        // The inputs are slots 0 to 8. Two ores in separate slots check that the foundry takes
        // from more than one slot.
        check(helper, be.getItems().insertItem(3,
                new ItemStack(Items.RAW_IRON, 2), false).isEmpty(), "raw iron must be accepted");
        check(helper, be.getItems().insertItem(7,
                new ItemStack(Items.IRON_ORE), false).isEmpty(), "iron ore must be accepted");

        // By tick 30 work must have begun and both the controller and the top part must show the
        // WORKING state.
        helper.runAtTickTime(30L, () -> {
            check(helper, be.isWorking() && be.getProgress() > 0, "should be smelting");
            check(helper, helper.getBlockState(CONTROLLER).getValue(SmeltingFoundryBlock.WORKING),
                    "the controller should show it is working");
            // auch das Teil oben rechts muss das Feuer zeigen.
            BlockPos screen = SmeltingFoundryStructure.offset(helper.absolutePos(CONTROLLER), FACING, 3);
            check(helper, helper.getLevel().getBlockState(screen).getValue(SmeltingFoundryBlock.WORKING),
                    "the face should show the fire");
        });
        // By tick 300 all three items must be done and the machine idle again.
        helper.runAtTickTime(300L, () -> {
            // 2 Roheisen und 1 Eisenerz ergeben 3 Barren.
            check(helper, count(be, Items.IRON_INGOT) == 3, "expected 3 ingots, got " + count(be, Items.IRON_INGOT));
            for (int i = 0; i < 9; i++) {
                check(helper, be.getItems().getStackInSlot(i).isEmpty(), "input " + i + " should be empty");
            }
            // Spent energy is the start value minus what is left: 4,800 spent for 3 ingots is
            // 1,600 IF per item.
            int spent = 10_000 - be.getEnergy().getEnergyStored();
            int expected = 4800;
            check(helper, spent == expected, "expected " + expected + " IF spent, got " + spent);
            check(helper, !be.isWorking(), "should be idle again");
            check(helper, !helper.getBlockState(CONTROLLER).getValue(SmeltingFoundryBlock.WORKING), "fire off");
            helper.succeed();
        });
    }

    @GameTest(template = EMPTY)
    public static void nonBlastableItemsAreRefused(GameTestHelper helper) {
        SmeltingFoundryBlockEntity be = build(helper);
        // insertItem returns the remainder, so a returned count equal to the inserted count means
        // the handler refused the whole stack.
        ItemStack log = new ItemStack(Items.OAK_LOG, 4);

        check(helper, be.getItems().insertItem(0, log.copy(), false)
                .getCount() == 4, "a log must be refused");
        check(helper, be.getItems().insertItem(0,
                new ItemStack(Items.IRON_SWORD), false).getCount() == 1,
                "tools must be refused (only ores and raw materials)");

        // und Automation darf auf dem deckel garkein Holz reinschicken.
        IItemHandler top = helper.getLevel().getCapability(Capabilities.ItemHandler.BLOCK,
                helper.absolutePos(CONTROLLER).above(), Direction.UP);
        check(helper, top != null, "the top part needs an item handler");
        // Each slot the lid exposes must refuse the log stack.
        for (int i = 0; i < top.getSlots(); i++) {
            check(helper, top.insertItem(i, log.copy(), false).getCount() == 4, "pipes must not insert logs");
        }
        helper.succeed();
    }

    /** ohne IF steht es still: das Erz bleibt, das Feuer bleibt aus. */
    @GameTest(template = EMPTY, timeoutTicks = 200)
    public static void withoutEnergyNothingHappens(GameTestHelper helper) {
        SmeltingFoundryBlockEntity be = build(helper);
        be.getItems().insertItem(0, new ItemStack(Items.RAW_GOLD), false);

        helper.runAtTickTime(120L, () -> {
            check(helper, count(be, Items.GOLD_INGOT) == 0, "smelted without energy");
            check(helper, be.getProgress() == 0, "progress without energy");
            check(helper, !be.isWorking(), "working without energy");
            check(helper, !helper.getBlockState(CONTROLLER).getValue(SmeltingFoundryBlock.WORKING), "fire on");
            helper.succeed();
        });
    }

    @GameTest(template = EMPTY, timeoutTicks = 100)
    public static void hoppersAndPipesUseTheRightFaces(GameTestHelper helper) {
        SmeltingFoundryBlockEntity be = build(helper);
        BlockPos controller = helper.absolutePos(CONTROLLER);
        ServerLevel level = helper.getLevel();

        // Offset index 1 is the bottom part beside the controller. Its handler depends on which
        // face it is asked from.
        BlockPos bottomRight = SmeltingFoundryStructure.offset(controller, FACING, 1);
        IItemHandler side = level.getCapability(Capabilities.ItemHandler.BLOCK,
                bottomRight, Direction.WEST);
        IItemHandler down = level.getCapability(Capabilities.ItemHandler.BLOCK,
                bottomRight, Direction.DOWN);
        // A null handler would otherwise cause an exception on the next line.
        check(helper, side != null && down != null, "the parts need item handlers");

        // A side insert must land in internal slot 0, the first input.
        check(helper, insertAny(side, new ItemStack(Items.RAW_COPPER)).isEmpty(), "sides insert into the inputs");
        check(helper, be.getItems().getStackInSlot(0)
                .is(Items.RAW_COPPER), "it should land in the first input");
        // The extract is only simulated, so this probes whether the side face lets inputs out
        // without changing any slot.
        check(helper, side.extractItem(0, 1, true).isEmpty(),
                "inputs cannot be pulled out by pipes");

        // den Ausgang f\u00fcllen, von unten wird er geleert.
        be.getItems().setStackInSlot(13, new ItemStack(Items.COPPER_INGOT, 5));
        // von unten rein geht nicht.
        check(helper, insertAny(down, new ItemStack(Items.RAW_COPPER)).getCount() == 1,
                "bottom cannot insert");
        // Extracts all 5 ingots for real through bottom slot 4.
        check(helper, down.extractItem(4, 5, false).getCount() == 5,
                "bottom extracts from the outputs");

        // und ein Trichter direkt \u00fcber dem Deckel f\u00fcllt rein, wie man es spielen w\u00fcrde.
        BlockPos hopperPos = controller.above(2);
        level.setBlockAndUpdate(hopperPos, Blocks.HOPPER.defaultBlockState()
                .setValue(HopperBlock.FACING, Direction.DOWN));
        // Without its block entity the hopper cannot be fed, so the test ends here.
        if (!(level.getBlockEntity(hopperPos) instanceof HopperBlockEntity hopper)) {
            helper.fail("hopper block entity missing");
            return;
        }
        hopper.setItem(0, new ItemStack(Items.RAW_GOLD));
        // succeedWhen retries the assertion on each tick until it holds or the 100-tick timeout
        // runs out, which gives the hopper time to push.
        helper.succeedWhen(() -> helper.assertTrue(count(be, Items.RAW_GOLD) == 1,
                "the hopper should push the raw gold into the inputs"));
    }

    @GameTest(template = EMPTY)
    public static void breakingAPartDropsItemAndContents(GameTestHelper helper) {
        SmeltingFoundryBlockEntity be = build(helper);
        // Slot 2 is an input and slot 9 an output, so both ranges must drop.
        be.getItems().setStackInSlot(2, new ItemStack(Items.RAW_IRON, 7));
        be.getItems().setStackInSlot(9, new ItemStack(Items.IRON_INGOT, 9));
        BlockPos controller = helper.absolutePos(CONTROLLER);

        BlockPos topRight = SmeltingFoundryStructure.offset(controller, FACING, 3);
        // Breaking one part must clear the whole volume and drop the foundry item exactly once,
        // not once for each block.
        helper.getLevel().destroyBlock(topRight, true); // mit Drops: das Item darf nur einmal fallen

        for (BlockPos pos : SmeltingFoundryStructure.volume(controller, FACING)) {
            check(helper, helper.getLevel().getBlockState(pos).isAir(), "everything should be removed: " + pos);
        }

        // The box reaches 3 blocks beyond the controller, which covers every block of the
        // structure and items that scatter near it.
        var drops = helper.getLevel().getEntitiesOfClass(ItemEntity.class,
                new AABB(controller).inflate(3));
        check(helper, dropped(drops, SmeltingFoundryRegistry.ITEM.get()) == 1, "the foundry item must drop once");
        check(helper, dropped(drops, Items.RAW_IRON) == 7, "the input must drop");
        check(helper, dropped(drops, Items.IRON_INGOT) == 9, "the output must drop");
        helper.succeed();
    }

    @GameTest(template = EMPTY)
    public static void partsForwardEnergyAndLinking(GameTestHelper helper) {
        SmeltingFoundryBlockEntity be = build(helper);
        BlockPos controller = helper.absolutePos(CONTROLLER);
        ServerLevel level = helper.getLevel();

        // Each part receives 100 FE through the capability and 1,000 by direct charge: 4 × 1,100 =
        // 4,400, all of which must reach the controller's storage.
        for (int i = 0; i < 4; i++) {
            BlockPos pos = SmeltingFoundryStructure.offset(controller, FACING, i);
            check(helper, controller.equals(WirelessLinking.linkTarget(level, pos)),
                    "link target of part " + i);
            // Energy is offered from the south face of each part, so every part must forward it
            // from that side.
            var storage = level.getCapability(Capabilities.EnergyStorage.BLOCK, pos, Direction.SOUTH);
            check(helper, storage != null && storage.receiveEnergy(100, false) == 100,
                    "FE through part " + i);
            var direct = DirectChargeable.find(level, pos);
            check(helper, direct != null && direct.chargeDirect(1_000, false) == 1_000,
                    "direct charge part " + i);
        }
        check(helper, be.getEnergy().getEnergyStored() == 4400,
                "energy should reach the controller");
        helper.succeed();
    }

    /**
     * Builds the structure without an item, at CONTROLLER facing FACING, and returns the
     * controller's block entity. It throws instead of calling check, because the callers need a
     * block entity to carry on.
     */
    private static SmeltingFoundryBlockEntity build(GameTestHelper helper) {
        ServerPlayer player = player(helper, GameType.SURVIVAL);
        if (!SmeltingFoundryStructure.build(helper.getLevel(),
                helper.absolutePos(CONTROLLER), FACING, player)) {
            throw new IllegalStateException("the foundry could not be built");
        }
        if (helper.getBlockEntity(CONTROLLER) instanceof SmeltingFoundryBlockEntity be) {
            return be;
        }
        throw new IllegalStateException("foundry block entity missing");
    }

    /**
     * Offers the stack to each slot in turn and passes the remainder on. It stops once nothing is
     * left and returns what was not inserted, which is empty when everything fit.
     */
    private static ItemStack insertAny(IItemHandler handler, ItemStack stack) {
        for (int i = 0; i < handler.getSlots() && !stack.isEmpty(); i++) {
            stack = handler.insertItem(i, stack, false);
        }
        return stack;
    }

    /**
     * Adds up the item across every slot, inputs and outputs alike, so the count does not depend
     * on where the machine put it.
     */
    private static int count(SmeltingFoundryBlockEntity be, Item item) {
        int n = 0;
        for (int i = 0; i < be.getItems().getSlots(); i++) {
            ItemStack s = be.getItems().getStackInSlot(i);
            if (s.is(item)) {
                n += s.getCount();
            }
        }
        return n;
    }

    /**
     * Adds up the stack counts of the dropped entities that hold the item, so one stack of 7 and
     * two stacks summing to 7 both count as 7.
     */
    private static int dropped(List<ItemEntity> drops, Item item) {
        return drops.stream().filter(e -> e.getItem().is(item)).mapToInt(e -> e.getItem().getCount()).sum();
    }

    /**
     * Stone is placed first so there is a solid block to click. Each call replaces whatever was at
     * CLICKED.
     */
    private static InteractionResult use(GameTestHelper helper, ServerPlayer player) {
        helper.setBlock(CLICKED, Blocks.STONE);
        BlockPos clicked = helper.absolutePos(CLICKED);
        // The hit point is the top centre of the clicked block, on its UP face, so the item places
        // against the block above.
        return player.getMainHandItem().useOn(new UseOnContext(player, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(clicked).add(0, 0.5, 0),
                        Direction.UP, clicked, false)));
    }

    /**
     * Builds a server-side player with a random UUID, so each call gives a distinct player. It
     * gets a real Connection on an embedded channel and a listener that drops all outgoing
     * packets.
     */
    private static ServerPlayer player(GameTestHelper helper, GameType mode) {
        ServerLevel level = helper.getLevel();
        MinecraftServer server = level.getServer();
        CommonListenerCookie cookie =
                CommonListenerCookie.createInitial(
                        new GameProfile(UUID.randomUUID(), "test-foundry-player"), false);
        ServerPlayer player = new ServerPlayer(server, level, cookie.gameProfile(), cookie.clientInformation());
        Connection connection = new Connection(PacketFlow.SERVERBOUND);
        // The embedded channel gives the connection a pipeline without any network socket.
        EmbeddedChannel channel = new EmbeddedChannel(connection);
        player.connection = new QuietListener(server, connection, player, cookie);
        level.addNewPlayer(player);
        // The fake player is only used within the current tick, so it leaves the level and its
        // channel is closed on the next server tick.
        server.tell(new TickTask(server.getTickCount(), () -> {
            player.discard();
            channel.close();
        }));
        // The position is relative to the test structure, north of the clicked block at x 3.5. Yaw
        // 0 makes the player face south, toward it.
        Vec3 pos = helper.absoluteVec(new Vec3(3.5, 1.0, 0.5));
        player.moveTo(pos.x, pos.y, pos.z, 0, 0);
        player.setGameMode(mode);
        return player;
    }

    /**
     * A packet listener whose two send overloads discard every packet, so nothing is written to
     * the embedded channel.
     */
    private static final class QuietListener extends ServerGamePacketListenerImpl {
        QuietListener(MinecraftServer server, Connection connection,
                      ServerPlayer player, CommonListenerCookie cookie) {
            super(server, connection, player, cookie);
        }

        @Override
        public void send(Packet<?> packet) {
            // im Test liest niemand die Pakete, sie werden verworfen.
        }

        /**
         * The send listener is never called, because the packet is dropped along with it.
         */
        @Override
        public void send(Packet<?> packet, PacketSendListener listener) {
        }
    }

    /**
     * helper.fail throws, so the first failed condition ends the test with that message and the
     * later checks do not run.
     */
    private static void check(GameTestHelper helper, boolean condition, String message) {
        if (!condition) {
            helper.fail(message);
        }
    }
}
