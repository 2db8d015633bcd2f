/*
 * Exercises Vector Manipulation and the beam-reflect hook by building real server players on an
 * embedded network channel and driving skills straight through SkillContexts start, handleAction
 * and tick calls instead of client packets. Each beam test places a shooter under a second player
 * and a zombie, fires the railgun or meltdowner straight up, then reads what the nested listener
 * stored in the shared SEEN and COUNTERS maps, keyed by the target's UUID. The toggle tests drive
 * the skill-context lifecycle through pings and ticks and check when the context dies. Game rules
 * changed for a shot are put back by withRules even when a check throws.
 */
package com.bribevan.gametest;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.bribevan.ability.AbilityRegistries;
import com.bribevan.ability.Category;
import com.bribevan.ability.Skill;
import com.bribevan.ability.common.BeamReflect;
import com.bribevan.ability.common.BeamReflectEvent;
import com.bribevan.ability.context.SkillContext;
import com.bribevan.ability.context.SkillContexts;
import com.bribevan.ability.context.StartResult;
import com.bribevan.ability.data.AbilityData;
import com.bribevan.ability.data.CPData;
import com.bribevan.ability.electromaster.Electromaster;
import com.bribevan.ability.electromaster.RailgunRules;
import com.bribevan.ability.electromaster.RailgunSkill;
import com.bribevan.ability.generic.GenericRules;
import com.bribevan.ability.meltdowner.Meltdowner;
import com.bribevan.ability.meltdowner.MeltdownerRules;
import com.bribevan.ability.meltdowner.MeltdownerSkill;
import com.bribevan.ability.teleporter.Teleporter;
import com.bribevan.ability.vecmanip.VecManip;
import com.bribevan.ability.vecmanip.VecTargets;
import com.bribevan.ability.vecmanip.VecTargetsRules;
import com.bribevan.network.SkillContextActionPayload;

import io.netty.channel.embedded.EmbeddedChannel;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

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
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.entity.vehicle.Minecart;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Vector Manipulation: the category and the generics, the category change,
 * the targeting rules (including the data map the difficulties come from),
 * the one-press toggle, and the beam-reflect event in the railgun and the
 * meltdowner.
 */
@GameTestHolder("bribevan")
@PrefixGameTestTemplate(false)
public class VecManipGameTests {

    /**
     * Template name for every test; with PrefixGameTestTemplate(false) it is looked up as given,
     * without the class name prefixed.
     */
    private static final String EMPTY = "empty";

    /** Skill context id used by every test. */
    private static final int ID = 1;

    /** Float comparisons below this are equal. */
    private static final float EPS = 0.001F;

    /** Pitch looking straight up. */
    private static final float UP = -90.0F;

    /* -----------------------------------------------------------------------
     * BeamReflect listeners
     * --------------------------------------------------------------------- */

    /** A player wearing this tag cancels beams and counter-attacks. */
    private static final String REFLECTOR_TAG = "bribevan.test_beam_reflector";

    /** Every observed beam per target. */
    private static final Map<UUID, BeamReflectEvent> SEEN = new ConcurrentHashMap<>();

    /** What the tagged reflector did with the beam it canceled. */
    private static final Map<UUID, BeamReflect.Counter> COUNTERS = new ConcurrentHashMap<>();

    /**
     * The annotation registers this class's static handler for the mod id, so the tests can
     * observe and alter BeamReflectEvents posted while a shot runs.
     */
    @EventBusSubscriber(modid = "bribevan")
    public static final class TestReflector {

        /**
         * Holds only static members, so it is never instantiated.
         */
        private TestReflector() {
        }

        @SubscribeEvent
        public static void onBeamReflect(BeamReflectEvent event) {
            // The event is stored for every target, tagged or not, so the tests can tell whether
            // it was posted at all. A later event for the same target replaces the earlier one;
            // each player gets a random UUID, so tests do not share keys.
            ServerPlayer target = event.getTarget();
            SEEN.put(target.getUUID(), event);

            // Untagged targets are only recorded and the event stays uncancelled, which the plain
            // tests expect to let the beam pass on.
            if (!target.getTags().contains(REFLECTOR_TAG)) {
                return;
            }

            // Cancelling marks the beam as stopped at this player. The counter attack uses the
            // damage the event offers and is stored so tests can check what it hit and whether it
            // hurt.
            event.setCanceled(true);
            COUNTERS.put(target.getUUID(), BeamReflect.counterAttack(target,
                    event.getCounterDamage(), DamageTypes.PLAYER_ATTACK));
        }
    }

    /* -----------------------------------------------------------------------
     * Fixture
     * --------------------------------------------------------------------- */

    /**
     * A real server player on an embedded channel, with a listener that
     * drops every outgoing packet.
     */
    private static ServerPlayer player(GameTestHelper helper, String name, Vec3 at, float yRot,
            float xRot) {
        ServerLevel level = helper.getLevel();
        MinecraftServer server = level.getServer();

        // A fresh random UUID per call keeps players apart in SEEN and COUNTERS even if a name
        // were reused.
        CommonListenerCookie cookie = CommonListenerCookie.createInitial(
                new GameProfile(UUID.randomUUID(), name), false);
        ServerPlayer player = new ServerPlayer(server, level, cookie.gameProfile(),
                cookie.clientInformation());

        // The EmbeddedChannel gives the Connection a Netty channel without any socket, so a
        // ServerPlayer can be built outside a real login.
        Connection connection = new Connection(PacketFlow.SERVERBOUND);
        new EmbeddedChannel(connection);
        // The quiet listener is installed before the player joins the level, so packets sent to
        // the new player from then on land in a listener that exists and drops them.
        player.connection = new QuietListener(server, connection, player, cookie);

        level.addNewPlayer(player);

        // Test positions are relative to the test structure; absoluteVec turns them into world
        // coordinates before moving.
        Vec3 pos = helper.absoluteVec(at);
        // yRot is yaw and xRot is pitch, so a pitch of -90 makes the player look straight up; the
        // head yaw is set to the same yaw so body and head agree.
        player.moveTo(pos.x, pos.y, pos.z, yRot, xRot);
        player.setYHeadRot(yRot);
        return player;
    }

    /** Drops whatever is sent to the fake client. */
    private static final class QuietListener extends ServerGamePacketListenerImpl {

        QuietListener(MinecraftServer server, Connection connection, ServerPlayer player,
                CommonListenerCookie cookie) {
            super(server, connection, player, cookie);
        }

        /**
         * Outgoing packets are discarded, so nothing is written to the embedded channel.
         */
        @Override
        public void send(Packet<?> packet) {
        }

        /**
         * The overload that takes a send listener is emptied too; the listener is not invoked
         * here.
         */
        public void send(Packet<?> packet, PacketSendListener listener) {
        }
    }

    /**
     * GameTestHelper.fail throws, so the first failing check ends the test there and later lines
     * may rely on what it checked.
     */
    private static void check(GameTestHelper helper, boolean ok, String message) {
        if (!ok) {
            helper.fail(message);
        }
    }

    /**
     * Runs a command as the player with permission level 4 and no chat output, returning the
     * dispatcher's result; any CommandSyntaxException gives 0, so callers treating above zero as
     * success also count a bad command as failure.
     */
    private static int run(ServerPlayer player, String command) {
        try {
            return player.server.getCommands().getDispatcher()
                    .execute(command, player.createCommandSourceStack()
                            .withPermission(4)
                            .withSuppressedOutput());
        } catch (CommandSyntaxException e) {
            return 0;
        }
    }

    /** A plain stone floor under the whole test area. */
    private static void floor(GameTestHelper helper) {
        // Fills relative x and z 0 to 8 at y 0, a 9 by 9 stone layer under the beam scene centred
        // at 4.5, 4.5.
        for (int x = 0; x < 9; x++) {
            for (int z = 0; z < 9; z++) {
                helper.setBlock(new BlockPos(x, 0, z), Blocks.STONE);
            }
        }
    }

    /** Runs the action with mob griefing and PvP set, restoring both afterwards. */
    private static void withRules(GameTestHelper helper, boolean mobGriefing, boolean pvp,
            Runnable action) {
        // The rule object is fetched once so the same instance is both changed and restored.
        MinecraftServer server = helper.getLevel().getServer();
        GameRules.BooleanValue rule = helper.getLevel().getGameRules()
                .getRule(GameRules.RULE_MOBGRIEFING);
        // Both original values are saved before anything changes, so the finally block can put
        // them back.
        boolean originalGriefing = rule.get();
        boolean originalPvp = server.isPvpAllowed();
        try {
            rule.set(mobGriefing, server);
            server.setPvpAllowed(pvp);
            // Railgun shots run with mob griefing off and the meltdowner with it on, so its beam
            // can dig through the ceiling.
            action.run();
        } finally {
            rule.set(originalGriefing, server);
            server.setPvpAllowed(originalPvp);
        }
    }

    /* -----------------------------------------------------------------------
     * Category and generics
     * --------------------------------------------------------------------- */

    @GameTest(template = EMPTY)
    public static void vecManipCategoryIsRegistered(GameTestHelper helper) {
        // orElse(null) lets the first check report a missing category; since that check throws,
        // later lines never dereference null.
        Category category = AbilityRegistries.category(VecManip.ID).orElse(null);
        check(helper, category != null, "vecmanip category should be registered");
        check(helper, category == VecManip.CATEGORY.get(), "registry entry should be the holder's");
        // Compared with at least 4 rather than an exact count.
        check(helper, AbilityRegistries.CATEGORY_REGISTRY.size() >= 4,
                "the Developer picks among the 4 categories, found " + AbilityRegistries.CATEGORY_REGISTRY.size());

        // 0x91404040 has alpha byte 0x91, which is 145; the unsigned shift keeps the top byte
        // positive although the int itself is negative.
        check(helper, category.getColor() == 0x91404040 && (category.getColor() >>> 24) > 0,
                "category color must be visible (alpha > 0)");
        check(helper, category.getProgIncrRate() == 1.0f, "prog_incr_rate 1.0");
        check(helper, category.getIcon().getPath().equals("textures/category/vecmanip_icon.png"),
                "icon path " + category.getIcon());

        // Every generic skill belongs to the category
        for (GenericRules.Kind kind : GenericRules.Kind.values()) {
            check(helper, VecManip.GENERICS.get(kind).get().getCategoryId().equals(VecManip.ID),
                    "generic " + kind + " registered for vecmanip");
            check(helper, category.getSkills().contains(VecManip.GENERICS.get(kind).get()),
                    "generic " + kind + " listed in the category");
        }
        helper.succeed();
    }

    @GameTest(template = EMPTY)
    public static void commandSetsVecManip(GameTestHelper helper) {
        ServerPlayer player = player(helper, "test-vm-command", new Vec3(4.5, 1, 1.5), 0.0f, 0.0f);

        // Runs the real command path, so parsing and permission handling are included, not only
        // the category setter.
        check(helper, run(player, "bribevan category vecmanip") > 0,
                "category command should succeed");
        AbilityData ability = AbilityData.get(player);
        // An empty category maps to false, so a player without any category fails here.
        check(helper, ability.getCategory().map(VecManip.ID::equals).orElse(false),
                "category should be vecmanip, was " + ability.getCategory());
        helper.succeed();
    }

    /* -----------------------------------------------------------------------
     * The toggle
     * --------------------------------------------------------------------- */

    /** A level 5 teleporter with Flashing learned and full CP. */
    private static Skill toggleSetUp(ServerPlayer player) {
        // Uses the teleporter's Flashing as the toggle under test. Level 5, the learned skill and
        // full, activated CP are set before any start call.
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

    /**
     * Sends a keep-alive before every tick, so the context never goes a tick without a ping;
     * ping(player, 1) is one ping followed by one tick.
     */
    private static void ping(ServerPlayer player, int ticks) {
        for (int i = 0; i < ticks; i++) {
            SkillContexts.handleAction(player, ID, SkillContextActionPayload.Action.KEEP_ALIVE);
            SkillContexts.tick(player);
        }
    }

    /**
     * A context counts as alive for as long as find still returns one for this skill.
     */
    private static boolean alive(ServerPlayer player, Skill skill) {
        return SkillContexts.find(player, skill).isPresent();
    }

    /**
     * Starts the skill and at once releases the key; a hold-to-use skill would be expected to end
     * here, a toggle must not.
     */
    private static void toggleOn(GameTestHelper helper, ServerPlayer player, Skill skill) {
        check(helper, SkillContexts.start(player, ID, skill) == StartResult.OK,
                "start should be accepted");
        SkillContexts.handleAction(player, ID, SkillContextActionPayload.Action.KEY_UP);
        check(helper, alive(player, skill), "releasing the key must not end a toggle");
    }

    @GameTest(template = EMPTY)
    public static void toggleSurvivesKeyUpAndClosesFromTheClient(GameTestHelper helper) {
        ServerPlayer player = player(helper, "test-vm-toggle", new Vec3(4.5, 1, 4.5), 0.0f, 0.0f);
        Skill skill = toggleSetUp(player);

        check(helper, skill.isToggle(), "flashing is a toggle");
        // The railgun and meltdowner are checked as non-toggles, in contrast to Flashing.
        check(helper, !Meltdowner.MELTDOWNER.get().isToggle()
                        && !Electromaster.RAILGUN.get().isToggle(),
                "hold-to-use skills are not toggles");

        check(helper, SkillContexts.start(player, ID, skill) == StartResult.OK,
                "start should be accepted");
        SkillContext ctx = SkillContexts.find(player, skill).orElseThrow();
        // Right after start the key is held, which sets up the abort and release checks that
        // follow.
        check(helper, ctx.isKeyHeld(), "the key starts held");

        // Aborting the key does not end the toggle
        SkillContexts.handleAction(player, ID, SkillContextActionPayload.Action.KEY_ABORT);
        // ctx is the same object found after start, so its flag shows the effect on that very
        // context.
        check(helper, !ctx.isTerminated(), "an aborted key must not end a toggle");

        // Keep-alive pings keep it running
        ping(player, 45);
        // The key is no longer held after the abort, yet the context stays.
        check(helper, alive(player, skill) && !ctx.isKeyHeld(), "alive without the key while pinged");

        // Terminating from the client closes it
        SkillContexts.handleAction(player, ID, SkillContextActionPayload.Action.TERMINATE);
        // Terminating both marks the context and removes it, so find no longer returns it.
        check(helper, ctx.isTerminated() && !alive(player, skill),
                "the second press closes it");
        helper.succeed();
    }

    @GameTest(template = EMPTY)
    public static void toggleTimesOutWithoutKeepAlive(GameTestHelper helper) {
        ServerPlayer player = player(helper, "test-vm-toggle-timeout", new Vec3(4.5, 1, 4.5), 0.0f, 0.0f);
        Skill skill = toggleSetUp(player);
        toggleOn(helper, player, skill);

        // Without keep-alive pings the toggle ends after the timeout
        for (int i = 0; i < 30; i++) {
            SkillContexts.tick(player);
        }
        check(helper, alive(player, skill), "still alive right at the timeout");
        SkillContexts.tick(player);
        check(helper, !alive(player, skill), "ends after the timeout without pings");
        helper.succeed();
    }

    @GameTest(template = EMPTY)
    public static void toggleEndsOnOverload(GameTestHelper helper) {
        ServerPlayer player = player(helper, "test-vm-toggle-overload", new Vec3(4.5, 1, 4.5), 0.0f, 0.0f);
        Skill skill = toggleSetUp(player);
        toggleOn(helper, player, skill);
        // A few pinged ticks first, so the toggle is running normally before the overload.
        ping(player, 3);

        // Force twice the maximum overload
        CPData cp = CPData.get(player);
        // Forcing twice the maximum overload guarantees the overloaded state whatever the current
        // load is.
        cp.consumeWithForce(player, cp.getMaxOverload() * 2, 0);
        check(helper, cp.isOverloaded(), "the player should be overloaded");

        // One more ping and tick gives the context a tick in which to see the overload, then its
        // absence is checked.
        ping(player, 1);
        check(helper, !alive(player, skill), "overload ends the toggle");
        helper.succeed();
    }

    @GameTest(template = EMPTY)
    public static void toggleEndsOnDeath(GameTestHelper helper) {
        ServerPlayer player = player(helper, "test-vm-toggle-death", new Vec3(4.5, 1, 4.5), 0.0f, 0.0f);
        Skill skill = toggleSetUp(player);
        toggleOn(helper, player, skill);

        // Health is set to zero before die; the check follows die with no tick in between, so the
        // toggle must end during death handling itself.
        player.setHealth(0.0f);
        player.die(player.damageSources().generic());
        check(helper, !alive(player, skill), "death ends the toggle");
        helper.succeed();
    }

    @GameTest(template = EMPTY)
    public static void toggleEndsOnDimensionChange(GameTestHelper helper) {
        ServerPlayer player = player(helper, "test-vm-toggle-dim", new Vec3(4.5, 1, 4.5), 0.0f, 0.0f);
        Skill skill = toggleSetUp(player);
        toggleOn(helper, player, skill);

        ServerLevel nether = helper.getLevel().getServer().getLevel(Level.NETHER);
        // A missing nether fails and throws here, before teleportTo could receive null.
        check(helper, nether != null, "the nether exists");
        player.teleportTo(nether, 0.5, 100, 0.5, 0.0f, 0.0f);

        // No tick runs after the teleport, so the dimension change alone must end the context.
        check(helper, !alive(player, skill), "changing dimension ends the toggle");
        helper.succeed();
    }

    /* -----------------------------------------------------------------------
     * Targets
     * --------------------------------------------------------------------- */

    private static Arrow arrow(GameTestHelper helper, Vec3 at, Vec3 motion) {
        Arrow arrow = helper.spawn(EntityType.ARROW, at);
        // Without gravity the arrow keeps exactly the motion it was given, so a still arrow stays
        // still and a moving one keeps its speed.
        arrow.setNoGravity(true);
        arrow.setDeltaMovement(motion);
        return arrow;
    }

    private static VecTargetsRules.Verdict verdict(Entity entity, ServerPlayer owner) {
        // Keeps only the verdict from the classification, for tests that ignore the difficulty.
        return VecTargets.classify(entity, owner).verdict();
    }

    @GameTest(template = EMPTY)
    public static void onlyMovingForeignProjectilesAreAffected(GameTestHelper helper) {
        ServerPlayer player = player(helper, "test-vm-targets", new Vec3(4.5, 1, 4.5), 0.0f, 0.0f);

        // A flying ownerless arrow, at difficulty 1.0
        Vec3 fast = new Vec3(0.0, 0.0, 0.5);
        Arrow flying = arrow(helper, new Vec3(2.5, 2, 2.5), fast);
        VecTargets.Affection affection = VecTargets.classify(flying, player);
        // An ownerless arrow is affected and carries the arrow's difficulty of 1.0 from the data
        // map.
        check(helper, affection.affected() && Math.abs(affection.difficulty() - 1.0F) < EPS,
                "a flying arrow is affected with difficulty 1, was " + affection);

        // A still arrow is not affected
        Arrow stuck = arrow(helper, new Vec3(2.5, 2, 6.5), Vec3.ZERO);
        check(helper, verdict(stuck, player) == VecTargetsRules.Verdict.STILL,
                "a still arrow is not: " + verdict(stuck, player));

        // The player's own arrow is not affected
        Arrow own = arrow(helper, new Vec3(6.5, 2, 2.5), fast);
        // Owning the same kind of moving arrow is enough to change the verdict to OWN.
        own.setOwner(player);
        check(helper, verdict(own, player) == VecTargetsRules.Verdict.OWN,
                "own arrow is not: " + verdict(own, player));

        // Without an owner there is nothing to compare against, then it is a foreigner
        check(helper, verdict(own, null) == VecTargetsRules.Verdict.AFFECTED,
                "without an owner to compare it is affected");

        // Once touched never again
        Arrow marked = arrow(helper, new Vec3(6.5, 2, 6.5), fast);
        check(helper, !VecTargets.isMarked(marked), "fresh arrows are not marked");
        // Marking is what changes the verdict to MARKED; the arrow is otherwise a fresh, moving,
        // ownerless one.
        VecTargets.mark(marked);
        check(helper, VecTargets.isMarked(marked)
                        && verdict(marked, player) == VecTargetsRules.Verdict.MARKED,
                "a marked arrow is never affected again");

        // Items and orbs are excluded
        ItemEntity item = helper.spawnItem(Items.STONE, new Vec3(1.5, 2, 4.5));
        item.setDeltaMovement(fast);
        check(helper, verdict(item, player) == VecTargetsRules.Verdict.EXCLUDED,
                "items are excluded: " + verdict(item, player));
        ExperienceOrb orb = helper.spawn(EntityType.EXPERIENCE_ORB, new Vec3(7.5, 2, 4.5));
        orb.setDeltaMovement(fast);
        check(helper, verdict(orb, player) == VecTargetsRules.Verdict.EXCLUDED,
                "xp orbs are excluded: " + verdict(orb, player));

        // Living entities are never affected
        Zombie zombie = helper.spawnWithNoFreeWill(EntityType.ZOMBIE, new Vec3(4.5, 1, 7.5));
        zombie.setDeltaMovement(fast);
        check(helper, verdict(zombie, player) == VecTargetsRules.Verdict.LIVING,
                "living entities never: " + verdict(zombie, player));

        // A moving minecart is no projectile, affected_extra is empty
        Minecart cart = helper.spawn(EntityType.MINECART, new Vec3(4.5, 1, 1.5));
        // A moving minecart gets NOT_PROJECTILE, showing that motion alone does not make an entity
        // a target.
        cart.setDeltaMovement(fast);
        check(helper, verdict(cart, player) == VecTargetsRules.Verdict.NOT_PROJECTILE,
                "a moving minecart is not a projectile (affected_extra is empty): "
                        + verdict(cart, player));

        // Removes the arrows, item, orb and minecart spawned above before the test succeeds.
        for (Entity e : new Entity[] { flying, stuck, own, marked, item, orb, cart }) {
            e.discard();
        }
        helper.succeed();
    }

    @GameTest(template = EMPTY)
    public static void difficultiesComeFromTheDataMap(GameTestHelper helper) {
        // The shipped data map
        check(helper, Math.abs(VecTargets.difficulty(EntityType.ARROW) - 1.0F) < EPS, "arrow 1.0");
        check(helper, Math.abs(VecTargets.difficulty(EntityType.SPECTRAL_ARROW) - 1.0F) < EPS,
                "spectral arrow 1.0");
        check(helper, Math.abs(VecTargets.difficulty(EntityType.POTION) - 1.4F) < EPS,
                "potion 1.4, was " + VecTargets.difficulty(EntityType.POTION));
        check(helper, Math.abs(VecTargets.difficulty(EntityType.SNOWBALL) - 0.1F) < EPS,
                "snowball 0.1, was " + VecTargets.difficulty(EntityType.SNOWBALL));
        // Unlisted types default to 1.0
        check(helper, Math.abs(VecTargets.difficulty(EntityType.EGG) - 1.0F) < EPS,
                "unlisted types default to 1.0");

        // The excluded tag ships with the mod
        check(helper, EntityType.ITEM.is(VecTargets.EXCLUDED)
                        && EntityType.EXPERIENCE_BOTTLE.is(VecTargets.EXCLUDED)
                        && EntityType.EYE_OF_ENDER.is(VecTargets.EXCLUDED),
                "excluded tag is loaded");
        helper.succeed();
    }

    @GameTest(template = EMPTY)
    public static void inRangeUsesASphereFromTheFeet(GameTestHelper helper) {
        ServerPlayer player = player(helper, "test-vm-range", new Vec3(4.5, 1, 4.5), 0.0f, 0.0f);

        // A moving arrow 3 blocks away and a still one next to the player
        Arrow near = arrow(helper, new Vec3(4.5, 1, 7.5), new Vec3(0.0, 0.0, -0.5));
        // One block from the player but with zero motion, so only the motion filter can leave it
        // out.
        Arrow still = arrow(helper, new Vec3(5.5, 1, 4.5), Vec3.ZERO);

        check(helper, VecTargets.inRange(player, 5.0).contains(near),
                "an arrow 3 blocks away is in range 5");
        check(helper, !VecTargets.inRange(player, 2.0).contains(near), "but not in range 2");
        check(helper, !VecTargets.inRange(player, 5.0).contains(still),
                "still arrows are filtered out");
        // The player itself is never in the result, even at distance zero.
        check(helper, !VecTargets.inRange(player, 5.0).contains(player), "never the player");

        near.discard();
        still.discard();
        helper.succeed();
    }

    /* -----------------------------------------------------------------------
     * Beam reflect: railgun
     * --------------------------------------------------------------------- */

    /** A level 4 electromaster with Railgun learned, full CP and an iron ingot in hand. */
    private static RailgunSkill railgunSetUp(ServerPlayer player) {
        AbilityData ability = AbilityData.get(player);
        ability.setCategory(Electromaster.ID);
        ability.setLevel(4);
        RailgunSkill railgun = Electromaster.RAILGUN.get();
        ability.learnSkill(railgun.getId());

        CPData cp = CPData.get(player);
        cp.setActivated(player, true);
        cp.recoverAll();

        // The bribevan.iron_mode tag and a single iron ingot in the main hand complete the railgun
        // setup.
        player.addTag("bribevan.iron_mode");
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.IRON_INGOT, 1));
        return railgun;
    }

    private static void fireRailgun(GameTestHelper helper, ServerPlayer player,
            RailgunSkill railgun, boolean pvp) {
        // Starts the shot and runs 20 ticks inside withRules, so the chosen PvP setting holds for
        // as long as the shot runs; griefing is off for every railgun shot.
        withRules(helper, false, pvp, () -> {
            check(helper, SkillContexts.start(player, ID, railgun) == StartResult.OK,
                    "start should be accepted");
            for (int i = 0; i < 20; i++) {
                SkillContexts.tick(player);
            }
        });
    }

    /**
     * Bundles the scene's entities: the shooter, the player in the beam's path, the zombie above
     * it and the pig the counter attack should hit.
     */
    private record BeamScene(ServerPlayer shooter, ServerPlayer middle, Zombie behind,
            Pig counterTarget) {
    }

    /**
     * The shooter looks straight up (-90) through the middle player at the
     * zombie above. The pig stands where the middle player looks, as the
     * counter attack's target.
     */
    private static BeamScene beamScene(GameTestHelper helper, String name, boolean reflector) {
        floor(helper);
        // The shooter stands at y 1 and looks straight up; standing eye height 1.62 puts its eyes
        // near y 2.62, just under the middle player.
        ServerPlayer shooter = player(helper, name + "-a", new Vec3(4.5, 1, 4.5), 0.0f, -90.0f);
        // The middle player's feet at y 2.65 put its box at about 2.65 to 4.45, right in the
        // upward beam, with its eyes near 4.27.
        ServerPlayer middle = player(helper, name + "-b", new Vec3(4.5, 2.65, 4.5), 0.0f, 0.0f);
        if (reflector) {
            middle.addTag(REFLECTOR_TAG);
        }
        // The zombie at y 5 is above the middle player's head, so it is only hit if the beam
        // passes that player.
        Zombie behind = helper.spawnWithNoFreeWill(EntityType.ZOMBIE, new Vec3(4.5, 5, 4.5));
        // The pig 4 blocks along +z, where yaw 0 faces, with its 0.9-high body spanning y 3.5 to
        // 4.4, so the middle player's eye line at 4.27 meets it.
        Pig pig = helper.spawnWithNoFreeWill(EntityType.PIG, new Vec3(4.5, 3.5, 8.5));
        return new BeamScene(shooter, middle, behind, pig);
    }

    @GameTest(template = EMPTY)
    public static void withoutPvpTheEventIsNotPosted(GameTestHelper helper) {
        // With PvP off player targets are skipped
        BeamScene scene = beamScene(helper, "test-vm-rg-nopvp", true);
        RailgunSkill railgun = railgunSetUp(scene.shooter());

        // PvP is off for this shot, so player targets are skipped and the middle player's tag
        // never takes effect.
        fireRailgun(helper, scene.shooter(), railgun, false);

        // No entry in SEEN means no event was posted for the middle player at all, not merely an
        // uncancelled one.
        check(helper, !SEEN.containsKey(scene.middle().getUUID()),
                "PvP off: players are skipped, no event");
        check(helper, scene.behind().isDeadOrDying(), "the beam goes on and kills the zombie behind");
        check(helper, !COUNTERS.containsKey(scene.middle().getUUID()), "no counter attack");
        helper.succeed();
    }

    @GameTest(template = EMPTY)
    public static void railgunEventNotCancelledKeepsTheBeam(GameTestHelper helper) {
        BeamScene scene = beamScene(helper, "test-vm-rg-plain", false);
        RailgunSkill railgun = railgunSetUp(scene.shooter());
        // Pig health is read before the shot so a counter attack would show as a drop.
        float pigBefore = scene.counterTarget().getHealth();

        fireRailgun(helper, scene.shooter(), railgun, true);

        // The event is posted but nobody cancels it
        BeamReflectEvent event = SEEN.get(scene.middle().getUUID());
        check(helper, event != null && !event.isCanceled(), "the event is posted for the player and not cancelled");
        check(helper, scene.behind().isDeadOrDying(), "the beam goes on and kills the zombie behind");
        check(helper, scene.counterTarget().getHealth() == pigBefore, "no counter attack");

        // Hit exp as before
        float exp = AbilityData.get(scene.shooter()).getSkillExp(railgun.getId());
        // A shot that hits something gives 0.01 skill exp, against 0.005 for a reflected shot
        // further down.
        check(helper, Math.abs(exp - 0.01f) < 1.0e-6f, "hit exp as before: " + exp);
        helper.succeed();
    }

    @GameTest(template = EMPTY)
    public static void cancelledEventCutsTheRailgunBeam(GameTestHelper helper) {
        BeamScene scene = beamScene(helper, "test-vm-rg-reflect", true);
        RailgunSkill railgun = railgunSetUp(scene.shooter());
        float middleBefore = scene.middle().getHealth();
        float zombieBefore = scene.behind().getHealth();
        float pigBefore = scene.counterTarget().getHealth();

        fireRailgun(helper, scene.shooter(), railgun, true);

        BeamReflectEvent event = SEEN.get(scene.middle().getUUID());
        // If the event is missing this check throws, so the getters on the next lines never run on
        // null.
        check(helper, event != null && event.isCanceled(), "the event reached the listener and was cancelled");
        check(helper, event.getCaster() == scene.shooter() && event.getSkill() == railgun,
                "caster and skill in the event");
        // The railgun offers 14 as counter damage, while the beam damage is compared with
        // RailgunRules.damage(0) rather than a literal.
        check(helper, Math.abs(event.getCounterDamage() - 14.0F) < EPS,
                "railgun counter 14");
        check(helper, Math.abs(event.getDamage() - RailgunRules.damage(0)) < EPS,
                "beam damage " + event.getDamage());

        // Neither the reflector nor the zombie behind it is hurt
        check(helper, scene.middle().getHealth() == middleBefore, "the reflector is not hurt");
        check(helper, scene.behind().getHealth() == zombieBefore, "the beam stops at the reflector");

        // The counter attack hits what the reflector looks at
        BeamReflect.Counter counter = COUNTERS.get(scene.middle().getUUID());
        // The counter must name the pig as its hit and report that it hurt, then the pig's health
        // confirms the damage landed.
        check(helper, counter != null && counter.hit() == scene.counterTarget() && counter.hurt(),
                "the counter attack hits the pig the reflector looks at: " + counter);
        check(helper, scene.counterTarget().getHealth() < pigBefore, "the pig takes the counter damage");

        // A reflected shot hits nobody, so no hit exp
        float exp = AbilityData.get(scene.shooter()).getSkillExp(railgun.getId());
        // 0.005 rather than the 0.01 of a hitting shot, so a reflected shot earns the lower
        // amount.
        check(helper, Math.abs(exp - 0.005f) < 1.0e-6f, "a reflected shot hits nobody: exp " + exp);
        helper.succeed();
    }

    /* -----------------------------------------------------------------------
     * Beam reflect: meltdowner
     * --------------------------------------------------------------------- */

    private static MeltdownerSkill fireMeltdowner(GameTestHelper helper, ServerPlayer player) {
        // A level 3 meltdowner with the skill learned and full, activated CP, set the same way as
        // the other setups.
        AbilityData ability = AbilityData.get(player);
        ability.setCategory(Meltdowner.ID);
        ability.setLevel(3);
        MeltdownerSkill skill = Meltdowner.MELTDOWNER.get();
        ability.learnSkill(skill.getId());

        CPData cp = CPData.get(player);
        cp.setActivated(player, true);
        cp.recoverAll();

        // Charge for 30 ticks, then look straight up and release
        Vec3 at = helper.absoluteVec(new Vec3(4.5, 1, 4.5));
        // Griefing and PvP are both on so the beam can reach the middle player and dig; the
        // release happens inside withRules so these rules still hold when it fires.
        withRules(helper, true, true, () -> {
            check(helper, SkillContexts.start(player, ID, skill) == StartResult.OK,
                    "start should be accepted");
            // 30 pinged ticks of charge; the damage checks later use 30 as the charge count.
            ping(player, 30);
            // The view is set straight up just before release, so the shot goes up through the
            // middle player whatever the direction was while charging.
            player.moveTo(at.x, at.y, at.z, 0.0f, -90.0f);
            SkillContexts.handleAction(player, ID, SkillContextActionPayload.Action.KEY_UP);
        });
        return skill;
    }

    private static void ceiling(GameTestHelper helper) {
        // Two stone layers, 3 by 3, at y 6 and 7 around the column x 4, z 4 the beam travels up.
        for (int x = 3; x <= 5; x++) {
            for (int z = 3; z <= 5; z++) {
                helper.setBlock(new BlockPos(x, 6, z), Blocks.STONE);
                helper.setBlock(new BlockPos(x, 7, z), Blocks.STONE);
            }
        }
    }

    @GameTest(template = EMPTY)
    public static void cancelledEventCutsTheMeltdownerBeamAndTunnel(GameTestHelper helper) {
        BeamScene scene = beamScene(helper, "test-vm-md-reflect", true);
        ceiling(helper);
        float middleBefore = scene.middle().getHealth();
        float zombieBefore = scene.behind().getHealth();

        MeltdownerSkill skill = fireMeltdowner(helper, scene.shooter());

        BeamReflectEvent event = SEEN.get(scene.middle().getUUID());
        check(helper, event != null && event.isCanceled() && event.getSkill() == skill,
                "the event reached the listener and was cancelled");

        // Damage values for 30 charge ticks
        check(helper, Math.abs(event.getCounterDamage() - MeltdownerRules.reflectDamage(0)) < EPS,
                "meltdowner counter " + event.getCounterDamage());
        check(helper, Math.abs(event.getDamage() - MeltdownerRules.damage(0, 30)) < EPS,
                "beam damage " + event.getDamage());

        // Nobody behind the reflector is hurt, and the ceiling stays
        check(helper, scene.middle().getHealth() == middleBefore, "the reflector is not hurt");
        check(helper, scene.behind().getHealth() == zombieBefore, "the beam stops at the reflector");
        // Both ceiling layers must still be stone, so a cancelled beam does not dig beyond the
        // reflector either.
        check(helper, helper.getBlockState(new BlockPos(4, 6, 4)).is(Blocks.STONE)
                        && helper.getBlockState(new BlockPos(4, 7, 4)).is(Blocks.STONE),
                "the tunnel stops too");

        // The counter attack
        BeamReflect.Counter counter = COUNTERS.get(scene.middle().getUUID());
        check(helper, counter != null && counter.hit() == scene.counterTarget() && counter.hurt(),
                "the counter attack hits the pig: " + counter);
        helper.succeed();
    }

    @GameTest(template = EMPTY)
    public static void meltdownerEventNotCancelledBreaksTheCeiling(GameTestHelper helper) {
        // Without a reflector the beam goes on and digs through the ceiling
        BeamScene scene = beamScene(helper, "test-vm-md-plain", false);
        ceiling(helper);
        float zombieBefore = scene.behind().getHealth();

        fireMeltdowner(helper, scene.shooter());

        BeamReflectEvent event = SEEN.get(scene.middle().getUUID());
        check(helper, event != null && !event.isCanceled(), "the event is posted for the player and not cancelled");
        check(helper, scene.behind().getHealth() < zombieBefore, "the zombie behind is hurt too");
        // With no reflector the beam passes the player and the zombie, and at least the lower
        // ceiling block at 4, 6, 4 must have become air.
        check(helper, helper.getBlockState(new BlockPos(4, 6, 4)).isAir(), "the tunnel goes through the ceiling");
        helper.succeed();
    }
}
