/*
 * Game tests that drive the mine-ray skills through a fake server player and then check the world.
 * Each test builds a column of blocks at a fixed spot with column. It spawns a player with player,
 * standing on the column and looking straight down, and grants and charges the skill with setUp.
 * It then presses, holds and releases the skill through SkillContexts via mine or hold. Results
 * are read back from block states, dropped item and orb entities, skill exp, cooldown and CP data,
 * and every path that changes the shared mobGriefing rule restores it in a finally block.
 */
package com.bribevan.gametest;

import com.mojang.authlib.GameProfile;
import com.bribevan.ability.AbilityRegistries;
import com.bribevan.ability.Skill;
import com.bribevan.ability.context.SkillContexts;
import com.bribevan.ability.context.StartResult;
import com.bribevan.ability.data.AbilityData;
import com.bribevan.ability.data.CPData;
import com.bribevan.ability.data.CooldownData;
import com.bribevan.ability.meltdowner.Meltdowner;
import com.bribevan.ability.meltdowner.MineRayRules;
import com.bribevan.ability.meltdowner.MineRaySkill;
import com.bribevan.network.SkillContextActionPayload;

import io.netty.channel.ChannelHandler;
import io.netty.channel.embedded.EmbeddedChannel;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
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
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * With prefixing off, the templates below resolve as bribevan:empty and bribevan:tall,
 * not under the class name.
 */
@GameTestHolder("bribevan")
@PrefixGameTestTemplate(false)
public class MineRayGameTests {

    private static final String EMPTY = "empty";
    private static final String TALL = "tall";

    /**
     * Tolerance for float checks of overload and minimum parent exp; the exp check after mining
     * uses the tighter 1.0e-6f instead.
     */
    private static final float EPS = 1.0e-3f;

    /** 俯角: 玩家视线正对下方. */
    private static final float DOWN = 90f;

    /** 方块柱在结构内的水平位置. */
    private static final int CX = 4, CZ = 4;

    /**
     * Builds a server player with a random UUID and a listener that drops outgoing packets, then
     * adds it to the test level. It places the player at the structure-relative position at, with
     * yaw 0 and pitch DOWN. At pitch 90 a player placed at column's return value aims straight at
     * the top block of the column.
     */
    private static ServerPlayer player(GameTestHelper helper, String name, Vec3 at) {
        ServerLevel level = helper.getLevel();
        MinecraftServer server = level.getServer();
        CommonListenerCookie cookie = CommonListenerCookie.createInitial(
                new GameProfile(UUID.randomUUID(), name), false);
        // Profile and client information come from the same initial cookie that the listener below
        // is built with.
        ServerPlayer player = new ServerPlayer(server, level, cookie.gameProfile(), cookie.clientInformation());

        Connection connection = new Connection(PacketFlow.SERVERBOUND);
        // Attaching the connection to an embedded channel gives it a Netty channel with no socket
        // behind it. The channel is kept so that it can be closed when the player is removed.
        EmbeddedChannel channel = new EmbeddedChannel(connection);
        // Replacing the listener routes every packet sent to this player into QuietListener, which
        // discards it.
        player.connection = new QuietListener(server, connection, player, cookie);
        level.addNewPlayer(player);
        // Test bodies run synchronously within one tick, so the fake player is removed and its
        // channel closed once that tick is over, whether the test passed or failed.
        server.tell(new TickTask(server.getTickCount(), () -> {
            level.removePlayerImmediately(player, Entity.RemovalReason.DISCARDED);
            channel.close();
        }));

        /** 结构内相对坐标换算成世界坐标. */
        Vec3 pos = helper.absoluteVec(at);
        // moveTo takes yaw before pitch; setYHeadRot below keeps the head at the same yaw 0.
        player.moveTo(pos.x, pos.y, pos.z, 0.0F, DOWN);
        player.setYHeadRot(0.0F);
        return player;
    }

    /** 测试玩家没有真实客户端, 所有发包都直接丢弃. */
    private static final class QuietListener extends ServerGamePacketListenerImpl {
        /**
         * Only forwards to the vanilla listener; the connection passed in is the one bound to the
         * embedded channel.
         */
        QuietListener(MinecraftServer server, Connection connection, ServerPlayer player, CommonListenerCookie cookie) {
            super(server, connection, player, cookie);
        }

        /**
         * Both send overloads have empty bodies, so packets addressed to the fake player go
         * nowhere.
         */
        @Override
        public void send(Packet<?> packet) {
        }

        public void send(Packet<?> packet, PacketSendListener listener) {
        }
    }

    /**
     * Makes the player a level-5 meltdowner user who has learned skill with the given exp, then
     * turns CP on and fills it. Because CP starts full, tests can judge spending by comparing
     * getCP with getMaxCP. The same skill is returned so callers can assign it in one line.
     */
    private static MineRaySkill setUp(ServerPlayer player, MineRaySkill skill, float exp) {
        AbilityData ability = AbilityData.get(player);
        ability.setCategory(Meltdowner.ID);
        ability.setLevel(5);
        ability.learnSkill(skill.getId());
        ability.setSkillExp(skill.getId(), exp);
        CPData cp = CPData.get(player);
        cp.setActivated(player, true);
        cp.recoverAll();
        return skill;
    }

    /**
     * helper.fail stops the test by throwing, so each later check runs only while every earlier
     * one passed.
     */
    private static void check(GameTestHelper helper, boolean condition, String message) {
        if (!condition) {
            helper.fail(message);
        }
    }

    /** 在给定的 mobGriefing 下启动技能并按住 ticks 刻后松开, 结束时恢复原来的规则值. */
    private static void mine(GameTestHelper helper, ServerPlayer player, Skill skill, int ticks, boolean griefing) {
        // The old value is restored in finally, so a false griefing value never leaks into other
        // tests on the level, even when the start check throws.
        GameRules.BooleanValue rule = helper.getLevel().getGameRules().getRule(GameRules.RULE_MOBGRIEFING);
        boolean original = rule.get();
        try {
            rule.set(griefing, helper.getLevel().getServer());
            // start must return OK; any other StartResult fails the test before anything is held.
            check(helper, SkillContexts.start(player, 1, skill) == StartResult.OK, "start should be accepted");
            hold(player, ticks);
            // KEY_UP ends the hold; callers read the world, exp and cooldown only after this
            // release.
            SkillContexts.handleAction(player, 1, SkillContextActionPayload.Action.KEY_UP);
        } finally {
            rule.set(original, helper.getLevel().getServer());
        }
    }

    private static void hold(ServerPlayer player, int ticks) {
        // Every tick sends KEEP_ALIVE before advancing the context, so the key counts as held on
        // each tick the context runs. For example, ticks of 9 gives nine keep-alive and tick
        // pairs.
        for (int i = 0; i < ticks; i++) {
            SkillContexts.handleAction(player, 1, SkillContextActionPayload.Action.KEEP_ALIVE);
            SkillContexts.tick(player);
        }
    }

    /** y=0 放基岩, 其上 height 格是 block. 返回柱顶上方一格的站位. */
    private static Vec3 column(GameTestHelper helper, Block block, int height) {
        // Bedrock at y=0 sits under every column, which lets the expert test show the ray stops
        // there. For example, height 2 fills y=1 and y=2 and returns (4.5, 3, 4.5), the centre of
        // the air cell just above the top.
        helper.setBlock(new BlockPos(CX, 0, CZ), Blocks.BEDROCK);
        for (int y = 1; y <= height; y++) {
            helper.setBlock(new BlockPos(CX, y, CZ), block);
        }
        return new Vec3(CX + 0.5, height + 1, CZ + 0.5);
    }

    private static int ticks(MineRayRules.Variant variant, float exp, Block block) {
        // The ticks for one block come from the block's default destroy time and the variant's
        // speed at the given exp; tests that mine several blocks multiply this by the block count.
        return MineRayRules.ticksToBreak(block.defaultDestroyTime(), MineRayRules.speed(variant, exp));
    }

    private static int countItems(GameTestHelper helper, Item item) {
        // The box starts as the single block at the structure origin and grows 9 each way,
        // spanning -9 to 10 relative to the origin, which covers the column at 4,4 and drops
        // scattered around it. Stack counts are summed, so one entity holding two items counts as
        // two.
        AABB box = new AABB(helper.absolutePos(new BlockPos(0, 0, 0))).inflate(9.0);
        int count = 0;
        for (ItemEntity entity : helper.getLevel().getEntitiesOfClass(ItemEntity.class, box)) {
            if (entity.getItem().is(item)) {
                count += entity.getItem().getCount();
            }
        }
        return count;
    }

    // 三种 mine ray 的 id, 分类, 等级, 前置技能, 技能树位置, 以及注册顺序排在 meltdowner 之后.
    @GameTest(template = EMPTY)
    public static void mineRaysAreRegistered(GameTestHelper helper) {
        // One row per variant: the expected variant, skill level, parent skill with its minimum
        // exp, and skill-tree x and y. The parents form the chain meltdowner, basic, expert, luck.
        record Expected(MineRaySkill skill, MineRayRules.Variant variant, int level, Skill parent, float minExp,
                        int x, int y) { }
        List<Expected> all = List.of(
                new Expected(Meltdowner.MINE_RAY_BASIC.get(), MineRayRules.Variant.BASIC, 3, Meltdowner.MELTDOWNER.get(), 0.3f, 140, 70),
                new Expected(Meltdowner.MINE_RAY_EXPERT.get(), MineRayRules.Variant.EXPERT, 4, Meltdowner.MINE_RAY_BASIC.get(), 0.8f, 172, 70),
                new Expected(Meltdowner.MINE_RAY_LUCK.get(), MineRayRules.Variant.LUCK, 5, Meltdowner.MINE_RAY_EXPERT.get(), 1.0f, 205, 82));
        for (Expected e : all) {
            Skill s = e.skill();
            String name = e.variant().path;
            // The id path must be "meltdowner/" followed by the variant's path field.
            check(helper, s.getId().getPath().equals("meltdowner/" + name), "id of " + name + ": " + s.getId());
            check(helper, s.getCategoryId().equals(Meltdowner.ID), name + " belongs to meltdowner");
            check(helper, e.skill().variant() == e.variant(), name + " variant");
            check(helper, s.getLevel() == e.level() && s.canControl(), name + " level " + e.level());
            check(helper, s.getParent().isPresent()
                    && s.getParent().get().skill().equals(e.parent().getId())
                    && Math.abs(s.getParent().get().minExp() - e.minExp()) < EPS, name + " parent");
            check(helper, s.getExtraDependencies().isEmpty(), name + " has no extra dependencies");
            check(helper, s.getGuiX() == e.x() && s.getGuiY() == e.y(), name + " tree position");
            // Comparing numeric registry ids checks registration order, not just presence.
            check(helper, AbilityRegistries.SKILL_REGISTRY.getId(Meltdowner.MELTDOWNER.get())
                    < AbilityRegistries.SKILL_REGISTRY.getId(s), name + " registered after meltdowner");
        }
        helper.succeed();
    }

    // 主路径: 启动, 按住到石头恰好破碎, 松开后检查掉落, 经验, 冷却与 CP.
    @GameTest(template = EMPTY)
    public static void basicBreaksStoneAndDropsCobblestone(GameTestHelper helper) {
        // Two stones are stacked so that the lower one can show the ray breaks only the top block
        // within the counted ticks.
        Vec3 at = column(helper, Blocks.STONE, 2);
        ServerPlayer player = player(helper, "test-mine-stone", at);
        MineRaySkill skill = setUp(player, Meltdowner.MINE_RAY_BASIC.get(), 0f);
        CPData cp = CPData.get(player);

        // The rules must give 9 ticks for stone with basic at exp 0; any other count fails here,
        // before the timing checks below.
        int needed = ticks(MineRayRules.Variant.BASIC, 0f, Blocks.STONE);
        check(helper, needed == 9, "stone with basic e=0 takes 9 ticks, rules say " + needed);

        // The rule is handled inline instead of through mine because this test checks overload and
        // blocks between press and release.
        GameRules.BooleanValue rule = helper.getLevel().getGameRules().getRule(GameRules.RULE_MOBGRIEFING);
        boolean original = rule.get();
        try {
            rule.set(true, helper.getLevel().getServer());

            check(helper, SkillContexts.start(player, 1, skill) == StartResult.OK, "start should be accepted");
            check(helper, Math.abs(cp.getOverload() - MineRayRules.initialOverload(
                    MineRayRules.Variant.BASIC, 0f)) < EPS, "initial overload " + cp.getOverload());

            /** 早一刻石头还在, 恰好到时才破碎, 且只破一格. */
            hold(player, needed - 1);
            // After 8 held ticks the stone must still stand, and the 9th tick must break it, which
            // pins the break to exactly the tick count from the rules.
            check(helper, helper.getBlockState(new BlockPos(CX, 2, CZ)).is(Blocks.STONE), "one tick early the stone is still there");
            hold(player, 1);
            check(helper, helper.getBlockState(new BlockPos(CX, 2, CZ)).isAir(), "stone broken on time");
            check(helper, helper.getBlockState(new BlockPos(CX, 1, CZ)).is(Blocks.STONE), "only one block");

            // Holding may move overload slightly, but not by 1 or more from its value at start.
            check(helper, Math.abs(cp.getOverload() - MineRayRules.initialOverload(
                    MineRayRules.Variant.BASIC, 0f)) < 1f, "overload stays put while held: " + cp.getOverload());

            /** 松开. */
            SkillContexts.handleAction(player, 1, SkillContextActionPayload.Action.KEY_UP);
        } finally {
            rule.set(original, helper.getLevel().getServer());
        }
        check(helper, SkillContexts.active(player).isEmpty(), "release ends the context");

        // Breaking the single stone must leave exactly one cobblestone on the ground.
        check(helper, countItems(helper, Items.COBBLESTONE) == 1, "one cobblestone dropped");

        float exp = AbilityData.get(player).getSkillExp(skill.getId());
        // Exp started at 0 and one block broke, so the stored exp must equal expPerBlock scaled by
        // the skill's expIncrSpeed.
        check(helper, Math.abs(exp - MineRayRules.Variant.BASIC.expPerBlock * skill.getExpIncrSpeed()) < 1.0e-6f, "exp " + exp);
        int cooldown = CooldownData.get(player).getRemaining(skill.getId(), 0);
        // The expected cooldown is the rule value at exp 0, the exp that setUp gave the skill.
        check(helper, cooldown == MineRayRules.cooldown(MineRayRules.Variant.BASIC, 0f), "cooldown " + cooldown);
        check(helper, cp.getCP() < cp.getMaxCP(), "CP spent");

        helper.succeed();
    }

    // basic 挖不动黑曜石, 也不获得经验.
    @GameTest(template = EMPTY)
    public static void basicCannotBreakObsidian(GameTestHelper helper) {
        Vec3 at = column(helper, Blocks.OBSIDIAN, 1);
        ServerPlayer player = player(helper, "test-mine-basic-obs", at);
        MineRaySkill skill = setUp(player, Meltdowner.MINE_RAY_BASIC.get(), 0.5f);
        // The ray is held for 120 ticks; the obsidian must survive and exp must stay at exactly
        // the 0.5 set up.
        mine(helper, player, skill, 120, true);

        check(helper, helper.getBlockState(new BlockPos(CX, 1, CZ)).is(Blocks.OBSIDIAN), "obsidian must stay");
        check(helper, AbilityData.get(player).getSkillExp(skill.getId()) == 0.5f, "no exp gained");
        helper.succeed();
    }

    // expert 能挖黑曜石, 但不破基岩.
    @GameTest(template = EMPTY)
    public static void expertBreaksObsidian(GameTestHelper helper) {
        Vec3 at = column(helper, Blocks.OBSIDIAN, 1);
        ServerPlayer player = player(helper, "test-mine-expert-obs", at);
        MineRaySkill skill = setUp(player, Meltdowner.MINE_RAY_EXPERT.get(), 1f);
        // Expert at exp 1 is held for exactly its obsidian tick count; the bedrock below must
        // survive it.
        mine(helper, player, skill, ticks(MineRayRules.Variant.EXPERT, 1f, Blocks.OBSIDIAN), true);

        check(helper, helper.getBlockState(new BlockPos(CX, 1, CZ)).isAir(), "obsidian broken");
        check(helper, helper.getBlockState(new BlockPos(CX, 0, CZ)).is(Blocks.BEDROCK), "bedrock stays");
        check(helper, countItems(helper, Items.OBSIDIAN) == 1, "obsidian dropped");

        helper.succeed();
    }

    // 射线穿过矮草, 挖到下面的石头.
    @GameTest(template = EMPTY)
    public static void rayGoesThroughGrass(GameTestHelper helper) {
        Vec3 at = column(helper, Blocks.STONE, 1);
        // Short grass sits on the single stone at y=2, in the cell directly below where the player
        // stands.
        helper.setBlock(new BlockPos(CX, 2, CZ), Blocks.SHORT_GRASS);

        /** 站位比柱顶再高一格, 脚下那格是矮草. */
        ServerPlayer player = player(helper, "test-mine-grass", at.add(0, 1, 0));
        MineRaySkill skill = setUp(player, Meltdowner.MINE_RAY_EXPERT.get(), 0f);
        // Only the stone's tick count is held; the check below looks at y=1, the stone under the
        // grass.
        mine(helper, player, skill, ticks(MineRayRules.Variant.EXPERT, 0f, Blocks.STONE), true);

        check(helper, helper.getBlockState(new BlockPos(CX, 1, CZ)).isAir(), "stone under the grass is mined");
        helper.succeed();
    }

    // mobGriefing 关闭时不破坏方块, 但仍消耗 CP 并进入冷却.
    @GameTest(template = EMPTY)
    public static void noMobGriefingBreaksNothing(GameTestHelper helper) {
        Vec3 at = column(helper, Blocks.STONE, 2);
        ServerPlayer player = player(helper, "test-mine-nogrief", at);
        MineRaySkill skill = setUp(player, Meltdowner.MINE_RAY_EXPERT.get(), 1f);
        CPData cp = CPData.get(player);

        // The ray is held 30 ticks with mobGriefing false; the stone must remain while CP and
        // cooldown are still charged.
        mine(helper, player, skill, 30, false);
        check(helper, helper.getBlockState(new BlockPos(CX, 2, CZ)).is(Blocks.STONE), "stone must stay");

        check(helper, cp.getCP() < cp.getMaxCP(), "holding the ray still costs CP");

        check(helper, CooldownData.get(player).isInCooldown(skill.getId()), "cooldown still applies");

        helper.succeed();
    }

    // luck 用带时运 III 的工具挖矿, 钻石产量应多于矿石数.
    @GameTest(template = TALL)
    public static void luckUsesFortuneThree(GameTestHelper helper) {
        // The luck stack from tool must carry Fortune at level 3 and no Silk Touch, while expert's
        // stack must be empty.
        ItemStack luckTool = MineRaySkill.tool(helper.getLevel(), MineRayRules.Variant.LUCK);
        // Enchantment levels are read through holders from the level's enchantment registry.
        Registry<Enchantment> enchantments = helper.getLevel().registryAccess().registryOrThrow(Registries.ENCHANTMENT);
        check(helper, EnchantmentHelper.getItemEnchantmentLevel(enchantments.getHolderOrThrow(Enchantments.FORTUNE), luckTool) == 3, "luck tool has Fortune III");
        check(helper, EnchantmentHelper.getItemEnchantmentLevel(enchantments.getHolderOrThrow(Enchantments.SILK_TOUCH), luckTool) == 0, "and no Silk Touch");

        /** expert 不带工具. */
        check(helper, MineRaySkill.tool(helper.getLevel(), MineRayRules.Variant.EXPERT).isEmpty(), "expert mines bare-handed");

        // Eight ores fill y=1 to y=8 on the TALL template, and the hold lasts eight times one
        // ore's tick count.
        int ores = 8;
        Vec3 at = column(helper, Blocks.DIAMOND_ORE, ores);
        ServerPlayer player = player(helper, "test-mine-luck", at);
        MineRaySkill skill = setUp(player, Meltdowner.MINE_RAY_LUCK.get(), 1f);
        mine(helper, player, skill, ores * ticks(MineRayRules.Variant.LUCK, 1f, Blocks.DIAMOND_ORE), true);

        for (int y = 1; y <= ores; y++) {
            check(helper, helper.getBlockState(new BlockPos(CX, y, CZ)).isAir(), "ore at y=" + y + " mined");
        }
        int diamonds = countItems(helper, Items.DIAMOND);
        // Each diamond ore yields one diamond without Fortune, so more than 8 diamonds from 8 ores
        // shows extra drops.
        check(helper, diamonds > ores, "Fortune III should give more than " + ores + " diamonds, got " + diamonds);

        helper.succeed();
    }

    // 挖矿石应掉落经验球.
    @GameTest(template = TALL)
    public static void miningOresDropsExperience(GameTestHelper helper) {
        int ores = 8;
        Vec3 at = column(helper, Blocks.COAL_ORE, ores);
        ServerPlayer player = player(helper, "test-mine-xp", at);

        MineRaySkill skill = setUp(player, Meltdowner.MINE_RAY_EXPERT.get(), 1f);
        // Expert at exp 1 is held long enough for all eight coal blocks.
        mine(helper, player, skill, ores * ticks(MineRayRules.Variant.EXPERT, 1f, Blocks.COAL_ORE), true);

        // Only the lowest ore, at y=1, is checked for air.
        check(helper, helper.getBlockState(new BlockPos(CX, 1, CZ)).isAir(), "all coal mined");
        check(helper, countItems(helper, Items.COAL) >= ores, "coal dropped");
        // The orb search box grows 12 each way, wider than the 9 that countItems uses.
        AABB box = new AABB(helper.absolutePos(new BlockPos(0, 0, 0))).inflate(12.0);
        check(helper, !helper.getLevel().getEntitiesOfClass(ExperienceOrb.class, box).isEmpty(), "experience orbs should drop");

        helper.succeed();
    }
}
