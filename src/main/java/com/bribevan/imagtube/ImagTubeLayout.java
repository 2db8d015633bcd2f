package com.bribevan.imagtube;

import com.bribevan.block.TechUiLayout;

/**
 * Imag-tube container layout — single source shared by menu and screen
 * (the screen never re-derives a slot or rect).
 *
 * <p>Five machine slots:
 * <ul>
 *   <li>input + output: the single-item transmutation pair
 *   <li>battery: energy slot bottom-left
 *   <li>fluid-unit in/out: phase-container plumbing on the bottom row
 * </ul>
 */
public final class ImagTubeLayout {
    public static final int INPUT_X = 44;
    public static final int OUTPUT_X = 116;
    public static final int TOP_Y = 34;

    public static final int BOTTOM_Y = 82;
    public static final int BATTERY_X = 8;
    public static final int UNIT_IN_X = 80;
    public static final int UNIT_OUT_X = 152;

    /**
     * Spans x 66..110, between input (ends at 60) and output at 116. Its y 39..45 centres on the
     * top row 34..50.
     */
    public static final TechUiLayout.Rect PROGRESS_BAR = new TechUiLayout.Rect(66, 39, 44, 6);
    public static final TechUiLayout.Rect COST = new TechUiLayout.Rect(8, 20, 160, 10);
    public static final TechUiLayout.Rect STATUS = new TechUiLayout.Rect(8, 60, 160, 10);
    // Two 8px bars on the bottom row, either side of the unit-in slot.
    public static final TechUiLayout.Rect ENERGY_BAR = new TechUiLayout.Rect(28, 86, 44, 8);
    /**
     * Spans x 100..144, between unit-in (ends at 96) and unit-out at 152.
     */
    public static final TechUiLayout.Rect TANK_BAR = new TechUiLayout.Rect(100, 86, 44, 8);
    public static final TechUiLayout.Rect TITLE = new TechUiLayout.Rect(8, 6, 160, 10);

    private ImagTubeLayout() {}

    /** {x,y} slot origins, index = slot id in ImagTubeBlockEntity. */
    public static int[][] slotPositions() {
        // A fresh array is built on each call, so callers cannot change the shared layout. Row
        // order must match the SLOT_* ids.
        return new int[][] {
                {INPUT_X, TOP_Y},
                {OUTPUT_X, TOP_Y},
                {BATTERY_X, BOTTOM_Y},
                {UNIT_IN_X, BOTTOM_Y},
                {UNIT_OUT_X, BOTTOM_Y},
        };
    }
}
