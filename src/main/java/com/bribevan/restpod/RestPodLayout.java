package com.bribevan.restpod;

import com.bribevan.block.TechUiLayout;

/**
 * Menu geometry shared by screen and container.
 */
public final class RestPodLayout {

    private RestPodLayout() {}

    // Text rows.
    public static final TechUiLayout.Rect TITLE     = new TechUiLayout.Rect(8, 6, 160, 10);
    public static final TechUiLayout.Rect OCCUPANT  = new TechUiLayout.Rect(8, 26, 160, 10);
    public static final TechUiLayout.Rect STATUS    = new TechUiLayout.Rect(8, 42, 160, 10);
    public static final TechUiLayout.Rect COST      = new TechUiLayout.Rect(8, 58, 160, 10);

    // Machine row: battery, unit in/out and both bars.
    public static final int BOTTOM_Y   = 82;
    /**
     * Slots sit at x 8, 80 and 152 on row y 82, each 16 px wide. The bars fill the gaps between
     * them: energy spans 28–72, tank 100–144.
     */
    public static final int BATTERY_X  = 8;
    public static final int UNIT_IN_X  = 80;
    public static final int UNIT_OUT_X = 152;

    /**
     * With y 86 and height 8, each bar is centred on the 16 px slot row (82–98).
     */
    public static final TechUiLayout.Rect ENERGY_BAR = new TechUiLayout.Rect(28, 86, 44, 8);
    public static final TechUiLayout.Rect TANK_BAR   = new TechUiLayout.Rect(100, 86, 44, 8);

    /** {x, y} per slot index: 0 battery, 1 unit in, 2 unit out. */
    public static int[][] slotPositions() {
        // Row order must follow the SLOT_ constants. A new array is built on each call.
        return new int[][]{
            {BATTERY_X, BOTTOM_Y},
            {UNIT_IN_X, BOTTOM_Y},
            {UNIT_OUT_X, BOTTOM_Y}
        };
    }
}
