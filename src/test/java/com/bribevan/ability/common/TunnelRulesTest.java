/*
 * Checks the pure tunnel and railgun geometry: perpendicular axes, distances along and away from a
 * direction, which points lie in the beam, stepped block lines, the start disc and the energy
 * budget that decides which blocks a line breaks.
 */
package com.bribevan.ability.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bribevan.ability.electromaster.RailgunRules;

import java.util.HashSet;
import java.util.List;

import org.junit.jupiter.api.Test;

class TunnelRulesTest {

    private static double dot(TunnelRules.Vec a, TunnelRules.Vec b) {
        return a.x() * b.x() + a.y() * b.y() + a.z() * b.z();
    }

    @Test
    void axesArePerpendicularUnitVectorsEvenStraightUp() {
        // Straight up and straight down, where the direction has no sideways part, are tested next
        // to an oblique direction.
        for (TunnelRules.Vec dir : List.of(new TunnelRules.Vec(0, 5, 0), new TunnelRules.Vec(0, -1, 0),
                new TunnelRules.Vec(1, 2, 3))) {
            TunnelRules.Vec[] axes = TunnelRules.perpendicularAxes(dir);
            for (TunnelRules.Vec axis : axes) {
                assertFalse(Double.isNaN(axis.x() + axis.y() + axis.z()));
                assertEquals(1.0, Math.sqrt(dot(axis, axis)), 1e-9);
                assertEquals(0.0, dot(axis, dir), 1e-9);
            }
            assertEquals(0.0, dot(axes[0], axes[1]), 1e-9);
        }
    }

    @Test
    void axisDistancesNormaliseTheDirectionAndTheCylinderHasEnds() {
        // The direction (0, 0, 10) is not a unit vector. The point (3, 4, 7) lies 7 along it and
        // sqrt(9 + 16) = 5 from its axis, so an unnormalised direction would give 70 instead of 7.
        double[] tu = TunnelRules.axisDistances(new TunnelRules.Vec(0, 0, 0), new TunnelRules.Vec(0, 0, 10),
                new TunnelRules.Vec(3, 4, 7));
        assertEquals(7.0, tu[0], 1e-9);
        assertEquals(5.0, tu[1], 1e-9);
        // The arguments are the distance along and the distance from the axis: 49 along and 2.4
        // out is inside, while behind the start, 51 along or 2.5 out is not.
        assertTrue(RailgunRules.inBeam(49, 2.4));
        assertFalse(RailgunRules.inBeam(-0.5, 0));
        assertFalse(RailgunRules.inBeam(51, 0));
        assertFalse(RailgunRules.inBeam(10, 2.5));
    }

    @Test
    void linesStartAtTheirCellAndStepThroughNeighbouringCells() {
        TunnelRules.Cell start = new TunnelRules.Cell(2, 64, -3);
        List<TunnelRules.Cell> line = RailgunRules.line(start, new TunnelRules.Vec(1, 0.5, 0.25), RailgunRules.MAX_STEPS);
        assertEquals(start, line.get(0));
        // The start cell plus one cell per step gives MAX_STEPS + 1 cells.
        assertEquals(RailgunRules.MAX_STEPS + 1, line.size());
        for (int i = 1; i < line.size(); ++i) {
            TunnelRules.Cell a = line.get(i - 1);
            TunnelRules.Cell b = line.get(i);
            // Neighbouring cells differ by one along exactly one axis, so the line never skips a
            // block diagonally.
            assertEquals(1, Math.abs(a.x() - b.x()) + Math.abs(a.y() - b.y()) + Math.abs(a.z() - b.z()));
        }
    }

    @Test
    void discCoversTheRadiusWithDistinctStarts() {
        TunnelRules.Vec origin = new TunnelRules.Vec(0.5, 70.5, 0.5);
        TunnelRules.Vec dir = new TunnelRules.Vec(0, 0, 1);
        // A random source fixed at 0.5 makes the disc repeatable: 13 points, all within RADIUS of
        // the axis.
        List<TunnelRules.Vec> points = RailgunRules.discPoints(origin, dir, () -> 0.5);
        for (TunnelRules.Vec p : points) {
            assertTrue(TunnelRules.axisDistances(origin, dir, p)[1] <= RailgunRules.RADIUS + 1e-9);
        }
        assertEquals(13, points.size());
        List<TunnelRules.Cell> starts = RailgunRules.lineStarts(origin, dir, () -> 0.5);
        assertEquals(starts.size(), new HashSet<>(starts).size());
    }

    @Test
    void budgetStopsWhenNotAllowedAndUnbreakableCostsItsAll() {
        assertEquals(RailgunRules.UNBREAKABLE_HARDNESS, TunnelRules.effectiveHardness(-1));
        // The line starts with 25 energy; a 20 break leaves 5, a refused block stops without a
        // break, and a later 5 break still succeeds and leaves the budget exhausted.
        TunnelRules.LineBudget budget = new TunnelRules.LineBudget(RailgunRules.lineEnergy(100, 4, 0.5));
        assertEquals(25.0, budget.remaining(), 1e-9);
        assertEquals(TunnelRules.BreakOutcome.BREAK, budget.tryBreak(20, true));
        assertFalse(budget.exhausted());
        assertEquals(TunnelRules.BreakOutcome.STOP, budget.tryBreak(1, false));
        assertEquals(TunnelRules.BreakOutcome.BREAK, budget.tryBreak(5, true));
        assertTrue(budget.exhausted());
    }
}
