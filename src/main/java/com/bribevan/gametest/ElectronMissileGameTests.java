/*
 * Exercises the electron missile, a held skill: start opens a context that stays active while the
 * test sends KEEP_ALIVE actions and ticks it by hand, so ball build-up and attacks happen
 * synchronously inside each test method. Releasing with KEY_UP ends the context and sets an
 * exp-dependent cooldown. Health, CP, overload, exp and cooldown are compared with values from
 * ElectronMissileRules, so a change to those rules moves the expectations with it. Each test that
 * creates a player discards it before succeeding.
 */
package com.bribevan.gametest;

import com.mojang.authlib.GameProfile;
import com.bribevan.ability.AbilityRegistries;
import com.bribevan.ability.Skill;
import com.bribevan.ability.context.SkillContext;
import com.bribevan.ability.context.SkillContexts;
import com.bribevan.ability.context.StartResult;
import com.bribevan.ability.data.AbilityData;
import com.bribevan.ability.data.CPData;
import com.bribevan.ability.data.CooldownData;
import com.bribevan.ability.meltdowner.ElectronMissileRules;
import com.bribevan.ability.meltdowner.ElectronMissileSkill;
import com.bribevan.ability.meltdowner.Meltdowner;
import com.bribevan.network.SkillContextActionPayload;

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
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.entity.animal.Wolf;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * In-world checks for electron missile.
 */
@GameTestHolder("bribevan")
@PrefixGameTestTemplate(false)
public class ElectronMissileGameTests {

    /**
     * Structure name shared by every test; PrefixGameTestTemplate(false) keeps it unprefixed.
     */
    private static final String EMPTY = "empty";
    /**
     * Tolerance for the overload and parent minimum exp comparisons.
     */
    private static final float EPS = 1e-4f;

    /** Caster at the north edge of the platform, facing south toward everything else. */
    private static ServerPlayer player(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        MinecraftServer server = level.getServer();
        CommonListenerCookie cookie = CommonListenerCookie.createInitial(
                new GameProfile(UUID.randomUUID(), "test-electron-missile"), false);
        ServerPlayer player = new ServerPlayer(server, level, cookie.gameProfile(), cookie.clientInformation());
        Connection connection = new Connection(PacketFlow.SERVERBOUND);
        new EmbeddedChannel(connection);
        player.connection = new QuietListener(server, connection, player, cookie);
        level.addNewPlayer(player);
        // Yaw 0 and pitch 0 look horizontally along +z, across the platform toward the spawned
        // mobs.
        Vec3 abs = helper.absoluteVec(new Vec3(4.5, 1, 1.5));
        player.moveTo(abs.x, abs.y, abs.z, 0f, 0f);
        player.setYHeadRot(0f);
        return player;
    }

    private static final class QuietListener extends ServerGamePacketListenerImpl {
        QuietListener(MinecraftServer server, Connection connection, ServerPlayer player, CommonListenerCookie cookie) {
            super(server, connection, player, cookie);
        }

        /**
         * Packets are dropped so nothing queues on the embedded channel while the test runs.
         */
        @Override
        public void send(Packet<?> packet) {
        }

        public void send(Packet<?> packet, PacketSendListener listener) {
        }
    }

    private static void floor(GameTestHelper helper) {
        for (int x = 0; x < 9; x++) {
            for (int z = 0; z < 9; z++) {
                helper.setBlock(new BlockPos(x, 0, z), Blocks.STONE);
            }
        }
    }

    /**
     * Level 5 with a preset exp lets the cooldown test choose exp; recoverAll before start gives
     * each test a known starting CP.
     */
    private static Skill setUp(ServerPlayer player, float exp) {
        AbilityData ability = AbilityData.get(player);
        ability.setCategory(Meltdowner.ID);
        ability.setLevel(5);
        Skill skill = Meltdowner.ELECTRON_MISSILE.get();
        ability.learnSkill(skill.getId());
        ability.setSkillExp(skill.getId(), exp);
        CPData cp = CPData.get(player);
        cp.setActivated(player, true);
        cp.recoverAll();
        return skill;
    }

    private static void check(GameTestHelper helper, boolean condition, String message) {
        if (!condition) {
            helper.fail(message);
        }
    }

    /**
     * Each step sends KEEP_ALIVE for context 1, like a held key, then runs one skill tick, so
     * hold(player, n) advances the context by n ticks; id 1 matches the id each test passes to
     * start.
     */
    private static void hold(ServerPlayer player, int ticks) {
        for (int i = 0; i < ticks; i++) {
            SkillContexts.handleAction(player, 1, SkillContextActionPayload.Action.KEEP_ALIVE);
            SkillContexts.tick(player);
        }
    }

    /**
     * Returns the ball count of the first missile context found, or -1 when none is active, for
     * example after release.
     */
    private static int balls(ServerPlayer player) {
        for (SkillContext ctx : SkillContexts.active(player).snapshot()) {
            if (ctx instanceof ElectronMissileSkill.ElectronMissileContext missile) {
                return missile.ballCount();
            }
        }
        return -1;
    }

    /**
     * KEY_UP for context id 1, the id used by start in most tests.
     */
    private static void release(ServerPlayer player) {
        SkillContexts.handleAction(player, 1, SkillContextActionPayload.Action.KEY_UP);
    }

    @GameTest(template = EMPTY)
    public static void electronMissileIsRegisteredAtLevel5UnderJetEngine(GameTestHelper helper) {
        Skill skill = Meltdowner.ELECTRON_MISSILE.get();
        check(helper, skill.getCategoryId().equals(Meltdowner.ID), "belongs to meltdowner");
        check(helper, skill.getLevel() == 5 && skill.canControl(), "level 5, controllable");
        check(helper, skill.getParent().isPresent()
                && skill.getParent().get().skill().equals(Meltdowner.skillId("jet_engine"))
                && Math.abs(skill.getParent().get().minExp() - 0.3f) < EPS,
                "parent: jet engine (0.3)");
        check(helper, skill.getGuiX() == 210 && skill.getGuiY() == 35, "tree position should be 210, 35");
        check(helper, AbilityRegistries.SKILL_REGISTRY.containsKey(skill.getId()), "present in the skill registry");
        // Registry integer ids follow registration order, so a smaller id for the mining ray means
        // it was registered first.
        check(helper, AbilityRegistries.SKILL_REGISTRY.getId(Meltdowner.MINE_RAY_LUCK.get())
                        < AbilityRegistries.SKILL_REGISTRY.getId(skill),
                "registered after mining ray (luck)");
        helper.succeed();
    }

    @GameTest(template = EMPTY)
    public static void ballsAppearAndTheClosestMobIsHit(GameTestHelper helper) {
        floor(helper);
        ServerPlayer player = player(helper);
        Skill skill = setUp(player, 0f);
        // The near golem is 2.5 blocks straight ahead of the player at (4.5, 1.5); the far one is
        // at about sqrt(3.5² + 3²) ≈ 4.6 blocks, so only the near one should be chosen.
        IronGolem near = helper.spawnWithNoFreeWill(EntityType.IRON_GOLEM, new Vec3(4.5, 1, 4));
        IronGolem far = helper.spawnWithNoFreeWill(EntityType.IRON_GOLEM, new Vec3(1.0, 1, 4.5));
        float nearBefore = near.getHealth();
        float farBefore = far.getHealth();
        CPData cp = CPData.get(player);
        float cpBefore = cp.getCP();

        check(helper, SkillContexts.start(player, 1, skill) == StartResult.OK, "start should be accepted");
        // Starting the skill alone raises overload to 200.
        check(helper, Math.abs(cp.getOverload() - 200f) < EPS,
                "initial overload " + cp.getOverload());

        hold(player, 1); // tick 0: first ball
        check(helper, balls(player) == 1, "first ball at tick 0, had " + balls(player));
        hold(player, 7); // ticks 1..7: charging
        check(helper, near.getHealth() == nearBefore, "no attack before tick 8");
        hold(player, 1); // tick 8: attack

        float damage = ElectronMissileRules.damage(0f);
        check(helper, Math.abs(near.getHealth() - (nearBefore - damage)) < 0.01f,
                "the closest mob takes " + damage + ": " + nearBefore + " -> " + near.getHealth());
        check(helper, far.getHealth() == farBefore, "the farther mob is not hit");
        // Each attack uses up one ball, leaving none right after the first hit.
        check(helper, balls(player) == 0, "the ball is spent, had " + balls(player));

        // Nine skill ticks have run (0 through 8), each charging cpPerTick, plus one attack
        // charged cpPerAttack.
        float expectedCp = cpBefore
                - 9 * ElectronMissileRules.cpPerTick(0f)
                - ElectronMissileRules.cpPerAttack(0f);
        check(helper, Math.abs(cp.getCP() - expectedCp) < 0.01f,
                "CP " + cp.getCP() + " expected " + expectedCp);
        float exp = AbilityData.get(player).getSkillExp(skill.getId());
        // One attack at exp 0 raises exp to 0.001.
        check(helper, Math.abs(exp - 0.001f) < 1e-6f, "exp per attack, had " + exp);

        // The second attack ignores the invulnerability window.
        hold(player, 8);
        check(helper, Math.abs(near.getHealth() - (nearBefore - 2 * damage)) < 0.01f,
                "second hit ignores invulnerability, health " + near.getHealth());

        release(player);
        check(helper, SkillContexts.active(player).isEmpty(), "release ends the context");
        player.discard();
        helper.succeed();
    }

    @GameTest(template = EMPTY)
    public static void ownWolfAndArmorStandAreNotAttacked(GameTestHelper helper) {
        floor(helper);
        ServerPlayer player = player(helper);
        Skill skill = setUp(player, 0f);
        Wolf wolf = helper.spawnWithNoFreeWill(EntityType.WOLF, new Vec3(2.5, 1, 2.5));
        // Taming makes the player the wolf's owner, which should exclude it from targeting.
        wolf.tame(player);
        ArmorStand stand = helper.spawn(EntityType.ARMOR_STAND, new Vec3(6.5, 1, 3.5));
        float wolfBefore = wolf.getHealth();
        float standBefore = stand.getHealth();
        CPData cp = CPData.get(player);
        float cpBefore = cp.getCP();

        check(helper, SkillContexts.start(player, 1, skill) == StartResult.OK, "start should be accepted");
        // 51 ticks is enough for the ball count to reach its cap of 5 with no valid target to
        // spend balls on.
        hold(player, 51);

        check(helper, wolf.getHealth() == wolfBefore && wolf.isAlive(), "own wolf is not attacked");
        check(helper, stand.getHealth() == standBefore && stand.isAlive(), "armor stand is not attacked");
        check(helper, balls(player) == 5,
                "5 balls max, had " + balls(player));

        // Charging while there is nothing to fight costs no per-attack CP.
        float expectedCp = cpBefore - 51 * ElectronMissileRules.cpPerTick(0f);
        check(helper, Math.abs(cp.getCP() - expectedCp) < 0.01f,
                "no attack cost, CP " + cp.getCP());
        release(player);
        player.discard();
        helper.succeed();
    }

    @GameTest(template = EMPTY)
    public static void cooldownDependsOnExp(GameTestHelper helper) {
        floor(helper);
        ServerPlayer player = player(helper);
        Skill skill = setUp(player, 0f);

        check(helper, SkillContexts.start(player, 1, skill) == StartResult.OK, "start should be accepted");
        hold(player, 1);
        release(player);
        // Read right after release, before any further tick, so the full cooldown is seen.
        int remaining = CooldownData.get(player).getRemaining(skill.getId(), 0);
        check(helper, remaining == 700,
                "cooldown at exp 0 should be 700, was " + remaining);

        // Clearing the cooldown and restoring CP lets the second start succeed; exp 1 should then
        // give the shorter cooldown.
        CooldownData.get(player).clear();
        AbilityData.get(player).setSkillExp(skill.getId(), 1f);
        CPData.get(player).recoverAll();
        // A new context id, 2, is used for the second start, so the release must target id 2
        // through the overload below.
        check(helper, SkillContexts.start(player, 2, skill) == StartResult.OK, "second start should be accepted");
        release(player, 2);
        remaining = CooldownData.get(player).getRemaining(skill.getId(), 0);
        check(helper, remaining == 400,
                "cooldown at exp 1 should be 400, was " + remaining);
        player.discard();
        helper.succeed();
    }

    /**
     * Sends KEY_UP for an explicit context id, for contexts other than id 1.
     */
    private static void release(ServerPlayer player, int contextId) {
        SkillContexts.handleAction(player, contextId, SkillContextActionPayload.Action.KEY_UP);
    }
}
