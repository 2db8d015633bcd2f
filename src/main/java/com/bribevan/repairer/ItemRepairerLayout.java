/*
 * Holds pixel coordinates for the repairer's slots and widgets so that the menu and its screen
 * place them identically. slotPositions turns them into one x,y pair per machine slot.
 */
package com.bribevan.repairer;

import com.bribevan.block.TechUiLayout;

/**
 * Slot/widget coordinates shared by the menu and its screen.
 */
public final class ItemRepairerLayout {

    public static final int INPUT_X = 20;
    public static final int OUTPUT_X = 122;
    public static final int GRID_Y = 24;        // 2x2 inputs/outputs
    public static final int WORK_X = 80;
    public static final int WORK_Y = 33;
    public static final int BOTTOM_Y = 82;
    public static final int BATTERY_X = 8;
    public static final int UNIT_IN_X = 80;
    public static final int UNIT_OUT_X = 152;

    public static final TechUiLayout.Rect PROGRESS_BAR = new TechUiLayout.Rect(64, 56, 48, 6);
    public static final TechUiLayout.Rect STATUS = new TechUiLayout.Rect(8, 66, 160, 10);
    public static final TechUiLayout.Rect ENERGY_BAR = new TechUiLayout.Rect(28, 86, 44, 8);
    public static final TechUiLayout.Rect TANK_BAR = new TechUiLayout.Rect(100, 86, 44, 8);

    public static final TechUiLayout.Rect TITLE = new TechUiLayout.Rect(8, 6, 160, 10);

    private ItemRepairerLayout() {
    }

    /** Slot order matches the menu: inputs 0-3, work 4, outputs 5-8, battery 9, units 10-11. */
    public static int[][] slotPositions() {
        // The array index is the machine slot index, so the menu can add slot i at out[i].
        int[][] out = new int[ItemRepairerBlockEntity.SLOT_COUNT][];
        // Inputs and outputs share one 2x2 pattern with an 18-pixel pitch: i % 2 picks the column
        // and i / 2 the row. So i = 3 lands at (38, 42) for inputs and (140, 42) for outputs.
        for (int i = 0; i < ItemRepairerBlockEntity.INPUTS; i++) {
            out[ItemRepairerBlockEntity.SLOT_INPUT_FIRST + i] =
                    new int[]{INPUT_X + (i % 2) * 18, GRID_Y + (i / 2) * 18};
            out[ItemRepairerBlockEntity.SLOT_OUTPUT_FIRST + i] =
                    new int[]{OUTPUT_X + (i % 2) * 18, GRID_Y + (i / 2) * 18};
        }
        out[ItemRepairerBlockEntity.SLOT_WORK] = new int[]{WORK_X, WORK_Y};
        // The battery and both unit slots share the bottom row at BOTTOM_Y.
        out[ItemRepairerBlockEntity.SLOT_BATTERY] = new int[]{BATTERY_X, BOTTOM_Y};
        out[ItemRepairerBlockEntity.SLOT_UNIT_IN] = new int[]{UNIT_IN_X, BOTTOM_Y};
        out[ItemRepairerBlockEntity.SLOT_UNIT_OUT] = new int[]{UNIT_OUT_X, BOTTOM_Y};
        return out;
    }
}
