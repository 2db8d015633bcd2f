/*
 * Checks the pure rule functions behind the vector manipulation skills by feeding them fixed
 * numbers and comparing the results with expected values. No world or host is started. Each test
 * groups several rule classes, and the assertions mark the boundaries those rules must keep.
 */
package com.bribevan.skills.tp;

import static org.junit.jupiter.api.Assertions.*;

import com.bribevan.ability.vecmanip.DirBlastRules;
import com.bribevan.ability.vecmanip.DirShockRules;
import com.bribevan.ability.vecmanip.GroundShockRules;
import com.bribevan.ability.vecmanip.PlasmaCannonRules;
import com.bribevan.ability.vecmanip.VecAccelRules;
import com.bribevan.ability.vecmanip.VecDeviationRules;
import com.bribevan.ability.vecmanip.VecReflectionRules;

import java.util.List;

import org.junit.jupiter.api.Test;

/** Rules the vector manipulation skills rest on: hold windows, pushes, lines, reflection and shields. */
class VecRulesTest {

    @Test
    void holdWindowsAndAirUseGateTheStrikes() {
        // Hold counts the server accepts run from 5 to 51 inclusive; 4 and 52 sit just outside on
        // either side.
        assertFalse(DirShockRules.serverHoldAccepted(4));
        assertTrue(DirShockRules.serverHoldAccepted(5));
        assertTrue(DirShockRules.serverHoldAccepted(51));
        assertFalse(DirShockRules.serverHoldAccepted(52));
        assertFalse(DirBlastRules.serverHoldAccepted(4));
        assertFalse(GroundShockRules.holdLongEnough(4));
        assertTrue(GroundShockRules.holdLongEnough(5));
        // With the flag false, 0.5 is refused and 0.51 accepted, so the threshold is strictly
        // greater than 0.5.
        assertFalse(VecAccelRules.canUse(0.5f, false));
        assertTrue(VecAccelRules.canUse(0.51f, false));
        // The speed at 20 and at 80 must be equal, so raising the input from 20 to 80 changes
        // nothing.
        assertEquals(VecAccelRules.speed(20), VecAccelRules.speed(80));
        // With a second argument of 0 the first must stay below 3 (2.9 passes, 3 fails); with 1,
        // 50 passes, but a negative first value still fails on the next line.
        assertTrue(DirBlastRules.canBreak(2.9f, 0f) && !DirBlastRules.canBreak(3f, 0f) && DirBlastRules.canBreak(50f, 1f));
        assertFalse(DirBlastRules.canBreak(-1f, 1f));
    }

    @Test
    void pushesLinesAndBallsFollowTheLook() {
        // Last argument 0: the existing velocity (0.1, 0, 0) is kept and only 0.24 is added along
        // z, the direction from (0,0,0) to (0,0,2).
        double[] weak = DirShockRules.knockbackVelocity(new double[]{0, 1.6, 0}, new double[]{0, 1.6, 2},
                new double[]{0, 0, 0}, new double[]{0, 0, 2}, new double[]{0.1, 0, 0}, 0f);
        assertArrayEquals(new double[]{0.1, 0, 0.24}, weak, 1e-9);
        // At 0.25 the old velocity (5,5,5) is dropped. The vector (0, 0.6, 2) has length l =
        // sqrt(4.36) ≈ 2.088, and scaled to 0.7 it gives y ≈ 0.201 and z ≈ 0.670 + 0.24 ≈ 0.910.
        double[] strong = DirShockRules.knockbackVelocity(new double[]{0, 1.6, 0}, new double[]{0, 1.6, 2},
                new double[]{0, 0, 0}, new double[]{0, 0, 2}, new double[]{5, 5, 5}, 0.25f);
        double l = Math.sqrt(4 + 0.36);
        assertArrayEquals(new double[]{0, 0.6 / l * 0.7, 2 / l * 0.7 + 0.24}, strong, 1e-9);
        // Straight up or down there is no line; a slant steps along its major axis.
        assertTrue(GroundShockRules.line(0, 0, 10).isEmpty());
        // Two offsets come back: the first coordinate stays 1 while the second steps 1, then 2.
        assertEquals(List.of(new GroundShockRules.Offset(1, 1), new GroundShockRules.Offset(1, 2)),
                GroundShockRules.line(0.5, 1, 2));
        assertEquals(new GroundShockRules.Offset(-2, 0), GroundShockRules.lateral(0, 1, 2));
        // A block at the feet' y (63) counts as under the feet; one block higher (64) does not.
        assertTrue(GroundShockRules.underFeet(0, 63, 0, 63, 0.2, 0.8, 0.2, 0.8));
        assertFalse(GroundShockRules.underFeet(0, 64, 0, 63, 0.2, 0.8, 0.2, 0.8));
        // A ceiling 6 blocks up keeps the plasma ball one block below it.
        assertEquals(5.0, PlasmaCannonRules.ballHeight(6.0));
        assertEquals(15.0, PlasmaCannonRules.ballHeight(null));
        assertArrayEquals(new double[]{0, 0, 1}, PlasmaCannonRules.step(new double[]{0, 0, 0}, new double[]{0, 0, 5}));
        assertTrue(PlasmaCannonRules.arrived(5, 240));
        // The expected push is the vector (1, 0.4) divided by its length sqrt(1.16) ≈ 1.077 and
        // scaled by 1.2, about (1.114, 0.446, 0).
        assertArrayEquals(new double[]{1.2 / Math.sqrt(1.16), 0.4 / Math.sqrt(1.16) * 1.2, 0},
                DirBlastRules.knockback(0, 0, 0.1, 0, 1, 0), 1e-9);
    }

    @Test
    void onlyForeignHonestHitsAreReflectedOrCut() {
        // Only this shape is accepted: a positive amount, the first flag set and the other three
        // clear. Each following line changes one of these, including an amount of 0, and must be
        // refused.
        assertTrue(VecReflectionRules.isReflectable(new VecReflectionRules.Hit(5, true, false, false, false)));
        assertFalse(VecReflectionRules.isReflectable(new VecReflectionRules.Hit(5, false, false, false, false)));
        assertFalse(VecReflectionRules.isReflectable(new VecReflectionRules.Hit(5, true, true, false, false)));
        assertFalse(VecReflectionRules.isReflectable(new VecReflectionRules.Hit(5, true, false, true, false)));
        assertFalse(VecReflectionRules.isReflectable(new VecReflectionRules.Hit(5, true, false, false, true)));
        assertFalse(VecReflectionRules.isReflectable(new VecReflectionRules.Hit(0, true, false, false, false)));
        // 150 and 350 together reach exactly 500, and that must not fit.
        assertFalse(VecReflectionRules.overloadFits(150, 350, 500));
        // A hit of 10 reflected with factor 1 comes back as 12.
        assertEquals(12f, VecReflectionRules.reflectedDamage(1f, 10f), 1e-5);
        assertFalse(VecDeviationRules.reduces(5, true));
        assertFalse(VecDeviationRules.reduces(10000, false));
        assertEquals(1f, VecDeviationRules.reducedDamage(10, 1f), 1e-5);
    }
}
