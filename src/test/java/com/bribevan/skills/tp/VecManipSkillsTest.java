/*
 * Runs each vector manipulation skill end to end. Rig sets up a vecmanip player with one skill in
 * slot 1, Host taps or holds the slot key, and the assertions read CP, overload, cooldown, exp,
 * health, motion and blocks afterwards. Most tests first show a refusal or a too-short hold that
 * spends nothing, then a full use whose costs are checked. The static roll overrides on
 * GroundShockSkill and DirBlastSkill are cleared in finally blocks. v8 adds a second player
 * straight into the level to fire a railgun at the reflector.
 */
package com.bribevan.skills.tp;

import static org.junit.jupiter.api.Assertions.*;

import com.bribevan.Host;
import com.bribevan.ability.data.AbilityData;
import com.bribevan.ability.data.CPData;
import com.bribevan.ability.data.CooldownData;
import com.bribevan.ability.context.SkillContexts;
import com.bribevan.ability.electromaster.Electromaster;
import com.bribevan.ability.vecmanip.DirBlastSkill;
import com.bribevan.ability.vecmanip.GroundShockSkill;
import com.bribevan.ability.vecmanip.PlasmaCannonSkill;
import com.bribevan.ability.vecmanip.StormWingSkill;
import com.bribevan.ability.vecmanip.VecManip;
import com.bribevan.ability.vecmanip.VecTargets;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import com.mojang.authlib.GameProfile;
import java.util.UUID;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** V1-V9: vector manipulation skills started with the preset slot key, checked on the server. */
class VecManipSkillsTest {

    private static ResourceLocation id(String skill) {
        return VecManip.skillId(skill);
    }

    private static float exp(ServerPlayer p, String skill) {
        return AbilityData.get(p).getSkillExp(id(skill));
    }

    @Test
    void v1DirShockPunchesWhatIsInReach() {
        Rig.floor(2000, 64, 2, 5);
        ServerPlayer p = Rig.player("vecmanip", 2000.5, 64, 0.5, 0, 0, 0f, "dir_shock");
        Zombie zombie = Rig.mob(EntityType.ZOMBIE, 2000.5, 64, 2.5);
        float hp = zombie.getHealth();
        // Too short a hold: no punch, nothing spent.
        Rig.tap(0, 2);
        assertEquals(hp, zombie.getHealth());
        assertEquals(0f, CPData.get(p).getOverload());

        float cp = CPData.get(p).getCP();
        // Eight ticks is long enough to punch: 7 damage, 50 CP, 18 overload and a cooldown near
        // 60.
        Rig.tap(0, 8);
        assertEquals(hp - 7f, zombie.getHealth(), 1e-3);
        assertEquals(cp - 50f, CPData.get(p).getCP(), 0.01);
        assertEquals(18f, CPData.get(p).getOverload(), 0.01);
        assertEquals(60, CooldownData.get(p).getRemaining(id("dir_shock"), 0), 2);
        // The zombie is pushed along +z at exactly 0.24.
        assertEquals(0.24, zombie.getDeltaMovement().z, 1e-6);
        assertEquals(0.0035f, exp(p, "dir_shock"), 1e-6);
    }

    @Test
    void v2GroundShockCracksTheGroundAndLaunchesTargets() {
        Rig.floor(2020, 64, 5, 12);
        ServerPlayer p = Rig.player("vecmanip", 2020.5, 64, 0.5, 0, 0, 0f, "ground_shock");
        // Sets the on-ground flag so the skill sees the player as standing.
        p.setOnGround(true);
        Zombie zombie = Rig.mob(EntityType.ZOMBIE, 2020.5, 64, 3.5);
        float hp = zombie.getHealth();
        // Fixes the skill's roll at 0.5 so the damage and launch below come out exact.
        GroundShockSkill.rollOverride = () -> 0.5;
        try {
            // Two ticks is too short: no damage, and the floor block at (2020, 63, 1) stays stone.
            Rig.tap(0, 2);
            assertEquals(hp, zombie.getHealth());
            assertTrue(Host.get().level.getBlockState(new BlockPos(2020, 63, 1)).is(Blocks.STONE));
            float cp = CPData.get(p).getCP();
            Rig.tap(0, 6);
            assertEquals(cp - 80f, CPData.get(p).getCP(), 0.01);
            assertEquals(80, CooldownData.get(p).getRemaining(id("ground_shock"), 0), 2);
        } finally {
            GroundShockSkill.rollOverride = null;
        }
        // The crack covers x 2019 to 2021 and z 1 to 10 of the floor at y 63, three wide and ten
        // long; x 2022 and z 11 stay stone.
        for (int z = 1; z <= 10; z++) {
            for (int x = 2019; x <= 2021; x++) {
                assertTrue(Host.get().level.getBlockState(new BlockPos(x, 63, z)).is(Blocks.COBBLESTONE), x + " " + z);
            }
            assertTrue(Host.get().level.getBlockState(new BlockPos(2022, 63, z)).is(Blocks.STONE));
        }
        assertTrue(Host.get().level.getBlockState(new BlockPos(2020, 63, 11)).is(Blocks.STONE));
        // The zombie 3 blocks ahead loses 4 and is launched upward at 0.6.
        assertEquals(hp - 4f, zombie.getHealth(), 1e-3);
        assertEquals(0.6, zombie.getDeltaMovement().y, 1e-6);
        assertEquals(0.003f, exp(p, "ground_shock"), 1e-6);
    }

    @Test
    void v3VecAccelLaunchesThePlayerAlongTheLook() {
        Rig.floor(2040, 64, 0, 2);
        // Starts at y 80, far above the small floor at y 63, so the player is airborne.
        ServerPlayer p = Rig.player("vecmanip", 2040.5, 80, 0.5, 0, 0, 0f, "vec_accel");
        // High in the air at exp 0: refused.
        Rig.tap(0, 3);
        assertEquals(Vec3.ZERO, p.getDeltaMovement());
        assertEquals(0f, CPData.get(p).getOverload());

        // Now standing on the floor.
        p.moveTo(2040.5, 64, 0.5, 0, 0);
        float cp = CPData.get(p).getCP();
        // A 21-tick hold launches at speed 2.5 along the look raised by 10°. With pitch 0 that
        // gives y = 2.5 · sin 10° ≈ 0.434 and z = 2.5 · cos 10° ≈ 2.462. The launch costs 120 CP,
        // with a cooldown near 80.
        Rig.tap(0, 21);
        double speed = 2.5;
        Vec3 v = p.getDeltaMovement();
        assertEquals(Math.sin(Math.toRadians(10)) * speed, v.y, 1e-6);
        assertEquals(Math.cos(Math.toRadians(10)) * speed, v.z, 1e-6);
        assertEquals(0, v.x, 1e-6);
        assertEquals(cp - 120f, CPData.get(p).getCP(), 0.01);
        assertEquals(80, CooldownData.get(p).getRemaining(id("vec_accel"), 0), 2);
    }

    @Test
    void v4VecDeviationStopsProjectilesAndCutsDamageWhileOn() {
        Rig.floor(2060, 64, 0, 4);
        ServerPlayer p = Rig.player("vecmanip", 2060.5, 64, 0.5, 0, 0, 0f, "vec_deviation");
        // The arrow starts at z 3.5 and flies along -z toward the player at 1.
        Arrow arrow = EntityType.ARROW.create(Host.get().level);
        arrow.moveTo(2060.5, 65, 3.5, 0, 0);
        arrow.setDeltaMovement(0, 0, -1);
        Host.get().level.addFreshEntity(arrow);
        Zombie zombie = Rig.mob(EntityType.ZOMBIE, 2062.5, 64, 0.5);
        // A one-tick tap switches the field on. After the next tick the arrow stands still and is
        // marked, with overload at least 80 and some exp earned.
        Rig.tap(0, 1);
        Host.tick(1);
        assertEquals(Vec3.ZERO, arrow.getDeltaMovement());
        assertTrue(VecTargets.isMarked(arrow));
        assertTrue(CPData.get(p).getOverload() >= 80f);
        assertTrue(exp(p, "vec_deviation") >= 0.001f - 1e-6);

        float hp = p.getHealth();
        // While the field is on, a 10-point blow removes only 6 health, a 40% cut.
        p.hurt(p.damageSources().mobAttack(zombie), 10f);
        assertEquals(hp - 6f, p.getHealth(), 1e-3);
        // Tapping again switches it off: full damage again.
        Rig.tap(0, 1);
        Host.tick(1);
        // Clearing invulnerableTime lets the next hurt land right after the previous one instead
        // of being swallowed by the damage cooldown.
        p.invulnerableTime = 0;
        p.hurt(p.damageSources().mobAttack(zombie), 4f);
        // With the field off the full 4 lands, so the total loss is 10.
        assertEquals(hp - 10f, p.getHealth(), 1e-3);
    }

    @Test
    void v5DirBlastHitsTheTargetOrBreaksTheAimedBlock() {
        Rig.floor(2080, 64, 4, 6);
        ServerPlayer p = Rig.player("vecmanip", 2080.5, 64, 0.5, 0, 0, 0f, "dir_blast");
        Zombie zombie = Rig.mob(EntityType.ZOMBIE, 2080.5, 64, 3.5);
        float hp = zombie.getHealth();
        // Three ticks is too short to hit.
        Rig.tap(0, 3);
        assertEquals(hp, zombie.getHealth());
        float cp = CPData.get(p).getCP();
        // The roll is fixed at 0.99 for both the hit and the block break below.
        DirBlastSkill.rollOverride = () -> 0.99;
        try {
            // The hit does 10 damage and knocks the zombie along +z and upward. It costs 160 CP
            // and 50 overload, with a cooldown near 80 and 0.0025 exp.
            Rig.tap(0, 8);
            assertEquals(hp - 10f, zombie.getHealth(), 1e-3);
            assertTrue(zombie.getDeltaMovement().z > 1.0 && zombie.getDeltaMovement().y > 0.4);
            assertEquals(cp - 160f, CPData.get(p).getCP(), 0.01);
            assertEquals(50f, CPData.get(p).getOverload(), 0.01);
            assertEquals(80, CooldownData.get(p).getRemaining(id("dir_blast"), 0), 2);
            assertEquals(0.0025f, exp(p, "dir_blast"), 1e-6);
            zombie.discard();

            // No target: the aimed block breaks.
            p = Rig.player("vecmanip", 2080.5, 64, 0.5, 0, 0, 0f, "dir_blast");
            BlockPos dirt = new BlockPos(2080, 65, 3);
            Host.get().level.setBlockAndUpdate(dirt, Blocks.DIRT.defaultBlockState());
            Rig.tap(0, 8);
        } finally {
            DirBlastSkill.rollOverride = null;
        }
        // The block is broken, and a break earns 0.0012 exp, less than a hit.
        assertTrue(Host.get().level.getBlockState(new BlockPos(2080, 65, 3)).isAir());
        assertEquals(0.0012f, exp(p, "dir_blast"), 1e-6);
    }

    @Test
    void v6StormWingChargesThenFliesAndBlowsAwayWhatIsNear() {
        Rig.floor(2100, 64, 0, 4);
        ServerPlayer p = Rig.player("vecmanip", 2100.5, 64, 0.5, 0, 0, 0f, "storm_wing");
        // Toggled off while charging: no flight, only the cooldown.
        Rig.tap(0, 1);
        Host.tick(3);
        Rig.tap(0, 1);
        assertNull(StormWingSkill.activeWing(p));
        assertTrue(CooldownData.get(p).isInCooldown(id("storm_wing")));

        // Exp 1 for the flight run, with the zombie 3 blocks away along +x.
        p = Rig.player("vecmanip", 2100.5, 64, 0.5, 0, 0, 1f, "storm_wing");
        Zombie zombie = Rig.mob(EntityType.ZOMBIE, 2103.5, 64, 0.5);
        float cp = CPData.get(p).getCP();
        Rig.tap(0, 1);
        StormWingSkill.StormWingContext wing = StormWingSkill.activeWing(p);
        Host.tick(30);
        assertTrue(wing.isFlying());
        // 0.5 × 3 / √(9 + 1.74²) ≈ 0.433 is the x share of a 0.5 push along an offset with 3 in x
        // and 1.74 in the rest; the zombie must get at least that.
        assertTrue(zombie.getDeltaMovement().x >= 0.5 * 3 / Math.sqrt(9 + 1.74 * 1.74) - 1e-6);
        Host.tick(4);
        // All CP spent since the tap equals 25 per flight tick, so the charging ticks cost
        // nothing.
        float spent = cp - CPData.get(p).getCP();
        assertEquals(wing.flightTicks() * 25f, spent, 0.01);
        // Ending the flight leaves a cooldown near 10.
        Rig.tap(0, 1);
        assertTrue(wing.isTerminated());
        assertEquals(10, CooldownData.get(p).getRemaining(id("storm_wing"), 0), 2);
    }

    @Test
    void v7BloodRetroSlowsWhileChargingThenBurstsTheTarget() {
        Rig.floor(2120, 64, 2, 4);
        ServerPlayer p = Rig.player("vecmanip", 2120.5, 64, 0.5, 0, 0, 0f, "blood_retro");
        // Nothing within reach: no cost.
        Rig.tap(0, 3);
        assertEquals(0f, CPData.get(p).getOverload());
        assertFalse(CooldownData.get(p).isInCooldown(id("blood_retro")));

        // The golem stands 1.7 blocks ahead at z 2.2.
        IronGolem golem = Rig.mob(EntityType.IRON_GOLEM, 2120.5, 64, 2.2);
        float hp = golem.getHealth();
        float cp = CPData.get(p).getCP();
        // Base speed is read first. Held 10 ticks, it falls below 60% of that, and release
        // restores it exactly.
        double speed = p.getAttribute(Attributes.MOVEMENT_SPEED).getValue();
        Host.press(com.bribevan.client.ModKeys.SLOTS[0]);
        Host.tick(10);
        assertTrue(p.getAttribute(Attributes.MOVEMENT_SPEED).getValue() < speed * 0.6);
        Host.release(com.bribevan.client.ModKeys.SLOTS[0]);
        assertEquals(speed, p.getAttribute(Attributes.MOVEMENT_SPEED).getValue(), 1e-9);
        // The burst does 30 damage and costs 280 CP and 55 overload, with a cooldown near 90.
        assertEquals(hp - 30f, golem.getHealth(), 1e-3);
        assertEquals(cp - 280f, CPData.get(p).getCP(), 0.01);
        assertEquals(55f, CPData.get(p).getOverload(), 0.01);
        assertEquals(90, CooldownData.get(p).getRemaining(id("blood_retro"), 0), 2);
        golem.discard();
    }

    @Test
    void v8VecReflectionTurnsBackProjectilesBlowsAndBeams() {
        Rig.floor(2140, 64, 4, 6);
        ServerPlayer p = Rig.player("vecmanip", 2140.5, 64, 0.5, 0, 0, 0f, "vec_reflection");
        Zombie zombie = Rig.mob(EntityType.ZOMBIE, 2142.5, 64, 0.5);
        // Switches the reflection field on before the arrow appears.
        Rig.tap(0, 1);
        Arrow arrow = EntityType.ARROW.create(Host.get().level);
        arrow.moveTo(2140.5, 65.5, 3.5, 0, 0);
        arrow.setDeltaMovement(0, 0, -1);
        Host.get().level.addFreshEntity(arrow);
        Host.tick(1);
        // One tick later the arrow flies back along +z faster than 0.9, and the player is now its
        // owner.
        assertTrue(arrow.getDeltaMovement().z > 0.9, arrow.getDeltaMovement().toString());
        assertSame(p, arrow.getOwner());

        float hp = p.getHealth();
        float zhp = zombie.getHealth();
        float cp = CPData.get(p).getCP();
        // The reflected share grows with the exp the arrow just earned: 0.6 at exp 0.
        float back = 5f * (0.6f + 0.6f * exp(p, "vec_reflection"));
        p.invulnerableTime = 0;
        p.hurt(p.damageSources().mobAttack(zombie), 5f);
        // The player takes nothing, the zombie takes the reflected share, and the blow costs the
        // field 100 CP.
        assertEquals(hp, p.getHealth());
        assertEquals(zhp - back, zombie.getHealth(), 1e-4);
        assertEquals(cp - 100f, CPData.get(p).getCP(), 0.05);

        // A railgun shot of another player is turned back at what the reflector looks at.
        Pig pig = Rig.mob(EntityType.PIG, 2140.5, 66.5, 4.5);
        float pigHp = pig.getHealth();
        // The reflector stands at y 65.65 between the shooter at y 64 and the pig above and ahead.
        // The shooter has the same x and z and looks straight up, so its shot passes through the
        // reflector.
        p.moveTo(2140.5, 65.65, 0.5, 0, 0);
        // A second ServerPlayer goes straight into the level. It is set up as a level 4
        // Electromaster with Railgun learned, ability on and full CP, plus the iron_mode tag and
        // an iron ingot in hand.
        ServerPlayer shooter = new ServerPlayer(Host.get().server, Host.get().level,
                new GameProfile(UUID.randomUUID(), "Shooter"), CommonListenerCookie.createInitial(
                        new GameProfile(UUID.randomUUID(), "Shooter"), false).clientInformation());
        shooter.moveTo(2140.5, 64, 0.5, 0, -90);
        Host.get().level.addNewPlayer(shooter);
        AbilityData shooterData = AbilityData.get(shooter);
        shooterData.setCategory(Electromaster.ID);
        shooterData.setLevel(4);
        shooterData.learnSkill(Electromaster.RAILGUN.get().getId());
        CPData.get(shooter).setActivated(shooter, true);
        CPData.get(shooter).recoverAll();
        shooter.addTag("bribevan.iron_mode");
        shooter.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.IRON_INGOT, 1));
        // PvP is allowed so the server does not block a shot between players.
        Host.get().server.setPvpAllowed(true);
        float before = exp(p, "vec_reflection");
        hp = p.getHealth();
        // Starts Railgun with context id 4242 and ticks it 20 times on the shooter alone, then
        // removes the shooter.
        SkillContexts.start(shooter, 4242, Electromaster.RAILGUN.get());
        for (int i = 0; i < 20; i++) SkillContexts.tick(shooter);
        shooter.discard();
        // The reflector is unhurt, the pig it faces is hurt, and the reflection earns exp.
        assertEquals(hp, p.getHealth());
        assertTrue(pig.getHealth() < pigHp);
        assertTrue(exp(p, "vec_reflection") > before);
        // Toggled off: blows land again.
        Rig.tap(0, 1);
        // activeField returns null once the field is off, and a 5-point blow then lands in full.
        assertNull(com.bribevan.ability.vecmanip.VecReflectionSkill.activeField(p));
        hp = p.getHealth();
        p.invulnerableTime = 0;
        p.hurt(p.damageSources().mobAttack(zombie), 5f);
        assertEquals(hp - 5f, p.getHealth(), 1e-3);
    }

    @Test
    void v9PlasmaCannonChargesFiresAndExplodesOnTheTarget() {
        // The stone floor at y 63 has radius 6 around z 10, reaching past the zombie at z 12.5.
        Rig.floor(2160, 64, 10, 6);
        ServerPlayer p = Rig.player("vecmanip", 2160.5, 64, 0.5, 0, 0, 0f, "plasma_cannon");
        // At exp 0 the cannon's overload (500) does not fit a level 5 reserve: refused.
        Rig.tap(0, 3);
        assertNull(PlasmaCannonSkill.active(p));
        assertEquals(0f, CPData.get(p).getOverload());

        // Exp 0.5 this time, with the zombie 12 blocks ahead.
        p = Rig.player("vecmanip", 2160.5, 64, 0.5, 0, 0, 0.5f, "plasma_cannon");
        Zombie zombie = Rig.mob(EntityType.ZOMBIE, 2160.5, 64, 12.5);
        float cp = CPData.get(p).getCP();
        Host.press(com.bribevan.client.ModKeys.SLOTS[0]);
        // Pressing starts the cannon at once, with the ball 15 blocks above the player's feet at y
        // 79.
        PlasmaCannonSkill.PlasmaCannonContext cannon = PlasmaCannonSkill.active(p);
        assertEquals(new Vec3(2160.5, 79, 0.5), cannon.ball());
        // After 46 ticks it is CHARGED, having spent 45 × 21.5 = 967.5 CP and reached 450
        // overload.
        Host.tick(46);
        assertEquals(PlasmaCannonSkill.Phase.CHARGED, cannon.phase());
        assertEquals(cp - 45 * 21.5f, CPData.get(p).getCP(), 1f);
        assertEquals(450f, CPData.get(p).getOverload(), 1f);
        // Release fires it: the phase becomes FLYING and the cooldown is near 800.
        Host.release(com.bribevan.client.ModKeys.SLOTS[0]);
        assertEquals(PlasmaCannonSkill.Phase.FLYING, cannon.phase());
        assertEquals(800, CooldownData.get(p).getRemaining(id("plasma_cannon"), 0), 2);
        // Within 30 ticks the ball explodes, hurts something and kills the zombie, and exp rises
        // from 0.5 by 1/125 = 0.008.
        Host.tick(30);
        assertTrue(cannon.hasExploded());
        assertTrue(cannon.hurtSomething());
        assertFalse(zombie.isAlive());
        assertEquals(0.5f + 1f / 125f, exp(p, "plasma_cannon"), 1e-5);
    }
}
