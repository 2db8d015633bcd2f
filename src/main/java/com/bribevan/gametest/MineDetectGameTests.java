/*
 * Game tests for the mine-detect skill: where it sits in the skill tree, what a successful start
 * costs and grants, what a start with too little CP leaves unchanged, the validator's rejection
 * order and how ore blocks are classified. The start tests build a server player whose connection
 * drops every outgoing packet, then give it the category, level, learned skill and activated CP
 * that SkillContexts needs. A test stops at its first false check and otherwise ends with
 * helper.succeed. The ore test places each block in the empty template and compares
 * MineDetectSkill's detectability and tool tier against a fixed table.
 */
package com.bribevan.gametest;

import com.mojang.authlib.GameProfile;
import com.bribevan.ability.Skill;
import com.bribevan.ability.context.SkillContexts;
import com.bribevan.ability.context.StartResult;
import com.bribevan.ability.data.AbilityData;
import com.bribevan.ability.data.CPData;
import com.bribevan.ability.data.CooldownData;
import com.bribevan.ability.electromaster.Electromaster;
import com.bribevan.ability.electromaster.MineDetectRules;
import com.bribevan.ability.electromaster.MineDetectSkill;

import io.netty.channel.ChannelHandler;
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
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Игровые тесты мина-детект: положение в дереве, старт (CP/оверлоад, слепота, кулдаун,
 * опыт), отказы при нехватке CP и в валидаторе, классификация руд.
 */
@GameTestHolder("bribevan")
@PrefixGameTestTemplate(false)
public class MineDetectGameTests {
    /**
     * Every test in this class uses this template name, so each one starts from an empty
     * structure.
     */
    private static final String EMPTY = "empty";
    /**
     * Float tolerance for the CP, overload and parent minExp comparisons; the exp check uses a
     * tighter bound of its own.
     */
    private static final float EPS = 1.0e-3f;

    /**
     * Мок-игрок на встроенном канале с лиспнером, который ничего не отправляет.
     */
    private static ServerPlayer player(GameTestHelper helper) {
        // Each call builds a new player with a random UUID, so players from separate tests never
        // share ability, CP or cooldown data.
        ServerLevel level = helper.getLevel();
        MinecraftServer server = level.getServer();
        var dummy = CommonListenerCookie.createInitial(new GameProfile(UUID.randomUUID(), "test-mock-player"), false);
        ServerPlayer player = new ServerPlayer(server, level, dummy.gameProfile(), dummy.clientInformation());

        // The Connection is wrapped in an EmbeddedChannel so it gets a channel pipeline without a
        // real socket; the channel object itself is not kept.
        Connection connection = new Connection(net.minecraft.network.protocol.PacketFlow.SERVERBOUND);
        new EmbeddedChannel(new ChannelHandler[]{connection});
        // Replacing the connection with QuietListener makes packets the skill sends during a test,
        // such as effect updates, go nowhere.
        player.connection = new QuietListener(server, connection, player, dummy);

        level.addNewPlayer(player);
        // The relative point (4.5, 1.0, 1.5) is the centre of the block column at x 4, z 1 of the
        // template; absoluteVec turns it into world coordinates before moving the player there.
        Vec3 pos = helper.absoluteVec(new Vec3(4.5, 1.0, 1.5));
        player.moveTo(pos.x, pos.y, pos.z, 0.0f, 0.0f);
        player.setYHeadRot(0.0f);
        return player;
    }

    /**
     * Лиспнер, для которого ничто не уходит в сеть: все отправки пакетов глушатся.
     */
    private static final class QuietListener extends ServerGamePacketListenerImpl {
        /**
         * Only forwards to the vanilla listener; all behaviour changes are in the send methods
         * below.
         */
        QuietListener(MinecraftServer server, Connection connection, ServerPlayer player,
                      CommonListenerCookie cookie) {
            super(server, connection, player, cookie);
        }

        /**
         * Discards the packet instead of writing it to the connection.
         */
        @Override
        public void send(Packet<?> packet) {
        }

        /**
         * The overload with a send listener discards the packet as well, so the listener is never
         * called.
         */
        public void send(Packet<?> packet, PacketSendListener listener) {
        }
    }

    /**
     * Gives the player the Electromaster category at level 3, the level the tree test expects for
     * this skill, learns mine-detect and activates CP, which is the state the start tests need;
     * the skill is returned so callers can pass it to SkillContexts.
     */
    private static Skill setUpMineDetect(ServerPlayer player) {
        AbilityData abilityData = AbilityData.get(player);
        abilityData.setCategory(Electromaster.ID);
        abilityData.setLevel(3);
        Skill mineDetect = Electromaster.MINE_DETECT.get();
        abilityData.learnSkill(mineDetect.getId());
        CPData.get(player).setActivated(player, true);
        return mineDetect;
    }

    private static void check(GameTestHelper helper, boolean condition, String message) {
        // helper.fail throws, so later checks in the same test do not run after the first failure.
        if (!condition) helper.fail(message);
    }

    // --- Дерево ---

    @GameTest(template = EMPTY)
    public static void mineDetectIsRegisteredInTheTree(GameTestHelper helper) {
        Skill skill = Electromaster.MINE_DETECT.get();
        check(helper, skill.getLevel() == 3, "level should be 3");
        // The parent must be mag_manip with a minimum exp of 1.0; minExp is compared within EPS
        // because it is a float.
        check(helper, skill.getParent().isPresent()
                        && skill.getParent().get().skill().equals(Electromaster.MAG_MANIP.getId())
                        && Math.abs(skill.getParent().get().minExp() - 1.0f) < EPS,
                "parent should be mag_manip (1.0)");
        check(helper, skill.getExtraDependencies().isEmpty(), "no extra dependencies");
        check(helper, skill.getGuiX() == 225 && skill.getGuiY() == 12,
                "tree position should be 225, 12");
        helper.succeed();
    }

    // --- Старт ---

    @GameTest(template = EMPTY)
    public static void mineDetectBlindsAndSpendsResources(GameTestHelper helper) {
        ServerPlayer player = player(helper);
        Skill skill = setUpMineDetect(player);
        CPData cp = CPData.get(player);
        float cpBefore = cp.getCP();

        // The result is asserted just below; all later checks read state the start changed
        // straight away, without waiting for ticks.
        StartResult result = SkillContexts.start(player, 1, skill);

        check(helper, result == StartResult.OK, "start should be accepted, was " + result);
        MobEffectInstance blindness = player.getEffect(MobEffects.BLINDNESS);
        // Amplifier 0 is Blindness I; the duration must be exactly 100 ticks at the moment of the
        // check.
        check(helper, blindness != null && blindness.getDuration() == 100
                        && blindness.getAmplifier() == 0,
                "should get Blindness I for 100 ticks, got " + blindness);
        check(helper, Math.abs(cp.getCP() - (cpBefore - 1500.0f)) < EPS,
                "CP should drop by 1500, was " + cpBefore + " -> " + cp.getCP());
        check(helper, Math.abs(cp.getOverload() - 200.0f) < EPS,
                "overload should be 200, was " + cp.getOverload());

        float exp = AbilityData.get(player).getSkillExp(skill.getId());
        // The exp gain of one use is 0.008 from a start of 0, checked within 1.0e-6.
        check(helper, Math.abs(exp - 0.008f) < 1.0e-6f, "exp should be 0.008, was " + exp);
        int cooldown = CooldownData.get(player).getRemaining(skill.getId(), 0);
        // The expected cooldown comes from cooldownTicks applied to the exp after the gain, 0.008,
        // not to the exp before it, 0.
        check(helper, cooldown == MineDetectRules.cooldownTicks(0.008f),
                "cooldown should use the exp after the gain (896), was " + cooldown);

        // The context ends inside start itself, so nothing is left active afterwards.
        check(helper, SkillContexts.active(player).isEmpty(), "context should have terminated itself");
        // A second use is turned away by the validator with COOLDOWN, without starting again.
        check(helper, SkillContexts.validateStart(player, skill) == StartResult.COOLDOWN,
                "second use should be rejected by cooldown");
        helper.succeed();
    }

    // --- Нехватка CP ---

    @GameTest(template = EMPTY)
    public static void mineDetectWithoutCpDoesNothing(GameTestHelper helper) {
        ServerPlayer player = player(helper);
        Skill skill = setUpMineDetect(player);
        CPData cp = CPData.get(player);
        // Оставляем 1000 CP — меньше стоимости навыка
        cp.consumeWithForce(player, 0f, cp.getCP() - 1000f);
        // Read after the reduction, so the exact equality check below shows that the failed start
        // consumed nothing.
        float cpBefore = cp.getCP();

        // The returned result is ignored; the test judges the failure only by its side effects.
        SkillContexts.start(player, 1, skill);

        check(helper, player.getEffect(MobEffects.BLINDNESS) == null, "no Blindness without enough CP");
        check(helper, cp.getCP() == cpBefore, "CP must not change, was " + cpBefore + " -> " + cp.getCP());
        check(helper, !CooldownData.get(player).isInCooldown(skill.getId()), "no cooldown on a failed use");
        // Exact comparison with 0 holds because a fresh player has gained no exp for this skill.
        check(helper, AbilityData.get(player).getSkillExp(skill.getId()) == 0f, "no exp on a failed use");
        check(helper, SkillContexts.active(player).isEmpty(), "context should have terminated itself");
        helper.succeed();
    }

    // --- Отказы валидатора ---

    @GameTest(template = EMPTY)
    public static void mineDetectRejectedWithoutCategoryOrLearning(GameTestHelper helper) {
        ServerPlayer player = player(helper);
        Skill skill = Electromaster.MINE_DETECT.get();

        // A fresh player has no category, so the validator returns WRONG_CATEGORY before it checks
        // anything else.
        StartResult noCategory = SkillContexts.validateStart(player, skill);
        check(helper, noCategory == StartResult.WRONG_CATEGORY,
                "expected WRONG_CATEGORY, was " + noCategory);

        AbilityData abilityData = AbilityData.get(player);
        abilityData.setCategory(Electromaster.ID);
        abilityData.setLevel(3);
        CPData.get(player).setActivated(player, true);
        // With category, level and CP now in place but the skill not learned, the next rejection
        // must be NOT_LEARNED.
        StartResult notLearned = SkillContexts.validateStart(player, skill);
        check(helper, notLearned == StartResult.NOT_LEARNED,
                "expected NOT_LEARNED, was " + notLearned);
        // Only validateStart was called, so no effect may have been applied.
        check(helper, player.getEffect(MobEffects.BLINDNESS) == null, "a rejected start must not blind");
        helper.succeed();
    }

    // --- Классификация руд ---

    @GameTest(template = EMPTY)
    public static void oresAreClassifiedByTagAndToolTier(GameTestHelper helper) {
        // Each case uses its own position, so placing one block never overwrites another. The
        // expected tiers run from 0 for coal, nether gold and nether quartz, through 1 for iron
        // and copper and 2 for diamond, to 3 for ancient debris.
        expect(helper, new BlockPos(1, 1, 1), Blocks.IRON_ORE, true, 1);
        expect(helper, new BlockPos(2, 1, 1), Blocks.DEEPSLATE_DIAMOND_ORE, true, 2);
        expect(helper, new BlockPos(3, 1, 1), Blocks.COAL_ORE, true, 0);
        expect(helper, new BlockPos(4, 1, 1), Blocks.NETHER_GOLD_ORE, true, 0);
        expect(helper, new BlockPos(5, 1, 1), Blocks.NETHER_QUARTZ_ORE, true, 0);
        expect(helper, new BlockPos(6, 1, 1), Blocks.ANCIENT_DEBRIS, true, 3);
        expect(helper, new BlockPos(7, 1, 1), Blocks.COPPER_ORE, true, 1);
        // Non-detectable cases also pass a tier, but expect ignores it when detectable is false.
        expect(helper, new BlockPos(1, 1, 2), Blocks.STONE, false, 0);
        expect(helper, new BlockPos(2, 1, 2), Blocks.IRON_BLOCK, false, 1);
        expect(helper, new BlockPos(3, 1, 2), Blocks.RAW_IRON_BLOCK, false, 1);
        helper.succeed();
    }

    private static void expect(GameTestHelper helper, BlockPos pos, Block block, boolean detectable, int tier) {
        // setBlock takes coordinates relative to the test, and the state is read back so the check
        // uses the block exactly as placed.
        helper.setBlock(pos, block);
        BlockState state = helper.getBlockState(pos);
        check(helper, MineDetectSkill.isDetectable(state) == detectable,
                block + " detectable should be " + detectable);
        if (detectable) {
            // The tier is checked only for detectable blocks; toolTier is called a second time
            // just to build the failure message.
            check(helper, MineDetectSkill.toolTier(state) == tier,
                    block + " tool tier should be " + tier + ", was " + MineDetectSkill.toolTier(state));
        }
    }

}
