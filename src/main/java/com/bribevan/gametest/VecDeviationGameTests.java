/*
 * Game tests that run the vector deviation skill on a real server player and check its
 * registration data, its on/off toggling, its per-tick CP and overload drain, its shutdown on
 * overload, how it stops or removes incoming projectiles, and damage reduction for the field's
 * owner. Most tests build a player with player(), grant and charge the skill through setUp(),
 * switch the field on with turnOn() and advance it with ping(). All of them go through skill
 * context ID, so start, actions and ticks reach the same context. check() fails the test at the
 * first false condition, so later checks only run when earlier ones pass.
 */
package com.bribevan.gametest;

import com.mojang.authlib.GameProfile;
import com.bribevan.ability.Category;
import com.bribevan.ability.Skill;
import com.bribevan.ability.context.SkillContexts;
import com.bribevan.ability.context.StartResult;
import com.bribevan.ability.data.AbilityData;
import com.bribevan.ability.data.CPData;
import com.bribevan.ability.vecmanip.VecDeviationRules;
import com.bribevan.ability.vecmanip.VecDeviationSkill;
import com.bribevan.ability.vecmanip.VecManip;
import com.bribevan.ability.vecmanip.VecTargets;
import com.bribevan.network.SkillContextActionPayload;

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
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.entity.projectile.DragonFireball;
import net.minecraft.world.entity.projectile.LargeFireball;
import net.minecraft.world.entity.projectile.WitherSkull;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/** 流矢偏向（Vector Deviation）的实际行为测试。 */
@GameTestHolder("bribevan")
@PrefixGameTestTemplate(false)
public class VecDeviationGameTests {
    /**
     * Template name used by every test; with prefixing turned off on the class, the name is looked
     * up as written.
     */
    private static final String EMPTY = "empty";
    /**
     * Context id for every SkillContexts call; start, handleAction and tick must use the same
     * value to reach the same running context.
     */
    private static final int ID = 1;
    /**
     * Tolerance for single float comparisons; checks that add several per-tick values together use
     * the looser 0.01 instead.
     */
    private static final float EPS = 1.0e-3F;
    /** 朝玩家方向水平飞行的速度 */
    private static final Vec3 TOWARDS_PLAYER = new Vec3(0.0, 0.0, -0.5);

    /** 向世界注册一个真实的 ServerPlayer（连接静默）。 */
    private static ServerPlayer player(GameTestHelper helper, Vec3 at) {
        // Builds a server player with no real network, places it in the test level and puts it at
        // the given structure-relative position.
        ServerLevel level = helper.getLevel();
        MinecraftServer server = level.getServer();
        // A random UUID and a name built from part of another random UUID keep several players in
        // one test (the damage test makes two) from clashing.
        CommonListenerCookie cookie = CommonListenerCookie.createInitial(
                new GameProfile(UUID.randomUUID(),
                        "test-vd-" + UUID.randomUUID().toString().substring(0, 6)),
                false);
        ServerPlayer player = new ServerPlayer(server, level, cookie.gameProfile(),
                cookie.clientInformation());
        // The in-memory EmbeddedChannel gives the Connection a channel to sit on without any
        // socket.
        Connection connection = new Connection(PacketFlow.SERVERBOUND);
        new EmbeddedChannel(connection);
        // The quiet listener replaces the default one, so packets meant for the client are dropped
        // instead of written.
        player.connection = new QuietListener(server, connection, player, cookie);
        // Adding the player to the level lets level and entity queries see it like any joined
        // player.
        level.addNewPlayer(player);
        Vec3 pos = helper.absoluteVec(at);
        // Yaw and pitch 0 face positive Z, toward where the tests spawn projectiles.
        player.moveTo(pos.x, pos.y, pos.z, 0f, 0f);
        player.setYHeadRot(0f);
        return player;
    }

    private static ServerPlayer player(GameTestHelper helper) {
        // Default spot at relative (4.5, 1, 1.5). The near arrow at z 4.5 is then 3 blocks away,
        // and the far one at z 8.7 is about 7 blocks away.
        return player(helper, new Vec3(4.5, 1.0, 1.5));
    }

    /** 发往客户端的包全部丢弃。 */
    private static final class QuietListener extends ServerGamePacketListenerImpl {
        QuietListener(MinecraftServer server, Connection connection, ServerPlayer player,
                      CommonListenerCookie cookie) {
            super(server, connection, player, cookie);
        }

        /**
         * Drops every outbound packet.
         */
        @Override
        public void send(Packet<?> packet) {
        }

        /**
         * The overload that takes a send listener is silenced as well, so the listener is never
         * called.
         */
        public void send(Packet<?> packet, PacketSendListener listener) {
        }
    }

    /**
     * The GameTestHelper fail call ends the test, so a failed check stops everything after it.
     */
    private static void check(GameTestHelper helper, boolean condition, String message) {
        if (!condition) {
            helper.fail(message);
        }
    }

    /**
     * Lays a 9 by 9 stone floor at relative y 0. The projectile test later checks its middle 5 by
     * 5 for blast damage.
     */
    private static void floor(GameTestHelper helper) {
        for (int x = 0; x < 9; x++) {
            for (int z = 0; z < 9; z++) {
                helper.setBlock(new BlockPos(x, 0, z), Blocks.STONE);
            }
        }
    }

    /**
     * Gives the player the vector manipulation category at level 2, learns the skill with the
     * given exp, activates CP and refills it. Starting from full CP lets the tests measure costs
     * as the drop from a known value. The exp argument is what the tests pass on to the
     * VecDeviationRules formulas.
     */
    private static Skill setUp(ServerPlayer player, float exp) {
        AbilityData ability = AbilityData.get(player);
        ability.setCategory(VecManip.ID);
        ability.setLevel(2);
        Skill skill = VecManip.VEC_DEVIATION.get();
        ability.learnSkill(skill.getId());
        ability.setSkillExp(skill.getId(), exp);
        CPData cp = CPData.get(player);
        cp.setActivated(player, true);
        cp.recoverAll();
        return skill;
    }

    /**
     * Each simulated tick sends a KEEP_ALIVE action and then ticks the player's skill contexts,
     * one pair per tick.
     */
    private static void ping(ServerPlayer player, int ticks) {
        for (int i = 0; i < ticks; i++) {
            SkillContexts.handleAction(player, ID, SkillContextActionPayload.Action.KEEP_ALIVE);
            SkillContexts.tick(player);
        }
    }

    /**
     * Starts the context and then sends KEY_UP. By the check that follows, the field is expected
     * to be active once the key is released, and the function returns that active field.
     */
    private static VecDeviationSkill.VecDeviationContext turnOn(GameTestHelper helper,
                                                                ServerPlayer player, Skill skill) {
        check(helper, SkillContexts.start(player, ID, skill) == StartResult.OK,
                "start should be accepted");
        SkillContexts.handleAction(player, ID, SkillContextActionPayload.Action.KEY_UP);
        VecDeviationSkill.VecDeviationContext field = VecDeviationSkill.activeField(player);
        check(helper, field != null, "the field should be active after releasing the key");
        return field;
    }

    /**
     * Turning gravity off keeps the velocity exactly as given, so an untouched arrow still equals
     * TOWARDS_PLAYER exactly.
     */
    private static Arrow arrow(GameTestHelper helper, Vec3 at, Vec3 motion) {
        Arrow arrow = (Arrow) helper.spawn(EntityType.ARROW, at);
        arrow.setNoGravity(true);
        arrow.setDeltaMovement(motion);
        return arrow;
    }

    /**
     * Checks only static metadata: category, level, toggle mode, parent skill with a minimum exp
     * of 0, tree position, category listing and icon path.
     */
    @GameTest(template = EMPTY)
    public static void vecDeviationIsRegisteredAtLevel2UnderVecAccel(GameTestHelper helper) {
        Skill skill = VecManip.VEC_DEVIATION.get();
        check(helper, skill.getCategoryId().equals(VecManip.ID), "belongs to vecmanip");
        check(helper, skill.getLevel() == 2 && skill.canControl(), "level 2, controllable");
        check(helper, skill.isToggle(), "it is a toggle");
        check(helper, skill.getParent().isPresent()
                        && skill.getParent().get().skill().equals(VecManip.VEC_ACCEL.getId())
                        && Math.abs(skill.getParent().get().minExp()) < EPS,
                "parent: vec_accel (0.0)");
        check(helper, skill.getGuiX() == 145 && skill.getGuiY() == 53, "tree position should be 145, 53");
        check(helper, VecManip.CATEGORY.get().getSkills().contains(skill), "listed in the category");
        check(helper, skill.getIcon().getPath().equals("textures/skill/vecmanip/vec_deviation.png"),
                "icon " + skill.getIcon());
        helper.succeed();
    }

    /**
     * Checks the full life of the toggle: turning it on adds the initial overload, each of 5 ticks
     * costs cpPerTick(0) CP and adds overloadPerTick(0) overload, and TERMINATE turns it off.
     */
    @GameTest(template = EMPTY)
    public static void keyTurnsTheFieldOnAndOff(GameTestHelper helper) {
        ServerPlayer player = player(helper);
        Skill skill = setUp(player, 0F);
        CPData cp = CPData.get(player);
        VecDeviationSkill.VecDeviationContext field = turnOn(helper, player, skill);
        // Read right after turnOn and before any tick, so only the activation overload is counted.
        check(helper, Math.abs(cp.getOverload() - VecDeviationRules.initialOverload(0F)) < EPS,
                "activating adds the initial overload, was " + cp.getOverload());
        float cpBefore = cp.getCP();
        ping(player, 5);
        check(helper, !field.isTerminated(), "still active without holding the key");
        // Worked check: after 5 pings, spent CP must equal 5 times cpPerTick(0) within 0.01.
        check(helper, Math.abs(cpBefore - cp.getCP() - 5 * VecDeviationRules.cpPerTick(0F)) < 0.01F,
                "18 CP per tick, spent " + (cpBefore - cp.getCP()));
        check(helper, Math.abs(cp.getOverload()
                        - (VecDeviationRules.initialOverload(0F) + 5 * VecDeviationRules.overloadPerTick(0F))) < 0.01F,
                "overload grows every tick: " + cp.getOverload());
        // 再按一次 = 关闭
        SkillContexts.handleAction(player, ID, SkillContextActionPayload.Action.TERMINATE);
        check(helper, field.isTerminated() && VecDeviationSkill.activeField(player) == null,
                "pressing the key again turns it off");
        helper.succeed();
    }

    @GameTest(template = EMPTY)
    public static void fieldTurnsOffWhenOverloaded(GameTestHelper helper) {
        // Pushes overload to 5 below the maximum. Whether the first 5 ticks stay under the cap and
        // the next 10 pass it depends on overloadPerTick(0).
        ServerPlayer player = player(helper);
        Skill skill = setUp(player, 0F);
        CPData cp = CPData.get(player);
        VecDeviationSkill.VecDeviationContext field = turnOn(helper, player, skill);
        // 把过载条顶到离上限只差 5 点
        cp.consumeWithForce(player, cp.getMaxOverload() - cp.getOverload() - 5F, 0F);
        ping(player, 5);
        check(helper, !field.isTerminated() && !cp.isOverloaded(), "still on after 5 ticks");
        ping(player, 10);
        // Both the overload state and the field's shutdown are checked after the same 10 ticks.
        check(helper, cp.isOverloaded(), "the growing overload fills up");
        check(helper, field.isTerminated() && VecDeviationSkill.activeField(player) == null,
                "the field turns itself off when overloaded");
        helper.succeed();
    }

    @GameTest(template = EMPTY)
    public static void arrowTowardsThePlayerIsStopped(GameTestHelper helper) {
        // Two arrows fly straight at the player. Only the one at 3 blocks is expected inside the
        // field's reach, and the one at about 7 blocks is expected outside it.
        ServerPlayer player = player(helper);
        Skill skill = setUp(player, 0F);
        Arrow near = arrow(helper, new Vec3(4.5, 1.5, 4.5), TOWARDS_PLAYER);   // 距玩家 3
        Arrow far = arrow(helper, new Vec3(4.5, 1.5, 8.7), TOWARDS_PLAYER);    // 距玩家 7
        VecDeviationSkill.VecDeviationContext field = turnOn(helper, player, skill);
        CPData cp = CPData.get(player);
        float cpBefore = cp.getCP();
        // A single tick is enough for the near arrow to be stopped, zeroed and marked.
        ping(player, 1);
        check(helper, near.getDeltaMovement().lengthSqr() < 1.0e-9, "the arrow 3 blocks away stops");
        check(helper, near.getBaseDamage() == 0D, "and its damage drops to 0");
        check(helper, VecTargets.isMarked(near), "and it is marked");
        check(helper, far.getDeltaMovement().equals(TOWARDS_PLAYER), "the arrow 7 blocks away keeps flying");
        check(helper, field.stoppedCount() == 1, "one entity stopped, was " + field.stoppedCount());

        float spent = cpBefore - cp.getCP();
        // Expected cost of that one tick is the per-tick drain plus one entity cost, since exactly
        // one arrow was stopped.
        float expected = VecDeviationRules.cpPerTick(0F) + VecDeviationRules.entityCost(0F, 1F);
        check(helper, Math.abs(spent - expected) < 0.01F,
                "tick + arrow cost " + expected + ", spent " + spent);

        float exp = AbilityData.get(player).getSkillExp(skill.getId());
        check(helper, exp > 0F, "stopping an arrow gives exp");

        // 再过一跳：已停止的箭不会被二次处理
        ping(player, 1);
        // Because the stopped arrow is marked, the second tick must not count it again or charge
        // for it again.
        check(helper, field.stoppedCount() == 1, "a stopped arrow is processed once");

        // The arrows are discarded so they do not stay in the level after the test.
        near.discard();
        far.discard();
        helper.succeed();
    }

    @GameTest(template = EMPTY)
    public static void ownArrowAndMobsAreNotAffected(GameTestHelper helper) {
        // The player's own arrow and a zombie both move toward the player. The zombie is spawned
        // without free will, so its AI does not change the velocity set here.
        ServerPlayer player = player(helper);
        Skill skill = setUp(player, 0F);
        Arrow own = arrow(helper, new Vec3(4.5, 1.5, 4.5), TOWARDS_PLAYER);
        own.setOwner(player);
        Zombie zombie = (Zombie) (helper.spawnWithNoFreeWill(EntityType.ZOMBIE, new Vec3(6.5, 1.0, 3.5)));
        zombie.setDeltaMovement(TOWARDS_PLAYER);
        VecDeviationSkill.VecDeviationContext field = turnOn(helper, player, skill);
        ping(player, 1);
        // The checks run in the same call as ping, so only the skill's tick could have changed
        // these velocities.
        check(helper, own.getDeltaMovement().equals(TOWARDS_PLAYER) && !VecTargets.isMarked(own),
                "the player's own arrow keeps flying");
        check(helper, zombie.getDeltaMovement().equals(TOWARDS_PLAYER),
                "living mobs are never stopped");
        check(helper, field.stoppedCount() == 0, "nothing stopped");
        own.discard();
        helper.succeed();
    }

    @GameTest(template = EMPTY)
    public static void selfPropelledProjectilesAreRemovedWithoutExploding(GameTestHelper helper) {
        // The floor must exist before the projectiles spawn, so that an explosion would leave a
        // visible gap in it.
        floor(helper);
        ServerPlayer player = player(helper);
        Skill skill = setUp(player, 0F);
        // Three powered projectiles are spawned side by side at x 3.5, 4.5 and 5.5, all 3 blocks
        // from the player.
        LargeFireball fireball = (LargeFireball) helper.spawn(EntityType.FIREBALL, new Vec3(4.5, 1.5, 4.5));
        fireball.setDeltaMovement(TOWARDS_PLAYER);
        WitherSkull skull = (WitherSkull) helper.spawn(EntityType.WITHER_SKULL, new Vec3(3.5, 1.5, 4.5));
        skull.setDeltaMovement(TOWARDS_PLAYER);
        DragonFireball dragon = (DragonFireball) helper.spawn(EntityType.DRAGON_FIREBALL, new Vec3(5.5, 1.5, 4.5));
        dragon.setDeltaMovement(TOWARDS_PLAYER);
        VecDeviationSkill.VecDeviationContext field = turnOn(helper, player, skill);
        ping(player, 1);

        // These projectiles are expected to be removed rather than stopped; the message notes they
        // would start moving again.
        for (Entity e : new Entity[]{fireball, skull, dragon}) {
            check(helper, e.isRemoved(),
                    e.getType().getDescriptionId() + " should be removed (it would resume)");
        }
        check(helper, field.stoppedCount() == 3, "three projectiles handled, was " + field.stoppedCount());
        // 没有爆炸：地板完好、玩家无伤
        for (int x = 2; x <= 6; x++) {
            for (int z = 2; z <= 6; z++) {
                check(helper, helper.getBlockState(new BlockPos(x, 0, z)).is(Blocks.STONE),
                        "no explosion: the floor is intact at " + x + ", " + z);
            }
        }
        // Full health is a second sign that nothing exploded near the player.
        check(helper, player.getHealth() == player.getMaxHealth(), "no explosion damage");
        helper.succeed();
    }

    /** 用掉刚出生时的无敌时间，并回满血量，使玩家能正常受伤。 */
    private static void burnSpawnProtection(ServerPlayer player) {
        // Ticks the player 61 times so its spawn invulnerability has run out before damage is
        // tested.
        for (int i = 0; i < 61; i++) {
            player.tick();
        }
        player.invulnerableTime = 0;
        player.setHealth(20F);
    }

    private static void hit(ServerPlayer player, Entity attacker, float amount) {
        // Clearing the hurt cooldown and restoring 20 health before each hit means every hit is
        // measured from 20 on its own.
        player.invulnerableTime = 0;
        player.setHealth(20F);
        // A mob attack source caused by the given attacker, so damage goes through the normal hurt
        // path with an attacking entity.
        DamageSource source = new DamageSource(
                player.level().registryAccess().registryOrThrow(Registries.DAMAGE_TYPE)
                        .getHolderOrThrow(DamageTypes.MOB_ATTACK), attacker, null);
        player.hurt(source, amount);
    }

    @GameTest(template = EMPTY)
    public static void damageIsReducedOnlyForTheOwner(GameTestHelper helper) {
        // The second player stands at (1.5, 1, 1.5), 3 blocks from the owner, and never gets the
        // skill.
        ServerPlayer owner = player(helper);
        ServerPlayer other = player(helper, new Vec3(1.5, 1.0, 1.5));
        burnSpawnProtection(owner);
        burnSpawnProtection(other);
        Skill skill = setUp(owner, 0F);
        Zombie zombie = (Zombie) (helper.spawnWithNoFreeWill(EntityType.ZOMBIE, new Vec3(4.5, 1.0, 6.5)));
        turnOn(helper, owner, skill);
        ping(owner, 1);
        CPData cp = CPData.get(owner);

        // 拥有者：exp 0 时减伤 40%
        float cpBefore = cp.getCP();
        // Worked check: at exp 0 the message expects a 40% cut, so 10 damage becomes 6 and health
        // should read 14, matching 20 minus reducedDamage(10, 0).
        hit(owner, zombie, 10F);
        check(helper, Math.abs(owner.getHealth() - (20F - VecDeviationRules.reducedDamage(10F, 0F))) < EPS,
                "40% less damage at exp 0: health " + owner.getHealth());
        check(helper, Math.abs(cpBefore - cp.getCP() - VecDeviationRules.hitCost(0F)) < 0.01F,
                "a reduced hit costs 15 CP");

        // 其他玩家不受拥有者的域保护
        hit(other, zombie, 10F);
        check(helper, Math.abs(other.getHealth() - 10F) < EPS,
                "someone else's field does not protect: health " + other.getHealth());

        // exp 1 时减伤 90%
        AbilityData.get(owner).setSkillExp(skill.getId(), 1F);
        SkillContexts.handleAction(owner, ID, SkillContextActionPayload.Action.TERMINATE);
        CPData.get(owner).recoverAll();
        turnOn(helper, owner, skill);
        ping(owner, 1);
        hit(owner, zombie, 10F);
        // 19 health means only 1 of the 10 damage got through, which is the 90% cut the message
        // names.
        check(helper, Math.abs(owner.getHealth() - 19F) < EPS,
                "90% less damage at exp 1: " + owner.getHealth());
        helper.succeed();
    }

    @GameTest(template = EMPTY)
    public static void withoutTheFieldDamageIsNotReduced(GameTestHelper helper) {
        // Turns the field on and straight off again, so any reduction still in place would show up
        // as health above 10.
        ServerPlayer player = player(helper);
        burnSpawnProtection(player);
        Skill skill = setUp(player, 0F);
        Zombie zombie = (Zombie) (helper.spawnWithNoFreeWill(EntityType.ZOMBIE, new Vec3(4.5, 1.0, 6.5)));
        turnOn(helper, player, skill);
        SkillContexts.handleAction(player, ID, SkillContextActionPayload.Action.TERMINATE);

        hit(player, zombie, 10F);
        // With the field off, the full 10 damage applies: 20 − 10 = 10.
        check(helper, Math.abs(player.getHealth() - 10F) < EPS,
                "field off: full damage " + player.getHealth());
        helper.succeed();
    }
}
