/*
 * Game tests for the Directed Blast skill, each building its own blocks in an empty structure
 * before creating a server player whose connection discards every packet. setUp gives that player
 * the skill and full CP, hold drives the skill through start, per-tick keep-alives and release,
 * and the test then reads health, motion, CP, overload, cooldown, exp, blocks and dropped items.
 * hold sets the static DirBlastSkill.rollOverride and clears it afterwards, so that shared state
 * never leaks into another test. withGriefing wraps hold when the mobGriefing rule matters, and
 * restores the rule even when a check fails.
 */
package com.bribevan.gametest;

import com.mojang.authlib.GameProfile;
import com.bribevan.ability.AbilityRegistries;
import com.bribevan.ability.Category;
import com.bribevan.ability.Skill;
import com.bribevan.ability.context.SkillContexts;
import com.bribevan.ability.context.StartResult;
import com.bribevan.ability.data.AbilityData;
import com.bribevan.ability.data.CPData;
import com.bribevan.ability.data.CooldownData;
import com.bribevan.ability.vecmanip.DirBlastSkill;
import com.bribevan.ability.vecmanip.VecManip;
import com.bribevan.network.SkillContextActionPayload;
import com.bribevan.registry.ModDamageTypes;
import com.bribevan.registry.ModSounds;

import io.netty.channel.ChannelHandler;
import io.netty.channel.embedded.EmbeddedChannel;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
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
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * In-game tests for the vector manipulation Directed Blast skill: the hold,
 * the release window, the damage and push on entities, the CP/overload
 * charge, the cooldown, the exp gain and the block breaking.
 */
@GameTestHolder("bribevan")
@PrefixGameTestTemplate(false)
public class DirBlastGameTests {

    /**
     * Template name used by every test; floor and wall place all the blocks a test needs.
     */
    private static final String EMPTY = "empty";

    /** Context id used for every start in these tests. */
    private static final int ID = 1;

    /**
     * Tolerance for float comparisons of health, CP and overload.
     */
    private static final float EPS = 1.0E-3F;

    /** Ticks held before a release that falls inside the window. */
    private static final int HOLD = 10;

    /** Relative z of the dirt wall. */
    private static final int WALL_Z = 4;

    /**
     * Relative block the caster's sight line meets on the wall. The caster stands at y=1 facing
     * yaw 0 (+z), so the eye at about y=2.6 lies in block row y=2, and x=4 matches the caster's
     * column.
     */
    private static final BlockPos AIMED = new BlockPos(4, 2, WALL_Z);

    // ---- harness ----------------------------------------------------------

    /**
     * A real server player at the caster spot, facing the given yaw and pitch.
     * Its listener drops every outgoing packet, since the test connection has
     * no real client behind it.
     */
    private static ServerPlayer player(GameTestHelper h, float yaw, float pitch) {
        ServerLevel level = h.getLevel();
        MinecraftServer server = level.getServer();
        // A random UUID and a six-character suffix give each test's player a distinct profile.
        CommonListenerCookie cookie = CommonListenerCookie.createInitial(
                new GameProfile(UUID.randomUUID(), "test-db-" + UUID.randomUUID().toString().substring(0, 6)),
                false);
        ServerPlayer player = new ServerPlayer(server, level, cookie.gameProfile(), cookie.clientInformation());
        // Building the EmbeddedChannel around the connection installs it as that channel's
        // handler, so the connection has a channel even though no socket or client exists.
        Connection connection = new Connection(PacketFlow.SERVERBOUND);
        new EmbeddedChannel(connection);
        // The quiet listener is set before the player joins the level, so packets sent during the
        // join are dropped too.
        player.connection = new QuietListener(server, connection, player, cookie);
        level.addNewPlayer(player);
        // Converts the structure-relative spot to world coordinates: the centre of block column
        // x=4, z=1, standing on the floor at y=0.
        Vec3 pos = h.absoluteVec(new Vec3(4.5D, 1.0D, 1.5D));
        player.moveTo(pos.x, pos.y, pos.z, yaw, pitch);
        // Head yaw is set to the same value so body and head face the same way.
        player.setYHeadRot(yaw);
        return player;
    }

    /**
     * Listener that drops packets through both send overloads, so a connection without a client
     * never tries to write.
     */
    private static final class QuietListener extends ServerGamePacketListenerImpl {
        QuietListener(MinecraftServer server, Connection connection, ServerPlayer player, CommonListenerCookie cookie) {
            super(server, connection, player, cookie);
        }

        @Override
        public void send(Packet<?> packet) {
        }

        public void send(Packet<?> packet, PacketSendListener listener) {
        }
    }

    /** A solid 9x9 stone floor at y=0 (relative): ground under everything. */
    private static void floor(GameTestHelper h) {
        // Covers relative x and z 0 to 8, so the caster and the golems stand on stone.
        for (int x = 0; x < 9; x++) {
            for (int z = 0; z < 9; z++) {
                h.setBlock(new BlockPos(x, 0, z), Blocks.STONE);
            }
        }
    }

    /** A 7x3 dirt wall at z=4, directly ahead of the caster. */
    private static void wall(GameTestHelper h) {
        // Fills 21 dirt blocks (x 1 to 7, y 1 to 3) in the plane z=4, three blocks ahead of the
        // caster's z=1.
        for (int x = 1; x <= 7; x++) {
            for (int y = 1; y <= 3; y++) {
                h.setBlock(new BlockPos(x, y, WALL_Z), Blocks.DIRT);
            }
        }
    }

    /**
     * GameTestHelper.fail throws, so the first failed check ends the test and the later checks do
     * not run.
     */
    private static void check(GameTestHelper h, boolean ok, String why) {
        if (!ok) {
            h.fail(why);
        }
    }

    /**
     * Level 3 vector manipulation with DIR_BLAST learned at the given exp,
     * CP activated and fully recovered.
     */
    private static Skill setUp(ServerPlayer player, float exp) {
        // Sets the category and level before learning the skill and setting its exp, so the skill
        // is learned under vector manipulation at level 3.
        AbilityData ability = AbilityData.get(player);
        ability.setCategory(VecManip.ID);
        ability.setLevel(3);
        Skill skill = VecManip.DIR_BLAST.get();
        ability.learnSkill(skill.getId());
        ability.setSkillExp(skill.getId(), exp);
        CPData cp = CPData.get(player);
        // Activating and then recovering all CP gives a known full starting value, which the
        // CP-delta checks compare against.
        cp.setActivated(player, true);
        cp.recoverAll();
        return skill;
    }

    /**
     * Start the skill, keep it alive for exactly {@code ticks} server ticks,
     * then release it; the release must end the context.
     */
    private static void hold(GameTestHelper h, ServerPlayer player, Skill skill, int ticks) {
        // Pin the random roll so the results are deterministic.
        DirBlastSkill.rollOverride = () -> 0.0D;
        try {
            // Uses the fixed context id; the start must return OK, or the keep-alives below would
            // act on no context.
            StartResult result = SkillContexts.start(player, ID, skill);
            check(h, result == StartResult.OK, "start should be accepted");
            // Each iteration sends one keep-alive and then advances one tick. With ticks = 10 the
            // context sees ten ticks before the release.
            for (int i = 0; i < ticks; i++) {
                SkillContexts.handleAction(player, ID, SkillContextActionPayload.Action.KEEP_ALIVE);
                SkillContexts.tick(player);
            }
            // KEY_UP is the release; a context still found afterwards means the release did not
            // end it.
            SkillContexts.handleAction(player, ID, SkillContextActionPayload.Action.KEY_UP);
            check(h, SkillContexts.find(player, skill).isEmpty(), "releasing ends the context");
        } finally {
            // Cleared in finally, so a failed check inside the try still leaves the roll unpinned
            // for other tests.
            DirBlastSkill.rollOverride = null;
        }
    }

    /**
     * Toggle {@code mobGriefing} for the duration of the action, then put it
     * back.
     */
    private static void withGriefing(GameTestHelper h, boolean mobGriefing, Runnable action) {
        MinecraftServer server = h.getLevel().getServer();
        // The rule object is read from the test level and changed in place; its original value is
        // saved first so it can be restored.
        GameRules.BooleanValue rule = h.getLevel().getGameRules().getRule(GameRules.RULE_MOBGRIEFING);
        boolean original = rule.get();
        try {
            rule.set(mobGriefing, server);
            action.run();
        } finally {
            // Restored even when a check inside the action throws, so later tests see the server's
            // own setting.
            rule.set(original, server);
        }
    }

    private static boolean is(GameTestHelper h, BlockPos pos, Block block) {
        return h.getBlockState(pos).is(block);
    }

    private static List<ItemEntity> items(GameTestHelper h) {
        // A box spanning 12 blocks in every direction from the structure origin, which covers the
        // 9x9 area and the scatter of drops.
        AABB box = new AABB(h.absolutePos(BlockPos.ZERO)).inflate(12.0D);
        return h.getLevel().getEntitiesOfClass(ItemEntity.class, box);
    }

    private static float exp(ServerPlayer player, Skill skill) {
        return AbilityData.get(player).getSkillExp(skill.getId());
    }

    // ---- contract -----------------------------------------------------------

    @GameTest(template = EMPTY)
    public static void dirBlastIsRegistered(GameTestHelper h) {
        // If the skill is not registered, the first check fails and throws before skill is
        // dereferenced on the next line.
        Skill skill = AbilityRegistries.skill(VecManip.skillId("dir_blast")).orElse(null);
        check(h, skill == VecManip.DIR_BLAST.get(), "dir_blast registered");
        check(h, skill.getCategoryId().equals(VecManip.ID) && skill.getLevel() == 3
                && skill.canControl(), "vecmanip level 3, controllable");
        check(h, skill.getParent().map(p -> p.skill().equals(VecManip.skillId("ground_shock"))
                && p.minExp() == 0.0F).orElse(false), "parent ground_shock 0.0");
        check(h, skill.getGuiX() == 136 && skill.getGuiY() == 80, "gui position 136, 80");
        check(h, VecManip.CATEGORY.get().getSkills().contains(skill), "listed in the category");
        check(h, skill.getIcon().getPath().equals("textures/skill/vecmanip/dir_blast.png"),
                "icon " + skill.getIcon());
        // Only checks that the registry returns a sound object for this entry.
        check(h, ModSounds.VM_DIRECTED_BLAST.get() != null, "sound registered");
        // The damage type must resolve in the level's registry.
        check(h, h.getLevel().registryAccess().registryOrThrow(Registries.DAMAGE_TYPE)
                .getHolder(ModDamageTypes.DIR_BLAST).isPresent(), "damage type dir_blast loaded");
        h.succeed();
    }

    // ---- the core ------------------------------------------------------------

    @GameTest(template = EMPTY)
    public static void releaseInTheWindowHurtsAndPushesAGolem(GameTestHelper h) {
        floor(h);
        ServerPlayer player = player(h, 0.0F, 0.0F);
        Skill skill = setUp(player, 0.0F);
        // The golem stands three blocks straight ahead of the caster, on the sight line, with no
        // AI moving it.
        IronGolem golem = h.spawnWithNoFreeWill(EntityType.IRON_GOLEM, new Vec3(4.5D, 1.0D, 4.5D));
        float before = golem.getHealth();
        float cpBefore = CPData.get(player).getCP();

        // Griefing is off, so only the golem is affected and the floor is never broken.
        withGriefing(h, false, () -> hold(h, player, skill, HOLD));

        // At exp 0 the blast deals 10 damage.
        check(h, Math.abs(before - golem.getHealth() - 10.0F) < EPS,
                "10 damage at exp 0, lost " + (before - golem.getHealth()));
        // The golem is pushed away from the caster (+z) and upward.
        Vec3 v = golem.getDeltaMovement();
        // Requires a push mostly along +z (more than 0.9), a sideways drift under 0.1 and an
        // upward part above 0.3.
        check(h, v.z > 0.9D && Math.abs(v.x) < 0.1D && v.y > 0.3D,
                "strong push away (+z) and up, velocity " + v);
        // One release inside the window charges 160 CP and 50 overload and sets an 80-tick
        // cooldown, read from CooldownData with the second argument 0.
        check(h, Math.abs((cpBefore - CPData.get(player).getCP()) - 160.0F) < 0.5F,
                "CP 160 charged");
        check(h, Math.abs(CPData.get(player).getOverload() - 50.0F) < 0.5F, "overload 50");
        check(h, CooldownData.get(player).getRemaining(skill.getId(), 0) == 80, "cooldown 80");
        // Hitting the golem at exp 0 adds exactly 0.0025 exp.
        check(h, Math.abs(exp(player, skill) - 0.0025F) < 1.0E-6F, "exp +0.0025");
        check(h, player.getHealth() == player.getMaxHealth(), "the caster is not hurt");
        h.succeed();
    }

    @GameTest(template = EMPTY)
    public static void breaksBlocksWithDropsWhenMobGriefingIsOn(GameTestHelper h) {
        floor(h);
        wall(h);
        ServerPlayer player = player(h, 0.0F, 0.0F);
        Skill skill = setUp(player, 0.0F);

        withGriefing(h, true, () -> hold(h, player, skill, HOLD));

        // AIMED is relative (4,2,4); east is (5,2,4) and above is (4,3,4), both one block away, so
        // both lie inside the break sphere.
        check(h, is(h, AIMED, Blocks.AIR), "the aimed block is broken");
        check(h, is(h, AIMED.east(), Blocks.AIR) && is(h, AIMED.above(), Blocks.AIR),
                "neighbours inside the sphere are broken");
        // Relative (1,2,4) is three blocks from AIMED along x and stays dirt, which bounds the
        // sphere's reach.
        check(h, is(h, new BlockPos(1, 2, WALL_Z), Blocks.DIRT), "a block outside the sphere stays");
        // The floor block under the caster must survive the blast.
        check(h, is(h, new BlockPos(4, 0, 1), Blocks.STONE), "the floor under the caster stays");
        long dirt = items(h).stream().filter(i -> i.getItem().is(Items.DIRT))
                .mapToLong(i -> i.getItem().getCount()).sum();
        // Only a lower bound of 10 dirt items is required, not an exact count.
        check(h, dirt >= 10L, "broken dirt is dropped, items: " + dirt);
        // Only the broken blocks give exp here.
        check(h, Math.abs(exp(player, skill) - 0.0012F) < 1.0E-6F,
                "exp +0.0012 for blocks only, was " + exp(player, skill));
        h.succeed();
    }

    @GameTest(template = EMPTY)
    public static void breaksNothingWhenMobGriefingIsOff(GameTestHelper h) {
        floor(h);
        wall(h);
        ServerPlayer player = player(h, 0.0F, 0.0F);
        Skill skill = setUp(player, 0.0F);

        withGriefing(h, false, () -> hold(h, player, skill, HOLD));

        // Block breaking is gated by mobGriefing; the charge and cooldown still apply.
        for (int x = 1; x <= 7; x++) {
            // Checks every wall block from the wall method, so a single broken block fails the
            // test.
            for (int y = 1; y <= 3; y++) {
                check(h, is(h, new BlockPos(x, y, WALL_Z), Blocks.DIRT),
                        "wall intact at " + x + "," + y);
            }
        }
        check(h, items(h).stream().noneMatch(i -> i.getItem().is(Items.DIRT)), "no drops");
        // The cooldown shows the charge still happened even though no block broke.
        check(h, CooldownData.get(player).getRemaining(skill.getId(), 0) == 80, "still charged and cooled");
        check(h, exp(player, skill) == 0.0F, "nothing hit: no exp");
        h.succeed();
    }

    @GameTest(template = EMPTY)
    public static void neverBreaksAChest(GameTestHelper h) {
        floor(h);
        wall(h);
        // The chest takes the place of the dirt block on the sight line, so the blast aims
        // straight at it.
        h.setBlock(AIMED, Blocks.CHEST);
        ServerPlayer player = player(h, 0.0F, 0.0F);
        // Even at full exp.
        Skill skill = setUp(player, 1.0F);

        // Griefing is on, so the dirt around the chest must break while the chest stays.
        withGriefing(h, true, () -> hold(h, player, skill, HOLD));

        check(h, is(h, AIMED, Blocks.CHEST), "the chest is never broken");
        check(h, is(h, AIMED.east(), Blocks.AIR), "the dirt around it is");
        h.succeed();
    }

    @GameTest(template = EMPTY)
    public static void airBlastChargesWithoutExp(GameTestHelper h) {
        // No floor and no wall: the blast hits nothing.
        ServerPlayer player = player(h, 0.0F, 0.0F);
        Skill skill = setUp(player, 0.0F);
        float cpBefore = CPData.get(player).getCP();

        // Griefing is on, yet with nothing in range no block can break and no exp is earned.
        withGriefing(h, true, () -> hold(h, player, skill, HOLD));

        // The CP charge and cooldown apply even when the blast meets nothing.
        check(h, Math.abs((cpBefore - CPData.get(player).getCP()) - 160.0F) < 0.5F,
                "CP charged anyway");
        check(h, CooldownData.get(player).getRemaining(skill.getId(), 0) == 80, "cooldown set anyway");
        check(h, exp(player, skill) == 0.0F, "no exp in the air, was " + exp(player, skill));
        h.succeed();
    }

    @GameTest(template = EMPTY)
    public static void releasingOutsideTheWindowDoesNothing(GameTestHelper h) {
        floor(h);
        wall(h);
        ServerPlayer player = player(h, 0.0F, 0.0F);
        Skill skill = setUp(player, 0.0F);
        // In front of the wall, where a release inside the window would hit it.
        IronGolem golem = h.spawnWithNoFreeWill(EntityType.IRON_GOLEM, new Vec3(4.5D, 1.0D, 3.0D));
        float before = golem.getHealth();
        float cpBefore = CPData.get(player).getCP();

        // Both holds run with griefing on, so a release inside the window would break the aimed
        // wall block.
        withGriefing(h, true, () -> {
            // Released before the window opened...
            hold(h, player, skill, HOLD - 7);
            // ...and held far past it.
            hold(h, player, skill, 60);
        });

        check(h, golem.getHealth() == before, "no damage");
        // The CP check allows EPS below the start, so CP recovery between the two holds cannot
        // fail it.
        check(h, CPData.get(player).getCP() >= cpBefore - EPS, "no CP charged");
        check(h, CPData.get(player).getOverload() == 0.0F, "no overload");
        // No cooldown after the two holds means neither the early release nor the late release
        // counted as a blast.
        check(h, !CooldownData.get(player).isInCooldown(skill.getId()), "no cooldown");
        check(h, exp(player, skill) == 0.0F, "no exp");
        check(h, is(h, AIMED, Blocks.DIRT), "no block broken");
        h.succeed();
    }
}
