/*
 * Game tests for the penetrate teleport skill, each building a stone floor and an optional wall in
 * an empty template, then placing a server player at a chosen yaw. setUp gives the player the
 * teleporter category at level 2, learns the skill and fills CP. use then drives one skill context
 * with id 1 through start, an optional distance message, keep-alive, one tick and key release.
 * Afterwards each test reads position, CP, overload, cooldown and skill exp to confirm a move
 * through a wall, a refusal inside rock, the 10-block cap and the CP limit.
 */
package com.bribevan.gametest;

import com.mojang.authlib.GameProfile;
import com.bribevan.ability.Skill;
import com.bribevan.ability.context.SkillContexts;
import com.bribevan.ability.context.StartResult;
import com.bribevan.ability.data.AbilityData;
import com.bribevan.ability.data.CPData;
import com.bribevan.ability.data.CooldownData;
import com.bribevan.ability.teleporter.Teleporter;
import com.bribevan.network.SkillContextActionPayload;

import io.netty.channel.embedded.EmbeddedChannel;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.Connection;
import net.minecraft.network.PacketSendListener;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * 貫通瞬間移動のゲームテスト。
 * <p>石の壁をテンプレで作り、その先へ出られるか、岩の中では何も起こらないか、
 * 距離の上限と CP による制限が効くかを確かめる。</p>
 */
@GameTestHolder("bribevan")
@PrefixGameTestTemplate(false)
public class PenetrateTeleportGameTests {
    /**
     * Name of the structure template every test here loads; the tests place all their own blocks
     * into it.
     */
    private static final String EMPTY = "empty";

    /**
     * Builds a ServerPlayer with a random UUID, adds it to the test level and moves it to a
     * structure-relative spot; the tests rely on yaw 0 facing +Z and yaw -45 facing between +X and
     * +Z, set on both body and head.
     */
    private static ServerPlayer player(GameTestHelper helper, Vec3 at, float yaw) {
        ServerLevel level = helper.getLevel();
        MinecraftServer server = level.getServer();
        CommonListenerCookie cookie = CommonListenerCookie.createInitial(
                new GameProfile(UUID.randomUUID(), "test-penetrate"), false);
        ServerPlayer player = new ServerPlayer(server, level, cookie.gameProfile(), cookie.clientInformation());
        Connection connection = new Connection(PacketFlow.SERVERBOUND);
        // Registers the connection as a handler on an in-memory channel, so it has a channel
        // without any socket; the channel object itself is not kept.
        new EmbeddedChannel(connection);
        // The listener drops every outgoing packet, so code that sends to this player needs no
        // client.
        player.connection = new QuietListener(server, connection, player, cookie);
        level.addNewPlayer(player);
        // absoluteVec turns the structure-relative position into world coordinates before the
        // move.
        Vec3 pos = helper.absoluteVec(at);
        player.moveTo(pos.x, pos.y, pos.z, yaw, 0f);
        player.setYHeadRot(yaw);
        return player;
    }

    /**
     * Game packet listener whose two send overloads both do nothing.
     */
    private static final class QuietListener extends ServerGamePacketListenerImpl {
        QuietListener(MinecraftServer server, Connection connection, ServerPlayer player,
                      CommonListenerCookie cookie) {
            super(server, connection, player, cookie);
        }

        @Override
        public void send(Packet<?> packet) {
        }

        @Override
        public void send(Packet<?> packet, PacketSendListener listener) {
        }
    }

    /** 9×9 の石の床。壁より幅を広く取り、壁を抜けたあとに立つ場所を作る。 */
    private static void floor(GameTestHelper helper) {
        // Covers x and z 0..8 at y=0, so landing spots such as z=7.5 and the diagonal end near
        // 7.57 have ground under them.
        for (int x = 0; x < 9; x++) {
            for (int z = 0; z < 9; z++) {
                helper.setBlock(new BlockPos(x, 0, z), Blocks.STONE);
            }
        }
    }

    /** z=wallMin..wallMax の帯に幅 6・高さ 3 の壁を立てる。 */
    private static void wall(GameTestHelper helper, int wallMin, int wallMax) {
        // For wallMin 3 and wallMax 4 this fills z 3..4, y 1..3, x 2..7, so a player at x=4.5, y=1
        // moving +Z meets stone at z=3.
        for (int z = wallMin; z <= wallMax; z++) {
            for (int y = 1; y <= 3; y++) {
                for (int x = 2; x <= 7; x++) {
                    helper.setBlock(new BlockPos(x, y, z), Blocks.STONE);
                }
            }
        }
    }

    /**
     * Fails the test through the helper with the message when the condition is false.
     */
    private static void check(GameTestHelper helper, boolean condition, String message) {
        if (!condition) {
            helper.fail(message);
        }
    }

    /**
     * Variant without a helper, used by use; it throws AssertionError so a rejected start stops
     * the test at once.
     */
    private static void check0(boolean condition, String message) {
        if (!condition) {
            throw new AssertionError(message);
        }
    }

    private static Skill setUp(ServerPlayer player) {
        AbilityData ability = AbilityData.get(player);
        ability.setCategory(Teleporter.ID);
        // Level 2 matches the level the registration test expects of this skill.
        ability.setLevel(2);
        Skill skill = Teleporter.PENETRATE_TELEPORT.get();
        ability.learnSkill(skill.getId());

        CPData cp = CPData.get(player);
        // Activating CP and then recovering all of it gives every test a full pool before it
        // measures what one use spends.
        cp.setActivated(player, true);
        cp.recoverAll();
        return skill;
    }

    private static void use(ServerPlayer player, Skill skill, Double distance) {
        // Context id 1 is reused by every call below; any start result other than OK throws.
        check0(SkillContexts.start(player, 1, skill) == StartResult.OK, "start should be accepted");
        // With null no distance message is sent; otherwise the value goes under key "d" of a
        // "distance" message before the key is released.
        if (distance != null) {
            CompoundTag data = new CompoundTag();
            data.putDouble("d", distance);
            SkillContexts.handleClientMessage(player, 1, "distance", data);
        }
        // Tests read the outcome only after this whole sequence, ending with KEY_UP, has run.
        SkillContexts.handleAction(player, 1, SkillContextActionPayload.Action.KEEP_ALIVE);
        SkillContexts.tick(player);
        SkillContexts.handleAction(player, 1, SkillContextActionPayload.Action.KEY_UP);
    }

    // ----- モジュール登録とパラメータ -----
    @GameTest(template = EMPTY)
    public static void registeredAtLevel2UnderThreatening(GameTestHelper helper) {
        Skill skill = Teleporter.PENETRATE_TELEPORT.get();
        // The registered supplier must hand back the skill under the expected id constant.
        check(helper, skill.getId().equals(Teleporter.PENETRATE_TELEPORT_ID), "id " + skill.getId());
        check(helper, skill.getLevel() == 2 && skill.canControl(), "level 2, controllable");
        // 脅迫の瞬間移動から 0.5 exp で発展。
        check(helper, skill.getParent().map(p -> p.skill().equals(Teleporter.THREATENING_TELEPORT_ID)
                && p.minExp() == 0.5f).orElse(false), "parent: threatening_teleport 0.5");
        check(helper, skill.getGuiX() == 60 && skill.getGuiY() == 46, "gui position 60, 46");
        check(helper, skill.getIcon().getPath().equals("textures/skill/teleporter/penetrate_teleport.png"),
                "icon " + skill.getIcon());
        // The skill must appear in the category's own getSkills list.
        check(helper, Teleporter.CATEGORY.get().getSkills().contains(skill), "listed in the category");
        helper.succeed();
    }

    // ----- 2 ブロックの壁を抜けて着地し、消費と exp とクールダウンが起きる -----
    @GameTest(template = EMPTY)
    public static void goesThroughATwoBlockWall(GameTestHelper helper) {
        floor(helper);
        wall(helper, 3, 4);   // 2 枚の壁
        // Start at z=1.5 facing +Z, with 1.5 blocks of air before the wall face at z=3.
        ServerPlayer player = player(helper, new Vec3(4.5, 1, 1.5), 0f);   // 南向き
        Skill skill = setUp(player);

        // CP is read after setUp, so only the use itself is measured.
        float cpBefore = CPData.get(player).getCP();
        use(player, skill, 6.0);

        // 始点から +Z へ 6.0 だから、壁の向こう側の z=7.5 に立つ。
        Vec3 expected = helper.absoluteVec(new Vec3(4.5, 1, 7.5));
        // Worked: 1.5 + 6.0 = 7.5, past the wall's far face at z=5.
        check(helper, player.position().distanceTo(expected) < 1.0e-3,
                "behind the wall at z 7.5, was " + helper.relativeVec(player.position()));
        // CP は移動量に従う。6 ブロックで 84 pt。
        check(helper, Math.abs((cpBefore - CPData.get(player).getCP()) - 84f) < 0.5f,
                "CP: 6 blocks x 14, spent " + (cpBefore - CPData.get(player).getCP()));
        // The cooldown must be exactly 50 right after the use, before any further tick.
        check(helper, CooldownData.get(player).getRemaining(skill.getId(), 0) == 50, "cooldown 50");
        // exp/block 0.00014。
        check(helper, Math.abs(AbilityData.get(player).getSkillExp(skill.getId()) - 6 * 0.00014f) < 1.0e-6f,
                "exp 0.00014 per block");
        helper.succeed();
    }

    // ----- 着地が岩の中なら何も起こさない -----
    @GameTest(template = EMPTY)
    public static void endingInsideRockDoesNothing(GameTestHelper helper) {
        floor(helper);
        // Wall z 3..8 reaches the floor's far edge.
        wall(helper, 3, 8);   // 物体が尽きない 6 枚の壁
        ServerPlayer player = player(helper, new Vec3(4.5, 1, 1.5), 0f);
        Skill skill = setUp(player);

        Vec3 start = player.position();
        float cpBefore = CPData.get(player).getCP();
        float overloadBefore = CPData.get(player).getOverload();
        // Worked: 1.5 + 5.0 = 6.5 lies between z 3 and 8 at y=1, inside stone.
        use(player, skill, 5.0);   // y=1 の 5 格子はすべて石の壁の内部

        // Vec3 equals compares exact coordinates, so even a tiny shift fails.
        check(helper, player.position().equals(start), "did not move, now " + helper.relativeVec(player.position()));
        // CP and overload are compared exactly, so a refused move must cost nothing at all.
        check(helper, CPData.get(player).getCP() == cpBefore
                && CPData.get(player).getOverload() == overloadBefore, "nothing charged");
        check(helper, CooldownData.get(player).getRemaining(skill.getId(), 0) == 0, "no cooldown");
        check(helper, AbilityData.get(player).getSkillExp(skill.getId()) == 0f, "no exp");
        helper.succeed();
    }

    // ----- 最大値の丸め（申告した距離が上限を超えられない）-----
    @GameTest(template = EMPTY)
    public static void requestedDistanceIsClampedToTheMaximum(GameTestHelper helper) {
        floor(helper);
        // Starts on the floor's corner block centre; yaw -45 heads diagonally across the floor.
        ServerPlayer player = player(helper, new Vec3(0.5, 1, 0.5), -45f);   // 南東向き（床の内側）
        Skill skill = setUp(player);

        Vec3 start = player.position();
        float cpBefore = CPData.get(player).getCP();
        // 100 exceeds the maximum of 10 blocks.
        use(player, skill, 100.0);   // 最大 10 を超える値を申告する

        // Straight-line distance, so the diagonal move counts 10 rather than the per-axis 7.07.
        double moved = start.distanceTo(player.position());
        check(helper, Math.abs(moved - 10.0) < 1.0e-3, "moved the max 10 blocks, moved " + moved);
        // 消費も 10 ブロック分で頭打ち（140 pt）。
        check(helper, Math.abs((cpBefore - CPData.get(player).getCP()) - 140f) < 0.5f,
                "CP 140, spent " + (cpBefore - CPData.get(player).getCP()));
        helper.succeed();
    }

    // ----- CP 不足で発動しない（過負荷も増えない）-----
    @GameTest(template = EMPTY)
    public static void withoutCpNothingHappens(GameTestHelper helper) {
        floor(helper);
        ServerPlayer player = player(helper, new Vec3(4.5, 1, 1.5), 0f);
        Skill skill = setUp(player);
        CPData cp = CPData.get(player);
        // Passing the full current CP as the last argument empties the pool; the check below
        // confirms 0.
        cp.consumeWithForce(player, 0f, cp.getCP());   // CP を空にする
        check(helper, cp.getCP() == 0f, "CP drained");

        Vec3 start = player.position();
        use(player, skill, 5.0);
        check(helper, player.position().equals(start), "did not move");
        check(helper, CooldownData.get(player).getRemaining(skill.getId(), 0) == 0, "no cooldown");
        // Overload must stay 0, so a use refused for lack of CP charges no overload either.
        check(helper, cp.getOverload() == 0f, "no overload");
        helper.succeed();
    }

    // ----- CP はあるだけ消費され、残量に応じて距離が短くなる -----
    @GameTest(template = EMPTY)
    public static void cpLimitsTheDistance(GameTestHelper helper) {
        floor(helper);
        ServerPlayer player = player(helper, new Vec3(4.5, 1, 1.5), 0f);   // 南向き
        Skill skill = setUp(player);
        CPData cp = CPData.get(player);
        // 3 ブロック分（42 pt）だけ残す。
        cp.consumeWithForce(player, 0f, cp.getCP() - 42f);

        Vec3 start = player.position();
        // Six blocks would cost 84 pt, more than the 42 left, so the move is shortened rather than
        // refused.
        use(player, skill, 6.0);   // 6 ブロックを申告

        double moved = start.distanceTo(player.position());
        // Worked: 42 / 14 = 3 blocks, and the pool must end below 0.5 pt.
        check(helper, Math.abs(moved - 3.0) < 0.01, "CP allows 3 blocks, moved " + moved);
        check(helper, cp.getCP() < 0.5f, "all CP spent, left " + cp.getCP());
        helper.succeed();
    }
}
