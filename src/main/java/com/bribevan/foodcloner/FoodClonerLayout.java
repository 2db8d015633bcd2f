package com.bribevan.foodcloner;

import com.bribevan.block.TechUiLayout;

/**
 * Layout of the Food Cloner's GUI.
 */
public final class FoodClonerLayout {

    /** The one sample slot, to the left of the output grid. */
    public static final int SAMPLE_X = 26;
    public static final int SAMPLE_Y = 30;

    /** The eight output slots, 4×2, to the right of the sample. */
    public static final int OUTPUT_X = 98;
    public static final int GRID_Y = 21;
    public static final int OUTPUT_COLS = 4;

    public static final int BOTTOM_Y = 82;
    public static final int BATTERY_X = 8;
    /** The container input and output slots, on the battery's row. */
    public static final int UNIT_IN_X = 80;
    public static final int UNIT_OUT_X = 152;

    /** Progress bar between the sample slot and the grid. */
    public static final TechUiLayout.Rect PROGRESS_BAR = new TechUiLayout.Rect(50, 35, 40, 6);

    public static final TechUiLayout.Rect COST = new TechUiLayout.Rect(8, 59, 160, 10);
    public static final TechUiLayout.Rect STATUS = new TechUiLayout.Rect(8, 69, 160, 10);
    public static final TechUiLayout.Rect ENERGY_BAR = new TechUiLayout.Rect(28, BOTTOM_Y + 4, 44, 8);
    public static final TechUiLayout.Rect TANK_BAR = new TechUiLayout.Rect(100, BOTTOM_Y + 4, 44, 8);
    public static final TechUiLayout.Rect TITLE = new TechUiLayout.Rect(8, 6, 160, 10);

    private FoodClonerLayout() {
    }

    /** Machine slot positions in menu-slot order: sample, 8 outputs, battery, unit-in, unit-out. */
    public static int[][] slotPositions() {
        // Any slot index without an entry here stays null.
        int[][] out = new int[FoodClonerBlockEntity.SLOT_COUNT][];
        out[FoodClonerBlockEntity.SLOT_SAMPLE] = new int[]{SAMPLE_X, SAMPLE_Y};
        // Grid slots are 18 pixels apart.
        for (int i = 0; i < FoodClonerBlockEntity.OUTPUTS; i++) {
            // Example: output i = 5 sits at column 1, row 1, so x = 98 + 18 = 116 and y = 21 + 18
            // = 39.
            out[FoodClonerBlockEntity.SLOT_OUTPUT_FIRST + i] = new int[]{
                    OUTPUT_X + (i % OUTPUT_COLS) * 18,
                    GRID_Y + (i / OUTPUT_COLS) * 18};
        }
        out[FoodClonerBlockEntity.SLOT_BATTERY] = new int[]{BATTERY_X, BOTTOM_Y};
        out[FoodClonerBlockEntity.SLOT_UNIT_IN] = new int[]{UNIT_IN_X, BOTTOM_Y};
        out[FoodClonerBlockEntity.SLOT_UNIT_OUT] = new int[]{UNIT_OUT_X, BOTTOM_Y};
        return out;
    }
}
