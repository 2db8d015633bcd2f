package com.bribevan.ability.teleporter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class LocationTeleportRulesTest {

    @Test
    void checksInOrderBeforeAnythingIsSpent() {
        assertEquals(LocationTeleportRules.Problem.MISSING_DIMENSION, LocationTeleportRules.check(false, true, 0f, false));
        assertEquals(LocationTeleportRules.Problem.CROSS_DIMENSION_EXP, LocationTeleportRules.check(true, true, 0.8f, false));
        assertEquals(LocationTeleportRules.Problem.CP, LocationTeleportRules.check(true, true, 0.9f, false));
        assertEquals(LocationTeleportRules.Problem.NONE, LocationTeleportRules.check(true, false, 0f, true));
    }

    @Test
    void costGrowsWithDistanceAndDoublesAcrossDimensions() {
        assertEquals(200f * 8, LocationTeleportRules.cpCost(0f, 10, false), 1e-3);
        assertEquals(150f * Math.sqrt(800) * 2, LocationTeleportRules.cpCost(1f, 5000, true), 1e-2);
        assertEquals(LocationTeleportRules.EXP_GAIN_LONG, LocationTeleportRules.expGain(200));
    }

    @Test
    void namesAreSanitisedAndCarryingIsLimited() {
        assertEquals("Home base", LocationTeleportRules.sanitizeName("  \u00a7Home\u0007 base "));
        assertEquals("abcdefghijklmnop", LocationTeleportRules.sanitizeName("abcdefghijklmnopqrst"));
        assertEquals("", LocationTeleportRules.sanitizeName(null));
        assertTrue(LocationTeleportRules.canCarry(false, false, true, false, false, 0.9, 1.4));
        assertFalse(LocationTeleportRules.canCarry(false, true, true, false, false, 0.9, 1.4));
        assertFalse(LocationTeleportRules.canCarry(false, false, true, false, false, 4, 5));
        assertFalse(LocationTeleportRules.canCarry(false, false, false, false, false, 0.9, 1.4));
        assertEquals(9 + 9 + 9 + 9 - 4 + 4, LocationTeleportRules.searchOffsets().size());
    }
}
