/*
 * Runs real-server game tests of the Silbarn throwable. Each test spawns a survival or creative
 * server player whose outgoing packets are dropped, calls the item's use directly and looks up the
 * spawned SilbarnEntity near the player. The throw tests check the hand stack at once. The flight,
 * look-at and floor tests check the entity over later ticks through onEachTick or runAfterDelay,
 * since it moves during ticking.
 */
package com.bribevan.gametest;

import com.mojang.authlib.GameProfile;
import com.bribevan.entity.SilbarnEntity;
import com.bribevan.registry.ModItems;

import io.netty.channel.ChannelHandler;
import io.netty.channel.embedded.EmbeddedChannel;

import java.util.List;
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
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/** シルバーンの実スポーン検証：投擲での消費／クリエイティブ非消費／滞空→落下／
 *  視線での検出と使用済みの扱い／床に当たって消えること。 */
@GameTestHolder("bribevan")
@PrefixGameTestTemplate(false)
public class SilbarnGameTests {

    /**
     * Template name passed to every test here; floor blocks are placed by code.
     */
    private static final String EMPTY = "empty";

    /**
     * Spawns the player at structure (4.5, 1, 1.5) facing +Z at level pitch, then applies the
     * given game mode.
     */
    private static ServerPlayer player(GameTestHelper helper, GameType mode) {
        ServerLevel level = helper.getLevel();
        MinecraftServer server = level.getServer();
        CommonListenerCookie cookie = CommonListenerCookie.createInitial(
                new GameProfile(UUID.randomUUID(), "test-silbarn-player"), false);
        ServerPlayer player = new ServerPlayer(server, level, cookie.gameProfile(), cookie.clientInformation());
        Connection connection = new Connection(PacketFlow.SERVERBOUND);
        // The channel only hosts the connection, so the reference is not kept.
        new EmbeddedChannel(new ChannelHandler[]{connection});
        player.connection = new QuietListener(server, connection, player, cookie);
        level.addNewPlayer(player);
        Vec3 pos = helper.absoluteVec(new Vec3(4.5, 1.0, 1.5));
        player.moveTo(pos.x, pos.y, pos.z, 0.0f, 0.0f);
        player.setYHeadRot(0.0f);
        player.setGameMode(mode);
        return player;
    }

    /**
     * Listener whose send overloads have empty bodies, so packets to this player go nowhere.
     */
    private static final class QuietListener extends ServerGamePacketListenerImpl {
        QuietListener(MinecraftServer server, Connection connection, ServerPlayer player, CommonListenerCookie cookie) {
            super(server, connection, player, cookie);
        }

        @Override
        public void send(Packet<?> packet) {
        }

        public void send(Packet<?> packet, PacketSendListener listener) {
        }
    }

    /**
     * 9×9 stone floor at Y0. hoversThenFalls skips it and lifts the player instead.
     */
    private static void floor(GameTestHelper helper) {
        for (int x = 0; x < 9; x++) {
            for (int z = 0; z < 9; z++) {
                helper.setBlock(new BlockPos(x, 0, z), Blocks.STONE);
            }
        }
    }

    private static void check(GameTestHelper helper, boolean condition, String message) {
        if (!condition) {
            helper.fail(message);
        }
    }

    /** シルバーンを使い、プレイヤーの周囲3ブロック内のSilbarnEntityを返す（なければ null）。 */
    private static SilbarnEntity throwBarn(ServerPlayer player) {
        // Calls the item's use directly with the main hand, skipping input handling.
        ModItems.SILBARN.get().use(player.level(), player, InteractionHand.MAIN_HAND);
        // Looks within 3 blocks of the player's box and returns the first barn found. Callers
        // check the null result.
        List<SilbarnEntity> barns = player.level()
                .getEntitiesOfClass(SilbarnEntity.class, player.getBoundingBox().inflate(3.0));
        return barns.isEmpty() ? null : barns.get(0);
    }

    @GameTest(template = EMPTY)
    public static void throwingConsumesOneInSurvival(GameTestHelper helper) {
        floor(helper);
        ServerPlayer player = player(helper, GameType.SURVIVAL);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.SILBARN.get(), 3));

        // In survival the first throw must spawn a barn and take one item, leaving 2 of 3.
        SilbarnEntity barn = throwBarn(player);
        check(helper, barn != null, "barn entity should exist");
        check(helper, player.getMainHandItem().getCount() == 2, "should have 2 left");

        // An immediate second throw must also consume, leaving 1, so no cooldown may block it.
        throwBarn(player);
        check(helper, player.getMainHandItem().getCount() == 1, "no cooldown: second throw consumes too");
        helper.succeed();
    }

    @GameTest(template = EMPTY)
    public static void throwingDoesNotConsumeInCreative(GameTestHelper helper) {
        floor(helper);
        ServerPlayer player = player(helper, GameType.CREATIVE);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.SILBARN.get(), 3));

        check(helper, throwBarn(player) != null, "barn entity should exist");
        check(helper, player.getMainHandItem().getCount() == 3, "creative must keep the stack");
        helper.succeed();
    }

    @GameTest(template = EMPTY, timeoutTicks = 120)
    public static void hoversThenFalls(GameTestHelper helper) {
        // No floor is built. The player is moved 20 blocks up, so the barn stays in the air for
        // the whole check window.
        ServerPlayer player = player(helper, GameType.CREATIVE);
        // 地面から十分離し、滞空中は高さ一定・その後は落下することを確かめる。
        player.moveTo(player.getX(), player.getY() + 20.0, player.getZ(), 0.0f, 0.0f);
        player.setYHeadRot(0.0f);

        SilbarnEntity barn = throwBarn(player);
        check(helper, barn != null, "barn entity should exist");
        // The player faces +Z, so forward progress is measured as a change in Z.
        double startZ = barn.getZ();

        // One-element arrays let the tick lambda keep values between ticks.
        double[] y30 = {0};
        double[] y50 = {0};
        // Checks are keyed to the barn's own tickCount rather than test ticks.
        helper.onEachTick(() -> {
            int t = barn.tickCount;
            if (t == 30) {
                y30[0] = barn.getY();
            }
            if (t == 50) {
                y50[0] = barn.getY();
                // 50tick時点で前方へ約4ブロック進んでいるはず。
                double dz = barn.getZ() - startZ;
                // After 50 ticks the barn must have moved between 3.0 and 4.2 blocks forward.
                check(helper, dz > 3.0 && dz < 4.2, "should have flown about 4 blocks, was " + dz);
                // Heights at ticks 30 and 50 must agree within 0.05, so it is not sinking.
                check(helper, Math.abs(y50[0] - y30[0]) < 0.05, "should float without gravity");
            }
            if (t == 70) {
                // By tick 70 it must be more than 0.5 below its tick-50 height.
                check(helper, barn.getY() < y50[0] - 0.5, "should be falling after the hover");
                // Discarding the barn keeps it from falling on after the test has passed.
                barn.discard();
                helper.succeed();
            }
        });
    }

    @GameTest(template = EMPTY, timeoutTicks = 60)
    public static void findLookedAtFindsTheBarn(GameTestHelper helper) {
        floor(helper);
        ServerPlayer player = player(helper, GameType.CREATIVE);
        SilbarnEntity barn = throwBarn(player);
        check(helper, barn != null, "barn entity should exist");

        // Ten ticks after the throw, the barn should still be in front of the player's line of
        // sight.
        helper.runAfterDelay(10L, () -> {
            check(helper, SilbarnEntity.findLookedAt(player, 20.0) == barn,
                    "should find the barn being looked at");

            // Yaw 180 faces -Z, directly away from the barn.
            player.setYRot(180.0f);
            player.setYHeadRot(180.0f);
            check(helper, SilbarnEntity.findLookedAt(player, 20.0) == null,
                    "looking away should find nothing");

            // The player turns back, so the final null can only come from the barn being used.
            player.setYRot(0.0f);
            player.setYHeadRot(0.0f);
            // consume は一度だけ成功し、使用済みのものは検出されない。
            check(helper, barn.consume(), "consume should succeed once");
            check(helper, !barn.isUsable() && barn.isHit(), "consumed barn is no longer usable");
            check(helper, !barn.consume(), "second consume must fail");
            check(helper, SilbarnEntity.findLookedAt(player, 20.0) == null,
                    "used barn is not found");
            helper.succeed();
        });
    }

    @GameTest(template = EMPTY, timeoutTicks = 100)
    public static void hitsGroundAndDisappears(GameTestHelper helper) {
        floor(helper);
        ServerPlayer player = player(helper, GameType.CREATIVE);
        SilbarnEntity barn = throwBarn(player);
        check(helper, barn != null, "barn entity should exist");

        // 90tick後には落下して床に当たり、消えているはず。
        helper.runAfterDelay(90L, () -> {
            // 90 ticks must be enough for the barn to fall, hit the floor at Y0 and be removed.
            check(helper, barn.isRemoved(), "barn should have fallen, hit the floor and been removed");
            // Searches 30 blocks around the structure origin to confirm that no barn entity
            // remains anywhere nearby.
            AABB box = new AABB(helper.absolutePos(BlockPos.ZERO)).inflate(30.0);
            check(helper, helper.getLevel().getEntitiesOfClass(SilbarnEntity.class, box).isEmpty(),
                    "no barn should remain");
            helper.succeed();
        });
    }
}
