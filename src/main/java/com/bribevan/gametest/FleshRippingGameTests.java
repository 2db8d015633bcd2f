/*
 * Game tests that run the flesh ripping skill end to end on a live server level and then read back
 * server-side state. Each test paves the plot, builds a player with player(), makes it a
 * teleporter holding the skill with setUp, and drives the key through shoot (or press plus
 * KEY_UP). Targets stand four blocks ahead of the caster. The static
 * FleshRippingSkill.disgustRollOverride is shared by all tests, so any test that sets it resets it
 * to null in a finally block. Players and teams are released in finally blocks, so a failed check
 * still cleans up.
 */
package com.bribevan.gametest;

import com.mojang.authlib.GameProfile;
import com.bribevan.ability.Skill;
import com.bribevan.ability.context.SkillContexts;
import com.bribevan.ability.context.StartResult;
import com.bribevan.ability.data.AbilityData;
import com.bribevan.ability.data.CPData;
import com.bribevan.ability.data.CooldownData;
import com.bribevan.ability.teleporter.FleshRippingSkill;
import com.bribevan.ability.teleporter.Teleporter;
import com.bribevan.network.SkillContextActionPayload;

import io.netty.channel.ChannelHandler;
import io.netty.channel.embedded.EmbeddedChannel;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.Connection;
import net.minecraft.network.PacketSendListener;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.ServerScoreboard;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.scores.PlayerTeam;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Game tests for the teleporter's flesh ripping skill. A real {@link ServerPlayer} stands on a stone plot facing +Z
 * and fires the skill through {@link SkillContexts}; the tests check damage, CP, overload, cooldown, exp and the
 * nausea roll in {@link com.bribevan.ability.teleporter.FleshRippingSkill}.
 */
@GameTestHolder("bribevan")
@PrefixGameTestTemplate(false)
public class FleshRippingGameTests {

    private static final String EMPTY = "empty";
    /**
     * Tolerance for the damage and CP-floor comparisons; the CP-charge and exp checks use their
     * own wider or tighter bounds.
     */
    private static final float EPS = 0.001f;

    /** The player a test fires with — a minimally honest {@link ServerPlayer} the level adopts. */
    private static ServerPlayer player(GameTestHelper h) {
        ServerLevel level = h.getLevel();
        MinecraftServer server = level.getServer();
        // A random UUID and a six-character random name suffix keep profiles distinct, which
        // matters when one test builds two players.
        CommonListenerCookie cookie = CommonListenerCookie.createInitial(
                new GameProfile(UUID.randomUUID(), "test-flesh-" + UUID.randomUUID().toString().substring(0, 6)), false);
        // The player is constructed directly from the cookie's profile and client information
        // rather than through a login.
        ServerPlayer player = new ServerPlayer(server, level, cookie.gameProfile(), cookie.clientInformation());

        // A deliberately inert listener, so the tick's synching (health, food, …) has somewhere to land.
        Connection connection = new Connection(PacketFlow.SERVERBOUND);
        // Wrapping the connection in an EmbeddedChannel gives it an in-memory Netty channel, so
        // the later disconnect in close() has a channel to act on; the channel reference itself is
        // not kept.
        new EmbeddedChannel(connection);
        // The listener is attached before the player joins the level, so anything the server sends
        // to the player during its ticks goes through this listener.
        player.connection = new QuietListener(server, connection, player, cookie);

        // Adds the player to the level, so it ticks and can be found and hit like any other entity
        // there.
        level.addNewPlayer(player);
        // Test coordinates are relative to the structure; convert them to world coordinates.
        Vec3 at = h.absoluteVec(new Vec3(4.5, 1.0, 1.5));
        // Yaw 0 and pitch 0 face level along +Z; from local (4.5, 1.0, 1.5) the targets at z 5.5
        // are four blocks straight ahead.
        player.moveTo(at.x, at.y, at.z, 0.0F, 0.0F);
        // Head yaw is set to match the body, so both rotations point along +Z whichever one the
        // skill reads.
        player.setYHeadRot(0.0F);
        return player;
    }

    /** Takes a test player back out of the level and closes the channel behind it. */
    private static void release(ServerPlayer player) {
        // Removes the player entity from the level before the channel is closed.
        player.discard();
        // Only players built by player() carry a QuietListener; the pattern match skips any other
        // listener.
        if (player.connection instanceof QuietListener quiet) {
            quiet.close();
        }
    }

    /** A listener that swallows every outgoing packet — the tests read server state, not the wire. */
    private static final class QuietListener extends ServerGamePacketListenerImpl {
        /**
         * Kept because close() needs the connection after construction.
         */
        private final Connection wire;

        QuietListener(MinecraftServer server, Connection connection, ServerPlayer player, CommonListenerCookie cookie) {
            super(server, connection, player, cookie);
            this.wire = connection;
        }

        /** Closes the embedded channel behind this listener. */
        void close() {
            // Disconnects with an empty reason, which closes the embedded channel.
            wire.disconnect(Component.empty());
        }

        /**
         * Drops the packet, so health, food and other synced state never reaches a wire.
         */
        @Override
        public void send(Packet<?> packet) {
        }

        /**
         * The overload with a send listener also drops the packet and never calls the listener.
         */
        public void send(Packet<?> packet, PacketSendListener listener) {
        }
    }

    /** Paves the 9×9 plot in stone. */
    private static void floor(GameTestHelper h) {
        // Stone at local y 0 covering x and z 0 to 8, under both the caster at z 1 and the target
        // at z 5.
        for (int x = 0; x < 9; x++) {
            for (int z = 0; z < 9; z++) {
                h.setBlock(new BlockPos(x, 0, z), Blocks.STONE);
            }
        }
    }

    /**
     * Fails the test with the given message when the condition is false, and does nothing
     * otherwise.
     */
    private static void check(GameTestHelper h, boolean condition, String what) {
        if (!condition) {
            h.fail(what);
        }
    }

    /** Makes the player a level 3 teleporter, grants the skill at {@code exp}, activates and refills CP. */
    private static Skill setUp(ServerPlayer player, float exp) {
        // Category, then level 3, then the learned skill with its exp; every caller passes exp 0,
        // which the exp checks rely on.
        AbilityData ability = AbilityData.get(player);
        ability.setCategory(Teleporter.ID);
        ability.setLevel(3);
        Skill skill = Teleporter.FLESH_RIPPING.get();
        ability.learnSkill(skill.getId());
        ability.setSkillExp(skill.getId(), exp);

        CPData cp = CPData.get(player);
        // CP is activated and then refilled, so every test starts at full CP and the charge checks
        // measure the drop from that value.
        cp.setActivated(player, true);
        cp.recoverAll();
        return skill;
    }

    private static void press(ServerPlayer player, Skill skill) {
        // Context id 1 is the one every later handleAction call names. A start that is not OK
        // throws an AssertionError, which fails the calling test.
        if (SkillContexts.start(player, 1, skill) != StartResult.OK) {
            throw new AssertionError("start should be accepted");
        }
    }

    /** Presses the key, keeps it alive through one server tick, then releases it. */
    private static void shoot(ServerPlayer player, Skill skill) {
        press(player, skill);
        // KEEP_ALIVE comes before the tick and KEY_UP after it, so the context lives through
        // exactly one SkillContexts.tick before release.
        SkillContexts.handleAction(player, 1, SkillContextActionPayload.Action.KEEP_ALIVE);
        SkillContexts.tick(player);
        SkillContexts.handleAction(player, 1, SkillContextActionPayload.Action.KEY_UP);
    }

    private static void assertNothingHappened(GameTestHelper h, ServerPlayer player, Skill skill, float cpBefore) {
        // CP only has to stay at or above its starting value minus EPS, while overload and exp
        // must be exactly zero.
        check(h, CPData.get(player).getCP() >= cpBefore - EPS, "no CP charged");
        check(h, CPData.get(player).getOverload() == 0.0F, "no overload");
        check(h, !CooldownData.get(player).isInCooldown(skill.getId()), "no cooldown");
        check(h, AbilityData.get(player).getSkillExp(skill.getId()) == 0.0F, "no exp");
        check(h, !player.hasEffect(MobEffects.CONFUSION), "no nausea");
    }

    @GameTest(template = EMPTY)
    public static void registeredAtLevel3(GameTestHelper h) {
        // Checks registration metadata only; no player or level state is involved.
        Skill skill = Teleporter.FLESH_RIPPING.get();
        check(h, skill.getLevel() == 3 && skill.canControl(), "level 3, controllable");
        // An empty parent maps to false, so a skill without a parent fails the check just as a
        // wrong parent does.
        check(h, skill.getParent().map(p ->
                        p.skill().equals(Teleporter.skillId("mark_teleport")) && p.minExp() == 0.5f).orElse(false),
                "parent mark_teleport at 0.5");
        check(h, skill.getGuiX() == 130 && skill.getGuiY() == 12, "gui position 130, 12");
        check(h, skill.getIcon().getPath().equals("textures/skill/teleporter/flesh_ripping.png"),
                "icon " + skill.getIcon());
        h.succeed();
    }

    @GameTest(template = EMPTY)
    public static void hitsTheMobAndCharges(GameTestHelper h) {
        floor(h);
        ServerPlayer player = player(h);
        Skill skill = setUp(player, 0.0f);
        // Pin the roll high, so the run exercises the hit rather than the nausea.
        FleshRippingSkill.disgustRollOverride = () -> 0.99;
        try {
            // spawnWithNoFreeWill keeps the golem from moving out of the line of sight between
            // spawn and shot.
            IronGolem golem = h.spawnWithNoFreeWill(EntityType.IRON_GOLEM, new Vec3(4.5, 1, 5.5));
            float before = golem.getHealth();
            float cpBefore = CPData.get(player).getCP();

            shoot(player, skill);

            // The golem must lose exactly 5 health, within EPS.
            check(h, Math.abs((before - golem.getHealth()) - 5.0f) < EPS,
                    "5 damage, lost " + (before - golem.getHealth()));
            // At exp 0 the drop from full CP must be 130, within half a point.
            check(h, Math.abs((cpBefore - CPData.get(player).getCP()) - 130.0f) < 0.5f,
                    "CP charged (130 at exp 0)");
            check(h, Math.abs(CPData.get(player).getOverload() - 60.0f) < 0.5f, "overload 60");
            // The cooldown read with a second argument of 0 must be exactly 90.
            check(h, CooldownData.get(player).getRemaining(skill.getId(), 0) == 90, "cooldown 90");
            // Exp goes from 0 to 0.005 after one hit, checked to within 1e-6.
            check(h, Math.abs(AbilityData.get(player).getSkillExp(skill.getId()) - 0.005f) < 1e-6f, "exp +0.005");
            check(h, !player.hasEffect(MobEffects.CONFUSION), "no nausea with a high roll");
        } finally {
            // Resetting the override here lets later tests fall back to the skill's own roll.
            FleshRippingSkill.disgustRollOverride = null;
            release(player);
        }
        h.succeed();
    }

    @GameTest(template = EMPTY)
    public static void ignoresArmor(GameTestHelper h) {
        floor(h);
        ServerPlayer player = player(h);
        Skill skill = setUp(player, 0.0f);

        try {
            // Full netherite on all four armor slots. The zombie still has to lose exactly 5, the
            // same as the unarmored golem. No roll override is set, so nausea is left unchecked
            // here.
            Zombie zombie = h.spawnWithNoFreeWill(EntityType.ZOMBIE, new Vec3(4.5, 1, 5.5));
            zombie.setItemSlot(EquipmentSlot.HEAD, new ItemStack(Items.NETHERITE_HELMET));
            zombie.setItemSlot(EquipmentSlot.CHEST, new ItemStack(Items.NETHERITE_CHESTPLATE));
            zombie.setItemSlot(EquipmentSlot.LEGS, new ItemStack(Items.NETHERITE_LEGGINGS));
            zombie.setItemSlot(EquipmentSlot.FEET, new ItemStack(Items.NETHERITE_BOOTS));
            float before = zombie.getHealth();

            shoot(player, skill);

            check(h, Math.abs((before - zombie.getHealth()) - 5.0f) < EPS,
                    "armor ignored, lost " + (before - zombie.getHealth()));
        } finally {
            release(player);
        }
        h.succeed();
    }

    @GameTest(template = EMPTY)
    public static void releasingBeforeTheFirstTickStillWorks(GameTestHelper h) {
        floor(h);
        ServerPlayer player = player(h);
        Skill skill = setUp(player, 0.0f);
        try {
            IronGolem golem = h.spawnWithNoFreeWill(EntityType.IRON_GOLEM, new Vec3(4.5, 1, 5.5));
            float before = golem.getHealth();

            // Attach and release contiguously, with no server tick in between.
            press(player, skill);
            // No KEEP_ALIVE and no SkillContexts.tick come between the press and KEY_UP, so any
            // damage must come from the release path itself.
            SkillContexts.handleAction(player, 1, SkillContextActionPayload.Action.KEY_UP);

            // Only damage above 4 is required here, not the exact 5 of the ticked path.
            check(h, before - golem.getHealth() > 4.0f, "damaged with no server tick in between");
        } finally {
            release(player);
        }
        h.succeed();
    }

    @GameTest(template = EMPTY)
    public static void aWallBlocksTheRipAndCostsNothing(GameTestHelper h) {
        floor(h);
        // A stone wall between the caster and the golem.
        for (int y = 1; y <= 4; y++) {
            // Wall at local z 3, x 2 to 7, y 1 to 4, between the caster at z 1 and the golem at z
            // 5.
            for (int x = 2; x <= 7; x++) {
                h.setBlock(new BlockPos(x, y, 3), Blocks.STONE);
            }
        }
        ServerPlayer player = player(h);
        Skill skill = setUp(player, 0.0f);
        try {
            IronGolem golem = h.spawnWithNoFreeWill(EntityType.IRON_GOLEM, new Vec3(4.5, 1, 5.5));
            float before = golem.getHealth();
            float cpBefore = CPData.get(player).getCP();

            // A zero roll would nauseate the caster, so its absence below shows the rip never went through.
            FleshRippingSkill.disgustRollOverride = () -> 0.0;
            try {
                shoot(player, skill);
            } finally {
                FleshRippingSkill.disgustRollOverride = null;
            }

            // Exact equality: even a fraction of damage through the wall fails.
            check(h, golem.getHealth() == before, "no damage through the wall");
            assertNothingHappened(h, player, skill, cpBefore);
        } finally {
            release(player);
        }
        h.succeed();
    }

    @GameTest(template = EMPTY)
    public static void withoutCpTheKeyIsRejected(GameTestHelper h) {
        floor(h);
        ServerPlayer player = player(h);
        Skill skill = setUp(player, 0.0f);
        try {
            // CP is drained with a very large consumeWithForce amount before the shot, so the test
            // runs from an empty pool.
            CPData.get(player).consumeWithForce(player, 0.0f, 1_000_000_000.0f);
            IronGolem golem = h.spawnWithNoFreeWill(EntityType.IRON_GOLEM, new Vec3(4.5, 1, 5.5));
            float before = golem.getHealth();

            shoot(player, skill);

            check(h, golem.getHealth() == before, "no damage without CP");
            // A missing cooldown, like the missing damage, shows the skill never took effect
            // without CP.
            check(h, !CooldownData.get(player).isInCooldown(skill.getId()), "no cooldown");
        } finally {
            release(player);
        }
        h.succeed();
    }

    @GameTest(template = EMPTY)
    public static void protectedPlayerCostsNothing(GameTestHelper h) {
        floor(h);
        ServerPlayer player = player(h);
        Skill skill = setUp(player, 0.0f);
        // A second player built the same way acts as the target and is then moved four blocks
        // ahead of the caster.
        ServerPlayer victim = player(h);
        Vec3 at = h.absoluteVec(new Vec3(4.5, 1, 5.5));
        victim.moveTo(at.x, at.y, at.z, 0.0F, 0.0F);

        ServerScoreboard scoreboard = h.getLevel().getScoreboard();
        // A random team-name suffix keeps this team apart from any other team on the shared
        // scoreboard.
        PlayerTeam team = scoreboard.addPlayerTeam("fr_pvp_" + UUID.randomUUID().toString().substring(0, 8));
        // With friendly fire off and both players on the team, the victim counts as protected from
        // the caster.
        team.setAllowFriendlyFire(false);
        scoreboard.addPlayerToTeam(player.getScoreboardName(), team);
        scoreboard.addPlayerToTeam(victim.getScoreboardName(), team);

        float cpBefore = CPData.get(player).getCP();
        // A zero roll would nauseate the caster if the rip went through.
        FleshRippingSkill.disgustRollOverride = () -> 0.0;
        try {
            float before = victim.getHealth();
            shoot(player, skill);

            check(h, victim.getHealth() == before, "a protected player must not be hurt");
            // No damage, CP, overload, cooldown, exp or nausea is expected, and the zero roll
            // would have shown up as nausea.
            assertNothingHappened(h, player, skill, cpBefore);
        } finally {
            FleshRippingSkill.disgustRollOverride = null;
            // Team removal comes before the releases and runs even when a check fails, so the
            // scoreboard is not left holding the team.
            scoreboard.removePlayerTeam(team);
            release(player);
            release(victim);
        }
        h.succeed();
    }

    @GameTest(template = EMPTY)
    public static void lowRollNauseatesTheCasterForFiveSeconds(GameTestHelper h) {
        floor(h);
        ServerPlayer player = player(h);
        Skill skill = setUp(player, 0.0f);
        try {
            h.spawnWithNoFreeWill(EntityType.IRON_GOLEM, new Vec3(4.5, 1, 5.5));

            // A roll of 0.0 is the low end, which per the name of this test must trigger nausea.
            FleshRippingSkill.disgustRollOverride = () -> 0.0;
            try {
                shoot(player, skill);
            } finally {
                FleshRippingSkill.disgustRollOverride = null;
            }

            MobEffectInstance effect = player.getEffect(MobEffects.CONFUSION);
            // Duration 100 ticks is five seconds at 20 ticks per second, and amplifier 0 is level
            // I.
            check(h, effect != null && effect.getDuration() == 100 && effect.getAmplifier() == 0,
                    "nausea 100 ticks, level I");
        } finally {
            release(player);
        }
        h.succeed();
    }
}
