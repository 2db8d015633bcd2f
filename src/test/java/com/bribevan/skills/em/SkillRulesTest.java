/*
 * Checks the pure rule functions behind the Electromaster and Meltdowner skills with fixed inputs,
 * with no world, player or ticking involved. Each case sits on an edge: the last input that fails
 * and the first that passes, zero or negative inputs, and clamping past the ends of a range.
 */
package com.bribevan.skills.em;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bribevan.ability.electromaster.MagMovementRules;
import com.bribevan.ability.electromaster.MagMovementRules.HitKind;
import com.bribevan.ability.electromaster.ThunderclapRules;
import com.bribevan.ability.meltdowner.JetEngineRules;
import com.bribevan.ability.meltdowner.LightShieldRules;
import com.bribevan.ability.meltdowner.MineRayRules;
import com.bribevan.ability.meltdowner.MineRayRules.Variant;
import com.bribevan.ability.meltdowner.RadIntensifyRules;

import org.junit.jupiter.api.Test;

/** The rules the Electromaster and Meltdowner jobs rest on, at their edges. */
class SkillRulesTest {

    @Test
    void weakMagneticBlocksNeedSixtyPercentExp() {
        // 0.59 against 0.60 is the exp edge for weak magnetic blocks; magnetic entities need no
        // exp, and non-magnetic or empty hits fail even at full exp.
        assertFalse(MagMovementRules.isValidTarget(HitKind.WEAK_MAGNETIC_BLOCK, 0.59f));
        assertTrue(MagMovementRules.isValidTarget(HitKind.WEAK_MAGNETIC_BLOCK, 0.60f));
        assertTrue(MagMovementRules.isValidTarget(HitKind.MAGNETIC_ENTITY, 0f));
        assertFalse(MagMovementRules.isValidTarget(HitKind.NON_MAGNETIC, 1f));
        assertFalse(MagMovementRules.isValidTarget(HitKind.NONE, 1f));
        assertEquals(MagMovementRules.MIN_EXP_GAIN, MagMovementRules.expGain(0), 1e-9);
    }

    @Test
    void mineRayTiersAndBreakTime() {
        assertFalse(MineRayRules.canMine(Variant.BASIC, 50f, true));
        assertTrue(MineRayRules.canMine(Variant.EXPERT, 50f, true));
        assertFalse(MineRayRules.canMine(Variant.LUCK, -1f, false), "bedrock stays");
        // ticksToBreak gives 2 for (0, 1) and 5 for (1.5, 0.4); a zero second argument gives
        // Integer.MAX_VALUE rather than dividing by zero.
        assertEquals(2, MineRayRules.ticksToBreak(0f, 1f));
        assertEquals(5, MineRayRules.ticksToBreak(1.5f, 0.4f));
        assertEquals(Integer.MAX_VALUE, MineRayRules.ticksToBreak(1f, 0f));
    }

    @Test
    void lightShieldConeIntervalAndAbsorb() {
        assertTrue(LightShieldRules.inCone(0, 5, 0), "straight ahead (yaw 0 faces +z)");
        assertFalse(LightShieldRules.inCone(0, -5, 0), "behind");
        assertTrue(LightShieldRules.inCone(0, 0, 90), "same spot counts as in front");
        // intervalElapsed with 10 turns true between 28 and 29, and a last value of
        // Integer.MIN_VALUE counts as elapsed.
        assertFalse(LightShieldRules.intervalElapsed(28, 10));
        assertTrue(LightShieldRules.intervalElapsed(29, 10));
        assertTrue(LightShieldRules.intervalElapsed(0, Integer.MIN_VALUE));
        // absorb returns what gets through: 10 against 15 leaves 0, 30 leaves 15, and a capacity
        // of -3 stops nothing. isOver turns true only past 120.
        assertEquals(0f, LightShieldRules.absorb(10f, 15f));
        assertEquals(15f, LightShieldRules.absorb(30f, 15f));
        assertEquals(10f, LightShieldRules.absorb(10f, -3f));
        assertTrue(LightShieldRules.isOver(121, 0f) && !LightShieldRules.isOver(120, 0f));
    }

    @Test
    void thunderclapFiresFromFortyTicksAndFallsOffToTheEdge() {
        assertFalse(ThunderclapRules.releaseFires(39));
        assertTrue(ThunderclapRules.releaseFires(40));
        // A 40-tick charge at distance 0 deals 36; 100 ticks at 7.5 expects 36 × 1.2 × 0.5 = 21.6;
        // at 20 nothing is left. Only exactly 40 ticks pays CP.
        assertEquals(36f, ThunderclapRules.damageAt(0f, 40, 0), 1e-4);
        assertEquals(36f * 1.2f * 0.5f, ThunderclapRules.damageAt(0f, 100, 7.5), 1e-3);
        assertEquals(0f, ThunderclapRules.damageAt(0f, 40, 20), 1e-6);
        assertTrue(ThunderclapRules.paysCp(40) && !ThunderclapRules.paysCp(41));
    }

    @Test
    void radIntensifyRateFollowsMaxCpAndJetEngineArrivesInEightTicks() {
        // The expected exp values fit first over second capped at 1 (500 / 1000 = 0.5, 5000 / 1000
        // = 1), with a zero second argument giving 0; rate clamps -1 and 2 to MIN_RATE and
        // MAX_RATE.
        assertEquals(0f, RadIntensifyRules.exp(100f, 0f));
        assertEquals(1f, RadIntensifyRules.exp(5000f, 1000f));
        assertEquals(0.5f, RadIntensifyRules.exp(500f, 1000f), 1e-6);
        assertEquals(RadIntensifyRules.MIN_RATE, RadIntensifyRules.rate(-1f), 1e-6);
        assertEquals(RadIntensifyRules.MAX_RATE, RadIntensifyRules.rate(2f), 1e-6);
        // From (0, 64, 0) to (8, 64, 4), tick 4 gives the midpoint (4, 64, 2) and tick 30 stays at
        // x 8, which fits a straight path covered in 8 ticks; flightOver holds from 15, not 14.
        double[] mid = JetEngineRules.dashPosition(new double[] {0, 64, 0}, new double[] {8, 64, 4}, 4);
        assertEquals(4, mid[0], 1e-9);
        assertEquals(2, mid[2], 1e-9);
        assertEquals(8, JetEngineRules.dashPosition(new double[] {0, 64, 0}, new double[] {8, 64, 4}, 30)[0], 1e-9);
        assertTrue(JetEngineRules.arrived(8) && !JetEngineRules.flightOver(14) && JetEngineRules.flightOver(15));
    }
}
