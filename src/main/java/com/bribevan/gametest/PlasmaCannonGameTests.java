package com.bribevan.gametest;

import com.mojang.authlib.GameProfile;
import com.bribevan.ability.Skill;
import com.bribevan.ability.context.SkillContexts;
import com.bribevan.ability.context.StartResult;
import com.bribevan.ability.data.AbilityData;
import com.bribevan.ability.data.CPData;
import com.bribevan.ability.data.CooldownData;
import com.bribevan.ability.generic.GenericSkill;
import com.bribevan.ability.vecmanip.PlasmaCannonRules;
import com.bribevan.ability.vecmanip.PlasmaCannonSkill;
import com.bribevan.ability.vecmanip.VecManip;
import com.bribevan.network.SkillContextActionPayload;
import com.bribevan.registry.ModDamageTypes;

import io.netty.channel.ChannelHandler;
import io.netty.channel.embedded.EmbeddedChannel;

import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.Connection;
import net.minecraft.network.PacketSendListener;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.TickTask;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * End-to-end gameplay tests for plasma_cannon: charge, overload added on press, early
 * release with no cooldown, explosion at the aimed block, hurting mobs and breaking blocks.
 * The radii are shrunk through {@link PlasmaCannonSkill#testRadii} and the template
 * {@code bribevan:empty} is used, so positions are given relative to the test.
 *
 * <p>The caster is a {@link ServerPlayer} on an embedded connection; the shot is driven
 * with KEEP_ALIVE pings so the context stays alive while charging.
 *
 * <p>{@link TestProtector} cancels breaking of the {@link #PROTECTED} positions.
 */
@GameTestHolder("bribevan")
@PrefixGameTestTemplate(false)
public class PlasmaCannonGameTests {

    /** Shared empty template. */
    private static final String EMPTY = "empty";

    /** Skill context id used by the tests. */
    private static final int ID = 1;

    /** Float-compare tolerance. */
    private static final float EPS = 1e-3f;

    /**
     * Skill exp used by most tests; the expected charge ticks, overload, CP per tick, damage and
     * cooldown are all read from PlasmaCannonRules at this value.
     */
    private static final float EXP = 0.9f;
    private static final int WALL_Z = 5;
    /**
     * Relative to the test. The default caster's eye is about 1.62 above y=1, so its level view
     * ray runs at y≈2.62 along x=4.5 and first hits the wall block at (4,2,5).
     */
    private static final BlockPos AIMED = new BlockPos(4, 2, 5);

    /** Shrunken test radii. */
    private static final PlasmaCannonSkill.TestRadii RADII = new PlasmaCannonSkill.TestRadii(2.5f, 5.0);

    /** Positions the {@link TestProtector} cancels. */
    private static final Set<BlockPos> PROTECTED = ConcurrentHashMap.newKeySet();

    /**
     * Test-only listener that cancels any attempt to break a {@link #PROTECTED} block.
     */
    @EventBusSubscriber(modid = "bribevan") // game bus
    public static final class TestProtector {
        private TestProtector() {
        }

        @SubscribeEvent
        public static void onBreak(BlockEvent.BreakEvent event) {
            // Break events carry world positions, so entries must be added with
            // helper.absolutePos.
            if (PROTECTED.contains(event.getPos())) {
                event.setCanceled(true);
            }
        }
    }

    /** Spawns a ServerPlayer on an embedded connection whose outgoing packets are dropped. */
    private static ServerPlayer player(final GameTestHelper helper, final Vec3 at, final float yaw, final float pitch) {
        ServerLevel level = helper.getLevel();
        MinecraftServer server = level.getServer();
        CommonListenerCookie cookie = CommonListenerCookie.createInitial(
                new GameProfile(UUID.randomUUID(), "test-pc-" + UUID.randomUUID().toString().substring(0, 6)), false);
        ServerPlayer player = new ServerPlayer(server, level, cookie.gameProfile(), cookie.clientInformation());
        Connection connection = new Connection(PacketFlow.SERVERBOUND);
        // Registering the Connection as a handler of an EmbeddedChannel gives it a channel without
        // any socket.
        EmbeddedChannel channel = new EmbeddedChannel(new ChannelHandler[]{connection});
        // Outgoing packets go nowhere; see QuietListener.
        player.connection = new QuietListener(server, connection, player, cookie);
        level.addNewPlayer(player);
        // Every test body here runs to its end within one call, so this task runs after the test
        // has passed or failed, and removes the fake player and closes its channel.
        server.tell(new TickTask(server.getTickCount(), () -> {
            level.removePlayerImmediately(player, Entity.RemovalReason.DISCARDED);
            channel.close();
        }));
        // Test-relative coordinates become world coordinates here.
        Vec3 pos = helper.absoluteVec(at);
        player.moveTo(pos.x, pos.y, pos.z, yaw, pitch);
        // The head yaw is set to the body yaw so both face the same way.
        player.setYHeadRot(yaw);
        return player;
    }

    /**
     * Default caster: {@code (4.5,1,1.5)} facing south (+Z), in front of the dirt wall at Z=5.
     */
    private static ServerPlayer player(final GameTestHelper helper) {
        // Yaw 0 faces +Z and pitch 0 is level, so the aim lands on AIMED.
        return player(helper, new Vec3(4.5, 1.0, 1.5), 0f, 0f);
    }

    /**
     * Both send overloads are emptied, so nothing sent to the player reaches the embedded channel.
     */
    private static final class QuietListener extends ServerGamePacketListenerImpl {
        QuietListener(final MinecraftServer server, final Connection connection,
                      final ServerPlayer player, final CommonListenerCookie cookie) {
            super(server, connection, player, cookie);
        }

        @Override
        public void send(final Packet<?> packet) {
        }

        /**
         * The overload with a send listener is silenced as well; the listener is never called.
         */
        public void send(final Packet<?> packet, final PacketSendListener listener) {
        }
    }

    /** Fails the test with {@code message} unless {@code condition} holds. */
    private static void check(final GameTestHelper helper, final boolean condition, final String message) {
        if (!condition) {
            helper.fail(message);
        }
    }

    /**
     * Stone floor at y=0 plus a dirt wall at {@code Z=WALL_Z} spanning X=1..7, y=1..3;
     * {@code AIMED = (4,2,5)} is on this wall.
     */
    private static void floorAndWall(final GameTestHelper helper) {
        // A 9x9 stone floor so blast checks below the wall (for example (4,0,4)) have a known
        // block.
        for (int x = 0; x < 9; x++) {
            for (int z = 0; z < 9; z++) {
                helper.setBlock(new BlockPos(x, 0, z), Blocks.STONE);
            }
        }
        // 7 columns × 3 rows = 21 dirt blocks; the tests compare wallBlocks against 21.
        for (int x = 1; x <= 7; x++) {
            for (int y = 1; y <= 3; y++) {
                helper.setBlock(new BlockPos(x, y, WALL_Z), Blocks.DIRT);
            }
        }
    }

    /** The wall blocks ({@link #floorAndWall}) that are still dirt. */
    private static int wallBlocks(final GameTestHelper helper) {
        int n = 0;
        for (int x = 1; x <= 7; x++) {
            for (int y = 1; y <= 3; y++) {
                if (helper.getBlockState(new BlockPos(x, y, WALL_Z)).is(Blocks.DIRT)) {
                    n++;
                }
            }
        }
        // Ranges from 0 to 21.
        return n;
    }

    /** Grants the vector-manipulation category at level 5 with the skill learned and full CP. */
    private static Skill setUp(final ServerPlayer player, final float exp) {
        AbilityData ability = AbilityData.get(player);
        ability.setCategory(VecManip.ID);
        ability.setLevel(5);
        Skill skill = VecManip.PLASMA_CANNON.get();
        ability.learnSkill(skill.getId());
        ability.setSkillExp(skill.getId(), exp);
        CPData cp = CPData.get(player);
        // Maxima are recalculated for the new level before recoverAll, so recovery fills CP up to
        // the level-5 values.
        cp.recalcMaxValues(player);
        cp.setActivated(player, true);
        cp.recoverAll();
        return skill;
    }

    /** Spawns an Iron Golem with 500 health so it outlives the damage checks. */
    private static IronGolem golem(final GameTestHelper helper) {
        // No AI, so the golem stays at (6.5,1,3.5) between the caster and the wall and inside the
        // blast.
        IronGolem golem = helper.spawnWithNoFreeWill(EntityType.IRON_GOLEM, new Vec3(6.5, 1.0, 3.5));
        // The base max health is raised first because setHealth clamps to the current max health;
        // otherwise 500 would be cut down.
        golem.getAttribute(Attributes.MAX_HEALTH).setBaseValue(500.0);
        golem.setHealth(500.0f);
        return golem;
    }

    /** Drives {@code ticks} context ticks, each preceded by a KEEP_ALIVE ping so the charge survives. */
    private static void ping(final ServerPlayer player, final int ticks) {
        for (int i = 0; i < ticks; i++) {
            // The ping comes before each tick so the charging context is kept alive on that tick.
            SkillContexts.handleAction(player, ID, SkillContextActionPayload.Action.KEEP_ALIVE);
            SkillContexts.tick(player);
        }
    }

    /**
     * Fires a full shot: press, {@code chargeTicks} pings, release, then ticks until the
     * context ends.
     */
    private static void shoot(final GameTestHelper helper, final ServerPlayer player, final Skill skill,
                              final int chargeTicks) {
        check(helper, SkillContexts.start(player, ID, skill) == StartResult.OK, "start should be accepted");
        ping(player, chargeTicks);
        SkillContexts.handleAction(player, ID, SkillContextActionPayload.Action.KEY_UP);
        // Capped at 300 extra ticks so a context that never ends cannot hang the test; the check
        // below then reports it.
        for (int i = 0; i < 300 && PlasmaCannonSkill.active(player) != null; i++) {
            ping(player, 1);
        }
        check(helper, PlasmaCannonSkill.active(player) == null, "the context should end after the explosion");
    }

    /** Runs with {@code mobGriefing} set and the test radii, restoring both after. */
    private static void withGriefing(final GameTestHelper helper, final boolean mobGriefing, final Runnable body) {
        MinecraftServer server = helper.getLevel().getServer();
        GameRules.BooleanValue rule = helper.getLevel().getGameRules().getRule(GameRules.RULE_MOBGRIEFING);
        boolean original = rule.get();
        // testRadii is static and shared by every test, so it is cleared in finally even when the
        // body fails.
        PlasmaCannonSkill.testRadii = RADII;
        try {
            // The rule is set inside try so the original value is always restored.
            rule.set(mobGriefing, server);
            body.run();
        } finally {
            rule.set(original, server);
            PlasmaCannonSkill.testRadii = null;
        }
    }

    private static float exp(final ServerPlayer player, final Skill skill) {
        return AbilityData.get(player).getSkillExp(skill.getId());
    }

    /** The skill's flat damage at {@link #EXP}, scaled by the skill's damage scale. */
    private static float expectedDamage(final Skill skill) {
        return PlasmaCannonRules.damage(EXP) * skill.getDamageScale();
    }

    // ------------------------------------------------------------------

    /**
     * T0: the skill-tree shape — level 5, held, after blood_retro, parent storm_wing.
     */
    @GameTest(template = EMPTY)
    public static void plasmaCannonIsRegisteredAtLevel5UnderStormWing(final GameTestHelper helper) {
        Skill skill = VecManip.PLASMA_CANNON.get();
        check(helper, skill.getCategoryId().equals(VecManip.ID), "belongs to vecmanip");
        check(helper, skill.getLevel() == 5 && skill.canControl() && !skill.isToggle(),
                "level 5, controllable, held");
        // The parent requirement is storm_wing with a minimum exp of 0.
        check(helper, skill.getParent().isPresent()
                        && skill.getParent().get().skill().equals(VecManip.STORM_WING.getId())
                        && Math.abs(skill.getParent().get().minExp()) < EPS,
                "parent: storm_wing (0.0)");
        check(helper, skill.getGuiX() == 175 && skill.getGuiY() == 14, "tree position should be 175, 14");
        List<Skill> skills = VecManip.CATEGORY.get().getSkills();
        int index = skills.indexOf(skill);
        check(helper, index > skills.indexOf(VecManip.BLOOD_RETRO.get()), "registered after blood_retro");
        // Either the skill is last in the list, or the very next skill is a GenericSkill.
        check(helper, index + 1 == skills.size()
                        || skills.get(index + 1) instanceof GenericSkill,
                "the last own skill, right before the generic ones");
        check(helper, skill.getIcon().getPath().equals("textures/skill/vecmanip/plasma_cannon.png"),
                "icon " + skill.getIcon());
        check(helper, helper.getLevel().registryAccess()
                        .registryOrThrow(Registries.DAMAGE_TYPE)
                        .getHolder(ModDamageTypes.PLASMA_CANNON).isPresent(),
                "damage type plasma_cannon loaded");
        helper.succeed();
    }

    /**
     * T1: the ball forms above the caster and the fixed overload is added on press; releasing
     * before the charge completes costs the CP of the charge ticks but no cooldown and no exp.
     */
    @GameTest(template = EMPTY)
    public static void releasingBeforeTheChargeLosesItWithoutCooldown(final GameTestHelper helper) {
        floorAndWall(helper);
        ServerPlayer player = player(helper);
        Skill skill = setUp(player, EXP);
        IronGolem golem = golem(helper);
        CPData cp = CPData.get(player);
        float cpBefore = cp.getCP();

        withGriefing(helper, true, () -> {
            check(helper, SkillContexts.start(player, ID, skill) == StartResult.OK, "start should be accepted");
            PlasmaCannonSkill.PlasmaCannonContext ctx = PlasmaCannonSkill.active(player);
            check(helper, ctx != null && ctx.chargeTicks() == PlasmaCannonRules.chargeTicks(EXP), "charge ticks");
            double height = ctx.ball().y - player.getY();
            // The ball is expected between eye height and 4 blocks above the feet, straight over
            // the caster; 1e-6 absorbs rounding.
            check(helper, height >= player.getEyeHeight() - 1e-6
                            && height <= 4.000001
                            && ctx.ball().x == player.getX()
                            && ctx.ball().z == player.getZ(),
                    "the ball forms above the caster, under the ceiling, at height " + height);
            // The overload is already raised right after start, before any charge tick.
            check(helper, Math.abs(cp.getOverload() - PlasmaCannonRules.overload(EXP)) < 0.5f,
                    "fixed overload added on press, was " + cp.getOverload());

            // Ten ticks are fewer than chargeTicks(EXP), so the release comes before the CHARGED
            // phase.
            ping(player, 10); // charging, below CHARGED
            SkillContexts.handleAction(player, ID, SkillContextActionPayload.Action.KEY_UP);
        });
        check(helper, PlasmaCannonSkill.active(player) == null, "releasing early ends the context");
        // Expected cost of charging: 10 × cpPerTick(EXP). The press itself adds overload but no CP
        // cost.
        float chargingCp = 10 * PlasmaCannonRules.cpPerTick(EXP);
        check(helper, Math.abs(cpBefore - cp.getCP() - chargingCp) < 0.5f,
                "the CP of 10 charge ticks is lost, spent " + (cpBefore - cp.getCP()));

        check(helper, CooldownData.get(player).getRemaining(skill.getId(), 0) == 0, "no cooldown");
        check(helper, golem.getHealth() == 500.0f, "nothing is hurt");
        // All 21 wall blocks are still dirt.
        check(helper, wallBlocks(helper) == 21, "nothing is broken");
        // Exact equality holds because the exp value is never written.
        check(helper, exp(player, skill) == EXP, "no exp");

        helper.succeed();
    }

    /**
     * T2: a charged shot detonates at the aimed block: it hurts the mob, breaks the
     * surrounding blocks, spares ground items, and sets cooldown and exp.
     */
    @GameTest(template = EMPTY)
    public static void chargedShotExplodesAtTheWallHurtsMobsAndBreaksBlocks(final GameTestHelper helper) {
        floorAndWall(helper);
        ServerPlayer player = player(helper);
        Skill skill = setUp(player, EXP);
        IronGolem golem = golem(helper);
        // This constructor gives the item a random motion, so the motion is reset to zero below so
        // the item stays where it is placed.
        ItemEntity item = new ItemEntity(helper.getLevel(), 0, 0, 0, new ItemStack(Items.DIAMOND));
        // Just in front of the wall, near the aimed block, inside the blast.
        Vec3 itemPos = helper.absoluteVec(new Vec3(3.5, 1.0, 4.2));
        item.setPos(itemPos.x, itemPos.y, itemPos.z);
        item.setDeltaMovement(Vec3.ZERO);
        helper.getLevel().addFreshEntity(item);

        withGriefing(helper, true, () -> shoot(helper, player, skill, PlasmaCannonRules.chargeTicks(EXP)));

        float damage = expectedDamage(skill);
        check(helper, Math.abs(500.0f - golem.getHealth() - damage) < 0.5f,
                "flat damage " + damage + ", lost " + (500.0f - golem.getHealth()));
        // Compared against max health, so any damage at all fails the check.
        check(helper, player.getHealth() == player.getMaxHealth(), "the caster is immune");
        check(helper, item.isAlive() && item.getItem().is(Items.DIAMOND), "items on the ground are not destroyed");

        check(helper, helper.getBlockState(AIMED).isAir(), "the aimed block is blown up");
        // Fewer than 20 left means at least two blocks broke, not just the aimed one.
        check(helper, wallBlocks(helper) < 20, "the explosion breaks several blocks, left " + wallBlocks(helper));

        check(helper, CooldownData.get(player).getRemaining(skill.getId(), 0) == PlasmaCannonRules.cooldown(EXP),
                "cooldown set on fire");
        // The exp gain is 0.008 scaled by the skill's exp speed.
        check(helper, Math.abs(exp(player, skill) - EXP - 0.008f * skill.getExpIncrSpeed()) < 1e-5f,
                "exp +0.008, now " + exp(player, skill));

        helper.succeed();
    }

    /**
     * T3: the caster stands at the blast — its immunity holds at point blank.
     */
    @GameTest(template = EMPTY)
    public static void casterIsImmuneAtGroundZero(final GameTestHelper helper) {
        floorAndWall(helper);
        // Standing next to the golem, inside the shrunken radius of an explosion at the caster.
        ServerPlayer player = player(helper, new Vec3(4.5, 1.0, 3.5), 0f, 0f);
        Skill skill = setUp(player, EXP);
        IronGolem golem = golem(helper);

        withGriefing(helper, false, () -> {
            check(helper, SkillContexts.start(player, ID, skill) == StartResult.OK, "start should be accepted");
            ping(player, PlasmaCannonRules.chargeTicks(EXP));
            PlasmaCannonSkill.PlasmaCannonContext ctx = PlasmaCannonSkill.active(player);
            check(helper, ctx != null && ctx.phase() == PlasmaCannonSkill.Phase.CHARGED, "charged");
            // Detonate directly at the caster.
            ctx.explode(player.position().add(0, 1, 0));
            check(helper, ctx.hasExploded() && ctx.isTerminated(), "one explosion ends the context");
        });

        check(helper, player.getHealth() == player.getMaxHealth(), "the caster takes no damage");
        // A near-zero velocity shows that no knockback was applied either.
        check(helper, player.getDeltaMovement().lengthSqr() < 1.0e-6, "the caster is not pushed either");
        check(helper, golem.getHealth() < 500.0f, "the golem next to it is hurt");

        helper.succeed();
    }

    /**
     * T4: mobGriefing off — entity damage still applies, blocks stay intact.
     */
    @GameTest(template = EMPTY)
    public static void mobGriefingOffBreaksNothingButStillHurts(final GameTestHelper helper) {
        floorAndWall(helper);
        ServerPlayer player = player(helper);
        Skill skill = setUp(player, EXP);
        IronGolem golem = golem(helper);

        withGriefing(helper, false, () -> shoot(helper, player, skill, PlasmaCannonRules.chargeTicks(EXP)));

        check(helper, wallBlocks(helper) == 21, "the wall is intact, left " + wallBlocks(helper));
        // The floor block under the blast path must also survive.
        check(helper, helper.getBlockState(new BlockPos(4, 0, 4)).is(Blocks.STONE), "the floor is intact");
        check(helper, Math.abs(500.0f - golem.getHealth() - expectedDamage(skill)) < 0.5f,
                "the damage still applies");
        // Exp is granted for hitting the golem even though no block broke.
        check(helper, exp(player, skill) > EXP, "hurting something gives exp");

        helper.succeed();
    }

    /**
     * T5: a block whose break event is cancelled survives an in-radius blast while the
     * blocks around it still break.
     */
    @GameTest(template = EMPTY)
    public static void protectedBlockIsUntouched(final GameTestHelper helper) {
        floorAndWall(helper);
        ServerPlayer player = player(helper);
        Skill skill = setUp(player, EXP);

        // Stored as a world position to match BlockEvent.BreakEvent.getPos.
        BlockPos guarded = helper.absolutePos(AIMED);
        PROTECTED.add(guarded);
        // PROTECTED is static, so the entry is removed even when the shot fails.
        try {
            withGriefing(helper, true, () -> shoot(helper, player, skill, PlasmaCannonRules.chargeTicks(EXP)));
        } finally {
            PROTECTED.remove(guarded);
        }

        // helper.getBlockState takes the relative AIMED, the same block as guarded.
        check(helper, helper.getBlockState(AIMED).is(Blocks.DIRT), "the protected block stays");
        check(helper, wallBlocks(helper) < 21, "unprotected blocks around it still break");

        helper.succeed();
    }

    /**
     * T6: a press without enough overload headroom is rejected up front: nothing is consumed,
     * no cooldown. With full exp the press fits only when no overload is already present.
     */
    @GameTest(template = EMPTY)
    public static void insufficientOverloadIsRejectedOnPress(final GameTestHelper helper) {
        ServerPlayer player = player(helper);
        // Exp 0 is used so the press is expected to need more overload than the 500 maximum
        // allows.
        Skill skill = setUp(player, 0.0f);
        CPData cp = CPData.get(player);
        float cpBefore = cp.getCP();

        check(helper, Math.abs(cp.getMaxOverload() - 500.0f) < EPS, "level 5 max overload 500, was "
                + cp.getMaxOverload());
        StartResult result = SkillContexts.start(player, ID, skill);
        check(helper, !result.isSuccess(), "rejected, was " + result);
        check(helper, PlasmaCannonSkill.active(player) == null, "no context");
        check(helper, cp.getOverload() == 0f && cp.getCP() == cpBefore && !cp.isOverloaded(), "nothing is spent");
        check(helper, CooldownData.get(player).getRemaining(skill.getId(), 0) == 0, "no cooldown");

        AbilityData.get(player).setSkillExp(skill.getId(), 1.0f);
        cp.raiseOverloadTo(100.0f);
        // With 100 already present and exp at 1.0, adding 400 would reach exactly the 500 maximum,
        // and the press is still expected to fail.
        check(helper, !SkillContexts.start(player, 2, skill).isSuccess(), "400 + 100 does not fit either");
        // This clears the 100 overload again, so the next press starts from zero.
        cp.recoverAll();
        check(helper, SkillContexts.start(player, 3, skill).isSuccess(), "400 fits with no previous overload");
        helper.succeed();
    }
}
