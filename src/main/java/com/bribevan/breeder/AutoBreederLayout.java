package com.bribevan.breeder;

import com.bribevan.block.TechUiLayout;

/**
 * Container layout for the auto-breeder: the 3×3 food grid on the left, the area controls, cost
 * and status on the right, the battery slot and energy bar along the bottom.
 */
public final class AutoBreederLayout {

    /** Left starting point of the food grid. */
    public static final int FOOD_X = 12;
    /** Top starting point of the food grid. */
    public static final int FOOD_Y = 17;
    /** Battery input slot x. */
    public static final int BATTERY_X = 8;
    /**
     * Shared bottom row: the battery slot sits here, beside the energy bar at y 89.
     */
    public static final int BOTTOM_Y = 85;

    public static final TechUiLayout.Rect TITLE = new TechUiLayout.Rect(8, 5, 160, 10);

    public static final TechUiLayout.Rect AREA_LABEL = new TechUiLayout.Rect(76, 20, 92, 10);
    public static final TechUiLayout.Rect MINUS = new TechUiLayout.Rect(88, 34, 16, 16);
    public static final TechUiLayout.Rect SIZE = new TechUiLayout.Rect(106, 37, 30, 10);
    public static final TechUiLayout.Rect PLUS = new TechUiLayout.Rect(138, 34, 16, 16);
    public static final TechUiLayout.Rect COST = new TechUiLayout.Rect(76, 56, 92, 10);

    public static final TechUiLayout.Rect STATUS = new TechUiLayout.Rect(8, 73, 160, 10);
    /** Energy bar to the right of the battery slot. */
    public static final TechUiLayout.Rect ENERGY_BAR = new TechUiLayout.Rect(28, 89, 140, 8);

    private AutoBreederLayout() {}

    /**
     * Positions of the {@link AutoBreederBlockEntity#SLOT_COUNT} machine slots: index {@code 0..8}
     * is the food window, index {@code 9} is the battery input slot. Slot order is inventory order.
     */
    public static int[][] slotPositions() {
        // Sized to SLOT_COUNT, with every index filled: 9 food positions plus the battery.
        int[][] out = new int[AutoBreederBlockEntity.SLOT_COUNT][];
        for (int i = 0; i < AutoBreederBlockEntity.FOOD_SLOTS; i++) {
            // Row-major grid with an 18-pixel pitch. For example, i = 4 gives column 1, row 1, at
            // (30, 35).
            out[AutoBreederBlockEntity.SLOT_FOOD_FIRST + i] = new int[] {FOOD_X + (i % 3) * 18, FOOD_Y + (i / 3) * 18};
        }
        // battery slot at the lower left
        out[AutoBreederBlockEntity.SLOT_BATTERY] = new int[] {BATTERY_X, BOTTOM_Y};
        return out;
    }
}
