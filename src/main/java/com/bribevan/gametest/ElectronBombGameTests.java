/*
 * Exercises the electron bomb skill on a live server level. Most tests lay a stone floor, create a
 * server player whose connection drops every packet, grant it the meltdowner category and the
 * skill, and start the skill through SkillContexts. Some checks run at click time and others are
 * scheduled with runAfterDelay at offsets from ElectronBombRules.fireTick(0f), so those tests only
 * pass from their last scheduled callback. Tests that create a player end through succeed(helper,
 * player), which closes the player's in-memory channel and removes the player before passing; the
 * registration test needs no world at all.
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
import com.bribevan.ability.meltdowner.ElectronBombRules;
import com.bribevan.ability.meltdowner.ElectronBombShots;
import com.bribevan.ability.meltdowner.Meltdowner;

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
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * In-world checks for the electron bomb.
 */
@GameTestHolder("bribevan")
@PrefixGameTestTemplate(false)
public class ElectronBombGameTests {

    /**
     * Structure name used by every test here; with PrefixGameTestTemplate(false) it is used as is
     * rather than prefixed with the class name.
     */
    private static final String EMPTY = "empty";
    /**
     * Tolerance for float comparisons of CP, overload and the parent's minimum exp.
     */
    private static final float EPS = 1e-4f;

    /// A server-side player with a connection that discards outgoing packets.
    /// Pitch decides where the shot goes: 0 = horizontal, -90 = straight up.
    private static ServerPlayer player(GameTestHelper helper, float pitch, double dy) {
        ServerLevel level = helper.getLevel();
        MinecraftServer server = level.getServer();
        // A new random UUID on each call keeps players from separate tests distinct.
        CommonListenerCookie cookie =
                CommonListenerCookie.createInitial(new GameProfile(UUID.randomUUID(), "test-electron-bomb"), false);
        ServerPlayer player = new ServerPlayer(server, level, cookie.gameProfile(), cookie.clientInformation());
        // Wrapping the connection in an in-memory EmbeddedChannel gives it a channel with no
        // socket behind it; closeChannel later closes that same channel.
        Connection connection = new Connection(PacketFlow.SERVERBOUND);
        new EmbeddedChannel(connection);
        // The discarding listener is in place before addNewPlayer, so packets sent while the
        // player joins the level are dropped too.
        player.connection = new QuietListener(server, connection, player, cookie);
        level.addNewPlayer(player);
        // Relative coordinates are converted because the test structure sits at some offset in the
        // world; with dy 0 the player stands on the floor at (4.5, 1, 1.5), and with dy 40 it
        // floats at y 41.
        Vec3 abs = helper.absoluteVec(new Vec3(4.5, 1 + dy, 1.5));
        // Yaw 0 faces +z, toward the pig placed at z 4.5 three blocks ahead; pitch 20 tilts the
        // view slightly down toward it.
        player.moveTo(abs.x, abs.y, abs.z, 0f, pitch);
        player.setYHeadRot(0f);
        return player;
    }

    /// A connection that throws every outgoing packet away instead of queueing it.
    private static final class QuietListener extends ServerGamePacketListenerImpl {
        QuietListener(MinecraftServer server, Connection connection, ServerPlayer player, CommonListenerCookie cookie) {
            super(server, connection, player, cookie);
        }

        /**
         * Dropping packets here keeps nothing queued on the embedded channel during the test.
         */
        @Override
        public void send(Packet<?> packet) {
        }

        /**
         * The overload with a listener also does nothing, so the listener is never notified.
         */
        public void send(Packet<?> packet, PacketSendListener listener) {
        }

        /// Closes the in-memory channel behind this connection.
        private void closeChannel() {
            connection.channel().close();
        }
    }

    /**
     * Covers relative x and z 0 through 8 at y 0, so the player at (4.5, 1, 1.5) and the pig at
     * (4.5, 1, 4.5) both stand on stone.
     */
    private static void floor(GameTestHelper helper) {
        for (int x = 0; x < 9; x++) {
            for (int z = 0; z < 9; z++) {
                helper.setBlock(new BlockPos(x, 0, z), Blocks.STONE);
            }
        }
    }

    /**
     * Level 1 with the skill learned and CP activated is all the start path needs in these tests;
     * the returned skill is the one passed to SkillContexts.start.
     */
    private static Skill setUp(ServerPlayer player) {
        AbilityData ability = AbilityData.get(player);
        ability.setCategory(Meltdowner.ID);
        ability.setLevel(1);
        Skill bomb = Meltdowner.ELECTRON_BOMB.get();
        ability.learnSkill(bomb.getId());
        CPData.get(player).setActivated(player, true);
        return bomb;
    }

    /**
     * helper.fail throws, so a test stops at its first failed condition.
     */
    private static void check(GameTestHelper helper, boolean condition, String message) {
        if (!condition) {
            helper.fail(message);
        }
    }

    /// Takes the test player out of the level and closes its channel, then passes the test.
    private static void succeed(GameTestHelper helper, ServerPlayer player) {
        ((QuietListener) player.connection).closeChannel();
        // Discarding removes the player from the level so it does not outlive the test.
        player.discard();
        helper.succeed();
    }

    @GameTest(template = EMPTY)
    public static void electronBombIsRegisteredAndParentsRadIntensify(GameTestHelper helper) {
        Skill bomb = Meltdowner.ELECTRON_BOMB.get();
        check(helper, bomb.getCategoryId().equals(Meltdowner.ID), "belongs to meltdowner");
        check(helper, bomb.getLevel() == 1 && bomb.canControl(), "level 1, controllable");
        check(helper, bomb.getParent().isEmpty(), "root of the tree");
        check(helper, bomb.getGuiX() == 15 && bomb.getGuiY() == 45, "tree position should be 15, 45");
        check(helper, AbilityRegistries.SKILL_REGISTRY.containsKey(bomb.getId()), "present in the skill registry");

        Skill rad = Meltdowner.RAD_INTENSIFY.get();
        check(helper, rad.getParent().isPresent()
                && rad.getParent().get().skill().equals(bomb.getId())
                && Math.abs(rad.getParent().get().minExp() - 0.5f) < EPS,
                "rad intensify parent: electron bomb (0.5)");
        // Registry integer ids follow registration order, so comparing them checks that the bomb
        // was registered first.
        check(helper, AbilityRegistries.SKILL_REGISTRY.getId(bomb) < AbilityRegistries.SKILL_REGISTRY.getId(rad),
                "electron bomb is registered before rad intensify");
        helper.succeed();
    }

    @GameTest(template = EMPTY)
    public static void bombHurtsZombieInFrontAfterEighteenTicksForFree(GameTestHelper helper) {
        floor(helper);
        ServerPlayer player = player(helper, 20f, 0);
        Skill bomb = setUp(player);
        Pig target = helper.spawnWithNoFreeWill(EntityType.PIG, new Vec3(4.5, 1, 4.5));
        float before = target.getHealth();
        CPData cp = CPData.get(player);
        float cpBefore = cp.getCP();

        // Context id 1 is arbitrary here, as the bomb's context ends immediately.
        check(helper, SkillContexts.start(player, 1, bomb) == StartResult.OK, "start should be accepted");
        check(helper, SkillContexts.active(player).isEmpty(), "context ends right away");
        check(helper, Math.abs(cp.getCP() - cpBefore) < EPS && cp.getOverload() == 0f, "free: no CP, no overload");
        check(helper, CooldownData.get(player).isInCooldown(bomb.getId()), "cooldown set on click");
        // pendingCount is static and counts shots from every player, so shots from other running
        // tests may be included; hence at least one rather than exactly one.
        check(helper, ElectronBombShots.pendingCount() >= 1, "the shot is pending");
        check(helper, target.getHealth() == before, "no damage at click time");

        // Three ticks before the ball fires.
        helper.runAfterDelay(ElectronBombRules.fireTick(0f) - 3, () ->
                check(helper, target.getHealth() == before, "no damage before the ball fires"));

        // Two ticks past the fire tick at exp 0 leaves a margin for the ball to land.
        helper.runAfterDelay(ElectronBombRules.fireTick(0f) + 2, () -> {
            // The 5.5 threshold accepts a hit of about 6 health despite float rounding.
            check(helper, target.getHealth() <= before - 5.5f,
                    "target should lose ~6 health, had " + before + " now " + target.getHealth());
            check(helper, Math.abs(cp.getCP() - cpBefore) < EPS && cp.getOverload() == 0f, "still free");
            float exp = AbilityData.get(player).getSkillExp(bomb.getId());
            // A single hit at exp 0 raises the skill's exp from 0 to 0.005.
            check(helper, Math.abs(exp - 0.005f) < 1e-6f, "hit gives 0.005 exp, was " + exp);
            succeed(helper, player);
        });
    }

    @GameTest(template = EMPTY)
    public static void shotIntoTheAirGivesNoExp(GameTestHelper helper) {
        floor(helper);
        // Forty blocks up and pitched straight up: the shot hits nothing.
        ServerPlayer player = player(helper, -90f, 40);
        Skill bomb = setUp(player);

        // Pitched straight up from y 41, the ball has nothing in its path, unlike the pig test.
        check(helper, SkillContexts.start(player, 1, bomb) == StartResult.OK, "start should be accepted");
        helper.runAfterDelay(ElectronBombRules.fireTick(0f) + 2, () -> {
            check(helper, AbilityData.get(player).getSkillExp(bomb.getId()) == 0f,
                    "no exp when nothing is hit");
            succeed(helper, player);
        });
    }

    @GameTest(template = EMPTY)
    public static void secondClickIsRejectedByCooldown(GameTestHelper helper) {
        floor(helper);
        ServerPlayer player = player(helper, -90f, 40);
        Skill bomb = setUp(player);

        check(helper, SkillContexts.start(player, 1, bomb) == StartResult.OK, "first click accepted");
        check(helper, CooldownData.get(player).isInCooldown(bomb.getId()), "cooldown set");
        // validateStart only checks the start conditions, so the second click starts no second
        // context.
        StartResult second = SkillContexts.validateStart(player, bomb);
        check(helper, second == StartResult.COOLDOWN, "second click should hit cooldown, was " + second);
        succeed(helper, player);
    }

    @GameTest(template = EMPTY)
    public static void deadPlayerCancelsThePendingShot(GameTestHelper helper) {
        floor(helper);
        ServerPlayer player = player(helper, 20f, 0);
        Skill bomb = setUp(player);
        Pig target = helper.spawnWithNoFreeWill(EntityType.PIG, new Vec3(4.5, 1, 4.5));
        float before = target.getHealth();

        check(helper, SkillContexts.start(player, 1, bomb) == StartResult.OK, "start should be accepted");
        // Health is zeroed and die is called so the player is dead well before the fire tick; the
        // unchanged pig health shows the pending shot was dropped.
        player.setHealth(0f);
        player.die(player.damageSources().generic());

        helper.runAfterDelay(ElectronBombRules.fireTick(0f) + 2, () -> {
            check(helper, target.getHealth() == before, "a dead caster must not shoot");
            succeed(helper, player);
        });
    }
}
