/*
 * Runs real-server game tests of the level-4 Teleporter shift-teleport skill. Each behaviour test
 * builds a stone arena, spawns a packet-discarding server player aimed at the back wall, and gives
 * it the skill with full CP and a stack in hand. It then drives one skill context through start,
 * keep-alive, one tick and key-up. Because that sequence finishes inside the test body, the
 * assertions can read the world, the hand stack, CP, cooldown and skill exp straight away. The
 * player's removal is deferred to a server task that runs after the test ends.
 */
package com.bribevan.gametest;

import com.mojang.authlib.GameProfile;
import com.bribevan.ability.Skill;
import com.bribevan.ability.context.SkillContexts;
import com.bribevan.ability.context.StartResult;
import com.bribevan.ability.data.AbilityData;
import com.bribevan.ability.data.CPData;
import com.bribevan.ability.data.CooldownData;
import com.bribevan.ability.teleporter.CritPassiveSkill;
import com.bribevan.ability.teleporter.ShiftTeleportRules;
import com.bribevan.ability.teleporter.Teleporter;
import com.bribevan.network.SkillContextActionPayload;

import io.netty.channel.ChannelHandler;
import io.netty.channel.embedded.EmbeddedChannel;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.Connection;
import net.minecraft.network.PacketSendListener;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.TickTask;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.entity.animal.Wolf;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/** テレポータ（強度4）のシフトテレポートの実スポーン検証：登録状態・手持ちの土がブロックとして飛んで置かれる・
 *  ブロックがなければ不発・置けないときはアイテムとして落ちる・クリエイティブでは消費しない。 */
@GameTestHolder("bribevan")
@PrefixGameTestTemplate(false)
public class ShiftTeleportGameTests {

    /**
     * Template name passed to every test here; the arena and any extra blocks are placed by code.
     */
    private static final String EMPTY = "empty";
    /**
     * Tolerance for float comparisons of health and CP.
     */
    private static final float EPS = 0.001f;
    /** 奥壁（目盛りZ8）の直前、目盛り(4, 2, 7)の空気＝土が置かれるはずの場所。 */
    private static final BlockPos DEST = new BlockPos(4, 2, 7);

    /** 指定のピッチで目盛り(4.5, 1, 1.5)に立つ最小プレイヤー。送信をすべて捨てる静かなネットワークを被せる。 */
    private static ServerPlayer player(GameTestHelper helper, float pitch) {
        // Builds the ServerPlayer by hand rather than through a login, so everything a connected
        // player needs is wired up below.
        ServerLevel level = helper.getLevel();
        MinecraftServer server = level.getServer();
        // A random UUID keeps players spawned by different tests, possibly in parallel, from
        // sharing an identity.
        CommonListenerCookie cookie = CommonListenerCookie.createInitial(
                new GameProfile(UUID.randomUUID(), "test-shift"), false);
        ServerPlayer player = new ServerPlayer(server, level, cookie.gameProfile(), cookie.clientInformation());
        Connection connection = new Connection(PacketFlow.SERVERBOUND);
        // Registering the connection in an in-memory Netty EmbeddedChannel gives it a channel with
        // no socket behind it.
        EmbeddedChannel channel = new EmbeddedChannel(new ChannelHandler[]{connection});
        // Swapping in QuietListener means packets the server sends to this player go nowhere.
        player.connection = new QuietListener(server, connection, player, cookie);
        // Adding the player to the level makes it an entity that skill code, targeting and block
        // placement can see.
        level.addNewPlayer(player);
        // Every test body here runs to its end within one call, so this task runs after the test
        // has passed or failed, and removes the player and closes its channel.
        server.tell(new TickTask(server.getTickCount(), () -> {
            level.removePlayerImmediately(player, Entity.RemovalReason.DISCARDED);
            channel.close();
        }));
        // Test coordinates are relative to the structure; absoluteVec turns (4.5, 1, 1.5) into
        // world coordinates.
        Vec3 pos = helper.absoluteVec(new Vec3(4.5, 1.0, 1.5));
        // Yaw 0 faces +Z, straight at the back wall at Z8. Pitch 0 is level and -90 looks straight
        // up. Feet at Y1 put the eye near Y2.6, in the block row Y2 where DEST lies.
        player.moveTo(pos.x, pos.y, pos.z, 0.0f, pitch);
        player.setYHeadRot(0.0f);
        return player;
    }

    /**
     * Connection listener whose send overloads have empty bodies, so nothing is written to the
     * channel.
     */
    private static final class QuietListener extends ServerGamePacketListenerImpl {
        QuietListener(MinecraftServer server, Connection connection, ServerPlayer player, CommonListenerCookie cookie) {
            super(server, connection, player, cookie);
        }

        @Override
        public void send(Packet<?> packet) {
        }

        /**
         * The overload with a listener is emptied too, and the listener is never called.
         */
        public void send(Packet<?> packet, PacketSendListener listener) {
        }
    }

    /** 試験部屋を作る。目盛りY0に9×9の石の足場と、目盛りZ8にX2〜7・高さ4の石の奥壁。 */
    private static void arena(GameTestHelper helper) {
        // 9×9 stone floor at Y0, so the player at Y1 stands on it.
        for (int x = 0; x < 9; x++) {
            for (int z = 0; z < 9; z++) {
                helper.setBlock(new BlockPos(x, 0, z), Blocks.STONE);
            }
        }
        // The wall spans X2–7 and Y1–4 at Z8. A shot along X4 at row Y2 stops against it, which
        // leaves DEST (4, 2, 7) as the cell in front.
        for (int x = 2; x <= 7; x++) {
            for (int y = 1; y <= 4; y++) {
                helper.setBlock(new BlockPos(x, y, 8), Blocks.STONE);
            }
        }
    }

    /**
     * helper.fail throws, so a test stops at its first failed check and never reaches succeed.
     */
    private static void check(GameTestHelper helper, boolean condition, String message) {
        if (!condition) {
            helper.fail(message);
        }
    }

    /** helper を使わず AssertionError で失敗させる版。 */
    private static void check0(boolean condition, String message) {
        // Used by shoot, which has no helper; the thrown error still aborts the test body.
        if (!condition) {
            throw new AssertionError(message);
        }
    }

    /**
     * Puts the player in the Teleporter category at level 4 and teaches the skill at exp 0. The
     * CP, cooldown and exp values the tests expect are given for that exp. CP is then activated
     * and refilled so the cost can be paid, and the stack goes in the main hand where the skill
     * reads its block. Game mode is not touched, so tests may set it before or after.
     */
    private static Skill setUp(ServerPlayer player, ItemStack stack) {
        AbilityData ability = AbilityData.get(player);
        ability.setCategory(Teleporter.ID);
        ability.setLevel(4);
        Skill skill = Teleporter.SHIFT_TP.get();
        ability.learnSkill(skill.getId());
        ability.setSkillExp(skill.getId(), 0.0f);
        CPData cp = CPData.get(player);
        cp.setActivated(player, true);
        cp.recoverAll();
        player.setItemInHand(InteractionHand.MAIN_HAND, stack);
        return skill;
    }

    /** 開始→保持→1tick→離す。 */
    private static void shoot(ServerPlayer player, Skill skill) {
        // All four calls use context id 1. If start is refused, the rest would act on no context,
        // so it fails at once.
        check0(SkillContexts.start(player, 1, skill) == StartResult.OK, "start should be accepted");
        // Keep-alive plus one tick stands for holding the key for one tick. Key-up releases it,
        // and the tests expect the shot's effects to be done when this returns.
        SkillContexts.handleAction(player, 1,
                SkillContextActionPayload.Action.KEEP_ALIVE);
        SkillContexts.tick(player);
        SkillContexts.handleAction(player, 1,
                SkillContextActionPayload.Action.KEY_UP);
    }

    private static List<ItemEntity> drops(GameTestHelper helper) {
        // 構造原点の周り20ブロック内に落ちている土を集める。
        AABB area = new AABB(helper.absolutePos(BlockPos.ZERO)).inflate(20.0);
        // Only dirt item entities count, within 20 blocks of the structure origin, so a dropped
        // stack from the shot is what gets measured.
        return helper.getLevel().getEntitiesOfClass(ItemEntity.class, area, e -> e.getItem().is(Items.DIRT));
    }

    /** mobGriefing を一時的に value にして action を実行し、元に戻す。 */
    private static void withMobGriefing(GameTestHelper helper, boolean value, Runnable action) {
        // Game rules belong to the whole level and are shared with other tests. The finally block
        // restores the old value even when the action throws.
        GameRules.BooleanValue rule = helper.getLevel().getGameRules().getRule(GameRules.RULE_MOBGRIEFING);
        boolean original = rule.get();
        try {
            rule.set(value, helper.getLevel().getServer());
            action.run();
        } finally {
            rule.set(original, helper.getLevel().getServer());
        }
    }

    @GameTest(template = EMPTY)
    public static void registeredAtLevel4AndParentOfSpaceFluct(GameTestHelper helper) {
        // Checks only registration data, so no arena or player is needed.
        Skill skill = Teleporter.SHIFT_TP.get();
        check(helper, skill.getId().equals(Teleporter.SHIFT_TP_ID), "id " + skill.getId());
        check(helper, skill.getLevel() == 4 && skill.canControl(), "level 4, controllable");
        // The parent must be location_teleport with a minimum exp of 0.5. An empty Optional fails
        // the check.
        check(helper, skill.getParent()
                .map(p -> p.skill().equals(Teleporter.skillId("location_teleport")) && p.minExp() == 0.5f)
                .orElse(false), "parent location_teleport 0.5");
        check(helper, skill.getGuiX() == 175 && skill.getGuiY() == 47, "gui position 175, 47");
        check(helper, skill.getIcon().getPath().equals("textures/skill/teleporter/shift_tp.png"),
                "icon " + skill.getIcon());
        // SPACE_FLUCT must hang from this skill with a minimum exp of 0.0.
        CritPassiveSkill space = Teleporter.SPACE_FLUCT.get();
        check(helper, space.getParent()
                .map(p -> p.skill().equals(skill.getId()) && p.minExp() == 0.0f)
                .orElse(false), "space fluct hangs from shift_tp at 0.0");
        helper.succeed();
    }

    @GameTest(template = EMPTY)
    public static void placesTheBlockAndSpendsOne(GameTestHelper helper) {
        arena(helper);
        ServerPlayer player = player(helper, 0.0f);
        Skill skill = setUp(player, new ItemStack(Items.DIRT, 3));
        // Baseline CP from the full bar, so the charge is the difference.
        float cpBefore = CPData.get(player).getCP();
        shoot(player, skill);
        check(helper, helper.getBlockState(DEST).is(Blocks.DIRT), "dirt placed next to the wall");
        check(helper, player.getItemInHand(InteractionHand.MAIN_HAND).getCount() == 2, "one block spent");
        check(helper, drops(helper).isEmpty(), "nothing dropped");
        // Before minus after must be 260 within 0.5. With a full bar, that is the cost at exp 0.
        check(helper, Math.abs(cpBefore - CPData.get(player).getCP() - 260.0f) < 0.5f, "CP charged (260 at exp 0)");
        // Cooldown 100 is read through getRemaining with argument 0.
        check(helper, CooldownData.get(player).getRemaining(skill.getId(), 0) == 100, "cooldown 100");
        // One placed block at exp 0 should give exactly 0.002 exp.
        check(helper, Math.abs(AbilityData.get(player).getSkillExp(skill.getId()) - 0.002f) < 1.0e-6f, "exp +0.002");
        helper.succeed();
    }

    @GameTest(template = EMPTY)
    public static void hurtsTheGolemButNotTheOwnWolf(GameTestHelper helper) {
        arena(helper);
        // 狼の足場。
        helper.setBlock(new BlockPos(4, 1, 6), Blocks.STONE);
        ServerPlayer player = player(helper, 0.0f);
        Skill skill = setUp(player, new ItemStack(Items.DIRT, 3));
        // The golem at Z4.5 stands between the player and the wall in the shot's path. NoFreeWill
        // keeps it from moving.
        IronGolem golem = helper.spawnWithNoFreeWill(EntityType.IRON_GOLEM, new Vec3(4.5, 1.0, 4.5));
        Wolf wolf = helper.spawnWithNoFreeWill(EntityType.WOLF, new Vec3(4.5, 2.0, 6.5));
        // Taming the wolf and setting the player as owner makes it the player's own pet, which the
        // shot must spare.
        wolf.setTame(true, false);
        wolf.setOwnerUUID(player.getUUID());
        float golemBefore = golem.getHealth();
        float wolfBefore = wolf.getHealth();
        shoot(player, skill);
        // The golem must lose exactly 15 health. The message shows the actual loss.
        check(helper, Math.abs(golemBefore - golem.getHealth() - 15.0f) < EPS,
                "15 damage to the golem, lost " + (golemBefore - golem.getHealth()));
        check(helper, wolf.getHealth() == wolfBefore, "own wolf untouched");
        check(helper, helper.getBlockState(DEST).is(Blocks.DIRT), "block placed too");
        // Expected exp comes from ShiftTeleportRules.expGain(true, 1): a placed block plus one
        // hurt target.
        check(helper, Math.abs(AbilityData.get(player).getSkillExp(skill.getId()) - ShiftTeleportRules.expGain(true, 1))
                < 1.0e-6f, "exp 0.002 + 0.002 per hurt target");
        helper.succeed();
    }

    @GameTest(template = EMPTY)
    public static void withoutMobGriefingTheBlockDropsAsItem(GameTestHelper helper) {
        arena(helper);
        ServerPlayer player = player(helper, 0.0f);
        Skill skill = setUp(player, new ItemStack(Items.DIRT, 3));
        // mobGriefing is off only while the shot runs. Placement is then expected to fail and the
        // block to fall as an item.
        withMobGriefing(helper, false, () -> shoot(player, skill));
        check(helper, helper.getBlockState(DEST).isAir(), "nothing placed");
        // The unit still leaves the hand: 3 becomes 2, and the lone dirt item on the ground is
        // that unit.
        check(helper, player.getItemInHand(InteractionHand.MAIN_HAND).getCount() == 2, "one unit left the hand");
        List<ItemEntity> dropped = drops(helper);
        check(helper, dropped.size() == 1 && dropped.get(0).getItem().getCount() == 1, "one dirt on the ground");
        // 土を落としただけでも使用扱いでクールダウンが掛かる。
        check(helper, CooldownData.get(player).getRemaining(skill.getId(), 0) == 100,
                "still a use: cooldown");
        // Exp stays exactly 0 because nothing was placed or hit.
        check(helper, AbilityData.get(player).getSkillExp(skill.getId()) == 0.0f, "no exp without placing or hits");
        helper.succeed();
    }

    @GameTest(template = EMPTY)
    public static void inAProtectedSpotTheBlockDropsAsItem(GameTestHelper helper) {
        arena(helper);
        ServerPlayer player = player(helper, 0.0f);
        // アドベンチャーでは置けないので、飛ばした土はアイテムとして落ちる。
        player.setGameMode(GameType.ADVENTURE);
        Skill skill = setUp(player, new ItemStack(Items.DIRT, 3));
        shoot(player, skill);
        check(helper, helper.getBlockState(DEST).isAir(), "nothing placed");
        check(helper, player.getItemInHand(InteractionHand.MAIN_HAND).getCount() == 2, "one unit left the hand");
        check(helper, drops(helper).size() == 1, "dropped as an item");
        helper.succeed();
    }

    @GameTest(template = EMPTY)
    public static void intoTheAirTheBlockFloats(GameTestHelper helper) {
        arena(helper);
        // 真上の列（目盛りX4・Z1、Y3〜30）を空にし、元の状態を覚えておく。
        Map<BlockPos, BlockState> removed = new HashMap<>();
        // Clears column X4, Z1 from Y3 to Y30 and records each non-air state, so blocks outside
        // the arena cannot stop an upward shot.
        for (int y = 3; y <= 30; y++) {
            BlockPos pos = new BlockPos(4, y, 1);
            BlockState state = helper.getBlockState(pos);
            if (!state.isAir()) {
                removed.put(pos, state);
                helper.setBlock(pos, Blocks.AIR);
            }
        }
        // 真上を向いて撃つ。
        ServerPlayer player = player(helper, -90.0f);
        Skill skill = setUp(player, new ItemStack(Items.DIRT, 3));
        shoot(player, skill);
        // The test expects the block to end up hanging at Y27 with nothing under it.
        BlockPos floating = new BlockPos(4, 27, 1);
        // The result is read into a variable first so the column can be restored before any check
        // throws.
        boolean placed = helper.getBlockState(floating).is(Blocks.DIRT);
        // Clears the placed dirt, then puts back the recorded states.
        helper.setBlock(floating, Blocks.AIR); // 空けた列を元に戻す
        removed.forEach(helper::setBlock);
        check(helper, placed, "dirt floating at the end of the range");
        check(helper, player.getItemInHand(InteractionHand.MAIN_HAND).getCount() == 2, "one block spent");
        check(helper, drops(helper).isEmpty(), "nothing dropped");
        helper.succeed();
    }

    @GameTest(template = EMPTY)
    public static void withoutABlockNothingHappens(GameTestHelper helper) {
        arena(helper);
        ServerPlayer player = player(helper, 0.0f);
        // A stick is not a block, so the skill is expected to do nothing at all.
        Skill skill = setUp(player, new ItemStack(Items.STICK, 3));
        float cpBefore = CPData.get(player).getCP();
        shoot(player, skill);
        // All 3 sticks stay, no CP is taken beyond float noise (EPS), and no cooldown starts.
        check(helper, player.getItemInHand(InteractionHand.MAIN_HAND).getCount() == 3, "item kept");
        check(helper, CPData.get(player).getCP() >= cpBefore - EPS, "no CP charged");
        check(helper, !CooldownData.get(player).isInCooldown(skill.getId()), "no cooldown");
        helper.succeed();
    }

    @GameTest(template = EMPTY)
    public static void creativeDoesNotSpendTheBlock(GameTestHelper helper) {
        arena(helper);
        ServerPlayer player = player(helper, 0.0f);
        // Creative is set before setUp. The dirt must still be placed while the stack stays at 3.
        player.setGameMode(GameType.CREATIVE);
        Skill skill = setUp(player, new ItemStack(Items.DIRT, 3));
        shoot(player, skill);
        check(helper, helper.getBlockState(DEST).is(Blocks.DIRT), "placed");
        check(helper, player.getItemInHand(InteractionHand.MAIN_HAND).getCount() == 3, "stack untouched");
        helper.succeed();
    }
}
