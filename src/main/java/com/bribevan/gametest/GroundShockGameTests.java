/*
 * Game tests that run Ground Shock on a real server level and check its effects on blocks,
 * entities, CP, cooldown and exp. Each test lays a floor and spawns a fake server player facing
 * east. setUp() then gives the player the skill at a chosen exp with full CP, and use() holds and
 * releases it through SkillContexts. use() pins GroundShockSkill.rollOverride to 0.5 for one use
 * only, and withGriefing() sets mobGriefing around that use and restores it afterwards. setUp must
 * run before use, because use fails the test unless start returns OK.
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
import com.bribevan.ability.vecmanip.GroundShockRules;
import com.bribevan.ability.vecmanip.GroundShockSkill;
import com.bribevan.ability.vecmanip.VecManip;
import com.bribevan.network.SkillContextActionPayload;

import io.netty.channel.ChannelHandler;
import io.netty.channel.embedded.EmbeddedChannel;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.TickTask;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * End-to-end tests for Ground Shock in a real runtime. The level is flat at {@code y = 0}
 * and the player stands grounded facing east (yaw -90, towards +X).
 *
 * <p>The random roll is {@link GroundShockSkill#rollOverride}, pinned to 0.5 for each use.
 * These tests pin down the wave, the launch, the cost, the cooldown and the exp.
 */
@GameTestHolder("bribevan")
@PrefixGameTestTemplate(false)
public class GroundShockGameTests {

    /**
     * Template shared by every test; floor() writes a 32×16 area at relative y 0 inside it, and
     * all checked positions fall within that area.
     */
    private static final String STRUCTURE = "ground_shock";
    /**
     * Context id shared by start, KEEP_ALIVE and KEY_UP, so every action in use() reaches the
     * context that start opened.
     */
    private static final int ID = 1;

    /**
     * Yaw -90 faces +X, so the wave runs towards increasing relative x from the player, along the
     * lane at z = ROW.
     */
    private static final float EAST = -90f;
    /**
     * Relative z of the lane where the player and golems stand; ROW ± 5 (3 to 13) stays inside the
     * 16-wide floor, which the sweep test relies on.
     */
    private static final int ROW = 8;

    /**
     * Slack on the golem-health bound, so float rounding on exactly 4 damage does not fail the
     * check.
     */
    private static final float EPS = 1.0E-4f;

    /**
     * Builds a server player wired to a real Connection on an EmbeddedChannel, so the listener has
     * a live channel without a socket. It adds the player to the level and places it at the
     * structure-relative position, converted to world coordinates.
     */
    private static ServerPlayer player(GameTestHelper helper, String name, Vec3 at, float yaw, float pitch) {
        ServerLevel level = helper.getLevel();
        MinecraftServer server = level.getServer();
        CommonListenerCookie cookie =
                CommonListenerCookie.createInitial(new GameProfile(UUID.randomUUID(), name), false);
        ServerPlayer player = new ServerPlayer(server, level, cookie.gameProfile(), cookie.clientInformation());
        Connection connection = new Connection(PacketFlow.SERVERBOUND);
        EmbeddedChannel channel = new EmbeddedChannel(new ChannelHandler[]{connection});
        // QuietListener drops every outgoing packet, so nothing the skill sends to the client
        // reaches the channel.
        player.connection = new QuietListener(server, connection, player, cookie);
        level.addNewPlayer(player);
        // After the test body has returned, the player leaves the level and its channel is closed.
        server.tell(new TickTask(server.getTickCount(), () -> {
            level.removePlayerImmediately(player, Entity.RemovalReason.DISCARDED);
            channel.close();
        }));
        // at is relative to the structure; absoluteVec turns it into world coordinates before the
        // move.
        Vec3 pos = helper.absoluteVec(at);
        player.moveTo(pos.x, pos.y, pos.z, yaw, pitch);
        // Head yaw is set to the body yaw, so the look direction agrees with the facing that the
        // wave follows.
        player.setYHeadRot(yaw);
        // The grounded flag is set directly because no movement tick has run;
        // shortHoldOrAirborneDoesNothing later sets it to false to cover the airborne case.
        player.setOnGround(true);
        return player;
    }

    /**
     * Listener whose two send overloads both discard the packet.
     */
    private static final class QuietListener extends ServerGamePacketListenerImpl {
        QuietListener(MinecraftServer server, Connection connection, ServerPlayer player, CommonListenerCookie cookie) {
            super(server, connection, player, cookie);
        }

        @Override
        public void send(net.minecraft.network.protocol.Packet<?> packet) {
        }

        @Override
        public void send(net.minecraft.network.protocol.Packet<?> packet,
                net.minecraft.network.PacketSendListener listener) {
        }
    }

    /**
     * helper.fail throws, so a test stops at its first failed check and later checks never see a
     * broken state.
     */
    private static void check(GameTestHelper helper, boolean condition, String message) {
        if (!condition) {
            helper.fail(message);
        }
    }

    /**
     * Covers relative x 0–31 and z 0–15 at y 0: wide enough for the wave from x 3, the sweep from
     * x 1 to 10 and the dirt check at x 20.
     */
    private static void floor(GameTestHelper helper, Block block) {
        for (int x = 0; x < 32; x++) {
            for (int z = 0; z < 16; z++) {
                helper.setBlock(new BlockPos(x, 0, z), block);
            }
        }
    }

    /** A fresh vecmanip Lv1 with Ground Shock unlocked at {@code exp}, and full CP. */
    private static Skill setUp(ServerPlayer player, float exp) {
        AbilityData ability = AbilityData.get(player);
        ability.setCategory(VecManip.ID);
        ability.setLevel(1);
        Skill skill = VecManip.GROUND_SHOCK.get();
        ability.learnSkill(skill.getId());
        ability.setSkillExp(skill.getId(), exp);

        CPData cp = CPData.get(player);
        // CP is activated and then refilled, so each test starts a use from full CP and the
        // measured cost reflects that single use.
        cp.setActivated(player, true);
        cp.recoverAll();
        return skill;
    }

    /** Hold for {@code ticks} ticks, then release. */
    private static void use(GameTestHelper helper, ServerPlayer player, Skill skill, int ticks) {
        // The override is installed before start, so start and every tick see the same roll;
        // finally clears it even when a check throws, keeping it out of other tests.
        GroundShockSkill.rollOverride = () -> 0.5;
        try {
            check(helper, SkillContexts.start(player, ID, skill) == StartResult.OK, "start should be accepted");
            // Each iteration sends KEEP_ALIVE and then one tick, so ticks equals the number of
            // ticks held. The tests show that 4 ticks has no effect and 5 ticks fires the skill.
            for (int i = 0; i < ticks; i++) {
                SkillContexts.handleAction(player, ID, SkillContextActionPayload.Action.KEEP_ALIVE);
                SkillContexts.tick(player);
            }
            SkillContexts.handleAction(player, ID, SkillContextActionPayload.Action.KEY_UP);
            // An empty find after KEY_UP confirms that the release closed the context.
            check(helper, SkillContexts.find(player, skill).isEmpty(), "releasing ends the context");
        } finally {
            GroundShockSkill.rollOverride = null;
        }
    }

    /** Run {@code action} with {@code mobGriefing} on the level, restoring it after. */
    private static void withGriefing(GameTestHelper helper, boolean mobGriefing, Runnable action) {
        MinecraftServer server = helper.getLevel().getServer();
        // The rule object is read from the level and written back through the server. finally
        // restores the original value even if a check inside action throws.
        GameRules.BooleanValue rule = helper.getLevel().getGameRules().getRule(GameRules.RULE_MOBGRIEFING);
        boolean original = rule.get();
        try {
            rule.set(mobGriefing, server);
            action.run();
        } finally {
            rule.set(original, server);
        }
    }

    private static boolean is(GameTestHelper helper, int x, int y, int z, Block block) {
        return helper.getBlockState(new BlockPos(x, y, z)).is(block);
    }

    /**
     * Places the golem in the lane at relative y 1, centred on the block in z; spawnWithNoFreeWill
     * keeps it from walking out of the wave's path.
     */
    private static IronGolem golem(GameTestHelper helper, double x) {
        return helper.spawnWithNoFreeWill(EntityType.IRON_GOLEM, new Vec3(x, 1, ROW + 0.5));
    }

    @GameTest(template = STRUCTURE)
    public static void groundShockIsRegistered(GameTestHelper helper) {
        // A missing registration yields null; the first check then fails and throws before skill
        // is dereferenced.
        Skill skill = AbilityRegistries.skill(VecManip.skillId("ground_shock")).orElse(null);
        check(helper, skill == VecManip.GROUND_SHOCK.get(), "ground_shock registered");
        check(helper, skill.getCategoryId().equals(VecManip.ID) && skill.getLevel() == 1, "vecmanip level 1");
        check(helper, skill.getParent()
                .map(p -> p.skill().equals(VecManip.skillId("dir_shock")) && p.minExp() == 0.0f)
                .orElse(false), "parent dir_shock 0.0");
        check(helper, skill.getGuiX() == 64 && skill.getGuiY() == 85, "gui position 64, 85");
        check(helper, VecManip.CATEGORY.get().getSkills().contains(skill), "listed in the category");
        check(helper, skill.getIcon().getPath().equals("textures/skill/vecmanip/ground_shock.png"),
                "icon " + skill.getIcon());
        helper.succeed();
    }

    /**
     * Player at x 2.5, golem at 6.5. With roll 0.5 the lane and the lanes at ±1 turn to
     * cobblestone for x 3–12, while ±2 stay stone. The wave runs 10 steps and ends before x 13,
     * and the block under the feet at x 2 is untouched.
     */
    @GameTest(template = STRUCTURE)
    public static void waveTurnsStoneToCobbleAndLaunchesAGolem(GameTestHelper helper) {
        floor(helper, Blocks.STONE);
        ServerPlayer player = player(helper, "test-gs-wave", new Vec3(2.5, 1, ROW + 0.5), EAST, 0);
        Skill skill = setUp(player, 0f);
        IronGolem golem = golem(helper, 6.5);
        // CP is read after setUp has filled it, so the difference measures this use alone.
        float cpBefore = CPData.get(player).getCP();

        withGriefing(helper, true, () -> use(helper, player, skill, 5));

        for (int x = 3; x <= 12; x++) {
            check(helper, is(helper, x, 0, ROW, Blocks.COBBLESTONE), "center x=" + x + " should be cobblestone");
            check(helper, is(helper, x, 0, ROW - 1, Blocks.COBBLESTONE)
                    && is(helper, x, 0, ROW + 1, Blocks.COBBLESTONE), "sides ±1 at x=" + x + " should be cobblestone");
            check(helper, is(helper, x, 0, ROW - 2, Blocks.STONE)
                    && is(helper, x, 0, ROW + 2, Blocks.STONE), "sides ±2 at x=" + x + " failed their roll and stay stone");
        }
        check(helper, is(helper, 13, 0, ROW, Blocks.STONE), "the wave stops after 10 steps");
        check(helper, is(helper, 2, 0, ROW, Blocks.STONE), "the block under the feet is not part of the wave");

        // A health at or below max − 4 means at least 4 damage landed; EPS absorbs float error.
        check(helper, golem.getHealth() <= golem.getMaxHealth() - 4 + EPS, "golem takes 4 damage, health " + golem.getHealth());
        // The expected upward speed comes from GroundShockRules at exp 0 and roll 0.5, the same
        // roll that use() pins.
        double expected = GroundShockRules.launchSpeed(0f, 0.5);
        check(helper, Math.abs(golem.getDeltaMovement().y - expected) < 1.0E-3,
                "golem launched up at " + expected + ", was " + golem.getDeltaMovement());

        check(helper, Math.abs((cpBefore - CPData.get(player).getCP()) - GroundShockRules.cp(0f)) < 0.01f,
                "costs 80 CP");
        check(helper, CooldownData.get(player).getRemaining(skill.getId(), 0) == 80, "cooldown 80");
        float exp = AbilityData.get(player).getSkillExp(skill.getId());
        // Expected exp is 0.003 in total: 0.001 for the use plus 0.002 for the one golem hit,
        // starting from 0.
        check(helper, Math.abs(exp - 0.003f) < 1.0E-5f, "exp 0.001 + 0.002 for the golem, was " + exp);
        // The golem is discarded so it does not outlive the test in the level.
        golem.discard();
        helper.succeed();
    }

    /**
     * With mobGriefing off, no block in the 10×5 band changes and the dirt above the floor at x 5
     * stays. The golem at 8.5 is still damaged and launched upward faster than 0.4.
     */
    @GameTest(template = STRUCTURE)
    public static void withoutMobGriefingBlocksStayButMobsAreHit(GameTestHelper helper) {
        floor(helper, Blocks.STONE);
        helper.setBlock(new BlockPos(5, 1, ROW), Blocks.DIRT);
        ServerPlayer player = player(helper, "test-gs-nogrief", new Vec3(2.5, 1, ROW + 0.5), EAST, 0);
        Skill skill = setUp(player, 0f);
        IronGolem golem = golem(helper, 8.5);

        withGriefing(helper, false, () -> use(helper, player, skill, 5));

        for (int x = 3; x <= 12; x++) {
            for (int z = ROW - 2; z <= ROW + 2; z++) {
                check(helper, is(helper, x, 0, z, Blocks.STONE), "no block changes at " + x + ", " + z);
            }
        }
        check(helper, is(helper, 5, 1, ROW, Blocks.DIRT), "the column is not cleared");
        check(helper, golem.getHealth() < golem.getMaxHealth(), "the golem is still hurt");
        check(helper, golem.getDeltaMovement().y > 0.4, "and launched: " + golem.getDeltaMovement());
        golem.discard();
        helper.succeed();
    }

    /**
     * Chest at x 5, and dirt under planks at x 7. With mobGriefing on, the chest stays while the
     * dirt and planks at x 7 become air and drop items.
     */
    @GameTest(template = STRUCTURE)
    public static void columnBreaksSoftBlocksButNeverAChest(GameTestHelper helper) {
        floor(helper, Blocks.STONE);
        helper.setBlock(new BlockPos(5, 1, ROW), Blocks.CHEST);
        helper.setBlock(new BlockPos(7, 1, ROW), Blocks.DIRT);
        helper.setBlock(new BlockPos(7, 2, ROW), Blocks.OAK_PLANKS);
        ServerPlayer player = player(helper, "test-gs-chest", new Vec3(2.5, 1, ROW + 0.5), EAST, 0);
        Skill skill = setUp(player, 0f);

        withGriefing(helper, true, () -> use(helper, player, skill, 5));

        check(helper, is(helper, 5, 1, ROW, Blocks.CHEST), "the chest is never broken");
        check(helper, helper.getBlockState(new BlockPos(7, 1, ROW)).isAir()
                && helper.getBlockState(new BlockPos(7, 2, ROW)).isAir(), "dirt and planks in the column break");

        // AABB of a BlockPos is the unit box at that world position; expandTowards(2, 3, 2) grows
        // it only in the positive directions. The result covers relative x 6–9, y 0–4 and z ROW-1
        // to ROW+2, around the broken column at x 7.
        AABB area = new AABB(helper.absolutePos(new BlockPos(6, 0, ROW - 1))).expandTowards(2, 3, 2);
        check(helper, !helper.getLevel().getEntitiesOfClass(ItemEntity.class, area).isEmpty(),
                "broken blocks drop their items");
        // Dropped items are discarded so they do not linger after the test.
        helper.getLevel().getEntitiesOfClass(ItemEntity.class, area).forEach(Entity::discard);
        helper.succeed();
    }

    /**
     * At exp 1 on grass with the player at x 6.5, the sweep clears relative x 1–10 and z ROW-5 to
     * ROW+4 and keeps the block under the feet. The corners checked inside and just outside pin
     * that extent, and further along the lane at x 20 the wave turns grass into dirt.
     */
    @GameTest(template = STRUCTURE)
    public static void maxExpSweepKeepsTheBlockUnderTheFeet(GameTestHelper helper) {
        floor(helper, Blocks.GRASS_BLOCK);
        ServerPlayer player = player(helper, "test-gs-sweep", new Vec3(6.5, 1, ROW + 0.5), EAST, 0);
        Skill skill = setUp(player, 1f);

        withGriefing(helper, true, () -> use(helper, player, skill, 5));

        /* feet block: kept */
        check(helper, !helper.getBlockState(new BlockPos(6, 0, ROW)).isAir(), "the block under the feet stays");
        /* the 10x10 around x=6 is gone */
        check(helper, helper.getBlockState(new BlockPos(2, 0, ROW - 4)).isAir()
                && helper.getBlockState(new BlockPos(10, 0, ROW + 4)).isAir()
                && helper.getBlockState(new BlockPos(1, 0, ROW - 5)).isAir(), "soft ground in the 10×10 is swept");
        /* outside the 10x10 nothing happens */
        check(helper, is(helper, 0, 0, ROW, Blocks.GRASS_BLOCK)
                && is(helper, 6, 0, ROW + 5, Blocks.GRASS_BLOCK), "outside the 10×10 nothing changes");
        /* further along the wave grass becomes dirt */
        check(helper, is(helper, 20, 0, ROW, Blocks.DIRT), "further along the wave turns grass into dirt");

        // Search box covering relative x 1–11, y 0–2 and z ROW-5 to ROW+5, which holds the whole
        // swept square.
        AABB area = new AABB(helper.absolutePos(new BlockPos(1, 0, ROW - 5))).expandTowards(10, 2, 10);
        check(helper, !helper.getLevel().getEntitiesOfClass(ItemEntity.class, area).isEmpty(),
                "the sweep drops what it breaks");
        helper.getLevel().getEntitiesOfClass(ItemEntity.class, area).forEach(Entity::discard);
        helper.succeed();
    }

    /**
     * A 4-tick hold must leave CP and cooldown untouched. A 5-tick hold while airborne must also
     * cost nothing and leave the stone at x 3 in place.
     */
    @GameTest(template = STRUCTURE)
    public static void shortHoldOrAirborneDoesNothing(GameTestHelper helper) {
        floor(helper, Blocks.STONE);
        ServerPlayer player = player(helper, "test-gs-noop", new Vec3(2.5, 1, ROW + 0.5), EAST, 0);
        Skill skill = setUp(player, 0f);
        float cp = CPData.get(player).getCP();

        withGriefing(helper, true, () -> use(helper, player, skill, 4));
        check(helper, CPData.get(player).getCP() == cp && !CooldownData.get(player).isInCooldown(skill.getId()),
                "a short hold costs nothing");

        // The same player can start again only because the short hold put nothing on cooldown; the
        // grounded flag is cleared just before this second use.
        player.setOnGround(false);
        withGriefing(helper, true, () -> use(helper, player, skill, 5));
        check(helper, CPData.get(player).getCP() == cp && !CooldownData.get(player).isInCooldown(skill.getId()),
                "in the air nothing happens");
        check(helper, is(helper, 3, 0, ROW, Blocks.STONE), "and the ground is untouched");
        helper.succeed();
    }
}
