/*
 * End-to-end GameTests on an empty template that make mod blocks feed each other. One test grows
 * and harvests a plant, juices its pears in a squeezer into filled units and hands those to a
 * fusor to upgrade a crystal. Another smelts raw iron in a built foundry structure beside a metal
 * former in REFINE mode. A third installs a terminal app from a chip, then asks the wireless
 * action handler to link a foreign block to a node. Each test makes a fake server player through
 * player(), whose listener drops outgoing packets. The chained tests finish through succeedWhen
 * polling.
 */
package com.bribevan.gametest;

import com.mojang.authlib.GameProfile;
import com.bribevan.block.ImagFusorBlockEntity;
import com.bribevan.block.ImagPlantBlock;
import com.bribevan.block.ImagSqueezerBlockEntity;
import com.bribevan.foundry.SmeltingFoundryBlockEntity;
import com.bribevan.foundry.SmeltingFoundryStructure;
import com.bribevan.metalformer.MetalFormerBlockEntity;
import com.bribevan.metalformer.MetalFormerMode;
import com.bribevan.metalformer.MetalFormerRegistry;
import com.bribevan.network.WirelessActionPayload;
import com.bribevan.registry.ModBlocks;
import com.bribevan.registry.ModItems;
import com.bribevan.terminal.TerminalAccess;
import com.bribevan.terminal.TerminalApps;
import com.bribevan.wireless.NodeBlockEntity;
import com.bribevan.wireless.WirelessActions;
import com.bribevan.wireless.WirelessData;
import com.bribevan.wireless.WirelessRegistry;
import com.bribevan.wireless.WirelessResult;

import io.netty.channel.embedded.EmbeddedChannel;

import java.util.Optional;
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
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.FarmBlock;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;
import net.neoforged.neoforge.items.ItemStackHandler;

/**
 * Cadenas de extremo a extremo de las extras, solas y juntas — el valor está en que usen los
 * bloques entre sí, no solo cada uno por su lado.
 */
@GameTestHolder("bribevan")
@PrefixGameTestTemplate(false)
public class ExtrasIntegrationGameTests {

    /**
     * The template name used by all three tests; with the template prefix turned off, the name is
     * used as written and not prefixed with the class name.
     */
    private static final String EMPTY = "empty";
    /**
     * Used both as the harvest target and as the exact pear stack put in the squeezer, which is
     * paired with 3 empty units that must all come back filled.
     */
    private static final int PEARS_FOR_CRYSTAL = 18;

    /**
     * Fails the test at once. Inside succeedWhen lambdas the tests use helper.assertTrue instead,
     * because a failed assertion there is simply retried on the next tick.
     */
    private static void check(GameTestHelper helper, boolean ok, String message) {
        if (!ok) helper.fail(message);
    }

    /** Suma de items sueltos tirados alrededor de una posición. */
    private static int itemsAround(GameTestHelper helper, BlockPos abs, Item item) {
        // new AABB(abs) is the one-block cube at that position, and inflate(3) grows it to a 7x7x7
        // box centred on it. Counts are summed per entity, so one dropped stack of 2 counts as 2.
        return helper.getLevel().getEntitiesOfClass(ItemEntity.class, new AABB(abs).inflate(3))
                .stream()
                .filter(e -> e.getItem().is(item))
                .mapToInt(e -> e.getItem().getCount())
                .sum();
    }

    // --- 1. Planta → squeezer → fusor -----------------------------------------------------

    @GameTest(template = EMPTY, timeoutTicks = 1600)
    public static void plantToSqueezerToFusorChain(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        ServerPlayer player = player(helper);
        player.setGameMode(GameType.SURVIVAL);

        // Una planta en farmland húmedo.
        BlockPos soil = new BlockPos(1, 1, 1);
        BlockPos plantRel = soil.above();
        // Moisture 7 is the highest value the farmland moisture property allows.
        helper.setBlock(soil, Blocks.FARMLAND.defaultBlockState()
                .setValue(FarmBlock.MOISTURE, 7));
        helper.setBlock(plantRel, ModBlocks.IMAG_PLANT.get().defaultBlockState());
        BlockPos plant = helper.absolutePos(plantRel);

        // Ticks de crecimiento a oscuras hasta madurar.
        int ticks = 0;
        // Growth is driven by calling growthTick directly instead of waiting for random ticks, so
        // the stage count is exact.
        while (level.getBlockState(plant).getValue(ImagPlantBlock.STAGE)
                != ImagPlantBlock.Stage.MATURE) {
            // growthTick must report an advance on every call; a false return fails the test
            // before the stage is checked again.
            check(helper, ImagPlantBlock.growthTick(level, plant, 0),
                    "dark growth tick must advance");
            // The pre-increment counts this call first, so a 41st call fails the test.
            check(helper, ++ticks <= 40, "the plant never matured");
        }
        // The loop only caps the count at 40; this pins it to exactly 35 calls.
        check(helper, ticks == 35, "35 dark ticks to mature, took " + ticks);

        // Cosechar con click derecho: 1..3 frutos, y la planta pasa a secarse.
        BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(plant.above()), Direction.NORTH,
                plant.above(), false);
        // The click targets the block above the plant position, with a hit result aimed at that
        // block's centre.
        level.getBlockState(plant.above()).useWithoutItem(level, player, hit);

        // The pears from the click are counted as dropped item entities around the plant, not
        // taken from the player.
        int pears = itemsAround(helper, plant, ModItems.IMAG_PEAR.get());
        check(helper, pears >= 1 && pears <= 3, "right click must give 1-3 pears, gave " + pears);
        check(helper, level.getBlockState(plant).getValue(ImagPlantBlock.STAGE)
                == ImagPlantBlock.Stage.DRYING, "starts drying");

        // 18 frutos para 3 units. Se junta el resto a mano: el RNG hace que la suma exacta de las
        // tiradas no se pueda adivinar aquí, y lo que se prueba es la cadena, no el dado.
        int juicers = 3;
        // The body runs before the update, so each pass first resets the stage to MATURE and then
        // adds what harvest returns. The loop may overshoot, for example 17 + 3 = 20; the total
        // only ends the loop.
        for (; pears < PEARS_FOR_CRYSTAL;
                pears += ImagPlantBlock.harvest(level, plant, level.getBlockState(plant), player)) {
            ImagPlantBlock.setStage(level, plant, ImagPlantBlock.Stage.MATURE);
        }
        // The dropped pears are discarded; the squeezer gets a fresh stack of exactly 18 instead.
        level.getEntitiesOfClass(ItemEntity.class, new AABB(plant).inflate(3))
                .forEach(e -> e.discard());

        // squeezer → fusor: el zumo sale en units llenas que luego se llevan al fusor.
        BlockPos squeezerRel = new BlockPos(3, 1, 1);
        helper.setBlock(squeezerRel, ModBlocks.IMAG_SQUEEZER.get().defaultBlockState());
        ImagSqueezerBlockEntity squeezer =
                (ImagSqueezerBlockEntity) helper.getBlockEntity(squeezerRel);
        squeezer.getEnergy().setEnergy(2000);
        ItemStackHandler sItems = squeezer.getItems();
        // Slot 0: frutos, slot 1: units vacías, slot 2: units llenas.
        sItems.setStackInSlot(0,
                new ItemStack(ModItems.IMAG_PEAR.get(), PEARS_FOR_CRYSTAL));
        sItems.setStackInSlot(1,
                new ItemStack(ModItems.MATTER_UNIT.get(), juicers));

        BlockPos fusorRel = new BlockPos(5, 1, 1);
        helper.setBlock(fusorRel, ModBlocks.IMAG_FUSOR.get().defaultBlockState());
        ImagFusorBlockEntity fusor = (ImagFusorBlockEntity) helper.getBlockEntity(fusorRel);
        fusor.getEnergy().setEnergy(2000);
        // Slot 0: cristal de partida, 1: cristal resultante, 2: units llenas, 4: units vacías.
        fusor.getItems().setStackInSlot(0,
                new ItemStack(ModItems.CRYSTAL_LOW.get()));

        // A one-element array, because the lambda can only capture effectively final locals but
        // must remember that the transfer already happened.
        boolean[] moved = {false};
        // The lambda is re-run each tick until no assertion throws. Before the transfer, the
        // squeezer checks hold it back; after it, only the fusor checks run.
        helper.succeedWhen(() -> {
            // Energy is refilled on every poll, so a lack of FE never delays the squeezer.
            squeezer.getEnergy().setEnergy(2000); // que el FE no frene verlo
            if (!moved[0]) {
                // While fewer than 3 filled units exist, the first assertion throws and the move
                // below is put off to a later tick.
                ItemStack filled = sItems.getStackInSlot(2);
                helper.assertTrue(filled.is(ModItems.MATTER_UNIT_PHASE_LIQUID.get())
                        && filled.getCount() == juicers,
                        "waiting for " + juicers + " filled units, has " + filled);
                helper.assertTrue(sItems.getStackInSlot(0).isEmpty(),
                        "pears left");
                helper.assertTrue(squeezer.getTank().getFluidAmount() == 0,
                        "all liquid must be in the units");
                // Hace de mano del jugador: lleva las units llenas del squeezer al fusor.
                sItems.setStackInSlot(2, ItemStack.EMPTY);
                fusor.getItems().setStackInSlot(2, filled);
                moved[0] = true;
            }
            // The crystal_low placed in slot 0 must turn into crystal_normal in slot 1.
            helper.assertTrue(fusor.getItems().getStackInSlot(1)
                    .is(ModItems.CRYSTAL_NORMAL.get()), "waiting for crystal_normal");
            // All 3 units must come back empty in slot 4, not just the crystal, so the whole
            // liquid load must be spent.
            ItemStack empties = fusor.getItems().getStackInSlot(4);
            helper.assertTrue(empties.is(ModItems.MATTER_UNIT.get()) && empties.getCount() == juicers,
                    "the " + juicers + " units must come back empty, got " + empties);
        });
    }

    // --- 2. Foundry → metal former --------------------------------------------------------

    @GameTest(template = EMPTY, timeoutTicks = 600)
    public static void rawIronThroughFoundryAndMetalFormer(GameTestHelper helper) {
        ServerPlayer player = player(helper);
        player.setGameMode(GameType.SURVIVAL);

        BlockPos controllerRel = new BlockPos(3, 1, 3);
        // build returns false when the structure can't be placed at the controller position facing
        // north.
        check(helper, SmeltingFoundryStructure.build(helper.getLevel(), helper.absolutePos(controllerRel),
                Direction.NORTH, player), "the foundry could not be built");
        SmeltingFoundryBlockEntity foundry =
                (SmeltingFoundryBlockEntity) helper.getBlockEntity(controllerRel);
        foundry.getEnergy().setEnergy(10000);
        // insertItem with simulate false returns what didn't fit; an empty remainder means the
        // whole raw iron was taken.
        check(helper, foundry.getItems().insertItem(
                0, new ItemStack(Items.RAW_IRON), false).isEmpty(),
                "the foundry must accept raw iron");

        // The former is a separate block set apart from the foundry; both process their own raw
        // iron in parallel.
        BlockPos formerRel = new BlockPos(1, 2, 1);
        helper.setBlock(formerRel, MetalFormerRegistry.METAL_FORMER.get().defaultBlockState());
        MetalFormerBlockEntity former = (MetalFormerBlockEntity) helper.getBlockEntity(formerRel);
        former.getEnergy().setEnergy(3000);
        former.setMode(MetalFormerMode.REFINE);
        former.getItems().setStackInSlot(0,
                new ItemStack(Items.RAW_IRON));

        helper.succeedWhen(() -> {
            // La foundry da 1 iron_ingot por raw iron. Buscar por tipo en todo el inventario,
            // no asumir el slot.
            int smelted = 0;
            // Every slot is summed, so the test still holds wherever the foundry puts its output.
            for (int i = 0; i < foundry.getItems().getSlots(); i++) {
                ItemStack s = foundry.getItems().getStackInSlot(i);
                if (s.is(Items.IRON_INGOT)) smelted += s.getCount();
            }
            // Exactly one ingot is expected from one raw iron; more or fewer keeps the poll
            // failing until timeout.
            helper.assertTrue(smelted == 1, "foundry should give 1 ingot, gave " + smelted);

            // REFINE: un raw iron da 2 ingots en el slot de salida.
            ItemStack out = former.getItems().getStackInSlot(1);
            // Output slot 1 must hold 2 ingots from the one raw iron in slot 0.
            helper.assertTrue(out.is(Items.IRON_INGOT) && out.getCount() == 2,
                    "metal former should give 2 ingots, gave " + out);
        });
    }

    // --- 3. Player instala el app → freq_transmitter vincula un bloque ajeno -------------

    @GameTest(template = EMPTY)
    public static void playerInstallsFreqTransmitterAndLinksForeignBlock(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        ServerPlayer player = player(helper);
        player.setGameMode(GameType.SURVIVAL);
        // Cerca del nodo.
        Vec3 near = helper.absoluteVec(new Vec3(4.0, 1.0, 4.0));
        // The player is moved next to the node placed at (3, 1, 3) below.
        player.moveTo(near.x, near.y, near.z);
        // The terminal is marked installed first, so the app check below tests only the app and
        // not the terminal.
        TerminalAccess.setInstalled(player, true);

        // Nada instalado al empezar.
        check(helper, !TerminalAccess.hasApp(player, TerminalApps.FREQ_TRANSMITTER),
                "not installed at the start");

        ItemStack chip = new ItemStack(ModItems.APP_CHIP_FREQ_TRANSMITTER.get());
        player.setItemInHand(InteractionHand.MAIN_HAND, chip);
        // use is called with the chip held in the main hand, the same hand passed in here.
        chip.use(level, player, InteractionHand.MAIN_HAND);
        check(helper, TerminalAccess.hasApp(player, TerminalApps.FREQ_TRANSMITTER),
                "the chip must install the app");

        helper.setBlock(new BlockPos(3, 1, 3), WirelessRegistry.NODE_BASIC.get().defaultBlockState());
        NodeBlockEntity node = (NodeBlockEntity) helper.getBlockEntity(new BlockPos(3, 1, 3));
        // The password set here must match the one in the link payload.
        node.setPassword("pw");

        BlockPos foreign = helper.absolutePos(new BlockPos(5, 1, 3));
        // Flag 3 sends the change to clients and notifies neighbours, as a normal block placement
        // does.
        level.setBlock(foreign, Blocks.GOLD_BLOCK.defaultBlockState(), 3);

        // Vincular el bloque ajeno al nodo con su contraseña.
        WirelessData data = new WirelessData();
        // The request names the foreign position, the node's absolute position and the password
        // "pw". The empty last string and the fresh WirelessData are passed as given, and the data
        // is queried afterwards for the link.
        WirelessResult result = WirelessActions.handle(player, new WirelessActionPayload(
                WirelessActions.Action.USER_LINK, foreign, Optional.of(node.getBlockPos()), "pw", ""), data);
        check(helper, result.ok(), "the server must link the foreign FE block, got " + result);
        check(helper, node.getBlockPos().equals(data.nodeOfUser(foreign)), "block linked to the node");
        // Linking happens in the handler call itself, so the test can succeed at once without
        // polling.
        helper.succeed();
    }

    /**
     * Each call makes a new player with a random UUID, so two calls never share a profile.
     */
    private static ServerPlayer player(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        MinecraftServer server = level.getServer();
        CommonListenerCookie cookie = CommonListenerCookie.createInitial(
                new GameProfile(UUID.randomUUID(), "test-extras-player"), false);
        ServerPlayer player = new ServerPlayer(server, level, cookie.gameProfile(),
                cookie.clientInformation());
        Connection connection = new Connection(PacketFlow.SERVERBOUND);
        // Wrapping the connection in an in-memory Netty channel gives it a live channel without
        // any socket.
        new EmbeddedChannel(connection);
        // The quiet listener stands in for a client so packets sent to this player go nowhere.
        player.connection = new QuietListener(server, connection, player, cookie);
        // Adding the player to the level makes it a real entity there, so level lookups and
        // interactions see it.
        level.addNewPlayer(player);
        // Relative coordinates are turned into world coordinates, so the spawn point follows the
        // test's structure position.
        Vec3 pos = helper.absoluteVec(new Vec3(3.5, 1, 0.5));
        player.moveTo(pos.x, pos.y, pos.z, 0, 0);
        return player;
    }

    /** Listener que descarta todos los paquetes salientes del jugador de prueba. */
    private static final class QuietListener extends ServerGamePacketListenerImpl {

        QuietListener(MinecraftServer server, Connection connection, ServerPlayer player,
                CommonListenerCookie cookie) {
            super(server, connection, player, cookie);
        }

        /**
         * The body is empty, so no packet reaches the embedded connection.
         */
        @Override
        public void send(Packet<?> packet) {
        }

        /**
         * The overload with a send listener also does nothing, and the listener is never called.
         */
        public void send(Packet<?> packet, PacketSendListener listener) {
        }
    }
}
