/*
 * Game tests for the wireless link and join actions and for the frequency transmitter chip. Each
 * wireless test makes its own WirelessData, a server player from player() or nearPlayer() whose
 * outgoing packets QuietListener drops, and nodes placed by node(). It then drives
 * WirelessActions.handle through send() and checks both the returned WirelessResult and the state
 * left in WirelessData. Password tests send a wrong password first and confirm nothing was
 * recorded, then send the right one. The chip test uses the item as a survival player with the
 * terminal installed, then looks up the crafting recipe that should produce the chip.
 */
package com.bribevan.gametest;

import com.mojang.authlib.GameProfile;
import com.bribevan.network.WirelessActionPayload;
import com.bribevan.registry.ModItems;
import com.bribevan.terminal.TerminalAccess;
import com.bribevan.terminal.TerminalApps;
import com.bribevan.wireless.MatrixBlockEntity;
import com.bribevan.wireless.NodeBlockEntity;
import com.bribevan.wireless.WirelessActions;
import com.bribevan.wireless.WirelessActions.Action;
import com.bribevan.wireless.WirelessData;
import com.bribevan.wireless.WirelessRegistry;
import com.bribevan.wireless.WirelessResult;

import io.netty.channel.embedded.EmbeddedChannel;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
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
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/** In-game tests for the frequency transmitter core. */
@GameTestHolder("bribevan")
@PrefixGameTestTemplate(false)
public class FreqTransmitterGameTests {

    /**
     * Template name for every test here; with prefixing turned off it is used as is, not prefixed
     * by the class name.
     */
    private static final String EMPTY = "empty";

    /**
     * GameTestHelper.fail throws, so the first failed check ends the test and later checks in it
     * never run.
     */
    private static void check(GameTestHelper h, boolean ok, String msg) {
        if (!ok) h.fail(msg);
    }

    /**
     * Builds a real ServerPlayer without a client, using a random UUID so players made by
     * different tests never share an identity.
     */
    private static ServerPlayer player(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        MinecraftServer server = level.getServer();
        CommonListenerCookie cookie =
                CommonListenerCookie.createInitial(new GameProfile(UUID.randomUUID(), "test-freq-player"), false);
        ServerPlayer p = new ServerPlayer(server, level, cookie.gameProfile(), cookie.clientInformation());
        // The Connection gets no network socket; wrapping it in Netty's in-memory EmbeddedChannel
        // gives it a channel to sit on.
        Connection connection = new Connection(PacketFlow.SERVERBOUND);
        new EmbeddedChannel(connection);
        // The listener is assigned before addNewPlayer, so anything sent while the player joins
        // the level already goes to the swallowing listener.
        p.connection = new QuietListener(server, connection, p, cookie);
        level.addNewPlayer(p);
        return p;
    }

    /** A listener that swallows all outgoing packets. */
    private static final class QuietListener extends ServerGamePacketListenerImpl {
        QuietListener(MinecraftServer server, Connection connection, ServerPlayer player, CommonListenerCookie cookie) {
            super(server, connection, player, cookie);
        }
        /**
         * Both send overloads are overridden so that every outgoing packet is dropped, not only
         * one form of send.
         */
        @Override
        public void send(Packet<?> packet) { /* swallow */ }
        @Override
        public void send(Packet<?> packet, PacketSendListener listener) { /* swallow */ }
    }

    /** A server player in empty structure space, within reach of relative (3,1,3). */
    private static ServerPlayer nearPlayer(GameTestHelper helper) {
        ServerPlayer p = player(helper);
        // absoluteVec turns the structure-relative (4,1,4) into world coordinates, one block
        // diagonally from a node at relative (3,1,3).
        Vec3 v = helper.absoluteVec(new Vec3(4, 1, 4));
        p.moveTo(v.x, v.y, v.z);
        return p;
    }

    /**
     * pos and node must be absolute positions; the node is wrapped in Optional.of, so it is never
     * empty here, and the last payload string is always "".
     */
    private static WirelessResult send(ServerPlayer p, WirelessData data, Action a, BlockPos pos, BlockPos node, String pass) {
        return WirelessActions.handle(p, new WirelessActionPayload(a, pos, Optional.of(node), pass, ""), data);
    }

    /**
     * setBlock takes a structure-relative position, but the returned entity's getBlockPos is
     * absolute, which is what send() needs.
     */
    private static NodeBlockEntity node(GameTestHelper helper, BlockPos rel, String pass) {
        helper.setBlock(rel, WirelessRegistry.NODE_BASIC.get().defaultBlockState());
        NodeBlockEntity n = (NodeBlockEntity) helper.getBlockEntity(rel);
        n.setPassword(pass);
        return n;
    }

    /** A foreign block linked to our node must present the node's password. */
    @GameTest(template = EMPTY)
    public static void linksForeignModBlockToNodeWithPassword(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        WirelessData data = new WirelessData();
        ServerPlayer p = nearPlayer(helper);
        BlockPos nodePos = node(helper, new BlockPos(3, 1, 3), "pw").getBlockPos();
        // absolutePos is needed because this position goes straight to level.setBlock; flag 3
        // updates neighbours and notifies clients.
        BlockPos foreign = helper.absolutePos(new BlockPos(5, 1, 3)); // not ours, no BE
        level.setBlock(foreign, Blocks.GOLD_BLOCK.defaultBlockState(), 3);

        // The wrong password is tried first so the next check can show a refusal records nothing.
        check(helper, send(p, data, Action.USER_LINK, foreign, nodePos, "bad") == WirelessResult.WRONG_PASSWORD,
                "wrong node password must be refused");
        check(helper, data.nodeOfUser(foreign) == null, "refused link must leave no trace");

        check(helper, send(p, data, Action.USER_LINK, foreign, nodePos, "pw").ok(),
                "right password must link the foreign block");
        // nodePos is the receiver of equals, so a null link result fails the check instead of
        // throwing.
        check(helper, nodePos.equals(data.nodeOfUser(foreign)), "the foreign block must be linked to the node");
        helper.succeed();
    }

    /** A node joins the processor's network on the network's password, from any part of the matrix. */
    @GameTest(template = EMPTY)
    public static void joinsNodeToNetworkWithPasswordFromAnyMatrixPart(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        WirelessData data = new WirelessData();
        ServerPlayer p = nearPlayer(helper);
        // Absolute position of the processor, which is both the matrix block's position and the
        // network's key in WirelessData.
        BlockPos processor = helper.absolutePos(new BlockPos(1, 1, 1));
        WirelessRegistry.MATRIX.get().place(level, processor);
        MatrixBlockEntity pbe = (MatrixBlockEntity) level.getBlockEntity(processor);
        // Slots 0–2 get constraint plates and slot 3 a MAT_CORE_0, so the processor holds these
        // items before the network is created.
        for (int i = 0; i < 3; i++) pbe.getItems().setStackInSlot(i, new ItemStack(ModItems.CONSTRAINT_PLATE.get()));
        pbe.getItems().setStackInSlot(3, new ItemStack(WirelessRegistry.MAT_CORE_0.get()));
        // "secret" is the network password that NODE_JOIN must later present.
        data.createNetwork(level, processor, "home", "secret");

        // With the node's own password empty, a refusal here can only come from the network
        // password.
        BlockPos nodePos = node(helper, new BlockPos(5, 1, 5), "").getBlockPos(); // node's own password open
        check(helper, send(p, data, Action.NODE_JOIN, nodePos, processor, "nope") == WirelessResult.WRONG_PASSWORD,
                "wrong network password must be refused");
        check(helper, data.networkOfNode(nodePos) == null, "refused node must stay out");

        check(helper, send(p, data, Action.NODE_JOIN, nodePos, processor, "secret").ok(), "right password must join");
        // Reference equality: the node must map to the same network object that getNetwork returns
        // for the processor.
        check(helper, data.networkOfNode(nodePos) == data.getNetwork(processor), "node must be in the network");
        helper.succeed();
    }

    /** The server refuses a far player even if the client would allow it. */
    @GameTest(template = EMPTY)
    public static void farPlayerCannotLinkRemotely(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        WirelessData data = new WirelessData();
        ServerPlayer p = player(helper);
        // Same spot nearPlayer would use, shifted 40 blocks along x, so the player is well away
        // from both blocks.
        Vec3 v = helper.absoluteVec(new Vec3(4, 1, 4)).add(40, 0, 0);
        p.moveTo(v.x, v.y, v.z);
        BlockPos nodePos = node(helper, new BlockPos(3, 1, 3), "").getBlockPos();
        BlockPos foreign = helper.absolutePos(new BlockPos(5, 1, 3));
        level.setBlock(foreign, Blocks.GOLD_BLOCK.defaultBlockState(), 3);

        // The empty password matches the node's empty password, so distance is the only remaining
        // reason for a refusal.
        check(helper, send(p, data, Action.USER_LINK, foreign, nodePos, "") == WirelessResult.TOO_FAR,
                "a far player must be refused by the server");
        helper.succeed();
    }

    /** The chip installs the app, and the recipe loads. */
    @GameTest(template = EMPTY)
    public static void freqTransmitterChipInstallsAppAndRecipeLoads(GameTestHelper helper) {
        ServerPlayer p = player(helper);
        // Survival mode keeps the test off any creative-only path when the chip is used.
        p.setGameMode(GameType.SURVIVAL);
        // Marks the terminal as installed before the chip is used, so the chip is used by a player
        // who has a terminal.
        TerminalAccess.setInstalled(p, true);
        ItemStack chip = new ItemStack(ModItems.APP_CHIP_FREQ_TRANSMITTER.get());
        p.setItemInHand(InteractionHand.MAIN_HAND, chip);
        // chip.use on the server level runs the item's use logic directly, with no client
        // involved.
        chip.use(helper.getLevel(), p, InteractionHand.MAIN_HAND);
        check(helper, TerminalAccess.hasApp(p, TerminalApps.FREQ_TRANSMITTER), "chip must install the app");

        List<ItemStack> grid = List.of(
                new ItemStack(ModItems.RESONANCE_COMPONENT.get()),
                new ItemStack(ModItems.DATA_CHIP.get()),
                new ItemStack(ModItems.INFO_COMPONENT.get()));
        // Width 1 and height 3 make one vertical column: resonance component on top, data chip in
        // the middle, info component at the bottom.
        CraftingInput input = CraftingInput.of(1, 3, grid);
        // If no crafting recipe matches, the result is ItemStack.EMPTY, so the failure message
        // prints what was actually produced.
        ItemStack out = helper.getLevel().getRecipeManager()
                .getRecipeFor(RecipeType.CRAFTING, input, helper.getLevel())
                .map(h -> h.value().assemble(input, helper.getLevel().registryAccess()))
                .orElse(ItemStack.EMPTY);
        check(helper, out.is(ModItems.APP_CHIP_FREQ_TRANSMITTER.get()), "recipe: got " + out);
        helper.succeed();
    }
}
