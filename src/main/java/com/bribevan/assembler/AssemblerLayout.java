package com.bribevan.assembler;

import com.bribevan.block.TechUiLayout;

/**
 * Container-relative layout of the precision assembler's menu: slot positions and the gauge,
 * button and title rectangles.
 */
public final class AssemblerLayout {
    /** Top-left of the 3x3 input grid. Slot n is at (GRID_X + (n%3)*18, GRID_Y + (n/3)*18). */
    public static final int GRID_X = 30;
    /**
     * Grid rows sit at y 20, 38, 56 with an 18 px pitch.
     */
    public static final int GRID_Y = 20;

    /** Result slot. */
    public static final int RESULT_X = 126;
    /**
     * 38 lines the result slot up with the middle grid row.
     */
    public static final int RESULT_Y = 38;

    /** Unit slots (battery / input / output) along the bottom. */
    public static final int BOTTOM_Y = 82;
    public static final int BATTERY_X = 8;
    /**
     * Bottom slots are spaced 72 px apart: 8, 80, 152.
     */
    public static final int UNIT_IN_X = 80;
    public static final int UNIT_OUT_X = 152;

    /** Crafting progress bar. */
    public static final TechUiLayout.Rect PROGRESS_BAR = new TechUiLayout.Rect(90, 43, 28, 6);

    /** Start button. */
    public static final TechUiLayout.Rect START_BUTTON = new TechUiLayout.Rect(108, 60, 52, 14);

    /** Energy gauge (bottom-left) and fluid tank gauge (bottom-right). */
    public static final TechUiLayout.Rect ENERGY_BAR = new TechUiLayout.Rect(28, 86, 44, 8);
    public static final TechUiLayout.Rect TANK_BAR = new TechUiLayout.Rect(100, 86, 44, 8);

    /** Title label row. */
    public static final TechUiLayout.Rect TITLE = new TechUiLayout.Rect(8, 6, 160, 10);

    private AssemblerLayout() {}

    /** Grid slot x for column {@code c} (0..2). */
    public static int gridSlotX(int c) { return GRID_X + c * 18; }

    /** Grid slot y for row {@code r} (0..2). */
    public static int gridSlotY(int r) { return GRID_Y + r * 18; }

    /** Slot positions in index order: 0..8 grid, 9 result, 10 battery, 11 unit in, 12 unit out. */
    public static int[][] slotPositions() {
        // Index order is the one in the doc above; reordering changes which position each slot
        // index receives.
        int[][] out = new int[13][];
        for (int i = 0; i < 9; i++) {
            // Row-major, as in AssemblyInput. For example, i = 5 gives row 1, col 2, placed at
            // (66, 38).
            int r = i / 3, c = i % 3;
            out[i] = new int[] { gridSlotX(c), gridSlotY(r) };
        }
        out[9] = new int[] { RESULT_X, RESULT_Y };
        out[10] = new int[] { BATTERY_X, BOTTOM_Y };
        out[11] = new int[] { UNIT_IN_X, BOTTOM_Y };
        out[12] = new int[] { UNIT_OUT_X, BOTTOM_Y };
        return out;
    }
}
