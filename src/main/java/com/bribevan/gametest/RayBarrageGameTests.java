/*
 * Game tests for the ray barrage skill of the meltdowner category. The first test checks only the
 * skill's metadata and its place in the skill registry. The others build a stone floor, create a
 * fake server player whose outgoing packets are dropped, and give it the category, level 4, the
 * learned skill and full CP through setUp. They then cast with SkillContexts.start and compare
 * health, CP, overload, cooldown and exp with RayBarrageRules values for 0f. check() turns any
 * false condition into a test failure.
 */
package com.bribevan.gametest;

import com.mojang.authlib.GameProfile;
import com.bribevan.ability.AbilityRegistries;
import com.bribevan.ability.Skill;
import com.bribevan.ability.context.SkillContexts;
import com.bribevan.ability.context.StartResult;
import com.bribevan.ability.data.AbilityData;
import com.bribevan.ability.data.CPData;
import com.bribevan.ability.data.CooldownData;
import com.bribevan.ability.meltdowner.Meltdowner;
import com.bribevan.ability.meltdowner.RayBarrageRules;
import com.bribevan.entity.SilbarnEntity;
import com.bribevan.registry.ModEntities;

import io.netty.channel.ChannelHandler;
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
import net.minecraft.server.TickTask;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("bribevan")
@PrefixGameTestTemplate(false)
public class RayBarrageGameTests {

    private static final String EMPTY = "empty";
    /**
     * Tolerance for comparing the parent's minimum exp, which is a float.
     */
    private static final float EPS = 0.001f;

    /**
     * Builds a ServerPlayer with no client behind it. The position at is relative to the test
     * structure, and yaw is fixed at 0 so the player faces +z. Targets placed at a larger z are
     * therefore ahead, and pitch alone tilts the view up or down.
     */
    private static ServerPlayer player(GameTestHelper helper, String name, Vec3 at, float pitch) {
        ServerLevel level = helper.getLevel();
        MinecraftServer server = level.getServer();
        CommonListenerCookie cookie =
                CommonListenerCookie.createInitial(new GameProfile(UUID.randomUUID(), name), false);
        ServerPlayer player = new ServerPlayer(server, level, cookie.gameProfile(), cookie.clientInformation());
        Connection connection = new Connection(PacketFlow.SERVERBOUND);
        // Registering the connection as a handler of an in-memory Netty channel activates it, so
        // the fake player has a channel without any socket.
        EmbeddedChannel channel = new EmbeddedChannel(new ChannelHandler[]{connection});
        // The listener is set before addNewPlayer, so packets produced while the player joins the
        // level go to QuietListener's empty send methods.
        player.connection = new QuietListener(server, connection, player, cookie);
        level.addNewPlayer(player);
        // Every test body here runs to its end within one call, so this task runs after the test
        // has passed or failed, and removes the fake player and closes its channel.
        server.tell(new TickTask(server.getTickCount(), () -> {
            level.removePlayerImmediately(player, Entity.RemovalReason.DISCARDED);
            channel.close();
        }));
        // Head yaw is set to match the body yaw of 0 so the player's view vector follows only the
        // pitch given here.
        Vec3 pos = helper.absoluteVec(at);
        player.moveTo(pos.x, pos.y, pos.z, 0f, pitch);
        player.setYHeadRot(0f);
        return player;
    }

    /**
     * Both send overloads are overridden with empty bodies, so nothing the server sends to the
     * fake player reaches the embedded channel.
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
     * A 9 by 9 stone floor at relative y 0, so mobs spawned at y 1 stand on it instead of falling.
     */
    private static void floor(GameTestHelper helper) {
        for (int x = 0; x < 9; x++) {
            for (int z = 0; z < 9; z++) {
                helper.setBlock(new BlockPos(x, 0, z), Blocks.STONE);
            }
        }
    }

    /** A meltdowner at level 4 with the skill learned and full CP. */
    private static Skill setUp(ServerPlayer player) {
        // The player gets the category and level 4 before learning the skill, then CP is activated
        // and refilled so the cast is not refused for lack of CP.
        AbilityData ability = AbilityData.get(player);
        ability.setCategory(Meltdowner.ID);
        ability.setLevel(4);
        Skill skill = Meltdowner.RAY_BARRAGE.get();
        ability.learnSkill(skill.getId());
        CPData cp = CPData.get(player);
        cp.setActivated(player, true);
        cp.recoverAll();
        return skill;
    }

    /** A barn centered on the given point. */
    private static SilbarnEntity barnAt(ServerPlayer player, Vec3 center) {
        SilbarnEntity barn = new SilbarnEntity(ModEntities.SILBARN.get(), player.level());
        // setPos places the bottom of the bounding box, so lowering y by half the height puts the
        // box's middle on center. For a height of 1 the entity is set 0.5 below center.
        barn.setPos(center.x, center.y - barn.getBbHeight() / 2F, center.z);
        // Zero velocity keeps the barn from drifting off the player's line of sight before the
        // cast.
        barn.setDeltaMovement(Vec3.ZERO);
        player.level().addFreshEntity(barn);
        return barn;
    }

    /**
     * helper.fail ends the test, so the first failing check is the one reported.
     */
    private static void check(GameTestHelper helper, boolean condition, String message) {
        if (!condition) {
            helper.fail(message);
        }
    }

    private static float exp(ServerPlayer player, Skill skill) {
        return AbilityData.get(player).getSkillExp(skill.getId());
    }

    /**
     * The skill is fully wired up: category, level, parent, tree position and registration order.
     */
    @GameTest(template = EMPTY)
    public static void rayBarrageIsRegisteredAtLevel4(GameTestHelper helper) {
        // Needs no world setup: it only reads the registered skill's fields.
        Skill skill = Meltdowner.RAY_BARRAGE.get();
        check(helper, skill.getCategoryId().equals(Meltdowner.ID), "belongs to meltdowner");
        check(helper, skill.getLevel() == 4 && skill.canControl(), "level 4, controllable");
        check(helper,
                skill.getParent().isPresent()
                        && skill.getParent().get().skill().equals(Meltdowner.MELTDOWNER.getId())
                        && Math.abs(skill.getParent().get().minExp() - 0.5F) < EPS,
                "parent: meltdowner (0.5)");
        check(helper, skill.getGuiX() == 140 && skill.getGuiY() == 10, "tree position should be 140, 10");

        // Numeric registry ids follow registration order, so comparing them checks that the skill
        // sits between the basic and expert mining rays.
        int id = AbilityRegistries.SKILL_REGISTRY.getId(skill);
        check(helper,
                AbilityRegistries.SKILL_REGISTRY.getId(Meltdowner.MINE_RAY_BASIC.get()) < id
                        && id < AbilityRegistries.SKILL_REGISTRY.getId(Meltdowner.MINE_RAY_EXPERT.get()),
                "registered between the basic and the expert mining ray");
        helper.succeed();
    }

    /**
     * Casting while looking at a barn hurts a pig inside the fan, spares a pig outside and the caster,
     * consumes the barn, and charges CP, overload, cooldown and exp.
     */
    @GameTest(template = EMPTY)
    public static void barnFanHurtsInsideAndSparesOutside(GameTestHelper helper) {
        floor(helper);
        // A block for the player to stand on.
        helper.setBlock(new BlockPos(4, 3, 2), Blocks.STONE);
        ServerPlayer player =
                player(helper, "test-ray-barrage-fan", new Vec3(4.5, 4D, 2.5), 70f);
        Skill skill = setUp(player);

        // One pig ahead on the centerline and one off to the side.
        LivingEntity inside = helper.spawnWithNoFreeWill(EntityType.PIG, new Vec3(4.5, 1D, 5.5));
        // This pig has the player's z but is 4 blocks to the side, perpendicular to the view, so
        // it lies outside the fan.
        LivingEntity outside = helper.spawnWithNoFreeWill(EntityType.PIG, new Vec3(0.5, 1D, 2.5));
        float insideBefore = inside.getHealth();
        float outsideBefore = outside.getHealth();

        // The barn is placed 2.5 blocks along the view ray from the eyes, so the player looks
        // straight at it.
        SilbarnEntity barn =
                barnAt(player, player.getEyePosition().add(player.getViewVector(1f).scale(2.5)));
        // Checks the precondition first, so a miss here is reported as a placement problem rather
        // than as a wrong damage value.
        check(helper, SilbarnEntity.findLookedAt(player, 20D) == barn, "player looks at the barn");

        CPData cp = CPData.get(player);
        float cpBefore = cp.getCP();

        check(helper, SkillContexts.start(player, 1, skill) == StartResult.OK, "start should be accepted");
        // The context ends within start, so every effect checked below has already happened.
        check(helper, SkillContexts.active(player).isEmpty(), "context ends right away");

        check(helper, barn.isHit() && !barn.isUsable(), "the barn is consumed");
        // Half a point of slack allows for damage that is slightly below
        // RayBarrageRules.damageFan(0f).
        check(helper, inside.getHealth() <= insideBefore - RayBarrageRules.damageFan(0f) + 0.5F,
                "pig inside the fan should take ~10, had " + insideBefore + " now " + inside.getHealth());
        check(helper, outside.getHealth() == outsideBefore, "pig outside the fan must not be hurt");
        check(helper, player.getHealth() == player.getMaxHealth(), "the caster is not hurt");

        // The cost is compared with RayBarrageRules.cp(0f) within 1 CP, so small float differences
        // in the CP bookkeeping still pass.
        check(helper, Math.abs(cpBefore - cp.getCP() - RayBarrageRules.cp(0f)) < 1F,
                "pays 450 CP, paid " + (cpBefore - cp.getCP()));
        check(helper, Math.abs(cp.getOverload() - RayBarrageRules.overload(0f)) < 1F,
                "adds 300 overload, was " + cp.getOverload());
        // The cooldown must equal the rule value exactly, since no ticks pass between the cast and
        // this read.
        check(helper, CooldownData.get(player).getRemaining(skill.getId(), 0) == RayBarrageRules.cooldown(0f),
                "cooldown of 100 ticks");
        check(helper, Math.abs(exp(player, skill) - 0.005F) < 1E-6F,
                "hurting someone gives 0.005 exp, was " + exp(player, skill));
        helper.succeed();
    }

    /**
     * Without a barn the ray hurts the target directly and does no area damage.
     */
    @GameTest(template = EMPTY)
    public static void withoutBarnDirectRayHurtsTheTarget(GameTestHelper helper) {
        // No barn here, so the cast takes the direct-ray path.
        floor(helper);
        ServerPlayer player =
                player(helper, "test-ray-barrage-direct", new Vec3(4.5, 1D, 1.5), 10f);
        Skill skill = setUp(player);

        // An iron golem 5 blocks ahead, and a pig off to the side.
        LivingEntity golem = helper.spawnWithNoFreeWill(EntityType.IRON_GOLEM, new Vec3(4.5, 1D, 6.5));
        // This pig is 3 blocks to the side, off the ray, so any health it loses could only come
        // from area damage.
        LivingEntity aside = helper.spawnWithNoFreeWill(EntityType.PIG, new Vec3(1.5, 1D, 4.5));
        float before = golem.getHealth();
        float asideBefore = aside.getHealth();

        check(helper, SkillContexts.start(player, 1, skill) == StartResult.OK, "start should be accepted");

        float lost = before - golem.getHealth();
        check(helper, Math.abs(lost - RayBarrageRules.damageDirect(0f)) < 0.5F,
                "golem should lose 25 health, lost " + lost);
        check(helper, aside.getHealth() == asideBefore, "no area damage without a barn");
        check(helper, Math.abs(exp(player, skill) - 0.005F) < 1E-6F,
                "hit gives exp");
        helper.succeed();
    }

    /** Casting into the air still spends the CP and starts the cooldown, and gives no exp. */
    @GameTest(template = EMPTY)
    public static void shootingTheAirPaysButGivesNoExp(GameTestHelper helper) {
        floor(helper);
        // Looking straight up.
        ServerPlayer player = player(helper, "test-ray-barrage-air", new Vec3(4.5, 1D, 1.5), -90f);
        Skill skill = setUp(player);

        CPData cp = CPData.get(player);
        float cpBefore = cp.getCP();

        check(helper, SkillContexts.start(player, 1, skill) == StartResult.OK, "start should be accepted");
        // A threshold of 400 below the starting CP shows that the cost was charged even though the
        // shot hit nothing.
        check(helper, cp.getCP() < cpBefore - 400F, "the shot is paid");
        check(helper, CooldownData.get(player).isInCooldown(skill.getId()), "cooldown set");
        // Exact zero: exp is only awarded when something is hurt.
        check(helper, exp(player, skill) == 0F, "no exp when nothing is hurt, was " + exp(player, skill));
        helper.succeed();
    }
}
