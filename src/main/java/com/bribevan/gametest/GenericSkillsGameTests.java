/*
 * Game tests for three generic passive skills of the Electromaster category: brain course,
 * advanced brain course and mind course. Most tests build a player with player(), set category and
 * level with electromaster(), then add prerequisite skills either through grant(), which skips
 * every check, or learn(), which first asserts that checkLearn returns OK. The assertions cover
 * registry data, develop results, preset validation and the player's CP, max CP, overload and
 * recovery. check() reports each failed condition through the helper, and each test ends with
 * succeed().
 */
package com.bribevan.gametest;

import com.mojang.authlib.GameProfile;
import com.bribevan.ability.Skill;
import com.bribevan.ability.data.AbilityData;
import com.bribevan.ability.data.CPData;
import com.bribevan.ability.data.PresetData;
import com.bribevan.ability.data.PresetRules;
import com.bribevan.ability.develop.DevelopResult;
import com.bribevan.ability.develop.DeveloperType;
import com.bribevan.ability.electromaster.Electromaster;
import com.bribevan.ability.generic.GenericRules;

import io.netty.channel.ChannelHandler;
import io.netty.channel.embedded.EmbeddedChannel;

import java.util.UUID;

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
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Tests register under the "bribevan" namespace; with the prefix disabled the template name is
 * used as written, so every test loads the plain "empty" structure.
 */
@GameTestHolder("bribevan")
@PrefixGameTestTemplate(false)
public class GenericSkillsGameTests {

    private static final String EMPTY = "empty";
    /**
     * Tolerance for near(), so a max CP of 4999.9995 still counts as 5000.
     */
    private static final float EPS = 0.001f;

    /**
     * Each call looks the skill up in the GENERICS map again and resolves the stored holder, so
     * tests can call it repeatedly.
     */
    private static Skill brain() {
        return Electromaster.GENERICS.get(GenericRules.Kind.BRAIN_COURSE).get();
    }

    private static Skill advanced() {
        return Electromaster.GENERICS.get(GenericRules.Kind.BRAIN_COURSE_ADVANCED).get();
    }

    private static Skill mind() {
        return Electromaster.GENERICS.get(GenericRules.Kind.MIND_COURSE).get();
    }

    /**
     * Builds a server player with a fresh random UUID on each call, so two calls give two separate
     * profiles.
     */
    private static ServerPlayer player(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        MinecraftServer server = level.getServer();
        CommonListenerCookie cookie = CommonListenerCookie.createInitial(new GameProfile(UUID.randomUUID(), "test-mock-player"), false);
        ServerPlayer player = new ServerPlayer(server, level, cookie.gameProfile(), cookie.clientInformation());
        Connection connection = new Connection(PacketFlow.SERVERBOUND);
        // Building the channel with the connection as its handler gives the connection a live
        // channel; the channel object itself is not kept.
        new EmbeddedChannel(new ChannelHandler[]{connection}); // 接続を仮のチャネルに載せる
        // The listener is assigned before the player is added to the level, so any packet sent to
        // the player from then on is dropped.
        player.connection = new QuietListener(server, connection, player, cookie); // 送信パケットを捨てるリスナ
        level.addNewPlayer(player);
        // Converts a position relative to the test structure into world coordinates.
        Vec3 pos = helper.absoluteVec(new Vec3(4.5, 2.0, 1.5));
        player.moveTo(pos.x, pos.y, pos.z, 0, 0); // 回転を固定
        player.setYHeadRot(0);
        return player;
    }

    /**
     * 送られるパケットを捨てるリスナ。
     */
    private static final class QuietListener extends ServerGamePacketListenerImpl {
        QuietListener(MinecraftServer server, Connection connection, ServerPlayer player, CommonListenerCookie cookie) {
            super(server, connection, player, cookie);
        }

        /**
         * Both send overloads have empty bodies, so no packet reaches the embedded channel.
         */
        @Override
        public void send(Packet<?> packet) {
        }

        public void send(Packet<?> packet, PacketSendListener listener) {
        }
    }

    /**
     * Sets category and level on the player's ability data and returns it; tests call this again
     * on the same player to change the level mid-test.
     */
    private static AbilityData electromaster(ServerPlayer player, int level) {
        AbilityData ability = AbilityData.get(player);
        ability.setCategory(Electromaster.ID);
        ability.setLevel(level);
        CPData.get(player);    // CP データを取得しておく
        return ability;
    }

    /**
     * The message is built even when the condition holds; it is only used on failure.
     */
    private static void check(GameTestHelper helper, boolean condition, String message) {
        if (!condition) {
            helper.fail(message);
        }
    }

    /**
     * Absolute difference strictly below EPS, so the comparison works in both directions.
     */
    private static boolean near(float a, float b) {
        return Math.abs(a - b) < EPS;
    }

    /** 習得可否を確認してから習得させる。 */
    private static void learn(GameTestHelper helper, ServerPlayer player, Skill skill, DeveloperType type) {
        AbilityData ability = AbilityData.get(player);
        // The developer type passed in decides which developer checks apply, so tests can use
        // NORMAL or ADVANCED here.
        DevelopResult result = skill.checkLearn(ability, type);
        // The message includes the actual result, which shows which learning condition failed.
        check(helper, result == DevelopResult.OK, skill + " should be learnable, was " + result);
        ability.learnSkill(skill.getId());
        // Reads the CP data again after learning, as grant() does, before the test checks max CP.
        CPData.get(player);
    }

    /** 条件を無視して習得させる（前提となるスキル群の準備用）。 */
    private static void grant(ServerPlayer player, Skill skill) {
        // No checkLearn call here, so level, parent and developer rules are all skipped.
        AbilityData.get(player).learnSkill(skill.getId());
        CPData.get(player);
    }

    /**
     * Checks only registered data: all three are passive, with levels 3/4/5 and stims 7/11/15.
     * Brain course needs a NORMAL developer and the other two need ADVANCED. The parent chain is
     * brain to advanced to mind. The advanced course's GUI Y is not checked.
     */
    @GameTest(template = EMPTY)
    public static void genericsAreRegisteredAsPassives(GameTestHelper helper) {
        Skill brain = brain();
        Skill advanced = advanced();
        Skill mind = mind();
        check(helper, !brain.canControl() && !advanced.canControl() && !mind.canControl(), "all must be passive");
        check(helper, brain.getLevel() == 3 && advanced.getLevel() == 4 && mind.getLevel() == 5, "levels 3/4/5");
        check(helper, brain.getLearningStims() == 7 && advanced.getLearningStims() == 11 && mind.getLearningStims() == 15, "stims 7/11/15");
        check(helper, brain.getMinimumDeveloperType() == DeveloperType.NORMAL
                && advanced.getMinimumDeveloperType() == DeveloperType.ADVANCED
                && mind.getMinimumDeveloperType() == DeveloperType.ADVANCED, "developer types");
        check(helper, brain.getRequiredAnySkillLevel() == 3 && advanced.getRequiredAnySkillLevel() == 4 && mind.getRequiredAnySkillLevel() == 5, "any-skill conditions 3/4/5");
        // get() on the parent of advanced and mind means a missing parent throws instead of
        // failing through check().
        check(helper, brain.getParent().isEmpty()
                && advanced.getParent().get().skill().equals(brain.getId())
                && mind.getParent().get().skill().equals(advanced.getId()), "parent chain");
        check(helper, brain.getGuiX() == 30 && brain.getGuiY() == 110
                && advanced.getGuiX() == 115
                && mind.getGuiX() == 205 && mind.getGuiY() == 110, "tree positions");
        helper.succeed();
    }

    /**
     * Learning brain course must add 1000 max CP, fill CP to the new max and clear overload.
     */
    @GameTest(template = EMPTY)
    public static void brainCourseRaisesMaxCpAndRefillsCp(GameTestHelper helper) {
        ServerPlayer player = player(helper);
        AbilityData ability = electromaster(player, 3);
        grant(player, Electromaster.MINE_DETECT.get());    // 習得条件のレベル 3
        CPData cp = CPData.get(player);
        float before = cp.getMaxCP();
        // Uses 100 overload and 1500 CP first, so the refill and the overload reset can be seen
        // afterwards.
        cp.consumeWithForce(player, 100.0f, 1500.0f);
        check(helper, cp.getCP() < before && cp.getOverload() > 0.0f, "CP and overload should be spent first");

        learn(helper, player, brain(), DeveloperType.NORMAL);

        // With the level 3 base of 4000 checked in the last test, the expected max here is 5000.
        check(helper, near(cp.getMaxCP(), before + 1000.0f), "max CP should be " + (before + 1000.0f) + ", was " + cp.getMaxCP());
        check(helper, near(cp.getCP(), cp.getMaxCP()), "CP should be refilled");
        check(helper, cp.getOverload() == 0.0f, "overload should be emptied");
        check(helper, ability.isLearned(brain().getId()), "should be learned");
        helper.succeed();
    }

    /**
     * Advanced brain course must add 1500 max CP and 100 max overload; both baselines are read
     * after brain course is learned, so only the advanced course's increase is measured.
     */
    @GameTest(template = EMPTY)
    public static void brainCourseAdvancedAddsCpAndOverload(GameTestHelper helper) {
        ServerPlayer player = player(helper);
        electromaster(player, 4);
        grant(player, Electromaster.MINE_DETECT.get());    // レベル 3
        // Granted so that the advanced course's learn check can return OK.
        grant(player, Electromaster.THUNDER_BOLT.get());
        learn(helper, player, brain(), DeveloperType.ADVANCED);
        CPData cp = CPData.get(player);
        float cpBefore = cp.getMaxCP();
        float overloadBefore = cp.getMaxOverload();

        learn(helper, player, advanced(), DeveloperType.ADVANCED);

        check(helper, near(cp.getMaxCP(), cpBefore + 1500.0f), "max CP should rise by 1500, was " + cp.getMaxCP());
        check(helper, near(cp.getMaxOverload(), overloadBefore + 100.0f), "max overload should rise by 100, was " + cp.getMaxOverload());
        helper.succeed();
    }

    /**
     * Recovery is compared against the formula without mind course: the ratio must be 1 before
     * learning it and 1.2 after, that is 20 percent faster.
     */
    @GameTest(template = EMPTY)
    public static void mindCourseRecoversCpTwentyPercentFaster(GameTestHelper helper) {
        ServerPlayer player = player(helper);
        electromaster(player, 5);
        grant(player, Electromaster.MINE_DETECT.get());    // レベル 3
        learn(helper, player, brain(), DeveloperType.ADVANCED);
        CPData cp = CPData.get(player);

        // mind_course 未習得の回復量の基準を取る
        float without = recoveryRatio(player, cp);
        check(helper, near(without, 1.0f), "without mind_course the ratio should be 1, was " + without);

        // mind_course の前提となる advanced と習得条件のスキルを揃える
        grant(player, Electromaster.THUNDER_BOLT.get());
        learn(helper, player, advanced(), DeveloperType.ADVANCED);
        // The next test shows mind course gives ANY_SKILL_NOT_MET until thunder clap is learned.
        grant(player, Electromaster.THUNDER_CLAP.get());
        learn(helper, player, mind(), DeveloperType.ADVANCED);
        float with = recoveryRatio(player, cp);
        check(helper, near(with, 1.2f), "with mind_course the ratio should be 1.2, was " + with);
        helper.succeed();
    }

    /**
     * CP を半分まで削ったあと、次の 1 tick で戻る CP を
     * mind_course なしの想定回復量で割った比を返す。
     */
    private static float recoveryRatio(ServerPlayer player, CPData cp) {
        // The first argument is the overload to use and the second the CP, so only CP drops here.
        cp.consumeWithForce(player, 0.0f, cp.getMaxCP() * 0.5f);    // overload を使わず CP だけ半分に
        for (int i = 0; i < 15; i++) {    // 回復が始まるまで tick を進める
            cp.tick(player);
        }
        float cur = cp.getCP();
        // The expected base amount is computed from cur and baseMax, so the ratio does not depend
        // on how much CP is left.
        float baseMax = cp.getMaxCP() - cp.getAddMaxCP();    // 加算分を除いた基準の最大 CP
        // Worked example: baseMax 4000 and cur 2000 give lerp(0.5, 1, 2) = 1.5, so 0.0003 × 4000 ×
        // 1.5 = 1.8 CP for one tick.
        float expectedBase = 0.0003f * baseMax * Mth.lerp(cur / baseMax, 1.0f, 2.0f);    // mind_course なしの回復量
        cp.tick(player);
        // In that example a ratio of 1.2 means the tick restored 2.16 CP instead of 1.8.
        return (cp.getCP() - cur) / expectedBase;
    }

    /**
     * Brain course checks in turn: at level 3 with no level 3 skill, ANY_SKILL_NOT_MET; with a
     * portable developer, DEVELOPER_TOO_WEAK; at level 2, LEVEL_TOO_LOW; after a level 3 skill is
     * learned, OK.
     */
    @GameTest(template = EMPTY)
    public static void brainCourseNeedsASkillOfLevelThree(GameTestHelper helper) {
        ServerPlayer player = player(helper);
        AbilityData ability = electromaster(player, 3);
        Skill brain = brain();
        DevelopResult result = brain.checkLearn(ability, DeveloperType.NORMAL);
        check(helper, result == DevelopResult.ANY_SKILL_NOT_MET, "should be ANY_SKILL_NOT_MET, was " + result);

        result = brain.checkLearn(ability, DeveloperType.PORTABLE);
        check(helper, result == DevelopResult.DEVELOPER_TOO_WEAK, "portable should be too weak, was " + result);

        // Lowers the same player to level 2; the next line sets it back to 3 before learning.
        AbilityData low = electromaster(player, 2);
        check(helper, brain.checkLearn(low, DeveloperType.NORMAL) == DevelopResult.LEVEL_TOO_LOW, "player level 2 should be too low");

        electromaster(player, 3).learnSkill(Electromaster.BODY_INTENSIFY.getId());    // 習得条件のレベル 3
        check(helper, brain.checkLearn(AbilityData.get(player), DeveloperType.NORMAL) == DevelopResult.OK, "a level 3 skill unlocks it");
        helper.succeed();
    }

    /**
     * Skills are learned directly with learnSkill here, skipping learn() and its CP read.
     */
    @GameTest(template = EMPTY)
    public static void advancedAndMindNeedTheirParentAndConditions(GameTestHelper helper) {
        ServerPlayer player = player(helper);
        AbilityData ability = electromaster(player, 5);
        ability.learnSkill(Electromaster.THUNDER_BOLT.getId());

        // With only thunder bolt learned, the missing parent is reported for an advanced
        // developer, while a NORMAL developer is reported as too weak.
        check(helper, advanced().checkLearn(ability, DeveloperType.ADVANCED) == DevelopResult.PARENT_NOT_MET, "advanced needs brain_course");
        check(helper, advanced().checkLearn(ability, DeveloperType.NORMAL) == DevelopResult.DEVELOPER_TOO_WEAK, "advanced needs an advanced developer");

        ability.learnSkill(brain().getId());
        ability.learnSkill(advanced().getId());
        check(helper, mind().checkLearn(ability, DeveloperType.ADVANCED) == DevelopResult.ANY_SKILL_NOT_MET, "mind needs thunder_clap");

        ability.learnSkill(Electromaster.THUNDER_CLAP.getId());
        check(helper, mind().checkLearn(ability, DeveloperType.ADVANCED) == DevelopResult.OK, "mind unlocked");
        helper.succeed();
    }

    /**
     * Learning an ordinary skill must leave CP and overload unchanged, unlike brain course, which
     * refills both.
     */
    @GameTest(template = EMPTY)
    public static void learningANormalSkillDoesNotRefillCp(GameTestHelper helper) {
        ServerPlayer player = player(helper);
        electromaster(player, 3);
        CPData cp = CPData.get(player);
        cp.consumeWithForce(player, 50.0f, 1000.0f);
        float cpBefore = cp.getCP();
        float overloadBefore = cp.getOverload();

        grant(player, Electromaster.MINE_DETECT.get());

        check(helper, near(cp.getCP(), cpBefore), "CP must not change, was " + cp.getCP() + " expected " + cpBefore);
        check(helper, near(cp.getOverload(), overloadBefore), "overload must not change");
        helper.succeed();
    }

    @GameTest(template = EMPTY)
    public static void genericsCannotGoInPresets(GameTestHelper helper) {
        ServerPlayer player = player(helper);
        AbilityData ability = electromaster(player, 3);
        ability.learnSkill(Electromaster.BODY_INTENSIFY.getId());
        ability.learnSkill(brain().getId());

        // Tries to place brain course into a preset with both zero arguments; passive skills must
        // be rejected as NOT_CONTROLLABLE.
        PresetRules.Result result = PresetRules.validateEdit(player, PresetData.get(player), 0, 0, brain().getId());
        check(helper, result == PresetRules.Result.NOT_CONTROLLABLE, "should be NOT_CONTROLLABLE, was " + result);
        helper.succeed();
    }

    /**
     * After brain course, max CP is 5000; setting the same category and level again must bring it
     * back to 4000, which drops the 1000 bonus.
     */
    @GameTest(template = EMPTY)
    public static void changingCategoryRemovesTheBonus(GameTestHelper helper) {
        ServerPlayer player = player(helper);
        AbilityData ability = electromaster(player, 3);
        grant(player, Electromaster.MINE_DETECT.get());
        learn(helper, player, brain(), DeveloperType.NORMAL);
        CPData cp = CPData.get(player);
        check(helper, near(cp.getMaxCP(), 5000.0f), "max CP should be 5000, was " + cp.getMaxCP());

        ability.setCategory(Electromaster.ID);    // 同じカテゴリを設定し直す
        ability.setLevel(3);
        // Reads the CP data again after the change, as electromaster() does, before max CP is
        // checked.
        CPData.get(player);

        check(helper, near(cp.getMaxCP(), 4000.0f), "bonus should be gone, was " + cp.getMaxCP());
        helper.succeed();
    }
}
