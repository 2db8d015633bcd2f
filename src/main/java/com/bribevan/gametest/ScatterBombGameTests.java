/*
 * Game tests for the scatter bomb skill. They check its registration data, the number of balls
 * charged over held ticks, the CP and overload spent, damage and exp on release, self damage after
 * long holds, and the end of the skill when CP runs out. Each test builds an offline server player
 * with a packet-dropping listener and prepares its ability data through setUp. It then starts a
 * skill context with id 1, drives it with hold, ends it with release and cleans up with dispose.
 * hold, release and balls all address context id 1, so start must use that same id.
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
import com.bribevan.ability.meltdowner.Meltdowner;
import com.bribevan.ability.meltdowner.ScatterBombRules;
import com.bribevan.ability.meltdowner.ScatterBombSkill;
import com.bribevan.network.SkillContextActionPayload;

import io.netty.channel.embedded.EmbeddedChannel;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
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
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Tests register under the "bribevan" namespace. With prefixing off, the template "empty" is
 * looked up by that name alone and not prefixed with the class name.
 */
@GameTestHolder("bribevan")
@PrefixGameTestTemplate(false)
public class ScatterBombGameTests {

    /**
     * Every test uses this template. Because prefixing is off, it is looked up as exactly this
     * name.
     */
    private static final String EMPTY = "empty";
    /**
     * Tolerance for float comparisons of overload and exp parameters, which come from
     * ScatterBombRules arithmetic.
     */
    private static final float EPS = 1.0e-4F;

    /**
     * Pitch 0 looks level and pitch -90 looks straight up. dy lifts the feet above the floor, so
     * dy 40 puts them at relative y 41, far from any mob. Yaw 0 faces +z, so a level player at
     * (4.5, 1, 1.5) looks at the golem the tests spawn at (4.5, 1, 4.5), three blocks ahead.
     */
    private static ServerPlayer player(GameTestHelper helper, float pitch, double dy) {
        ServerLevel level = helper.getLevel();
        MinecraftServer server = level.getServer();
        CommonListenerCookie cookie = CommonListenerCookie.createInitial(
                new GameProfile(UUID.randomUUID(), "test-scatter-bomb"),
                false
        );
        ServerPlayer player = new ServerPlayer(server, level, cookie.gameProfile(), cookie.clientInformation());
        // The connection is registered as a handler on an in-memory Netty channel, so it has a
        // channel without any socket. dispose closes that channel later.
        Connection connection = new Connection(PacketFlow.SERVERBOUND);
        new EmbeddedChannel(connection);

        // Swapped in before the player joins the level, so anything sent to this player is dropped
        // by QuietListener.
        player.connection = new QuietListener(server, connection, player, cookie);
        level.addNewPlayer(player);
        Vec3 pos = helper.absoluteVec(new Vec3(4.5D, 1.0D + dy, 1.5D));
        player.moveTo(pos.x, pos.y, pos.z, 0.0F, pitch);
        player.setYHeadRot(0.0F);
        return player;
    }

    /**
     * Both send overloads are emptied, so no packet ever reaches the embedded channel.
     * closeChannel lets dispose shut the connection down.
     */
    private static final class QuietListener extends ServerGamePacketListenerImpl {
        QuietListener(MinecraftServer server, Connection connection, ServerPlayer player, CommonListenerCookie cookie) {
            super(server, connection, player, cookie);
        }
        @Override public void send(Packet<?> packet) { }
        @Override public void send(Packet<?> packet, PacketSendListener listener) { }

        void closeChannel() {
            // Disconnecting closes the embedded channel that player() attached.
            this.connection.disconnect(Component.empty());
        }
    }

    /**
     * Removes a player made by {@link #player} from its level and closes its embedded channel.
     */
    private static void dispose(ServerPlayer player) {
        // The cast on the next line only holds for players built by player(), whose listener is a
        // QuietListener. The player leaves the level before its channel is closed.
        player.serverLevel().removePlayerImmediately(player, Entity.RemovalReason.DISCARDED);
        ((QuietListener) player.connection).closeChannel();
    }

    /**
     * Lays a 9 by 9 stone floor at relative y 0, covering x and z from 0 to 8. Both the level
     * player at x 4, z 1 and the golem at x 4, z 4 stand on it.
     */
    private static void floor(GameTestHelper helper) {
        for (int x = 0; x < 9; x++) {
            for (int z = 0; z < 9; z++) {
                helper.setBlock(new BlockPos(x, 0, z), Blocks.STONE);
            }
        }
    }

    /**
     * Puts the player in the Meltdowner category at level 2, the skill's own level, and teaches it
     * the scatter bomb. exp becomes the skill exp that the tests feed into ScatterBombRules. CP is
     * activated and refilled, so each start begins with full CP and no drain has happened yet.
     */
    private static Skill setUp(ServerPlayer player, float exp) {
        AbilityData ability = AbilityData.get(player);
        ability.setCategory(Meltdowner.ID);
        ability.setLevel(2);
        Skill bomb = Meltdowner.SCATTER_BOMB.get();
        ability.learnSkill(bomb.getId());
        ability.setSkillExp(bomb.getId(), exp);
        CPData cp = CPData.get(player);
        cp.setActivated(player, true);
        cp.recoverAll();
        return bomb;
    }

    /**
     * helper.fail throws, so the first failed check ends the test and later checks never run.
     */
    private static void check(GameTestHelper helper, boolean condition, String message) {
        if (!condition) {
            helper.fail(message);
        }
    }

    /**
     * Each loop sends a keep-alive for context 1 and then runs one tick, so the number of ticks
     * equals ticks. For example, hold(player, 45) advances the charge by 45 ticks.
     */
    private static void hold(ServerPlayer player, int ticks) {
        for (int i = 0; i < ticks; i++) {
            SkillContexts.handleAction(player, 1, SkillContextActionPayload.Action.KEEP_ALIVE);
            SkillContexts.tick(player);
        }
    }

    /**
     * Returns the ball count of the first scatter bomb context found. It returns -1 when there is
     * none, for example after release, which tells an ended context apart from one holding 0
     * balls.
     */
    private static int balls(ServerPlayer player) {
        for (SkillContext ctx : SkillContexts.active(player).snapshot()) {
            if (ctx instanceof ScatterBombSkill.ScatterBombContext scatter) {
                return scatter.ballCount();
            }
        }
        return -1;
    }

    /**
     * Key-up on context 1 ends the hold. The tests expect the context to be gone and the charged
     * balls fired as soon as this returns.
     */
    private static void release(ServerPlayer player) {
        SkillContexts.handleAction(player, 1, SkillContextActionPayload.Action.KEY_UP);
    }

    @GameTest(template = EMPTY)
    public static void scatterBombIsRegisteredAtLevel2UnderElectronBomb(GameTestHelper helper) {
        Skill bomb = Meltdowner.SCATTER_BOMB.get();
        check(helper, bomb.getCategoryId().equals(Meltdowner.ID), "belongs to meltdowner");
        check(helper, bomb.getLevel() == 2 && bomb.canControl(), "level 2, controllable");
        check(helper, bomb.getParent().isPresent()
                        && bomb.getParent().get().skill().equals(Meltdowner.ELECTRON_BOMB.getId())
                        && Math.abs(bomb.getParent().get().minExp() - 0.8F) < EPS,
                "parent: electron bomb (0.8)");
        check(helper, bomb.getGuiX() == 70 && bomb.getGuiY() == 50, "tree position should be 70, 50");
        check(helper, AbilityRegistries.SKILL_REGISTRY.containsKey(bomb.getId()), "present in the skill registry");
        // Compares numeric registry ids, so the scatter bomb must be registered after rad
        // intensify.
        check(helper, AbilityRegistries.SKILL_REGISTRY.getId(Meltdowner.RAD_INTENSIFY.get())
                < AbilityRegistries.SKILL_REGISTRY.getId(bomb), "registered after rad intensify");
        helper.succeed();
    }

    @GameTest(template = EMPTY)
    public static void holdingFortyFiveTicksMakesThreeBallsAndReleaseHurtsTheMob(GameTestHelper helper) {
        floor(helper);
        ServerPlayer player = player(helper, 0.0F, 0.0D);
        Skill bomb = setUp(player, 0.9F);
        IronGolem target = helper.spawnWithNoFreeWill(EntityType.IRON_GOLEM, new Vec3(4.5D, 1.0D, 4.5D));
        float before = target.getHealth();
        CPData cp = CPData.get(player);
        float cpBefore = cp.getCP();

        check(helper, SkillContexts.start(player, 1, bomb) == StartResult.OK,
                "start should be accepted");
        // Overload is charged once at start from the skill exp and is not added to while the key
        // is held.
        float expectedOverload = ScatterBombRules.initialOverload(0.9F);
        check(helper, Math.abs(cp.getOverload() - expectedOverload) < EPS,
                "initial overload " + cp.getOverload());

        hold(player, 45);
        check(helper, balls(player) == 3, "3 balls at tick 45, had " + balls(player));
        check(helper, Math.abs(cp.getOverload() - expectedOverload) < EPS, "overload stays fixed while held");
        // CP drains linearly: 45 ticks times cpPerTick(0.9). The wider 0.01 tolerance allows for
        // float error summed over 45 subtractions.
        float expectedCp = cpBefore - 45 * ScatterBombRules.cpPerTick(0.9F);
        check(helper, Math.abs(cp.getCP() - expectedCp) < 0.01F,
                "CP " + cp.getCP() + " expected " + expectedCp);
        check(helper, target.getHealth() == before, "no damage while charging");

        release(player);
        check(helper, SkillContexts.active(player).isEmpty(), "release ends the context");
        float damage = ScatterBombRules.damage(0.9F);
        float after = target.getHealth();
        // Requires at least two balls' worth of damage(0.9), with 0.01 slack. A third ball may
        // miss without failing the test.
        check(helper, after <= before - 2 * damage + 0.01F,
                "at least the 2 aimed balls hit: " + before + " -> " + after);
        dispose(player);
        helper.succeed();
    }

    @GameTest(template = EMPTY)
    public static void releasingBeforeTick20FiresNothing(GameTestHelper helper) {
        floor(helper);
        ServerPlayer player = player(helper, 0.0F, 0.0D);
        Skill bomb = setUp(player, 0.9F);
        IronGolem target = helper.spawnWithNoFreeWill(EntityType.IRON_GOLEM, new Vec3(4.5D, 1.0D, 4.5D));
        float before = target.getHealth();

        check(helper, SkillContexts.start(player, 1, bomb) == StartResult.OK,
                "start should be accepted");
        hold(player, 19);
        // At tick 19 no ball exists yet, so releasing here must not fire anything.
        check(helper, balls(player) == 0, "no ball before tick 20");

        release(player);
        check(helper, target.getHealth() == before, "nothing is fired");
        // Exact equality works because no exp is added, so the stored 0.9 value is unchanged.
        check(helper, AbilityData.get(player).getSkillExp(bomb.getId()) == 0.9F, "no exp");
        // The initial overload is spent even when nothing is fired.
        check(helper, CPData.get(player).getOverload() > 0.0F, "the initial overload is already spent");
        check(helper, !CooldownData.get(player).isInCooldown(bomb.getId()), "scatter bomb has no cooldown");
        dispose(player);
        helper.succeed();
    }

    @GameTest(template = EMPTY)
    public static void expComesOnlyFromBallsThatHurtALivingEntity(GameTestHelper helper) {
        floor(helper);

        // Fired into the sky: no mob, so no exp.
        ServerPlayer sky = player(helper, -90.0F, 40.0D);
        Skill bomb = setUp(sky, 0.0F);
        check(helper, SkillContexts.start(sky, 1, bomb) == StartResult.OK,
                "start should be accepted");
        hold(sky, 45);
        release(sky);
        check(helper, AbilityData.get(sky).getSkillExp(bomb.getId()) == 0.0F, "misses give no exp");

        // At the floor: aimed balls hitting a mob give exp.
        ServerPlayer shooter = player(helper, 0.0F, 0.0D);
        // The returned skill is not kept; bomb from the sky player is the same registry entry and
        // is reused.
        setUp(shooter, 0.9F);
        helper.spawnWithNoFreeWill(EntityType.IRON_GOLEM, new Vec3(4.5D, 1.0D, 4.5D));
        check(helper, SkillContexts.start(shooter, 1, bomb) == StartResult.OK,
                "start should be accepted");
        hold(shooter, 45);
        release(shooter);
        float gained = AbilityData.get(shooter).getSkillExp(bomb.getId()) - 0.9F;
        // The window accepts a gain between 0.002 and 0.003, with a tiny float margin at each end.
        check(helper, gained >= 0.001999F && gained <= 0.003001F,
                "exp per hitting ball, gained " + gained);
        dispose(sky);
        dispose(shooter);
        helper.succeed();
    }

    @GameTest(template = EMPTY)
    public static void holdingTwoHundredTicksHurtsThePlayerForSix(GameTestHelper helper) {
        floor(helper);
        ServerPlayer player = player(helper, -90.0F, 40.0D);
        Skill bomb = setUp(player, 0.0F);

        // Ticking the player 61 times and then zeroing invulnerableTime makes sure the self damage
        // at tick 200 is applied in full and not absorbed.
        for (int i = 0; i < 61; i++) {
            player.tick(); // let the spawn invulnerability wear off
        }
        player.invulnerableTime = 0;
        player.setHealth(20.0F);

        check(helper, SkillContexts.start(player, 1, bomb) == StartResult.OK,
                "start should be accepted");
        // After 199 held ticks the player is unhurt, the context is still running and the charge
        // has reached 7 balls.
        hold(player, 199);
        check(helper, player.getHealth() == 20.0F && !SkillContexts.active(player).isEmpty(),
                "still safe at 199");
        check(helper, balls(player) == 7, "7 balls max");

        hold(player, 1);
        // The 200th tick deals 6 damage, taking health from 20 to 14, and closes the context in
        // the same tick.
        check(helper, Math.abs(player.getHealth() - 14.0F) < 0.01F,
                "6 self damage, health " + player.getHealth());
        check(helper, SkillContexts.active(player).isEmpty(), "the context ends at tick 200");
        dispose(player);
        helper.succeed();
    }

    @GameTest(template = EMPTY)
    public static void noCpEndsTheContextAndStillFiresTheBallsMade(GameTestHelper helper) {
        floor(helper);
        ServerPlayer player = player(helper, 0.0F, 0.0D);
        Skill bomb = setUp(player, 0.9F);
        IronGolem target = helper.spawnWithNoFreeWill(EntityType.IRON_GOLEM, new Vec3(4.5D, 1.0D, 4.5D));
        float before = target.getHealth();

        check(helper, SkillContexts.start(player, 1, bomb) == StartResult.OK,
                "start should be accepted");
        hold(player, 45);

        // Forcibly consumes all of the current CP with no overload, so the next tick finds none
        // left.
        CPData.get(player).consumeWithForce(player, 0.0F, CPData.get(player).getCP());
        hold(player, 1);
        check(helper, SkillContexts.active(player).isEmpty(), "no CP ends the context");
        // The context ended because CP ran out and no key-up was sent, but the balls charged
        // during the 45 ticks still fire at the golem.
        check(helper, target.getHealth() < before, "balls made so far still fire");
        dispose(player);
        helper.succeed();
    }
}
