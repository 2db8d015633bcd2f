/*
 * Game tests that drive the vector reflection toggle through the skill context engine, using fake
 * server players that are built in the test structure. Each player gets an embedded network
 * channel and a listener that drops every outgoing packet. setUp gives the player VecManip at
 * level 4 with a full CP pool. turnOn starts context ID and sends KEY_UP. ping imitates a client
 * sending keep-alives while the server ticks. Costs are checked against what VecReflectionRules
 * returns for the same exp, so the tests follow the rule formulas instead of fixed numbers.
 * withPvp changes server-wide settings and restores them in a finally block.
 */
package com.bribevan.gametest;

import com.mojang.authlib.GameProfile;
import com.bribevan.ability.Category;
import com.bribevan.ability.Skill;
import com.bribevan.ability.context.SkillContexts;
import com.bribevan.ability.context.StartResult;
import com.bribevan.ability.data.AbilityData;
import com.bribevan.ability.data.CPData;
import com.bribevan.ability.electromaster.Electromaster;
import com.bribevan.ability.electromaster.RailgunRules;
import com.bribevan.ability.electromaster.RailgunSkill;
import com.bribevan.ability.vecmanip.VecManip;
import com.bribevan.ability.vecmanip.VecReflectionRules;
import com.bribevan.ability.vecmanip.VecReflectionSkill;
import com.bribevan.ability.vecmanip.VecTargets;
import com.bribevan.network.SkillContextActionPayload;

import io.netty.channel.ChannelHandler;
import io.netty.channel.embedded.EmbeddedChannel;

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
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * End-to-end checks for {@code VecManip.VEC_REFLECTION} (VecReflectionRules): the key turns the
 * field on paying a fixed overload, the cp timer runs, hits are reflected for cp, and projectiles
 * are turned around.
 *
 * <p>The field is switched on with {@code KEY_UP} and kept alive with {@code KEEP_ALIVE}.
 */
@GameTestHolder("bribevan")
@PrefixGameTestTemplate(false)
public class VecReflectionGameTests {

    /**
     * Template used by every test; with PrefixGameTestTemplate(false) the name is not prefixed
     * with the class name.
     */
    private static final String EMPTY = "empty";
    /**
     * Context id passed to every start and handleAction call, so keep-alives and key actions reach
     * the context that start created.
     */
    private static final int ID = 1;
    private static final float EPS = 0.001F;

    /**
     * Skill exp used by most tests; cost checks pass this same value to VecReflectionRules, so the
     * expected numbers follow it.
     */
    private static final float EXP = 0.5F;
    /**
     * Pitch of -90 degrees is looking straight up, which aims the railgun shooter at the player
     * placed above it.
     */
    private static final float UP = -90F;
    /** Motion of an arrow coming towards a player looking along +Z. */
    private static final Vec3 TOWARDS_PLAYER = new Vec3(0, 0, -0.5);

    // ---- helpers ----

    private static ServerPlayer player(GameTestHelper helper, Vec3 at, float yaw, float pitch) {
        ServerLevel level = helper.getLevel();
        MinecraftServer server = level.getServer();
        // A random UUID and a random name suffix keep several fake players in one level apart, as
        // in the railgun test, which creates two.
        CommonListenerCookie cookie = CommonListenerCookie.createInitial(
                new GameProfile(UUID.randomUUID(), "test-vr-" + UUID.randomUUID().toString().substring(0, 6)),
                false);
        ServerPlayer player = new ServerPlayer(server, level, cookie.gameProfile(), cookie.clientInformation());

        // The connection is registered in an EmbeddedChannel so it has a channel without real
        // networking; the channel object itself is not kept.
        Connection connection = new Connection(PacketFlow.SERVERBOUND);
        new EmbeddedChannel(new ChannelHandler[]{connection});
        player.connection = new QuietListener(server, connection, player, cookie);

        // Adding the player to the level makes it a real entity there, so mobs, projectiles and
        // beams can interact with it.
        level.addNewPlayer(player);
        // Relative structure coordinates become world coordinates before moving; the head yaw is
        // set to the same value as the body yaw.
        Vec3 pos = helper.absoluteVec(at);
        player.moveTo(pos.x, pos.y, pos.z, yaw, pitch);
        player.setYHeadRot(yaw);
        return player;
    }

    /**
     * Default spot facing yaw 0, which is +Z, so the zombie at z 3.5 and the arrow at z 4.5 in
     * later tests are ahead of it.
     */
    private static ServerPlayer player(GameTestHelper helper) {
        return player(helper, new Vec3(4.5, 1.0, 1.5), 0F, 0F);
    }

    /**
     * Both send overloads are overridden with empty bodies, so packets the server sends to a fake
     * player are dropped instead of going through the embedded connection.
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

    /**
     * helper.fail throws, so the first failed check ends the test and later checks don't run.
     */
    private static void check(GameTestHelper helper, boolean condition, String message) {
        if (!condition) {
            helper.fail(message);
        }
    }

    /**
     * Lays a 9x9 stone floor at relative y 0; only the railgun test uses it.
     */
    private static void floor(GameTestHelper helper) {
        for (int x = 0; x < 9; x++) {
            for (int z = 0; z < 9; z++) {
                helper.setBlock(new BlockPos(x, 0, z), Blocks.STONE);
            }
        }
    }

    /** Level 4 VecManip player with vec_reflection at the given exp, cp refilled. */
    private static Skill setUp(ServerPlayer player, float exp) {
        // Category, level, learning and exp are set in this order on the player's ability data
        // before CP is touched.
        AbilityData ability = AbilityData.get(player);
        ability.setCategory(VecManip.ID);
        ability.setLevel(4);
        Skill skill = VecManip.VEC_REFLECTION.get();
        ability.learnSkill(skill.getId());
        ability.setSkillExp(skill.getId(), exp);

        CPData cp = CPData.get(player);
        // The CP pool is switched on and refilled, so every test starts from a full pool and
        // measures spending as the difference from that.
        cp.setActivated(player, true);
        cp.recoverAll();
        return skill;
    }

    /**
     * Each round sends one KEEP_ALIVE for context ID and then runs one engine tick, so ticks also
     * equals the number of per-tick charges the field can take.
     */
    private static void ping(ServerPlayer player, int ticks) {
        for (int i = 0; i < ticks; i++) {
            SkillContexts.handleAction(player, ID, SkillContextActionPayload.Action.KEEP_ALIVE);
            SkillContexts.tick(player);
        }
    }

    /** Starts the field the way a released key does and returns it. */
    private static VecReflectionSkill.VecReflectionContext turnOn(GameTestHelper helper, ServerPlayer player, Skill skill) {
        // An accepted start does not mean the field is on; it only appears after KEY_UP, and
        // rejectedWhenTheFixedOverloadDoesNotFit shows a start that is OK while the field stays
        // null.
        check(helper, SkillContexts.start(player, ID, skill) == StartResult.OK, "start should be accepted");
        SkillContexts.handleAction(player, ID, SkillContextActionPayload.Action.KEY_UP);
        VecReflectionSkill.VecReflectionContext field = VecReflectionSkill.activeField(player);
        check(helper, field != null, "the field should be active after releasing the key");
        return field;
    }

    /**
     * Ticks a fresh player past its spawn invulnerability, then resets the hurt timer and health.
     */
    private static void burnSpawnProtection(ServerPlayer player) {
        // 61 ticks go past the 60-tick spawn invulnerability of a new server player; the hurt
        // timer and health are then reset so the first hit counts in full.
        for (int i = 0; i < 61; i++) {
            player.tick();
        }
        player.invulnerableTime = 0;
        player.setHealth(20F);
    }

    /** A damage event the way a mob hits the player, so reflection sees a living attacker. */
    private static void hit(ServerPlayer player, Entity attacker, float amount) {
        // Both values are reset first, so every hit lands on 20 health with no hurt cooldown, and
        // the callers can compare health against fixed numbers.
        player.invulnerableTime = 0;
        player.setHealth(20F);
        // MOB_ATTACK uses the attacker as both the direct and the causing entity, so the player is
        // hit by a living mob.
        DamageSource source = new DamageSource(
                player.level().registryAccess().registryOrThrow(Registries.DAMAGE_TYPE)
                        .getHolderOrThrow(DamageTypes.MOB_ATTACK), attacker, attacker);
        player.hurt(source, amount);
    }

    // ---- tests ----

    @GameTest(template = EMPTY)
    public static void vecReflectionIsRegisteredAtLevel4UnderVecDeviation(GameTestHelper helper) {
        // Checks the registration: the parent is vec_deviation with a minimum exp of 0, the tree
        // position is 210, 50, and the icon path is fixed.
        Skill skill = VecManip.VEC_REFLECTION.get();
        check(helper, skill.getCategoryId().equals(VecManip.ID), "belongs to vecmanip");
        check(helper, skill.getLevel() == 4 && skill.canControl(), "level 4, controllable");
        check(helper, skill.isToggle(), "it is a toggle");
        check(helper, skill.getParent().isPresent()
                        && skill.getParent().get().skill().equals(VecManip.VEC_DEVIATION.getId())
                        && Math.abs(skill.getParent().get().minExp()) < EPS,
                "parent: vec_deviation (0.0)");
        check(helper, skill.getGuiX() == 210 && skill.getGuiY() == 50, "tree position should be 210, 50");
        check(helper, VecManip.CATEGORY.get().getSkills().contains(skill), "listed in the category");
        check(helper, skill.getIcon().getPath().equals("textures/skill/vecmanip/vec_reflection.png"),
                "icon " + skill.getIcon());
        helper.succeed();
    }

    @GameTest(template = EMPTY)
    public static void keyTurnsTheFieldOnAndKeepsTheOverload(GameTestHelper helper) {
        ServerPlayer player = player(helper);
        Skill skill = setUp(player, EXP);
        CPData cp = CPData.get(player);

        VecReflectionSkill.VecReflectionContext field = turnOn(helper, player, skill);

        // The overload added on activation must equal overloadKeep(EXP) exactly, within EPS.
        float keep = VecReflectionRules.overloadKeep(EXP);
        check(helper, Math.abs(cp.getOverload() - keep) < EPS,
                "activating adds the fixed overload: " + cp.getOverload());

        float cpBefore = cp.getCP();
        ping(player, 5);
        check(helper, !field.isTerminated(), "still active without holding the key");
        // Five pings must cost exactly 5 × cpPerTick(EXP), computed as the CP before minus the CP
        // after.
        check(helper, Math.abs(cpBefore - cp.getCP() - 5 * VecReflectionRules.cpPerTick(EXP)) < 0.01F,
                "13 CP per tick, spent " + (cpBefore - cp.getCP()));
        // While the field stays on, the overload must not drop below the amount it had at
        // activation.
        check(helper, cp.getOverload() >= keep - EPS, "the overload does not go down: " + cp.getOverload());

        // pressing again turns it off
        SkillContexts.handleAction(player, ID, SkillContextActionPayload.Action.TERMINATE);
        check(helper, field.isTerminated() && VecReflectionSkill.activeField(player) == null,
                "pressing the key again turns it off");
        helper.succeed();
    }

    @GameTest(template = EMPTY)
    public static void rejectedWhenTheFixedOverloadDoesNotFit(GameTestHelper helper) {
        ServerPlayer player = player(helper);
        // at exp 0 the fixed overload does not fit
        Skill skill = setUp(player, 0F);
        CPData cp = CPData.get(player);

        // At exp 0 the engine still accepts the start, but the skill does not turn on and leaves
        // the overload at zero.
        check(helper, SkillContexts.start(player, ID, skill) == StartResult.OK,
                "start is accepted by the engine");
        check(helper, VecReflectionSkill.activeField(player) == null, "but the field does not turn on");
        check(helper, cp.getOverload() < EPS && !cp.isOverloaded(),
                "and no overload is added: " + cp.getOverload());
        helper.succeed();
    }

    @GameTest(template = EMPTY)
    public static void meleeHitIsReflectedChargingCp(GameTestHelper helper) {
        ServerPlayer player = player(helper);
        // Spawn protection is burned before the field turns on, so those 61 ticks spend no CP, and
        // a cancelled hit can only come from reflection.
        burnSpawnProtection(player);
        Skill skill = setUp(player, EXP);
        // A zombie with no AI stands two blocks ahead on +Z and serves as the living attacker.
        Zombie zombie = (Zombie) helper.spawnWithNoFreeWill(EntityType.ZOMBIE, new Vec3(4.5, 1.0, 3.5));
        VecReflectionSkill.VecReflectionContext field = turnOn(helper, player, skill);

        CPData cp = CPData.get(player);
        float cpBefore = cp.getCP();
        float zombieBefore = zombie.getHealth();

        hit(player, zombie, 10F);

        // hit has just set health to 20, so a health of exactly 20 means the 10 damage was removed
        // completely.
        check(helper, player.getHealth() == 20F,
                "the hit is cancelled entirely: health " + player.getHealth());
        float spent = cpBefore - cp.getCP();
        // The charge for a 10-damage hit must match cpPerDamage(EXP, 10).
        check(helper, Math.abs(spent - VecReflectionRules.cpPerDamage(EXP, 10F)) < 0.01F,
                "175 CP for a 10 damage hit, spent " + spent);
        check(helper, zombie.getHealth() < zombieBefore, "the zombie takes the reflected damage");
        float exp = AbilityData.get(player).getSkillExp(skill.getId());
        check(helper, exp > EXP, "reflecting gives exp: " + exp);
        check(helper, field.reflectedCount() == 1 && !field.isTerminated(), "one reflection, still on");
        helper.succeed();
    }

    @GameTest(template = EMPTY)
    public static void fallAndFireAreNotReflected(GameTestHelper helper) {
        ServerPlayer player = player(helper);
        burnSpawnProtection(player);
        Skill skill = setUp(player, EXP);
        VecReflectionSkill.VecReflectionContext field = turnOn(helper, player, skill);
        CPData cp = CPData.get(player);
        float cpBefore = cp.getCP();

        // fall, fire and lava damage go straight through
        player.hurt(player.damageSources().fall(), 4F);
        check(helper, Math.abs(player.getHealth() - 16F) < EPS,
                "fall damage lands: " + player.getHealth());
        player.invulnerableTime = 0;
        player.setHealth(20F);
        player.hurt(player.damageSources().inFire(), 3F);
        check(helper, player.getHealth() < 20F, "fire damage lands: " + player.getHealth());
        player.invulnerableTime = 0;
        player.setHealth(20F);
        player.hurt(player.damageSources().lava(), 3F);
        check(helper, player.getHealth() < 20F, "lava damage lands: " + player.getHealth());

        // No ping runs in this test, so there is no per-tick cost either, and CP can be compared
        // for exact equality.
        check(helper, cp.getCP() == cpBefore, "nothing charged");
        check(helper, field.reflectedCount() == 0 && !field.isTerminated(), "nothing reflected, still on");
        helper.succeed();
    }

    @GameTest(template = EMPTY)
    public static void withoutEnoughCpTheHitLandsAndTheFieldTurnsOff(GameTestHelper helper) {
        ServerPlayer player = player(helper);
        burnSpawnProtection(player);
        Skill skill = setUp(player, EXP);
        Zombie zombie = (Zombie) helper.spawnWithNoFreeWill(EntityType.ZOMBIE, new Vec3(4.5, 1.0, 3.5));
        VecReflectionSkill.VecReflectionContext field = turnOn(helper, player, skill);

        // leave only 50 CP
        CPData cp = CPData.get(player);
        // Forcing a spend of the current CP minus 50 leaves exactly 50, which is less than the
        // cost of reflecting a 10-damage hit.
        cp.consumeWithForce(player, 0F, cp.getCP() - 50F);

        float zombieBefore = zombie.getHealth();
        hit(player, zombie, 10F);

        // Unreflected, the 10 damage takes health from 20 to 10; the field ends, and neither the
        // CP nor the zombie changes.
        check(helper, Math.abs(player.getHealth() - 10F) < EPS,
                "the hit lands normally: " + player.getHealth());
        check(helper, field.isTerminated() && VecReflectionSkill.activeField(player) == null,
                "the field turns off");
        check(helper, Math.abs(cp.getCP() - 50F) < 0.01F, "nothing charged: " + cp.getCP());
        check(helper, zombie.getHealth() == zombieBefore, "no damage returned");
        helper.succeed();
    }

    @GameTest(template = EMPTY)
    public static void arrowIsSentWhereThePlayerLooks(GameTestHelper helper) {
        ServerPlayer player = player(helper);
        Skill skill = setUp(player, EXP);

        // three blocks ahead of the player, flying towards them
        Arrow arrow = (Arrow) helper.spawn(EntityType.ARROW, new Vec3(4.5, 1.5, 4.5));
        // With gravity off, the arrow keeps the motion (0, 0, -0.5), a speed of 0.5, until the
        // field acts on it.
        arrow.setNoGravity(true);
        arrow.setDeltaMovement(TOWARDS_PLAYER);

        VecReflectionSkill.VecReflectionContext field = turnOn(helper, player, skill);
        CPData cp = CPData.get(player);
        float cpBefore = cp.getCP();

        // One ping is one keep-alive and one tick, and the arrow is turned around during that
        // tick.
        ping(player, 1);

        Vec3 motion = arrow.getDeltaMovement();
        // With z above 0.4 and a speed still near 0.5, the arrow must point almost fully along +Z,
        // the player's look direction.
        check(helper, motion.z > 0.4, "the arrow now flies away along +Z: " + motion);
        check(helper, Math.abs(motion.length() - TOWARDS_PLAYER.length()) < 0.01,
                "speed kept: " + motion.length());
        check(helper, arrow.getOwner() == player, "the reflector owns the arrow now");
        check(helper, VecTargets.isMarked(arrow), "and it is marked");

        float spent = cpBefore - cp.getCP();
        // Expected spend for the single ping: one tick cost plus cpPerEntity(EXP, 1F) for the one
        // arrow.
        float expected = VecReflectionRules.cpPerTick(EXP) + VecReflectionRules.cpPerEntity(EXP, 1F);
        check(helper, Math.abs(spent - expected) < 0.01F, "tick + arrow cost " + expected + ", spent " + spent);
        check(helper, field.reflectedCount() == 1, "one reflected, was " + field.reflectedCount());

        // a reflected projectile is processed once, not every tick
        ping(player, 1);
        check(helper, field.reflectedCount() == 1, "a reflected arrow is processed once");
        // The arrow is removed so it does not stay in the level after the test.
        arrow.discard();
        helper.succeed();
    }

    /** Runs the action with PvP on and mob griefing off, restoring both afterwards. */
    private static void withPvp(GameTestHelper helper, Runnable action) {
        MinecraftServer server = helper.getLevel().getServer();
        var rule = helper.getLevel().getGameRules().getRule(GameRules.RULE_MOBGRIEFING);
        boolean originalGriefing = rule.get();
        boolean originalPvp = server.isPvpAllowed();
        try {
            rule.set(false, server);
            server.setPvpAllowed(true);
            action.run();
        } finally {
            rule.set(originalGriefing, server);
            server.setPvpAllowed(originalPvp);
        }
    }

    @GameTest(template = EMPTY)
    public static void railgunBeamIsReflectedChargingCp(GameTestHelper helper) {
        floor(helper);
        // shooter looks up at the reflector straight above them; the reflector looks along +Z at the pig
        ServerPlayer shooter = player(helper, new Vec3(4.5, 1.0, 4.5), 0F, UP);
        ServerPlayer reflector = player(helper, new Vec3(4.5, 2.65, 4.5), 0F, 0F);
        Zombie behind = (Zombie) helper.spawnWithNoFreeWill(EntityType.ZOMBIE, new Vec3(4.5, 5.0, 4.5));
        Pig pig = (Pig) helper.spawnWithNoFreeWill(EntityType.PIG, new Vec3(4.5, 3.5, 8.5));

        AbilityData ability = AbilityData.get(shooter);
        ability.setCategory(Electromaster.ID);
        ability.setLevel(4);
        RailgunSkill railgun = Electromaster.RAILGUN.get();
        ability.learnSkill(railgun.getId());
        CPData.get(shooter).setActivated(shooter, true);
        CPData.get(shooter).recoverAll();
        shooter.addTag("bribevan.iron_mode");
        shooter.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.IRON_INGOT, 1));

        Skill skill = setUp(reflector, EXP);
        VecReflectionSkill.VecReflectionContext field = turnOn(helper, reflector, skill);
        CPData cp = CPData.get(reflector);
        float cpBefore = cp.getCP();
        float reflectorBefore = reflector.getHealth();
        float zombieBefore = behind.getHealth();
        float pigBefore = pig.getHealth();

        withPvp(helper, () -> {
            // The railgun start and its 20 ticks run inside withPvp, so player-on-player damage is
            // allowed for the beam.
            check(helper, SkillContexts.start(shooter, ID, railgun) == StartResult.OK, "railgun start accepted");
            for (int i = 0; i < 20; i++) {
                SkillContexts.tick(shooter);
            }
        });

        check(helper, field.reflectedCount() == 1 && !field.isTerminated(),
                "the beam is reflected, field still on");
        float spent = cpBefore - cp.getCP();
        // The shooter's railgun exp is never set in this test, and the expected cost uses
        // RailgunRules.damage(0F), with a looser 0.05 tolerance.
        float expected = VecReflectionRules.cpPerDamage(EXP, RailgunRules.damage(0F));
        check(helper, Math.abs(spent - expected) < 0.05F, "cost " + expected + ", spent " + spent);
        check(helper, reflector.getHealth() == reflectorBefore, "the reflector is not hurt");
        // The unchanged zombie shows the beam stopped at the reflector; the hurt pig shows the
        // counterattack went along the reflector's look direction.
        check(helper, behind.getHealth() == zombieBefore, "the beam stops at the reflector");
        check(helper, pig.getHealth() < pigBefore, "the counter attack hits what the reflector looks at");
        float exp = AbilityData.get(reflector).getSkillExp(skill.getId());
        check(helper, exp > EXP, "reflecting the beam gives exp: " + exp);
        helper.succeed();
    }
}
