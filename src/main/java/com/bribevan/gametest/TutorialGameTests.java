/*
 * Game tests for the tutorial item: its crafting recipe, its Terminal app, and using it on the
 * server. The tests that need a player build one through player(), which attaches a QuietListener
 * so the player has a connection without a real client. Every test asserts through check, stops at
 * the first failed condition, and calls succeed only after every check passes.
 */
package com.bribevan.gametest;

import com.bribevan.registry.ModItems;
import com.bribevan.terminal.TerminalAccess;
import com.bribevan.terminal.TerminalApps;
import com.bribevan.terminal.TerminalData;

import io.netty.channel.embedded.EmbeddedChannel;

import java.util.UUID;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * The {@code tutorial} item and its preinstalled {@code tutorial} Terminal app.
 * Server-side the item is checked to be harmless.
 */
@GameTestHolder("bribevan")
@PrefixGameTestTemplate(false)
public class TutorialGameTests {

    /**
     * The holder turns off template prefixing, so each test loads this structure name as written.
     */
    private static final String EMPTY = "empty";

    /**
     * The random UUID gives each call a distinct player, even though every one is named
     * test-tutorial.
     */
    private static ServerPlayer player(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        var name = new com.mojang.authlib.GameProfile(UUID.randomUUID(), "test-tutorial");
        CommonListenerCookie cookie = CommonListenerCookie.createInitial(name, false);
        ServerPlayer player = new ServerPlayer(level.getServer(), level,
                cookie.gameProfile(), cookie.clientInformation());

        // The in-memory EmbeddedChannel gives the connection a channel without opening a socket,
        // and the channel object is not kept.
        Connection connection = new Connection(PacketFlow.SERVERBOUND);
        new EmbeddedChannel(connection);
        // The listener is attached before the player joins the level, so any packet sent for the
        // player from then on goes to QuietListener.
        player.connection = new QuietListener(level.getServer(), connection, player, cookie);

        level.addNewPlayer(player);
        // Survival mode makes using the item behave as it does for an ordinary player, which the
        // count check in tutorialItemIsHarmlessOnServer relies on.
        player.setGameMode(GameType.SURVIVAL);
        return player;
    }

    /**
     * Both send overloads have empty bodies, so outgoing packets are dropped, and a send listener
     * passed in is never called.
     */
    private static final class QuietListener extends ServerGamePacketListenerImpl {
        QuietListener(net.minecraft.server.MinecraftServer server, Connection connection,
                ServerPlayer player, CommonListenerCookie cookie) {
            super(server, connection, player, cookie);
        }

        @Override
        public void send(net.minecraft.network.protocol.Packet<?> packet) {
            // Swallow the packet.
        }

        public void send(net.minecraft.network.protocol.Packet<?> packet,
                net.minecraft.network.PacketSendListener listener) {
        }
    }

    /** Crafts the item from a low crystal and a book in a 3x3 grid. */
    @GameTest(template = EMPTY)
    public static void tutorialRecipeLoads(GameTestHelper helper) {
        // The grid is read row by row: the crystal sits at index 3 (middle row, left) and the book
        // at index 8 (bottom right). All other slots are empty.
        net.minecraft.world.item.ItemStack e = net.minecraft.world.item.ItemStack.EMPTY;
        java.util.List<net.minecraft.world.item.ItemStack> grid = java.util.List.of(
                e, e, e,
                new net.minecraft.world.item.ItemStack(com.bribevan.registry.ModItems.CRYSTAL_LOW.get()), e, e,
                e, e, new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.BOOK));
        net.minecraft.world.item.crafting.CraftingInput input =
                net.minecraft.world.item.crafting.CraftingInput.of(3, 3, grid);
        // If no crafting recipe matches, orElse returns EMPTY, so a missing recipe fails the check
        // below instead of throwing.
        net.minecraft.world.item.ItemStack out = helper.getLevel().getRecipeManager()
                .getRecipeFor(net.minecraft.world.item.crafting.RecipeType.CRAFTING, input, helper.getLevel())
                .map(h -> h.value().assemble(input, helper.getLevel().registryAccess()))
                .orElse(e);
        // The check needs the tutorial item and a count of exactly 1, so a recipe that gives
        // several items also fails.
        check(helper, out.is(com.bribevan.registry.ModItems.TUTORIAL.get()) && out.getCount() == 1,
                "tutorial recipe: got " + out);
        helper.succeed();
    }

    @GameTest(template = EMPTY)
    public static void tutorialAppIsPreinstalled(GameTestHelper helper) {
        // Terminal state is kept per player, so each check below reads the data of this new
        // player.
        ServerPlayer p = player(helper);

        // The app is a preinstalled Terminal app.
        check(helper, TerminalApps.TUTORIAL.preinstalled(), "tutorial app must be preinstalled");

        // Every Terminal includes it, without any install step ...
        TerminalAccess.setInstalled(p, true);
        // This works right after setInstalled, without any setApp call for the tutorial app.
        check(helper, TerminalAccess.installedApps(p).contains(TerminalApps.TUTORIAL),
                "a new Terminal must have the tutorial app");
        check(helper, TerminalAccess.hasApp(p, TerminalApps.TUTORIAL), "hasApp must report the tutorial");

        // ... it is not stored in the data and cannot be removed.
        check(helper, TerminalData.get(p).apps().isEmpty(), "preinstalled apps are not stored");
        // setApp's boolean result shows whether the change took effect; false here means the
        // removal was refused.
        check(helper, !TerminalAccess.setApp(p, TerminalApps.TUTORIAL, false), "tutorial app cannot be removed");
        helper.succeed();
    }

    @GameTest(template = EMPTY)
    public static void tutorialItemIsHarmlessOnServer(GameTestHelper helper) {
        ServerPlayer p = player(helper);
        // The same stack object is placed in the hand and then used, so the main-hand checks below
        // see any change use made to it.
        ItemStack stack = new ItemStack(ModItems.TUTORIAL.get());
        p.setItemInHand(InteractionHand.MAIN_HAND, stack);

        // Calling use directly runs the item's server-side logic without any packet handling.
        InteractionResultHolder<ItemStack> result =
                stack.use(helper.getLevel(), p, InteractionHand.MAIN_HAND);

        // Using the item succeeds ...
        check(helper, result.getResult().consumesAction(),
                "use must succeed, got " + result.getResult());
        // ... and the stack is left untouched.
        check(helper, p.getMainHandItem().is(ModItems.TUTORIAL.get())
                && p.getMainHandItem().getCount() == 1, "the item must not be consumed");
        helper.succeed();
    }

    /**
     * helper.fail throws, so a failed condition ends the test and no later check runs.
     */
    private static void check(GameTestHelper helper, boolean condition, String message) {
        if (!condition) {
            helper.fail(message);
        }
    }
}
