/*
 * GameTests that run the threatening-teleport skill on a live test server and check its visible
 * effects. Most tests follow the same steps: lay a stone floor, build a ServerPlayer with no
 * client, teach it the skill with full CP, put an item in its main hand, spawn an inert iron golem
 * four blocks in front, and fire through the skill-context path. They then check golem health,
 * stack count, item entities on the ground, CP, cooldown and skill exp, which live in the
 * per-player AbilityData, CPData and CooldownData holders. The remaining tests check the skill's
 * registration data, how needle-only mode is saved through AbilityData.CODEC, and the needleonly
 * command.
 */
package com.bribevan.gametest;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.bribevan.ability.Skill;
import com.bribevan.ability.context.SkillContexts;
import com.bribevan.ability.context.StartResult;
import com.bribevan.ability.data.AbilityData;
import com.bribevan.ability.data.CPData;
import com.bribevan.ability.data.CooldownData;
import com.bribevan.ability.teleporter.Teleporter;
import com.bribevan.network.SkillContextActionPayload;
import com.bribevan.registry.ModItems;

import io.netty.channel.embedded.EmbeddedChannel;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * 脅迫テレポート — 戦闘でしか測れない部分 (命中・出現位置・消費・クールダウン・経験値・
 * 壁の手前で止まる処理・発動可否・Needle-only) を GameTest で実際に転がす。
 */
@GameTestHolder("bribevan")
@PrefixGameTestTemplate(false)
public class ThreateningTeleportGameTests {

    /**
     * Name of the structure template every test uses; with prefixing turned off by the class
     * annotation, it is looked up as given rather than with the class name in front.
     */
    private static final String EMPTY = "empty";
    /**
     * Tolerance for float checks on damage and exp-free CP; the CP charge check in the hit test
     * uses a looser 0.5 instead.
     */
    private static final float EPS = 1.0e-3f;

    // ---------------------------------------------------------------- fixtures

    private static ServerPlayer player(GameTestHelper helper, float pitch) {
        // Builds a real ServerPlayer that has no client, so the skill code sees an ordinary player
        // in the level.
        ServerLevel level = helper.getLevel();
        MinecraftServer server = level.getServer();
        CommonListenerCookie cookie = CommonListenerCookie.createInitial(
                new GameProfile(UUID.randomUUID(), "test-threatening"), false);
        ServerPlayer player = new ServerPlayer(server, level, cookie.gameProfile(), cookie.clientInformation());
        // The connection is given an in-memory Netty channel on the next line, so it has a channel
        // without any socket.
        Connection connection = new Connection(PacketFlow.SERVERBOUND);
        new EmbeddedChannel(connection);
        // Replaces the player's listener with one that drops every outgoing packet, so packets the
        // skill sends to a client go nowhere.
        player.connection = new QuietListener(server, connection, player, cookie);
        // Adding the player to the level lets entity queries, damage and item drops treat it like
        // any other player.
        level.addNewPlayer(player);

        // Test-relative (4.5, 1, 1.5) is the centre of a block one above the floor; absoluteVec
        // shifts it into world coordinates.
        Vec3 pos = helper.absoluteVec(new Vec3(4.5, 1, 1.5));
        // Yaw 0 faces +Z, toward the golem spawned at z 5.5, so the aim line runs four blocks
        // straight ahead; pitch 0 looks level and -90 straight up.
        player.moveTo(pos.x, pos.y, pos.z, 0, pitch);
        player.setYHeadRot(0);
        return player;
    }

    /**
     * テレポーターとして脅迫テレポートを習得させ、CP を満タンにして物品を主手に持たせる。
     */
    private static Skill setUp(
            ServerPlayer player, float exp, net.minecraft.world.item.ItemStack held) {
        // The order is category, level, learn, then exp, so the exp is set on a skill the player
        // already knows; the exp argument is the skill's starting exp and changes the CP cost.
        AbilityData ability = AbilityData.get(player);
        ability.setCategory(Teleporter.ID);
        ability.setLevel(1);
        Skill skill = Teleporter.THREATENING_TELEPORT.get();
        ability.learnSkill(skill.getId());
        ability.setSkillExp(skill.getId(), exp);

        // CP is activated first and then filled, so any cost the shot charges shows up as a drop
        // from the maximum.
        CPData.get(player).setActivated(player, true);
        CPData.get(player).recoverAll();

        // The held stack is what gets thrown; passing ItemStack.EMPTY leaves the hand empty.
        player.setItemInHand(InteractionHand.MAIN_HAND, held);
        return skill;
    }

    /**
     * 本物のスキルコンテキスト経路で 1 発撃つ。start (開始判定ゲート) →
     * KEEP_ALIVE (クライアントのホールド継続相当) → tick → KEY_UP (発射確定)。
     */
    private static void shoot(ServerPlayer player, Skill skill) {
        // Context id 1 is reused by every following call, so they all act on the context this
        // start opened. A refused start throws here, because this helper has no GameTestHelper to
        // fail through.
        check0(SkillContexts.start(player, 1, skill) == StartResult.OK, "start should be accepted");
        SkillContexts.handleAction(player, 1, SkillContextActionPayload.Action.KEEP_ALIVE);
        // One tick between keep-alive and key-up lets the held context update before the release
        // fires the shot.
        SkillContexts.tick(player);
        SkillContexts.handleAction(player, 1, SkillContextActionPayload.Action.KEY_UP);
    }

    /**
     * Throws a plain AssertionError, ending the test at once, for helpers that have no
     * GameTestHelper.
     */
    private static void check0(boolean condition, String message) {
        if (!condition) {
            throw new AssertionError(message);
        }
    }

    /**
     * Returns the item entities of the same item type as like found in the test's area; the stack
     * count of like is ignored.
     */
    private static List<ItemEntity> drops(GameTestHelper helper, net.minecraft.world.item.ItemStack like) {
        // The box over this test's own 9x9 floor covers the golem. Drops are matched
        // by item type only, so the count checks count every entity of that item inside it.
        AABB area = new AABB(helper.absoluteVec(Vec3.ZERO), helper.absoluteVec(new Vec3(9, 4, 9)));
        // The area runs from the relative origin to (9, 4, 9) and covers the floor laid by
        // floor().
        return helper.getLevel().getEntitiesOfClass(ItemEntity.class, area,
                e -> e.getItem().is(like.getItem()));
    }

    // ---------------------------------------------------------------- skill

    @GameTest(template = EMPTY)
    public static void registeredAtLevel1AndParentOfDimFolding(GameTestHelper helper) {
        // Checks the registered skill's id, tree data, GUI cell and icon path against fixed
        // values.
        Skill skill = Teleporter.THREATENING_TELEPORT.get();
        check(helper, skill.getId().equals(Teleporter.THREATENING_TELEPORT_ID),
                "id " + skill.getId());
        check(helper, skill.getLevel() == 1 && skill.canControl() && skill.getParent().isEmpty(),
                "level 1, controllable, root");
        check(helper, skill.getGuiX() == 14 && skill.getGuiY() == 42, "gui position 14, 42");
        check(helper, skill.getIcon().getPath().equals(
                "textures/skill/teleporter/threatening_teleport.png"), "icon " + skill.getIcon());

        // The parent is an Optional: an empty one, or one that points to another skill or needs
        // any other exp than exactly 0.2f, gives false.
        boolean chained = Teleporter.DIM_FOLDING.get().getParent()
                .map(p -> p.skill().equals(skill.getId()) && p.minExp() == 0.2f)
                .orElse(false);
        check(helper, chained, "dim folding hangs from threatening at 0.2");
        helper.succeed();
    }

    @GameTest(template = EMPTY)
    public static void hitsTheMobAndDropsTheItem(GameTestHelper helper) {
        // Expected results for a stick at exp 0: 3 damage, stack 3 to 2, one stick near the golem,
        // about 35 CP spent, a 30-tick cooldown and +0.003 exp.
        floor(helper);
        ServerPlayer player = player(helper, 0f);
        Skill skill = setUp(player, 0f, new net.minecraft.world.item.ItemStack(Items.STICK, 3));
        // spawnWithNoFreeWill keeps the golem from moving, so it stays on the aim line four blocks
        // ahead.
        IronGolem golem = helper.spawnWithNoFreeWill(EntityType.IRON_GOLEM, new Vec3(4.5, 1, 5.5));
        float before = golem.getHealth();
        // Read after setUp filled CP, so cpBefore is the full amount and the difference is the
        // shot's cost.
        float cpBefore = CPData.get(player).getCP();

        shoot(player, skill);

        check(helper, Math.abs(before - golem.getHealth() - 3f) < EPS,
                "3 damage, lost " + (before - golem.getHealth()));

        // 1 本だけ減る
        net.minecraft.world.item.ItemStack held = player.getItemInHand(InteractionHand.MAIN_HAND);
        check(helper, held.getCount() == 2, "stack drops by 1, was " + held.getCount());

        // 物品は的の足元に落ちる
        List<ItemEntity> dropped = drops(helper, new net.minecraft.world.item.ItemStack(Items.STICK));
        check(helper, dropped.size() == 1 && dropped.get(0).getItem().getCount() == 1, "one stick on the ground");
        // 1.5 blocks is the allowed distance between the golem and the dropped stick.
        check(helper, dropped.get(0).distanceTo(golem) < 1.5f, "the stick falls next to the target");

        // CP 35 (exp 0) / クール 30t / 経験 +0.003
        check(helper, Math.abs(cpBefore - CPData.get(player).getCP() - 35f) < 0.5f, "CP charged (35 at exp 0)");
        // The remaining cooldown has to be exactly 30 right after the shot.
        check(helper, CooldownData.get(player).getRemaining(skill.getId(), 0) == 30, "cooldown 30");
        check(helper, Math.abs(AbilityData.get(player).getSkillExp(skill.getId()) - 0.003f) < 1.0e-6f,
                "exp +0.003");
        helper.succeed();
    }

    @GameTest(template = EMPTY)
    public static void needleDealsOneAndAHalfTimes(GameTestHelper helper) {
        // A needle is expected to deal 4.5, which is the stick's 3 times 1.5.
        floor(helper);
        ServerPlayer player = player(helper, 0f);
        Skill skill = setUp(player, 0f, new net.minecraft.world.item.ItemStack(ModItems.NEEDLE.get(), 2));
        IronGolem golem = helper.spawnWithNoFreeWill(EntityType.IRON_GOLEM, new Vec3(4.5, 1, 5.5));
        float before = golem.getHealth();

        shoot(player, skill);

        check(helper, Math.abs(before - golem.getHealth() - 4.5f) < EPS,
                "4.5 damage, lost " + (before - golem.getHealth()));
        helper.succeed();
    }

    @GameTest(template = EMPTY)
    public static void aWallBlocksTheShotAndCostsNothing(GameTestHelper helper) {
        // Same layout as the hit test, but a stone wall goes up between the player and the golem.
        floor(helper);
        // 射線を z=3 の壁で塞ぐ
        for (int y = 1; y <= 4; y++) {
            // Stone fills x 2 to 7 and y 1 to 4 at z 3, which lies between the player at z 1.5 and
            // the golem at z 5.5 on the aim line.
            for (int x = 2; x <= 7; x++) {
                helper.setBlock(new BlockPos(x, y, 3), Blocks.STONE);
            }
        }
        ServerPlayer player = player(helper, 0f);
        Skill skill = setUp(player, 0f, new net.minecraft.world.item.ItemStack(Items.STICK, 3));
        IronGolem golem = helper.spawnWithNoFreeWill(EntityType.IRON_GOLEM, new Vec3(4.5, 1, 5.5));
        float before = golem.getHealth();
        float cpBefore = CPData.get(player).getCP();

        shoot(player, skill);

        // 壁より手前で止まる = 効果もコストもなし
        check(helper, golem.getHealth() == before, "no damage through the wall");
        check(helper, player.getItemInHand(InteractionHand.MAIN_HAND).getCount() == 3, "item kept");
        check(helper, drops(helper, new net.minecraft.world.item.ItemStack(Items.STICK)).isEmpty(), "nothing dropped");
        // The check allows CP to stay level or rise within EPS of the start value; any charge
        // would fail it.
        check(helper, CPData.get(player).getCP() >= cpBefore - EPS, "no CP charged");
        check(helper, !CooldownData.get(player).isInCooldown(skill.getId()), "no cooldown");
        // Exact 0 proves no exp was given, since setUp started the skill at 0.
        check(helper, AbilityData.get(player).getSkillExp(skill.getId()) == 0f, "no exp");
        helper.succeed();
    }

    @GameTest(template = EMPTY)
    public static void firingIntoTheAirCostsNothing(GameTestHelper helper) {
        // The floor is laid, but no golem is spawned here; with the player looking straight up
        // there is nothing to hit.
        floor(helper);
        // 上向き = 対象なし→空振り
        ServerPlayer player = player(helper, -90f);
        Skill skill = setUp(player, 0f, new net.minecraft.world.item.ItemStack(Items.STICK, 3));
        float cpBefore = CPData.get(player).getCP();

        shoot(player, skill);

        check(helper, player.getItemInHand(InteractionHand.MAIN_HAND).getCount() == 3, "item kept");
        check(helper, CPData.get(player).getCP() >= cpBefore - EPS, "no CP charged");
        check(helper, !CooldownData.get(player).isInCooldown(skill.getId()), "no cooldown");
        check(helper, AbilityData.get(player).getSkillExp(skill.getId()) == 0f, "no exp");
        helper.succeed();
    }

    @GameTest(template = EMPTY)
    public static void creativeNeitherSpendsNorDropsTheItem(GameTestHelper helper) {
        floor(helper);
        ServerPlayer player = player(helper, 0f);
        // Creative mode is set before setUp, so the shot runs as a creative player: the golem
        // still takes damage, but the stack and the ground are left as they were.
        player.setGameMode(GameType.CREATIVE);
        Skill skill = setUp(player, 0f, new net.minecraft.world.item.ItemStack(Items.STICK, 3));
        IronGolem golem = helper.spawnWithNoFreeWill(EntityType.IRON_GOLEM, new Vec3(4.5, 1, 5.5));
        float before = golem.getHealth();

        shoot(player, skill);

        check(helper, golem.getHealth() < before, "still hurts");
        check(helper, player.getItemInHand(InteractionHand.MAIN_HAND).getCount() == 3, "stack untouched");
        check(helper, drops(helper, new net.minecraft.world.item.ItemStack(Items.STICK)).isEmpty(), "nothing dropped");
        helper.succeed();
    }

    @GameTest(template = EMPTY)
    public static void emptyHandDoesNotStart(GameTestHelper helper) {
        floor(helper);
        ServerPlayer player = player(helper, 0f);
        // ItemStack.EMPTY leaves the main hand empty.
        Skill skill = setUp(player, 0f, net.minecraft.world.item.ItemStack.EMPTY);
        IronGolem golem = helper.spawnWithNoFreeWill(EntityType.IRON_GOLEM, new Vec3(4.5, 1, 5.5));
        float before = golem.getHealth();

        shoot(player, skill);

        // With an empty hand, start is accepted but the context ends at key-down, so nothing is
        // fired. The test checks only that the golem is unhurt.
        check(helper, golem.getHealth() == before, "no shot without an item");
        helper.succeed();
    }

    // ---------------------------------------------------------------- needleonly

    private static int run(GameTestHelper helper, ServerPlayer player, String command) {
        // Returns the command's int result; a CommandSyntaxException, which Brigadier also throws
        // when the source may not see a node, turns into Integer.MIN_VALUE so tests can tell it
        // apart from 0 or 1.
        try {
            return helper.getLevel().getServer().getCommands().getDispatcher()
                    .execute(command, player.createCommandSourceStack());
        } catch (CommandSyntaxException e) {
            // Other exceptions are not caught and fail the test.
            return Integer.MIN_VALUE;
        }
    }

    @GameTest(template = EMPTY)
    public static void needleOnlyBlocksOtherItems(GameTestHelper helper) {
        floor(helper);
        ServerPlayer player = player(helper, 0f);
        // A diamond is held with needle-only switched on, so the shot should be refused before any
        // effect or cost.
        Skill skill = setUp(player, 0f, new net.minecraft.world.item.ItemStack(Items.DIAMOND, 3));
        AbilityData.get(player).setNeedleOnly(true);
        IronGolem golem = helper.spawnWithNoFreeWill(EntityType.IRON_GOLEM, new Vec3(4.5, 1, 5.5));
        float before = golem.getHealth();
        float cpBefore = CPData.get(player).getCP();

        shoot(player, skill);

        // 何も起きない = ダメージなし・物品 drop なし・コストなし
        check(helper, golem.getHealth() == before, "no damage");
        check(helper, player.getItemInHand(InteractionHand.MAIN_HAND).getCount() == 3, "item kept");
        check(helper, drops(helper, new net.minecraft.world.item.ItemStack(Items.DIAMOND)).isEmpty(), "nothing thrown");
        // Exact equality: the refused shot must not change CP at all.
        check(helper, CPData.get(player).getCP() == cpBefore, "no CP spent");
        // Cooldown remaining of 0 means none was started.
        check(helper, CooldownData.get(player).getRemaining(skill.getId(), 0) == 0, "no cooldown");
        helper.succeed();
    }

    @GameTest(template = EMPTY)
    public static void needleOnlyAllowsTheNeedle(GameTestHelper helper) {
        floor(helper);
        ServerPlayer player = player(helper, 0f);
        Skill skill = setUp(player, 0f, new net.minecraft.world.item.ItemStack(ModItems.NEEDLE.get(), 2));
        AbilityData.get(player).setNeedleOnly(true);
        IronGolem golem = helper.spawnWithNoFreeWill(EntityType.IRON_GOLEM, new Vec3(4.5, 1, 5.5));
        float before = golem.getHealth();

        shoot(player, skill);

        check(helper, Math.abs(before - golem.getHealth() - 4.5f) < EPS, "needle still hits");
        helper.succeed();
    }

    @GameTest(template = EMPTY)
    public static void needleOnlyOffKeepsAnyItem(GameTestHelper helper) {
        floor(helper);
        ServerPlayer player = player(helper, 0f);
        // 初期 OFF = 従来どおり
        Skill skill = setUp(player, 0f, new net.minecraft.world.item.ItemStack(Items.DIAMOND, 3));
        check(helper, !AbilityData.get(player).isNeedleOnly(), "default OFF");
        IronGolem golem = helper.spawnWithNoFreeWill(EntityType.IRON_GOLEM, new Vec3(4.5, 1, 5.5));
        float before = golem.getHealth();

        shoot(player, skill);

        check(helper, golem.getHealth() < before, "diamond hits");
        // A thrown diamond uses up one item, as a stick does.
        check(helper, player.getItemInHand(InteractionHand.MAIN_HAND).getCount() == 2, "diamond thrown");
        helper.succeed();
    }

    @GameTest(template = EMPTY)
    public static void needleOnlySurvivesCodecRoundTrip(GameTestHelper helper) {
        // No floor or golem is needed; the player is used only to reach its AbilityData.
        ServerPlayer player = player(helper, 0f);
        AbilityData.get(player).setNeedleOnly(true);

        // Encodes the live data to NBT and decodes it into a new object, so the flag has to go out
        // and come back through the codec.
        net.minecraft.nbt.Tag tag = AbilityData.CODEC
                .encodeStart(NbtOps.INSTANCE, AbilityData.get(player)).getOrThrow();
        AbilityData copy = AbilityData.CODEC.parse(NbtOps.INSTANCE, tag).getOrThrow();
        check(helper, copy.isNeedleOnly(), "saved as ON");

        // 旧セーブデータ (キー無し) はOFF
        AbilityData old = AbilityData.CODEC.parse(NbtOps.INSTANCE, new CompoundTag()).getOrThrow();
        check(helper, !old.isNeedleOnly(), "old saves default to OFF");
        helper.succeed();
    }

    @GameTest(template = EMPTY)
    public static void needleOnlyCommandIsOpenAndToggles(GameTestHelper helper) {
        ServerPlayer player = player(helper, 0f);
        // Shows that the command test runs without op level 2, so any success comes from
        // needleonly being open to all players.
        check(helper, !player.hasPermissions(2), "mock player is not op");

        // The expected results are 1 after on, 1 for the bare query while ON, and 0 after off; the
        // stored flag is checked after each change.
        check(helper, run(helper, player, "bribevan needleonly on") == 1, "on");
        check(helper, AbilityData.get(player).isNeedleOnly(), "stored ON");
        check(helper, run(helper, player, "bribevan needleonly") == 1, "show reports ON");
        check(helper, run(helper, player, "bribevan needleonly off") == 0, "off");
        check(helper, !AbilityData.get(player).isNeedleOnly(), "stored OFF");

        // needleonly 以外のサブコマンドは引き続き op 権限が必要
        check(helper, run(helper, player, "bribevan info") == Integer.MIN_VALUE,
                "other subcommands still need op");
        helper.succeed();
    }

    // ---------------------------------------------------------------- fakes

    /** 接続を作らないプレイヤー用のダミー (送信 packet をすべて捨てる)。 */
    private static final class QuietListener extends net.minecraft.server.network.ServerGamePacketListenerImpl {
        /**
         * Passes everything through to the normal listener; only the send methods are changed.
         */
        QuietListener(MinecraftServer server, Connection connection, ServerPlayer player, CommonListenerCookie cookie) {
            super(server, connection, player, cookie);
        }

        /**
         * Outgoing packets are discarded, so nothing needs a connected client.
         */
        @Override
        public void send(net.minecraft.network.protocol.Packet<?> packet) {}

        /**
         * The overload that takes a send listener drops the packet too, and the listener is never
         * called.
         */
        public void send(net.minecraft.network.protocol.Packet<?> packet,
                net.minecraft.network.PacketSendListener listener) {}
    }


    /**
     * Lays stone at y 0 over relative x and z 0 to 8, the 9x9 area that drops() scans, so the
     * player, the golem and dropped items rest on it.
     */
    private static void floor(GameTestHelper helper) {
        for (int x = 0; x < 9; x++) {
            for (int z = 0; z < 9; z++) {
                helper.setBlock(new BlockPos(x, 0, z), Blocks.STONE);
            }
        }
    }

    /**
     * helper.fail throws, so the test stops at the first failed check and reports its message.
     */
    private static void check(GameTestHelper helper, boolean condition, String message) {
        if (!condition) {
            helper.fail(message);
        }
    }
}
