/*
 * Game tests for a held-then-released teleport skill: each test builds a stone floor in an empty
 * structure, adds a fake player with known facing and full CP, drives a skill context through the
 * same start, keep-alive, tick and key-up calls a client would trigger, then asserts on position,
 * CP, overload, cooldown, exp and context state. The helpers carry the shared setup: player()
 * creates the player, setUp() grants the skill and fills CP, and holdAndRelease or
 * holdRequestAndRelease run one press. Rejection tests all end in checkUntouched, which fixes what
 * a refused teleport must leave unchanged. Each test uses its own player name, so the tests share
 * no state.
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
import com.bribevan.ability.teleporter.MarkTeleportRules;
import com.bribevan.ability.teleporter.Teleporter;
import com.bribevan.network.SkillContextActionPayload;

import io.netty.channel.ChannelHandler;
import io.netty.channel.embedded.EmbeddedChannel;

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
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Game tests for the Mark Teleport skill: its registration, how far it
 * teleports, what it costs, and the destinations it rejects.
 */
@GameTestHolder("bribevan")
@PrefixGameTestTemplate(false)
public class MarkTeleportGameTests {

    private static final String EMPTY = "empty";
    /** Mid-tile start position, relative to the test structure. */
    private static final Vec3 START = new Vec3(4.5, 1, 0.5);

    /**
     * A fake player placed at {@code at} with the given facing. Its connection
     * is backed by an EmbeddedChannel so that code sending to the player has a
     * connection to work with.
     */
    private static ServerPlayer player(GameTestHelper helper, String name, Vec3 at, float yaw, float pitch) {
        // Builds the player by hand, not through a login, so its position, facing and connection
        // are fully set by the test.
        ServerLevel level = helper.getLevel();
        MinecraftServer server = level.getServer();
        CommonListenerCookie cookie = CommonListenerCookie.createInitial(new GameProfile(UUID.randomUUID(), name), false);
        ServerPlayer player = new ServerPlayer(server, level, cookie.gameProfile(), cookie.clientInformation());
        // The connection must be bound to a channel before the player can use it; passing it as
        // the only handler of an EmbeddedChannel puts it in a live in-memory pipeline. The channel
        // object is not kept.
        Connection connection = new Connection(PacketFlow.SERVERBOUND);
        new EmbeddedChannel(new ChannelHandler[]{connection});
        // The listener is swapped for one that drops packets, so sends made during the skill have
        // no network effect.
        player.connection = new QuietListener(server, connection, player, cookie);
        // Adds the player to the level before moving it, so the move applies to a player already
        // in the world.
        level.addNewPlayer(player);

        // START is relative to the test structure; absoluteVec turns it into world coordinates,
        // and every expected position below is converted the same way.
        Vec3 pos = helper.absoluteVec(at);
        player.moveTo(pos.x, pos.y, pos.z, yaw, pitch);
        // Head rotation is set apart from the body yaw that moveTo sets, so look direction and
        // body facing agree at the given yaw.
        player.setYHeadRot(yaw);
        return player;
    }

    /** A listener that discards every outgoing packet. */
    private static final class QuietListener extends ServerGamePacketListenerImpl {
        /**
         * Only passes its arguments on; the class exists for the two send overrides below.
         */
        QuietListener(MinecraftServer server, Connection connection, ServerPlayer player, CommonListenerCookie cookie) {
            super(server, connection, player, cookie);
        }

        @Override
        public void send(Packet<?> packet) {
            // Discarded: we assert on resulting world state, not on what got
            // broadcast.
        }

        /**
         * Overrides the overload that takes a PacketSendListener as well, so sends with a callback
         * are dropped too.
         */
        public void send(Packet<?> packet, PacketSendListener listener) {
            // Discarded: we assert on resulting world state, not on what got
            // broadcast.
        }
    }

    /**
     * GameTestHelper.fail throws, so the first failed check ends the test and later checks do not
     * run.
     */
    private static void check(GameTestHelper helper, boolean condition, String message) {
        if (!condition) helper.fail(message);
    }

    /** A 9×9 stone floor at relative y=0. */
    private static void floor(GameTestHelper helper) {
        // Covers x and z from 0 to 8. START sits at x 4.5, z 0.5, so facing +z (yaw 0) leaves a
        // bit more than 8 blocks of floor ahead, enough for the 6-block landings tested.
        for (int x = 0; x < 9; x++)
            for (int z = 0; z < 9; z++)
                helper.setBlock(new BlockPos(x, 0, z), Blocks.STONE);
    }

    /** Makes the player a level 2 teleporter who knows Mark Teleport, with CP activated and full. */
    private static Skill setUp(ServerPlayer player) {
        // Puts the player in the teleporter category at level 2, the level at which the
        // registration test expects this skill.
        var ability = AbilityData.get(player);
        ability.setCategory(Teleporter.ID);
        ability.setLevel(2);
        Skill skill = Teleporter.MARK_TELEPORT.get();
        ability.learnSkill(skill.getId());
        CPData cp = CPData.get(player);
        // CP is activated, then refilled with recoverAll, so every test starts from the full
        // amount and cost is measured against that.
        cp.setActivated(player, true);
        cp.recoverAll();
        return skill;
    }

    /** Starts the skill, keeps it alive for {@code ticks} ticks, then releases
     *  the key. No distance is requested. */
    private static void holdAndRelease(GameTestHelper helper, ServerPlayer player, Skill skill, int ticks) {
        // Context id 1 is used for every call in one press; the actions and ticks below reach the
        // context only by that same id.
        check(helper, SkillContexts.start(player, 1, skill) == StartResult.OK, "start should be accepted");
        for (int i = 0; i < ticks; i++) {
            // Each held tick sends KEEP_ALIVE before ticking, as a client holding the key would.
            // The range grows with ticks: per the tests' own expectations, 0 ticks leaves range 2
            // and 2 ticks gives 6.
            SkillContexts.handleAction(player, 1, SkillContextActionPayload.Action.KEEP_ALIVE);
            SkillContexts.tick(player);
        }
        // Releasing the key is what makes the skill teleport or refuse; no position or cost
        // changes are asserted before this call.
        SkillContexts.handleAction(player, 1, SkillContextActionPayload.Action.KEY_UP);
    }

    /** Like {@link #holdAndRelease}, but first sends a requested distance as a
     *  "distance" client message. */
    private static void holdRequestAndRelease(GameTestHelper helper, ServerPlayer player, Skill skill, int ticks, double requested) {
        check(helper, SkillContexts.start(player, 1, skill) == StartResult.OK, "start should be accepted");
        // The request goes in under key "d" of a "distance" message sent after start, since the
        // context must exist to receive it, and before any ticks.
        CompoundTag data = new CompoundTag();
        data.putDouble("d", requested);
        SkillContexts.handleClientMessage(player, 1, "distance", data);
        for (int i = 0; i < ticks; i++) {
            SkillContexts.handleAction(player, 1, SkillContextActionPayload.Action.KEEP_ALIVE);
            SkillContexts.tick(player);
        }
        SkillContexts.handleAction(player, 1, SkillContextActionPayload.Action.KEY_UP);
    }

    /** Asserts the player never moved and nothing was spent — the "no valid
     *  destination" path every rejection below must take. */
    private static void checkUntouched(GameTestHelper helper, ServerPlayer player, Skill skill,
                                        Vec3 start, float cpBefore, String what) {
        // CP must match exactly and overload must be zero. Overload is compared against zero
        // rather than a saved value, so this holds only if nothing before the attempt added
        // overload; each caller goes straight from setUp to the attempt.
        CPData cp = CPData.get(player);
        // The tolerance of 1e-6 allows no real movement at all, so even a refused teleport that
        // nudged the player fails.
        check(helper, player.position().distanceTo(start) < 1e-6,
                what + ": the player must not move, moved to " + player.position().subtract(start));
        // A refusal adds no overload either.
        check(helper, cp.getCP() == cpBefore && cp.getOverload() == 0f, what + ": no cost");
        check(helper, !CooldownData.get(player).isInCooldown(skill.getId()), what + ": no cooldown");
        check(helper, AbilityData.get(player).getSkillExp(skill.getId()) == 0f, what + ": no exp");
        // A refusal must also close the context, so a later press starts fresh instead of hitting
        // a leftover context.
        check(helper, SkillContexts.active(player).isEmpty(), what + ": the context ends");
    }

    // ── Declaration ──────────────────────────────────────────────────────────

    @GameTest(template = EMPTY)
    public static void markTeleportIsRegisteredAtLevel2(GameTestHelper helper) {
        Skill skill = Teleporter.MARK_TELEPORT.get();
        check(helper, skill.getId().equals(Teleporter.skillId("mark_teleport")), "id " + skill.getId());
        check(helper, skill.getCategoryId().equals(Teleporter.ID), "belongs to teleporter");
        check(helper, skill.getLevel() == 2 && skill.canControl(), "level 2, controllable");
        // The parent link must name threatening_teleport with a minimum exp of 0.4; an absent
        // parent counts as failure through orElse(false).
        check(helper, skill.getParent().map(p -> p.skill().equals(Teleporter.THREATENING_TELEPORT_ID)
                && Math.abs(p.minExp() - 0.4f) < 1e-6f).orElse(false), "parent: threatening_teleport 0.4");
        check(helper, skill.getGuiX() == 70 && skill.getGuiY() == 16, "tree position should be 70, 16");
        check(helper, skill.getIcon().getPath().equals("textures/skill/teleporter/mark_teleport.png"), "icon " + skill.getIcon());
        // Numeric registry ids follow registration order, so this checks the skill is registered
        // after dim folding and before space fluct.
        int id = AbilityRegistries.SKILL_REGISTRY.getId(skill);
        check(helper, AbilityRegistries.SKILL_REGISTRY.getId(Teleporter.DIM_FOLDING.get()) < id
                        && id < AbilityRegistries.SKILL_REGISTRY.getId(Teleporter.SPACE_FLUCT.get()),
                "registered between dim folding and space fluct");
        check(helper, Teleporter.CATEGORY.get().getSkills().contains(skill), "listed in the category");
        helper.succeed();
    }

    // ── Teleporting ──────────────────────────────────────────────────────────

    @GameTest(template = EMPTY)
    public static void holdingGrowsTheRangeAndReleasingTeleportsOnTheGround(GameTestHelper helper) {
        floor(helper);
        ServerPlayer player = player(helper, "test-mark-hold", START, 0f, 0f);
        Skill skill = setUp(player);
        CPData cp = CPData.get(player);
        float cpBefore = cp.getCP();
        // A nonzero fall distance is set first, so the later check can tell that the teleport
        // reset it.
        player.fallDistance = 4f;

        holdAndRelease(helper, player, skill, 2);

        // Two held ticks give range 6: from z 0.5 the player lands at z 6.5, still on the floor,
        // at unchanged y 1. The expected cost is then 6 × cpPerBlock(0f), which is 6 × 12 = 72 CP.
        Vec3 expected = helper.absoluteVec(new Vec3(4.5, 1, 6.5));
        check(helper, player.position().distanceTo(expected) < 1e-3,
                "lands on the floor 6 blocks ahead, was " + player.position().subtract(helper.absoluteVec(START)));
        // Pays for the 6 blocks crossed.
        check(helper, Math.abs(cpBefore - cp.getCP() - 6f * MarkTeleportRules.cpPerBlock(0f)) < 0.01f,
                "pays 6 x 12 CP, paid " + (cpBefore - cp.getCP()));
        // Overload is checked as an absolute value, which works because setUp leaves the player
        // fresh; the rules give 40 at 0f.
        check(helper, Math.abs(cp.getOverload() - MarkTeleportRules.overload(0f)) < 0.01f,
                "adds 40 overload, was " + cp.getOverload());
        // Remaining cooldown must equal the rule value exactly (30 ticks at 0f).
        check(helper, CooldownData.get(player).getRemaining(skill.getId(), 0) == MarkTeleportRules.cooldown(0f),
                "cooldown of 30 ticks");
        // 6 blocks × 0.00018 exp per block = 0.00108; the literal includes float rounding, and the
        // tolerance is 1e-6.
        check(helper, Math.abs(AbilityData.get(player).getSkillExp(skill.getId())
                - 0.0010800001f) < 1e-6f, "0.00018 exp per block");
        check(helper, player.fallDistance == 0f, "fall distance reset");
        // The landing spot is on the floor, so no guard against fall damage should be left on the
        // player.
        check(helper, !SafeTeleport.isFallGuarded(player), "landed on the ground: no fall guard needed");
        check(helper, SkillContexts.active(player).isEmpty(), "the context ends after teleporting");
        helper.succeed();
    }

    /** With only 48 CP left the teleport is cut short to what can be paid for,
     *  and CP never goes negative. */
    @GameTest(template = EMPTY)
    public static void rangeIsLimitedByCp(GameTestHelper helper) {
        floor(helper);
        ServerPlayer player = player(helper, "test-mark-cp", START, 0f, 0f);
        Skill skill = setUp(player);
        CPData cp = CPData.get(player);
        // Leave exactly 48 CP: 4 blocks at the level-0 rate of 12.
        cp.consume(player, 0f, cp.getCP() - 48f);
        // After the consume call 48 CP remain; at 12 CP per block that pays for exactly 4 blocks,
        // far less than 6 held ticks would reach.
        float cpBefore = cp.getCP();
        float overloadBefore = cp.getOverload();

        holdAndRelease(helper, player, skill, 6);

        // 4 blocks from z 0.5 gives z 4.5. The looser 0.01 tolerance differs from the 1e-3 used
        // elsewhere.
        Vec3 expected = helper.absoluteVec(new Vec3(4.5, 1, 4.5));
        check(helper, player.position().distanceTo(expected) < 0.01,
                "only 4 blocks with 48 CP, was " + player.position().subtract(helper.absoluteVec(START)));
        // Pays at most the 48 CP on hand, plus a small margin for float rounding, and never leaves
        // CP below zero.
        check(helper, cp.getCP() >= 0f && cpBefore - cp.getCP() <= 48.001f,
                "never pays more than available, paid " + (cpBefore - cp.getCP()));
        // Overload is compared to the value before the press, since the consume call above may
        // already have added some.
        check(helper, cp.getOverload() > overloadBefore, "overload added");
        helper.succeed();
    }

    // ── Rejections ───────────────────────────────────────────────────────────

    @GameTest(template = EMPTY)
    public static void shortTapDoesNothing(GameTestHelper helper) {
        floor(helper);
        ServerPlayer player = player(helper, "test-mark-short", START, 0f, 0f);
        Skill skill = setUp(player);
        float cpBefore = CPData.get(player).getCP();
        // No ticks held: the range stays at 2, which costs nothing and goes nowhere.
        holdAndRelease(helper, player, skill, 0);
        // With no ticks held the range stays at 2, below the 3-block minimum, so the press must be
        // refused with nothing spent.
        checkUntouched(helper, player, skill, helper.absoluteVec(START), cpBefore, "range 2");
        helper.succeed();
    }

    /** A wall 2.5 blocks out — inside the 3 block minimum. */
    @GameTest(template = EMPTY)
    public static void wallTooCloseDoesNothing(GameTestHelper helper) {
        floor(helper);
        // A wall at z 3, four blocks high, across the full floor width. Its near face is 2.5
        // blocks from the player at z 0.5, so no landing spot of at least 3 blocks is reachable.
        for (int x = 0; x < 9; x++)
            for (int y = 1; y <= 4; y++)
                helper.setBlock(new BlockPos(x, y, 3), Blocks.STONE);
        ServerPlayer player = player(helper, "test-mark-wall", START, 0f, 0f);
        Skill skill = setUp(player);
        float cpBefore = CPData.get(player).getCP();

        // Five ticks would reach well past the wall, so the refusal comes from the wall, not from
        // a short range.
        holdAndRelease(helper, player, skill, 5);

        checkUntouched(helper, player, skill, helper.absoluteVec(START), cpBefore, "wall at 2.5 blocks");
        helper.succeed();
    }

    /** A solid layer covers the floor ahead, so the destination is inside blocks. */
    @GameTest(template = EMPTY)
    public static void destinationInsideBlocksIsRejectedWithoutCost(GameTestHelper helper) {
        floor(helper);
        // Stone at y 1, the player's feet level, from z 3 onward: every landing spot 3 or more
        // blocks ahead puts the player inside blocks.
        for (int x = 0; x < 9; x++)
            for (int z = 3; z < 9; z++)
                helper.setBlock(new BlockPos(x, 1, z), Blocks.STONE);
        ServerPlayer player = player(helper, "test-mark-block", START, 0f, 0f);
        Skill skill = setUp(player);
        float cpBefore = CPData.get(player).getCP();

        // Two ticks give range 6, which on open floor would teleport; the covered floor must turn
        // it into a refusal.
        holdAndRelease(helper, player, skill, 2);

        checkUntouched(helper, player, skill, helper.absoluteVec(START), cpBefore, "inside blocks");
        helper.succeed();
    }

    @GameTest(template = EMPTY)
    public static void lavaDestinationIsRejectedWithoutCost(GameTestHelper helper) {
        floor(helper);
        // Same layout as the inside-blocks test but with lava, so landing in a liquid the player
        // could stand in is refused as well.
        for (int x = 0; x < 9; x++)
            for (int z = 3; z < 9; z++)
                helper.setBlock(new BlockPos(x, 1, z), Blocks.LAVA);
        ServerPlayer player = player(helper, "test-mark-lava", START, 0f, 0f);
        Skill skill = setUp(player);
        float cpBefore = CPData.get(player).getCP();

        holdAndRelease(helper, player, skill, 2);

        checkUntouched(helper, player, skill, helper.absoluteVec(START), cpBefore, "lava");
        helper.succeed();
    }

    /** Looking somewhat down still lands the player standing on the floor ahead. */
    @GameTest(template = EMPTY)
    public static void lookingDownLandsOnTheFloor(GameTestHelper helper) {
        floor(helper);
        // Pitch 20 looks downward. The test checks only that y stays at 1 and the landing is
        // between 3 and 6 blocks ahead along z, not an exact spot.
        ServerPlayer player = player(helper, "test-mark-down", START, 0f, 20f);
        Skill skill = setUp(player);

        holdAndRelease(helper, player, skill, 2);

        Vec3 start = helper.absoluteVec(START);
        Vec3 moved = player.position().subtract(start);
        // moved.y must be zero within 1e-6, meaning the player stands on the floor, not below or
        // above it.
        check(helper, Math.abs(moved.y) < 1e-6 && moved.z > 3 && moved.z < 6,
                "stands on the floor ahead, moved " + moved);
        // Cooldown is used as evidence that the teleport took place, since the exact landing spot
        // is not pinned.
        check(helper, CooldownData.get(player).isInCooldown(skill.getId()), "teleport happened");
        helper.succeed();
    }

    // ── Requested distance ───────────────────────────────────────────────────

    /** A requested distance shorter than the reach is honoured. */
    @GameTest(template = EMPTY)
    public static void shorterRequestedDistanceTeleportsShorter(GameTestHelper helper) {
        floor(helper);
        ServerPlayer player = player(helper, "test-mark-wheel-short", START, 0f, 0f);
        Skill skill = setUp(player);
        CPData cp = CPData.get(player);
        float cpBefore = cp.getCP();

        // Four ticks reach further than 5, so the requested 5 blocks is the limit: the landing is
        // z 5.5 and the cost is 5 × 12 = 60 CP.
        holdRequestAndRelease(helper, player, skill, 4, 5d);

        Vec3 expected = helper.absoluteVec(new Vec3(4.5, 1, 5.5));
        check(helper, player.position().distanceTo(expected) < 1e-3,
                "lands 5 blocks ahead, was " + player.position().subtract(helper.absoluteVec(START)));
        // Cost follows the distance actually crossed.
        check(helper, Math.abs(cpBefore - cp.getCP() - 5f * MarkTeleportRules.cpPerBlock(0f)) < 0.01f,
                "pays 5 x 12 CP, paid " + (cpBefore - cp.getCP()));
        helper.succeed();
    }

    /** A request for 1000 blocks is clamped by the server to the range reached. */
    @GameTest(template = EMPTY)
    public static void tooLargeRequestedDistanceIsClampedByTheServer(GameTestHelper helper) {
        floor(helper);
        ServerPlayer player = player(helper, "test-mark-wheel-big", START, 0f, 0f);
        Skill skill = setUp(player);

        // Asks for 1000 blocks with only 2 ticks held; the landing still follows the range of 6,
        // at z 6.5.
        holdRequestAndRelease(helper, player, skill, 2, 1000d);

        Vec3 expected = helper.absoluteVec(new Vec3(4.5, 1, 6.5));
        check(helper, player.position().distanceTo(expected) < 1e-3,
                "range stays 6, was " + player.position().subtract(helper.absoluteVec(START)));
        helper.succeed();
    }

    /** Asking for fewer blocks than the minimum lands on the 3-block minimum. */
    @GameTest(template = EMPTY)
    public static void requestedDistanceBelowTheMinimumIsRaisedToIt(GameTestHelper helper) {
        floor(helper);
        ServerPlayer player = player(helper, "test-mark-wheel-min", START, 0f, 0f);
        Skill skill = setUp(player);

        // Four ticks are enough reach, but the request of 0.5 is under the minimum; the test
        // expects the landing at z 3.5, the 3-block minimum.
        holdRequestAndRelease(helper, player, skill, 4, 0.5);   // asks for less than 3

        Vec3 expected = helper.absoluteVec(new Vec3(4.5, 1, 3.5));
        check(helper, player.position().distanceTo(expected) < 1e-3,
                "min distance 3, was " + player.position().subtract(helper.absoluteVec(START)));
        helper.succeed();
    }

    /** A request does not get around the minimum range: releasing at range 2
     *  is still rejected, even when 10 blocks were requested. */
    @GameTest(template = EMPTY)
    public static void rangeBelowTheMinimumIsStillRejectedWithARequest(GameTestHelper helper) {
        floor(helper);
        ServerPlayer player = player(helper, "test-mark-wheel-tap", START, 0f, 0f);
        Skill skill = setUp(player);
        float cpBefore = CPData.get(player).getCP();

        // No ticks held leaves range 2; the request of 10 does not lift it, so the press must
        // still be refused with nothing spent.
        holdRequestAndRelease(helper, player, skill, 0, 10d);   // tap at range 2

        checkUntouched(helper, player, skill, helper.absoluteVec(START), cpBefore, "range 2 with a request");
        helper.succeed();
    }
}
