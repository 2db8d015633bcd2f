/*
 * Game tests that run the flashing skill through SkillContexts on fake server players, then
 * compare position, CP, overload, exp and cooldown against the FlashingRules values taken at 0.0F.
 * Each player test lays a stone floor, builds a player whose listener drops outgoing packets, and
 * calls setUp. It then calls startMode before any ticks or jumps, because those calls reach the
 * context opened under the same ID. CLEANUP is the only state the tests share. Players register
 * their removal there, and both a failing check and the end of each player test empty it through
 * removePlayers.
 */
package com.bribevan.gametest;

import com.mojang.authlib.GameProfile;
import com.bribevan.ability.AbilityRegistries;
import com.bribevan.ability.Category;
import com.bribevan.ability.Skill;
import com.bribevan.ability.common.SafeTeleport;
import com.bribevan.ability.context.SkillContexts;
import com.bribevan.ability.context.StartResult;
import com.bribevan.ability.data.AbilityData;
import com.bribevan.ability.data.CPData;
import com.bribevan.ability.data.CooldownData;
import com.bribevan.ability.teleporter.FlashingRules;
import com.bribevan.ability.teleporter.FlashingSkill;
import com.bribevan.ability.teleporter.Teleporter;
import com.bribevan.network.SkillContextActionPayload;

import io.netty.channel.embedded.EmbeddedChannel;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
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
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Game tests for the flashing skill: registration, the start cost/overload, the
 * early key release, the jump teleport with its paid cost, the wall stop, the
 * jump without room, and the timer and termination cooldowns.
 */
@GameTestHolder("bribevan")
@PrefixGameTestTemplate(false)
public class FlashingGameTests {
    private static final String EMPTY = "empty";
    private static final String TALL = "tall";
    /**
     * Context id passed to every start, action, tick and client message, so all of them address
     * the one context a test opens.
     */
    private static final int ID = 1;
    /**
     * Tolerance for the float CP and overload comparisons, where the rule values are computed and
     * not exact.
     */
    private static final float EPS = 0.01F;
    /**
     * Removes the players created by the running test from the level and closes their channels.
     */
    private static final List<Runnable> CLEANUP = new ArrayList<>();

    /**
     * Runs every pending removal and then clears the list, so a second call finds nothing and does
     * no harm.
     */
    private static void removePlayers() {
        CLEANUP.forEach(Runnable::run);
        CLEANUP.clear();
    }

    /**
     * `at` is relative to the test structure and is turned into world coordinates before the move;
     * the yaw is also written to the head so the view used by the skill matches the body. Each
     * player gets a fresh random UUID, so names need not be unique.
     */
    private static ServerPlayer player(GameTestHelper helper, String name, Vec3 at, float yaw, float pitch) {
        ServerLevel level = helper.getLevel();
        MinecraftServer server = level.getServer();
        CommonListenerCookie cookie = CommonListenerCookie.createInitial(new GameProfile(UUID.randomUUID(), name), false);
        ServerPlayer player = new ServerPlayer(server, level, cookie.gameProfile(), cookie.clientInformation());
        // A serverbound Connection wrapped in an EmbeddedChannel gives the player a working
        // channel with no real network behind it.
        Connection connection = new Connection(PacketFlow.SERVERBOUND);
        EmbeddedChannel channel = new EmbeddedChannel(connection);
        player.connection = new QuietListener(server, connection, player, cookie);
        level.addNewPlayer(player);
        // Removal and channel close are queued here so that both a failed check and a finished
        // test leave no players in the level.
        CLEANUP.add(() -> {
            level.removePlayerImmediately(player, Entity.RemovalReason.DISCARDED);
            channel.close();
        });
        Vec3 pos = helper.absoluteVec(at);
        player.moveTo(pos.x, pos.y, pos.z, yaw, pitch);
        player.setYHeadRot(yaw);
        return player;
    }

    /**
     * Both send overloads do nothing, so packets the server sends to the fake player are dropped
     * instead of passing through the embedded channel.
     */
    private static final class QuietListener extends ServerGamePacketListenerImpl {
        QuietListener(MinecraftServer server, Connection connection, ServerPlayer player,
                      CommonListenerCookie cookie) {
            super(server, connection, player, cookie);
        }

        @Override
        public void send(Packet<?> packet) {
        }

        @Override
        public void send(Packet<?> packet, PacketSendListener listener) {
        }
    }

    /**
     * Cleanup runs before fail because fail ends the test at once, and the players would otherwise
     * stay in the level for the tests that follow.
     */
    private static void check(GameTestHelper helper, boolean condition, String message) {
        if (!condition) {
            removePlayers();
            helper.fail(message);
        }
    }

    /**
     * Stone covers x and z from 0 to 8 at relative y 0, so a player placed at y 1.0 stands on it.
     */
    private static void floor(GameTestHelper helper) {
        for (int x = 0; x < 9; x++) {
            for (int z = 0; z < 9; z++) {
                helper.setBlock(new BlockPos(x, 0, z), Blocks.STONE);
            }
        }
    }

    /**
     * Sets the teleporter category at level 5, learns the skill, activates CP and refills it, so
     * every test starts from full CP and freshly learned exp.
     */
    private static Skill setUp(ServerPlayer player) {
        AbilityData ability = AbilityData.get(player);
        ability.setCategory(Teleporter.ID);
        ability.setLevel(5);
        Skill skill = Teleporter.FLASHING.get();
        ability.learnSkill(skill.getId());
        CPData cp = CPData.get(player);
        cp.setActivated(player, true);
        cp.recoverAll();
        return skill;
    }

    private static void startMode(GameTestHelper helper, ServerPlayer player, Skill skill) {
        // Any result other than OK fails the test here, which stops the follow-up calls from
        // running against a context that was never opened.
        check(helper, SkillContexts.start(player, ID, skill) == StartResult.OK, "start should be accepted");
        // key directly up - a short tap, the mode has to survive it
        SkillContexts.handleAction(player, ID, SkillContextActionPayload.Action.KEY_UP);
    }

    /**
     * Each iteration sends KEEP_ALIVE before advancing the contexts, so the mode counts as held on
     * every tick; the timer test relies on exactly maxTicks iterations.
     */
    private static void tick(ServerPlayer player, int ticks) {
        for (int i = 0; i < ticks; i++) {
            SkillContexts.handleAction(player, ID, SkillContextActionPayload.Action.KEEP_ALIVE);
            SkillContexts.tick(player);
        }
    }

    /**
     * Builds the same message a client sends, with the direction stored under "dir" as its numeric
     * id.
     */
    private static void jump(ServerPlayer player, FlashingRules.Dir dir) {
        CompoundTag data = new CompoundTag();
        data.putInt("dir", dir.id());
        SkillContexts.handleClientMessage(player, ID, "jump", data);
    }

    /**
     * True only if an active context is a FlashingContext that reports started, so a context that
     * is present but not started counts as dead.
     */
    private static boolean modeAlive(ServerPlayer player) {
        return SkillContexts.active(player).snapshot().stream().anyMatch(ctx ->
                ctx instanceof FlashingSkill.FlashingContext flashing && flashing.isStarted());
    }

    /**
     * Creates no player, so nothing has to be removed before succeed.
     */
    @GameTest(template = EMPTY)
    public static void flashingIsRegisteredAtLevel5(GameTestHelper helper) {
        Skill skill = Teleporter.FLASHING.get();
        check(helper, skill.getId().equals(Teleporter.skillId("flashing")), "id " + skill.getId());
        check(helper, skill.getCategoryId().equals(Teleporter.ID), "belongs to teleporter");
        check(helper, skill.getLevel() == 5 && skill.canControl(), "level 5, controllable");
        // An empty parent maps to false and fails; otherwise the parent must be shift_tp with
        // minExp within 1e-6 of 0.8.
        check(helper, skill.getParent()
                .map(p -> p.skill().equals(Teleporter.SHIFT_TP_ID) && Math.abs(p.minExp() - 0.8F) < 1.0e-6F)
                .orElse(false), "parent: shift_tp 0.8");
        check(helper, skill.getGuiX() == 220 && skill.getGuiY() == 20, "tree position should be 220, 20");
        check(helper, skill.getIcon().getPath().equals("textures/skill/teleporter/flashing.png"),
                "icon " + skill.getIcon());
        // registered after space_fluct
        check(helper, AbilityRegistries.SKILL_REGISTRY.getId(Teleporter.SPACE_FLUCT.get())
                        < AbilityRegistries.SKILL_REGISTRY.getId(skill),
                "registered after space fluct");
        check(helper, Teleporter.CATEGORY.get().getSkills().contains(skill), "listed in the category");
        helper.succeed();
    }

    @GameTest(template = EMPTY)
    public static void startingChargesAndOpensTheMode(GameTestHelper helper) {
        floor(helper);
        ServerPlayer player = player(helper, "test-flash-start", new Vec3(4.5, 1.0, 4.5), 0.0F, 0.0F);
        Skill skill = setUp(player);
        CPData cp = CPData.get(player);
        // CP is read before startMode so the difference is the start cost alone.
        float cpBefore = cp.getCP();
        startMode(helper, player, skill);
        check(helper, Math.abs((cpBefore - cp.getCP()) - FlashingRules.startCp(0.0F)) < EPS,
                "pays 80 CP, paid " + (cpBefore - cp.getCP()));
        check(helper, Math.abs(cp.getOverload() - FlashingRules.startOverload(0.0F)) < EPS,
                "adds 250 overload, was " + cp.getOverload());
        check(helper, modeAlive(player), "releasing the skill key keeps the mode alive");
        // Overload is recorded after the start charge, so the check below only catches decay
        // during the 30 ticks, allowing EPS of float error.
        float overload = cp.getOverload();
        tick(player, 30);
        check(helper, modeAlive(player), "still alive after 30 ticks");
        check(helper, cp.getOverload() >= overload - EPS, "overload does not go down during the mode");
        check(helper, !CooldownData.get(player).isInCooldown(skill.getId()), "no cooldown while the mode lasts");
        removePlayers();
        helper.succeed();
    }

    @GameTest(template = TALL)
    public static void forwardJumpTeleportsTheFullDistance(GameTestHelper helper) {
        floor(helper);
        Vec3 start = new Vec3(0.8, 1.0, 0.8);
        // Yaw -45 faces between +x and +z and pitch -40 looks upward, and the corner start at 0.8,
        // 0.8 leaves the diagonal of the floor ahead.
        ServerPlayer player = player(helper, "test-flash-jump", start, -45.0F, -40.0F);
        Skill skill = setUp(player);
        CPData cp = CPData.get(player);
        // A nonzero fall distance makes the reset to 0 after the jump observable.
        player.fallDistance = 3.0F;
        startMode(helper, player, skill);
        // Read after the start charge, so only the jump cost is measured.
        float cpBefore = cp.getCP();
        jump(player, FlashingRules.Dir.FORWARD);
        // the full jump distance along the view direction
        double[] d = FlashingRules.direction(FlashingRules.Dir.FORWARD, -45.0F, -40.0F);
        // The expected landing point is the absolute start plus the rule direction for this yaw
        // and pitch, scaled by the rule distance; the check allows 1e-3 blocks.
        Vec3 expected = helper.absoluteVec(start).add(new Vec3(d[0], d[1], d[2]).scale(FlashingRules.distance(0.0F)));
        check(helper, player.position().distanceTo(expected) < 1.0e-3,
                "jumps 12 blocks along the view, moved " + player.position().subtract(helper.absoluteVec(start)));
        check(helper, Math.abs((cpBefore - cp.getCP()) - FlashingRules.jumpCp(0.0F)) < EPS,
                "pays 13 CP, paid " + (cpBefore - cp.getCP()));
        // Exp starts at 0 after setUp, so one jump must leave it at 0.002.
        check(helper, Math.abs(AbilityData.get(player).getSkillExp(skill.getId()) - 0.002F) < 1.0e-6F, "+0.002 exp");
        // landing rules: fall distance reset, fall guard while in the air
        check(helper, player.fallDistance == 0.0F, "fall distance reset");
        check(helper, SafeTeleport.isFallGuarded(player), "in the air: fall guarded");
        check(helper, modeAlive(player), "the mode goes on after a jump");
        removePlayers();
        helper.succeed();
    }

    @GameTest(template = EMPTY)
    public static void jumpAgainstAWallStopsInFrontOfIt(GameTestHelper helper) {
        floor(helper);
        // A wall three blocks high across the whole width at z 5, with its near face at z 5.0.
        for (int x = 0; x < 9; x++) {
            for (int y = 1; y <= 3; y++) {
                helper.setBlock(new BlockPos(x, y, 5), Blocks.STONE);
            }
        }
        Vec3 start = new Vec3(4.5, 1.0, 0.5);
        ServerPlayer player = player(helper, "test-flash-wall", start, 0.0F, 0.0F);
        Skill skill = setUp(player);
        startMode(helper, player, skill);
        float cpBefore = CPData.get(player).getCP();
        jump(player, FlashingRules.Dir.FORWARD);
        Vec3 moved = player.position().subtract(helper.absoluteVec(start));
        // The player starts at z 0.5 facing +z (yaw 0) and has a half-width of 0.3, so its centre
        // can reach 5.0 - 0.3 = 4.7, a move of 4.2; the window 4.19 to 4.200001 allows for
        // rounding.
        check(helper, moved.z > 4.19 && moved.z <= 4.200001 && Math.abs(moved.x) < 1.0e-6 && Math.abs(moved.y) < 1.0e-6,
                "stops in front of the wall, moved " + moved);
        check(helper, SafeTeleport.isSafeSpot(helper.getLevel(), player, player.position()), "not inside the wall");
        // Only requires a positive cost, since a shortened jump may not charge the full jumpCp.
        check(helper, cpBefore - CPData.get(player).getCP() > 0.0F, "the jump is paid");
        removePlayers();
        helper.succeed();
    }

    @GameTest(template = EMPTY)
    public static void jumpWithoutRoomDoesNothing(GameTestHelper helper) {
        floor(helper);
        // wall right in front of the player: no room for the player body
        for (int x = 0; x < 9; x++) {
            for (int y = 1; y <= 3; y++) {
                helper.setBlock(new BlockPos(x, y, 1), Blocks.STONE);
            }
        }
        Vec3 start = new Vec3(4.5, 1.0, 0.7);
        ServerPlayer player = player(helper, "test-flash-room", start, 0.0F, 0.0F);
        Skill skill = setUp(player);
        startMode(helper, player, skill);
        CPData cp = CPData.get(player);
        float cpBefore = cp.getCP();
        jump(player, FlashingRules.Dir.FORWARD);
        // A jump with no room must change nothing: no movement, no CP, no exp, and the mode stays
        // open.
        check(helper, player.position().distanceTo(helper.absoluteVec(start)) < 1.0e-6, "does not move");
        check(helper, cp.getCP() == cpBefore, "no cost");
        check(helper, AbilityData.get(player).getSkillExp(skill.getId()) == 0.0F, "no exp");
        check(helper, modeAlive(player), "the mode goes on");
        removePlayers();
        helper.succeed();
    }

    @GameTest(template = EMPTY)
    public static void endingTheModeSetsTheCooldown(GameTestHelper helper) {
        floor(helper);
        ServerPlayer player = player(helper, "test-flash-end", new Vec3(4.5, 1.0, 4.5), 0.0F, 0.0F);
        Skill skill = setUp(player);
        startMode(helper, player, skill);
        // termination sets the full cooldown
        SkillContexts.handleAction(player, ID, SkillContextActionPayload.Action.TERMINATE);
        check(helper, SkillContexts.active(player).isEmpty(), "the mode ends");
        check(helper, CooldownData.get(player).getRemaining(skill.getId(), 0) == FlashingRules.cooldown(0.0F),
                "cooldown of 900 ticks");
        removePlayers();
        helper.succeed();
    }

    @GameTest(template = EMPTY)
    public static void theModeEndsWhenTimeRunsOut(GameTestHelper helper) {
        floor(helper);
        ServerPlayer player = player(helper, "test-flash-time", new Vec3(4.5, 1.0, 4.5), 0.0F, 0.0F);
        Skill skill = setUp(player);
        startMode(helper, player, skill);
        // the mode lasts maxTicks while kept alive; the cooldown starts when it ends
        tick(player, FlashingRules.maxTicks(0.0F));
        check(helper, modeAlive(player), "alive during the 60 ticks");
        tick(player, 1);
        check(helper, SkillContexts.active(player).isEmpty(), "ends after 60 ticks");
        check(helper, CooldownData.get(player).getRemaining(skill.getId(), 0) == FlashingRules.cooldown(0.0F),
                "cooldown starts when the mode ends");
        removePlayers();
        helper.succeed();
    }

    @GameTest(template = EMPTY)
    public static void withoutCpTheModeDoesNotStart(GameTestHelper helper) {
        floor(helper);
        ServerPlayer player = player(helper, "test-flash-nocp", new Vec3(4.5, 1.0, 4.5), 0.0F, 0.0F);
        Skill skill = setUp(player);
        // with too little CP the mode does not start: no charge, no cooldown
        CPData cp = CPData.get(player);
        // Consumes the current CP minus 50, meant to leave 50 CP, which is below the start cost
        // checked in the start test.
        cp.consume(player, 0.0F, cp.getCP() - 50.0F);
        float cpBefore = cp.getCP();
        float overloadBefore = cp.getOverload();
        // The start result is not checked; the test judges only what follows: no open context, no
        // charge and no cooldown.
        SkillContexts.start(player, ID, skill);
        check(helper, SkillContexts.active(player).isEmpty(), "the context ends at once");
        check(helper, cp.getCP() == cpBefore && cp.getOverload() == overloadBefore, "nothing charged");
        check(helper, !CooldownData.get(player).isInCooldown(skill.getId()), "no cooldown");
        removePlayers();
        helper.succeed();
    }
}
