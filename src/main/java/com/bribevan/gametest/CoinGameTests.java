/*
 * Each test lays a stone floor, builds a player of the given game mode on a connection whose
 * listener drops every packet, fills the main hand with coins and throws one by calling the item's
 * use method directly. Assertions go through check, and each test ends by removing the player with
 * release and then calling succeed. Most tests act in the same tick. The flight test instead
 * records the coin on every tick and makes its final checks after a 60-tick delay.
 */
package com.bribevan.gametest;

import com.mojang.authlib.GameProfile;
import com.bribevan.entity.CoinEntity;
import com.bribevan.item.CoinItem;
import com.bribevan.registry.ModItems;

import io.netty.channel.embedded.EmbeddedChannel;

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
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * GameTests for the coin.
 *
 * <p>Each test builds a real {@link ServerPlayer}, hands it coins and throws them through
 * {@code CoinItem.use}, the same call a right-click makes.
 *
 * <p>The flight is checked on every tick with {@link GameTestHelper#onEachTick} rather than by
 * sampling at a few chosen ticks.
 */
@GameTestHolder("bribevan")
@PrefixGameTestTemplate(false)
public class CoinGameTests {

    /**
     * Template name used by every test here; with PrefixGameTestTemplate(false) it is not prefixed
     * with the class name.
     */
    private static final String EMPTY = "empty";

    /**
     * A random UUID gives each test its own profile. The position (4.5, 1, 1.5) is relative to the
     * test origin: one block above the stone floor, centred on block x 4, the middle of the 9-wide
     * floor.
     */
    private static ServerPlayer player(GameTestHelper helper, GameType gameType) {
        ServerLevel level = helper.getLevel();
        MinecraftServer server = level.getServer();
        CommonListenerCookie cookie = CommonListenerCookie.createInitial(
                new GameProfile(UUID.randomUUID(), "test-coin-player"), false);
        ServerPlayer player = new ServerPlayer(server, level, cookie.gameProfile(), cookie.clientInformation());
        // The connection is bound to an embedded channel, so nothing goes over the network.
        Connection connection = new Connection(PacketFlow.SERVERBOUND);
        // The constructor registers the connection as a handler in the channel's pipeline, which
        // is what ties it to a channel; the channel object itself is not kept.
        new EmbeddedChannel(connection);
        // Set before the player joins the level, so any packet addressed to the player from then
        // on goes to QuietListener.
        player.connection = new QuietListener(server, connection, player, cookie);
        level.addNewPlayer(player);
        Vec3 pos = helper.absoluteVec(new Vec3(4.5, 1, 1.5));
        player.moveTo(pos.x, pos.y, pos.z, 0, 0);
        player.setYHeadRot(0);
        player.setGameMode(gameType);
        return player;
    }

    /** A listener that discards everything: nobody is on the other end of the embedded channel. */
    private static final class QuietListener extends ServerGamePacketListenerImpl {
        QuietListener(MinecraftServer server, Connection connection, ServerPlayer player,
                      CommonListenerCookie cookie) {
            super(server, connection, player, cookie);
        }

        /**
         * Both send overloads are empty, so no packet ever reaches the channel.
         */
        @Override
        public void send(Packet<?> packet) {
        }

        public void send(Packet<?> packet, PacketSendListener listener) {
        }
    }

    /**
     * Fills a 9 by 9 square of stone at relative y 0, for x and z from 0 to 8.
     */
    private static void floor(GameTestHelper helper) {
        for (int x = 0; x < 9; x++) {
            for (int z = 0; z < 9; z++) {
                helper.setBlock(new BlockPos(x, 0, z), Blocks.STONE);
            }
        }
    }

    /**
     * helper.fail throws, so the first failed check ends the test and later checks do not run.
     */
    private static void check(GameTestHelper helper, boolean ok, String message) {
        if (!ok) {
            helper.fail(message);
        }
    }

    /**
     * Takes the player straight out of the level, without a disconnect through the connection.
     */
    private static void release(GameTestHelper helper, ServerPlayer player) {
        helper.getLevel().removePlayerImmediately(player, Entity.RemovalReason.DISCARDED);
    }

    /**
     * Always throws from the main hand, where every test puts its coins.
     */
    private static InteractionResultHolder<ItemStack> throwCoin(ServerPlayer player) {
        CoinItem coin = ModItems.COIN.get();
        return coin.use(player.level(), player, InteractionHand.MAIN_HAND);
    }

    @GameTest(template = EMPTY)
    public static void throwingConsumesOneCoinInSurvival(GameTestHelper helper) {
        floor(helper);
        ServerPlayer player = player(helper, GameType.SURVIVAL);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.COIN.get(), 3));

        InteractionResultHolder<ItemStack> result = throwCoin(player);
        // consumesAction is true for a successful or consuming result, so this asserts that the
        // throw was taken.
        check(helper, result.getResult().consumesAction(), "throw should succeed");
        check(helper, player.getMainHandItem().getCount() == 2, "should have 2 coins left");

        // Looks up the coin currently in flight for this player; null means no throw happened.
        CoinEntity coin = CoinEntity.findActive(player);
        check(helper, coin != null, "coin entity should exist");

        // Only one coin may be in the air at a time: a second throw must pass without consuming.
        InteractionResultHolder<ItemStack> second = throwCoin(player);
        check(helper, !second.getResult().consumesAction(), "second throw while one is in the air must pass");
        check(helper, player.getMainHandItem().getCount() == 2, "second throw must not consume");

        // Clean up the coin before finishing.
        coin.discard();
        // The player is removed before succeed so that no test player is left in the shared level.
        release(helper, player);
        helper.succeed();
    }

    @GameTest(template = EMPTY)
    public static void throwingDoesNotConsumeInCreative(GameTestHelper helper) {
        floor(helper);
        ServerPlayer player = player(helper, GameType.CREATIVE);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.COIN.get(), 3));

        // The result is not checked here; only the stack count matters: 3 before and 3 after.
        throwCoin(player);
        check(helper, player.getMainHandItem().getCount() == 3, "creative must keep the coins");

        // Discarding the coin triggers its return right away.
        CoinEntity coin = CoinEntity.findActive(player);
        check(helper, coin != null, "coin entity should exist");
        coin.discard();
        // Still 3 rather than 4, so creative neither spends a coin on the throw nor gains one back
        // on return.
        check(helper, player.getMainHandItem().getCount() == 3, "creative must not get a refund either");
        release(helper, player);
        helper.succeed();
    }

    @GameTest(template = EMPTY, timeoutTicks = 80)
    public static void flightProgressesWindowAndRefund(GameTestHelper helper) {
        floor(helper);
        ServerPlayer player = player(helper, GameType.SURVIVAL);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.COIN.get(), 1));
        throwCoin(player);
        CoinEntity coin = CoinEntity.findActive(player);
        check(helper, coin != null, "coin entity should exist");

        // The last coin left the hand, so the refund must land in the empty main hand.
        check(helper, player.getMainHandItem().isEmpty(), "the last coin is in the air");

        // Height is measured relative to where the coin started, not in world coordinates.
        double baseY = coin.getY();
        // One-element arrays let the per-tick lambda update values, since lambdas can only capture
        // effectively final locals.
        double[] maxHeight = {0};
        float[] lastProgress = {0};
        helper.onEachTick(() -> {
            // The per-tick callback keeps running after the coin is gone, so a removed coin is
            // skipped rather than checked.
            if (coin.isRemoved()) {
                return;
            }
            int age = coin.getAge();
            maxHeight[0] = Math.max(maxHeight[0], coin.getY() - baseY);
            // Age 0 is skipped, so the first checks run once the coin has ticked at least once.
            if (age > 0) {
                // Progress must never go backwards.
                float progress = coin.getProgress();
                // A 1e-6 slack absorbs float rounding so that equal readings never fail.
                check(helper, progress >= lastProgress[0] - 1e-6F, "progress must not decrease at age " + age);
                lastProgress[0] = progress;

                // The strict window covers ages 25 to 29 inclusive. isInQteWindow(4) stretches its
                // end by four ticks to 33. At age 31, for example, the strict window is false, the
                // tolerant window is true and flying is false.
                boolean strict = age >= 25 && age <= 29;
                check(helper, coin.isInQteWindow() == strict, "strict window wrong at age " + age);
                boolean tolerant = age >= 25 && age <= 33;
                check(helper, coin.isInQteWindow(4) == tolerant, "tolerant window wrong at age " + age);
                // Flying ends at age 30, so ages 30 to 33 are covered only by the tolerant window.
                check(helper, coin.isFlying() == (age < 30), "flying flag wrong at age " + age);
                // The coin stays above its owner in X.
                check(helper, Math.abs(coin.getX() - player.getX()) < 1e-6, "coin must follow the owner in X");
            }
        });

        // By now the flight and its tolerance are over.
        helper.runAfterDelay(60, () -> {
            // Sixty ticks is past age 33, and the 80-tick timeout leaves 20 ticks of slack for the
            // test to finish.
            check(helper, coin.isRemoved(), "coin should be gone after flight plus tolerance");
            // The peak of the flight must land between 6 and 7 blocks above the starting height.
            check(helper, maxHeight[0] > 6.0 && maxHeight[0] < 7.0, "peak height was " + maxHeight[0]);
            // The hand was emptied by the throw, so exactly one coin there proves the refund went
            // to the main hand.
            check(helper, player.getMainHandItem().is(ModItems.COIN.get())
                    && player.getMainHandItem().getCount() == 1, "coin should return to the empty main hand");
            release(helper, player);
            helper.succeed();
        });
    }

    @GameTest(template = EMPTY)
    public static void consumedCoinIsNotReturned(GameTestHelper helper) {
        floor(helper);
        ServerPlayer player = player(helper, GameType.SURVIVAL);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.COIN.get(), 1));
        throwCoin(player);
        CoinEntity coin = CoinEntity.findActive(player);
        check(helper, coin != null, "coin entity should exist");

        // Five ticks in, the coin is still in flight and well before the window that opens at age
        // 25.
        helper.runAfterDelay(5, () -> {
            check(helper, !coin.isAttemptSpent(), "attempt should be fresh");
            coin.spendAttempt();
            check(helper, coin.isAttemptSpent(), "attempt should be spent");
            // Unlike discard, consume removes the coin without a refund, so the hand stays empty.
            coin.consume();
            check(helper, coin.isRemoved(), "consumed coin should be removed");
            check(helper, player.getMainHandItem().isEmpty(), "consumed coin must not come back");
            // Once consumed, the coin no longer counts as active, so the player could throw again.
            check(helper, CoinEntity.findActive(player) == null, "no active coin after consume");
            release(helper, player);
            helper.succeed();
        });
    }

    @GameTest(template = EMPTY)
    public static void refundGoesToInventoryWhenHandIsBusy(GameTestHelper helper) {
        floor(helper);
        ServerPlayer player = player(helper, GameType.SURVIVAL);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.COIN.get(), 1));
        throwCoin(player);
        CoinEntity coin = CoinEntity.findActive(player);
        check(helper, coin != null, "coin entity should exist");

        // The player picked up something else before the coin came back.
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.STICK));
        coin.discard();
        // Sums coins across the main inventory list, which also holds the hotbar slots. A total of
        // exactly 1 shows the refund arrived once and was not duplicated.
        int coins = 0;
        for (ItemStack stack : player.getInventory().items) {
            if (stack.is(ModItems.COIN.get())) {
                coins += stack.getCount();
            }
        }
        check(helper, coins == 1, "coin should be back in the inventory, found " + coins);
        release(helper, player);
        helper.succeed();
    }
}
