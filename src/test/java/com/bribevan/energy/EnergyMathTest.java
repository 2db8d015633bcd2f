/*
 * Pins the expected outputs of EnergyMath's pure helpers for charge state, transfer amount, room
 * left and bar width at boundary values.
 */
package com.bribevan.energy;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class EnergyMathTest {

    @Test
    void chargeStateHasStrictThresholds() {
        assertEquals(1f, EnergyMath.chargeState(101, 130));
        assertEquals(0.5f, EnergyMath.chargeState(100, 130));
        assertEquals(0.5f, EnergyMath.chargeState(30, 130));
        assertEquals(0f, EnergyMath.chargeState(29, 130));
        assertEquals(0f, EnergyMath.chargeState(10, 0));
    }

    @Test
    void transferRespectsEveryLimitAndNeverGoesNegative() {
        assertEquals(40, EnergyMath.transferAmount(100, 80, 40, 60));
        assertEquals(80, EnergyMath.transferAmount(100, 80));
        // With space(250, 200) as one of the limits, the amount must come out as 0 and never
        // negative.
        assertEquals(0, EnergyMath.transferAmount(100, EnergyMath.space(250, 200), 40));
        assertEquals(0, EnergyMath.transferAmount(-5, 80));
    }

    @Test
    void barWidthClampsOverfullBatteries() {
        // 50 of 200 is a quarter of the 24-pixel width, giving 6.
        assertEquals(6, EnergyMath.barWidth(50, 200, 24));
        assertEquals(24, EnergyMath.barWidth(500, 200, 24));
    }
}
