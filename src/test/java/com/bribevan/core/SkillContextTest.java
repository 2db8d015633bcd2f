/*
 * Tests server skill contexts and their client mirrors. Arc Gen is a one-shot started from a slot
 * key; the tests check its damage, CP and overload cost, cooldown, delayed experience sync and the
 * arc effect shown on the client. A held Charging context stays open through client keep-alives
 * and ends on key up, on timeout or when one of several forced conditions occurs. The debug arc
 * command is also covered. caster() prepares a fresh player with one skill bound, and arcs()
 * counts the arc effects currently live on the client.
 */
package com.bribevan.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bribevan.Host;
import com.bribevan.ability.context.SkillContexts;
import com.bribevan.ability.context.StartResult;
import com.bribevan.ability.electromaster.Electromaster;
import com.bribevan.ability.data.AbilityData;
import com.bribevan.ability.data.CPData;
import com.bribevan.ability.data.CooldownData;
import com.bribevan.client.ModKeys;
import com.bribevan.client.context.ClientSkillContexts;
import com.bribevan.client.effect.ArcEffects;
import com.bribevan.interferer.AbilityInterference;
import com.bribevan.interferer.AbilityInterfererBlockEntity;
import com.bribevan.interferer.InterfererRegistry;

import java.lang.reflect.Field;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.portal.DimensionTransition;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** C7 skill context life cycle (Arc Gen, Charging) and C8 forced ends; C15 debug arc. */
class SkillContextTest {

    static final ResourceLocation ARC_GEN = ResourceLocation.fromNamespaceAndPath("bribevan", "electromaster/arc_gen");

    /**
     * Reads the size of ArcEffects' private static ACTIVE list, which is the number of arc effects
     * alive on the client.
     */
    static int arcs() {
        try {
            Field f = ArcEffects.class.getDeclaredField("ACTIVE");
            f.setAccessible(true);
            return ((List<?>) f.get(null)).size();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A player at x with the given skill learnt, in preset 1 slot 1 or 2, ability mode on. */
    static ServerPlayer caster(double x, String skillPath, int slot) {
        ServerPlayer p = Host.freshPlayer();
        p.moveTo(x, 64, 0.5, 0, 0);
        Host.get().mc.player.moveTo(x, 64, 0.5, 0, 0);
        Host.command("/bribevan category electromaster");
        Host.command("/bribevan learn electromaster/" + skillPath);
        Host.command("/bribevan preset 1 " + slot + " electromaster/" + skillPath);
        Host.command("/bribevan activate true");
        Host.tick(1);
        return p;
    }

    /**
     * slot here is the zero-based key index. No tick follows, and the assertions right after show
     * the press and its results have already been processed.
     */
    static void click(int slot) {
        Host.press(ModKeys.SLOTS[slot]);
        Host.release(ModKeys.SLOTS[slot]);
    }

    @Test
    void arcGenStartsFromSlotKeyHitsCostsCoolsDownAndSendsEffect() {
        ServerPlayer p = caster(200.5, "arc_gen", 1);
        ServerLevel level = p.serverLevel();
        // Placed three blocks south of the caster, in the direction the caster faces at yaw 0.
        Zombie zombie = new Zombie(EntityType.ZOMBIE, level);
        zombie.moveTo(200.5, 64, 3.5, 0, 0);
        level.addFreshEntity(zombie);
        float health = zombie.getHealth();
        // A baseline, because arcs from earlier tests may still be alive.
        int arcsBefore = arcs();
        click(0);
        CPData cp = CPData.get(p);
        assertEquals(health - 5f, zombie.getHealth(), 0.01f); // base damage at exp 0
        // One cast costs 30 CP and adds 18 overload.
        assertEquals(1800f - 30f, cp.getCP(), 0.01f);
        assertEquals(18f, cp.getOverload(), 0.01f);
        assertTrue(CooldownData.get(p).isInCooldown(ARC_GEN));
        assertEquals(arcsBefore + 1, arcs()); // effect reached the client
        assertTrue(SkillContexts.active(p).isEmpty()); // one-shot: ended itself
        assertTrue(ClientSkillContexts.getActive().isEmpty());
        Host.tick(1);
        // The cooldown reaches the client after one tick.
        assertTrue(CooldownData.get(Host.get().mc.player).isInCooldown(ARC_GEN));
        float exp = AbilityData.get(p).getSkillExp(ARC_GEN);
        assertTrue(exp > 0f);
        // exp gains wait 25 ticks before they are synced
        assertEquals(0f, AbilityData.get(Host.get().mc.player).getSkillExp(ARC_GEN));
        click(0); // in cooldown: nothing starts
        assertEquals(health - 5f, zombie.getHealth(), 0.01f);
        // Thirty ticks pass the 25-tick exp sync delay and also outlast the cooldown.
        Host.tick(30);
        assertEquals(exp, AbilityData.get(Host.get().mc.player).getSkillExp(ARC_GEN));
        assertFalse(CooldownData.get(p).isInCooldown(ARC_GEN));
        click(0);
        // A second hit takes the zombie's total loss beyond the first 5.
        assertTrue(zombie.getHealth() < health - 5f);
        // not enough CP: the press is paid for by nothing, no hit and no cooldown
        Host.tick(20);
        // Forces CP down to 10, below the 30 a cast costs.
        cp.consumeWithForce(p, 0f, cp.getCP() - 10f);
        float before = zombie.getHealth();
        click(0);
        assertEquals(before, zombie.getHealth());
        assertFalse(CooldownData.get(p).isInCooldown(ARC_GEN));
        zombie.discard();
    }

    @Test
    void heldChargingContextStaysAliveByKeepAliveAndEndsOnKeyUp() {
        // Charging is bound to slot 2, held through SLOTS[1].
        ServerPlayer p = caster(210.5, "charging", 2);
        // Press without release, so the context stays held.
        Host.press(ModKeys.SLOTS[1]);
        assertEquals(1, SkillContexts.active(p).snapshot().size());
        assertEquals(1, ClientSkillContexts.getActive().size());
        float cp = CPData.get(p).getCP();
        Host.tick(40); // longer than the 30-tick timeout: client keep-alives hold it open
        assertEquals(1, SkillContexts.active(p).snapshot().size());
        // Forty held ticks at 3 CP each cost 120, within 0.5.
        assertEquals(cp - 40 * 3f, CPData.get(p).getCP(), 0.5f); // 3 CP a held tick
        Host.release(ModKeys.SLOTS[1]);
        assertTrue(SkillContexts.active(p).isEmpty());
        assertTrue(ClientSkillContexts.getActive().isEmpty());
        // a context whose client falls silent times out after 30 ticks
        Host.command("/bribevan cp full");
        // Started directly on the server, so no client sends keep-alives for it.
        assertEquals(StartResult.OK, SkillContexts.start(p, 9999, Electromaster.CHARGING.get()));
        // Still alive after 30 ticks and gone after 31.
        Host.tick(30);
        assertFalse(SkillContexts.active(p).isEmpty());
        Host.tick(1);
        assertTrue(SkillContexts.active(p).isEmpty());
        // mode off: a start is refused
        Host.command("/bribevan activate false");
        Host.tick(1);
        Host.press(ModKeys.SLOTS[1]);
        assertTrue(SkillContexts.active(p).isEmpty());
        Host.release(ModKeys.SLOTS[1]);
    }

    /**
     * Holds Charging, applies the forcing action, then after one tick checks that both the server
     * and client contexts are gone. The key is then cleared with setDown(false) rather than a
     * release.
     */
    static void forcedEnd(double x, Consumer<ServerPlayer> force) {
        ServerPlayer p = caster(x, "charging", 2);
        Host.press(ModKeys.SLOTS[1]);
        assertEquals(1, SkillContexts.active(p).snapshot().size());
        force.accept(p);
        Host.tick(1);
        assertTrue(SkillContexts.active(p).isEmpty());
        assertTrue(ClientSkillContexts.getActive().isEmpty());
        ModKeys.SLOTS[1].setDown(false);
        Host.tick(1);
    }

    @Test
    void contextsEndOnDeathLogoutDimensionOverloadModeOffInterferenceAndCategoryChange() {
        forcedEnd(220.5, p -> p.kill());
        // Replacing the player with a fresh one is the logout case.
        forcedEnd(221.5, p -> Host.freshPlayer());
        forcedEnd(222.5, p -> {
            ServerLevel end = p.server.getLevel(Level.END);
            // Creates and registers the End when the host has no such level.
            if (end == null) {
                end = new ServerLevel(p.server, Level.END);
                p.server.addLevel(end);
            }
            p.changeDimension(new DimensionTransition(end, new Vec3(0, 80, 0), Vec3.ZERO, 0, 0, t -> { }));
        });
        // 1000 forced overload overheats the player.
        forcedEnd(223.5, p -> CPData.get(p).consumeWithForce(p, 1000f, 0f));
        forcedEnd(224.5, p -> Host.command("/bribevan activate false"));
        forcedEnd(225.5, p -> Host.command("/bribevan category meltdowner"));
        forcedEnd(226.5, p -> {
            // An interferer with 10000 FE, two blocks up and two blocks south of the player; one
            // tick is enough for interference to register.
            BlockPos pos = new BlockPos(226, 66, 2);
            p.serverLevel().setBlock(pos, InterfererRegistry.BLOCK.get().defaultBlockState(), 3);
            ((AbilityInterfererBlockEntity) p.serverLevel().getBlockEntity(pos)).getEnergy().setEnergy(10_000);
            Host.tick(1);
            assertTrue(AbilityInterference.isInterfered(p));
        });
    }

    @Test
    void debugArcCommandSendsArcToClientForOperatorsOnly() {
        ServerPlayer p = Host.freshPlayer();
        int before = arcs();
        assertEquals(List.of("Debug arc, length 4.5"), Host.command("/bribevan debug arc 4.5"));
        // Without an argument, the length defaults to 10.5.
        assertEquals(List.of("Debug arc, length 10.5"), Host.command("/bribevan debug arc"));
        assertEquals(before + 2, arcs());
        // 30 falls outside the accepted range, so no arc is sent.
        Host.command("/bribevan debug arc 30"); // out of range 0.5..20
        assertEquals(before + 2, arcs());
        // Once the player's permission level drops to 0, the command sends no arc.
        p.setPermissionLevel(0);
        Host.command("/bribevan debug arc 3");
        assertEquals(before + 2, arcs());
        // After 11 ticks no arcs remain at all, including any left from earlier.
        Host.tick(11); // the weak arc lives 10 ticks
        assertEquals(0, arcs());
    }
}
