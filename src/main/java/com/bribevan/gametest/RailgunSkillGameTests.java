/*
 * GameTests that run the railgun skill on a live server level and check its results. Each test
 * builds a fake player with a connection that drops all packets. It gives the player the
 * Electromaster category, level 4, the railgun skill and activated CP, then drives the skill
 * through SkillContexts start, tick and key-up calls. Coin tests poll every tick until the thrown
 * coin reaches a target age and press once, using flag or phase arrays so each check runs only
 * once. Iron and beam tests tick the context in one go, and tunnel tests call breakTunnel
 * directly, with mobGriefing set for the call and restored afterwards.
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
import com.bribevan.ability.electromaster.RailgunRules;
import com.bribevan.ability.electromaster.RailgunSkill;
import com.bribevan.entity.CoinEntity;
import com.bribevan.network.SkillContextActionPayload;
import com.bribevan.registry.ModItems;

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
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Railgun skill end-to-end on a real server: its place in the skill tree, coin
 * shots inside and outside the QTE window, iron mode, the beam hitting mobs and
 * the tunnel it breaks through blocks.
 *
 * <p>mobGriefing is switched off around most shots so the beam leaves the test
 * blocks alone.
 */
@GameTestHolder("bribevan")
@PrefixGameTestTemplate(false)
public class RailgunSkillGameTests {

    /**
     * Template name used by every test; with class prefixing turned off on this class, the name is
     * used as it stands.
     */
    private static final String EMPTY = "empty";
    /**
     * Tolerance for float comparisons of CP, overload and dependency minimum exp, which may not be
     * exact.
     */
    private static final float EPS = 1.0E-3F;
    /**
     * Coin age in ticks at which the tests expect isInQteWindow() to be true and press inside the
     * window.
     */
    private static final int WINDOW_AGE = 26;
    /**
     * Coin age in ticks for the early press, which the test checks is still outside the window.
     */
    private static final int EARLY_AGE = 5;

    /**
     * Builds a server player that is not backed by a real client; a random UUID gives each call
     * its own profile, so several tests can add players to the same level.
     */
    private static ServerPlayer player(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        MinecraftServer server = level.getServer();
        CommonListenerCookie cookie = CommonListenerCookie.createInitial(
            new GameProfile(UUID.randomUUID(), "test-railgun-player"), false);
        ServerPlayer player = new ServerPlayer(server, level, cookie.gameProfile(), cookie.clientInformation());
        // Registering the Connection as a handler of an in-memory EmbeddedChannel gives it a
        // channel without any network socket.
        Connection connection = new Connection(PacketFlow.SERVERBOUND);
        new EmbeddedChannel(connection);
        // The listener is swapped in before addNewPlayer, so any packets sent when the player
        // joins already go to the no-op send.
        player.connection = new QuietListener(server, connection, player, cookie);
        level.addNewPlayer(player);
        // Relative (4.5, 1.0, 1.5) is the centre of floor column x 4, z 1, standing on the stone
        // at y 0; absoluteVec maps it into the test structure's coordinates. Yaw 0 faces +z,
        // toward the walls the tunnel tests build at z 3 and 4.
        Vec3 spawn = helper.absoluteVec(new Vec3(4.5, 1.0, 1.5));
        player.moveTo(spawn.x, spawn.y, spawn.z, 0.0F, 0.0F);
        player.setYHeadRot(0.0F);
        return player;
    }

    /** A GameTest player has a fake connection; sending must be a no-op. */
    private static final class QuietListener extends ServerGamePacketListenerImpl {
        /**
         * Passes everything straight to the vanilla listener; only sending is changed.
         */
        QuietListener(MinecraftServer server, Connection conn, ServerPlayer player, CommonListenerCookie cookie) {
            super(server, conn, player, cookie);
        }

        /**
         * Both send overloads have empty bodies, so nothing ever reaches the embedded channel.
         */
        @Override public void send(Packet<?> packet) {}

        public void send(Packet<?> packet, PacketSendListener listener) {}
    }

    /**
     * Lays a 9 by 9 stone floor at relative y 0, covering x and z 0 to 8, so the player and the
     * zombies stand on blocks that later checks expect to survive.
     */
    private static void floor(GameTestHelper helper) {
        for (int x = 0; x < 9; x++) {
            for (int z = 0; z < 9; z++) {
                helper.setBlock(new BlockPos(x, 0, z), Blocks.STONE);
            }
        }
    }

    /**
     * Readies the player for the railgun: it sets the category and level, learns the skill and
     * switches CP on, and the iron_mode tag unlocks iron ammo. Returns the registered skill
     * instance so tests can pass it to SkillContexts and read its id.
     */
    private static RailgunSkill setUpRailgun(ServerPlayer player) {
        AbilityData ability = AbilityData.get(player);
        ability.setCategory(Electromaster.ID);
        ability.setLevel(4);
        RailgunSkill railgun = Electromaster.RAILGUN.get();
        ability.learnSkill(railgun.getId());
        CPData.get(player).setActivated(player, true);
        // Unlocks the iron ammo mode for the tests.
        player.addTag("bribevan.iron_mode");
        return railgun;
    }

    /**
     * Pitch -90 points straight up, so coin shots fired after this aim at the open sky and hit
     * nothing.
     */
    private static void lookUp(ServerPlayer player) {
        player.moveTo(player.getX(), player.getY(), player.getZ(), 0.0F, -90.0F);
    }

    /**
     * Saves the current mobGriefing value, sets the new one, runs the action and restores the old
     * value in finally. helper.fail throws, so a failed check inside the action cannot leave the
     * rule changed for later tests on the same level.
     */
    private static void withMobGriefing(GameTestHelper helper, boolean value, Runnable action) {
        GameRules.BooleanValue rule = helper.getLevel().getGameRules().getRule(GameRules.RULE_MOBGRIEFING);
        boolean original = rule.get();
        try {
            rule.set(value, helper.getLevel().getServer());
            action.run();
        } finally {
            rule.set(original, helper.getLevel().getServer());
        }
    }

    /**
     * A lambda cannot assign a local variable, so the result comes out through a one-element
     * array. The start runs with mobGriefing off because it may fire a coin shot at once.
     */
    private static StartResult start(GameTestHelper helper, ServerPlayer player, int slot, Skill skill) {
        StartResult[] out = new StartResult[1];
        withMobGriefing(helper, false, () -> out[0] = SkillContexts.start(player, slot, skill));
        return out[0];
    }

    /**
     * helper.fail throws, so the first false check ends the test and later checks do not run.
     */
    private static void check(GameTestHelper helper, boolean ok, String message) {
        if (!ok) {
            helper.fail(message);
        }
    }

    /**
     * A cooldown on the skill is the tests' sign that a shot really went off.
     */
    private static boolean fired(ServerPlayer player, Skill skill) {
        return CooldownData.get(player).isInCooldown(skill.getId());
    }

    /**
     * Checks the tree metadata: level 4, parent thunder_bolt at min exp 0.3, exactly one extra
     * dependency mag_manip at 1.0, and GUI position 164, 59.
     */
    @GameTest(template = EMPTY)
    public static void railgunIsRegisteredInTheTree(GameTestHelper helper) {
        RailgunSkill railgun = Electromaster.RAILGUN.get();
        check(helper, railgun.getLevel() == 4, "level should be 4");
        check(helper, railgun.getParent().isPresent()
                && railgun.getParent().get().skill().equals(Electromaster.THUNDER_BOLT.getId())
                && Math.abs(railgun.getParent().get().minExp() - 0.30F) < EPS,
            "parent should be thunder_bolt (0.3)");
        check(helper, railgun.getExtraDependencies().size() == 1
                && railgun.getExtraDependencies().get(0).skill().equals(Electromaster.MAG_MANIP.getId())
                && Math.abs(railgun.getExtraDependencies().get(0).minExp() - 1.0F) < EPS,
            "dependency should be mag_manip (1.0)");
        check(helper, railgun.getGuiX() == 164 && railgun.getGuiY() == 59, "tree position should be 164, 59");
        helper.succeed();
    }

    @GameTest(template = EMPTY)
    public static void coinShotInsideTheWindowFires(GameTestHelper helper) {
        floor(helper);
        ServerPlayer player = player(helper);
        RailgunSkill railgun = setUpRailgun(player);
        lookUp(player);

        CoinEntity coin = CoinEntity.spawn(player, true);
        CPData cp = CPData.get(player);
        float cpBefore = cp.getCP();

        // The flag makes the press happen only on the first tick where the coin's age reaches 26;
        // the callback returns early on every other tick.
        boolean[] done = {false};
        helper.onEachTick(() -> {
            if (done[0] || coin.getAge() < WINDOW_AGE) {
                return;
            }
            done[0] = true;
            check(helper, coin.isInQteWindow(), "coin should be in the strict window at age " + coin.getAge());
            check(helper, start(helper, player, 1, railgun) == StartResult.OK, "start should be accepted");
            check(helper, coin.isRemoved(), "the coin must be consumed by the shot");
            check(helper, fired(player, railgun), "cooldown should be set after a shot");
            // The expected drops are the rule costs for argument 0.0, so the check follows
            // RailgunRules if those costs change.
            check(helper, Math.abs(cp.getCP() - (cpBefore - RailgunRules.cpCost(0.0F))) < EPS,
                "CP should drop by 200, was " + cpBefore + " -> " + cp.getCP());
            check(helper, Math.abs(cp.getOverload() - RailgunRules.overloadCost(0.0F)) < EPS,
                "overload should be 180, was " + cp.getOverload());
            float exp = AbilityData.get(player).getSkillExp(railgun.getId());
            // A tight tolerance: a shot that hits nothing must give exactly 0.005 exp.
            check(helper, Math.abs(exp - 0.005F) < 1.0E-6F,
                "shot at nothing gives 0.005, was " + exp);
            // The coin was used up by the shot, so nothing may be put back in the main hand.
            check(helper, player.getMainHandItem().isEmpty(), "a consumed coin is not returned");
            helper.succeed();
        });
    }

    /** Spending the single attempt early turns a later window press into nothing. */
    @GameTest(template = EMPTY)
    public static void coinShotOutsideTheWindowSpendsTheOnlyAttempt(GameTestHelper helper) {
        floor(helper);
        ServerPlayer player = player(helper);
        RailgunSkill railgun = setUpRailgun(player);
        lookUp(player);

        CoinEntity coin = CoinEntity.spawn(player, true);
        float cpBefore = CPData.get(player).getCP();
        // The phase goes 0 while waiting for age 5, 1 while waiting for the window and 2 when
        // done; in phase 2 neither branch matches, so no check runs twice.
        int[] phase = {0};
        helper.onEachTick(() -> {
            if (phase[0] == 0 && coin.getAge() >= EARLY_AGE) {
                phase[0] = 1;
                check(helper, !coin.isInQteWindow(4), "age 5 is before the window");
                check(helper, start(helper, player, 1, railgun) == StartResult.OK, "start itself is accepted");
                check(helper, coin.isAttemptSpent(), "an early press spends the attempt");
                check(helper, !coin.isRemoved(), "an early press must not consume the coin");
                check(helper, !fired(player, railgun), "an early press must not fire");
            } else if (phase[0] == 1 && coin.getAge() >= WINDOW_AGE) {
                phase[0] = 2;
                check(helper, coin.isInQteWindow(), "coin should now be in the window");
                // The second press uses slot 2, a different slot from the early press.
                check(helper, start(helper, player, 2, railgun) == StartResult.OK, "second start is accepted");
                check(helper, !coin.isRemoved(), "the second press must not consume the coin either");
                check(helper, !fired(player, railgun), "only one attempt per coin: no shot");
                // Exact equality on purpose, because no CP at all may be spent.
                check(helper, CPData.get(player).getCP() == cpBefore, "nothing should be spent");
                // Both presses must have left no live context behind.
                check(helper, SkillContexts.active(player).isEmpty(), "contexts should have terminated");
                helper.succeed();
            }
        });
    }

    /** Without CP the shot fails, and once the coin is gone it comes back to the hand. */
    @GameTest(template = EMPTY)
    public static void coinShotWithoutCpKeepsTheCoin(GameTestHelper helper) {
        floor(helper);
        ServerPlayer player = player(helper);
        RailgunSkill railgun = setUpRailgun(player);
        lookUp(player);
        CPData cp = CPData.get(player);
        // Drains CP before the coin is thrown, so the press in the window lacks the CP for a shot.
        cp.consumeWithForce(player, 0.0F, cp.getCP() - 100.0F);
        CoinEntity coin = CoinEntity.spawn(player, true);

        boolean[] pressed = {false};
        helper.onEachTick(() -> {
            if (!pressed[0] && coin.getAge() >= WINDOW_AGE) {
                pressed[0] = true;
                check(helper, start(helper, player, 1, railgun) == StartResult.OK, "start itself is accepted");
                check(helper, !coin.isRemoved(), "without CP the coin must not be consumed");
                check(helper, !fired(player, railgun), "without CP there is no shot");
                check(helper, AbilityData.get(player).getSkillExp(railgun.getId()) == 0.0F, "no exp without a shot");
            } else if (pressed[0] && coin.isRemoved()) {
                check(helper, player.getMainHandItem().is(ModItems.COIN.get()),
                    "the unused coin should come back to the hand");
                helper.succeed();
            }
        });
    }

    @GameTest(template = EMPTY)
    public static void ironModeIsLockedWithoutTheBauble(GameTestHelper helper) {
        floor(helper);
        ServerPlayer player = player(helper);
        RailgunSkill railgun = setUpRailgun(player);
        lookUp(player);
        // Three ingots in hand, with the unlock tag removed, so the test reaches the locked state
        // even though setUpRailgun unlocked it.
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.IRON_INGOT, 3));
        player.removeTag("bribevan.iron_mode");
        check(helper, !RailgunSkill.ironModeUnlocked(player), "iron mode must be locked for now");

        withMobGriefing(helper, false, () -> {
            SkillContexts.start(player, 1, railgun);
            // Holding the button must never fire while the mode is locked.
            for (int t = 0; t < 25; t++) {
                SkillContexts.tick(player);
            }
        });
        check(helper, !fired(player, railgun), "must not fire with iron while the mode is locked");
        // The stack must still hold exactly 3 ingots.
        check(helper, player.getMainHandItem().getCount() == 3, "no ingot must be spent");
        helper.succeed();
    }

    @GameTest(template = EMPTY)
    public static void ironModeReleasedEarlyOrEmptyHandSpendsNothing(GameTestHelper helper) {
        floor(helper);
        ServerPlayer player = player(helper);
        RailgunSkill railgun = setUpRailgun(player);
        lookUp(player);
        float cpBefore = CPData.get(player).getCP();

        // Empty hand: the context dies immediately, nothing is consumed.
        check(helper, start(helper, player, 1, railgun) == StartResult.OK, "start itself is accepted");
        // With nothing in hand the start is still accepted, but no context may stay active.
        check(helper, SkillContexts.active(player).isEmpty(), "nothing to shoot: context ends at once");

        // Held but released early: no shot, the iron survives.
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.IRON_BLOCK, 1));
        withMobGriefing(helper, false, () -> {
            SkillContexts.start(player, 2, railgun);
            for (int t = 0; t < 10; t++) {
                SkillContexts.tick(player);
            }
            SkillContexts.handleAction(player, 2, SkillContextActionPayload.Action.KEY_UP);
        });
        // An early release must leave no cooldown, keep the block in hand and spend no CP.
        check(helper, !fired(player, railgun), "released early: no shot");
        check(helper, player.getMainHandItem().getCount() == 1, "released early: the iron block stays");
        check(helper, CPData.get(player).getCP() == cpBefore, "nothing should be spent");
        helper.succeed();
    }

    @GameTest(template = EMPTY)
    public static void beamKillsZombieInLineAndSparesOthers(GameTestHelper helper) {
        floor(helper);
        ServerPlayer player = player(helper);
        RailgunSkill railgun = setUpRailgun(player);

        // spawnWithNoFreeWill gives the zombies no AI, so they stay where they spawn. The zombie
        // aside sits at (0.5, 0.5), which is sqrt(4² + 4²), about 5.66 blocks, horizontally from
        // the beam's vertical axis at (4.5, 4.5).
        Zombie inLine = (Zombie) helper.spawnWithNoFreeWill(EntityType.ZOMBIE, new Vec3(4.5, 1.0, 4.5));
        Zombie aside = (Zombie) helper.spawnWithNoFreeWill(EntityType.ZOMBIE, new Vec3(0.5, 1.0, 0.5));
        // Stand above the zombie in line and look straight down at it.
        Vec3 above = helper.absoluteVec(new Vec3(4.5, 4.0, 4.5));
        // Pitch 90 points straight down, so the beam runs down the column x 4.5, z 4.5 through the
        // zombie below.
        player.moveTo(above.x, above.y, above.z, 0.0F, 90.0F);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.IRON_INGOT, 1));
        // The aside zombie's health is saved so any damage at all can be detected.
        float asideBefore = aside.getHealth();

        withMobGriefing(helper, false, () -> {
            SkillContexts.start(player, 1, railgun);
            // Twenty ticks run within a single server tick, so the checks right after see the
            // finished shot.
            for (int t = 0; t < 20; t++) {
                SkillContexts.tick(player);
            }
        });

        check(helper, fired(player, railgun), "the shot should have happened");
        check(helper, inLine.isDeadOrDying(),
            "60 damage should kill the zombie in line, health " + inLine.getHealth());
        check(helper, aside.getHealth() == asideBefore, "a zombie 5.6 blocks off the axis must not be hit");
        float exp = AbilityData.get(player).getSkillExp(railgun.getId());
        // Hitting a mob must give exactly 0.01 exp, twice the exp of a shot at nothing.
        check(helper, Math.abs(exp - 0.01F) < 1.0E-6F,
            "hitting a mob gives 0.01, was " + exp);
        // mobGriefing was off, so the floor under the target must stay.
        check(helper, helper.getBlockState(new BlockPos(4, 0, 4)).is(Blocks.STONE),
            "with mobGriefing off the floor must stay");
        helper.succeed();
    }

    /**
     * Builds a 3 by 3 wall, x 3 to 5 and y 1 to 3, at the given z. The player's eye sits about
     * 1.62 above y 1 at x 4.5, so the view ray hits the centre block (4, 2, z).
     */
    private static void stoneWall(GameTestHelper helper, int z, Block block) {
        for (int x = 3; x <= 5; x++) {
            for (int y = 1; y <= 3; y++) {
                helper.setBlock(new BlockPos(x, y, z), block);
            }
        }
    }

    /**
     * Calls breakTunnel with the energy for argument 0.0 and the given step count, and returns the
     * number of blocks it broke.
     */
    private static int tunnel(ServerPlayer player, RailgunSkill railgun, int steps) {
        // Traces the tunnel from the eye position along the view direction.
        return railgun.breakTunnel(player, player.getEyePosition(),
            player.getViewVector(1.0F), RailgunRules.energy(0.0F), steps);
    }

    @GameTest(template = EMPTY)
    public static void tunnelBreaksStoneInFront(GameTestHelper helper) {
        floor(helper);
        stoneWall(helper, 3, Blocks.STONE);
        ServerPlayer player = player(helper);
        RailgunSkill railgun = setUpRailgun(player);

        // Stand in front of the wall and look at it: the whole 3x3 patch must go.
        int[] broken = {0};
        // mobGriefing is on here, so all nine wall blocks should break; broken must be at least 9.
        withMobGriefing(helper, true, () -> broken[0] = tunnel(player, railgun, 3));
        check(helper, broken[0] >= 9, "the whole wall should break, broke " + broken[0]);
        for (int x = 3; x <= 5; x++) {
            for (int y = 1; y <= 3; y++) {
                check(helper, helper.getBlockState(new BlockPos(x, y, 3)).isAir(),
                    "stone at " + x + "," + y + ",3 should be gone");
            }
        }
        // The floor at (4, 0, 1), under the player, must not be part of the tunnel.
        check(helper, helper.getBlockState(new BlockPos(4, 0, 1)).is(Blocks.STONE), "floor under the player stays");
        helper.succeed();
    }

    @GameTest(template = EMPTY)
    public static void tunnelDoesNothingWithoutMobGriefing(GameTestHelper helper) {
        floor(helper);
        stoneWall(helper, 3, Blocks.STONE);
        ServerPlayer player = player(helper);
        RailgunSkill railgun = setUpRailgun(player);

        // The count starts at -1, so a value of 0 proves the call ran and broke nothing.
        int[] broken = {-1};
        withMobGriefing(helper, false, () -> broken[0] = tunnel(player, railgun, 3));
        check(helper, broken[0] == 0, "nothing should break, broke " + broken[0]);
        check(helper, helper.getBlockState(new BlockPos(4, 2, 3)).is(Blocks.STONE), "the wall must stay");
        helper.succeed();
    }

    @GameTest(template = EMPTY)
    public static void tunnelStopsAtBedrock(GameTestHelper helper) {
        floor(helper);
        // Bedrock wall at x 1-7 in front of the stone wall.
        for (int x = 1; x <= 7; x++) {
            for (int y = 0; y <= 4; y++) {
                helper.setBlock(new BlockPos(x, y, 3), Blocks.BEDROCK);
            }
        }
        stoneWall(helper, 4, Blocks.STONE);
        ServerPlayer player = player(helper);
        RailgunSkill railgun = setUpRailgun(player);

        withMobGriefing(helper, true, () -> tunnel(player, railgun, 3));
        // The bedrock must stay, and the stone behind it must stay too, so the tunnel stops at
        // bedrock instead of passing through it.
        check(helper, helper.getBlockState(new BlockPos(4, 2, 3)).is(Blocks.BEDROCK), "bedrock is unbreakable");
        // The stone behind the bedrock must stay.
        for (int x = 3; x <= 5; x++) {
            for (int y = 1; y <= 3; y++) {
                check(helper, helper.getBlockState(new BlockPos(x, y, 4)).is(Blocks.STONE),
                    "stone behind bedrock at " + x + "," + y + " must stay");
            }
        }
        helper.succeed();
    }
}
