package com.bribevan.gametest;

import com.mojang.authlib.GameProfile;
import com.bribevan.ability.Skill;
import com.bribevan.ability.common.SafeTeleport;
import com.bribevan.ability.context.SkillContexts;
import com.bribevan.ability.context.StartResult;
import com.bribevan.ability.data.AbilityData;
import com.bribevan.ability.data.CPData;
import com.bribevan.ability.data.CooldownData;
import com.bribevan.ability.vecmanip.StormWingRules;
import com.bribevan.ability.vecmanip.StormWingSkill;
import com.bribevan.ability.vecmanip.VecManip;
import com.bribevan.network.SkillContextActionPayload;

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
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.vehicle.Boat;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * 暴风翼 (vecmanip_storm_wing) 服务端测试 / Storm Wing (vecmanip_storm_wing) server tests.
 *
 * 覆盖 / covers:
 *   - 注册项: Lv3 / vec_accel 父级(0.0) / 树位置 / 图标 / 位于 dir_blast 之后
 *     registration defaults: Lv3 / vec_accel parent (0.0) / tree slot / icon / after dir_blast
 *   - 充能免费 / 飞行每 tick 耗 CP 与过载 → 约 5 s / 耗尽 CP 中断
 *     charge is free / flight drains CP + overload per tick -> ~5 s / running out of CP ends it
 *   - 充能中途终止 / 再激活即终止 / 关能力模式终止
 *     mid-charge terminate / re-activate terminates / ability mode off
 *   - 充能与飞行期免摔 + 防踢 / 终止后短暂免摔
 *     fall immunity + anti-kick while charging and flying / short fall guard after ending
 *   - 满经验扰动: 非物品实体被推离 + 物品不动 + 不推施法者
 *     max-exp gust: mobs pushed away + item entities untouched + caster immune
 *   - 飞行破坏: exp<0.2 含掉落、不动受保护方块
 *     flight breaking: exp<0.2 with drops, respects protection
 *   - 飞行中下载具
 *     flying dismounts
 */
@GameTestHolder("bribevan")
@PrefixGameTestTemplate(false)
public class StormWingGameTests {
    /**
     * Structure name shared by every test here; none of them place blocks from a template, only
     * through the helper.
     */
    private static final String EMPTY = "empty";
    /**
     * Context id used for start, key and terminate actions; all of them must use the same id to
     * reach the same wing.
     */
    private static final int ID = 1;
    private static final float EPS = 0.001f;
    /**
     * Lowest exp at which the wing no longer breaks blocks (see lowExpBreaksWeakBlocksWithDrops),
     * so tests that don't look at breaking use it.
     */
    private static final float SAFE_EXP = 0.2f;

    // ---------------------------------------------------------------------
    // helpers
    // ---------------------------------------------------------------------

    private static ServerPlayer player(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        MinecraftServer server = level.getServer();
        // A random UUID and a six-character suffix keep each test player distinct; "test-sw-" plus
        // six characters is 14, inside the 16-character player name limit.
        CommonListenerCookie cookie = CommonListenerCookie.createInitial(
                new GameProfile(UUID.randomUUID(), "test-sw-" + UUID.randomUUID().toString().substring(0, 6)),
                false);
        ServerPlayer p = new ServerPlayer(server, level, cookie.gameProfile(), cookie.clientInformation());
        Connection connection = new Connection(PacketFlow.SERVERBOUND);
        // Binding the connection to an in-memory channel lets the listener be built without a
        // socket.
        new EmbeddedChannel(connection);
        // Set before addNewPlayer so the player already has a connection when the level takes it
        // in.
        p.connection = new QuietListener(server, connection, p, cookie);
        level.addNewPlayer(p);
        // Centre of a block, one above the floor, in test-relative coordinates.
        Vec3 pos = helper.absoluteVec(new Vec3(4.5, 1.0, 4.5));
        // Yaw 0 faces south (+Z); the gust test places its zombie on +Z and expects a +Z push.
        p.moveTo(pos.x, pos.y, pos.z, 0f, 0f);
        p.setYHeadRot(0f);
        return p;
    }

    /**
     * Game listener that discards all outgoing packets, so server code sending to this player has
     * nowhere to fail.
     */
    private static final class QuietListener extends ServerGamePacketListenerImpl {
        QuietListener(MinecraftServer server, Connection connection, ServerPlayer player, CommonListenerCookie cookie) {
            super(server, connection, player, cookie);
        }

        @Override
        public void send(Packet<?> packet) {
            // Drops every packet; the test player has no client.
        }

        @Override
        public void send(Packet<?> packet, PacketSendListener listener) {
            // Same as send(Packet).
        }
    }

    /**
     * helper.fail throws, so the first failed check ends the test method and later checks never
     * run.
     */
    private static void check(GameTestHelper helper, boolean condition, String message) {
        if (!condition) helper.fail(message);
    }

    /**
     * Puts the player in VecManip at level 3 with storm_wing learned at the given exp, ability
     * mode on and CP full.
     */
    private static Skill setUp(ServerPlayer player, float exp) {
        AbilityData ability = AbilityData.get(player);
        ability.setCategory(VecManip.ID);
        ability.setLevel(3);
        Skill skill = VecManip.STORM_WING.get();
        ability.learnSkill(skill.getId());
        ability.setSkillExp(skill.getId(), exp);

        CPData cp = CPData.get(player);
        cp.setActivated(player, true);
        cp.recoverAll();
        return skill;
    }

    /** 每 tick 发保活并推进技能上下文 / sends a keep-alive and ticks the skill contexts each tick. */
    private static void ping(ServerPlayer player, int ticks) {
        // Each pass is one tick of the skill: keep-alive for context ID, then a tick of the
        // player's contexts. All passes run inside one call, so the level does not tick in
        // between.
        for (int i = 0; i < ticks; i++) {
            SkillContexts.handleAction(player, ID, SkillContextActionPayload.Action.KEEP_ALIVE);
            SkillContexts.tick(player);
        }
    }

    /** 启动技能后抬起按键 / starts the skill, then releases the key. */
    private static StormWingSkill.StormWingContext turnOn(GameTestHelper helper, ServerPlayer player, Skill skill) {
        check(helper, SkillContexts.start(player, ID, skill) == StartResult.OK, "start should be accepted");
        // Releasing right after start checks the toggle survives key-up; a held-key skill would
        // end here.
        SkillContexts.handleAction(player, ID, SkillContextActionPayload.Action.KEY_UP);
        StormWingSkill.StormWingContext wing = StormWingSkill.activeWing(player);
        check(helper, wing != null, "the wing should stay active after releasing the key");
        return wing;
    }

    // ---------------------------------------------------------------------
    // 1) registration defaults
    // ---------------------------------------------------------------------

    @GameTest(template = EMPTY)
    public static void stormWingIsRegisteredAtLevel3UnderVecAccel(GameTestHelper helper) {
        Skill skill = VecManip.STORM_WING.get();
        check(helper, skill.getCategoryId().equals(VecManip.ID), "belongs to vecmanip");
        check(helper, skill.getLevel() == 3 && skill.canControl(), "level 3, controllable");
        check(helper, skill.isToggle(), "it is a toggle");
        check(helper, skill.getParent().isPresent()
                && skill.getParent().get().skill().equals(VecManip.VEC_ACCEL.getId())
                && Math.abs(skill.getParent().get().minExp()) < EPS,
                "parent: vec_accel (0.0)");
        // 技能树位置 / tree slot: storm_wing(130,20)
        check(helper, skill.getGuiX() == 130 && skill.getGuiY() == 20, "tree position should be 130, 20");
        // 注册紧跟 dir_blast 之后 / registered right after dir_blast
        List<Skill> skills = VecManip.CATEGORY.get().getSkills();
        check(helper, skills.indexOf(skill) == skills.indexOf(VecManip.DIR_BLAST.get()) + 1,
                "registered right after dir_blast");
        check(helper, skill.getIcon().getPath().equals("textures/skill/vecmanip/storm_wing.png"),
                "icon " + skill.getIcon());
        helper.succeed();
    }

    // ---------------------------------------------------------------------
    // 2) charge is free, then costs CP + overload per tick
    // ---------------------------------------------------------------------

    @GameTest(template = EMPTY)
    public static void chargeIsFreeThenFlightConsumesEveryTick(GameTestHelper helper) {
        ServerPlayer player = player(helper);
        Skill skill = setUp(player, 0.20f);
        CPData cp = CPData.get(player);
        float cpFull = cp.getCP();

        StormWingSkill.StormWingContext wing = turnOn(helper, player, skill);
        // Charge length depends on exp, so it is read from the rules at the same exp as setUp.
        int charge = StormWingRules.chargeTicks(0.20f);
        check(helper, wing.chargeTicks() == charge, "charge ticks " + wing.chargeTicks());

        // 充能期免费：CP 与过载都不走 / the charge is free
        ping(player, charge - 1);
        check(helper, !wing.isFlying(), "still charging one tick before the end");
        check(helper, cp.getCP() == cpFull && cp.getOverload() == 0f, "the charge is free");

        // 第 charge 个 tick 起自动切飞行（服务端自治） / the server itself switches to flight
        ping(player, 1);
        check(helper, wing.isFlying(), "the server itself switches to flight after " + charge + " ticks");
        check(helper, cp.getCP() == cpFull && cp.getOverload() == 0f, "switching costs nothing");

        // 飞行中：每 tick 扣 CP + 加过载 / flight drains CP + overload per tick
        ping(player, 5);
        check(helper, wing.flightTicks() == 5, "5 paid flight ticks, was " + wing.flightTicks());
        // 5 ticks × cpPerTick(0.20); the 0.01 tolerance absorbs float rounding over repeated
        // subtraction.
        check(helper, Math.abs(cpFull - cp.getCP() - 5f * StormWingRules.cpPerTick(0.20f)) < 0.01f,
                "CP per tick, spent " + (cpFull - cp.getCP()));
        check(helper, Math.abs(cp.getOverload() - 5f * StormWingRules.overloadPerTick(0.20f)) < 0.01f,
                "overload per tick, was " + cp.getOverload());
        // Exp is read after flying; it must have grown past the 0.20 set in setUp.
        check(helper, AbilityData.get(player).getSkillExp(skill.getId()) > 0.20f, "flying gives exp");

        // 再次按下即终止并进入冷却 / pressing again ends it and starts the cooldown
        SkillContexts.handleAction(player, ID, SkillContextActionPayload.Action.TERMINATE);
        check(helper, wing.isTerminated() && StormWingSkill.activeWing(player) == null, "pressing again ends it");
        // Compared with the cooldown for exp 0.20, although flying has already raised the exp
        // above 0.20.
        check(helper, CooldownData.get(player).getRemaining(skill.getId(), 0)
                == StormWingRules.cooldown(0.20f), "cooldown after ending");
        helper.succeed();
    }

    // ---------------------------------------------------------------------
    // 3) ~5 s of flight, ends by overload or CP on level 3
    // ---------------------------------------------------------------------

    @GameTest(template = EMPTY)
    public static void flightLastsAboutFiveSecondsOnLevel3Overload(GameTestHelper helper) {
        ServerPlayer player = player(helper);
        Skill skill = setUp(player, 0.15f);
        CPData cp = CPData.get(player);
        StormWingSkill.StormWingContext wing = turnOn(helper, player, skill);

        // Exactly chargeTicks pings: by the previous test, flight begins on the last of them.
        ping(player, StormWingRules.chargeTicks(0.15f)); // 充能完成 / charge done
        check(helper, wing.isFlying(), "flying");

        // 约 5~6 s 的飞行 / about 5-6 s of flight
        ping(player, 200); // 留足余量 / plenty of margin
        check(helper, wing.isTerminated(), "the flight ends by itself");
        int flown = wing.flightTicks();
        // 95–125 ticks is 4.75–6.25 s at 20 ticks per second.
        check(helper, flown >= 95 && flown <= 125,
                "about 5-6 s of flight, was " + flown + " ticks");
        // Either cause is accepted: overloaded, or CP below the cost of the next tick.
        check(helper, cp.isOverloaded() || cp.getCP() < StormWingRules.cpPerTick(0.15f),
                "it ended because of overload or CP");
        helper.succeed();
    }

    // ---------------------------------------------------------------------
    // 4) CP exhaustion ends the flight and sets the cooldown
    // ---------------------------------------------------------------------

    @GameTest(template = EMPTY)
    public static void runningOutOfCpEndsTheFlight(GameTestHelper helper) {
        ServerPlayer player = player(helper);
        Skill skill = setUp(player, SAFE_EXP);
        CPData cp = CPData.get(player);
        StormWingSkill.StormWingContext wing = turnOn(helper, player, skill);
        ping(player, wing.chargeTicks());

        // 把 CP 扣到不够付一个 tick / drop CP below one tick's cost
        cp.consumeWithForce(player, 0f, cp.getCP() - 10f);
        ping(player, 1);
        check(helper, wing.isTerminated(), "without CP for a tick the flight ends");
        check(helper, CooldownData.get(player).isInCooldown(skill.getId()), "and the cooldown is set");
        helper.succeed();
    }

    // ---------------------------------------------------------------------
    // 5) mid-charge ending sets the cooldown too
    // ---------------------------------------------------------------------

    @GameTest(template = EMPTY)
    public static void endingDuringTheChargeSetsCooldownToo(GameTestHelper helper) {
        ServerPlayer player = player(helper);
        Skill skill = setUp(player, 0.20f);
        StormWingSkill.StormWingContext wing = turnOn(helper, player, skill);

        // Three ticks in; the !isFlying check below confirms the charge at exp 0.20 takes longer
        // than that.
        ping(player, 3); // 充能中 / mid-charge
        SkillContexts.handleAction(player, ID, SkillContextActionPayload.Action.TERMINATE);
        check(helper, wing.isTerminated() && !wing.isFlying(), "ended while charging");
        // 冷却一律设置（充能期中断同样判定）/ cooldown always, even mid-charge
        check(helper, CooldownData.get(player).isInCooldown(skill.getId()), "the cooldown is always set");
        // A second context id, so the attempt is a fresh start rather than an action on the ended
        // context; refusal is what shows the cooldown.
        check(helper, SkillContexts.start(player, ID + 1, skill) != StartResult.OK,
                "cannot restart in cooldown");
        helper.succeed();
    }

    // ---------------------------------------------------------------------
    // 6) toggling the ability mode off ends it
    // ---------------------------------------------------------------------

    @GameTest(template = EMPTY)
    public static void abilityModeOffEndsIt(GameTestHelper helper) {
        ServerPlayer player = player(helper);
        Skill skill = setUp(player, 0.20f);
        StormWingSkill.StormWingContext wing = turnOn(helper, player, skill);
        ping(player, 2);

        CPData.get(player).setActivated(player, false); // V 键关掉能力模式 / ability mode off
        // One tick is needed for the context to notice ability mode is off.
        ping(player, 1);
        check(helper, wing.isTerminated(), "turning the ability mode off (V) ends it");
        helper.succeed();
    }

    // ---------------------------------------------------------------------
    // 7) fall immunity while charging and flying + anti-kick
    // ---------------------------------------------------------------------

    @GameTest(template = EMPTY)
    public static void noFallDamageWhileActiveAndShortGuardAfter(GameTestHelper helper) {
        ServerPlayer player = player(helper);
        Skill skill = setUp(player, 0.20f);
        StormWingSkill.StormWingContext wing = turnOn(helper, player, skill);

        // 充能期：摔落距离清零 + 重置去地面计数 / reset on charge
        player.fallDistance = 30f;
        player.connection.aboveGroundTickCount = 70;
        ping(player, 1);
        check(helper, player.fallDistance == 0f, "fall distance is reset while charging");
        check(helper, player.connection.aboveGroundTickCount == 0, "the anti-kick counter is reset");

        // 飞行期：同样免摔 + 防踢 / the same while flying
        ping(player, wing.chargeTicks() + 2);
        player.fallDistance = 30f;
        player.connection.aboveGroundTickCount = 70;
        ping(player, 1);
        check(helper, player.fallDistance == 0f && player.connection.aboveGroundTickCount == 0,
                "and while flying");

        // 终止后短暂免摔 / short fall guard after ending
        SkillContexts.handleAction(player, ID, SkillContextActionPayload.Action.TERMINATE);
        // Checked right after terminate, with no tick in between.
        check(helper, SafeTeleport.isFallGuarded(player), "~3 s of fall immunity after ending");
        helper.succeed();
    }

    // ---------------------------------------------------------------------
    // 8) max-exp gust pushes mobs away from the caster, not items or the caster
    // ---------------------------------------------------------------------

    @GameTest(template = EMPTY)
    public static void gustAtMaxExpPushesMobsButNotItems(GameTestHelper helper) {
        ServerPlayer player = player(helper);
        Skill skill = setUp(player, 1.0f); // 满经验 / max exp

        // 玩家附近一只僵尸、一个物品 / a zombie and an item near the player
        // 僵尸不带 AI，免得自己走动 / no free-will AI, so the zombie does not move on its own
        Zombie zombie = helper.spawnWithNoFreeWill(EntityType.ZOMBIE, new Vec3(4.5, 1.0, 7.5));
        // Zeroed so any motion read later comes from the gust alone.
        zombie.setDeltaMovement(Vec3.ZERO);
        ItemEntity item = helper.spawnItem(Items.STONE, new Vec3(6.5, 1.0, 4.5));
        // Without gravity the item keeps exactly zero motion, so any change means it was pushed.
        item.setNoGravity(true);
        item.setDeltaMovement(Vec3.ZERO);
        // Snapshot before activation to show the gust leaves the caster's own motion as it was.
        Vec3 playerMotion = player.getDeltaMovement();

        StormWingSkill.StormWingContext wing = turnOn(helper, player, skill);
        ping(player, StormWingRules.chargeTicks(1.0f));
        check(helper, wing.isFlying(), "flying");

        // 非物品：被推开 0.5~1.0 / pushed by 0.5 to 1.0
        Vec3 push = zombie.getDeltaMovement();
        // EPS widens both bounds to allow float error at 0.5 and 1.0.
        check(helper, push.length() >= 0.5 - EPS && push.length() <= 1.0 + EPS, "zombie pushed: " + push);
        // 方向：远离，+Z（玩家 yaw 0 朝南） / away from the player (yaw 0 faces south -> +Z)
        check(helper, push.z > 0.0, "away from the player (+Z): " + push);

        // 物品不动 / item entities untouched
        check(helper, item.getDeltaMovement().equals(Vec3.ZERO), "items are not pushed");
        // 施法者不动 / the caster is not pushed
        check(helper, player.getDeltaMovement().equals(playerMotion), "the caster is not pushed");
        // Removes the item so it does not stay in the test area.
        item.discard();
        helper.succeed();
    }

    @GameTest(template = EMPTY)
    public static void noGustBelowMaxExp(GameTestHelper helper) {
        ServerPlayer player = player(helper);
        // Just under full exp; the gust needs exp 1.0.
        Skill skill = setUp(player, 0.9f);
        Zombie zombie = helper.spawnWithNoFreeWill(EntityType.ZOMBIE, new Vec3(4.5, 1.0, 7.5));
        zombie.setDeltaMovement(Vec3.ZERO);

        StormWingSkill.StormWingContext wing = turnOn(helper, player, skill);
        ping(player, wing.chargeTicks());
        check(helper, wing.isFlying(), "flying");
        // Exact zero is possible because the level does not tick during ping.
        check(helper, zombie.getDeltaMovement().equals(Vec3.ZERO), "no gust below exp 1");
        helper.succeed();
    }

    // ---------------------------------------------------------------------
    // 9) flight breaking: exp<0.2 breaks weak blocks (with drops), hard and
    //    protected blocks stay
    // ---------------------------------------------------------------------

    @GameTest(template = EMPTY)
    public static void lowExpBreaksWeakBlocksWithDrops(GameTestHelper helper) {
        ServerPlayer player = player(helper);
        Skill skill = setUp(player, 0.10f); // < 0.2：破坏方块并掉落 / breaks with drops

        // Stone below gives the flower a support block.
        helper.setBlock(new BlockPos(2, 0, 2), Blocks.STONE);     // 花下的地面 / ground under the flower
        helper.setBlock(new BlockPos(2, 1, 2), Blocks.DANDELION); // 脆弱，破 / breaks
        helper.setBlock(new BlockPos(6, 1, 6), Blocks.STONE);     // 坚硬，不破 / too hard

        StormWingSkill.StormWingContext wing = turnOn(helper, player, skill);
        // The breaking rule is read from the live context, which checks current exp.
        check(helper, wing.breaksBlocksNow(), "exp 0.1 breaks blocks");

        BlockPos flower = helper.absolutePos(new BlockPos(2, 1, 2));
        // tryBreak returns whether the block was actually broken.
        check(helper, wing.tryBreak(flower, true), "the dandelion breaks");
        check(helper, helper.getBlockState(new BlockPos(2, 1, 2)).isAir(), "and is gone");
        // 掉落物品式：方块落在身边的物品实体 / drops as item entities
        AABB area = new AABB(flower).inflate(1.5);
        List<ItemEntity> drops = helper.getLevel().getEntitiesOfClass(ItemEntity.class, area);
        check(helper, drops.stream().anyMatch(i -> i.getItem().is(Items.DANDELION)),
                "it drops its loot");
        // Drops are removed so they do not count in later checks.
        drops.forEach(Entity::discard);
        check(helper, !wing.tryBreak(helper.absolutePos(new BlockPos(6, 1, 6)), true),
                "stone is too hard");
        check(helper, helper.getBlockState(new BlockPos(6, 1, 6)).is(Blocks.STONE), "stone stays");

        // 保护：冒险模式不许破 / protection: adventure mode cannot break
        helper.setBlock(new BlockPos(2, 1, 2), Blocks.DANDELION);
        // Adventure mode stands in for protection; survival is restored afterwards so later checks
        // on this player aren't blocked.
        player.setGameMode(GameType.ADVENTURE);
        check(helper, !wing.tryBreak(flower, true), "protected: adventure mode cannot break");
        check(helper, helper.getBlockState(new BlockPos(2, 1, 2)).is(Blocks.DANDELION), "the flower stays");
        player.setGameMode(GameType.SURVIVAL);

        // exp ≥ 0.2：不再破坏 / no breaking
        AbilityData.get(player).setSkillExp(skill.getId(), 0.20f);
        check(helper, !wing.breaksBlocksNow(), "exp 0.2 does not break blocks");

        // Ends the wing so its context does not outlive the test.
        SkillContexts.handleAction(player, ID, SkillContextActionPayload.Action.TERMINATE);
        helper.succeed();
    }

    // ---------------------------------------------------------------------
    // 10) flying dismounts
    // ---------------------------------------------------------------------

    @GameTest(template = EMPTY)
    public static void flyingDismounts(GameTestHelper helper) {
        ServerPlayer player = player(helper);
        Skill skill = setUp(player, SAFE_EXP);
        Boat boat = helper.spawn(EntityType.BOAT, new Vec3(4.5, 1.0, 4.5));
        // Forced mount, so the boat accepts the player regardless of usual mounting checks.
        player.startRiding(boat, true);
        check(helper, player.isPassenger(), "riding the boat");

        StormWingSkill.StormWingContext wing = turnOn(helper, player, skill);
        // One tick past the charge, so at least one flying tick has run.
        ping(player, wing.chargeTicks() + 1);
        check(helper, !player.isPassenger(), "flying dismounts");
        boat.discard();
        helper.succeed();
    }
}
